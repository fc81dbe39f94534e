/*
 * Shows a swipeable pager of photos bundled as app assets, with optional captions, sharing and a
 * set-as-wallpaper action. The pages come from a string array of file names, each prefixed with
 * the same asset folder. The adapter builds one viewer fragment per array entry and keeps weak
 * references to the live ones, so caption toggles and page scrolls can reach them; captionVisible
 * is the shared state that new and existing pages both read. Share and wallpaper actions turn the
 * current page into an asset path, copy the bytes out to a file and hand a URI to another app or
 * to WallpaperManager. Setting the wallpaper always goes through the storage permission check
 * first, and a wallpaper-changed receiver turns the pending flag into a success toast.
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

public class Gallery96040 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static and shared by every instance; only isParentReachable uses it, always with the
     * "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Set to 2 just before a permission request; onRequestPermissionsResult matches the literal 2,
     * so the two values must stay equal.
     */
    private int permissionRequestCode;
    int lastPosition = -1;

    /**
     * When true, onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean restoreIndex = false;
    /**
     * The three feature flags decide which menu entries appear. Each action method also checks its
     * flag again, so a stale menu item does nothing when its feature is off.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write. It is cleared on an IOException, or by the
     * receiver when the change broadcast arrives, so only this activity's own writes produce the
     * success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsEnabled; onCreate overwrites it before any fragment is built.
     */
    private boolean captionVisible = captionsEnabled;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Assigned in onCreate before the adapter exists, so every fragment that getItem builds
     * receives it.
     */
    private PhotoHelper photoHelper = null;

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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts. For example,
     * DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage, and any other id from
     * the superclass passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if(resId == R.style.DetailOverrides_UnpinnedNoImage)
            resId = R.style.DetailOverrides_PinnedNoImage;
        return resId;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery96040_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery96040_activity_title);
        // On a first launch captions follow captionsEnabled. After recreation the saved
        // "CaptionState" wins, and it defaults to true if the key is missing.
        captionVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp gap between pages into pixels, truncated by the int cast. At density
        // 2.0 this gives 32 px, and at 1.5 it gives 24 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Registered after setAdapter, so the page callbacks, which call refreshFragment, always
        // find the adapter in place.
        pager.setOnPageChangeListener(this);

        if (restoreIndex) {
            Bundle extras = getIntent().getExtras();
            int index;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            } else {
                index = -1;
            }
            // -1 stands for both a missing extras bundle and a missing key; in either case the
            // pager stays on page 0.
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // load the content ad up to placeholder
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same placement is loaded again by onDelayedAdLoad into this same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Copies the asset at position into a subfolder of the public Pictures directory and asks
     * the media scanner to index it. Returns null when the position resolves to no path.
     */
    private Uri saveToPictures(int position, boolean asWallpaper) {
        // Returns null when the path is empty, when no target file can be chosen, or when the copy
        // fails.
        Uri absoluteUri = null;
        String wallpaperAssetPath = getPhotoPath(position);

        // An empty path means getPhotoPath found no entry for this position.
        if (wallpaperAssetPath != "") {
            Uri srcImageUri = Uri.parse(wallpaperAssetPath);
            if (srcImageUri != null) {
                String pathSegment = srcImageUri.getLastPathSegment();
                String galleryFolder = "Himpunan Doa Amalan";
                String wallpaperFileName = pathSegment;
                // The extension keeps its dot: "rose.png" yields ".png".
                String wallpaperFileExtension = pathSegment.substring(pathSegment.lastIndexOf("."));

                // A wallpaper copy is renamed "wallpaper" but keeps the asset's extension, so
                // "rose.png" is stored as wallpaper.png, wallpaper1.png and so on. A plain save
                // keeps the asset's own name.
                if (asWallpaper) {
                    if (pathSegment != null && !"".equals(pathSegment)) {
                        wallpaperFileExtension = pathSegment.substring(pathSegment.lastIndexOf("."));
                        wallpaperFileName = "wallpaper";
                    } else {
                        wallpaperFileName = "wallpaper";
                        wallpaperFileExtension = ".jpg";
                    }
                } else if (pathSegment == null || "".equals(pathSegment)) {
                    wallpaperFileName = "image";
                    wallpaperFileExtension = ".jpg";
                }

                File gallery = null;
                // API 8 and later ask the platform for the public Pictures directory; older
                // versions build the same path by hand under external storage.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + galleryFolder);
                else
                    gallery = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + galleryFolder);

                // If the folder can't be created, opening the output file later throws an
                // IOException, which the catch below handles.
                if (!gallery.exists()) {
                    gallery.mkdirs();
                }

                galleryFolder = gallery.getAbsolutePath();
                File targetFile = null;
                if (galleryFolder != null) {
                    String fileStr = uniqueFileUri(galleryFolder, wallpaperFileName, wallpaperFileExtension);
                    if (fileStr != null) {
                        absoluteUri = Uri.parse(fileStr);
                        if (absoluteUri != null) {
                            targetFile = new File(absoluteUri.getPath());
                        }
                    }
                }

                if (targetFile != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the APK. Otherwise
                        // it throws, and the catch removes the target and returns null.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(wallpaperAssetPath);
                        copyAssetToFile(afd, targetFile);
                        // The scan runs asynchronously, so findOrInsertMediaUri may still find no
                        // row for the file and then inserts one itself.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", absoluteUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Deletes the partial copy and nulls the result, so setPictureAs stops
                        // without launching anything.
                        targetFile.delete();
                        absoluteUri = null;
                    }
                }
            }
        }
        return absoluteUri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path. If one
     * exists, its content URI is built from the first row's _ID; for example, id 42 gives
     * EXTERNAL_CONTENT_URI/42. If no row exists but the file does, a row holding only the path is
     * inserted and the insert's URI is returned. It returns null when the file is missing and has
     * no row.
     */
    private static Uri findOrInsertMediaUri(final Context context, final File file) {
        Uri mediaUri = null;
        final String filePath = file.getAbsolutePath();
        Cursor cursor = null;

        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath}, null);
        int id = 0;
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            id = cursor.getInt(idColumn);
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            final ContentValues imageContentValues = new ContentValues();
            imageContentValues.put(MediaStore.Images.Media.DATA, filePath);
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageContentValues);
        }
        // Closed on every branch, including when the query found no row.
        if (cursor != null) {
            cursor.close();
        }

        return mediaUri;
    }

    private static String uniqueFileUri(String imageDir, String wallpaperFileName, String wallpaperExtension) {
        String targetName = wallpaperFileName + wallpaperExtension;
        File wallpaperCopy = new File(imageDir, targetName);
        for (int i = 1; wallpaperCopy.exists(); ++i) {
            targetName = wallpaperFileName + i + wallpaperExtension;
            wallpaperCopy = new File(imageDir, targetName);
        }

        return "file://" + imageDir + File.separator + targetName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks and closes both streams in finally. Read,
     * write and close failures are all rethrown, so saveToPictures can delete the target and
     * report null.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * If permission is already granted, the current page is applied at once. Otherwise the system
     * request, shown either directly or after a rationale dialog, ends in
     * onRequestPermissionsResult with code 2, which applies the page that is current at that
     * moment. Cancelling the rationale dialog sends no request, so nothing happens.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener dialogOnClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; only OK goes on to
                                // request the permission.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery96040.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        };
                showPermissionRationale(getString(R.string.file_save_permission_request), dialogOnClickListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    /**
     * One listener is attached to both buttons, and it tells them apart by the "which" argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * An empty grantResults array, which the platform delivers when the request is interrupted, or
     * a denial leaves the wallpaper unchanged without any message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaper(pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each action is encoded in the group id, 1 for wallpaper and 3 for share, while every item id
     * is 0. That is why onContextItemSelected switches on getGroupId.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Consumes groups 1, 2 and 3 even when their feature flag is off. Anything else, or a pager
     * with no current item, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled)
                        ensureStoragePermission();
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentItem);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    // setup share intent
    private Intent createShareIntent(int position) {

        // Copies the asset into internal storage under a name of the current millis plus the
        // asset's extension, such as <millis>.jpg. It then gets a content URI from the provider
        // with authority packageName + ".provider" and grants the receiving app read access. It
        // returns null when sharing is off, the path is empty, or any step throws.
        if (shareEnabled) {
            // setup share intent
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String imageAssetPath = getPhotoPath(position);

            if (imageAssetPath != "") {
                String fileExtension = imageAssetPath.substring(imageAssetPath.lastIndexOf("."));
                final String tempImageName = System.currentTimeMillis() + fileExtension;

                File localFile = new File(getFilesDir(), tempImageName);
                InputStream input = null;
                OutputStream output = null;
                try {
                    input = getAssets().open(imageAssetPath);
                    byte[] buffer = new byte[1024];
                    int size = 0;

                    output = new FileOutputStream(localFile);
                    // The copy stops when read returns 0 or -1.
                    while ((size = input.read(buffer, 0, buffer.length)) > 0) {
                        output.write(buffer, 0, size);
                    }
                    // Closing before the URI is built makes sure all bytes are in the file before
                    // another app can read it.
                    output.close();
                    input.close();

                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", localFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(output);
                    PhotoHelper.closeQuietly(input);
                }
            }
        }

        return null;
    }

    /**
     * Wraps the send intent in a chooser. A null from createShareIntent passes through, and both
     * callers then skip startActivity.
     */
    private Intent createShareChooser(int position) {
        Intent resultIntent = null;
        if (shareEnabled) {
            resultIntent = createShareIntent(position);
            if (resultIntent != null) {
                resultIntent = Intent.createChooser(resultIntent, getString(R.string.share_using));
            }
        }
        return resultIntent;
    }

    /**
     * Returns "" when position is outside the array or the entry is empty. Otherwise it
     * returns the asset path under "Gallery96040/gallery_4/". Callers test for "" before using the
     * result.
     */
    private String getPhotoPath(int position) {
        String resolvedPath = "";
        String[] photoPaths = getResources().getStringArray(R.array.Gallery96040_photo_files);
        // With 5 entries, positions 0 to 4 resolve and 5 or -1 return "". An empty array entry
        // also returns "".
        if (position >= 0 && position < photoPaths.length) {
            if (!"".equals(photoPaths[position]))
                resolvedPath = "Gallery96040/gallery_4/" + photoPaths[position];
        }
        return resolvedPath;
    }

    /**
     * On API 9 and later, or when CompatHelper.isSetAsSupported returns true, the picture is
     * handed to another app's set-as screen through setPictureAs. Otherwise the asset stream is
     * written straight into WallpaperManager. The pending flag is raised first so the change
     * broadcast can confirm success, and an IOException clears it and shows a failure toast.
     */
    private void setWallpaper(int position) {

        if (wallpaperEnabled) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported())
                setPictureAs(position);
            else {
                String wallpaperAssetPath = getPhotoPath(position);

                if (wallpaperAssetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream ims = getResources().getAssets().open(wallpaperAssetPath);
                        try {
                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                            wpm.setStream(ims);
                        } finally {
                            PhotoHelper.closeQuietly(ims);
                        }

                        // The returned title is discarded.
                        getActivityTitleForAnalytics();
                        // Two events are logged, one labelled with the asset path and one with a
                        // null label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", wallpaperAssetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a Pictures copy, maps it to a MediaStore content URI and offers it through an
     * ATTACH_DATA chooser. If no activity can handle the chooser, CompatHelper's fallback is shown
     * when it reports one; otherwise the wallpaper is written directly, as on the old-API path of
     * setWallpaper.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            String wallpaperAssetPath = getPhotoPath(position);
            if (wallpaperAssetPath != "") {
                // wallpaperEnabled is true inside this branch, so the copy is always named
                // wallpaper plus the asset's extension.
                Uri wallpaperCopyUri = saveToPictures(position, wallpaperEnabled);
                if (wallpaperCopyUri == null)
                    return;
                File wallpaperCopyFile = new File(wallpaperCopyUri.getPath());

                Uri wallpaperFileUri = findOrInsertMediaUri(this, wallpaperCopyFile);
                if (wallpaperFileUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(wallpaperFileUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // Both grants cover the content URI for whichever app the user picks.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));

                    // The chooser is started in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", wallpaperAssetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // no "set as" handler available, set the wallpaper directly
                            try {
                                if (wallpaperAssetPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream ims = getResources().getAssets().open(wallpaperAssetPath);
                                        try {
                                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                                            wpm.setStream(ims);
                                        } finally {
                                            PhotoHelper.closeQuietly(ims);
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", wallpaperAssetPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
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

    /**
     * Inflated items are removed when their feature is off. Share is added in code under
     * R.id.share, always shown as an action with its icon, and handled by onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            MenuItem mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The page on screen is refreshed with animation. Every other live page
                // only takes the new state. Pages not alive now pick up captionVisible when
                // getItem recreates them.
                captionVisible = !captionVisible;
                int lastCurrentItem = pager.getCurrentItem();
                refreshFragment(lastCurrentItem, captionVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // Entries hold weak references, so a destroyed or collected page yields null
                    // and is skipped.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                    if (i != lastCurrentItem && frag != null) {
                        frag.setCaptionVisible(captionVisible, false);
                    }
                }
                return true;

            case R.id.set_as_wallpaper:
                // Shares the permission path with the context menu's wallpaper entry.
                ensureStoragePermission();
                return true;

            case R.id.share:
                int currentItem = pager.getCurrentItem();
                Intent resultIntent = createShareChooser(currentItem);
                if (resultIntent != null) {
                    startActivity(resultIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saved under the key that both onCreate and onRestoreInstanceState read.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Defaults to true when the key is missing, the same as in onCreate.
            captionVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Reads and clears the activity's pending flag, so wallpaper changes made while no write from
     * this activity is pending show no toast.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * During a drag both the left page and the one after it are partly visible, so both get the
     * current caption state. On the last of 5 pages, index 4, nextIndex 5 is outside the range and
     * refreshFragment ignores it.
     */
    @Override
    public final void onPageScrolled(int currentIndex, float offset, int positionOffsetPixels) {
        int nextIndex = currentIndex + 1;
        refreshFragment(currentIndex, captionVisible, false);
        refreshFragment(nextIndex, captionVisible, false);
    }

    /**
     * Clears pager.activeView before refreshing the newly selected page.
     */
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        refreshFragment(position, captionVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * The bounds check keeps out -1 and positions past the end. instantiateItem returns the
     * fragment for the position and also refreshes its weak reference in fragmentRefs.
     */
    private void refreshFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Repeats the content ad load from onCreate into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load the content ad up to placeholder
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds one viewer fragment per asset from three parallel arrays. fragmentRefs maps each
     * position to a weak reference of its live fragment, so caption changes can reach pages
     * without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) item;
                // Any older reference for this slot is cleared before the new one replaces it.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry stays in the map, but cleared, so caption toggles skip the destroyed page.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            final Fragment frag;
            Resources res = getResources();
            if (res != null) {
                // The arrays are read by the same index. The titles and captions arrays need at
                // least as many entries as the files array, or indexing throws
                // ArrayIndexOutOfBoundsException.
                String[] photo_files = res.getStringArray(R.array.Gallery96040_photo_files);
                String[] photo_titles = res.getStringArray(R.array.Gallery96040_photo_titles);
                String[] photo_captions = res.getStringArray(R.array.Gallery96040_photo_captions);

                if (photo_files != null && photo_titles != null && photo_captions != null) {
                    // captionVisible is read at creation, so a page rebuilt after a toggle starts
                    // in the new state.
                    frag = PhotoViewerFragment.newInstance("Gallery96040/gallery_4/" + photo_files[position], photo_titles[position], photo_captions[position], captionVisible, photoHelper);
                } else {
                    frag = null;
                }
            } else {
                frag = null;
            }
            return frag;
        }

        @Override
        public final int getCount() {
            // Re-reads the files array on each call; the page count is its length.
            return getResources().getStringArray(R.array.Gallery96040_photo_files).length;
        }
    }

}
