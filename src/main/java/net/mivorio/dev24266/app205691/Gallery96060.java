/*
 * Shows the bundled gallery images in a swipeable pager, one PhotoViewerFragment per entry of the
 * photo_files string array, and lets the user share an image or set it as wallpaper.
 * PhotoPagerAdapter builds each page from the file, title and caption arrays at the same index and
 * keeps a weak reference per position, so that toggling captions can reach pages that already
 * exist. Sharing copies the asset into private storage and hands it out through a FileProvider
 * URI. Setting a wallpaper first asks for storage permission, then either exports the asset to
 * Pictures and offers an ATTACH_DATA chooser, or streams the asset straight into WallpaperManager.
 * Two flags are shared across the class: captionsVisible is used by the menu, the page callbacks,
 * saved state and new fragments; wallpaperChangePending links a direct wallpaper set to the
 * receiver that shows the success toast.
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

public class Gallery96060 extends MivorioActivity
                                        implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance of this activity; it is read only by isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Both pagerAdapter and viewPager are assigned in onCreate, and nearly every other method uses
     * them, so they must not be called before onCreate has run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * The value -1 means no page was requested. onCreate fills this from the "index_position"
     * extra only when indexExtraEnabled is true.
     */
    int selectedPosition = -1;

    /**
     * These feature switches are private and are assigned only at their declarations, so every
     * gated feature stays off unless these initial values are changed.
     */
    private boolean indexExtraEnabled = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * listens only while the activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call. It is cleared on
     * IOException, or by WallpaperSetReceiver after it shows the success toast.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Starts out equal to captionsEnabled. onCreate resets it to that value and then lets a saved
     * "CaptionState" override it.
     */
    private boolean captionsVisible = captionsEnabled;
    private PhotoHelper photoHelper = null;
    /**
     * Holds the request code that the rationale dialog's OK callback passes to requestPermissions;
     * requestStoragePermission sets it.
     */
    private int storageRequestCode;

    private Uri exportToPictures(int position, boolean wallpaper) {
        String assetPath = getPhotoAssetPath(position);
        Uri returnValue = null;
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                // The extension includes the dot. For "a.png", lastIndexOf(".") is 1, so the
                // result is ".png".
                String extension = filename.substring(filename.lastIndexOf("."));

                if (wallpaper) {
                    if (filename == null || filename.equals("")) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else if (filename == null || filename.equals("")) {
                    filename = "image";
                    extension = ".jpg";
                }

                File directory;
                // From Froyo on, the public Pictures directory comes from the platform API; older
                // builds assemble the same path from external storage root plus "Pictures". Both
                // use the same subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // mkdirs also creates any missing parents. If creation fails, the problem shows up
                // later as an IOException when the output file is opened, which the catch below
                // handles.
                if ( ! directory.exists() ) {
                    directory.mkdirs();
                }
                String filepath = directory.getAbsolutePath();
                if (filepath != null) {
                    filepath = uniqueFileName(filepath, filename, extension);
                }
                // returnValue is set before the copy runs. If the copy fails, the partial file is
                // deleted and null is returned.
                if (filepath != null) {
                    returnValue = Uri.parse(filepath);
                }
                File destFile = null;
                if (returnValue != null) {
                    destFile = new File(returnValue.getPath());
                }
                if (destFile != null) {
                    try {
                        // AssetManager.openFd throws an IOException for assets stored compressed
                        // in the package; that failure lands in the catch below like any copy
                        // error.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, destFile);
                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps and in the MediaStore lookup in findOrInsertMediaUri.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, returnValue));
                    } catch (IOException e) {
                        e.printStackTrace();
                        destFile.delete();
                        returnValue = null;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content URI, for example id 42 gives EXTERNAL_CONTENT_URI plus "/42". With no such row
     * it inserts one holding only DATA, if the file exists, and returns the insert result. It
     * returns null when the file is missing.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {

        final String where = MediaStore.Images.Media.DATA + "=? ";
        final String filePath = file.getAbsolutePath();
        final String[] selectionArgs = new String[] { filePath };

        final String[] projection = new String[] { MediaStore.Images.Media._ID };

        // first check to see if there's an image already using the path we want. If so,
        // return that Uri instead.

        final ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {

            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(idIndex);
            // The cursor is closed on both the found and not-found paths before the method leaves
            // the query section.
            cursor.close();

            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }

        // Image did not exist in database, but file does exist, so create content values and
        // insert as a new row, returning the uri inserted

        if (file.exists()) {
            final ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DATA, filePath);

            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } else {
            return null;
        }
    }

    /**
     * Return a unique filename string of the form "file://" + <i>path</i> + separator + <i>filename</i> + <i>n</i> + <i>ext</i>.
     * <i>n</i> is added only if a file of the plain name already exists.
     * <i>ext</i> should already contain the separator.
     *
     * @return a unique filename
     */
    private static String uniqueFileName(String path, String filename, String ext) {

        String newFilename = filename + ext;
        File file = new File(path, newFilename);
        // If after this loop is done, file doesn't exist, use it. If it does, that means that the
        // file we want to use exists, so add a number to the end of the file name and test for uniqueness.
        for (int filenameAppendInt = 0; file.exists(); filenameAppendInt++) {
            newFilename = filename + (filenameAppendInt == 0 ? "" : filenameAppendInt) + ext;
            file = new File(path, newFilename);
        }

        return "file://" + path + File.separator + newFilename;
    }

    /**
     * onRequestPermissionsResult matches this code to resume setting the wallpaper after the user
     * grants access.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Entry point for both wallpaper menus. If WRITE_EXTERNAL_STORAGE is already granted, it goes
     * straight to setWallpaperFromAsset for the current page. Otherwise it asks for the
     * permission, after a rationale dialog when the platform says one is due, and
     * onRequestPermissionsResult continues the flow.
     */
    private void requestStoragePermission() {
        storageRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(Gallery96060.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery96060.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so only the positive button triggers
                        // the request; Cancel just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(
                                    Gallery96060.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    storageRequestCode
                            );
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Gallery96060.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
                );
            }
        } else {
            setWallpaperFromAsset(viewPager.getCurrentItem());
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // While dragging, the page at position and the one after it are both on screen, so both
        // get the current caption state without animation. At the last page, position + 1 is out
        // of range and setFragmentCaptionState ignores it.
        setFragmentCaptionState(position, captionsVisible, false);
        setFragmentCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // A newly selected page may have been built before the last toggle, so it is given the
        // current caption state here.
        setFragmentCaptionState(position, captionsVisible, false);
    }

    // Analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned forms and leaves every other style
        // unchanged.
        int theme = super.getDetailOverridesResId();
        if (theme == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (theme == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return theme;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Group ids here match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
        // Group 2 only breaks out of the switch and returns true.
        int position = viewPager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as Wallpaper...
                    if (wallpaperEnabled) {
                        // Re-checks wallpaperEnabled because the menu item could be selected after
                        // the flag is read; the permission flow then ends in
                        // setWallpaperFromAsset.
                        requestStoragePermission();
                    }
                    return true;
                case 2:
                    break;
                case 3: // Share...
                    intent = createShareChooser(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle state) {

        // The base class runs first; later steps in this method look up views such as R.id.pager
        // that must already exist.
        super.onCreate(state);

        if (indexExtraEnabled) {
            selectedPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedPosition = extras.getInt("index_position", -1);
            }
        }

        setToolbarTitle(R.string.Gallery96060_activity_title);

        captionsVisible = captionsEnabled;
        if (state != null) {
            // If the bundle lacks the key, the default is true, so a restored activity shows
            // captions.
            captionsVisible = state.getBoolean("CaptionState", true);
        }

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can happen, so the success broadcast from a
        // direct setStream is never missed while the activity lives.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // setCurrentItem needs the adapter attached first. Passing false jumps to the requested
        // page without a scroll animation.
        if (indexExtraEnabled && selectedPosition != -1) {
            viewPager.setCurrentItem(selectedPosition, false);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the enabled actions are added, and their group ids are the values
        // onContextItemSelected switches on.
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
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The inflated menu contains captions and wallpaper items; each is removed when its
            // feature is off.
            if (captionsEnabled == false) {
                menu.removeItem(R.id.captions);
            }
            if (wallpaperEnabled == false) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than inflated, and onOptionsItemSelected
            // handles it through the R.id.share id.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                intent = createShareChooser(viewPager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            case R.id.set_as_wallpaper:
                // No flag check is needed here: the item is removed from the menu when wallpaper
                // is disabled, and setWallpaperFromAsset checks the flag again.
                requestStoragePermission();
                return true;
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int page = viewPager.getCurrentItem();
                // The current page animates its change; the loop below updates the other pages
                // already built, without animation.
                setFragmentCaptionState(page, captionsVisible, true);
                // Pages not yet built need no update, because getItem passes the current
                // captionsVisible to each new fragment.
                for (int i = 0; i < pagerAdapter.getCount() ; i++ ) {
                    // Only update fragments that are already cached; don't create new ones
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != page && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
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
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Only one permission is requested, so only the first result is checked. A denial,
                // or an empty result from a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaperFromAsset(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle state) {
        if (state != null) {
            // Uses the same key and default as onCreate, so both restore paths agree.
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState (Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Read back under the same "CaptionState" key by onCreate and onRestoreInstanceState.
            state.putBoolean("CaptionState", captionsVisible);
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
        // Delegates to the shared static helper, passing this activity and the fixed "material"
        // argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies caption visibility to the page at index. instantiateItem returns the existing
     * fragment or builds one through getItem, so unlike the menu loop this call can create a page.
     * The range check lets callers pass position + 1 safely.
     */
    private void setFragmentCaptionState(int index, boolean visible, boolean animated) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animated);
            }
        }
    }

    /**
     * Streams the asset into dest in 8 KB chunks until read returns -1. Errors are logged and
     * rethrown so exportToPictures can delete the partial file. Both streams are closed in
     * finally, and a close error is rethrown as well.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dest) throws IOException {

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw(e);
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
                throw (e);
            }
        }
    }

    /**
     * Shows message with OK and Cancel buttons wired to the same listener, which tells them apart
     * by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);

        builder.create().show();
    }

    /**
     * Creates and returns a share intent for the image position. The caller is responsible for kicking off the
     * startActivity or createChooser dialog.
     * If sharing of the image is not enabled or the image could not be copied, returns null.
     *
     * @return the share intent created, or null
     */
    private Intent buildShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("image/*");

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // The temp name is the current millisecond count plus the asset's extension; for
                // example, 12345 and "x/a.png" give "12345.png" in the app's files directory.
                String tempImageName = String.valueOf(System.currentTimeMillis()) + extension;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    File imageToShare = new File(getFilesDir(), tempImageName);

                    AssetManager assetManager = getAssets();
                    in = assetManager.open(assetPath);
                    byte[] data = new byte[1024];
                    out = new FileOutputStream(imageToShare);

                    int readCount;
                    while ((readCount = in.read(data, 0, 1024)) > 0) {
                        out.write(data, 0, readCount);
                    }

                    out.close();
                    in.close();

                    // The file is inside private storage, so it is exposed through a FileProvider
                    // with authority package name plus ".provider". The read grant lets the
                    // receiving app open the URI.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", imageToShare);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return shareIntent;
                } catch (Exception e) {
                    // Any failure, including a missing asset or a FileProvider error, makes the
                    // caller show no share sheet.
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(out);
                }
            }
        }
        return null;
    }

    /**
     * Creates a share intent for the image position, as a chooser share intent.
     * If sharing of the image is not enabled or no share intent could be built, returns null.
     *
     * @return the chooser share intent, or null
     */
    private Intent createShareChooser(int position) {
        // buildShareIntent does the copy, and a null from it means the share is silently skipped.
        if (shareEnabled) {
            Intent intent = buildShareIntent(position);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns a string with the asset path to the image, or empty string if not applicable.
     *
     * @return asset path to the raw asset
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = getResources();

        String[] photoFiles = resources.getStringArray(R.array.Gallery96060_photo_files);
        // A position out of range or an empty array entry yields "", which every caller checks
        // before using the path. For example, entry "a.jpg" gives "Gallery96060/gallery_21/a.jpg".
        if (position >= 0 && position < photoFiles.length) {
            if (!"".equals(photoFiles[position])) {
                return "Gallery96060/gallery_21/" + photoFiles[position];
            }
        }
        return "";
    }

    /**
     * Set the picture as the wallpaper directly on low API level devices,
     * otherwise offer a "set picture as" chooser.
     */
    private void setWallpaperFromAsset(int position) {
        if (wallpaperEnabled) {
            // Gingerbread and later, or devices where CompatHelper reports support, go through the
            // ATTACH_DATA chooser in setPictureAs; the rest set the wallpaper directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast
                        // triggered by this call finds it true and shows the success toast.
                        wallpaperChangePending = true;
                        AssetManager assetManager = getResources().getAssets();
                        InputStream in = assetManager.open(assetPath);
                        try {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            wm.setStream(in);
                        } finally {
                            // Closed in finally, so the asset stream is released even when
                            // setStream throws.
                            in.close();
                        }

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

                    } catch (IOException e) {
                        // Cleared on failure so a later wallpaper change made elsewhere does not
                        // show a success toast.
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the asset (named "wallpaper" because wallpaperEnabled is true here), resolves its
     * MediaStore content URI, and offers an ATTACH_DATA "set as" chooser with read and write
     * grants. If no content URI is found, nothing is shown.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                Uri attachmentUri = exportToPictures(position, wallpaperEnabled);
                if (attachmentUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaUri = findOrInsertMediaUri(this, new File(attachmentUri.getPath()));

                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the chooser, CompatHelper's fallback is used if
                        // available; otherwise the asset is streamed into WallpaperManager, with
                        // the same pending-flag handling as setWallpaperFromAsset.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No chooser available: set the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperChangePending = true;
                                        InputStream in = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(in);
                                        } finally {
                                            in.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperChangePending = false;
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
     * PhotoViewerFragment pager adapter.
     */

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position. Entries are refreshed in instantiateItem and cleared in
         * destroyItem but never removed, so a lookup can return a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference stops the menu loop from updating a fragment the pager has
            // let go.
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null)
                ref.clear();
        }

        @Override
        public int getCount() {
            Resources resources = getResources();
            // Uses the same array as getPhotoAssetPath, so pager positions and asset lookups line
            // up.
            String[] photoFiles = resources.getStringArray(R.array.Gallery96060_photo_files);
            return photoFiles.length;
        }

        @Override
        public Fragment getItem (int position) {
            Fragment fragment = null;

            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery96060_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery96060_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery96060_photo_captions);

                // Titles and captions are read at the same position as files, so those arrays must
                // be at least as long as photo_files. New fragments get the current
                // captionsVisible and the shared photoHelper.
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String assetPath = "Gallery96060/gallery_21/" + photoFiles[position];
                    fragment = PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], captionsVisible, photoHelper);
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns an existing fragment for the position, or one built by
            // getItem. Either way it is recorded as the current fragment for that position.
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
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperChangePending. The toast
     * appears only for a change this activity started directly; other wallpaper changes are
     * ignored.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }
}
