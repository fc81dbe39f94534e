/*
 * Shows a swipeable pager of photos bundled as assets, listed in parallel resource arrays, with
 * optional captions, sharing and a set-as-wallpaper action reached from the options and context
 * menus. PhotoPagerAdapter builds one PhotoViewerFragment per entry of the photo file array and
 * keeps weak references to live fragments, so a caption toggle can reach pages other than the
 * current one. Sharing copies the asset into internal files and offers a content URI through a
 * chooser. Setting the wallpaper goes through checkStoragePermission and
 * onRequestPermissionsResult, then either streams the asset to WallpaperManager or copies it into
 * the public Pictures directory and offers an ATTACH_DATA chooser. The caption flag is saved and
 * restored under the "CaptionState" key, and a receiver registered in onCreate and unregistered in
 * onDestroy shows a toast when a wallpaper change arrives while wallpaperPending is set.
 */
package net.mivorio.dev24266.app205691;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery97165 extends MivorioActivity implements ViewPager.OnPageChangeListener {

        int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the position given by the "index_position" intent
     * extra; a missing extra or the value -1 leaves the pager on its first page.
     */
    private boolean useIndexExtra = false;
    /**
     * Controls whether the wallpaper entries appear in both menus; setAsWallpaper and setAsPicture
     * also do nothing while it is false.
     */
    private boolean canSetWallpaper = false;
    /**
     * Controls whether the share entries appear in both menus; createShareIntent and
     * createChooserIntent also return null while it is false.
     */
    private boolean canShare = false;

    
    
           /**
            * Decides whether the captions toggle stays in the options menu, and is the caption
            * default when there is no saved state.
            */
           private boolean captionsAllowed = false;
    
             /**
              * Assigned in onCreate from R.id.pager; the menu handlers and the permission callback
              * read its current item, so they depend on onCreate having run.
              */
             PhotoViewPager pager;
    
    /**
     * Caption visibility shared by every page. The initializer copies captionsAllowed, and
     * onCreate and onRestoreInstanceState overwrite it.
     */
    private boolean captionsVisible = captionsAllowed;
    /**
     * Assigned in onCreate before the adapter is created, so every fragment built by getItem
     * receives the instance.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Looks for the MediaStore image row whose DATA column equals the file's absolute path and
     * returns a content URI built from its _ID. If no row matches but the file exists, it inserts
     * a row with that path and returns the inserted URI. Otherwise it returns null. The cursor is
     * closed on every path.
     */
    private static Uri getMediaUri(Context context, File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{ filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Tries baseName+ext, then baseName1+ext, baseName2+ext and so on until no such file exists in
     * directory, and returns that name as a file URI string. Example: with wallpaper.jpg and
     * wallpaper1.jpg present, the loop runs twice and returns a URI ending in wallpaper2.jpg.
     */
    private static String uniqueFileUri(String directory, String baseName, String ext) {
        String potentialFileName = baseName + ext;
        File  file = new File(directory, potentialFileName);
        int index = 0;
        while (file.exists()) {
            ++index;
            potentialFileName = baseName + index + ext;
            file = new File(directory, potentialFileName);
        }
        return "file://" + directory + File.separator + potentialFileName;
    }

    /**
     * Receives ACTION_WALLPAPER_CHANGED once onCreate registers it. It shows the success toast
     * only while this activity has set wallpaperPending, then clears the flag so later wallpaper
     * changes stay silent.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

        private WallpaperReceiver() {
        }
    }

    /**
     * Request code for the storage permission. checkStoragePermission sets it to 2, which matches
     * the case in onRequestPermissionsResult and the literal 2 used on the direct request path.
     */
    private int storageRequestCode;

        /**
         * Copies the asset at pos into an app folder under the public Pictures directory and asks
         * the media scanner to index it. Wallpaper copies are named "wallpaper" with the source
         * extension; others keep the asset file name. An IOException during the copy is logged
         * and null is returned, as it is when there is no path.
         */
        private Uri saveToPictures(int pos, boolean isWallpaper) {
        String path = getPhotoPath(pos);
        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                String photoFileName = uri.getLastPathSegment();
                // ext keeps the dot, so "photo.png" gives ".png"; the wallpaper branch recomputes
                // the same value before renaming the file to "wallpaper".
                String ext = photoFileName.substring(photoFileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (photoFileName == null || "".equals(photoFileName)) {
                        photoFileName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = photoFileName.substring(photoFileName.lastIndexOf("."));
                        photoFileName = "wallpaper";
                    }
                } else {
                    if (photoFileName == null || "".equals(photoFileName)) {
                        photoFileName = "image";
                        ext = ".jpg";
                    }
                }
                File directory;

                // From Froyo on, the platform's public Pictures directory is used; older releases
                // build the same location by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), java.io.File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + java.io.File.separator + "Himpunan Doa Amalan");
                }
                // Make sure the Pictures directory exists.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String directoryPath = directory.getAbsolutePath();
                String fileNameOut = null;
                if (directoryPath != null) {
                    // A numbered name is picked so an earlier saved copy is never overwritten;
                    // each save adds a new file.
                    fileNameOut = uniqueFileUri(directoryPath, photoFileName, ext);
                }

                Uri outUri = (fileNameOut != null) ? Uri.parse(fileNameOut) : null;

                // Parsing the file URI and taking its path turns the string back into the absolute
                // path of the copy target.
                File outFile = (outUri != null) ? new File(outUri.getPath()) : null;

                if (outFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; for a
                        // compressed asset it throws, and the catch below returns null.
                        copyAssetToFile(getResources().getAssets().openFd(path), outFile);
                        // The scan request asks the media scanner to index the new file, which
                        // setAsPicture then looks up through getMediaUri.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // outUri is null whenever outFile is null, so this also reports failure to build a
                // target path.
                return outUri;
            }
        }
        return null;
    }

    /**
     * Entry point for setting the wallpaper. With WRITE_EXTERNAL_STORAGE already granted it calls
     * setAsWallpaper for the current page at once. Otherwise it requests the permission, first
     * showing the rationale dialog when the system says one is due. A grant arrives in
     * onRequestPermissionsResult, which resumes with whichever page is current at that time.
     * Cancel in the rationale dialog sends no request, so nothing further happens.
     */
    private void checkStoragePermission() {
        storageRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97165.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storageRequestCode);
                        }
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Creates pages on demand from the three parallel resource arrays. fragmentRefs maps each
     * position to a weak reference to the fragment last attached there, so onOptionsItemSelected
     * can update pages that are still alive without keeping them from being collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array; getItem indexes the title and
            // caption arrays with the same position, so they need at least as many entries.
            return getResources().getStringArray(R.array.Gallery97165_photo_files).length;
        }

        @Override
        public final Fragment getItem(int pos) {
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery97165_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery97165_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery97165_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance("Gallery97165" + "/" + "gallery_44" + "/"+photoFiles[pos], photoTitles[pos], photoCaptions[pos], captionsVisible, photoHelper);
                }
            }
            return null;
        }

        /**
         * Remove a reference to the fragment at "position"
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared but the map entry stays, so a later lookup for this
            // position finds a reference whose get returns null.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for the position or calls
            // getItem to build one; refreshFragment goes through this same method to reach a
            // page's fragment.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                // The cast holds because getItem only creates PhotoViewerFragment instances.
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // Save a reference to the fragment at the "position"
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    PhotoPagerAdapter adapter;
    private final BroadcastReceiver wallpaperReceiver = new Gallery97165.WallpaperReceiver();
    private boolean wallpaperPending = false;

    /**
     * Streams the asset to outFile in 8192-byte chunks, replacing any existing content. Errors
     * from reading, writing or closing are printed and rethrown, so saveToPictures can return
     * null.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            byte[] buf = new byte[8192];
            bis = new BufferedInputStream(afd.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = bis.read(buf)) != -1;) {
                bos.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only code 2, the storage request, is handled here; every other code goes to the
        // superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, set the wallpaper.
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; only
     * BUTTON_POSITIVE leads to a permission request.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

        @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the key written by onSaveInstanceState and defaults to visible captions when the
        // key is missing.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids match onCreateContextMenu: 1 is the wallpaper entry and 3 is share. Group 2 is
        // accepted without doing anything, and any other group goes to the superclass.
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: // Set As Wallpaper
                    if (canSetWallpaper) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3: // Share
                    if (canShare) {
                        Intent chooserIntent = createChooserIntent(pos);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // A handled group returns true even when its flag stopped the action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

                setToolbarTitle(R.string.Gallery97165_activity_title);

                // Saved state takes priority over captionsAllowed; a bundle without the key gives
                // visible captions.
                captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        // The adapter is created after photoHelper and captionsVisible are set because getItem
        // reads both when it builds a page.
        adapter = new Gallery97165.PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp converted to pixels for the screen density; at a density of 2.0 the margin is 32
        // px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);

        // Registering the activity as listener keeps the caption state of the current and incoming
        // pages in line with captionsVisible while swiping.
        pager.setOnPageChangeListener(this);
        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int pos = extras != null ? extras.getInt("index_position", -1) : -1;
            if (pos != -1) {
                pager.setCurrentItem(pos, false);
            }
        }
                // onDelayedAdLoad repeats this call for the same container.
                AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
            }

    /**
     * Every item id is 0, so onContextItemSelected tells the entries apart by group id alone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); // Set As Wallpaper

        if (canShare)
            menu.add(3, 0, 0, R.string.photo_context_menu_share); // Share
    }

    /**
     * Inflates the menu resource, removes the entries whose flags are off, then adds the share
     * item in code under R.id.share as an always-shown toolbar action with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.photo_viewer_options_menu, menu);

                if (menu != null) {
                    if (!captionsAllowed) {
                        menu.removeItem(R.id.captions);
                    }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the asset path for pos, or an empty string when pos is out of range or the array
     * entry is empty; callers check for the empty result before opening the asset. Example: pos 0
     * with file entry a.jpg gives Gallery97165/gallery_44/a.jpg.
     */
    private String getPhotoPath(int pos) {
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery97165_photo_files);
        if (pos >= 0 && pos < photoFiles.length && !"".equals(photoFiles[pos])) {
            return "Gallery97165" + "/" + "gallery_44" + "/"+photoFiles[pos];
        }
        return "";
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension, so at time T the asset a.png becomes T.png.
     * The copy is shared as a content URI from FileProviderWrapper with authority
     * <package>.provider and a read grant. Any exception during the copy or URI creation gives
     * null, and the finally block closes both streams in every case.
     */
    private Intent createShareIntent(int pos) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String photoPath = getPhotoPath(pos);
            if (photoPath != "") {
                String ext = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + ext;
                File fileToShare = new File(getFilesDir(), fileName);
                InputStream in = null;
                FileOutputStream os = null;
                try {
                    in = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    int length;
                    os = new FileOutputStream(fileToShare);
                    // The loop ends when read returns -1 at the end of the asset, or 0.
                    while ((length = in.read(buffer, 0, buffer.length)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.close();
                    in.close();

                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fileToShare);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(os);
                    PhotoHelper.closeQuietly(in);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser; returns null when sharing is off or the copy
     * failed, and both callers check for null before startActivity.
     */
    private Intent createChooserIntent(int pos) {
        if (canShare) {
            Intent shareIntent = createShareIntent(pos);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Saves the page's asset to Pictures, resolves its MediaStore URI and opens an ATTACH_DATA
     * chooser so the user picks the app that applies the image. When no activity can handle it,
     * CompatHelper's fallback is shown if available; otherwise the asset is streamed straight into
     * WallpaperManager. Nothing happens when the save or the MediaStore lookup gives null.
     */
    private void setAsPicture(int pos) {
        if (canSetWallpaper) {
            String photoPath = getPhotoPath(pos);
            if (photoPath != "") {
                // canSetWallpaper is true at this point, so saveToPictures names the copy
                // "wallpaper" with the asset's extension.
                Uri savedUri = saveToPictures(pos, canSetWallpaper);
                final Uri mediaUri = savedUri != null ? getMediaUri(this, new File(savedUri.getPath())) : null;
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    InputStream input = null;
                                    try {
                                        // The flag is raised before setStream so the receiver's
                                        // toast covers this change, and reset on failure so a
                                        // later unrelated change shows no toast.
                                        wallpaperPending = true;
                                        input = getResources().getAssets().open(photoPath);
                                        WallpaperManager.getInstance(Gallery97165.this).setStream(input);
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e1) {
                                        wallpaperPending = false;
                                        Toast.makeText(Gallery97165.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        PhotoHelper.closeQuietly(input);
                                    }
                                }
                            } catch (NullPointerException e1) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores positions outside the adapter's range, so onPageScrolled can pass position+1 while
     * on the last page. The fragment is fetched through the adapter's instantiateItem.
     */
    private void refreshFragment(int position, boolean displayCaptions, boolean animate) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(displayCaptions, animate);
            }
        }
    }

    /**
     * Before Gingerbread, and only when CompatHelper reports no set-as support, the asset is
     * streamed directly into WallpaperManager; every other case goes through setAsPicture and its
     * chooser. Nothing happens while canSetWallpaper is false.
     */
    private void setAsWallpaper(int pos) {
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !CompatHelper.isSetAsSupported()) {
                String photoPath = getPhotoPath(pos);
                if (photoPath != "") {
                    InputStream input = null;
                    try {
                        wallpaperPending = true;
                        input = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(input);
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery97165.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        PhotoHelper.closeQuietly(input);
                    }
                }
            } else {
                setAsPicture(pos);
            }
        }
    }

        /**
         * Scroll state changes need no work; caption refreshes happen in onPageScrolled and
         * onPageSelected.
         */
        @Override
        public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a swipe, position is the left page and position+1 the page coming in, so both are
        // refreshed without animation.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position+1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        refreshFragment(position, captionsVisible, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

                        // The current page animates its caption change; every other page whose
                        // weak reference still holds a fragment switches at once, so it already
                        // matches when swiped to. Pages built later get captionsVisible from
                        // getItem.
                        case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentPosition = pager.getCurrentItem();
                refreshFragment(currentPosition, captionsVisible, true);
                for (int i = 0; i < adapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // Positions without a stored reference, or whose reference has been cleared,
                    // give null and are skipped.
                    WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != currentPosition && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
                        case R.id.share:
                Intent chooserIntent = createChooserIntent(pager.getCurrentItem());
                if (chooserIntent != null) {
                    startActivity(chooserIntent);
                }
                return true;
                        // onCreateOptionsMenu removes this item when canSetWallpaper is false, and
                        // setAsWallpaper checks the flag again.
                        case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
                        default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the activity title string used as the analytics label for this screen.
     */
    protected String getActivityTitleForAnalytics() {
                            return getString(R.string.Gallery97165_activity_title);
                    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
                                AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
            }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    protected boolean isDetailActivity() {
        return true;
    }
    /**
     * Delegates to the static ActivityHelper shared by all instances, passing the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    protected void setContentView() {
                            setContentView(R.layout.photo_main);
                    }
    /**
     * Swaps each unpinned detail style for its pinned counterpart, so UnpinnedNoImage becomes
     * PinnedNoImage and UnpinnedWithBackgroundImage becomes PinnedWithBackgroundImage; any other
     * style is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
    }
    protected String getActivityTypeForAnalytics() {
                            return "Photo";
                    }
    /**
     * Reads the parent activity class names from a string array resource.
     */
    public String[] getParentClassNamesArray() {
                            return getResources().getStringArray(R.array.activity_000_classes);
                    }
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override public void onStart() {
        super.onStart();
    }
    @Override public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Writes the caption flag under "CaptionState", the key read by onCreate and
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver is removed when the activity is
        // destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
