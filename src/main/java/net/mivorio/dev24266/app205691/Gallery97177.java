/*
 * Shows a swipeable gallery of bundled asset images, with one PhotoViewerFragment per page built
 * from three parallel string arrays of file names, titles and captions. The pager adapter keeps
 * weak references to the fragments it creates, so the activity can switch captions on pages still
 * in memory. The pager's scroll and selection callbacks push the current caption setting onto the
 * visible pages. Sharing copies an asset into private files and exposes it through a provider URI.
 * Setting a wallpaper first checks storage write permission, then copies the asset into a public
 * pictures folder, registers it with the media store and offers an attach-data chooser, falling
 * back to WallpaperManager. A wallpaper-change receiver reports success only while a direct set is
 * pending, and the caption toggle survives recreation through the saved-instance bundle.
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

/**
 * The activity is its own page-change listener. The storage permission request uses code 2 in both
 * ensureStoragePermission and onRequestPermissionsResult, so the two must stay in step.
 */
public class Gallery97177 extends MivorioActivity implements
        ViewPager.OnPageChangeListener {

    /**
     * A single static helper is shared by every instance of this activity and is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The same receiver object must be passed to unregisterReceiver in onDestroy that was
     * registered in onCreate, so it is created once per instance and kept final.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Both the pager and its adapter are assigned in onCreate, and every menu handler reads
     * photoPager.getCurrentItem(), so none of them can run before onCreate.
     */
    PhotoViewPager photoPager;
    PhotoPagerAdapter pagerAdapter;

    int pendingPosition = -1;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean restoreIndexFromIntent = false;
    /**
     * These three flags gate features: when one is false its menu entries are removed or never
     * added, and the matching action methods return without doing anything.
     */
    private boolean wallpaperAllowed = false;
    private boolean shareAllowed = false;
    private boolean captionsAvailable = false;
    /**
     * Set just before a direct WallpaperManager write. It is cleared either on IOException or by
     * WallpaperChangeReceiver after the success toast, so wallpaper changes made by other apps
     * show no toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * This field initializer only copies captionsAvailable at construction; onCreate replaces the
     * value from saved state or from captionsAvailable again.
     */
    private boolean captionsShown = captionsAvailable;

    /**
     * Must equal the case 2 in onRequestPermissionsResult, or a granted permission would never
     * continue into setAsWallpaper.
     */
    private int permissionRequestCode;

    /**
     * Obtained in onCreate and handed to each fragment the adapter creates in getItem.
     */
    private PhotoHelper photoHelper = null;

    private Uri saveToPicturesFolder(int index, boolean
            isWallpaper) {

        String assetPath = getPhotoAssetPath(index);
        Uri savedUri = null;
        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // ext keeps the dot: a last path segment of "a.png" gives ".png".
                String ext = filename.substring(filename.lastIndexOf("."));

                // In the wallpaper branch only the extension of the asset survives, for example
                // "a.png" becomes filename "wallpaper" and ext ".png".
                if (isWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        ext = ".jpg";
                    }
                }

                File folder = null;
                // From FROYO on, the standard public Pictures directory is used; older releases
                // get the same layout built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator
                            + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // The mkdirs result is not checked; if the folder is missing, the FileOutputStream
                // in copyAssetToFile throws, and the catch below turns that into a null return.
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                String targetPath = folder.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = buildUniqueFilePath(targetPath, filename, ext);
                }
                File file = null;
                if (targetPath != null) {
                    savedUri = Uri.parse(targetPath);
                    if (savedUri != null) {
                        file = new File(savedUri.getPath());
                    }
                }
                if (file != null) {
                    AssetFileDescriptor afd = null;
                    try {
                        // AssetManager.openFd throws for assets stored compressed in the package,
                        // which also ends in the catch and a null result.
                        afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, file);
                        // The scan request lets the media store and gallery apps index the new
                        // file; getMediaStoreUri does not rely on this having finished.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The Uri is cleared so callers treat the save as failed even if a partial
                        // file was left behind.
                        savedUri = null;
                    }
                }
            }
        }
        return savedUri;
    }

    /**
     * Returns a content Uri for the image at file's path. If a media store row already has that
     * DATA path, it reuses the row's _ID, so _ID 42 gives EXTERNAL_CONTENT_URI + "/42". If no row
     * matches but the file exists, it inserts a row holding only the path and returns the new Uri.
     * Otherwise it returns null. The insert branch covers a scan broadcast that has not yet been
     * processed.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri res = null;
        String path = file.getAbsolutePath();

        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            res = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        } else if (file.exists()) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            res = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }

        return res;
    }

    private static String buildUniqueFilePath(String pictureFolder, String filename, String ext) {
        String newFilename = filename;
        newFilename += ext;
        File file = new File(pictureFolder, newFilename);

        int i = 0;
        while (file.exists()) {
            i++;
            newFilename = filename;
            newFilename += i;
            newFilename += ext;
            file = new File(pictureFolder, newFilename);
        }

        return "file://" + pictureFolder + File.separator + newFilename;
    }

    /**
     * When the permission is already held, it goes straight to setAsWallpaper for the current
     * page. Otherwise it requests the permission, after a rationale dialog when the system asks
     * for one. The grant arrives in onRequestPermissionsResult, which continues with whatever page
     * is current at that time.
     */
    private void ensureStoragePermission() {

        permissionRequestCode = 2;
        final String requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Check to see if we have the permission already
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                requestPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show a permission request rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    requestPermission)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // OK and Cancel share this listener, so only the positive button
                                // leads to a request; Cancel just closes the dialog.
                                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery97177.this,
                                            new String[]{requestPermission},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {

                // Request the permission to write external storage
                ActivityCompat.requestPermissions(this,
                        new String[]{requestPermission},
                        2);
            }
        } else {
            // Uses the page shown right now, not the page that was showing when the menu opened.
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * The bounds check lets callers pass position + 1 on the last page without effect.
     * instantiateItem returns the fragment the adapter already holds for position, and it also
     * refreshes the weak reference in fragmentRefs.
     */
    private void refreshPhotoFragment(int position, boolean showCaption, boolean reloadDetails) {

        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
            if (fragment != null) {
                // reloadDetails is true only from the caption toggle in onOptionsItemSelected; the
                // scroll callbacks pass false because they fire many times per swipe.
                fragment.setCaptionVisible(showCaption, reloadDetails);
            }
        }
    }

    /**
     * Streams the asset in 8 KB chunks into outFile. Copy and close errors are printed and
     * rethrown, so saveToPicturesFolder can report failure as a null Uri.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile)
            throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte buffer[] = new byte[8192];
            inputStream = new BufferedInputStream(afd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));

            int read;
            // read returns -1 at end of stream, and only the bytes actually read are written, so a
            // final 100-byte chunk writes 100 bytes, not 8192.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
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
     * Both buttons get the same listener, so the listener itself must tell them apart by button
     * id.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener) {

        // Show message in alert dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * Copies the asset into getFilesDir() under a millisecond timestamp name with the asset's
     * extension, such as "12345.png". It returns a SEND intent carrying a provider content Uri for
     * that file. Any exception during the copy or the Uri lookup gives null, and each copy creates
     * a new file.
     */
    private Intent createShareIntent(int index) {
        if (shareAllowed) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {

                // Get the asset file extension (e.g. .jpg, .png, etc.)
                String ext = assetPath.substring(assetPath.lastIndexOf("."));

                // Use the current time as the file name (excluding extension)
                String filename = String.valueOf(System.currentTimeMillis());

                // Build the new asset file name (with original extension)
                filename += ext;

                // Create a file for the asset in the app's private files directory
                File file = new File(getFilesDir(), filename);

                // Copy asset to file
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = getAssets().open(assetPath);
                    byte[] data = new byte[1024];
                    fos = new FileOutputStream(file);

                    int count;
                    // The loop ends when read returns 0 or -1; each write uses only the count just
                    // read.
                    while ((count = is.read(data, 0, 1024)) > 0) {
                        fos.write(data, 0, count);
                    }

                    // The explicit closes flush the file before the provider Uri is built; the
                    // quiet closes in finally cover the exception paths.
                    fos.close();
                    is.close();

                    // Get a content URI for the file through the app's provider
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", file);

                    // Add the URI of the extra stream
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                    return shareIntent;
                } catch (Exception e) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(fos);
                    PhotoHelper.closeQuietly(is);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when sharing is off or createShareIntent failed, and both callers check for
     * null before startActivity.
     */
    private Intent createShareChooser(int index) {
        if (shareAllowed) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * In the middle of a swipe the pages at position and position + 1 are both on screen, so both
     * get the current caption state.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshPhotoFragment(position, captionsShown, false);
        refreshPhotoFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears activeView on photoPager before refreshing the page at position.
        photoPager.activeView = null;

        // activeView is cleared before the refresh so the pager does not keep pointing at the
        // previous page's view.
        refreshPhotoFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each of the two unpinned detail styles for its pinned counterpart; any other style id
     * passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the menu item's group id. The save group is consumed without action, and
     * unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = photoPager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_WALLPAPER:
                    if (wallpaperAllowed) {
                        ensureStoragePermission();
                    }
                    break;
                // Consuming the save group returns true, so the superclass never sees it.
                case CONTEXT_MENU_GROUP_SAVE:
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = createShareChooser(index);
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

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97177_activity_title);

        // Init state
        if (savedInstanceState != null) {
            // A bundle without the key shows captions, because the default is true.
            captionsShown = savedInstanceState.getBoolean(STATE_CAPTION_DISPLAY, true);
        } else {
            // On a fresh start captions follow captionsAvailable. This must run before the adapter
            // exists, because getItem reads captionsShown when it builds each fragment.
            captionsShown = captionsAvailable;
        }

        photoHelper = PhotoHelper.getInstance(this);

        // Subscribe to wallpaper changes so that we can notify the user when the change completes
        final IntentFilter filter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter =
                new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp is converted to pixels for the gap between pages; on a screen with density 2.0
        // that is 32 px.
        photoPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        photoPager.setAdapter(pagerAdapter);
        // The activity itself receives the pager's callbacks onPageScrolled, onPageSelected and
        // onPageScrollStateChanged.
        photoPager.setOnPageChangeListener(this);

        // A missing extra or a missing key gives -1 and leaves the pager on page 0. setCurrentItem
        // with false jumps to the page without animation.
        if (restoreIndexFromIntent) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                photoPager.setCurrentItem(index, false);
            }
        }

        // Initialize the ad layout and load the ads
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again in onDelayedAdLoad, into the same layout.
        AdLoader.loadAd(this, contentAdLayout,
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only enabled features get entries, and each uses its group id so onContextItemSelected
        // can dispatch by group.
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperAllowed) {
            menu.add(CONTEXT_MENU_GROUP_WALLPAPER,
                    0,
                    0,
                    R.string.photo_context_menu_wallpaper);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE,
                    0,
                    0,
                    R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the menu, strips the disabled entries, and when sharing is on adds a share item
     * with id R.id.share. That item is always shown in the action bar and handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Remove options not enabled
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add share button to the action bar
        if (shareAllowed) {
            MenuItem share = menu.add(Menu.NONE,
                    R.id.share,
                    Menu.NONE,
                    R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The superclass result is returned so its own menu handling still applies.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout,
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here balances the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // Flips the caption state and refreshes the current page with reload true. Every
                // other fragment still held by the adapter is updated without reload. Pages whose
                // weak reference was cleared by destroyItem or by the garbage collector are
                // skipped, and they pick up the new state from getItem when they are recreated.
                captionsShown = !captionsShown;
                final int index = photoPager.getCurrentItem();
                refreshPhotoFragment(index, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Only update fragments that are still held by the adapter
                    Fragment held = null;
                    WeakReference<Fragment> holder = pagerAdapter.fragmentRefs.get(i);
                    if (holder != null) {
                        held = holder.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) held;
                    if (i != index && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Goes through the permission check first, and setAsWallpaper then checks
                // wallpaperAllowed.
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareChooser(photoPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 2:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial, and nothing happens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(photoPager.getCurrentItem());
                }
                break;
            default:
                // Other request codes go to the superclass, which may have issued them.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before super so the flag is in place while the superclass restores its state; a
            // missing key defaults to true.
            captionsShown = savedInstanceState.getBoolean(STATE_CAPTION_DISPLAY, true);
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
            // This is the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean(STATE_CAPTION_DISPLAY, captionsShown);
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
     * Builds the asset path for a page under a fixed folder. It returns "" for a negative or
     * out-of-range position or an empty array entry, so index 3 of a three-item array gives "".
     * getItem builds the same prefix inline, so the two must stay in step.
     */
    private String getPhotoAssetPath(int position) {
        String[] files =
                getResources().getStringArray(R.array.Gallery97177_photo_files);
        if (position >= 0 && position < files.length 
            && !"".equals(files[position])) {
            return "Gallery97177/gallery_" + "56" + "/" + files[position];
        }
        return "";
    }

    /**
     * From GINGERBREAD on, or when CompatHelper reports support, the work goes to setPictureAs and
     * the chooser. Otherwise the asset is streamed straight into WallpaperManager.
     * wallpaperSetPending is set before that write, so the change broadcast can confirm success.
     * An IOException clears the flag and shows a failure toast instead.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperAllowed) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // The stream is closed even when setStream throws, and the IOException
                            // still reaches the outer catch.
                            PhotoHelper.closeQuietly(is);
                        }

                        // Tracking for setting as wallpaper
                        getActivityTitleForAnalytics();
                        // Two events are sent: one labelled with the asset path and one without a
                        // label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsTracker
                                .trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a wallpaper copy and resolves its media store Uri, then offers an ATTACH_DATA chooser
     * with read and write grants. If the save or the Uri lookup fails, nothing happens and no
     * message is shown. If no activity can take the chooser, it uses the CompatHelper fallback or
     * else sets the wallpaper directly, as setAsWallpaper does.
     */
    private void setPictureAs(final int position) {
        if (wallpaperAllowed) {

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {

                Uri savedUri = saveToPicturesFolder(position, true);
                Uri uri = savedUri != null ? getMediaStoreUri(this, new File(savedUri.getPath())) : null;
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    // The MIME type is passed both through setDataAndType and as a "mimeType"
                    // extra, for receivers that read either one.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Tracking for setting picture as
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // The direct write happens only when CompatHelper offers no wallpaper
                        // fallback screen.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No activity can handle the chooser, so set the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        // As in setAsWallpaper, the flag is raised before the
                                        // write so WallpaperChangeReceiver shows the success
                                        // toast.
                                        wallpaperSetPending = true;
                                        InputStream is = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            PhotoHelper.closeQuietly(is);
                                        }

                                        // Tracking for setting as wallpaper
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        AnalyticsTracker
                                                .trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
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

    /**
     * These are menu group ids, matched in onContextItemSelected, so each value must be distinct.
     */
    private static final int CONTEXT_MENU_GROUP_WALLPAPER = 1;
    private static final int CONTEXT_MENU_GROUP_SAVE = 2;
    private static final int CONTEXT_MENU_GROUP_SHARE = 3;

    /**
     * The bundle key for the caption toggle, written in onSaveInstanceState and read in both
     * restore paths.
     */
    private static final String STATE_CAPTION_DISPLAY = "CaptionState";

    /**
     * As an inner class it reads and clears the activity's wallpaperSetPending, so only a
     * wallpaper change this activity wrote directly produces the success toast.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter drops off-screen fragments and rebuilds them through getItem.
     * fragmentRefs lets the activity reach the fragments that currently exist without keeping them
     * alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The map is keyed by page position. Entries are cleared but never removed, so a holder
         * may be present while its get() returns null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the reference is cleared; the map entry stays until instantiateItem replaces
            // it.
            super.destroyItem(container, position, object);

            // Clear the weak reference in the collection
            WeakReference<Fragment> holder = fragmentRefs.get(position);
            if (holder != null) {
                holder.clear();
            }
        }

        @Override
        public int getCount() {
            // The file array sets the page count. The title and caption arrays must be at least as
            // long, because getItem indexes all three with the same position.
            Resources res = getResources();
            String[] files =
                    res.getStringArray(R.array.Gallery97177_photo_files);
            return files.length;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery97177_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery97177_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery97177_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // captionsShown is read at creation time, so a rebuilt page shows the latest
                    // toggle state.
                    fragment = PhotoViewerFragment.newInstance("Gallery97177/gallery_56/" +
                                    files[position],
                            titles[position],
                            captions[position],
                            captionsShown,
                            photoHelper);
                }
            }
            return fragment;
        }

        /**
         * The superclass returns the fragment it still holds for position, or calls getItem to
         * build one. In either case the stale weak reference is cleared and replaced with one to
         * the returned fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment =
                        (PhotoViewerFragment) object;

                // Maintain a weak reference so that the GC can free up as it sees fit.
                WeakReference<Fragment> holder = fragmentRefs.get(position);
                if (holder != null) {
                    holder.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(
                        fragment));
            }
            return object;
        }
    }
}
