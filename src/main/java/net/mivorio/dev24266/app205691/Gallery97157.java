/*
 * Shows a swipeable full-screen pager of photos bundled as app assets and listed in string-array
 * resources, with per-page captions that can be toggled, plus share and set-as-wallpaper actions
 * from the options and context menus. onCreate builds a PhotoPagerAdapter that creates one
 * PhotoViewerFragment per position from parallel file, title and caption arrays, and keeps weak
 * references to them so caption toggles can reach live pages. Set-as-wallpaper runs
 * checkStoragePermission, then setWallpaper, then setAsPicture, which copies the asset into public
 * Pictures, resolves a MediaStore URI and opens an ATTACH_DATA chooser, falling back to
 * WallpaperManager. The wallpaperPending flag links that fallback to WallpaperReceiver's success
 * toast, and captionState is saved and restored under "CaptionState".
 */
package net.mivorio.dev24266.app205691;

import android.app.Dialog;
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

/**
 * Implementation of the view to show a larger view of a photo
 */
public class Gallery97157 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached, passing "material".
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int initialIndex = -1;
    /**
     * Request code, set to 2 by checkStoragePermission; onRequestPermissionsResult recognises the
     * storage result by that same value.
     */
    private int storagePermissionRequest;
    private boolean hasIndexExtra = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; being an inner class, it reads and
     * clears wallpaperPending.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to true just before WallpaperManager.setStream, so the next WALLPAPER_CHANGED broadcast
     * shows a success toast; reset on an IOException or after that toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility applied to every page; flipped by the captions menu item and persisted in
     * instance state under "CaptionState".
     */
    private boolean captionState = captionsEnabled;

    // Settings
    private PhotoHelper photoHelper = null;

    // Set as Picture support
    private static Uri getMediaUri(Context context, File file) {
        // Finds the MediaStore image row whose DATA column equals this absolute path and returns
        // its content URI; for example, row id 42 gives EXTERNAL_CONTENT_URI/42. If there is no
        // row but the file exists, a new row holding only the path is inserted and the insert URI
        // is returned. If the file is missing, the result is null.
        String path = file.getAbsolutePath();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            // A cursor can be non-null yet empty, so it is closed here as well as in the found
            // branch.
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private static String uniqueFilePath(String directoryPath, String fileRoot, String extension) {
        String fileName = fileRoot + extension;
        File checkFile = new File(directoryPath, fileName);
        int count = 0;
        while (checkFile.exists()) {
            ++count;
            fileName = fileRoot + count + extension;
            checkFile = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    private Uri saveToPictures(int currentIndex, boolean forWallpaper) {
        String photoPath = getPhotoPath(currentIndex);
        File newFile = null;
        Uri newFileUri = null;
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // Extension taken from the last dot, so "sunset.png" gives ".png".
                String extn = fileName.substring(fileName.lastIndexOf("."));
                // Check for needing to write the wallpaper to the file system
                if (forWallpaper) {
                    if (fileName != null && (!"".equals(fileName))) {
                        extn = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        // No good filename so just have to use a generic one
                        fileName = "wallpaper";
                        extn = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        // No good filename so just have to use a generic one
                        fileName = "image";
                        extn = ".jpg";
                    }
                }

                File photoDir;
                // getExternalStoragePublicDirectory exists from FROYO on; older versions build the
                // same Pictures path from the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photoDir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
                } else {
                    photoDir = new File(
                            Environment.getExternalStorageDirectory() +
                                    File.separator + Environment.DIRECTORY_PICTURES +
                                    File.separator + "Himpunan Doa Amalan");
                }
                // Creates the folder and any missing parents before uniqueFilePath probes it for
                // free names.
                if (!photoDir.exists()) {
                    photoDir.mkdirs();
                }

                String photoDirPath = photoDir.getAbsolutePath();
                if (photoDirPath != null) {
                    photoDirPath = Gallery97157.uniqueFilePath(photoDirPath, fileName, extn);
                }
                if (photoDirPath != null) {
                    newFileUri = Uri.parse(photoDirPath);
                    if (newFileUri != null) {
                        newFile = new File(newFileUri.getPath());
                    }
                }
                if (newFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; otherwise it throws, the catch runs, and null is returned.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                        Gallery97157.copyAsset(assetFileDescriptor, newFile);
                        // Tell the media scanner about the new file so that it is immediately available to the user.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Null tells setAsPicture the copy failed, so it shows the failure toast.
                        newFileUri = null;
                    }
                }
            }
        }

        return newFileUri;
    }

    /**
     * Entry point for both wallpaper actions. If WRITE_EXTERNAL_STORAGE is already granted, it
     * goes straight to setWallpaper on the current page. Otherwise it requests the permission with
     * code 2, first showing a rationale dialog when the platform says one is due. A grant arrives
     * in onRequestPermissionsResult, which then calls setWallpaper.
     */
    private void checkStoragePermission() {
        storagePermissionRequest = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted so can continue
            setWallpaper(viewPager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so only OK requests the
                        // permission; Cancel does nothing.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            // Request the user for permission. (The response will be received by the
                            // onRequestPermissionsResult callback.)
                            ActivityCompat.requestPermissions(Gallery97157.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    storagePermissionRequest);
                        }
                    }
                });
            } else {
                // Storage permission has not been granted yet. Request it directly. (The response
                // will be received by the onRequestPermissionsResult callback.)
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    // Caption support
    private void updateFragment(int position, boolean visible, boolean animate) {
        // The bounds check lets callers pass page+1 beyond the last page. instantiateItem returns
        // the fragment the adapter already holds for that position, or creates one.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // Only need to hide the titles and text views for photos that are next to the one being viewed
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.viewPager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }

    }

    // Set as Picture support
    private static void copyAsset(AssetFileDescriptor afd, File dst) throws IOException {
        // Streams the asset's bytes through an 8 KB buffer into dst, creating or overwriting it.
        // IOExceptions are printed and rethrown so saveToPictures can return null, and the finally
        // block closes both streams.
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            final byte[] buff = new byte[8192];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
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
     * Both buttons report to one listener, which must check the button code itself.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Returns null when sharing is off, the index has no photo, or any step throws. Otherwise the
     * asset is copied into the private files directory as the current time in milliseconds plus
     * the asset's extension (for example 12345.jpg). That file is exposed as a content URI through
     * FileProviderWrapper under the authority "<package>.provider", with read permission granted
     * to the receiving app.
     */
    private Intent buildShareIntent(int currentIndex) {
        Intent result = null;
        if (shareEnabled) {
            result = new Intent(Intent.ACTION_SEND);
            result.setType("image/*");
            String photoPath = getPhotoPath(currentIndex);
            if (photoPath != "") {
                Uri photoUri;
                File photoFile;
                String extn = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extn;
                photoFile = new File(getFilesDir(), fileName);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = getAssets().open(photoPath);
                    byte[] buffer;

                    buffer = new byte[1024];
                    fos = new FileOutputStream(photoFile);
                    int read = 0;
                    // Copies in 1 KB chunks until read returns -1.
                    while ((read = is.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                    // Closed explicitly so the file is complete before its URI is handed out; the
                    // closeQuietly calls in finally cover early exits.
                    fos.close();
                    is.close();
                    photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoFile);
                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result.putExtra(Intent.EXTRA_STREAM, photoUri);
                } catch (Exception e) {
                    result = null;
                } finally {
                    PhotoHelper.closeQuietly(fos);
                    PhotoHelper.closeQuietly(is);
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Wraps the share intent in a system chooser; a null from buildShareIntent passes through, so
     * callers skip startActivity.
     */
    private Intent createShareChooser(int currentIndex) {
        Intent result = null;
        if (shareEnabled) {
            result = buildShareIntent(currentIndex);
            if (result != null) {
                result = Intent.createChooser(result, this.getString(R.string.share_using));
            }
        }
        return result;
    }

    // Get the photo path.
    private String getPhotoPath(int currentItem) {
        // Maps a pager index to its asset path under "Gallery97157/gallery_36/": index 0 with
        // entry "a.jpg" gives "Gallery97157/gallery_36/a.jpg". An index out of range or a blank
        // entry gives the empty string, which callers check before using the path.
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery97157_photo_files);
        String photoPath = "";
        if (currentItem >= 0 && currentItem < photoFiles.length) {
            String photoFile = photoFiles[currentItem];
            if (!"".equals(photoFile)) {
                photoPath = "Gallery97157/gallery_36/" + photoFile;
            }
        }
        return photoPath;
    }

    /**
     * On GINGERBREAD and later, or when CompatHelper reports set-as support, this hands off to
     * setAsPicture's chooser. Otherwise it streams the asset straight into WallpaperManager.
     */
    private void setWallpaper(int currentIndex) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                //Try to use the Set As intent if there is one
                setAsPicture(currentIndex);
            } else {
                String photoPath = getPhotoPath(currentIndex);
                if (photoPath != "") {
                    InputStream is = null;
                    try {
                        // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // finds it set and shows the success toast.
                        wallpaperPending = true;
                        is = getResources().getAssets().open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(is);
                        getActivityTitleForAnalytics();
                        // Two events are logged: one labelled with the asset path and one with no
                        // label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        PhotoHelper.closeQuietly(is);
                    }
                }
            }
        }
    }

    /**
     * Other apps cannot read this package's assets, so the photo is first copied to public
     * Pictures by saveToPictures. getMediaUri then turns that file into a MediaStore content URI,
     * which is offered through an ATTACH_DATA chooser so the user can pick a wallpaper or contact
     * app.
     */
    private void setAsPicture(int currentIndex) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(currentIndex);
            if (photoPath != "") {

                // Copy the photo to the pictures directory so other apps can read it
                Uri photoUri = saveToPictures(currentIndex, wallpaperEnabled);
                if (photoUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                File photoFile = new File(photoUri.getPath());
                Uri contentUri;

                contentUri = Gallery97157.getMediaUri(this, photoFile);
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Lets whichever app is chosen read and write through the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        // Fall back to set as wallpaper
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    InputStream is = null;
                                    try {
                                        wallpaperPending = true;
                                        is = getResources().getAssets().open(photoPath);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(is);
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        PhotoHelper.closeQuietly(is);
                                    }
                                }
                                return;
                            } catch (NullPointerException ne) {
                                return;
                            }
                        }
                    }
                }
            }

        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int page, float fraction, int positionOffsetPixels) {
        // While dragging, the page on the left and the one to its right are both visible, so both
        // are brought to captionState without animation.
        updateFragment(page, captionState, false);
        updateFragment(page + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int page) {

        viewPager.activeView = null;
        updateFragment(page, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97157_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, keeping the with-image or
        // no-image choice; any other style passes through unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return Gallery97157.parentChecker.isParentReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem item) {
        int currentIndex = viewPager.getCurrentItem();
        if (currentIndex != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            // Group 2 is consumed with no action.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97157_activity_title);

        // Saved state takes priority, defaulting to true when the key is absent; a fresh start
        // uses captionsEnabled. onRestoreInstanceState later reads the same key again.
        captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        photoHelper = PhotoHelper.getInstance(this);

        // Receivers and Listeners
        // Register broadcast receiver to receive WALLPAPER_CHANGED
        IntentFilter wallpaperChangedFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy, so registration balances over the
        // activity's lifetime.
        this.registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        viewPager = (PhotoViewPager) this.findViewById(R.id.pager);

        // The page margin is in pixels so it needs to be the equivalent of 16dp
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pixels);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The "index_position" extra selects the starting page without animation; -1 or a missing
        // extra leaves the pager on page 0.
        if (hasIndexExtra) {
            int index = -1;
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Group ids 1 and 3 are what onContextItemSelected dispatches on.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items for disabled features are removed from the inflated menu rather than just
            // hidden.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Share is added in code rather than in the menu resource, and is always shown in the
        // action bar with the share icon.
        if (shareEnabled) {
            MenuItem item = menu.add(
                    Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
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
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions: {
                captionState = captionState ? false : true;

                int currentIndex = viewPager.getCurrentItem();
                // Only the current page is updated with animate true. The rest get false in the
                // loop below.
                updateFragment(currentIndex, captionState, true);
                // Other pages are reached through the weak references recorded by instantiateItem
                // rather than through instantiateItem itself, so pages already destroyed are
                // skipped instead of being recreated; getItem gives those the new captionState
                // later.
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment pageFragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.pageFragments.get(index);
                    if (fragmentRef != null) {
                        pageFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;
                    if (index != currentIndex && fragment != null) {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }
            }
            return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the storage request from checkStoragePermission, is handled here;
        // every other code goes to the base class. A denial does nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Received permission result for storage permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted, the wallpaper can be set
                setWallpaper(viewPager.getCurrentItem());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same key and same default of true as in onCreate.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionState);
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * getCount and getItem index the file, title and caption arrays by the same position, so the
     * title and caption arrays need at least as many entries as the file array. pageFragments
     * records the last fragment instantiated at each position so the caption toggle can reach
     * pages that are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep this map from holding destroyed fragments in memory; keys are never
         * removed, only their references cleared or replaced.
         */
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the caption loop skip this position until
            // instantiateItem stores a new one.
            WeakReference<Fragment> fragmentRef = pageFragments.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery97157_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment result = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery97157_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97157_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97157_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // New fragments start with the current captionState, so pages created after a
                    // toggle match the rest.
                    String path = "Gallery97157/gallery_36/" + photoFiles[position];
                    String title = photoTitles[position];
                    String caption = photoCaptions[position];
                    result = PhotoViewerFragment.newInstance(path, title, caption, captionState, photoHelper);
                }
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or a new one
            // from getItem; any old reference is cleared and replaced with one to it.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentRef = pageFragments.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRef = new WeakReference<Fragment>(fragment);
                pageFragments.put(position, fragmentRef);
            }

            return object;
        }

    }

    /**
     * Shows the success toast only while wallpaperPending is set, so wallpaper changes made
     * elsewhere are ignored; clearing the flag limits it to one toast per change.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
