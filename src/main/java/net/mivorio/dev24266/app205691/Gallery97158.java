/*
 * Shows a swipeable pager of photos bundled as app assets, described by three parallel string
 * arrays of file names, titles and captions, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. onCreate connects a PhotoPagerAdapter to the pager and registers a
 * receiver for wallpaper-changed broadcasts. The adapter builds one PhotoViewerFragment per
 * position and keeps weak references so caption visibility can be pushed to live pages. Wallpaper
 * requests pass through checkStoragePermission to setAsWallpaper, which either copies the asset
 * into the public Pictures folder and offers a chooser, or streams it straight into
 * WallpaperManager. The wallpaperChangePending flag ties that direct path to WallpaperReceiver's
 * success toast.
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

public class Gallery97158 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares it; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedPosition = -1;
    private boolean hasPositionExtra = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts only between
     * those two calls.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by
     * WallpaperReceiver, so only a wallpaper change started here produces the success toast.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Caption visibility for every page; saved under "CaptionState" and read by getItem, so pages
     * created later start in the same state.
     */
    private boolean captionsShown = captionsEnabled;
    /**
     * Holds the request code used by the rationale dialog's permission request;
     * checkStoragePermission sets it to 2, matching the case handled in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * Obtained in onCreate and passed to each PhotoViewerFragment the adapter creates, so it must
     * be set before the pager asks for pages.
     */
    private PhotoHelper photoHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97158_activity_title);

        // On a fresh start the state comes from captionsEnabled; after recreation the saved value
        // wins, and it defaults to true if the key is missing.
        captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay balanced with the unregisterReceiver call in onDestroy, or the activity leaks
        // the receiver.
        registerReceiver(wallpaperReceiver, intentFilter);

        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16dp to pixels for the current screen density, e.g. 16 × 2.0 = 32 px at density
        // 2; the cast drops any fraction.
        int dimensionInPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        this.pager.setPageMargin(dimensionInPx);

        this.pager.setAdapter(pagerAdapter);
        // Page callbacks keep the caption state of pages in sync as they scroll into view.
        this.pager.setOnPageChangeListener(this);

        // Jumps without animation to the index given in the "index_position" extra; a missing
        // bundle or -1 leaves the pager on its first page.
        if (hasPositionExtra) {
            Bundle extras = this.getIntent().getExtras();
            int primaryPos = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (primaryPos != -1) {
                this.pager.setCurrentItem(primaryPos, false);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);


    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the content ad load when the base class signals that the delayed ad load is due.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key onCreate reads, so caption state also comes back when the base class
        // restores state after onCreate.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The guard skips the write when no bundle is supplied.
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; calling it without that registration would
        // throw.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97158_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps the two unpinned detail styles for their pinned counterparts; any other style
        // passes through unchanged.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // createShareChooser returns null when sharing is off or the copy failed; the item is
            // still reported as handled.
            case R.id.share:
                Intent intent = createShareChooser(pager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case R.id.set_as_wallpaper:
                // Wallpaper work is routed through the storage permission check before anything is
                // written to shared storage.
                checkStoragePermission();
                return true;
            // The current page gets animate true and the other live pages get false. Pages
            // that are not alive pick up the new state from captionsShown when getItem() creates
            // them.
            case R.id.captions:
                int currentItem;
                captionsShown = !captionsShown;
                currentItem = pager.getCurrentItem();
                // The current page is refreshed first with animation.
                refreshPageFragment(currentItem, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Only pages that are still alive are updated
                    Fragment fragment = null;
                    // A missing key or a cleared reference yields null, and that position is
                    // skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (frag != null) {
                        // The current page is skipped because it was already updated with
                        // animation above.
                        if (i != currentItem) frag.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Removes the caption and wallpaper items inflated from the menu resource when their flags
        // are off.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code, not inflated, and always shown as an action with an
            // icon.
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

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are told apart by group id: 1 for wallpaper and 3 for share. Every item id is 0,
        // so onContextItemSelected switches on the group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the page currently shown, not on the view that opened the menu.
        int position = pager.getCurrentItem();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    return true;
                // Group 2 is consumed with no action.
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareChooser(position);
                        if (intent != null) startActivity(intent);
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    private Uri copyPhotoToPictures(int position, boolean asWallpaper) {
        File newFile = null;
        String fileName = "";
        String assetPhotoName = getPhotoAssetPath(position);
        if (assetPhotoName == "") return null;

        Uri assetUri = Uri.parse(assetPhotoName);
        if (assetUri == null) return null;

        String newExtension;
        String assetName = assetUri.getLastPathSegment();
        // The extension keeps its dot and is cut at the last dot, e.g. ".jpg" from "a.b.jpg".
        newExtension = assetName.substring(assetName.lastIndexOf("."));
        if (asWallpaper) {
            if (assetName != null && !"".equals(assetName)) {
                newExtension = assetName.substring(assetName.lastIndexOf("."));
                fileName = "wallpaper";
            } else {
                fileName = "wallpaper";
                newExtension = ".jpg";
            }
        } else {
            if (assetName != null && !"".equals(assetName)) {
                fileName = assetName;
            } else {
                fileName = "image";
                newExtension = ".jpg";
            }
        }

        File dir;
        // API 8 and later use the system's public Pictures directory; older versions build the
        // same path by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Himpunan Doa Amalan");
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                    + File.separator + "Himpunan Doa Amalan");
        }
        // Creates the folder tree on first use.
        if (!dir.exists()) dir.mkdirs();
        String uniqueFileUri = dir.getAbsolutePath();
        uniqueFileUri = (uniqueFileUri != null) ? buildUniqueFileUri(uniqueFileUri, fileName, newExtension) : null;
        Uri newFileUri = (uniqueFileUri != null) ? Uri.parse(uniqueFileUri) : null;
        newFile = (newFileUri != null) ? new File(newFileUri.getPath()) : null;

        if (newFile != null) {
            try {
                // Any IOException here, including one from openFd, makes the method return null.
                copyStream(getResources().getAssets().openFd(assetPhotoName), newFile);
                // The scan broadcast lets the new image reach the media store, which
                // findMediaStoreUri then queries.
                Intent mediaScanIntent = new Intent(           Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Null is returned when the copy throws, so an incomplete file is never offered.
        return newFileUri;
    }

    /**
     * Finds the media store row whose DATA column equals the file's absolute path and builds a
     * content URI from its _ID, e.g. id 42 gives EXTERNAL_CONTENT_URI/42. sendBroadcast returns
     * before the scan runs, so the row may not exist yet. In that case a row is inserted for a
     * file that exists and the inserted URI is returned; a missing file gives null.
     */
    private static Uri findMediaStoreUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
            // The cursor is closed on both the found and the not-found paths.
            cursor.close();
            return uri;
        }
        if (cursor != null) cursor.close();

        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    /**
     * Tries the base name plus extension, then base1, base2 and so on. If "wallpaper.jpg" and
     * "wallpaper1.jpg" exist, the result ends in "wallpaper2.jpg". Only existence is checked;
     * nothing is created here.
     */
    private static String buildUniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File uniqueFile = new File(directory, fileName);
        int i = 0;
        while (uniqueFile.exists()) {
            fileName = baseName + (++i) + extension;
            uniqueFile = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies the whole asset descriptor into output in 8 KB chunks, overwriting any existing
     * content. Errors are logged and rethrown so the caller can give up. Both streams are closed
     * in finally, input first.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, java.io.File output)
            throws java.io.IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(assetFileDescriptor.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(output));
            byte[] data = new byte[8192];
            int count;
            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * With the permission already granted, the wallpaper is set at once. Otherwise a rationale
     * dialog appears when the system asks for one, or the permission is requested directly. Both
     * requests use code 2, so the answer arrives in onRequestPermissionsResult, which continues
     * the wallpaper step.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                // OK and Cancel share this listener; only the positive button
                                // requests the permission, and Cancel just closes the dialog.
                                if (button == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery97158.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Code 2 continues to the wallpaper step only when the first result is granted. An empty
     * result array, as after an interrupted request, does nothing. Other codes go to the base
     * class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page shown when the answer arrives, which can differ from the page
                    // shown when the request was made.
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Ignores positions outside the adapter's range, such as position + 1 on the last page during
     * onPageScrolled. instantiateItem returns the fragment the adapter already holds for that
     * position or builds one through getItem, and records a weak reference either way.
     */
    private void refreshPageFragment(int pagePosition, boolean newState, boolean animate) {
        if (pagePosition >= 0 && pagePosition < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, pagePosition);
            if (frag != null) frag.setCaptionVisible(newState, animate);
        }
    }
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset into the app's private files directory under the current time in
     * milliseconds plus the asset's extension, e.g. "<millis>.png". It then exposes the copy
     * through a file provider whose authority is the package name plus ".provider" and grants read
     * access to the receiving app. Any exception returns null, so an intent is never returned
     * without an attached file.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (!shareEnabled) return shareIntent;

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String photoAsset = getPhotoAssetPath(position);
        String savePath = photoAsset;
        if (photoAsset == "") return null;

        String extension = photoAsset.substring(photoAsset.lastIndexOf("."));
        savePath = System.currentTimeMillis() + extension;
        Uri imageUri;
        File shareFile = new File(getFilesDir(), savePath);
        InputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = getAssets().open(photoAsset);
            byte[] buffer = new byte[1024];
            int count;
            fos = new FileOutputStream(shareFile);
            // Reads up to 1024 bytes per pass and stops when read returns 0 or -1.
            while ((count = fis.read(buffer, 0, 1024)) > 0) {
                fos.write(buffer, 0, count);
            }
            // The streams are closed before the URI is built so the file is complete. The quiet
            // closes in finally cover the paths that throw first.
            fos.close();
            fis.close();
            imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            return null;
        } finally {
            PhotoHelper.closeQuietly(fis);
            PhotoHelper.closeQuietly(fos);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        return shareIntent;
    }

    private Intent createShareChooser(int position) {
        Intent chooserIntent = null;
        // Checks the same flag as createShareIntent, so a disabled share returns null without
        // touching storage.
        if (!shareEnabled) return chooserIntent;

        Intent shareIntent = createShareIntent(position);
        chooserIntent = (shareIntent != null) ? Intent.createChooser(shareIntent, getString(R.string.share_using)) : null;
        return chooserIntent;
    }

    /**
     * Prefixes the array entry with the asset folder, e.g. "a.jpg" becomes
     * "Gallery97158/gallery_37/a.jpg". An out-of-range position or an empty entry gives "", which
     * callers treat as no photo.
     */
    private String getPhotoAssetPath(int position) {
        String assetPhotoName = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97158_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            assetPhotoName = (!"".equals(photoFiles[position])) ? "Gallery97158/gallery_37/" + photoFiles[position] : "";
        }
        return assetPhotoName;
    }

    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // API 9 and later, or a true result from CompatHelper.isSetAsSupported, uses the
            // chooser in setAsPicture; other cases stream the asset directly into
            // WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setAsPicture(position);
            } else {
                String assetPhotoName = getPhotoAssetPath(position);
                if (assetPhotoName == "") return;

                InputStream in = null;
                try {
                    // The flag is raised before setStream so the broadcast that follows shows the
                    // toast; an IOException lowers it again and shows a failure toast.
                    wallpaperChangePending = true;
                    in = getResources().getAssets().open(assetPhotoName);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    wm.setStream(in);
                    getActivityTitleForAnalytics();
                    // Logs two events, one carrying the asset path and one without it.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPhotoName);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                } finally {
                    PhotoHelper.closeQuietly(in);
                }
            }
        }
    }

    /**
     * Copies the photo into Pictures, resolves a media store content URI for it and offers an
     * ACTION_ATTACH_DATA chooser with read and write grants. A null from the copy or the lookup
     * ends the method silently. Because of the guard above, wallpaperEnabled is true when passed
     * as asWallpaper, so the copy is always named "wallpaper" plus the extension.
     */
    private void setAsPicture(int position) {
        if (!wallpaperEnabled) return;

        String assetPhotoName = getPhotoAssetPath(position);
        if (assetPhotoName == "") return;

        Uri uri = copyPhotoToPictures(position, wallpaperEnabled);
        if (uri == null) return;
        Uri imageUri = findMediaStoreUri(this, new File(uri.getPath()));
        if (imageUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // Added so the chooser can start as a new task.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPhotoName);
            AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                // If no activity handles the chooser, CompatHelper's fallback is used when
                // available; otherwise the asset is written directly, as in setAsWallpaper.
                if (CompatHelper.hasWallpaperFallback()) {
                    CompatHelper.showWallpaperFallback(this);
                    return;
                }
                // No activity can handle the chooser: set the wallpaper directly
                try {
                    if (assetPhotoName != "") {
                        InputStream in = null;
                        try {
                            // Same flag handling as the direct path in setAsWallpaper, so
                            // WallpaperReceiver shows one success toast.
                            wallpaperChangePending = true;
                            in = getResources().getAssets().open(assetPhotoName);
                            WallpaperManager.getInstance(this).setStream(in);
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPhotoName);
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                        } catch (IOException e2) {
                            wallpaperChangePending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        } finally {
                            PhotoHelper.closeQuietly(in);
                        }
                    }
                } catch (NullPointerException e2) {
                    // ignored
                }
                return;
            }
        }
    }
    /**
     * During a swipe, position is the left page and position + 1 the page coming in. Both are
     * brought to the current caption state without animation, and position + 1 past the end is
     * ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshPageFragment(position, captionsShown, false);
        refreshPageFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page is synced.
        pager.activeView = null;
        refreshPageFragment(position, captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    /**
     * Gets every wallpaper-changed broadcast while registered, but toasts only when this activity
     * started the change, then clears the flag so each change gives one toast.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }

        private WallpaperReceiver() {
        }
    }

    /**
     * One page per entry in the photo-files array. getItem indexes the title and caption arrays by
     * the same position, so they must be at least as long as the files array.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by position. The references are weak so the map does not keep destroyed fragments
         * alive, and stale entries are cleared rather than removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            // With no resources available, the adapter gets no fragment for this position.
            if (resources == null) return null;

            String[] photoFiles = resources.getStringArray(R.array.Gallery97158_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery97158_photo_titles);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery97158_photo_captions);
            if (photoFiles == null || photoTitles == null || photoCaptions == null) return null;

            // Reads captionsShown at creation time, so pages built after a toggle already match
            // it.
            return PhotoViewerFragment.newInstance("Gallery97158/gallery_37/" + photoFiles[position], photoTitles[position], photoCaptions[position],
                    captionsShown, photoHelper);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it holds for this position or creates one, and
            // either way this position's reference is replaced with the returned object.
            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                WeakReference<Fragment> wr = fragmentRefs.get(position);
                if (wr != null) {
                    wr.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the reference makes the caption loop in onOptionsItemSelected skip this
            // position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> wr = fragmentRefs.get(position);
            if (wr != null) {
                wr.clear();
            }
        }

        @Override
        public int getCount() {
            // The count is read from resources on every call and matches the photo-files array
            // length.
            return getResources().getStringArray(R.array.Gallery97158_photo_files).length;
        }
    }

}
