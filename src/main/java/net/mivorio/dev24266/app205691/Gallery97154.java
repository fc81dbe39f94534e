/*
 * Shows a swipeable gallery of photos bundled as app assets, with optional captions, sharing and
 * "set as wallpaper" actions. Three parallel string arrays (files, titles, captions) drive the
 * pager adapter, which builds one viewer fragment per index and keeps weak references to them so
 * the activity can change caption visibility on pages already built. The caption toggle lives in
 * captionState and is saved and restored through the instance state bundle under "CaptionState". A
 * wallpaper request passes the storage permission check first. It then either copies the asset to
 * the public Pictures folder and offers it to a "set as" chooser, or streams it straight into
 * WallpaperManager, with a wallpaper-changed receiver confirming direct sets. Sharing copies the
 * asset into internal storage and exposes it through a FileProvider URI.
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
 * Listens to its own pager so that, while swiping, the caption visibility of the visible pages
 * follows captionState.
 */
public class Gallery97154 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable uses it.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * When true, onCreate reads the "index_position" extra to pick the starting page; -1 or a
     * missing extra keeps the first page.
     */
    private boolean useIntentIndex = false;
    /**
     * Each of these three flags controls whether its menu items are shown, and the action methods
     * check the flag again before doing any work.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; being final guarantees both calls use
     * the same instance.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set to true just before a direct WallpaperManager call and cleared by the receiver or on
     * IOException, so a toast appears only for wallpaper changes started here.
     */
    private boolean settingWallpaper = false;
    /**
     * This initial value is replaced in onCreate, and again in onRestoreInstanceState when there
     * is saved state.
     */
    private boolean captionState = captionsEnabled;

    /**
     * Obtained once in onCreate and handed to every fragment the adapter creates.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Request code used when asking for the storage permission
     */
    private int permissionRequestCode;


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key defaults to true here, whereas a fresh start with no bundle falls back to
        // captionsEnabled in onCreate.
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97154_activity_title);

        // Read here as well as in onRestoreInstanceState because the adapter can build fragments,
        // which take captionState, before restore runs.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Pairs with unregisterReceiver in onDestroy; without it the receiver would outlive the
        // activity.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; on a screen with density 2.0 this
        // gives 32px.
        int pageMarginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMarginInPx);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            int index = -1;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // Only a real index moves the pager; false skips the page animation so the chosen
            // photo appears at once.
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // The same ad call is repeated in onDelayedAdLoad when the base class triggers a later
        // load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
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
        // Unregistered after super.onDestroy so the receiver registered in onCreate is released.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void setContentView() {
        // onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
        // this layout has to provide views of those types.
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97154_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart; any other style, including
        // already pinned ones, is returned unchanged.
        int option = super.getDetailOverridesResId();
        if (option == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            option = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (option == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedNoImage) {
            option = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedNoImage;
        }
        return option;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Removes the inflated items whose feature flag is off; share is not in the resource and
        // is added only when enabled.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Share always appears as a toolbar action with its own icon instead of sitting in the
            // overflow.
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // The permission check calls setAsWallpaper itself once access is granted, so
                // nothing else happens here.
                checkStoragePermission();
                return true;
            case R.id.captions:
                // Flips the shared state, animates the change on the visible page, then applies it
                // without animation to every other page still held in the weak map.
                captionState = !captionState;
                int currentPage = pager.getCurrentItem();
                updateFragmentCaptions(currentPage, captionState, true);
                // Positions never instantiated, or whose reference was cleared in destroyItem,
                // yield null and are skipped; such pages get captionState when getItem builds them
                // later.
                for (int page = 0; page < pagerAdapter.getCount(); ++page) {
                    WeakReference<Fragment> weakRef = pagerAdapter.fragments.get(page);
                    PhotoViewerFragment pf = weakRef != null ? (PhotoViewerFragment) weakRef.get() : null;
                    if (page != currentPage && pf != null) {
                        pf.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                // A null chooser means sharing is off or copying the asset failed; the tap is then
                // consumed without any feedback.
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are told apart by group id (1 wallpaper, 3 share) because both use item id 0;
        // onContextItemSelected switches on the group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPage = pager.getCurrentItem();

        // The group decides the action; group 2 is consumed without doing anything, and unknown
        // groups go to the superclass.
        if (currentPage != -1) {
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
                        Intent shareIntent = createShareChooser(currentPage);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    private void checkStoragePermission() {
        // Stored in the field so the rationale dialog's listener, which runs later, requests with
        // the same code that onRequestPermissionsResult matches.
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both dialog buttons, so it requests the permission only on
                // the positive button; cancel ends the flow quietly.
                showPermissionRationale(getString(net.mivorio.dev24266.app205691.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97154.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode
                            );
                        }
                    }
                });
            } else {
                // The system dialog reports its outcome to onRequestPermissionsResult under code
                // 2.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2
                );
            }
        } else {
            // The permission is already held, so the wallpaper flow starts straight away for the
            // visible page.
            setAsWallpaper(pager.getCurrentItem());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is interrupted, counts as a denial,
                // and nothing is shown to the user.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private Uri savePhotoToPictures(int position, boolean targetWallpaper) {
        Uri assetUri;
        String sourcePhotoFile = getPhotoAssetPath(position);
        Uri savedUri = null;
        if (sourcePhotoFile != "") {
            assetUri = Uri.parse(sourcePhotoFile);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension includes the dot, taken from the last dot, so "x.tar.jpg" gives
                // ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));

                if (targetWallpaper) {
                    // If set as wallpaper then default file name
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        extension = ".jpg";
                    }
                    fileName = "wallpaper";
                } else {
                    // Default file name
                    if (fileName == null || "".equals(fileName)) {
                        extension = ".jpg";
                        fileName = "image";
                    }
                }

                // Get the directory for the user's public pictures directory.
                File picturesDirectory = null;
                // From API 8 the platform's public Pictures directory is used; older builds build
                // the same path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    picturesDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!picturesDirectory.exists()) {
                    // Creates the subfolder and any missing parents the first time a photo is
                    // saved.
                    picturesDirectory.mkdirs();
                }

                String directory = picturesDirectory.getAbsolutePath();
                File destinationFile = null;
                if (directory != null) {
                    String destinationPhotoFile = buildUniqueFileUri(directory, fileName, extension);
                    if (destinationPhotoFile != null) {
                        savedUri = Uri.parse(destinationPhotoFile);
                        if (savedUri != null) {
                            destinationFile = new File(savedUri.getPath());
                        }
                    }
                }
                if (destinationFile != null) {
                    try {
                        // Copy file
                        AssetManager assetManager = getResources().getAssets();
                        // openFd works only on assets stored uncompressed in the package; any
                        // other asset throws here and lands in the catch below.
                        AssetFileDescriptor photoAssetFileDescriptor = assetManager.openFd(sourcePhotoFile);
                        copyAssetToFile(photoAssetFileDescriptor, destinationFile);

                        // Trigger media scanner
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri);
                        // Indexing the new file lets getMediaStoreUri find it by path and makes it
                        // appear in gallery apps.
                        sendBroadcast(scanFileIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written file and returns null so the caller reports
                        // failure instead of using a broken image.
                        destinationFile.delete();
                        savedUri = null;
                    }
                }
                return savedUri;
            }
        }
        return null;
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content URI; for _ID 42 that is EXTERNAL_CONTENT_URI with "/42" appended. When no row
     * matches but the file exists, it inserts a row holding only the path and returns the new URI.
     * Otherwise it returns null. The cursor is closed on every path.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri fileUri = null;
        // Try and fetch it from media store
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            // File not in media store
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            // Covers a file that the scanner broadcast has not indexed yet, so callers still get a
            // content URI.
            fileUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileUri;
    }


    /**
     * Builds a unique file name with the specified name and ending.
     *
     * @param name   The specific name. If the name is already in use, then a number is appended to the end of the name.
     * @param prefix the directory path
     * @param ending ending
     * @return A string with a URI to the unique file.
     */
    private static String buildUniqueFileUri(String prefix, String name, String ending) {
        // Tries name plus ending first, then numbers 1, 2, … after the name; if wallpaper.jpg and
        // wallpaper1.jpg exist, the result is wallpaper2.jpg.
        String fileName = name + ending;
        File file = new File(prefix, fileName);
        for (int i = 1; file.exists(); i++) {
            fileName = name + i + ending;
            file = new File(prefix, fileName);
        }
        return "file://" + prefix + File.separator + fileName;
    }

    /**
     * Out-of-range positions are ignored, which lets onPageScrolled pass position + 1 on the last
     * page. instantiateItem returns the fragment already known for that position or builds one,
     * and records it in the weak map.
     */
    private void updateFragmentCaptions(int position, boolean captionsOn, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsOn, animate);
            }
        }
    }

    /**
     * Copies in 8KB chunks until read returns -1. Closing the buffered output stream flushes its
     * last chunk, and an error there is rethrown so the caller deletes the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            for (int readBytes = inputStream.read(buffer); readBytes != -1; readBytes = inputStream.read(buffer)) {
                outputStream.write(buffer, 0, readBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The same listener is attached to both buttons, so it has to check which button was pressed.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Being an inner class lets it read and clear the activity's settingWallpaper; wallpaper
     * changes made elsewhere find the flag false and show nothing.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (settingWallpaper) {
                Toast toast = Toast.makeText(context, net.mivorio.dev24266.app205691.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                settingWallpaper = false;
            }
        }
    }

    /**
     * Copies the asset into the app's internal files directory under the current time in
     * milliseconds plus the source extension, then attaches a FileProvider content URI with a read
     * grant. Any exception returns null. The finally block closes both streams quietly, which also
     * covers the streams already closed on success.
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String shareFile = getPhotoAssetPath(index);
            if (shareFile != "") {
                String extension = shareFile.substring(shareFile.lastIndexOf("."));
                String shareFileName = System.currentTimeMillis() + extension;
                File cacheFile = new File(this.getFilesDir(), shareFileName);

                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    in = getAssets().open(shareFile);
                    byte[] buff = new byte[1024];
                    int read;

                    fos = new FileOutputStream(cacheFile);
                    // The loop ends when read returns -1 at the end of the asset.
                    while ((read = in.read(buff, 0, buff.length)) > 0) {
                        fos.write(buff, 0, read);
                    }
                    fos.close();
                    in.close();

                    // The authority is the package name plus ".provider"; getUriForFile resolves
                    // the file against the provider registered under that authority.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", cacheFile);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(fos);
                }

                return shareIntent;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled from share_using; returns null whenever
     * createShareIntent does.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent intent = createShareIntent(index);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps an index to an asset path under the gallery folder, so entry "p1.jpg" becomes
     * "Gallery97154/gallery_33/p1.jpg". An out-of-range index or an empty entry returns the
     * initial empty value, which the callers test for before using the path.
     */
    private String getPhotoAssetPath(int index) {
        String photoFileName = "";
        String photoFiles[] = getResources().getStringArray(R.array.Gallery97154_photo_files);
        if (index < 0 || index >= photoFiles.length || "".equals(photoFiles[index])) {
            return photoFileName;
        }
        photoFileName = "Gallery97154/gallery_33/" + photoFiles[index];
        return photoFileName;
    }

    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // From Gingerbread on, or when CompatHelper.isSetAsSupported() returns true, the "set
            // as" chooser path is used; otherwise the asset is streamed directly into
            // WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(index);
            } else {
                String wallpaper = getPhotoAssetPath(index);
                if (wallpaper != "") {
                    try {
                        // Set before setStream so that a wallpaper-changed broadcast arriving
                        // during the call finds the flag set and shows the success toast.
                        settingWallpaper = true;
                        InputStream in = getResources().getAssets().open(wallpaper);
                        try {
                            WallpaperManager aWallpaperManager = WallpaperManager.getInstance(this);
                            aWallpaperManager.setStream(in);
                        } finally {
                            in.close();
                        }
                        // Two events are tracked, the first labelled with the asset path and the
                        // second with a null label.
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", wallpaper);
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                    } catch (IOException e) {
                        settingWallpaper = false;
                        Toast toast = Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy named for wallpaper use, converts its file URI to a MediaStore content URI, and
     * opens an ACTION_ATTACH_DATA chooser with read and write grants. A failed save shows the
     * failure toast, while a null MediaStore URI ends the flow quietly. If no activity can handle
     * the chooser, CompatHelper's fallback is shown when available; otherwise the asset is set
     * directly, as in setAsWallpaper.
     */
    private void setPictureAs(int index) {
        if (wallpaperEnabled) {
            String setAsFile = getPhotoAssetPath(index);
            if (setAsFile != "") {
                // wallpaperEnabled is true here, since it was checked above, so the copy is saved
                // under the "wallpaper" name.
                Uri uri = savePhotoToPictures(index, wallpaperEnabled);
                if (uri == null) {
                    Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                uri = getMediaStoreUri(this, new File(uri.getPath()));
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen handler start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", setAsFile);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No "set as" handler available: set the wallpaper directly
                            try {
                                if (setAsFile != "") {
                                    try {
                                        // Mirrors the direct path in setAsWallpaper: the flag is
                                        // set first so the receiver can confirm, and it is reset
                                        // if the stream fails.
                                        settingWallpaper = true;
                                        InputStream in = getResources().getAssets().open(setAsFile);
                                        try {
                                            WallpaperManager aWallpaperManager = WallpaperManager.getInstance(this);
                                            aWallpaperManager.setStream(in);
                                        } finally {
                                            in.close();
                                        }
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", setAsFile);
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        settingWallpaper = false;
                                        Toast toast = Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } catch (NullPointerException ex2) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state; this
     * subclass also tracks the live fragment for each position so the activity can reach it.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keep the map from holding destroyed fragments in memory; destroyItem
         * clears them and instantiateItem replaces them.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Resources rc = getResources();
            if (rc != null) {
                // The three arrays are read on each call and indexed with the same position, so
                // titles and captions need at least as many entries as files, whose length is
                // getCount.
                String photoFiles[] = rc.getStringArray(R.array.Gallery97154_photo_files);
                String photoTitles[] = rc.getStringArray(R.array.Gallery97154_photo_titles);
                String photoCaptions[] = rc.getStringArray(R.array.Gallery97154_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String fileName = "Gallery97154/gallery_33/" + photoFiles[position];
                    // New pages take the current captionState, so pages built after a toggle
                    // already match it.
                    return PhotoViewerFragment.newInstance(fileName, photoTitles[position], photoCaptions[position], captionState, photoHelper);
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // Re-reads the resource array on every call; its length is the page count used by the
            // pager and the caption loops.
            return (getResources().getStringArray(R.array.Gallery97154_photo_files)).length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry stays but its reference is emptied, so later lookups for this position
            // find no fragment.
            WeakReference<Fragment> weakRef = fragments.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment the FragmentManager already holds or a new one
            // from getItem; either way the map is pointed at it.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;

                WeakReference<Fragment> weakRef;
                weakRef = fragments.get(position);
                if (weakRef != null) {
                    weakRef.clear();
                }
                weakRef = new WeakReference<Fragment>(fragment);
                fragments.put(position, weakRef);
            }
            return obj;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping, the current page and the next one are both partly visible, so both are
        // updated without animation.
        updateFragmentCaptions(position, captionState, false);
        updateFragmentCaptions(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page's captions are updated.
        pager.activeView = null;
        updateFragmentCaptions(position, captionState, false);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionState);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
