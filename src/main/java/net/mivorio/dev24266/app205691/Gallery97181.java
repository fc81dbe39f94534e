package net.mivorio.dev24266.app205691;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Full-screen pager over the photos listed in R.array.Gallery97181_photo_files, stored as assets
 * under "Gallery97181/gallery_60/". Per-photo actions are wallpaper (through external storage) and
 * share (through an internal copy), each gated by its own flag.
 */
public class Gallery97181 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // WALLPAPER_CHANGED fires for any wallpaper change on the device. The flag limits the
            // toast to changes started here. It is cleared after the first toast, so one request
            // shows at most one message.
            if (Gallery97181.this.wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, 1).show();
                Gallery97181.this.wallpaperChangePending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references let the caption toggle reach pages that are still alive without keeping
         * destroyed fragments in memory. Entries may be cleared or collected at any time.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            return Gallery97181.this.getResources().getStringArray(R.array.Gallery97181_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = Gallery97181.this.getResources();
            if (resources != null) {
                String[] stringArray = resources.getStringArray(R.array.Gallery97181_photo_files);
                String[] stringArray2 = resources.getStringArray(R.array.Gallery97181_photo_titles);
                String[] stringArray3 = resources.getStringArray(R.array.Gallery97181_photo_captions);
                if (!(stringArray == null || stringArray2 == null || stringArray3 == null)) {
                    // The three arrays are indexed in parallel. Titles and captions must have at
                    // least as many entries as files, because getCount uses the files array. The
                    // path prefix must match getPathForCurrentPhoto.
                    return PhotoViewerFragment.newInstance("Gallery97181/gallery_60/" + stringArray[i], stringArray2[i], stringArray3[i], Gallery97181.this.captionsVisible, Gallery97181.this.analyticsHelper);
                }
            }
            return null;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            super.destroyItem(viewGroup, i, obj);
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(i);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // Returns the already-attached fragment for this position when there is one, otherwise
            // a new one from getItem. The old reference is cleared before it is replaced.
            Object instantiateItem = super.instantiateItem(viewGroup, i);
            if (instantiateItem != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(i);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentRefs.put(i, new WeakReference<Fragment>(photoViewerFragment));
            }
            return instantiateItem;
        }
    }

    PhotoPagerAdapter photoAdapter;
    PhotoViewPager photoPager;
    private int storagePermissionRequestCode;
    int selectedIndex = -1;
    private boolean hasStartIndex = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabledByDefault = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperChangePending = false;
    private boolean captionsVisible = this.captionsEnabledByDefault;
    private PhotoHelper analyticsHelper = null;

    private Uri exportPhoto(int i, boolean z) {
        String pathForCurrentPhoto = getPathForCurrentPhoto(i);
        File file = null;
        if (pathForCurrentPhoto != "") {
            Uri parse = Uri.parse(pathForCurrentPhoto);
            if (parse != null) {
                String lastPathSegment = parse.getLastPathSegment();
                // Keeps the extension including the dot, e.g. "sunset.png" gives ".png". In
                // wallpaper mode the base name becomes "wallpaper", so repeated exports produce
                // wallpaper.png, wallpaper1.png and so on.
                String substring = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                if (z) {
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        substring = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    } else {
                        lastPathSegment = "wallpaper";
                        substring = ".jpg";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    substring = ".jpg";
                }
                File directory;
                // API 8 and later use the platform's public Pictures directory. Older versions
                // build the same location from the storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileURI(absolutePath, lastPathSegment, substring);
                }
                Uri fileUri;
                if (absolutePath != null) {
                    fileUri = Uri.parse(absolutePath);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (file != null) {
                    try {
                        copyFile(getResources().getAssets().openFd(pathForCurrentPhoto), file);
                        // Asks the media scanner to index the new file so it can show up in
                        // gallery apps alongside the MediaStore entry that getMediaStoreUri looks
                        // up by path.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
                // This URI is returned even if the copy threw. In that case getMediaStoreUri sees
                // no file and returns null, and no chooser is started.
                return fileUri;
            }
        }
        return null;
    }

    private static Uri getMediaStoreUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        // Reuses an existing MediaStore row whose _data column matches this path. Only when there
        // is none, and the file exists, is a new row inserted. The result is null when the file is
        // absent.
        Cursor query = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if (query != null && query.moveToFirst()) {
            Uri existingUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(query.getColumnIndex("_id"))));
            query.close();
            return existingUri;
        }
        if (query != null) {
            query.close();
        }
        if (!file.exists()) {
            return null;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_data", absolutePath);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    private static String uniqueFileURI(String str, String str2, String str3) {
        String str4 = str2 + str3;
        // Numbering starts at 1 and stops at the first free name. With "wallpaper.jpg" and
        // "wallpaper1.jpg" present, the result is "wallpaper2.jpg". Nothing is created here, so
        // the name is only free at the moment of the check.
        if (new File(str, str4).exists()) {
            int i = 0;
            do {
                i++;
                str4 = str2 + i + str3;
            } while (new File(str, str4).exists());
        }
        return "file://" + str + File.separator + str4;
    }

    private void ensureStoragePermission() {
        // Request code 2 must match the check in onRequestPermissionsResult. Any other code is
        // passed to the superclass.
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            setAsWallpaper(this.photoPager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. The same listener is passed for both
                    // dialog buttons, so only OK triggers the permission request.
                    if (i == -1) {
                        ActivityCompat.requestPermissions(Gallery97181.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97181.this.storagePermissionRequestCode);
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }

    private void refreshFragment(int i, boolean z, boolean z2) {
        // The bounds check matters for callers that pass i + 1 from the last page. instantiateItem
        // is used here only to fetch the fragment already held for that position.
        if (i >= 0 && i < this.photoAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.photoAdapter.instantiateItem(this.photoPager, i);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(z, z2);
            }
        }
    }

    /**
     * Copies in 8 KB chunks. Both streams are closed in the finally block, and IOExceptions are
     * logged and rethrown.
     */
    private static void copyFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] bArr = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = bufferedInputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(bArr, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    private void showPermissionRationale(String str, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    private Intent createShareIntent(int i) {
        if (this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String pathForCurrentPhoto = getPathForCurrentPhoto(i);
            if (pathForCurrentPhoto != "") {
                String substring = pathForCurrentPhoto.substring(pathForCurrentPhoto.lastIndexOf("."));
                String str = System.currentTimeMillis() + substring;
                // The copy goes into internal storage under a name made of the current time in
                // milliseconds plus the asset's extension, e.g. a timestamp followed by ".jpg".
                // This keeps repeated shares from colliding.
                File file = new File(getFilesDir(), str);
                InputStream open = null;
                FileOutputStream fileOutputStream = null;
                try {
                    open = getAssets().open(pathForCurrentPhoto);
                    byte[] bArr = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int read = open.read(bArr, 0, 1024);
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(bArr, 0, read);
                    }
                    fileOutputStream.close();
                    open.close();
                    // The authority must match the one declared for the app's file provider, i.e.
                    // the package name followed by ".provider".
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // Flag 1 grants read permission on the content URI to the receiving app.
                    intent.addFlags(1);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    // Any failure during the copy or URI creation yields null, and callers then
                    // start nothing.
                    PhotoHelper.closeQuietly(fileOutputStream);
                    PhotoHelper.closeQuietly(open);
                    return null;
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int i) {
        if (this.shareEnabled) {
            Intent createShareIntent = createShareIntent(i);
            if (createShareIntent != null) {
                return Intent.createChooser(createShareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private String getPathForCurrentPhoto(int i) {
        String[] stringArray = getResources().getStringArray(R.array.Gallery97181_photo_files);
        // An empty string means no photo, for an out-of-range index or a blank entry. Callers skip
        // all work in that case.
        return (i < 0 || i >= stringArray.length || "".equals(stringArray[i])) ? "" : "Gallery97181/gallery_60/" + stringArray[i];
    }

    private void setAsWallpaper(int i) {
        if (this.wallpaperEnabled) {
            // From API 9 on, or when CompatHelper asks for it, the photo is exported and offered
            // through a "set as" chooser. Setting the wallpaper directly from the asset stream is
            // used only otherwise.
            if (Build.VERSION.SDK_INT >= 9 || CompatHelper.isSetAsSupported()) {
                setPictureAs(i);
                return;
            }
            String pathForCurrentPhoto = getPathForCurrentPhoto(i);
            if (pathForCurrentPhoto != "") {
                try {
                    // The flag is set before setStream so it is already true if the broadcast
                    // arrives. It is reset when the asset cannot be read, so a later unrelated
                    // change shows no success toast.
                    this.wallpaperChangePending = true;
                    InputStream open = getResources().getAssets().open(pathForCurrentPhoto);
                    try {
                        WallpaperManager.getInstance(this).setStream(open);
                    } finally {
                        PhotoHelper.closeQuietly(open);
                    }
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", pathForCurrentPhoto);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    this.wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                }
            }
        }
    }

    private void setPictureAs(int i) {
        if (this.wallpaperEnabled) {
            String pathForCurrentPhoto = getPathForCurrentPhoto(i);
            if (pathForCurrentPhoto != "") {
                Uri exportPhoto = exportPhoto(i, this.wallpaperEnabled);
                Uri mediaStoreUri = getMediaStoreUri(this, new File(exportPhoto.getPath()));
                if (mediaStoreUri != null) {
                    // Flags 3 grant read and write URI permission, so the app chosen to handle
                    // ATTACH_DATA can open the MediaStore item.
                    Intent addFlags = new Intent("android.intent.action.ATTACH_DATA").setDataAndType(mediaStoreUri, "image/*").addFlags(3);
                    addFlags.putExtra("mimeType", "image/*");
                    Intent createChooser = Intent.createChooser(addFlags, getString(R.string.set_as_chooser_title));
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK.
                    createChooser.addFlags(268435456);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", pathForCurrentPhoto);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(createChooser);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        // No app handles the chooser: set the wallpaper directly
                        try {
                            // Fallback when no activity handles the chooser and CompatHelper
                            // offers no alternative: the wallpaper is set directly from the asset,
                            // with the same pending-flag handling as setAsWallpaper.
                            if (pathForCurrentPhoto != "") {
                                try {
                                    this.wallpaperChangePending = true;
                                    InputStream open = getResources().getAssets().open(pathForCurrentPhoto);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(open);
                                    } finally {
                                        PhotoHelper.closeQuietly(open);
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", pathForCurrentPhoto);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException e2) {
                                    this.wallpaperChangePending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, 1).show();
                                }
                            }
                        } catch (NullPointerException e3) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    /**
     * Reapplies the caption state to this page and the next one. refreshFragment ignores an index
     * past the end.
     */
    @Override
    public final void onPageScrolled(int i, float f, int positionOffsetPixels) {
        refreshFragment(i, this.captionsVisible, false);
        refreshFragment(i + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int i) {
        this.photoPager.activeView = null;
        refreshFragment(i, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps each unpinned detail style for its pinned counterpart. Any other style is returned
        // unchanged.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.photoPager.getCurrentItem();
        // No action runs when the pager reports no current page.
        if (currentItem != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
            // Group 2 is consumed without action.
            switch (menuItem.getGroupId()) {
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
                        Intent createShareChooser = createShareChooser(currentItem);
                        if (createShareChooser != null) {
                            startActivity(createShareChooser);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery97181_activity_title);
        // A restored instance defaults to showing captions. A fresh start uses
        // captionsEnabledByDefault.
        boolean z = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
        this.captionsVisible = z;
        this.analyticsHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Paired with unregisterReceiver in onDestroy. Both must stay in these two callbacks so
        // registration and removal match exactly once.
        registerReceiver(this.wallpaperChangedReceiver, intentFilter);
        this.photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // Unit 1 is density-independent pixels, so a 16 dp margin becomes 32 px at density 2.0.
        this.photoPager.setPageMargin((int) TypedValue.applyDimension(1, 16.0f, getResources().getDisplayMetrics()));
        this.photoPager.setAdapter(this.photoAdapter);
        this.photoPager.setOnPageChangeListener(this);
        if (this.hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            // The start page comes from the "index_position" extra, and only when hasStartIndex is
            // set. -1 means the pager stays on its first page.
            int i = extras != null ? extras.getInt("index_position", -1) : -1;
            if (i != -1) {
                this.photoPager.setCurrentItem(i, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions item is offered only when captions are on by default.
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            MenuItem add = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (add != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather than the
                // overflow menu.
                add.setShowAsAction(2);
                if (add != null) {
                    add.setShowAsAction(2);
                    add.setIcon(R.drawable.ic_share_black_24dp);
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
        unregisterReceiver(this.wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.photoPager.getCurrentItem();
                refreshFragment(currentItem, this.captionsVisible, true);
                // Only the current page gets true as the second argument. Other live pages are
                // updated with false. Pages whose references are gone pick up captionsVisible when
                // getItem recreates them.
                for (int i = 0; i < this.photoAdapter.getCount(); i++) {
                    Fragment fragment;
                    PhotoPagerAdapter photoPagerAdapter = this.photoAdapter;
                    WeakReference<Fragment> weakReference = photoPagerAdapter.fragmentRefs.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    } else {
                        fragment = null;
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent createShareChooser = createShareChooser(this.photoPager.getCurrentItem());
                if (createShareChooser != null) {
                    startActivity(createShareChooser);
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
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        if (i != 2) {
            super.onRequestPermissionsResult(i, strArr, iArr);
        } else if (iArr.length > 0 && iArr[0] == 0) {
            setAsWallpaper(this.photoPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Same default as onCreate: captions are shown when the key is absent.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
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
}
