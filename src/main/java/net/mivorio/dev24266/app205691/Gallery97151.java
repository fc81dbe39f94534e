/*
 * Shows a swipeable pager of photos bundled as app assets. File names, titles and captions come
 * from three parallel string-array resources, and the asset path is built from the base path, the
 * folder and the file name. PhotoPagerAdapter creates one PhotoViewerFragment per position and
 * keeps a weak reference to each, so a caption toggle can reach every live page. The options and
 * context menus route to set-as-wallpaper (permission check, then a system chooser or
 * WallpaperManager) and to share (an asset copy served through a content URI). Caption visibility
 * is saved in the instance bundle, and a receiver registered in onCreate and unregistered in
 * onDestroy reports wallpaper changes this activity started.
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

public class Gallery97151 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    public static final String Gallery97151_PHOTO_FOLDER = "gallery_30/";

    public static final String ASSETS_BASE_PATH = "Gallery97151/";

    /**
     * Static, so one checker is shared by all instances; it is used only by isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Bundle key for caption visibility, written in onSaveInstanceState and read back in onCreate
     * and onRestoreInstanceState.
     */
    public static final String PHOTO_STATE = "CaptionState";
    /**
     * These constants seed the instance flags below; with all three false, the wallpaper, share
     * and captions entries are dropped from both menus.
     */
    public static final boolean SHOW_WALLPAPER_CONTEXT_MENU = false;
    public static final boolean SHOW_SHARE_CONTEXT_MENU = false;
    public static final boolean PHOTO_CAPTIONS_ENABLED = false;
    public static final String INDEX_POSITION_INTENT_KEY = "index_position";

    int pendingIndex = -1;
    /**
     * Gates the lookup in onCreate that jumps to the page named by the INDEX_POSITION_INTENT_KEY
     * extra.
     */
    private boolean hasIndexExtra = false;
    private boolean wallpaperEnabled = SHOW_WALLPAPER_CONTEXT_MENU;
    private boolean shareEnabled = SHOW_SHARE_CONTEXT_MENU;
    private boolean captionsEnabledByDefault = PHOTO_CAPTIONS_ENABLED;
    /**
     * Group IDs, not item IDs, for the context menu entries; every entry is added with item ID 0,
     * so onContextItemSelected switches on the group.
     */
    private static final int INTERNAL_SAVE_ID = 1;
    private static final int INTERNAL_SHARE_ID = 3;

    /**
     * Passed to requestPermissions from the rationale dialog; saveCurrentPhoto sets it to 2 to
     * match case 2 in onRequestPermissionsResult.
     */
    private int storagePermissionRequestCode;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperReceiver();

    private class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes made elsewhere also arrive here; the flag limits the toast to
            // changes this activity started, and clearing it gives one toast per request.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Set just before WallpaperManager.setStream, and reset either by the receiver or when
     * setStream's IOException is caught.
     */
    private boolean wallpaperSetPending = false;

    PhotoViewPager pager;
    /**
     * Current caption state; the captions menu item toggles it, and getItem passes it to every
     * newly built fragment.
     */
    private boolean captionsShown = PHOTO_CAPTIONS_ENABLED;

    /**
     * Obtained in onCreate before the adapter exists, so every fragment built by getItem receives
     * a non-initial value.
     */
    private PhotoHelper photoHelper = null;
    Gallery97151.PhotoPagerAdapter pagerAdapter;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page at position and the next one are partly visible, so both
        // are synced without animation. Past the last page, updateFragmentCaptions ignores
        // position + 1.
        updateFragmentCaptions(position, captionsShown, false);
        updateFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updateFragmentCaptions(position, captionsShown, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // this only gets called when the app restores from memory
        if (savedInstanceState != null)
            captionsShown = savedInstanceState.getBoolean(PHOTO_STATE, true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void updateFragmentCaptions(int position, boolean showTheCaptions, boolean animate) {
        // Ignores out-of-range positions. For example, with 5 pages, onPageScrolled on page 4 asks
        // for page 5, and that call does nothing.
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            // FragmentStatePagerAdapter returns the fragment already attached at this position or
            // builds one through getItem; the override below also refreshes fragmentCache.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showTheCaptions, animate);
            }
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

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a position to a weak reference to its fragment, so the cache does not keep alive
         * pages the state adapter has dropped. A lookup can return null when the position was
         * never built or was destroyed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object retVal = super.instantiateItem(container, position);
            if (retVal != null) {
                // replace any reference already cached for this position
                PhotoViewerFragment fragment = (PhotoViewerFragment) retVal;
                // Clears the previous reference before replacing it, so anyone still holding the
                // old WeakReference sees null instead of a stale fragment.
                WeakReference<Fragment> oldFragmentReference = fragmentCache.get(position);
                if (oldFragmentReference != null) {
                    oldFragmentReference.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return retVal;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry stays in place, but its referent is cleared, so later get() calls on
            // it return null.
            WeakReference<Fragment> oldFragmentReference = fragmentCache.get(position);
            if (oldFragmentReference != null) {
                oldFragmentReference.clear();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null if resources are unavailable. The three arrays are indexed by the same
            // position, so the titles and captions arrays must be at least as long as the files
            // array, or higher positions throw ArrayIndexOutOfBoundsException.
            Fragment retVal = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery97151_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97151_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97151_photo_captions);
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    String photoFile = ASSETS_BASE_PATH + Gallery97151_PHOTO_FOLDER + photoFiles[position];
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];
                    // Passes the caption state at creation time, so pages built after a toggle
                    // match the toggle.
                    retVal = PhotoViewerFragment.newInstance(photoFile, photoTitle, photoCaption, captionsShown, photoHelper);
                }
            }
            return retVal;
        }

        @Override
        public int getCount() {
            // The page count is the length of the files array alone; titles and captions are not
            // checked here.
            Resources res = getResources();
            return res.getStringArray(R.array.Gallery97151_photo_files).length;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Each disabled feature removes its item from the inflated menu resource.
            if (!captionsEnabledByDefault)
                menu.removeItem(R.id.captions);

            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        // The share item does not come from the menu resource; it is added here only when sharing
        // is enabled.
        if (shareEnabled) {
            MenuItem share = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (share != null) {
                // always show share in the action bar
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Goes through saveCurrentPhoto so that the storage permission is checked before any
            // export.
            case R.id.set_as_wallpaper:
                saveCurrentPhoto();
                return true;
            case R.id.captions: {
                // Flips the state, animates it on the visible page, then applies it without
                // animation to the other cached live fragments. Positions not yet built pick the
                // state up in getItem.
                captionsShown = !captionsShown;
                int currentPosition = pager.getCurrentItem();
                updateFragmentCaptions(currentPosition, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // The map entry is null for positions never instantiated, and the referent is
                    // null after destroyItem.
                    Fragment cached = pagerAdapter.fragmentCache.get(i) != null ?
                            pagerAdapter.fragmentCache.get(i).get() : null;
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) cached;
                    if ((i != currentPosition) && (photoFragment != null)) {
                        photoFragment.setCaptionVisible(captionsShown, false);
                    }
                }
            }
            return true;
            case R.id.share:
                // The chooser is null when sharing is disabled or the asset copy failed; in that
                // case nothing starts.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private Uri exportPhoto(int index, boolean isWallpaper) {
        String photo = getPhotoPath(index);
        File destFile = null;
        Uri destUri = null;
        if (photo != "") {
            Uri photoUri = Uri.parse(photo);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                // The extension keeps its dot, so "sunset.jpg" gives ".jpg". Wallpaper exports are
                // renamed "wallpaper" with that extension, then buildUniqueUri may add a number.
                String ext = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if ((fileName != null) && (!"".equals(fileName))) {
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }
                } else if ((fileName == null) || ("".equals(fileName))) {
                    fileName = "image";
                    ext = ".jpg";
                }

                File destDir = null;
                // From FROYO on, the public pictures directory is used; older releases build the
                // same layout by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destDir = new File(Environment.
                            getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
                } else {
                    destDir = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Himpunan Doa Amalan");
                }
                // The mkdirs result is not checked. A missing directory surfaces as an IOException
                // from FileOutputStream in copyAssetToFile and is handled by the catch below.
                if (!destDir.exists()) destDir.mkdirs();

                String path = destDir.getAbsolutePath();
                if (path != null) {
                    path = buildUniqueUri(path, fileName, ext);
                }
                if (path != null) {
                    destUri = Uri.parse(path);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws FileNotFoundException, which lands in the
                        // catch.
                        AssetFileDescriptor fd = getResources().getAssets().openFd(photo);
                        copyAssetToFile(fd, destFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partial copy so a retry does not see it as taken and move on
                        // to the next numbered name.
                        destFile.delete();
                        return null;
                    }
                }
            }
        }
        return destUri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content URI. If no row exists yet, which is possible because the scan broadcast
     * is asynchronous, it inserts one for an existing file; otherwise it returns null.
     */
    private static Uri findMediaUri(Context context, File file) {
        String filepath = file.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filepath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) cursor.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filepath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Streams the asset into destination through an 8 KB buffer. Both streams are closed in
     * finally, and the output close flushes the buffered bytes. Any IOException is logged and
     * rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File destination) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(fd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destination));
            int read;

            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {

                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static String buildUniqueUri(String prefix, String base, String ext) {
        String fileName = base + ext;
        File file = new File(prefix, fileName);
        int idx = 0;
        while (file.exists()) {
            fileName = base + ++idx + ext;
            file = new File(prefix, fileName);
        }
        return "file://" + prefix + File.separator + fileName;
    }

    /**
     * Despite the name, this only ensures WRITE_EXTERNAL_STORAGE is granted; the export and
     * wallpaper work happen in setAsWallpaper, now or after onRequestPermissionsResult.
     */
    private void saveCurrentPhoto() {
        // save the photo to another location, then apply it as a wallpaper
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storagePermissionRequestCode = 2;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, a rationale dialog is shown first;
            // only its OK button re-requests, and Cancel ends the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // try the request again
                                    ActivityCompat.requestPermissions(Gallery97151.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            storagePermissionRequestCode);
                                }
                            }
                        });
            } else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // permission has already been granted
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Code 2 is the only request made here. A cancelled request yields empty grantResults, and a
     * denial leaves the wallpaper unset without any message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * The same listener handles both buttons, so it must check which button was pressed.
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
     * Copies the asset into the app's private files directory as "<current millis><ext>" and wraps
     * it in an ACTION_SEND intent carrying a content URI. Any exception yields null.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String photo = getPhotoPath(position);
            if (photo != "") {
                String ext = photo.substring(photo.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + ext;

                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    inputStream = getAssets().open(photo);
                    int numberOfBytes;
                    byte[] bytes = new byte[1024];
                    fos = new FileOutputStream(file);
                    while ((numberOfBytes = inputStream.read(bytes, 0, bytes.length)) > 0)
                        fos.write(bytes, 0, numberOfBytes);
                    fos.close();
                    inputStream.close();

                    // The authority is the package name plus ".provider"; the read grant lets the
                    // receiving app open the URI without storage permission.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    return share;
                } catch (Exception e) {
                    // don't do anything
                } finally {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fos);
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent share = createShareIntent(position);
            if (share != null)
                return Intent.createChooser(share, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Entries appear only for enabled features, each tagged with its group ID so
     * onContextItemSelected can tell them apart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(INTERNAL_SAVE_ID, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(INTERNAL_SHARE_ID, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Returns the full asset path, or "" when index is out of range or the array entry is empty;
     * callers test for that empty result before any I/O.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97151_photo_files);
        String retPath = "";
        if ((index >= 0) && (index < photoFiles.length)) {
            if (!"".equals(photoFiles[index])) {
                retPath = ASSETS_BASE_PATH + Gallery97151_PHOTO_FOLDER + photoFiles[index];
            }
        }
        return retPath;
    }

    /**
     * From GINGERBREAD on, or when CompatHelper reports support, this uses the system "set as"
     * chooser through setAsPicture. Otherwise it streams the asset directly into WallpaperManager.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // use Wallpaper Manger for Froyo or before, set a wallpaper
            // for APIs beyond Froyo, try to use the SET_AS mechanism,
            // then fall back to Wallpaper Manager if there's nothing that can do it
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    || (CompatHelper.isSetAsSupported())) {
                setAsPicture(index);
            } else {
                // use Wallpaper Manager

                String photo = getPhotoPath(index);
                if (photo != "") {
                    try {
                        // Raised before setStream so the WALLPAPER_CHANGED broadcast caused by
                        // this call produces the success toast; an IOException lowers it again.
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(photo);
                        try {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            wm.setStream(is);
                        } finally {
                            PhotoHelper.closeQuietly(is);
                        }
                        getActivityTitleForAnalytics();
                        // Two events are logged: one labelled with the asset path and one with a
                        // null label.
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(),
                                "Set as wallpaper", photo);
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(),
                                "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the photo, resolves a MediaStore content URI for the copy, and offers
     * ACTION_ATTACH_DATA through a chooser. If no activity can handle it, it falls back to
     * CompatHelper or to WallpaperManager.
     */
    private void setAsPicture(int index) {
        if (wallpaperEnabled) {
            String photo = getPhotoPath(index);
            if (photo != "") {
                // wallpaperEnabled is true inside this block, so the export is named "wallpaper".
                Uri uri = exportPhoto(index, wallpaperEnabled);
                if (uri == null) {
                    return;
                }

                String destPath = uri.getPath();
                Uri imageUri = null;
                File exportedFile = new File(destPath);
                imageUri = findMediaUri(this, exportedFile);

                if (imageUri != null) {
                    Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAs.setDataAndType(imageUri, "image/*");
                    setAs.putExtra("mimeType", "image/*");
                    setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooseIntent = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
                    // FLAG_ACTIVITY_NEW_TASK starts the chooser in its own task.
                    chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(),
                            "Set picture as", photo);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(),
                            "Set picture as", null);
                    try {
                        startActivity(chooseIntent);
                    } catch (ActivityNotFoundException e) {
                        // if the compat helper has a fallback, use it
                        // otherwise, set the wallpaper with the WallpaperManager
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                String photoPath = getPhotoPath(index);
                                if (photoPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream is = getResources().getAssets().open(photoPath);
                                        try {
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(is);
                                        } finally {
                                            PhotoHelper.closeQuietly(is);
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(),
                                                "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(),
                                                "Set as wallpaper", null);
                                    } catch (IOException e1) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e0) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns early only when the pager reports -1; otherwise the group ID picks the action.
        int currentPosition = pager.getCurrentItem();
        if (currentPosition != -1) {
            switch (item.getGroupId()) {
                case INTERNAL_SAVE_ID:
                    if (wallpaperEnabled) {
                        saveCurrentPhoto();
                    }
                    return true;
                // Group 2 is consumed without any action.
                case 2:
                    return true;
                case INTERNAL_SHARE_ID:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentPosition);
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();

        // upgrade unpinned header styles to pinned header styles
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through unchanged to the shared checker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97151_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97151_activity_title);

        // retrieve the caption state from the instance bundle
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean(PHOTO_STATE, true) : captionsEnabledByDefault;

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver stays active for the whole
        // activity lifetime, not only while it is visible.
        registerReceiver(wallpaperChangedReceiver, iFilter);

        pagerAdapter = new Gallery97151.PhotoPagerAdapter(getSupportFragmentManager());

        final PhotoViewPager photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // 16dp margin between pages
        // Converts 16dp to pixels; at a density of 2.0 this is 32, and the cast drops any
        // fraction.
        float pageMarginPx = android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()
        );
        // Converts 16 dp to pixels for the margin between pages.
        photoPager.setPageMargin((int) pageMarginPx);

        photoPager.setAdapter(pagerAdapter);
        photoPager.setOnPageChangeListener(this);

        // The pager field must be set before setCurrentItem below, because the ViewPager.OnPageChangeListener methods
        // this activity implements read pager and pagerAdapter.
        pager = photoPager;

        // if there's an intent extra, move directly to that page
        if (hasIndexExtra) {
            // Check if we're being started with an index argument
            Bundle extras = getIntent().getExtras();
            int indexPosition = -1;
            if (extras != null) {
                // A missing extra leaves -1, so the pager stays on page 0.
                indexPosition = extras.getInt(INDEX_POSITION_INTENT_KEY, -1);
            }
            if (indexPosition != -1) {
                // Passing false jumps straight to the page without the smooth-scroll animation.
                pager.setCurrentItem(indexPosition, false);
            }
        }

        // Load the content ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the content ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // remember whether captions are shown
        if (outState != null) {
            // Saved so onCreate and onRestoreInstanceState can restore the toggle after the
            // activity is recreated.
            outState.putBoolean(PHOTO_STATE, captionsShown);
        }
    }
}
