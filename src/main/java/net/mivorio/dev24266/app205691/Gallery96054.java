/*
 * Shows a swipeable gallery of photos stored as app assets, one PhotoViewerFragment per page, with
 * a caption toggle and optional share and set-as-wallpaper actions. PhotoPagerAdapter builds each
 * page from three parallel string-array resources and keeps weak references to the live pages, so
 * the single captionsVisible flag can be pushed into them from the page-change callbacks and the
 * options menu. The wallpaper action passes through a storage-permission check first. It then
 * either copies the asset into the public Pictures folder, registers it with MediaStore and offers
 * a "Set as" chooser, or streams the asset straight into WallpaperManager. Sharing copies the
 * asset into private storage and exposes it through a FileProvider URI, and a receiver registered
 * in onCreate and removed in onDestroy confirms a wallpaper change only while
 * wallpaperChangePending is set.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery96054 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance of this activity; isParentReachable delegates to it, passing this
     * activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart, so this screen always gets a
        // pinned variant whether or not a background image is used; any other style id from the
        // superclass passes through unchanged.
        int styleId = super.getDetailOverridesResId();
        if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (styleId == R.style.DetailOverrides_UnpinnedNoImage)
            styleId = R.style.DetailOverrides_PinnedNoImage;
        return styleId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96054_activity_title);
    }

    int pendingPosition = -1;

    /**
     * Supplies one PhotoViewerFragment per entry of the photo file array and records which
     * fragments are currently live so caption changes can reach pages other than the current one.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Live page fragments keyed by position, held weakly so the map never keeps a destroyed
         * fragment alive; onOptionsItemSelected walks it to switch captions on the non-current
         * pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null when resources are unavailable, so the pager gets no fragment for that
            // position.
            Fragment fragment = null;

            Resources resources = getResources();
            if (resources != null) {
                // The three arrays are read at the same index, so the titles and captions arrays
                // must be at least as long as the file array that getCount uses, or getItem throws
                // ArrayIndexOutOfBoundsException.
                String[] filenames = resources.getStringArray(R.array.Gallery96054_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery96054_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery96054_photo_captions);
                // Each page gets the asset path under the gallery folder, e.g. file "a.jpg"
                // becomes "Gallery96054/gallery_15/a.jpg", plus the current caption flag so a
                // newly created page opens in the same caption state as the others.
                if (filenames != null && titles != null && captions != null)
                    fragment = PhotoViewerFragment.newInstance("Gallery96054/gallery_15/" + filenames[position], titles[position], captions[position], captionsVisible, photoHelper);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count comes only from the file array and is reread from resources on every
            // call.
            return getResources().getStringArray(R.array.Gallery96054_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager already holds for this position or a
            // new one built by getItem; either way the cache entry for the position is replaced,
            // and the old reference is cleared first.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> ref = fragmentCache.get(position);
                if (ref != null)
                    ref.clear();
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the reference is cleared; the map key stays, so later lookups get null from
            // get() and skip that position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null)
                ref.clear();
        }
    }

    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change this activity started shows the toast; resetting the flag keeps a
            // later wallpaper change made elsewhere from being confirmed too.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * When true, onCreate opens the pager at the index passed in the launching intent.
     */
    private boolean openAtIndex = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Both the starting caption state and the switch that keeps or removes the captions menu item.
     */
    private boolean captionsEnabledByDefault = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream and cleared either on failure or once
     * the receiver has shown its toast.
     */
    private boolean wallpaperChangePending = false;
    /**
     * One flag for all pages; toggled by the captions menu item and saved under "CaptionState".
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    private PhotoHelper photoHelper = null;
    /**
     * Holds 2 once ensureStoragePermission has run; the rationale dialog's request uses it so
     * onRequestPermissionsResult recognises the reply.
     */
    private int permissionRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96054_activity_title);

        // A restored bundle without the key falls back to true, not to captionsEnabledByDefault.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        else
            captionsVisible = captionsEnabledByDefault;

        // Must be set, like captionsVisible above, before the adapter is created, because getItem
        // passes both into every new page.
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; registering here without that call would
        // leak the receiver.
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp between pages converted to pixels for this screen, e.g. 32 px at a display density
        // of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The activity itself receives scroll and selection callbacks so captions stay in step
        // while swiping.
        pager.setOnPageChangeListener(this);

        if (openAtIndex) {
            Bundle extras = getIntent().getExtras();
            int targetIndex = -1;
            // -1 means the extra is missing; the jump is made without animation so the target page
            // is the first one shown.
            if (extras != null)
                targetIndex = extras.getInt("index_position", -1);
            if (targetIndex != -1)
                pager.setCurrentItem(targetIndex, false);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads into the same layout and placement as onCreate when the superclass triggers a
        // delayed ad load.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Same key and default as onCreate, applied before the superclass restores the rest of the
        // state.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate and onRestoreInstanceState when the activity is recreated.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsVisible);
    }

    private Uri saveImageToPictures(int targetPosition, boolean isWallpaper) {
        String path = getPhotoPath(targetPosition);
        File destinationFile = null;
        Uri source = null;
        Uri destination = null;

        if (path != "") {
            source = Uri.parse(path);
            if (source != null) {
                // The last segment of the asset path is the bare file name, e.g. "a.png" for
                // "Gallery96054/gallery_15/a.png", and the extension is taken from its last dot.
                String fileName = source.getLastPathSegment();
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }

                File picturesFolder = null;
                // FROYO and later use the platform's public Pictures directory; older versions
                // build the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                else
                    picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");

                // If the folder cannot be created, opening the destination file later fails with
                // an IOException, which the catch below handles.
                if (!picturesFolder.exists())
                    picturesFolder.mkdirs();
                String absolutePath = picturesFolder.getAbsolutePath();
                String localFilePath = null;
                if (absolutePath != null)
                    localFilePath = buildUniqueFileUri(absolutePath, fileName, fileExtension);
                if (localFilePath != null) {
                    destination = Uri.parse(localFilePath);
                    if (destination != null)
                        destinationFile = new File(destination.getPath());
                }

                if (destinationFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; for a
                        // compressed asset it throws an IOException and the copy takes the failure
                        // path below.
                        AssetFileDescriptor descriptor = getResources().getAssets().openFd(path);
                        copyAssetToFile(descriptor, destinationFile);
                        // Asks the media scanner to index the new file so it shows up in
                        // MediaStore and in gallery apps.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destination);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes any partial file, and the null return makes setPhotoAs report
                        // failure to the user.
                        destinationFile.delete();
                        destination = null;
                    }
                }
            }
        }

        return destination;
    }

    /**
     * Returns a MediaStore content URI for the image by looking up a row whose DATA column equals
     * the file's absolute path. If there is no row yet but the file exists, a row holding just
     * that path is inserted instead. Returns null when neither applies, e.g. for a deleted file,
     * and the cursor is closed on every path.
     */
    private static Uri getMediaUriForFile(Context context, File targetFile) {
        Uri mediaContentUri = null;
        String targetPath = targetFile.getAbsolutePath();
        Cursor mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{
                targetPath}, null);

        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            int mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The row id is appended to the images collection URI, e.g. id 42 gives
            // EXTERNAL_CONTENT_URI followed by "/42".
            mediaContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
        } else if (targetFile.exists()) {
            // Covers a file the media scanner has not indexed yet, which can happen right after
            // saveImageToPictures sends its scan broadcast.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, targetPath);
            mediaContentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (mediaCursor != null)
            mediaCursor.close();

        return mediaContentUri;
    }

    private static String buildUniqueFileUri(String folderName, String fileName, String fileExtension) {
        String returnFileUri = "";
        String tempFilename = fileName + fileExtension;
        File file = new File(folderName, tempFilename);
        int index = 0;
        while (file.exists()) {
            index++;
            tempFilename = fileName + index + fileExtension;
            file = new File(folderName, tempFilename);
        }

        returnFileUri = "file://" + folderName + File.separator + tempFilename;

        return returnFileUri;
    }

    /**
     * Entry point for the wallpaper action. With write-storage permission already held it sets the
     * current page at once; otherwise it requests the permission, first showing a rationale dialog
     * when the system says one is due, and onRequestPermissionsResult finishes the job after a
     * grant.
     */
    private void ensureStoragePermission() {
        final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
        permissionRequestCode = MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener; only OK goes on to request the
                        // permission, so Cancel drops the action.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery96054.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            int currentItem = pager.getCurrentItem();
            setAsWallpaper(currentItem);
        }
    }

    /**
     * The bounds check turns out-of-range positions, such as position + 1 on the last page, into
     * no-ops. instantiateItem returns the existing fragment for the position or creates one
     * through getItem, and it refreshes the weak cache as a side effect.
     */
    private void updateFragmentState(int position, boolean captionsVisibleValue, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (pageFragment != null)
                pageFragment.setCaptionVisible(captionsVisibleValue, animate);
        }
    }

    /**
     * Copies the asset's bytes through an 8 KB buffer; an IOException while copying or closing is
     * printed and rethrown, so saveImageToPictures sees the failure and deletes the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File targetFile) throws IOException {
        final int BUFFER_SIZE = 8 * 1024;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            {
                inputStream = new BufferedInputStream(descriptor.createInputStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                // read returns -1 only at end of stream, and each write uses len, so a short final
                // chunk is written without padding.
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons report to the same listener, so the listener must check which button was
     * pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns a send intent only when sharing is enabled and the page has an asset path. The asset
     * is copied into the app's private files directory, named by the current time in milliseconds
     * plus the original extension such as ".jpg", and attached as a FileProvider URI with read
     * access granted to the receiving app. Any exception during the copy yields null.
     */
    private Intent createShareIntent(int currentItem) {
        if (shareEnabled) {
            Intent result = new Intent(Intent.ACTION_SEND);
            result.setType("image/*");
            String photoPath = getPhotoPath(currentItem);
            if (photoPath != "") {
                String fileExtension = photoPath.substring(photoPath.lastIndexOf("."));
                String tempFileName = System.currentTimeMillis() + fileExtension;
                File outputFile = new File(getFilesDir(), tempFileName);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    fileOutputStream = new FileOutputStream(outputFile);
                    while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }

                    fileOutputStream.close();
                    inputStream.close();

                    // The authority is the package name plus ".provider", so a FileProvider with
                    // that authority covering the files directory must be declared for this call
                    // to succeed.
                    Uri photoAttachmentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result.putExtra(Intent.EXTRA_STREAM, photoAttachmentUri);

                    return result;
                } catch (Exception ex) {
                    return null;
                } finally {
                    // On success the streams are already closed; these calls matter when an
                    // exception stopped the copy part-way.
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a system chooser; returns null when sharing is off or the intent
     * could not be built, and both callers then do nothing.
     */
    private Intent createShareChooser(int currentItem) {
        if (shareEnabled) {
            Intent result = createShareIntent(currentItem);
            if (result != null) {
                return Intent.createChooser(result, getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Returns "" for an index outside the file array or for an empty entry; every caller checks
     * for that before opening an asset.
     */
    private String getPhotoPath(int targetIndex) {
        String targetFileName = "";
        String photoPages[] = getResources().getStringArray(R.array.Gallery96054_photo_files);
        if (targetIndex >= 0 && targetIndex < photoPages.length && !"".equals(photoPages[targetIndex])) {
            targetFileName = "Gallery96054/gallery_15/" + photoPages[targetIndex];
        }
        return targetFileName;
    }

    private void setAsWallpaper(int currentItem) {
        if (wallpaperEnabled) {
            // GINGERBREAD and later, or devices where CompatHelper reports "Set as" support, go
            // through setPhotoAs; only the remaining devices stream the asset directly into
            // WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported())
                setPhotoAs(currentItem);
            else {
                String path = getPhotoPath(currentItem);
                if (path != "") {
                    InputStream inputStream = null;
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast caused by this
                        // call is recognised by the receiver and confirmed with a toast.
                        wallpaperChangePending = true;
                        inputStream = getResources().getAssets().open(path);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException ex) {
                        // Cleared so a later wallpaper change made elsewhere is not confirmed as
                        // this one.
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        PhotoHelper.closeQuietly(inputStream);
                    }
                }
            }
        }
    }

    private void setPhotoAs(int currentItem) {
        // Saves a public copy of the photo, resolves it to a MediaStore content URI and offers the
        // system "Set as" chooser for it. The user sees a failure toast when the copy fails; if no
        // activity can handle the chooser, the CompatHelper fallback or a direct WallpaperManager
        // set is used instead.
        if (wallpaperEnabled) {
            String path = getPhotoPath(currentItem);
            if (path != "") {
                // Copy the photo to the public pictures folder so other apps can use it via "Set as"
                Uri photoUri = saveImageToPictures(currentItem, wallpaperEnabled);
                // A null URI means the copy failed or the page has no path; the toast is shown and
                // nothing is launched.
                if (photoUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri wallpaperUri = getMediaUriForFile(this, new File(photoUri.getPath()));

                if (wallpaperUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(wallpaperUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Lets the app picked in the chooser read and write the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        // The CompatHelper fallback, when available, takes priority over setting
                        // the wallpaper directly.
                        if (CompatHelper.hasWallpaperFallback())
                            CompatHelper.showWallpaperFallback(this);
                        else {
                            // No app handles "Set as": set the wallpaper directly
                            try {
                                if (path != "") {
                                    InputStream inputStream = null;
                                    try {
                                        // Same direct path as in setAsWallpaper: the flag goes up
                                        // before setStream and is cleared again on IOException.
                                        wallpaperChangePending = true;
                                        inputStream = getResources().getAssets().open(path);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(inputStream);
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ex1) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        PhotoHelper.closeQuietly(inputStream);
                                    }
                                }
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Must equal the code used in ensureStoragePermission; replies with any other code go to
        // the superclass.
        final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, as with a cancelled request, counts as not granted, and a
                // denial drops the action without any message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int currentItem = pager.getCurrentItem();
                    setAsWallpaper(currentItem);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions item survives only when captionsEnabledByDefault is true, and the
            // wallpaper item only when wallpaperEnabled is true.
            if (!captionsEnabledByDefault)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            // The share item is added in code rather than inflated, then shown as an
            // always-visible action with a share icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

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
                // The current page fades its caption, while every other live page switches
                // immediately.
                captionsVisible = !captionsVisible;

                int currentPosition = pager.getCurrentItem();
                boolean animate = true;

                // Only the current page animates its caption change; the loop below switches the
                // others instantly.
                updateFragmentState(currentPosition, captionsVisible, animate);

                // Walks every position and skips the current one and any position whose fragment
                // has been destroyed or collected.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment pageFragment = null;
                    WeakReference<Fragment> fragRef = pagerAdapter.fragmentCache.get(i);
                    if (fragRef != null)
                        pageFragment = (PhotoViewerFragment) fragRef.get();
                    if (i != currentPosition && pageFragment != null)
                        pageFragment.setCaptionVisible(captionsVisible, false);
                }

                return true;
            case R.id.share:
                int currentItem = pager.getCurrentItem();
                Intent result = createShareChooser(currentItem);
                if (result != null)
                    startActivity(result);
                return true;
            case R.id.set_as_wallpaper:
                // The permission check goes first, and ensureStoragePermission continues into
                // setAsWallpaper once access is held.
                ensureStoragePermission();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group ids carry the action to onContextItemSelected: 1 is wallpaper and 3 is share,
        // while every item id is 0.
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();

        // Each action works on the page showing when the menu item is chosen.
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled)
                        ensureStoragePermission();
                }
                return true;
                // Group 2 is consumed with no action; no item in that group is added by
                // onCreateContextMenu.
                case 2:
                    return true;
                case 3: {
                    if (shareEnabled) {
                        Intent result = createShareChooser(currentItem);
                        if (result != null)
                            startActivity(result);
                    }
                }
                return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names read here come from a shared string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Refreshes captions on this page and the next without animation. A next position past the end
     * is ignored by updateFragmentState.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scrolling updates captions without animation so pages sliding in already match the
        // current state.
        boolean animate = false;

        updateFragmentState(position, captionsVisible, animate);
        updateFragmentState(position + 1, captionsVisible, animate);
    }

    /**
     * Scroll state changes need no caption update, because onPageScrolled and onPageSelected
     * already cover every visible page.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page's caption is refreshed.
        pager.activeView = null;

        boolean animate = false;

        updateFragmentState(position, captionsVisible, animate);
    }
}
