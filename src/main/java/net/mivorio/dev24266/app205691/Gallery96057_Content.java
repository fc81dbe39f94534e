/*
 * A full-screen photo viewer that pages through images bundled as app assets and lets the user
 * toggle captions, share a photo or set it as wallpaper. The file names, titles and captions come
 * from three parallel string-array resources, and the pager adapter builds one fragment per page
 * while keeping weak references so a caption toggle can reach the live pages. The caption flag is
 * shared by the activity and every fragment, and it survives recreation through the saved-state
 * bundle. The wallpaper path runs from a menu tap through the storage-permission check to
 * setAsWallpaper, which either streams the asset to the WallpaperManager or copies it into the
 * public Pictures folder and offers a "set as" chooser. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, reports success once a direct wallpaper write completes.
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

/**
 * Implements the page-change listener so the caption visibility of the visible pages follows
 * captionState while swiping.
 */
public class Gallery96057_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Bundle key for the caption flag, written in onSaveInstanceState and read back in onCreate
     * and onRestoreInstanceState.
     */
    private static final String CAPTION_STATE = "CaptionState";
    /**
     * Intent extra holding the page to open on; a missing extra or the value -1 leaves the pager
     * on its first page.
     */
    private static final String INDEX_POSITION = "index_position";
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on it to resume
     * setting the wallpaper.
     */
    private static final int REQUEST_STORAGE = 2;

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Created with the activity and paired with registerReceiver in onCreate and
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperReceiver();
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    private int storageRequestCode; // used during permission check
    private boolean restorePosition = true;
    /**
     * Feature switches that gate the wallpaper, share and caption menu entries and the actions
     * behind them; each starts false.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Set just before a direct WallpaperManager write and read by the receiver, so a wallpaper
     * change made elsewhere shows no toast here.
     */
    private boolean wallpaperPending = false;
    // Whether captions are enabled
    private boolean captionState = captionsEnabled;
    private PhotoHelper photoHelper = null;

    /**
     * ACTION_WALLPAPER_CHANGED fires on any wallpaper change, so the toast is shown only while
     * this activity has a write pending, and the flag is cleared to show it once per request.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }

        }

    }

    /**
     * Streams the asset into dst through an 8 KB buffer; any IOException is printed and rethrown
     * so the caller can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File dst) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));

            // read returns -1 only at end of stream, and only the count actually read is written,
            // so the last short chunk is copied exactly.
            for (int count = inputStream.read(buffer); count != -1; count = inputStream.read(buffer)) {
                outputStream.write(buffer, 0, count);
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
     * Resolves a media-store content URI for an image file: an existing row whose DATA column
     * equals the absolute path is reused, else a new row is inserted if the file exists, else null
     * is returned.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        // The cursor is closed on both branches before returning, since the result is built from
        // the id alone.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // A new row gets only the DATA column; insert returns the new row's URI, which the
            // caller checks for null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                return resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static String uniqueFilePath(String dir, String filename, String extension) {
        String filenameAndExtension = filename + extension;

        File file = new File(dir, filenameAndExtension);
        int count = 0;
        while (file.exists()) {
            count++;
            filenameAndExtension = filename + count + extension;
            file = new File(dir, filenameAndExtension);
        }
        return "file://" + dir + File.separator + filenameAndExtension;
    }

    /**
     * Entry point of the wallpaper flow: if storage write permission is granted the wallpaper is
     * set at once, otherwise the result arrives later in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        // We specifically need the storage request code later, after permission is granted
        storageRequestCode = REQUEST_STORAGE;
        // The rationale dialog appears only when the platform reports the user already declined
        // once; otherwise the system prompt is shown directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Do we need to show a rationale/education dialog before asking for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so Cancel simply closes
                                // the dialog without requesting anything.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery96057_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            storageRequestCode);
                                }
                            }
                        });

            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE);
            }
        } else {
            // Permission already held, so the current page is set without waiting for a callback.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows or hides the caption of the page at index; indexes outside the adapter range are
     * ignored, so callers may pass position + 1 on the last page.
     */
    private void setFragmentCaptions(int index, boolean caption, boolean fade) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // FragmentStatePagerAdapter hands back the fragment it already holds for the position,
            // or builds one through getItem, and the override below records it in fragmentRefs.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(caption, fade);
            }
        }
    }

    // Shows the message with OK and Cancel buttons that both report to the listener
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag the current page and the one to its right are both on screen, so both are
        // synced without a fade.
        setFragmentCaptions(position, captionState, false);
        setFragmentCaptions(position + 1, captionState, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // activeView is reset on each page change before the new page's captions are synced.
        viewPager.activeView = null;
        setFragmentCaptions(position, captionState, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Gallery96057_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the unpinned style variants for their pinned counterparts, e.g. UnpinnedNoImage
     * becomes PinnedNoImage; any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share; group 2
     * is consumed without action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The wallpaper is not set here; the permission check decides whether it
                        // is set now or after the system prompt.
                        checkStoragePermission();
                    }
                    return true;

                case 2:
                    return true;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery96057_activity_title);

        if (savedInstanceState != null) {
            // A missing key defaults to true here, while a fresh start uses the captionsEnabled
            // switch.
            captionState = savedInstanceState.getBoolean(CAPTION_STATE, true);
        } else {
            captionState = captionsEnabled;
        }

        photoHelper = PhotoHelper.getInstance(this);

        // Registered before the pager is built so a wallpaper change triggered from this screen is
        // always seen; the matching unregister is in onDestroy.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16 dp page gap is converted to pixels for the current density, e.g. 32 px at density
        // 2.0.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (restorePosition) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            int index = -1;
            if (bundle != null) {
                index = bundle.getInt(INDEX_POSITION, -1);
            }
            // setCurrentItem with false jumps straight to the requested page without the scroll
            // animation.
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Group ids here must stay in step with the switch in onContextItemSelected.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Menu entries for disabled features are removed after inflation so the XML can always
            // declare them.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added at run time with the R.id.share id so onOptionsItemSelected
        // handles it like an inflated item.
        if (shareEnabled) {
            MenuItem shareOption = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareOption != null) {
                shareOption.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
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
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;

            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;

            case R.id.captions:
                // The toggled state also reaches pages built later, because getItem passes
                // captionState to each new fragment.
                captionState = !captionState;
                int currentIndex = viewPager.getCurrentItem();
                setFragmentCaptions(currentIndex, captionState, true);

                // Only fragments that are still alive are updated
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // Only pages the adapter has instantiated have an entry, and a cleared or
                    // collected reference yields null, so destroyed pages are skipped.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    // The current page was already updated with a fade above, so it is skipped
                    // here to avoid a second, unfaded update.
                    if (i != currentIndex && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_STORAGE: {
                // Only one permission is requested, so checking the first result is enough; an
                // empty array means the request was interrupted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Same default as onCreate: a missing key turns captions on.
            captionState = savedInstanceState.getBoolean(CAPTION_STATE, true);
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
            // Written after super so the activity's own state and this flag share one bundle.
            outState.putBoolean(CAPTION_STATE, captionState);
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
     * Copies the asset at position into a subfolder of the public Pictures directory under a name
     * not yet taken, then asks the media scanner to index it. Returns that file URI, or null when
     * the copy failed (the partial file is deleted) or the position has no photo path.
     */
    private Uri saveToPictures(int position, boolean isWallpaper) {
        // An empty string from getPhotoPath means the position has no photo, which leads to the
        // null return.
        String filePath = getPhotoPath(position);
        if (filePath != "") {
            Uri assetUri = Uri.parse(filePath);
            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                // The extension is everything from the last dot, e.g. sunset.jpg gives .jpg.
                String extension = filename.substring(filename.lastIndexOf("."));
                // In wallpaper mode only the extension is kept and the base name becomes
                // "wallpaper", so repeated saves yield wallpaper.jpg, wallpaper1.jpg and so on.
                if (isWallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                File picturesDirectory;
                Uri picsUri = null;
                // From API 8 the platform's public Pictures directory is used; older releases
                // build the same Pictures path under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDirectory =
                            new File(
                                    Environment
                                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    File.separator + "Himpunan Doa Amalan");
                } else {
                    picturesDirectory =
                            new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // mkdirs creates the app's subfolder and any missing parents on first use.
                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs();
                }
                String path = picturesDirectory.getAbsolutePath();
                if (path != null) {
                    path = uniqueFilePath(path, filename, extension);
                }
                if (path != null) {
                    picsUri = Uri.parse(path);
                }

                if (picsUri != null) {
                    // The file URI from uniqueFilePath converts back to the absolute path, so the
                    // copy lands exactly on the name chosen as free.
                    File file = new File(picsUri.getPath());
                    try {
                        AssetFileDescriptor descriptor = getResources().getAssets()
                                .openFd(filePath);
                        copyAssetToFile(descriptor, file);
                        // The scan request lets the gallery and the media-store lookup in
                        // setAsPicture find the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, picsUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is removed and null returned, so the caller stops
                        // before building a chooser.
                        file.delete();
                        picsUri = null;
                    }
                }

                return picsUri;
            }
        }

        return null;
    }

    /**
     * Copies the asset into the app's private files directory and wraps it in an ACTION_SEND
     * intent with a content URI; returns null when sharing is off, the position has no photo, or
     * any step throws.
     */
    private Intent buildShareIntent(int position) {
        if (shareEnabled) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            String filePath= getPhotoPath(position);
            if (filePath!= "") {
                String extension = filePath.substring(filePath.lastIndexOf("."));
                // The name is the current time in milliseconds plus the asset's extension, e.g.
                // 1234567890123.png, so each share writes a new file rather than overwriting one
                // another app may still be reading.
                String filename = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), filename);
                InputStream inputStream = null;
                OutputStream output = null;
                try {
                    inputStream = getAssets().open(filePath);
                    byte[] buffer = new byte[1024];
                    output = new FileOutputStream(file);
                    int length = 0;
                    // The loop stops when read returns -1 at end of stream; a zero-length read
                    // would also end it.
                    while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    output.close();
                    inputStream.close();
                    // The authority must be the package name plus ".provider", matching the
                    // provider the app declares for its files directory.
                    Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider",
                            file);
                    // The read grant lets the receiving app open the content URI without any
                    // storage permission of its own.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, photoUri);
                    return share;
                } catch (Exception ex) {
                    return null;
                } finally {
                    // On success the streams are already closed above; these calls cover the paths
                    // that leave early by exception.
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(output);
                }
            }
        }

        return null;
    }


    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent sendIntent = buildShareIntent(position);
            if (sendIntent != null) {
                return Intent.createChooser(sendIntent,
                        getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager index to an asset path, e.g. index 2 of {"a.jpg", "b.jpg", "c.jpg"} gives
     * Gallery96057/gallery_18/c.jpg; out-of-range indexes and blank entries give "".
     */
    private String getPhotoPath(int index) {
        String []photoResFileNames = getResources().getStringArray(R.array.Gallery96057_photo_files);
        String photoFileName = "";
        if (index >= 0 && index < photoResFileNames.length) {
            if (!"".equals(photoResFileNames[index])) {
                photoFileName = "Gallery96057" + "/" + "gallery_18" + "/" + photoResFileNames[index];
            }
        }
        return photoFileName;
    }

    /**
     * Chooses between writing the asset straight to the WallpaperManager and handing a saved copy
     * to a "set as" chooser.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // The direct write is used only below Gingerbread and when CompatHelper reports the
            // set-as route as unsupported; every other case goes through setAsPicture.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String photoFileName= getPhotoPath(position);
                if (photoFileName != "") {
                    try {
                        // Raised before the write so the wallpaper-changed broadcast, which may
                        // arrive at any point after it, finds the flag set and shows the success
                        // toast.
                        wallpaperPending = true;
                        InputStream wallpaperStream = getResources().getAssets().open(photoFileName);
                        try {
                            WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        } finally {
                            // The stream is closed in finally so it is released even when
                            // setStream throws.
                            wallpaperStream.close();
                        }
                        getActivityTitleForAnalytics();
                        // Two events are sent, one naming the file and one without it.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoFileName);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        // The flag is cleared on failure so a later, unrelated wallpaper change
                        // does not show the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsPicture(position);
            }
        }
    }

    /**
     * Saves a public copy of the photo, resolves its media-store URI and offers an
     * ACTION_ATTACH_DATA chooser, falling back to a direct wallpaper write when no app can take
     * it.
     */
    private void setAsPicture(int position) {
        if (wallpaperEnabled) {
            String photoFileName= getPhotoPath(position);
            if (photoFileName != "") {
                // The save uses wallpaper naming here because this code runs only while
                // wallpaperEnabled is true.
                Uri picturesUri = saveToPictures(position, wallpaperEnabled);
                if (picturesUri == null) {
                    return;
                }
                File image = new File(picturesUri.getPath());
                // A media-store content URI is used instead of the file URI so the receiving app
                // can open the image through the content resolver.
                Uri mediaUri = getMediaStoreUri(this, image);
                if (mediaUri != null) {
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Read and write grants go with the data URI so the chosen app can open and,
                    // if it wants, edit the image.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoFileName);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        // CompatHelper's fallback is tried first; otherwise the asset is written
                        // directly, with the same pending-flag and toast handling as
                        // setAsWallpaper.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No app handles the chooser, so set the wallpaper directly
                            try {
                                if (photoFileName != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream wallpaperStream = getResources().getAssets().open(photoFileName);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                        } finally {
                                            wallpaperStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoFileName);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter keeps fragments only for pages near the current one, so the pages
     * reachable through fragmentRefs change as the user swipes.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a position to its live fragment; entries are replaced in instantiateItem and
         * cleared in destroyItem, and the weak references do not keep fragments from being
         * collected.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Clearing the reference makes the caption toggle skip this page; the map entry stays
            // until instantiateItem replaces it.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            // The count is the length of the file array, read from resources on each call.
            final Resources res = getResources();
            final String[] photoResFileNames = res.getStringArray(R.array.Gallery96057_photo_files);
            return (photoResFileNames.length);
        }

        @Override
        public Fragment getItem(final int index) {
            final Resources res = getResources();
            if (res != null) {
                final String[] photoResFileNames = res.getStringArray(R.array.Gallery96057_photo_files);
                final String[] photoResTextTitleNames = res.getStringArray(R.array.Gallery96057_photo_titles);
                final String[] photoResTextNames = res.getStringArray(R.array.Gallery96057_photo_captions);

                if (photoResFileNames != null && photoResTextTitleNames != null && photoResTextNames != null) {
                    // The title and caption arrays are indexed with the same position, so each
                    // must hold at least as many entries as the file array.
                    String photoFileName = "Gallery96057/gallery_18/" + photoResFileNames[index];
                    return (PhotoViewerFragment.newInstance(photoFileName, photoResTextTitleNames[index],
                            photoResTextNames[index], captionState, photoHelper));
                }
            }
            return (null);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Wraps the base call to record whichever fragment it returns, reused or new, before
            // the pager uses it.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) result;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                // Any earlier reference for this position is cleared and replaced, so the map
                // holds at most one reference per position.
                fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return (result);
        }
    }

}
