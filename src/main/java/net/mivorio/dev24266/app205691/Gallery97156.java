/*
 * Shows the photos listed in a string-array resource as swipeable pages of bundled assets, and
 * lets the user share the current photo or use it as wallpaper. The inner pager adapter builds one
 * viewer fragment per array entry and keeps weak references to the live ones, so page-change
 * callbacks and the captions menu item can push the shared captionsShown state to them. A
 * wallpaper request goes through ensureStoragePermission to setAsWallpaper, which either streams
 * the asset into WallpaperManager or saves a copy and offers an "attach data" chooser. The
 * wallpaperSetPending flag links that work to a receiver, registered in onCreate and unregistered
 * in onDestroy, that turns the next wallpaper-changed broadcast into a success toast.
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
import android.support.v4.content.ContextCompat;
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

public class Gallery97156 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance; only isParentReachable uses it.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    int selectedIndex = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Assigned 2 in ensureStoragePermission so the rationale dialog's request uses the same code
     * that onRequestPermissionsResult handles in its case 2.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate jumps to the "index_position" extra; it starts false.
     */
    private boolean hasIndexExtra = false;
    /**
     * While false, the wallpaper menu entries are removed or not added, and setAsWallpaper and
     * setAsPicture do nothing.
     */
    private boolean wallpaperEnabled = false;
    /**
     * While false, no share menu entries are added, and createShareIntent and createShareChooser
     * return null.
     */
    private boolean shareEnabled = false;
    /**
     * Serves both as the caption state on a fresh launch and as the switch that keeps the captions
     * toggle in the options menu.
     */
    private boolean captionsDefault = false;
    /**
     * Built when the field is initialised, but it only receives broadcasts between
     * registerReceiver in onCreate and unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before the wallpaper stream is written and cleared on an IOException or by the
     * receiver once it shows its toast, so that only a change this screen started is reported.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Field initialisers run in declaration order, so this reads captionsDefault after it is set;
     * onCreate then overwrites it.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Filled in onCreate and handed to every fragment that getItem creates, so it must be set
     * before the adapter is attached.
     */
    private PhotoHelper photoHelper = null;

    private Uri saveImage(int position, boolean renameAsWallpaper) {
        Uri photoUri = null;
        File photoFile = null;
        String assetUrl = getPhotoPath(position);
        if (assetUrl != "") {
            Uri assetUri = Uri.parse(assetUrl);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // Keeps the dot and everything after the last one, so "a.b.jpg" gives ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                // A wallpaper copy keeps only the extension and replaces the base name with
                // "wallpaper"; uniqueFileUrl then adds a number if needed.
                if (renameAsWallpaper) {
                    if ((fileName == null) || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if ((fileName == null) || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                File destinationPath;
                // API 8 and later ask the platform for the public Pictures directory; older builds
                // put together the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationPath = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    destinationPath = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // Make sure the path directory exists.
                if (!destinationPath.exists()) {
                    // If the directory can't be made, the FileOutputStream in copyAsset throws and
                    // the catch below returns null.
                    destinationPath.mkdirs();
                }
                String urlString = destinationPath.getAbsolutePath();
                if (urlString != null) {
                    urlString = uniqueFileUrl(urlString, fileName, extension);
                }
                if (urlString != null) {
                    photoUri = Uri.parse(urlString);
                    if (photoUri != null) {
                        photoFile = new File(photoUri.getPath());
                    }
                }
                if (photoFile != null) {
                    try {
                        // openFd throws an IOException for an asset it can't open as a file
                        // descriptor, and that lands in the catch below like any copy failure.
                        copyAsset(getResources().getAssets().openFd(assetUrl), photoFile);
                        // Asks the media scanner to index the new file so that findMediaUri can
                        // find a row for it.
                        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                        sendBroadcast(mediaScannerIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        photoFile.delete();
                        return null;
                    }
                }
                // Null is returned when the copy throws, after the partly written file is
                // deleted, so a missing or partial file is never offered.
                return photoUri;
            }
        }
        return null;
    }

    /**
     * Turns a file path into a MediaStore image content Uri. An existing row whose DATA column
     * equals the path gives EXTERNAL_CONTENT_URI plus its _ID. With no row but an existing file, a
     * row holding only DATA is inserted and its Uri returned. Otherwise the result is null. The
     * cursor is closed in finally on every return path.
     */
    private static Uri findMediaUri(Context ctx, File file) {
        String filePath = file.getAbsolutePath();
        ContentResolver cr = ctx.getContentResolver();
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = cr.query(mediaUri,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String uniqueFileUrl(String destinationPath, String fileName, String extension) {
        int attempt = 0;
        String tempFileName = fileName + extension;
        File tempFile = new File(destinationPath, tempFileName);
        while (tempFile.exists()) {
            attempt++;
            tempFileName = fileName + attempt + extension;
            tempFile = new File(destinationPath, tempFileName);
        }
        return ("file://" + destinationPath + File.separator + tempFileName);
    }

    /**
     * When the write permission is already held, this goes straight to setAsWallpaper for the
     * current page. Otherwise it requests the permission, after a rationale dialog if the platform
     * asks for one, and the flow goes on in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(Gallery97156.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery97156.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener is attached to both dialog buttons; only the positive button
                // requests the permission, and cancel just dismisses the dialog.
                DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery97156.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), onClickListener);
            }
            else {
                // The literal 2 matches the request code handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Gallery97156.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else
            setAsWallpaper(viewPager.getCurrentItem());
    }

    /**
     * instantiateItem returns the fragment already attached at that position, or has the adapter
     * create one through getItem. The bounds check matters because onPageScrolled passes position
     * + 1, which is past the end on the last page.
     */
    private void updateFragment(int index, boolean captionsShown, boolean smooth) {
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsShown, smooth);
            }
        }
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1. Errors are logged and rethrown so
     * that saveImage can delete the partial file. Both streams are closed in finally whether or
     * not the copy succeeded.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int readCount ;
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            while ((readCount = in.read(buffer)) != -1) {
                out.write(buffer, 0, readCount);
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * An empty grantResults array, as when the request is interrupted, does nothing. A grant
     * resumes the wallpaper flow for whichever page is current when the result arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // File save permission request
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsWallpaper(viewPager.getCurrentItem());
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One listener serves both buttons, so the listener's switch on the button id decides what
     * each click does.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Updates both the page being left and the page coming in, so both halves seen during a swipe
     * show the current caption state, without animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        // Also covers pages selected without scrolling, such as a setCurrentItem jump.
        updateFragment(position, captionsShown, false);
    }

    /**
     * Copies the asset into the app's private files directory, named by the current millisecond
     * time plus the asset's extension. It wraps that file in a provider content Uri with a read
     * grant in an ACTION_SEND intent. Null comes back when sharing is off, the path is empty or
     * any exception occurs during the copy or the Uri lookup.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String assetUrl = getPhotoPath(position);
            if (assetUrl != "") {

                String extension = assetUrl.substring(assetUrl.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;

                File file = new File(getFilesDir(), filename);

                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = getAssets().open(assetUrl);
                    byte[] buf = new byte[1024];
                    int len;
                    outputStream = new FileOutputStream(file);
                    // Reads in chunks of up to 1024 bytes until read returns 0 or less.
                    while ((len = inputStream.read(buf, 0, 1024)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                    outputStream.close();
                    inputStream.close();

                    Uri outputFileUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
                } catch (Exception ex) {
                    shareIntent = null;
                } finally {
                    // The streams were already closed on success; these quiet closes cover the
                    // path where an exception skipped those close calls.
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(outputStream);
                }
            } else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    /**
     * Wraps the share intent in a system chooser. Callers must check for null, which means sharing
     * is off or the copy failed.
     */
    private Intent createShareChooser(int position) {
        Intent shareChooser = null;
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareChooser;
    }

    /**
     * Maps a page position to an asset path through the photo_files array. For example, an entry
     * "c.jpg" gives "Gallery97156/gallery_35/c.jpg". An out-of-range position or an empty entry
     * gives "".
     */
    private String getPhotoPath(int position) {
        String photoPath = "";
        String[] files = getResources().getStringArray(R.array.Gallery97156_photo_files);
        boolean validIndex = ((position >= 0) && (position < files.length));
        if (validIndex) {
            String filename = files[position];
            if (!"".equals(filename)) {
                photoPath = "Gallery97156/gallery_35/" + filename;
            }
        }
        return photoPath;
    }

    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // The direct WallpaperManager path is taken only below API 9 when CompatHelper reports
            // no set-as support; every other case goes through setAsPicture.
            final boolean legacySetAsMethod = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !CompatHelper.isSetAsSupported();

            if (legacySetAsMethod) {
                String assetUrl = getPhotoPath(position);
                if (assetUrl != "") {
                    try {
                        // Set before the write so that the wallpaper-changed broadcast it causes
                        // finds the flag raised.
                        wallpaperSetPending = true;
                        InputStream inputStream = getResources().getAssets().open(assetUrl);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        // The returned title is not used.
                        getActivityTitleForAnalytics();
                        String eventAction = "Set as wallpaper";
                        // Logs the event twice, once labelled with the asset path and once with no
                        // label.
                        AnalyticsTracker.trackEvent("Photo", eventAction, assetUrl);
                        AnalyticsTracker.trackEvent("Photo", eventAction, null);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsPicture(position);
            }
        }
    }

    /**
     * Saves a copy, resolves it to a media content Uri and offers an ACTION_ATTACH_DATA chooser
     * with read and write grants. If no activity handles the chooser, it uses CompatHelper's
     * fallback or writes the wallpaper directly as the legacy path does. When the save fails it
     * returns quietly, since saveImage has already cleaned up.
     */
    private void setAsPicture(int position) {
        if (wallpaperEnabled) {
            String assetUrl = getPhotoPath(position);
            if (assetUrl != "") {
                // wallpaperEnabled is true inside this branch, so the copy is always named
                // "wallpaper" plus the asset's extension.
                Uri photoUri = saveImage(position, wallpaperEnabled);
                if (photoUri == null) {
                    return;
                }
                File photoFile = new File(photoUri.getPath());
                Uri contentUri = findMediaUri(this, photoFile);
                if (contentUri != null) {
                    Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAs.setDataAndType(contentUri, "image/*");
                    // The type is given both in the intent data and as a "mimeType" extra.
                    setAs.putExtra("mimeType", "image/*");
                    setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(setAs, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen set-as activity run in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    String eventAction = "Set picture as";
                    AnalyticsTracker.trackEvent("Photo", eventAction, assetUrl);
                    AnalyticsTracker.trackEvent("Photo", eventAction, null);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(Gallery97156.this);
                        } else {
                            // No activity can handle the chooser, set the wallpaper directly
                            try {
                                try {
                                    wallpaperSetPending = true;
                                    InputStream inputStream = getResources().getAssets().open(assetUrl);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetUrl);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException e) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } catch (NullPointerException e) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Gallery97156_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Photo");
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart; any other style id is returned
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
            resId = R.style.DetailOverrides_PinnedNoImage;
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activities that count as parents of this screen come from a string-array resource.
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
     * The group ids match onCreateContextMenu: 1 starts the wallpaper flow and 3 shares the
     * current page. Group 2 is consumed with no action, and any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int currentPosition = viewPager.getCurrentItem();
        if (currentPosition != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    break;
                }
                case 2:
                    break;
                case 3: {
                    if (shareEnabled) {
                        Intent shareChooser = createShareChooser(currentPosition);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    break;
                }
                default:
                    // Returning from here skips the "return true" below, so unknown groups stay
                    // unhandled by this class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97156_activity_title);

        // A saved state without the key shows captions; a fresh launch uses captionsDefault.
        captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for every wallpaper change, but the receiver only reacts while
        // wallpaperSetPending is set.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 that is 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);
        // Reads the starting page from the "index_position" extra; a missing extra or -1 leaves
        // the pager on page 0, with no scroll animation.
        if (hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                final boolean smoothScroll = false;
                viewPager.setCurrentItem(index, smoothScroll);
            }
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad placement is reloaded in onDelayedAdLoad.
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // These group ids are what onContextItemSelected switches on; item ids are all 0, so
            // only the group tells entries apart.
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
            // The captions toggle stays in the menu only when captions are on by default.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code with R.id.share, so it reaches the R.id.share case
            // in onOptionsItemSelected.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.set_as_wallpaper: {
                ensureStoragePermission();
                return true;
            }
            case R.id.share: {
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            }
            case R.id.captions: {
                // The new state is stored before any fragment is touched, so pages that getItem
                // builds later start with it too.
                captionsShown = !captionsShown;

                int currentItem = viewPager.getCurrentItem();
                // Only the visible page animates the change.
                updateFragment(currentItem, captionsShown, true);

                // Other live pages are updated through the adapter's weak references. Entries
                // cleared by destroyItem give null and are skipped, and the current page is
                // skipped because it was already updated above.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment registered = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        registered = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) registered;
                    if ((i != currentItem) && (fragment != null)) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        if (bundle != null) {
            // Uses the same key and default as onCreate, so after a restore both reads agree.
            captionsShown = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written under the key that onCreate and onRestoreInstanceState read.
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Sizes the pager by the photo_files array and creates a viewer fragment per position. It also
     * keeps a position-to-weak-reference map of the fragments it has handed out, so the activity
     * can reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but its map entry stays, so later lookups find a reference
            // whose get() returns null.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public int getCount() {
            // Read from resources on every call, so it always matches the array that getPhotoPath
            // uses.
            return getResources().getStringArray(R.array.Gallery97156_photo_files).length;
        }

        /**
         * Builds the fragment from the same index in the files, titles and captions arrays, so
         * titles and captions need an entry for every index in files. It passes the current
         * captionsShown so that a newly created page matches the others.
         */
        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            String assetUrl = null;
            String photoTitle = null;
            String photoCaption = null;
            Fragment fragment = null;
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery97156_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97156_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97156_photo_captions);

                if ((files != null) && (titles != null) && (captions != null)) {
                    String filename = files[position];
                    assetUrl = "Gallery97156/gallery_35/" + filename;
                    photoTitle = titles[position];
                    photoCaption = captions[position];

                    fragment = PhotoViewerFragment.newInstance(assetUrl, photoTitle, photoCaption, captionsShown, photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment at this position or one newly built
            // through getItem; either way the stored reference is replaced so the map points to
            // the current one.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

    /**
     * Shows a success toast only when this screen started the wallpaper change, then clears the
     * flag so that later changes made elsewhere stay silent.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() { }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

}
