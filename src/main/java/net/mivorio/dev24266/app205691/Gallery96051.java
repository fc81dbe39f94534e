/*
 * Shows a swipeable gallery of photos bundled as assets, with optional captions, and lets the user
 * share a photo or pass it to the system as a wallpaper or other "set as" target.
 * PhotoPagerAdapter builds one PhotoViewerFragment per entry of the photo-file string array,
 * pairing it with the title and caption at the same index, and keeps weak references so caption
 * toggles can reach live pages. Set-as requests pass through the storage-permission check, then
 * copy the asset into a public pictures folder, find or insert its MediaStore row and open an
 * ATTACH_DATA chooser, falling back to WallpaperManager. Sharing copies the asset into internal
 * storage and exposes it through a FileProvider URI. Caption visibility lives in one field, is
 * saved in the instance state under "CaptionState" and is pushed to fragments as pages change.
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
 * Registers itself as the pager's page-change listener in onCreate, so scrolling and selection
 * callbacks below keep each visible fragment's caption state in step with captionsVisible.
 */
public class Gallery96051 extends MivorioActivity  implements ViewPager.OnPageChangeListener {
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Page index maps straight to an index into three parallel string arrays (files, titles,
     * captions), so the arrays must stay in the same order and the titles and captions arrays must
     * be at least as long as the files array.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; holds weak references so the map never keeps a destroyed
         * fragment alive, and the caption toggle in onOptionsItemSelected reads it to reach pages
         * other than the current one.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called by the state pager adapter only when it has no fragment for the position. The
         * file name is prefixed with the asset folder, so an entry "a.jpg" becomes
         * "Gallery96051/gallery_12/a.jpg", the same path getPhotoPath builds.
         */
        @Override
        public Fragment getItem(int position) {
            String imageFileName;
            String photoTitle;
            String photoCaption;

            // Resolves against the enclosing activity, because this is a non-static inner class; a
            // null result or any missing array makes the adapter return no fragment.
            Resources resources = getResources();

            if(resources != null) {
                String[] image_files = resources.getStringArray(R.array.Gallery96051_photo_files);
                String[] photo_titles = resources.getStringArray(R.array.Gallery96051_photo_titles);
                String[] photo_captions = resources.getStringArray(R.array.Gallery96051_photo_captions);

                if ((image_files != null) && (photo_titles != null) && (photo_captions != null)) {
                    imageFileName = "Gallery96051/gallery_12/" + image_files[position];

                    photoTitle = photo_titles[position];
                    photoCaption = photo_captions[position];
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }

            // The fragment receives the current caption state at creation, so pages built after a
            // toggle start with the right visibility without needing updateFragment.
            return PhotoViewerFragment.newInstance(imageFileName, photoTitle, photoCaption, captionsVisible, photoHelper);
        }

        /**
         * The superclass returns the fragment it already holds for the position or builds one
         * through getItem. Whatever comes back replaces the weak entry for that slot, clearing the
         * old reference first so a stale fragment is no longer reachable from the map.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);

            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;

                WeakReference<Fragment> weak = fragments.get(position);
                if (weak != null) {
                    weak.clear();
                }

                weak = new WeakReference<Fragment>(fragment);
                fragments.put(position, weak);
            }

            return item;
        }

        /**
         * Clears the weak reference but leaves the key in the map, so readers of fragments must
         * still null-check what get() returns.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weak = fragments.get(position);
            if (weak != null) {
                weak.clear();
            }
        }

        /**
         * Reads the file array on every call, so the page count always matches that resource;
         * updateFragment and the caption loop rely on it for bounds.
         */
        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery96051_photo_files).length;
        }
    }

    /**
     * Passed to requestPermissions from the rationale dialog, and must equal the case 2 handled in
     * onRequestPermissionsResult so a grant leads back to setAsWallpaper.
     */
    private int permissionRequestCode;

    /**
     * Starts at -1, a value outside the valid page range.
     */
    int selectedIndex = -1;
    /**
     * These flags gate the menu entries, the context menu, sharing and set-as; each entry point
     * checks its flag again rather than relying on the menu having hidden the option.
     */
    private boolean useIndexExtra = false;
    private boolean allowSetAs = false;
    private boolean allowShare = false;
    private boolean hasCaptions = false;

    private static String uniqueFileUri(String directory, String baseName, String extension) {
        int suffix = 0;

        String filename = baseName + extension;
        File file = new File(directory, filename);

        while(file.exists()) {
            suffix++;
            filename = baseName + suffix + extension;
            file = new File(directory, filename);
        }

        return "file://" + directory + File.separator + filename;
    }

    private Uri copyPhotoToPictures(int position, boolean setAsWallpaper) {

        String currentFilePath = getPhotoPath(position);
        File currentFile = null;
        if(currentFilePath != "") {

            Uri uri = Uri.parse(currentFilePath);

            if(uri != null) {
                String filename = uri.getLastPathSegment();
                // Keeps everything from the last dot onward, dot included: for "sunset.png" the
                // extension is ".png".
                String extension = filename.substring(filename.lastIndexOf("."));

                // For a plain save the original asset name is kept; for a wallpaper the base name
                // becomes "wallpaper" with the asset's extension, so "sunset.png" is saved as
                // "wallpaper.png", or "wallpaper1.png" and so on if earlier copies remain.
                if(setAsWallpaper == false) {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                else {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }

                }

                final File documentPicturesDir;
                // From Froyo onward the public Pictures directory comes from the framework; older
                // releases build the same layout by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    documentPicturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    documentPicturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // mkdirs creates any missing parent folders too; its boolean result is not
                // checked, so a failure only shows up later when the copy throws.
                if (!documentPicturesDir.exists()) {
                    documentPicturesDir.mkdirs();
                }

                String targetPath = documentPicturesDir.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, filename, extension);
                }

                Uri fileUri = null;

                if (targetPath != null) {
                    fileUri = Uri.parse(targetPath);
                    if (fileUri != null) {
                        currentFile = new File(fileUri.getPath());
                    }
                }

                // The asset is read through a file descriptor so copyStream can take the asset's
                // exact byte range.
                if (currentFile != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed; a
                        // compressed asset throws here. The exception is logged, any partial
                        // file is deleted, and null is returned.
                        copyStream(getResources().getAssets().openFd(currentFilePath), currentFile);

                        // Asks the media scanner to index the new file; scanning runs
                        // asynchronously, which is why findMediaUri can insert the row itself when
                        // the query finds nothing yet.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentFile.delete();
                        return null;
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    /**
     * Copies the whole descriptor stream into the file in 8 KB chunks, then closes input before
     * output. Errors are printed and rethrown so copyPhotoToPictures can delete the partial file;
     * the caller owns the descriptor passed in.
     */
    private static void copyStream(AssetFileDescriptor afd, File file) throws IOException {

        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];

            input = new BufferedInputStream(afd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            // Close failures are rethrown too, and a failure while writing buffered output during
            // close also reaches the caller as an IOException.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Entry point for both the options-menu and context-menu set-as actions. With write access
     * already granted it runs setAsWallpaper on the current page at once; otherwise it asks for
     * the permission, showing a rationale dialog first when the system says one is due, and the
     * flow resumes in onRequestPermissionsResult.
     */
    private void saveOrRequestPermission() {

        // Stored in a field because the anonymous dialog listener below reads it later, after this
        // method has returned.
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Both dialog buttons share this listener; only the positive button issues the
                // request, so cancel simply ends the flow without a result callback.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery96051.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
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
            // Permission has already been granted

            final int currentPosition = pager.getCurrentItem();
            // Uses the pager's current page, not the page the menu was opened on, so both menus
            // act on whatever is on screen.
            setAsWallpaper(currentPosition);
        }
    }

    /**
     * Shows the reason with OK and Cancel buttons, both wired to the same listener so it can tell
     * them apart by the button id passed in.
     */
    private void showPermissionRationale(String reason, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(reason).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the current asset into the app's private files directory under a time-based name,
     * such as "sunset.png" becoming "<millis>.png", and wraps it in an ACTION_SEND intent carrying
     * a read grant on a FileProvider URI. Each call writes a new file. Any failure while opening,
     * copying or resolving the provider URI returns null.
     */
    private Intent buildShareIntent(int position) {
        if(allowShare) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("image/*");

            String filename = "";
            String extension = "";

            String currentFilePath = getPhotoPath(position);
            if (currentFilePath != "") {
                extension = currentFilePath.substring(currentFilePath.lastIndexOf("."));
                filename = System.currentTimeMillis() + extension;

                // Private storage is not readable by other apps directly, so the file is handed
                // out through the provider URI with a read grant instead of a file path.
                File shareImageFile = new File(getFilesDir(), filename);
                InputStream inputStream = null;
                FileOutputStream out = null;
                try {

                    inputStream = getAssets().open(currentFilePath);
                    byte[] buffer = new byte[1024];
                    int length = 0;

                    out = new FileOutputStream(shareImageFile);
                    while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, length);
                    }

                    out.close();
                    inputStream.close();

                    // The authority is the package name plus ".provider" and must match the
                    // provider declared for this app, or the lookup throws and the method returns
                    // null.
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareImageFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                } finally {
                    // Runs on success as well as failure; on success both streams were already
                    // closed just above.
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(out);
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled from the share_using string; returns null
     * when sharing is off or the intent could not be built, and both callers skip startActivity in
     * that case.
     */
    private Intent buildShareChooser(int position) {

        if(allowShare) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {

                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Maps a page index to its asset path, for example index 0 with entry "a.jpg" giving
     * "Gallery96051/gallery_12/a.jpg". An out-of-range index or an empty array entry yields an
     * empty string, which every caller checks before touching assets.
     */
    private String getPhotoPath(int position) {

        String currentFilePath = "";

        String[] photo_files = getResources().getStringArray(R.array.Gallery96051_photo_files);

        if(position >= 0 && position < photo_files.length) {
            if (!"".equals(photo_files[position])) {
                currentFilePath = "Gallery96051/gallery_12/" + photo_files[position];
            }
        }

        return currentFilePath;
    }

    /**
     * Set just before WallpaperManager.setStream and cleared on failure or after the toast, so the
     * success toast appears only for wallpaper changes this activity started.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate; the system broadcasts that for any
     * wallpaper change, so the pending flag filters out unrelated ones.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    };

    /**
     * Chooses between the system "set as" chooser (setPictureAs) and writing the asset straight to
     * WallpaperManager. The chooser path is used from Gingerbread on or when CompatHelper reports
     * support; only older setups without it take the direct path here.
     */
    private void setAsWallpaper(final int position) {

        if(allowSetAs) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {

                setPictureAs(position);
            }
            else {
                String currentFilePath = getPhotoPath(position);
                if(currentFilePath != "") {
                    try {

                        // Raised before setStream because the wallpaper-changed broadcast can
                        // arrive as soon as the stream is applied.
                        wallpaperPending = true;

                        InputStream inputStream = getResources().getAssets().open(currentFilePath);
                        try {
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            // setStream reads the whole asset stream; the finally block closes it
                            // whether or not the call throws.
                            manager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", currentFilePath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private static Uri findMediaUri(Context context, File fileInfo) {

        String filePath = fileInfo.getAbsolutePath();

        String[] projection = new String[] {MediaStore.Images.Media._ID};

        // Only the _ID column is fetched; the selection uses a bound argument, so the path is
        // never spliced into the query text.
        Cursor cursor = context
                .getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{filePath}, null);

        try {
            if(cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                int photoId = cursor.getInt(columnIndex);

                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(photoId));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only when the query gave no row; the cursor is already closed by the finally
        // block above.
        if(fileInfo.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);

            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    /**
     * Copies the photo to shared storage, resolves a media-store Uri for it and offers it to any
     * app handling ACTION_ATTACH_DATA. A failed copy shows the failure toast and stops; no media
     * Uri means nothing happens. If no app can handle the chooser, CompatHelper's fallback is
     * used, or the asset is written straight to WallpaperManager.
     */
    private void setPictureAs(int position) {
        if (allowSetAs) {
            String currentFilePath = getPhotoPath(position);
            if (currentFilePath != "") {

                // Passes allowSetAs as the wallpaper flag, which is true here because of the check
                // above, so the copy is named "wallpaper" with the asset's extension.
                Uri photoUri = copyPhotoToPictures(position, allowSetAs);
                if (photoUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }

                File attachFile = new File(photoUri.getPath());

                Uri mediaUri = findMediaUri(this, attachFile);

                if (mediaUri != null) {
                    // Receiving apps get a content Uri plus read and write grants, since they
                    // cannot be assumed to read the public file path themselves.
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(mediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", currentFilePath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        // Attempt to start "Set as ..." activity
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {

                        // Look for an alternative way to set picture 'as's
                        if (CompatHelper.hasWallpaperFallback()) {
                            // Given this activity so the fallback can show its own UI.
                            CompatHelper.showWallpaperFallback(this);
                        } else {

                            try {
                                if (currentFilePath != "") {
                                    try {

                                        // Same direct WallpaperManager path as in setAsWallpaper,
                                        // duplicated here so a missing "set as" handler still ends
                                        // in a wallpaper change.
                                        wallpaperPending = true;

                                        InputStream inputStream = getResources().getAssets().open(currentFilePath);
                                        try {
                                            WallpaperManager manager = WallpaperManager.getInstance(this);
                                            manager.setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", currentFilePath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ne) {
                                // Ignore this
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the fragment for a page through the adapter's instantiateItem, which returns the
     * existing fragment if one is held, and applies the caption state. Positions outside
     * 0..count-1 are ignored, which lets callers pass position + 1 on the last page.
     */
    private void updateFragment(int position, boolean showCaptions, boolean animate) {
        if(position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Field initializers run in declaration order, so this copies hasCaptions, declared above;
     * onCreate and onRestoreInstanceState then overwrite it.
     */
    private boolean captionsVisible = hasCaptions;

    private PhotoHelper photoHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96051_activity_title);

        // A restored state takes the saved value, defaulting to visible if the key is missing; a
        // fresh start uses hasCaptions.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : hasCaptions;

        photoHelper = PhotoHelper.getInstance(this);

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver stays active while the
        // activity is in the background.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen: at density 2.0 this is 32.0, and the
        // cast below truncates any fraction.
        float pageMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin((int)pageMarginPx);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        int position = -1;
        // When enabled, opens on the page given by the "index_position" extra; the default -1
        // keeps the pager on its first page, and the jump is made without scroll animation.
        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }

        // Load ads
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same ad slot is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Swaps the two unpinned detail styles from the superclass for their pinned counterparts and
     * passes any other style through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        // Get optional overrides (from super)
        int overrideResID = super.getDetailOverridesResId();
        if (overrideResID == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (overrideResID == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return overrideResID;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must run on every destroy, since the receiver was registered in onCreate for the
        // activity's whole lifetime.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the page on the left and position + 1 the one coming in, so
        // both get the current caption state without animation.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before syncing captions on the newly selected page.
        pager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(allowSetAs) {
            // Group ids, not item ids, identify the action; onContextItemSelected switches on
            // getGroupId.
            menu.add(GROUP_SET_AS_OPTION, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(allowShare) {
            menu.add(GROUP_SHARE_OPTION, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Group ids for the context menu; 2 is not used by any entry added here but is still consumed
     * in onContextItemSelected.
     */
    private static final int GROUP_SET_AS_OPTION = 1;
    private static final int GROUP_SHARE_OPTION = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 2 is the storage permission asked for in saveOrRequestPermission; on a
        // grant the set-as flow continues on the page now showing. A denial or cancelled request,
        // which gives an empty result array, just returns.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    final int currentPosition = pager.getCurrentItem();

                    setAsWallpaper(currentPosition);
                }

                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Both actions work on the page currently shown, not on the view the menu was opened from.
        final int currentPosition = pager.getCurrentItem();

        if(currentPosition != -1) {
            switch (item.getGroupId()) {
                case GROUP_SHARE_OPTION: {
                    if (allowShare) {
                        Intent shareIntent = buildShareChooser(currentPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                case GROUP_SET_AS_OPTION: {
                    if (allowSetAs) {
                        saveOrRequestPermission();
                    }
                    return true;
                }
                // Group 2 is consumed so the superclass does not handle it.
                case 2:
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu != null) {

            // The inflated menu carries captions and wallpaper entries; they are removed when the
            // feature is off, while share is added in code only when it is on.
            if(!hasCaptions) {
                 menu.removeItem(R.id.captions);
            }

            if(!allowSetAs) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Added with the id R.id.share so onOptionsItemSelected handles it like an inflated item;
        // it is always shown in the action bar with its icon.
        if(allowShare) {
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and wallpaper entries reuse the same builders as the context menu; the wallpaper
        // item goes through the permission check before any file is written.
        switch (item.getItemId()) {
            case R.id.share: {
                Intent shareIntent = buildShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                saveOrRequestPermission();
                return true;
            }
            case R.id.captions:
                // Flips the shared flag, animates the change on the current page, then applies it
                // without animation to every other page still alive in the weak map, so off-screen
                // pages match when swiped in.
                captionsVisible = !captionsVisible;
                final int currentItem = pager.getCurrentItem();
                updateFragment(currentItem, captionsVisible, true);
                int count = pagerAdapter.getCount();
                // Entries whose fragment was destroyed or collected give null and are skipped;
                // those pages read captionsVisible when rebuilt in getItem.
                for(int ix=0;ix<count;ix++) {
                    PhotoViewerFragment fragment = null;
                    WeakReference<Fragment> weak = pagerAdapter.fragments.get(ix);
                    if(weak != null) {
                        fragment = (PhotoViewerFragment) weak.get();
                    }
                    if(ix != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle recoveryState) {
        if(recoveryState != null) {
            // Read before super so the caption state is set when restored fragments are
            // re-attached; the missing-key default of true matches onCreate.
            captionsVisible = recoveryState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(recoveryState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Saved after super under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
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
    public void onStop() {
        super.onStop();
    }
}
