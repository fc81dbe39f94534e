/*
 * Shows a swipeable pager of photos bundled as app assets, described by three parallel string
 * arrays of file names, titles and captions, with menus to toggle captions, set a photo as
 * wallpaper and share it. PhotoPagerAdapter builds one PhotoViewerFragment per page and keeps weak
 * references to those it hands out, so a caption toggle can reach pages that are not on screen;
 * the page-change callbacks push the shared captionsShown flag onto visible pages. A wallpaper
 * request passes through ensureStoragePermission and then setWallpaperFromAsset, which either
 * exports the photo to the public Pictures folder and offers an ATTACH_DATA chooser, or streams it
 * straight to WallpaperManager. The wallpaperChangePending flag links that direct path to a
 * WALLPAPER_CHANGED receiver, which is registered in onCreate and unregistered in onDestroy.
 * Sharing copies the asset into internal storage and sends a content URI through a chooser.
 */
package net.mivorio.dev24266.app205691;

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

public class Gallery97197 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * One helper shared by all instances; isParentReachable passes it this activity and the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 in ensureStoragePermission before the rationale dialog reads it, so it matches the
     * literal 2 that onRequestPermissionsResult checks.
     */
    private int permissionRequestCode;
    int positionIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra from the launching intent
     * instead of page 0.
     */
    private boolean useIntentIndex = false;
    /**
     * Feature switches. The menu builders add or remove items by them, and each action method
     * checks its switch again before doing anything.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsAvailable = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * True only while a direct WallpaperManager.setStream call made here is waiting for its
     * WALLPAPER_CHANGED broadcast. It is cleared by the receiver or by an IOException.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Field initialisation copies captionsAvailable. onCreate then overwrites it, taking the saved
     * "CaptionState" (default true) when there is saved state.
     */
    private boolean captionsShown = this.captionsAvailable;
    /**
     * Assigned in onCreate before the adapter is created, so getItem hands every fragment a
     * non-null helper.
     */
    private PhotoHelper photoHelper = null;

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. The references are weak, so the cache never keeps a destroyed
         * fragment alive; an entry can stay in the map with a cleared referent.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference lets the caption loop in onOptionsItemSelected skip pages the
            // adapter has already destroyed.
            WeakReference<Fragment> weakReference = this.fragmentCache.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // getItem indexes the titles and captions arrays by the same position, so both need at
            // least as many entries as the files array.
            return Gallery97197.this.getResources().getStringArray(R.array.Gallery97197_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery97197.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery97197_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97197_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97197_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The asset path is the folder prefix plus the file name, for example "x.jpg"
                    // gives "Gallery97197/gallery_75/x.jpg". captionsShown is read at creation
                    // time, so newly built pages match the current toggle.
                    return PhotoViewerFragment.newInstance("Gallery97197/gallery_75/" + files[position], titles[position], captions[position], Gallery97197.this.captionsShown, Gallery97197.this.photoHelper);
                }
            }
            return null;
        }

        /**
         * Records every fragment handed out for a position, replacing any older one kept for that
         * slot.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter returns the fragment it already holds for this position,
            // or calls getItem to build one; the cast assumes every page is a PhotoViewerFragment.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> previousReference = this.fragmentCache.get(position);
                if (previousReference != null) {
                    previousReference.clear();
                }
                this.fragmentCache.put(position, new WeakReference<>(photoViewerFragment));
            }
            return item;
        }
    }

    private Uri exportPhotoToPictures(int position, boolean asWallpaper) {
        File file = null;
        String photoAssetPath = getPhotoAssetPath(position);
        if (photoAssetPath != "") {
            Uri uri = Uri.parse(photoAssetPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot: "photo.jpg" gives ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (asWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                // From API 8 the platform's public Pictures directory is used; older versions
                // build the same path by hand under the external storage root.
                File picturesDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                if (!picturesDir.exists()) {
                    // mkdirs also creates any missing parent folders.
                    picturesDir.mkdirs();
                }
                String targetPath = picturesDir.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = uniqueFileName(targetPath, fileName, extension);
                }
                Uri fileUri;
                if (targetPath != null) {
                    fileUri = Uri.parse(targetPath);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (file != null) {
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws IOException and this method returns null.
                        copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), file);
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can see it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Looks up the MediaStore image row whose _data column equals the file's absolute path and
     * returns its content URI, for example id 42 gives the images URI with "/42" appended. If no
     * row exists but the file does, it inserts a row holding only _data and returns the new URI.
     * It returns null when the file is missing.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            Uri foundUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            cursor.close();
            return foundUri;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (!file.exists()) {
            return null;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_data", absolutePath);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    // Appends a counter to the base name until no file with that name exists
    private static String uniqueFileName(String dir, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(dir, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(dir, fileName);
        }
        // The counter starts at 1: if "wallpaper.jpg" and "wallpaper1.jpg" exist, the result ends
        // in "wallpaper2.jpg".
        return "file://" + dir + File.separator + fileName;
    }

    /**
     * If the write permission is already granted, it goes straight to setting the current page as
     * wallpaper. Otherwise it requests the permission, showing a rationale dialog first when the
     * system asks for one, and onRequestPermissionsResult resumes the action with request code 2.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel asks for nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97197.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97197.this.permissionRequestCode);
                        }
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                return;
            }
        }
        setWallpaperFromAsset(this.pager.getCurrentItem());
    }

    /**
     * The bounds check is needed because the scroll callback also passes position + 1, which equals
     * getCount on the last page. instantiateItem returns the fragment already held for that
     * position and refreshes its cache entry.
     */
    private void updateFragmentCaptions(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(showCaption, animate);
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    /**
     * Returns null when sharing is off or the share intent could not be built, and every caller
     * skips startActivity on null.
     */
    private Intent createShareChooser(int position) {
        if (this.shareEnabled) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension. It then returns an image SEND intent whose
     * stream extra is a content URI for that file.
     */
    private Intent createShareIntent(int position) {
        if (this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String photoAssetPath = getPhotoAssetPath(position);
            if (photoAssetPath != "") {
                String extension = photoAssetPath.substring(photoAssetPath.lastIndexOf("."));
                File file = new File(getFilesDir(), System.currentTimeMillis() + extension);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoAssetPath);
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int read = inputStream.read(buffer, 0, 1024);
                        // read returns -1 at end of stream; the loop also stops on 0.
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    // The content URI comes from FileProviderWrapper for the authority "<package
                    // name>.provider". FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open
                    // it without storage permission.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The empty string is the "no photo" result for a position outside the files array or a blank
     * entry; the other methods compare against it before using the path.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97197_photo_files);
        return (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) ? "" : "Gallery97197/gallery_75/" + photoFiles[position];
    }

    /**
     * On API 9 and above, or when CompatHelper reports support, the work goes to setPictureAs.
     * Otherwise the asset is streamed directly to WallpaperManager.
     */
    private void setWallpaperFromAsset(int position) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
                return;
            }
            String photoAssetPath = getPhotoAssetPath(position);
            if (photoAssetPath != "") {
                try {
                    // Set before setStream so the WALLPAPER_CHANGED broadcast that follows shows
                    // the success toast.
                    this.wallpaperChangePending = true;
                    InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                    // The event is logged twice, once labelled with the asset path and once with
                    // no label.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    this.wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exports the photo, named as a wallpaper because wallpaperEnabled is true inside this branch,
     * and resolves its MediaStore content URI. It then opens an ATTACH_DATA chooser with read and
     * write grants. If no activity can handle the chooser, it uses the CompatHelper fallback or
     * streams the asset to WallpaperManager the same way setWallpaperFromAsset does.
     */
    private void setPictureAs(int position) {
        if (this.wallpaperEnabled) {
            String photoAssetPath = getPhotoAssetPath(position);
            if (photoAssetPath != "") {
                Uri exportedUri = exportPhotoToPictures(position, this.wallpaperEnabled);
                Uri mediaUri = exportedUri != null ? findOrInsertMediaUri(this, new File(exportedUri.getPath())) : null;
                if (mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // FLAG_ACTIVITY_NEW_TASK starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoAssetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No chooser available: set the wallpaper directly
                            try {
                                if (photoAssetPath != "") {
                                    try {
                                        this.wallpaperChangePending = true;
                                        InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        this.wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share.
        // Group 2 is consumed with no action.
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        // Wallpaper goes through the permission check first, because setPictureAs
                        // writes to external storage.
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareChooser = createShareChooser(currentItem);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                        return true;
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // captionsShown and photoHelper are set before the adapter is created, because getItem
        // reads both.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97197_activity_title);
        this.captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsAvailable;
        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(this.wallpaperReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // The gap is 16dp; at density 2.0 that is 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }
        // The same ad load runs again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // Group 1 is the wallpaper action and group 3 the share action in
            // onContextItemSelected; all items use id 0, so only the group distinguishes them.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for features that are switched off are removed from the inflated menu, while the
        // share item is added in code with the id that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // The page on screen gets animate = true; cached pages off screen get false.
                // References already collected are skipped.
                this.captionsShown = !this.captionsShown;
                int currentItem = this.pager.getCurrentItem();
                updateFragmentCaptions(currentItem, this.captionsShown, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Positions never instantiated have no map entry, so get returns null and the
                    // page is skipped.
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(this.captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Unlike the context menu, this path does not check wallpaperEnabled here;
                // onCreateOptionsMenu removes the item when it is off, and setWallpaperFromAsset
                // checks the flag again.
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the one used by ensureStoragePermission. An empty grantResults array, as with
        // an interrupted request, or a denial leaves the wallpaper unset without any message.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperFromAsset(this.pager.getCurrentItem());
                return;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This runs after onCreate and reads the same key with the same default of true, so
            // both agree.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key is read back by onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", this.captionsShown);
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
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Updates captions on both pages that can be visible during a scroll, position and position + 1.
     */
    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        updateFragmentCaptions(position, this.captionsShown, false);
        updateFragmentCaptions(position + 1, this.captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page's caption is brought in
        // line with captionsShown.
        this.pager.activeView = null;
        updateFragmentCaptions(position, this.captionsShown, false);
    }

    // Streams are closed on every path; failures are printed and rethrown
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File desFile) throws IOException {
        // Copies in 8192-byte chunks until read returns -1.
        byte[] buffer = new byte[8192];
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            try {
                bis = new BufferedInputStream(assetFd.createInputStream());
                bos = new BufferedOutputStream(new FileOutputStream(desFile));
                while (true) {
                    int bytesRead = bis.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    bos.write(buffer, 0, bytesRead);
                }
            } catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        } catch(Throwable t) {
            // On failure both streams are closed and the original throwable is rethrown; if a
            // close itself fails, that IOException is thrown instead.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
            throw t;
        }
        // On success the input is closed first; closing the BufferedOutputStream flushes the last
        // buffered bytes, so skipping it could leave the file short.
        try {
            bis.close();
            bos.close();
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97197_activity_title);
    }

    @Override
    protected int getDetailOverridesResId() {
        // The unpinned detail styles are swapped for their pinned counterparts, with and without a
        // background image; any other style id is returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Matches the "Photo" category used for the wallpaper and set-as events.
        return "Photo";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Shows the success toast only for wallpaper changes this activity made directly; broadcasts
     * arriving while wallpaperChangePending is false are ignored.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery97197.this.wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared so that a later wallpaper change from another source does not repeat the
                // toast.
                Gallery97197.this.wallpaperChangePending = false;
            }
        }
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
}
