/*
 * A swipeable photo gallery activity that pages through images bundled as app assets, listed in
 * three parallel string-array resources for file names, titles and captions. The nested adapter
 * builds a PhotoViewerFragment for each page and keeps a weak reference to it by position, so the
 * caption setting can be pushed to live pages when the user swipes or toggles captions. Options
 * and context menus lead to setting a wallpaper, which first checks the storage write permission,
 * and to sharing, which copies the asset into app-private files and attaches a URI from
 * FileProviderWrapper. The captionsShown flag is shared by paging, the menus and saved instance
 * state, and wallpaperSetPending links a wallpaper write to the later change broadcast.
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

public class Gallery97182 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    private final static String CAPTION_STATE = "CaptionState";
    /**
     * Not read by the methods below; onOptionsItemSelected and onContextItemSelected each declare
     * a local currentIndex that hides this field.
     */
    int currentIndex = -1;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Feature switches read by onCreate, the menus and the actions. While a switch is false, its
     * menu items are removed or left out, and its action methods return without doing anything.
     */
    private boolean useIndexExtra = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsDefault = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before this activity writes a wallpaper stream and reset to false if that
     * write fails. The receiver uses it so that only wallpaper changes started here produce the
     * success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * This initial value is only a placeholder. onCreate replaces it, and onRestoreInstanceState
     * may replace it again.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Stays null until onCreate. getItem passes it to every fragment it creates, so pages must not
     * be built before onCreate sets it.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * delegates to it.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, so a super value of
     * DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage. Any other style ID is
     * returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesId = super.getDetailOverridesResId();
        if (overridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesId;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * The state pager adapter can destroy off-screen fragments and later rebuild them from saved
     * state. fragmentRefs lets the activity reach whichever fragments are still alive without
     * holding them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to the fragment that instantiateItem last returned for it.
         * destroyItem clears entries but does not remove them, so a reader must check both the map
         * lookup and WeakReference.get for null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads all three arrays on every call and uses the same index in each. The titles and
         * captions arrays must therefore be at least as long as the files array, which sets
         * getCount. It returns null if resources or any array is missing.
         */
        @Override
        public final Fragment getItem(int position) {
            final Fragment fragment;
            final Resources resources = getResources();
            if (resources != null) {
                final String[] files = resources.getStringArray(R.array.Gallery97182_photo_files);
                final String[] titles = resources.getStringArray(R.array.Gallery97182_photo_titles);
                final String[] captions = resources.getStringArray(R.array.Gallery97182_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // With files[position] = "a.jpg" this gives "Gallery97182/gallery_61/a.jpg",
                    // the same form getPhotoAssetPath builds.
                    final String assetPath = "Gallery97182/" + "gallery_61" + "/" + files [position];
                    fragment = PhotoViewerFragment.newInstance(assetPath, titles[position], captions[position], captionsShown, photoHelper);
                } else
                    fragment = null;
            } else
                fragment = null;
            return fragment;
        }

        /**
         * The page count is the length of the file-name array alone, so every other per-page array
         * is indexed against this length.
         */
        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery97182_photo_files).length;
        }

        /**
         * super returns the fragment already attached for this position, or creates one through
         * getItem. The result is recorded here, which is how updatePhotoFragment reaches a page.
         * The cast assumes getItem only ever produces PhotoViewerFragment instances.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Clears the reference to any fragment previously recorded for this position
                // before replacing it, so a stale instance is no longer reachable through the map.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        /**
         * Clearing the reference after super destroys the page makes the caption loop in
         * onOptionsItemSelected skip destroyed fragments.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // Reset the pager's cached state before updating the selected page.
        pager.activeView = null;

        // Re-applies the current caption setting to the newly selected page. It passes
        // isCurrentPhoto as false, so the change is not animated.
        updatePhotoFragment(position, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a drag is under way, refresh the page being left and the one to its right, so a
        // neighbour slid into view already matches the caption setting. At the last page
        // position + 1 equals getCount(), and updatePhotoFragment ignores it.
        updatePhotoFragment(position, captionsShown, false);
        // Now try to read ahead by one page
        updatePhotoFragment(position + 1, captionsShown, false);
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path. If the
     * row has _ID 42, the result is EXTERNAL_CONTENT_URI with "/42" appended. With no matching
     * row, a file that exists on disk gets a new row holding only its path, and the inserted URI
     * is returned. A file that is neither indexed nor on disk gives null.
     */
    private static Uri findMediaUri(Context ctx, File file) {
        Uri mediaUri = null;
        String filePath = file.getAbsolutePath();

        String where = MediaStore.Images.ImageColumns.DATA + "=? ";
        String[] params = new String[] { filePath };
        String id = MediaStore.Images.Media._ID;
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { id }, where, params, null);
        if (cursor != null && cursor.moveToFirst()) {
            int itemId = cursor.getInt(cursor.getColumnIndex(id));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(itemId));
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                mediaUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // Closes the cursor on both paths, whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    private static String uniqueFileUrl(String path, String fileName, String extension) {
        String nextFileName = fileName + extension;
        File file = new File(path, nextFileName);
        int idx = 0;
        while (file.exists()) {
            idx +=1;
            nextFileName = fileName + idx + extension;
            file = new File(path, nextFileName);
        }
        return "file://" + path + File.separator + nextFileName;
    }

    private Uri copyToPictures(int position, boolean isWallpaper) {
        Uri uri, fileUri = null;
        File file = null;
        String assetPath = getPhotoAssetPath(position);

        if (assetPath != "") {
            uri = Uri.parse(assetPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot, so "a.png" gives ".png". Asset file names are
                // expected to contain a dot for this substring to work.
                String extension = fileName.substring(fileName.lastIndexOf("."));
                // A wallpaper copy takes the base name "wallpaper" and keeps the asset's
                // extension, so "a.png" becomes wallpaper.png, or wallpaper1.png if that name is
                // taken. An ordinary copy keeps its asset file name.
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                File dir;
                // getExternalStoragePublicDirectory exists from API level 8. Older builds compose
                // the same Pictures subfolder path from the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    dir = new File(android.os.Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // Creates the folder and any missing parent folders the first time a copy is made.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String dirPath = dir.getAbsolutePath();
                if (dirPath != null) {
                    // The URL string is parsed back into a Uri, and its path becomes the
                    // destination File. fileUri is kept, so the scanner broadcast and the return
                    // value point at the same file.
                    String fileUrl = uniqueFileUrl(dirPath, fileName, extension);
                    if (fileUrl != null) {
                        fileUri = Uri.parse(fileUrl);
                        if (fileUri != null) {
                            file = new File(fileUri.getPath());
                        }
                    }
                }
                if (file != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package. For a compressed asset it throws FileNotFoundException, an
                        // IOException, so the catch below makes this method return null.
                        copyStream(getResources().getAssets().openFd(assetPath), file);
                        // Asks the media scanner to index the new file, so it appears in gallery
                        // apps and in MediaStore queries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        fileUri = null;
                    }
                }
            }
        }
        return fileUri;
    }

    /**
     * Copies the asset through 8 KB buffered streams until read returns -1. Failures during the
     * copy or the close are printed and then rethrown to the caller, and the finally block tries
     * to close both streams.
     */
    private static void copyStream(AssetFileDescriptor afd, File dstFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            try {
                byte[] buffer = new byte[8192];
                input = new BufferedInputStream(afd.createInputStream());
                output = new BufferedOutputStream(new FileOutputStream(dstFile));
                while (true) {
                    int chunk = input.read(buffer);
                    if (chunk == -1) {
                        break;
                    }
                    output.write(buffer, 0, chunk);
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                throw e3;
            }
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e4) {
                e4.printStackTrace();
                throw e4;
            }
        }
    }

    /**
     * Restores the caption flag, defaulting to true when the key is missing. This runs after
     * onCreate, which reads the same key, so both paths end with the same value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean(CAPTION_STATE, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the caption flag after super has written its own state, so the flag survives
     * re-creation alongside the pager's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(CAPTION_STATE, captionsShown);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the success toast only while a write started by this activity is pending, so wallpaper
     * changes made elsewhere stay silent. Clearing the flag limits it to one toast per write.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * If write permission is already granted, it sets the wallpaper for the current page at once.
     * Otherwise it may show a rationale dialog first and then request the permission. The grant
     * comes back later through onRequestPermissionsResult, which then acts on the current page.
     */
    private void checkStoragePermissionThenSet() {
        storagePermissionRequestCode = STORAGE_PERMISSION_REQUEST_CODE;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission missing: explain first if needed, then ask.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's OK and Cancel buttons share this listener, and it only requests the
                // permission for BUTTON_POSITIVE, so Cancel just dismisses the dialog.
                showPermissionRationale (getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // User accepts permission rationale: execute request.
                                    ActivityCompat.requestPermissions(Gallery97182.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            storagePermissionRequestCode);
                                }
                            }
                        });
            } else {
                // No need for a rationale: simply execute request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Permission granted: do the operation.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Only the storage request code is handled here; any other code goes to super. An empty result
     * array from an interrupted request, or a denial, does nothing. On a grant it uses the page
     * shown when the result arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Does nothing unless wallpaperEnabled is true. Below Gingerbread, when CompatHelper reports
     * no set-as support, it writes the asset straight into WallpaperManager. Every other case goes
     * to setPictureAs, which hands the image to another app instead.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && !CompatHelper.isSetAsSupported()) {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        // Set before the write, so the WALLPAPER_CHANGED broadcast that follows
                        // can show the success toast. The catch resets it.
                        wallpaperSetPending = true;
                        InputStream stream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            // Closes the asset stream in finally even when setStream throws; an
                            // IOException then reaches the catch that shows the failure toast.
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setPictureAs(position);
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale (String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the public Pictures directory, resolves a MediaStore content URI for
     * the copy, and offers it to other apps through an ACTION_ATTACH_DATA chooser. If no activity
     * can take the intent, it uses CompatHelper's fallback when there is one, otherwise it writes
     * the wallpaper directly.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // Inside this branch wallpaperEnabled is true, so the copy is always named like
                // wallpaper.jpg rather than after its asset file.
                Uri uri = copyToPictures(position, wallpaperEnabled);
                // The copy's URI uses the file scheme, so getPath yields the absolute path that
                // findMediaUri matches against the DATA column. A failed copy leaves mediaUri
                // null, and nothing is launched.
                Uri mediaUri = uri != null ? findMediaUri(this, new File(uri.getPath())) : null;
                if (mediaUri != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The read and write grants let the chosen app open the media URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // The chooser is started with FLAG_ACTIVITY_NEW_TASK added to it.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        // This branch runs only when startActivity finds no activity to handle the
                        // chooser.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream stream = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        } finally {
                                            stream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ee) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The bounds check lets callers pass position + 1 or an index outside the pages without harm.
     * instantiateItem returns the live fragment or creates one, and records it in fragmentRefs.
     * isCurrentPhoto is true only when the user toggles captions for the visible page, which is
     * the one change that is animated.
     */
    private void updatePhotoFragment (int index, boolean showCaptions, boolean isCurrentPhoto) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment newFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (newFragment != null) {
                newFragment.setCaptionVisible(showCaptions, isCurrentPhoto);
            }
        }
    }
    /**
     * The caption flag and photoHelper must be set before setAdapter, because the adapter's
     * getItem reads both when it builds the first pages. The receiver registered here is
     * unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97182_activity_title);

        // After re-creation the flag comes from saved state, defaulting to true if the key is
        // missing. A fresh start uses captionsDefault.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean(CAPTION_STATE, true) : captionsDefault;

        photoHelper = PhotoHelper.getInstance(this);

        final IntentFilter filter =
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById (R.id.pager);
        // Converts 16 dp to pixels for the gap between pages. At a density of 2.0 that is 32 px,
        // with any fraction dropped by the int cast.
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // When enabled, the gallery opens at the page named by the "index_position" extra without
        // a scroll animation. A missing extra reads as -1 and keeps the first page.
        if (useIndexExtra) {
            int itemIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                itemIndex = extras.getInt("index_position", -1);
            }
            if (itemIndex != -1) {
                pager.setCurrentItem(itemIndex, false);
            }
        }

        // Loads the content ad into the layout reserved for it; onDelayedAdLoad repeats this same
        // call.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so it is released when the activity
        // is destroyed.
        unregisterReceiver(wallpaperChangeReceiver);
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

    /**
     * The captions item is removed unless captionsDefault is true, and the wallpaper item is
     * removed unless wallpaperEnabled is true. The share item is not in the menu resource; it is
     * added here in code, always shown as an action, with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            final MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The captions toggle flips the shared flag and animates the change on the visible page only.
     * Every other page still held through fragmentRefs is updated without animation, so
     * neighbouring pages already match when the user swipes to them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                captionsShown = !captionsShown;
                int currentIndex = pager.getCurrentItem();
                // Use animation for current fragment
                updatePhotoFragment(currentIndex, captionsShown, true);
                // Other (previous/next) fragments should not be animated.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Pages never instantiated have no entry, and destroyed ones hold a cleared
                    // reference. Both give a null fragment, which the check below skips.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment otherFragment = (PhotoViewerFragment) fragment;
                    if (i != currentIndex && otherFragment != null) {
                        otherFragment.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSet();
                return true;
            case R.id.share:
                final Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both item IDs are 0. onContextItemSelected dispatches on group IDs, so the shared item ID
     * does not matter.
     */
    private final static int WALLPAPER_ID = 0;
    private final static int SHARE_ID = 0;

    /**
     * Group IDs used to route context-menu clicks. The MOREPICS group is never added in
     * onCreateContextMenu; a click on it is just consumed.
     */
    private final static int WALLPAPER_MENU_GROUP = 1;
    private final static int MOREPICS_MENU_GROUP = 2;
    private final static int SHARE_MENU_GROUP = 3;
    /**
     * The request code passed to requestPermissions, which onRequestPermissionsResult matches.
     */
    private final static int STORAGE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Set to STORAGE_PERMISSION_REQUEST_CODE just before a request, so the request made from the
     * rationale dialog uses the same code as the direct request.
     */
    private int storagePermissionRequestCode;

    /**
     * Adds items only for the features that are switched on, with a header title set first.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(WALLPAPER_MENU_GROUP, WALLPAPER_ID, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP, SHARE_ID, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    /**
     * Dispatches on the item's group ID and acts on the page currently shown. A current item of -1
     * is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int currentIndex = pager.getCurrentItem();
        if (currentIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case WALLPAPER_MENU_GROUP: {
                if (wallpaperEnabled) {
                    checkStoragePermissionThenSet();
                }
                return true;
            }
            case MOREPICS_MENU_GROUP: {
                return true;
            }
            case SHARE_MENU_GROUP: {
                if (shareEnabled) {
                    final Intent shareChooser = createShareChooser(currentIndex);
                    if (shareChooser != null) {
                        startActivity(shareChooser);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    // **************************************************************************************
    // Helper methods
    // **************************************************************************************

    private Intent createShareIntent(int position) {
        // Returns null when sharing is off, the page has no asset, or any step throws. Otherwise
        // it copies the asset into app-private files and returns an ACTION_SEND intent that
        // carries the copy's provider URI.
        Intent intent = null;
        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                final Uri attachment;
                // The copy is named with the current time in milliseconds plus the asset's
                // extension, such as 1234.jpg, which keeps repeated shares of the same photo in
                // separate files.
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                try {
                    InputStream is = getAssets().open(assetPath);
                    try {
                        byte[] buffer = new byte[1024];
                        int count;
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            // Copies in 1 KB chunks and stops when read returns -1 at the end of
                            // the stream.
                            while ((count = is.read(buffer, 0, 1024)) > 0) {
                                fos.write(buffer, 0, count);
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                    // The authority passed is the package name followed by ".provider".
                    attachment = FileProviderWrapper.getUriForFile(
                            getApplicationContext(), getPackageName() + ".provider",
                            file);
                    // Grants read access to the app that receives the intent, so it can open the
                    // attached URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, attachment);
                } catch (Exception e) {
                    intent = null;
                }
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Wraps the share intent in a chooser titled from a string resource. It returns null when
     * sharing is off or the share intent could not be built, so both callers check for null before
     * starting it.
     */
    private Intent createShareChooser(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Returns "" when the position is outside the file array or its entry is empty. For example,
     * position 3 with a three-entry array gives "". Callers treat "" as meaning there is no photo
     * to act on.
     */
    private String getPhotoAssetPath (int position) {
        final Resources resources = getResources();
        final String[] files = resources.getStringArray(R.array.Gallery97182_photo_files);
        String output = "";
        if (position >= 0 && position < files.length) {
            if (!"".equals(files[position])) {
                output = "Gallery97182/" + "gallery_61" + "/" + files[position];
            }
        }
        return output;
    }
}
