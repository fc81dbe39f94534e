/*
 * Shows the photos bundled as assets in a swipeable pager, one fragment per entry of three
 * parallel string arrays (file names, titles, captions). The options and context menus lead to
 * three actions, each gated by a boolean field: share, set as wallpaper and caption toggling.
 * Setting a wallpaper goes from the storage permission check to setWallpaper, which either hands
 * off to setPictureAs or streams the asset straight into WallpaperManager. setPictureAs copies the
 * asset to public Pictures, registers it with MediaStore and opens an ACTION_ATTACH_DATA chooser.
 * Caption visibility is one shared field, pushed to live fragments through the adapter's
 * weak-reference map and saved across recreation under "CaptionState".
 */
package net.mivorio.dev24266.app205691;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery96050 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    Gallery96050.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Static, so one checker is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set to 2 by checkStoragePermission; onRequestPermissionsResult handles the answer under the
     * matching case 2.
     */
    private int permissionRequestCode;

    private boolean restoreIndexEnabled = false;

    /**
     * Feature gates checked by the menu builders and by the action methods themselves; each starts
     * false here.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on failure or by WallpaperReceiver,
     * so the success toast appears only for a wallpaper change this activity started, and at most
     * once per change.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initialisers run in declaration order, so this copies captionsEnabled's initial value;
     * onCreate overwrites it from the saved state when there is one.
     */
    private boolean captionsVisible = captionsEnabled;

    int selectedPosition = -1;

    /**
     * Obtained in onCreate and handed to every fragment the adapter creates; null before onCreate
     * runs.
     */
    private PhotoHelper photoHelper = null;

    private Uri saveImage(int position, boolean isWallpaper) {
        Uri result = null;
        String assetPath = getPhotoPath(position);
        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The asset name must contain a dot: the extension is everything from the last
                // dot, so "a.b.png" gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                String fileBase = "image";
                // In wallpaper mode the base name is fixed, so with an asset "x.png" the first
                // save is "wallpaper.png", the next "wallpaper1.png", and so on.
                if (isWallpaper) {
                    fileBase = "wallpaper";
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                } else {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        fileBase = filename;
                    } else {
                        extension = ".jpg";
                    }
                }

                File baseDir;
                // Before FROYO there is no public-directory API, so the same Pictures path is
                // built by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    baseDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "" + "Himpunan Doa Amalan");
                }

                if (!baseDir.exists()) {
                    // Creates the folder and any missing parents so that the copy can open its
                    // output file.
                    baseDir.mkdirs();
                }
                String destPath = baseDir.getAbsolutePath();
                if (destPath != null) {
                    destPath = uniqueFileUri(destPath, fileBase, extension);
                }

                File destFile = null;
                if (destPath != null) {
                    result = Uri.parse(destPath);
                    if (result != null) {
                        destFile = new File(result.getPath());
                    }
                }
                if (destFile != null) {
                    try {
                        // AssetManager.openFd throws for assets stored compressed in the APK. Any
                        // IOException here is logged, the partial file is deleted and null is
                        // returned.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAsset(afd, destFile);
                        // Asks the media scanner to index the new file so that gallery apps and
                        // MediaStore queries can find it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        destFile.delete();
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds one PhotoViewerFragment per file entry. fragmentRefs maps each position to a weak
     * reference to its live fragment, so the caption toggle can reach pages without keeping
     * destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count comes from the files array alone; the titles and captions arrays must
            // be at least as long, or getItem throws ArrayIndexOutOfBoundsException.
            return getResources().getStringArray(R.array.Gallery96050_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;

            Resources res = Gallery96050.this.getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery96050_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery96050_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery96050_photo_captions);

                if (files != null && titles != null && captions != null) {
                     // Uses the same asset prefix as getPhotoPath; the two must stay in sync or
                     // the shown, shared and saved images will differ.
                     String assetPath = "Gallery96050/gallery_11/" + files[position];
                     // Passes the current captionsVisible, so a page created after a toggle
                     // already matches it.
                     fragment = PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], captionsVisible, photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position, or calls
            // getItem to create one; updateFragment depends on this to fetch live pages.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    // Clears the old reference before replacing it, so a stale entry cannot point
                    // at a fragment the pager no longer owns.
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Only the reference is cleared; the key stays in the map, so the map keeps at most
            // one entry per position ever shown.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }


    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and builds its
     * content Uri from _ID; for id 42 this gives EXTERNAL_CONTENT_URI + "/42". If there is no row
     * but the file exists, it inserts one holding only DATA. Returns null otherwise.
     */
    private static Uri findOrInsertMediaUri(Context context, File image) {
        ContentResolver cr = context.getContentResolver();
        String path = image.getAbsolutePath();

        Uri mediaUri = null;

        String[] columns = new String[]{MediaStore.Images.Media._ID};

        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (image.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        return mediaUri;
    }

    /**
     * Appends a counter until the name is free: with base "wallpaper" and ".jpg" it tries
     * wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg, and so on. It only checks for existence; it
     * creates no file.
     */
    private static String uniqueFileUri(String path, String fileBase, String extension) {
        String filename = fileBase + extension;
        File file = new File(path, filename);
        int n = 0;
        while (file.exists()) {
            filename = fileBase + (++n) + extension;
            file = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

    /**
     * If write access is already granted, it goes straight to setWallpaper for the current page.
     * Otherwise it requests access, first showing a rationale dialog when the system asks for one.
     * A grant arrives in onRequestPermissionsResult, which calls setWallpaper.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK and Cancel share this listener, so only the
                                                // positive button leads to a request; Cancel just
                                                // closes the dialog.
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    ActivityCompat.requestPermissions(Gallery96050.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                }
                                            }
                                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions are ignored; this matters for onPageScrolled, which passes position +
     * 1 even on the last page.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the live fragment when there is one, so this updates an
            // existing page instead of building a duplicate.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Copies the asset's region of the APK through an 8 KB buffer until read returns -1. Both
     * streams are closed in finally, and any IOException is logged and rethrown so that saveImage
     * can delete the partial file.
     */
    private static void copyAsset(AssetFileDescriptor afd, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * OK and Cancel get the same listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files directory as "<current millis><extension>",
     * exposes it through a FileProvider with authority packageName + ".provider" and grants the
     * receiver read access. Returns null when sharing is off, the position has no photo, or any
     * step throws.
     */
    private Intent buildShareIntent(int position) {
        Intent intent = null;
        if (shareEnabled) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String assetFile = getPhotoPath(position);
            if (assetFile != "") {
                String extension = assetFile.substring(assetFile.lastIndexOf("."));
                String filename = "" + System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), filename);

                InputStream asset = null;
                FileOutputStream fout = null;
                try {
                    asset = getAssets().open(assetFile);
                    byte[] buffer = new byte[1024];

                    fout = new FileOutputStream(file);

                    int n;
                    // Copies while read returns a positive count; a read of 0 or -1 ends the copy.
                    while ((n = asset.read(buffer, 0, buffer.length)) > 0) {
                        fout.write(buffer, 0, n);
                    }

                    // Closed explicitly so the file is fully written before its Uri is handed out;
                    // finally closes the streams again on every path.
                    fout.close();
                    asset.close();

                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    intent = share;
                } catch (Exception e) {
                    intent = null;
                } finally {
                    PhotoHelper.closeQuietly(asset);
                    PhotoHelper.closeQuietly(fout);
                }
            }
        }
        return intent;
    }

    /**
     * Wraps the share intent in a chooser; null when sharing is off or the copy failed, so callers
     * check for null before starting it.
     */
    private Intent createShareChooser(int position) {
        Intent chooser = null;
        if (shareEnabled) {
            Intent share = buildShareIntent(position);
            if (share != null) {
                chooser = Intent.createChooser(share, getString(R.string.share_using));
            }
        }
        return chooser;
    }

    /**
     * Returns "" as the no-photo marker when position is outside the files array or its entry is
     * empty; otherwise the asset path under the gallery prefix.
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] assets = getResources().getStringArray(R.array.Gallery96050_photo_files);
        if (position >= 0 && position < assets.length && !"".equals(assets[position])) {
            photoPath = "Gallery96050/gallery_11/" + assets[position];
        }
        return photoPath;
    }

    /**
     * Reacts to the system wallpaper-changed broadcast registered in onCreate; it clears
     * wallpaperPending first, so each change started here gives one toast.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending == true) {
                wallpaperPending = false;
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On GINGERBREAD and later, or when CompatHelper.isSetAsSupported() returns true, it delegates
     * to setPictureAs so the user picks a target app. Otherwise it streams the asset straight into
     * WallpaperManager and shows a toast if that throws.
     */
    private void setWallpaper(int position) {
        InputStream stream;
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // The flag is raised before setStream, so it is already set when the
                        // wallpaper-changed broadcast reaches the receiver.
                        wallpaperPending = true;
                        stream = getResources().getAssets().open(photoPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(stream);
                        } finally {
                            PhotoHelper.closeQuietly(stream);
                        }
                        getActivityTitleForAnalytics();
                        // Two events are recorded per action: one carrying the asset path and one
                        // with null.
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves the photo with a "wallpaper" base name, gets a MediaStore content Uri for it and
     * offers an ACTION_ATTACH_DATA chooser with read and write grants. If saving fails, a toast is
     * shown; if no media Uri is obtained, the method ends without feedback.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                Uri savedUri = saveImage(position, wallpaperEnabled);
                if (savedUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                File savedFile = new File(savedUri.getPath());
                Uri mediaUri = findOrInsertMediaUri(this, savedFile);
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    // The MIME type is passed both through setDataAndType and as a separate
                    // "mimeType" extra.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK is added to the chooser intent before startActivity.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // When nothing handles the chooser, CompatHelper's fallback is used if it
                        // reports one; otherwise the wallpaper is set directly, as in
                        // setWallpaper's pre-GINGERBREAD path.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No app handles "set as": set the wallpaper directly
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(photoPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        } finally {
                                            PhotoHelper.closeQuietly(stream);
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96050_activity_title);
    }

    /**
     * Dispatches on the group ids that onCreateContextMenu assigns: 1 is wallpaper and 3 is share.
     * Group 2 is consumed with no action, and any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Wallpaper starts with the permission check, which ends in setWallpaper
                        // once access is granted.
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent chooser = createShareChooser(position);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96050_activity_title);

        // Restores the toggle before the adapter is built, so the first fragments get the right
        // value; a saved state without the key defaults to visible.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver stays registered for the whole
        // life of the activity.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at density 2.0 this gives 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // When enabled, opens at the "index_position" extra without animation; a missing extra
        // (-1) keeps the first page.
        if (restoreIndexEnabled) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Group ids set here are the keys that onContextItemSelected switches on; each entry is added
     * only when its feature flag is on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items from the inflated menu whose feature is off are removed, and the share item is
        // added in code as an always-visible action with an icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        MenuItem item;
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                Intent chooser = createShareChooser(viewPager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                return true;

            case R.id.set_as_wallpaper:
                // Not gated here; setWallpaper checks wallpaperEnabled itself, and
                // onCreateOptionsMenu removes this item when the flag is off.
                checkStoragePermission();
                return true;

            case R.id.captions:
                // Only the current page is updated with animation. The loop below skips it and
                // updates every other live page without animation.
                captionsVisible = !captionsVisible;

                int currentItem = viewPager.getCurrentItem();
                updateFragment(currentItem, captionsVisible, true);

                PhotoViewerFragment fragment = null;
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment cached = null;
                    // A reference is null for pages never shown, and get() returns null for
                    // cleared or collected ones; both are skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    fragment = (PhotoViewerFragment) cached;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // Reapplies the shared caption state to the newly selected page without animation.
        updateFragment(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both partly visible pages, position and position + 1, get the current
        // caption state.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before super so that captionsVisible is already correct when the superclass
            // restores fragments.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Uses the same "CaptionState" key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Turns the two unpinned detail styles into their pinned counterparts and returns any other
     * style unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int styleId = super.getDetailOverridesResId();
        if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }  else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleId = R.style.DetailOverrides_PinnedNoImage;
        }
        return styleId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
