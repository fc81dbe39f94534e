/*
 * Shows the bundled asset photos in a swipeable pager with titles and captions, and lets the user
 * toggle captions, share the current photo or set it as wallpaper. PhotoPagerAdapter builds a
 * fragment per position of the photo file array and keeps weak references so that caption changes
 * can reach pages that are still alive. Setting a wallpaper first passes through the storage
 * permission check, then either streams the asset into WallpaperManager or exports it to public
 * Pictures, registers it with MediaStore and offers an ATTACH_DATA chooser. Sharing copies the
 * asset into private storage and sends it as a content URI. The captionsVisible flag is shared by
 * the menu handlers, page listener and adapter, and awaitingWallpaperChange is shared with the
 * broadcast receiver.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery97159 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int pendingIndex = -1;
    /**
     * Only when true does onCreate read the "index_position" extra and jump to that page.
     */
    private boolean hasStartIndex = false;
    /**
     * Gates the wallpaper menu items, the context menu entry and both wallpaper paths; when false
     * those actions do nothing.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before this activity changes the wallpaper, so the receiver can tell its own change
     * apart from any other WALLPAPER_CHANGED broadcast.
     */
    private boolean awaitingWallpaperChange = false;
    /**
     * One caption state applies to every page; it is saved under "CaptionState" and read back in
     * onCreate and onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Assigned in onCreate and handed to every fragment that getItem creates, so the adapter must
     * not build pages before onCreate runs.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Copies the asset at itemPosition into a folder under the public Pictures directory, using a
     * name no existing file has. Returns null when the position has no path, the path does not
     * parse or the copy fails; a partly written file is then deleted.
     */
    private Uri exportPhoto(int itemPosition, boolean isWallpaper) {
        File outFile = null;
        // Stays null on every failed branch, and a null result tells setAsPicture to stop.
        Uri uri = null;
        String photoPath = getPhotoPath(itemPosition);
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String lastPathSegment = photoUri.getLastPathSegment();
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // For a wallpaper the file name becomes "wallpaper" and only the extension is
                // kept, so asset "a.png" is exported as wallpaper.png, or as wallpaper1.png if
                // that name is taken.
                if (isWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                File directory;
                // Both branches resolve to the same subfolder of the Pictures directory; older
                // platforms have no public-directory call, so the path is built by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // mkdirs also creates missing parent folders; its result is not checked, and a
                // failure shows up later as an IOException during the copy.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFilePath(absolutePath, lastPathSegment, extension);
                }
                if (absolutePath != null) {
                    uri = Uri.parse(absolutePath);
                    if (uri != null) {
                        outFile = new File(uri.getPath());
                    }
                }
                if (outFile != null) {
                    try {
                        // openFd gives a descriptor for the asset's byte range, and
                        // copyAssetToFile streams exactly that range into the new file.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), outFile);
                        // The media scanner broadcast makes the new image visible to gallery apps
                        // and to the MediaStore query that follows.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Deletes the partly written file, so a failed export leaves nothing in
                        // Pictures.
                        outFile.delete();
                        return null;
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Looks up the MediaStore row whose _data column equals the file's absolute path and returns
     * its content URI, for example id 42 gives the images URI with /42 appended. With no row it
     * inserts one when the file exists, otherwise it returns null. The cursor is closed in the
     * finally block, even on the early return.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        return null;
    }

    private static String uniqueFilePath(String dir, String baseName, String extension) {
        int i = 0;
        String fileName = baseName + extension;
        File file = new File(dir, fileName);
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(dir, fileName);
        }
        return "file://" + dir + File.separator + fileName;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery97159_activity_title);
        // A saved state wins over the default and falls back to visible when the key is missing.
        if (bundle != null) {
            captionsVisible = bundle.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }
        this.photoHelper = PhotoHelper.getInstance(this);
        // Must be paired with the unregisterReceiver in onDestroy, or the receiver would outlive
        // the activity.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The unit is density-independent pixels, so the gap between pages is 16dp. At a display
        // density of 2.0 that is 32 px.
        this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        // The activity itself handles paging events, and those refresh caption state on the pages
        // that come into view.
        this.viewPager.setOnPageChangeListener(this);
        if (this.hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            int startIndex = -1;
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                this.viewPager.setCurrentItem(startIndex, false);
            }
        }
        // The same ad call is repeated in onDelayedAdLoad for loads that are deferred.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Below Gingerbread, with no set-as support reported by CompatHelper, the asset is streamed
     * straight into WallpaperManager. Every other case goes through setAsPicture, which hands the
     * exported file to another app.
     */
    private void setAsWallpaper(int itemPosition) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String photoPath = getPhotoPath(itemPosition);
                if (photoPath != "") {
                    try {
                        // Set before setStream, because the WALLPAPER_CHANGED broadcast may arrive
                        // while the call is still running; the IOException path resets it so no
                        // success toast appears.
                        this.awaitingWallpaperChange = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        // Two events are sent, one carrying the asset path and one with no label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        this.awaitingWallpaperChange = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsPicture(itemPosition);
            }
        }
    }

    /**
     * Exports the asset, resolves a MediaStore content URI for it and offers an ATTACH_DATA
     * chooser so another app can set it. If nothing can handle the chooser, it falls back first to
     * CompatHelper's screen and then to a direct WallpaperManager call.
     */
    private void setAsPicture(int itemPosition) {
        if (this.wallpaperEnabled) {
            String photoPath = getPhotoPath(itemPosition);
            if (photoPath != "") {
                // wallpaperEnabled is already known to be true here, so the export always uses the
                // "wallpaper" file name.
                Uri exportedUri = exportPhoto(itemPosition, this.wallpaperEnabled);
                if (exportedUri == null) {
                    return;
                }
                Uri mediaStoreUri = getMediaStoreUri(this, new File(exportedUri.getPath()));
                if (mediaStoreUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaStoreUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // 3 combines the read (1) and write (2) URI permission grant flags, so the
                    // receiving app can open the MediaStore URI.
                    intent.addFlags(3);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start in a task of its own.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // When CompatHelper offers a fallback, it is shown instead of the direct
                        // wallpaper call below.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        // Nothing handles ATTACH_DATA, so set the wallpaper directly
                        try {
                            if (photoPath != "") {
                                try {
                                    this.awaitingWallpaperChange = true;
                                    InputStream inputStream = getResources().getAssets().open(photoPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException ioException) {
                                    this.awaitingWallpaperChange = false;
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

    /**
     * Copies in 8 KB chunks until read returns -1, then closes the input stream and then the
     * output stream. IOExceptions are printed and rethrown, so the caller's catch deletes the
     * output file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
        InputStream in = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // A failure while closing replaces any earlier exception
            try {
                if (in != null) {
                    in.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items are removed after inflation, so the menu resource can declare every item while
            // the flags decide which ones stay.
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // The share item is added in code with the R.id.share id, so it reaches the same
            // switch case in onOptionsItemSelected as an inflated item would.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the overflow menu.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // Shares the page that is showing now; a null chooser means the copy failed and
                // nothing is started.
                Intent shareChooser = createShareChooser(this.viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.viewPager.getCurrentItem();
                // The current page is refreshed with invalidation, while the loop below updates
                // the other live pages without it. With five pages and page 2 showing, page 2 is
                // invalidated and pages 0, 1, 3 and 4 are updated only if their fragments are
                // still held.
                refreshFragment(currentItem, this.captionsVisible, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // A missing entry, a cleared reference or a collected fragment all give null,
                    // and those positions are skipped.
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (!(i == currentItem || photoViewerFragment == null)) {
                        photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The wallpaper action always passes through the permission check, which calls
                // setAsWallpaper itself once access is granted.
                ensureStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // Items are told apart by group id (1 for wallpaper, 3 for share), since every item
            // uses id 0; onContextItemSelected switches on those same groups.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 2, which onRequestPermissionsResult
     * matches. When access is already granted, it sets the current page as wallpaper at once. When
     * a rationale is due, the request is only made after the user confirms the dialog.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.viewPager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The same listener also receives the cancel button, which does nothing here.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Gallery97159.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97159.this.permissionRequestCode);
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }

    /**
     * Set to 2 by ensureStoragePermission and read later by the rationale dialog's listener when
     * it makes the request.
     */
    private int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result, which happens when the request was interrupted, is treated as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Acts on the page showing when the result arrives, which may differ from the
                    // page where the request started.
                    setAsWallpaper(this.viewPager.getCurrentItem());
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // One listener serves both buttons, and its which argument tells them apart.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's private files directory under the current time in
     * milliseconds plus the asset's extension, for example 12345.png. It then builds a SEND intent
     * whose stream is a FileProvider URI with the authority package name + ".provider". Any
     * exception during the copy or the URI lookup returns null.
     */
    private Intent createShareIntent(int position) {
        String fileName;
        if (this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int count = inputStream.read(buffer, 0, 1024);
                        // Stops on a count of zero as well as -1, so a read that returns no bytes
                        // also ends the copy.
                        if (count <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, count);
                    }
                    // The streams are closed here before the URI is built, and closed again
                    // quietly in the finally block, which also covers the exception path.
                    fileOutputStream.close();
                    inputStream.close();
                    String authority = getPackageName() + ".provider";
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, file);
                    // This lets the target app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled from share_using; it returns null whenever
     * createShareIntent does, so callers must check for null before starting it.
     */
    private Intent createShareChooser(int position) {
        if (this.shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97159_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.viewPager.getCurrentItem();
        // Group 2 is accepted but does nothing; any other group is passed to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        ensureStoragePermission();
                        break;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareChooser = createShareChooser(position);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                            break;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Read back under the same key by onCreate and onRestoreInstanceState, both of which
            // default to visible.
            savedInstanceState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView field before the newly selected page is refreshed.
        this.viewPager.activeView = null;
        refreshFragment(position, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag the page at position and the next one are both on screen, so both get the
        // current caption state. On the last page position+1 equals the count and refreshFragment
        // ignores it.
        refreshFragment(position, this.captionsVisible, false);
        refreshFragment(position + 1, this.captionsVisible, false);
    }

    /**
     * Positions outside 0..count-1 are ignored. instantiateItem returns the existing fragment for
     * the position or makes one through getItem, and it also records the weak reference used by
     * the caption toggle.
     */
    private void refreshFragment(int position, boolean visible, boolean invalidate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, invalidate);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean visible = true;
        if (savedInstanceState != null) {
            if (!savedInstanceState.getBoolean("CaptionState", true)) {
                visible = false;
            }
            this.captionsVisible = visible;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Maps both unpinned detail styles to their pinned counterparts and returns any other style
     * unchanged, so this screen always uses a pinned variant.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared static helper.
        return parentChecker.isParentReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onStart() {
        super.onStart();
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the asset path under the gallery folder, for example "Gallery97159/gallery_38/x.jpg"
     * for a file named x.jpg, or the empty string for an out-of-range index or a blank entry.
     * Callers test the result against "" before opening the asset.
     */
    private String getPhotoPath(int index) {
        String[] photoNames = getResources().getStringArray(R.array.Gallery97159_photo_files);
        if (index >= 0 && index < photoNames.length && !"".equals(photoNames[index])) {
            return "Gallery97159/gallery_38/" + photoNames[index];
        }
        return "";
    }

    /**
     * Builds pages on demand from three parallel resource arrays and keeps a weak reference per
     * position. The activity can then reach the live fragments without keeping destroyed pages in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a restored fragment or a new one from getItem. Either
            // way the old reference is cleared and replaced, so the map points at the fragment
            // that is attached now.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> ref = this.fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object item) {
            super.destroyItem(container, position, item);
            // The map key stays after destroyItem, but its cleared reference yields null, which
            // the caption loop skips.
            WeakReference<Fragment> ref = this.fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Indexes the file, title and caption arrays by the same position. The count comes only
         * from the file array, so the title and caption arrays must be at least as long. New pages
         * start with the current captionsVisible value.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery97159.this.getResources();
            if (resources != null) {
                String[] fileNames = resources.getStringArray(R.array.Gallery97159_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97159_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97159_photo_captions);
                if (!(fileNames == null || titles == null || captions == null)) {
                    return PhotoViewerFragment.newInstance("Gallery97159/gallery_38/" + fileNames[position], titles[position], captions[position], Gallery97159.this.captionsVisible, Gallery97159.this.photoHelper);
                }
            }
            return null;
        }

        @Override
        public final int getCount() {
            // Reads the resource array on every call, so the page count always follows the file
            // array's length.
            return Gallery97159.this.getResources().getStringArray(R.array.Gallery97159_photo_files).length;
        }
    }

    /**
     * Shows a success toast only when awaitingWallpaperChange is set, then clears the flag, so
     * wallpaper changes made elsewhere produce no message.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery97159.this.awaitingWallpaperChange) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery97159.this.awaitingWallpaperChange = false;
            }
        }
    }
}
