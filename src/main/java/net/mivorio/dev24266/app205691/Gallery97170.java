/*
 * Shows a swipeable gallery of photos bundled as app assets, taking each page's file name, title
 * and caption from three parallel string-array resources. The activity builds the pager and its
 * adapter in onCreate, and listens to page changes so that every visible page follows one shared
 * caption-visibility flag, which also survives instance-state saves. Options and context menus
 * offer a caption toggle, sharing and setting a wallpaper. Sharing copies the asset into private
 * storage and attaches it as a provider URI. Setting a wallpaper first checks the write-storage
 * permission, then copies the asset to a public pictures folder, registers it in MediaStore and
 * opens an attach-data chooser, setting the wallpaper directly through WallpaperManager when no
 * chooser can run. A receiver registered in onCreate and unregistered in onDestroy reports a
 * direct wallpaper change with a toast.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own page-change listener, so that captions on the current page and the page
 * swiping in are updated while the user scrolls.
 */
public class Gallery97170 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Assigned in onCreate; the menu handlers and page callbacks use it without null checks, so
     * they rely on onCreate having run first.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager viewPager;
    int pendingIndex = -1;
    /**
     * When true, onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean openAtIndex = false;
    /**
     * Feature switches: they decide which menu items are added, and each action method checks its
     * own switch again before doing any work.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * The same final instance is registered in onCreate and unregistered in onDestroy;
     * unregistering a different instance would throw.
     */
    private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager call and cleared after the toast or on failure, so
     * WALLPAPER_CHANGED broadcasts only produce a toast after this activity changed the wallpaper
     * itself.
     */
    private boolean wallpaperChangePending = false;

    // Context menu group ids.
    private static final int MENU_GROUP_WALLPAPER = 1;
    /**
     * onContextItemSelected tells the actions apart by group id rather than item id, because every
     * context item is added with item id 0.
     */
    private static final int MENU_GROUP_SHARE = 3;

    // Below this API level the wallpaper is set directly instead of through a chooser
    private static final int MIN_API = Build.VERSION_CODES.GINGERBREAD;

    // Whether captions are currently shown.
    private boolean captionState = captionsEnabled;

    /**
     * Creates one PhotoViewerFragment per page and remembers the live fragment for each position,
     * so the caption toggle can reach pages that are already built.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let the fragment manager discard pages that are off screen; a key is
         * never removed, so a lookup can still return a cleared reference whose get() yields null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                // The three arrays are indexed in parallel by position, and getCount uses the
                // files array, so the titles and captions arrays need at least as many entries or
                // indexing throws.
                String[] photoFileNames = res.getStringArray(R.array.Gallery97170_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery97170_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery97170_photo_captions);
                if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    // For a file entry "a.jpg" this gives "Gallery97170/gallery_49/a.jpg", the
                    // same asset path that getPhotoPath builds.
                    String filename = "Gallery97170" + "/" + "gallery_49" + "/"
                            + photoFileNames[position];
                    // Passing the current captionState means a page created after a toggle starts
                    // with the right caption visibility.
                    fragment = PhotoViewerFragment.newInstance(filename, photoTitles[position], photoCaptions[position], captionState, photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for this position, or calls
            // getItem to make one; refreshPhotoFragment relies on this to fetch a page's fragment.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                // Save off a reference to the fragment for later use
                PhotoViewerFragment frag = (PhotoViewerFragment) obj;

                // Any older reference for this position is cleared and replaced, so the map always
                // points at the most recent fragment for the page.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }

            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Only the reference is cleared; the key stays in the map and later lookups find a
            // reference whose get() returns null.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // Re-reads the resource array on each call, so the page count always equals the number
            // of file entries.
            return getResources().getStringArray(R.array.Gallery97170_photo_files).length;
        }
    }

    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts that come while no direct set is pending are ignored, and the flag is
            // reset so that one set gives at most one toast.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(MENU_GROUP_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Every context action works on the page shown at the time the item is picked.
        int photoPosition = viewPager.getCurrentItem();
        if (photoPosition != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_WALLPAPER:
                    if (wallpaperEnabled) {
                        // The permission check calls setAsWallpaper itself, either at once when
                        // the permission is held or from onRequestPermissionsResult after a grant.
                        checkStoragePermission();
                    }
                    handled = true;
                    break;

                // Group 2 is consumed without any action; no item with this group is added in
                // onCreateContextMenu.
                case 2:
                    handled = true;
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent chooserIntent = createShareChooser(photoPosition);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    handled = true;
                    break;
            }
        }

        // Group ids not matched above, or a position of -1, are passed to the superclass.
        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates a chooser Intent for sharing the photo at the given position.
     */
    private Intent createShareChooser(final int photoPosition) {
        // Returns null when sharing is disabled or the share intent could not be built; both
        // callers check for null before startActivity.
        Intent intent = null;
        if (shareEnabled) {
            intent = createShareIntent(photoPosition);
            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return intent;
    }

    /**
     * Helper method that creates an Intent to share a photo with another app.
     */
    private Intent createShareIntent(final int photoPosition) {
        Intent intent = null;
        if (shareEnabled) {
            // A generic image MIME type is used, whatever the asset's real format.
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");

            String path = getPhotoPath(photoPosition);

            // The empty string returned by getPhotoPath, for an out-of-range position or a blank
            // entry, means nothing can be shared, so the intent becomes null.
            if (path != "") {
                //save file into application private storage
                final String extension = path.substring(path.lastIndexOf("."));
                // The copy is named by timestamp plus the asset's extension, e.g. "a.jpg" at time
                // 12345 gives "12345.jpg"; a path with no dot makes substring(-1) throw, which the
                // catch turns into a null intent.
                final String filename = System.currentTimeMillis() + extension;
                // The copy goes into the app's private files directory, which the receiving app
                // can only read through the provider URI below.
                final File clipFile = new File(getFilesDir(), filename);

                InputStream in = null;
                FileOutputStream fileOutputStream = null;
                try {
                    //open input asset stream (as input file)
                    in = getAssets().open(path);

                    //copy the asset into the file
                    final int BUFFER_SIZE = 1024;
                    int len;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    fileOutputStream = new FileOutputStream(clipFile);
                    // Copies up to 1024 bytes per read until read reports no more data.
                    while ((len = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    // Both streams are closed before the URI is made, so the file is complete when
                    // another app opens it.
                    fileOutputStream.close();
                    in.close();

                    //create uri from file
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", clipFile);

                    //grant read access and attach the file
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The read grant flag added above covers this EXTRA_STREAM URI, which the
                    // receiver needs in order to open the file.
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, shareUri);
                } catch (Exception e) {
                    // A missing asset, an I/O or provider error, or a bad extension all end here:
                    // no share is offered, and the streams are closed quietly because either may
                    // still be open.
                    intent = null;
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(fileOutputStream);
                }
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Returns the asset path under the gallery folder, or "" when the position is outside the
     * array or its entry is blank, e.g. position 5 with 3 entries gives "".
     */
    private String getPhotoPath(int photoPosition) {
        String photoPath = "";

        String[] photoPaths = getResources().getStringArray(R.array.Gallery97170_photo_files);
        if (photoPosition >= 0 && photoPosition < photoPaths.length) {
            if (!"".equals(photoPaths[photoPosition])) {
                photoPath = "Gallery97170" + "/" + "gallery_49" + "/"
                        + photoPaths[photoPosition];
            }
        }

        return photoPath;
    }

    /**
     * On API levels from GINGERBREAD up, or when CompatHelper reports support, the wallpaper is
     * set through the attach-data chooser in setAsPicture; on older systems it streams the asset
     * straight into WallpaperManager.
     */
    private void setAsWallpaper(final int photoPosition) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= MIN_API || CompatHelper.isSetAsSupported()) {
                setAsPicture(photoPosition);
            } else {
                String path = getPhotoPath(photoPosition);
                if (path != "") {
                    InputStream is = null;
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast this call causes
                        // finds it true and shows the success toast.
                        wallpaperChangePending = true;
                        is = getResources().getAssets().open(path);
                        WallpaperManager.getInstance(Gallery97170.this).setStream(is);
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        // Cleared on failure so a later wallpaper change made elsewhere does not
                        // show a success toast.
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        // The asset stream is closed in the finally block, on success and on
                        // failure alike.
                        PhotoHelper.closeQuietly(is);
                    }
                }
            }
        }
    }

    /**
     * Copies the photo to public storage, registers it with MediaStore and offers the system's
     * set-as chooser; if any step returns null, nothing further happens and the user gets no
     * message.
     */
    private void setAsPicture(final int photoPosition) {
        if (wallpaperEnabled) {
            String path = getPhotoPath(photoPosition);
            if (path != "") {
                //save asset to file in public external directory
                Uri savedUri = saveToPictures(photoPosition, wallpaperEnabled);

                //add image to media store
                Uri mediaUri = savedUri != null ? insertIntoMediaStore(this, new File(savedUri.getPath())) : null;

                // A MediaStore content URI is handed to the chooser rather than the file URI, so
                // the receiving app can open the image through the media provider.
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Read and write grants are both given so the receiving app can open and, if
                    // it wants, edit the image it gets.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String title = getString(R.string.set_as_chooser_title);
                    Intent chooser = Intent.createChooser(intent, title);
                    // NEW_TASK makes the chooser start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Send analytics
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    // ActivityNotFoundException means no app handles ACTION_ATTACH_DATA;
                    // CompatHelper's fallback is tried first, otherwise the asset is streamed into
                    // WallpaperManager the same way as setAsWallpaper's direct branch.
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No app can handle the chooser, set the wallpaper directly
                            try {
                                // This is already true, as the outer block only runs for a
                                // non-empty path.
                                if (path != "") {
                                    InputStream is = null;
                                    try {
                                        wallpaperChangePending = true;
                                        is = getResources().getAssets().open(path);
                                        WallpaperManager.getInstance(Gallery97170.this).setStream(is);
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ex) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        PhotoHelper.closeQuietly(is);
                                    }
                                }
                            } catch (NullPointerException ex) {
                                //ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Save file from assets to public external folder.
     */
    private Uri saveToPictures(final int photoPosition, boolean isWallpaper) {
        // Example: for "Gallery97170/gallery_49/a.jpg" the last segment is "a.jpg" and the
        // extension ".jpg"; as a wallpaper the base name becomes "wallpaper", so the file is
        // "wallpaper.jpg", or "wallpaper1.jpg" if that name is taken.
        final String path = getPhotoPath(photoPosition);

        if (path != "") {
            final Uri uri = Uri.parse(path);
            if (uri != null) {
                // Derived file name from path
                String fileNameSrc = uri.getLastPathSegment();

                // Split to base name and extension
                String extension = fileNameSrc.substring(fileNameSrc.lastIndexOf("."));
                // For a wallpaper the base name is always "wallpaper" with the source extension;
                // otherwise the source file name is kept and "image.jpg" is used only when it is
                // empty.
                if (isWallpaper) {
                    if (fileNameSrc != null && !"".equals(fileNameSrc)) {
                        extension = fileNameSrc.substring(fileNameSrc.lastIndexOf("."));
                        fileNameSrc = "wallpaper";
                    } else {
                        // No file name available, fall back to a default one
                        fileNameSrc = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileNameSrc == null || "".equals(fileNameSrc)) {
                    fileNameSrc = "image";
                    extension = ".jpg";
                }

                //get public pictures directory
                final File dir;
                // From FROYO the public pictures directory API is used; earlier systems get the
                // same location built by hand under the external storage root, with the same
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // output file throws and the method returns null.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                //generate uri
                String uriString = dir.getAbsolutePath();
                if (uriString != null) {
                    uriString = uniqueFileUri(uriString, fileNameSrc, extension);
                }

                final Uri fileUri;
                File file = null;
                if (uriString != null) {
                    // The file URI is parsed back so getPath yields the absolute path for the File
                    // used as copy target.
                    fileUri = Uri.parse(uriString);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                //1. copy asset to external file
                if (file != null) {
                    try {
                        AssetManager am = getResources().getAssets();
                        // openFd only works for assets stored uncompressed in the package; a
                        // compressed asset throws an IOException here, and the method returns
                        // null.
                        AssetFileDescriptor afd = am.openFd(path);
                        copyAssetToFile(afd, file);
                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returning null on a failed copy stops setAsPicture before it touches the
                        // media store.
                        return null;
                    }
                }

                // A failed copy has returned null above. insertIntoMediaStore only inserts a row
                // for a file that exists.
                return fileUri;
            }
        }

        // Reached when getPhotoPath gave no path.
        return null;
    }

    /**
     * Copy asset to file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
        // Copies the asset through 8 KB buffered streams; errors are logged and rethrown so
        // saveToPictures can treat the save as failed.
        InputStream in = null;
        OutputStream out = null;
        try {
            final byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));

            int len;
            // read returns -1 only at the end of the asset, so every byte is written before the
            // loop stops.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the output stream flushes its buffer, so the file is only complete after
            // this block; a close failure is rethrown like a copy failure.
            try {
                //close streams
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Insert uri into media store.
     *
     * @return Inserted uri
     */
    private static Uri insertIntoMediaStore(Context context, File file) {
        //check if file already exists?
        String filePath = file.getAbsolutePath();
        // Looks for an existing image row whose DATA column equals the file's absolute path, so
        // saving the same file twice reuses one row, e.g. id 42 gives the images content URI with
        // "/42" appended.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=? ",
                new String[]{filePath}, null);
        Uri uri = null;

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            // A new row is only inserted for a file that exists on disk; otherwise the result
            // stays null and no chooser is shown.
            if (file.exists()) {
                //insert into media store
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // The cursor is closed in both branches, after its id has been read.
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Get unique file name without overwriting existing file with same name.
     */
    private static String uniqueFileUri(String folderPath, String baseName, String fileExtension) {
        String filename = baseName + fileExtension;
        File file = new File(folderPath, filename);
        int count = 0;

        while (file.exists()) {
            count = count + 1;
            filename = baseName + count + fileExtension;
            file = new File(folderPath, filename);
        }

        return "file://" + folderPath + File.separator + filename;
    }

    /**
     * Set to 2 before the rationale dialog can use it, matching case 2 in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * Three outcomes: with the permission held the wallpaper is set at once; otherwise either an
     * explanation dialog comes first or the system dialog is shown directly, and the grant is
     * handled in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If we should give explanation of requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button requests the permission; Cancel closes the dialog and
                        // nothing else happens.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97170.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                // Ask for permission and show system permission dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Permission is already granted
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only the first result is checked because a single permission is requested; an
                // empty result array, as for a cancelled request, leaves the wallpaper unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97170_activity_title);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned variant; any other style id is returned as
        // the superclass gave it.
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument.
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Disabled features are removed from the inflated menu instead of hidden, so their ids
            // never reach onOptionsItemSelected.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code with id R.id.share, shown as an action with an icon,
            // and handled in onOptionsItemSelected.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag; the current page is updated with animation, and every
                // other page is updated instantly below.
                captionState = !captionState;
                int currentPage = viewPager.getCurrentItem();
                refreshPhotoFragment(currentPage, captionState, true);
                //we need to also refresh the full captions fragments
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (i != currentPage && frag != null) {
                        frag.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.share:
                // Shares the photo on the current page; nothing happens when the chooser could not
                // be built.
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One static helper is shared by all instances of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the class names of the parent activity hierarchy.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The caption flag is saved under "CaptionState" and read back in onCreate and
        // onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The default of true only applies when the key is missing; this sets the same value
            // that onCreate already read from this bundle.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private PhotoHelper photoHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97170_activity_title);

        // With no saved state, the enabled switch gives the starting caption state; after
        // recreation the saved value is used instead.
        captionState = (savedInstanceState == null) ? captionsEnabled : savedInstanceState.getBoolean("CaptionState", true);
        // Must be set before the adapter builds any page, because getItem passes it to every new
        // fragment.
        photoHelper = PhotoHelper.getInstance(this);
        // Listens for system wallpaper changes so the toast can confirm a direct set; paired with
        // unregisterReceiver in onDestroy.
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperSetReceiver, intentFilter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels for this screen, e.g. 32 px at a density of
        // 2.0.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(adapter);
        // Lets onPageScrolled and onPageSelected keep caption visibility in line with
        // captionState.
        viewPager.setOnPageChangeListener(this);

        if (openAtIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

            // Get our int passed from the picture fragment
            int index = -1;
            if (extras != null) {
                // A missing extra gives -1, which leaves the pager on its first page.
                index = extras.getInt("index_position", -1);
            }

            //if index is set, go to the corresponding index (if any)
            if (index != -1) {
                //navigate to the requested index
                viewPager.setCurrentItem(index, false);
            }
        }

        // Load ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, keeping registration and removal paired
        // over the activity's life.
        unregisterReceiver(wallpaperSetReceiver);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page on the left and the one coming in from the right both get the
        // current caption state; position + 1 past the last page is skipped by the range check.
        refreshPhotoFragment(position, captionState, false);
        refreshPhotoFragment(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshPhotoFragment(position, captionState, false);
    }

    private void refreshPhotoFragment(int position, boolean setVisible, boolean animate) {
        // Out-of-range positions are ignored; instantiateItem returns the page's fragment,
        // creating it through getItem if the adapter does not hold it yet.
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);
            if (frag != null) {
                frag.setCaptionVisible(setVisible, animate);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads an ad into the same content container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
