/*
 * Shows a swipeable pager of bundled asset photos, each with a title and caption taken from
 * parallel resource arrays, and offers caption toggling, sharing and setting a photo as wallpaper
 * from the options and context menus. PhotoPagerAdapter creates a PhotoViewerFragment per page and
 * keeps weak references to them, so caption changes can reach pages that already exist; the
 * page-change callbacks keep captions in step as the user swipes. Wallpaper actions first go
 * through ensureStoragePermission, whose request code 2 is matched in onRequestPermissionsResult
 * before setAsWallpaper runs. A broadcast receiver registered in onCreate shows a success toast
 * when the system reports the change, but only if this activity raised wallpaperChangePending
 * first.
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

public class Gallery97181 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by all instances; isParentReachable hands it this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Receives the system WALLPAPER_CHANGED broadcast registered in onCreate. The toast appears
     * only while this activity's pending flag is set, so wallpaper changes made by other apps stay
     * silent.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery97181.this.wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Clearing the flag makes the toast fire once per request; a later broadcast with
                // no new request shows nothing.
                Gallery97181.this.wallpaperChangePending = false;
            }
        }
    }

    /**
     * Pages are destroyed and recreated as the user swipes. fragmentRefs maps each page position
     * to a weak reference to the fragment now at that position, so onOptionsItemSelected can reach
     * off-screen fragments without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file-name array; getItem indexes the title and
            // caption arrays by the same position, so each must be at least this long.
            return Gallery97181.this.getResources().getStringArray(R.array.Gallery97181_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery97181.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery97181_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97181_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97181_photo_captions);
                if (!(files == null || titles == null || captions == null)) {
                    // Builds the asset path with the same prefix as getPathForCurrentPhoto, so
                    // file "a.jpg" becomes "Gallery97181/gallery_60/a.jpg". The current caption
                    // flag and the shared helper go to each new fragment, so it starts in the
                    // current caption state.
                    return PhotoViewerFragment.newInstance("Gallery97181/gallery_60/" + files[position], titles[position], captions[position], Gallery97181.this.captionsVisible, Gallery97181.this.photoHelper);
                }
            }
            return null;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the caption loop in onOptionsItemSelected skip a
            // fragment the pager has released; the map key itself remains.
            WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held for this position, or calls getItem
            // to make one; either way the map entry is then pointed at that instance.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> weakReference = this.fragmentRefs.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return object;
        }
    }

    PhotoPagerAdapter photoAdapter;
    PhotoViewPager photoPager;
    /**
     * Set to 2 in ensureStoragePermission before any request. The rationale dialog reads this
     * field, while the direct request and onRequestPermissionsResult use the literal 2, so all
     * three must agree.
     */
    private int storagePermissionRequestCode;
    int selectedIndex = -1;
    /**
     * Only when true does onCreate read the "index_position" extra to open on a given page.
     */
    private boolean hasStartIndex = false;
    /**
     * Gates the wallpaper entries in both menus and the work inside setAsWallpaper and
     * setPictureAs.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share entries in both menus and the building of share intents.
     */
    private boolean shareEnabled = false;
    /**
     * Decides the caption state for a fresh launch and whether the captions toggle stays in the
     * options menu.
     */
    private boolean captionsEnabledByDefault = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    /**
     * Raised just before a direct WallpaperManager write and lowered again if it fails; read and
     * cleared by WallpaperChangeReceiver.
     */
    private boolean wallpaperChangePending = false;
    /**
     * onCreate and onRestoreInstanceState overwrite this initial value from saved state, falling
     * back to true.
     */
    private boolean captionsVisible = this.captionsEnabledByDefault;
    private PhotoHelper photoHelper = null;

    private Uri exportPhoto(int index, boolean wallpaper) {
        String photoPath = getPathForCurrentPhoto(index);
        File file = null;
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (wallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                File directory;
                // FROYO (API 8) added getExternalStoragePublicDirectory; older devices build the
                // same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // If mkdirs fails, the copy below throws an IOException, which is handled there.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileURI(absolutePath, fileName, extension);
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
                        copyFile(getResources().getAssets().openFd(photoPath), file);
                        // The scan broadcast lets gallery apps and the MediaStore lookup in
                        // getMediaStoreUri see the new file.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Looks for the MediaStore images row whose _data column equals the file's absolute path, and
     * builds its content URI from the _id; id 42, for example, gives EXTERNAL_CONTENT_URI with
     * "/42" appended. If there is no such row and the file exists on disk, it inserts a row
     * holding only the path and returns the result of the insert; a missing file gives null.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        // The cursor is closed on both the match path and the no-match path before the method goes
        // on.
        if (cursor != null && cursor.moveToFirst()) {
            Uri existingUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            cursor.close();
            return existingUri;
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

    private static String uniqueFileURI(String dirPath, String fileName, String extension) {
        String candidate = fileName + extension;
        if (new File(dirPath, candidate).exists()) {
            int i = 0;
            do {
                i++;
                candidate = fileName + i + extension;
            } while (new File(dirPath, candidate).exists());
        }
        return "file://" + dirPath + File.separator + candidate;
    }

    /**
     * Runs the wallpaper action at once when write-storage permission is already held. Otherwise
     * it shows an explanation dialog first if the system says the user declined before, or asks
     * directly. Both request paths resume in onRequestPermissionsResult with code 2.
     */
    private void ensureStoragePermission() {
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.photoPager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The same listener is passed for both dialog buttons, so only OK triggers the
                    // permission request.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Gallery97181.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97181.this.storagePermissionRequestCode);
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
        }
    }

    private void refreshFragment(int position, boolean visible, boolean animate) {
        // The bounds check matters for callers that pass position + 1 from the last page.
        // instantiateItem is used here only to fetch the fragment already held for that position.
        if (position >= 0 && position < this.photoAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.photoAdapter.instantiateItem(this.photoPager, position);
            if (photoViewerFragment != null) {
                // animate is true only for the visible page when captions are toggled from the
                // menu; updates during swipes are not animated.
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset descriptor into the target file in 8 KB chunks until read returns -1. The
     * finally block closes input and then output. An IOException from copying or closing is logged
     * and rethrown, so exportPhoto can delete the partial file.
     */
    private static void copyFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, read);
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

    /**
     * One listener handles both buttons, so it has to check which button was pressed, as the
     * listener in ensureStoragePermission does.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    /**
     * Copies the asset into app-private storage under a "<millis><ext>" name that keeps the
     * asset's extension, then wraps it as a content URI through FileProviderWrapper with the
     * authority "<package>.provider" and attaches it as the SEND stream. Returns null when sharing
     * is off, the index has no photo, or any step throws.
     */
    private Intent createShareIntent(int index) {
        if (this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String photoPath = getPathForCurrentPhoto(index);
            if (photoPath != "") {
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        // Copies in 1 KB chunks and stops once read returns zero or less.
                        int read = inputStream.read(buffer, 0, 1024);
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // This flag grants read permission on the content URI to the receiving app.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    // Closing both streams here covers a failure partway through; on success they
                    // were already closed above.
                    PhotoHelper.closeQuietly(fileOutputStream);
                    PhotoHelper.closeQuietly(inputStream);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled from share_using; gives null whenever
     * createShareIntent does.
     */
    private Intent createShareChooser(int index) {
        if (this.shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a page index to its asset path, giving the empty string for an index outside the array
     * or a blank entry, and callers compare against that empty result before opening the asset.
     * For example, index 3 with entry "d.jpg" gives "Gallery97181/gallery_60/d.jpg".
     */
    private String getPathForCurrentPhoto(int index) {
        String[] files = getResources().getStringArray(R.array.Gallery97181_photo_files);
        return (index < 0 || index >= files.length || "".equals(files[index])) ? "" : "Gallery97181/gallery_60/" + files[index];
    }

    /**
     * On GINGERBREAD (API 9) and later, or when CompatHelper reports support, this hands off to
     * setPictureAs so the user picks a handler. Otherwise it writes the asset straight into
     * WallpaperManager. The pending flag is raised before the write so the broadcast that follows
     * shows the success toast; an IOException from opening or writing lowers the flag and shows a
     * failure toast.
     */
    private void setAsWallpaper(int index) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(index);
                return;
            }
            String photoPath = getPathForCurrentPhoto(index);
            if (photoPath != "") {
                try {
                    this.wallpaperChangePending = true;
                    InputStream inputStream = getResources().getAssets().open(photoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        PhotoHelper.closeQuietly(inputStream);
                    }
                    getActivityTitleForAnalytics();
                    // Each action logs two events, one labelled with the asset path and one
                    // without a label.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    this.wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exports the photo to public storage, turns the file into a MediaStore content URI, and
     * starts a chooser for the standard ATTACH_DATA "set picture as" intent so the user can pick a
     * handler app.
     */
    private void setPictureAs(int index) {
        if (this.wallpaperEnabled) {
            String photoPath = getPathForCurrentPhoto(index);
            if (photoPath != "") {
                Uri exportedUri = exportPhoto(index, this.wallpaperEnabled);
                Uri mediaStoreUri = getMediaStoreUri(this, new File(exportedUri.getPath()));
                if (mediaStoreUri != null) {
                    // These flags grant read and write URI permission, so the app chosen to handle
                    // ATTACH_DATA can open the MediaStore item.
                    Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA").setDataAndType(mediaStoreUri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    attachIntent.putExtra("mimeType", "image/*");
                    Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in a task of its own.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        // No app handles the chooser: set the wallpaper directly
                        try {
                            if (photoPath != "") {
                                try {
                                    this.wallpaperChangePending = true;
                                    InputStream inputStream = getResources().getAssets().open(photoPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                    } finally {
                                        PhotoHelper.closeQuietly(inputStream);
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException e2) {
                                    this.wallpaperChangePending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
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
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, the current page and the page to its right are both partly visible, so
        // both are set to the caption flag; refreshFragment ignores position + 1 past the last
        // page.
        refreshFragment(position, this.captionsVisible, false);
        refreshFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // The pager's activeView is reset on every page change, before the new page's captions are
        // set.
        this.photoPager.activeView = null;
        refreshFragment(position, this.captionsVisible, false);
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
        // Swaps each of the two unpinned detail styles for its pinned match and leaves any other
        // style as it is; UnpinnedNoImage, for example, becomes PinnedNoImage.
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

    /**
     * Dispatches on the group id set in onCreateContextMenu. Group 1 runs the permission-guarded
     * wallpaper flow, group 3 starts the share chooser, and group 2 is consumed with no action.
     * Any other group, or a current item of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.photoPager.getCurrentItem();
        if (currentItem != -1) {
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
                        Intent chooser = createShareChooser(currentItem);
                        if (chooser != null) {
                            startActivity(chooser);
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
        // Caption state is restored before the adapter is built, because each fragment created in
        // getItem reads captionsVisible when it is made. The receiver registered here is
        // unregistered in onDestroy.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery97181_activity_title);
        // A saved bundle without the key gives true, while a fresh launch takes the default.
        this.captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsEnabledByDefault;
        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperChangedReceiver, intentFilter);
        this.photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.photoPager = (PhotoViewPager) findViewById(R.id.pager);
        // The unit is density-independent pixels, so a 16 dp margin becomes 32 px at density 2.0.
        this.photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.photoPager.setAdapter(this.photoAdapter);
        this.photoPager.setOnPageChangeListener(this);
        // When enabled, the "index_position" extra picks the starting page without a scroll
        // animation; -1 or missing extras leave the pager on page 0.
        if (this.hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                this.photoPager.setCurrentItem(index, false);
            }
        }
        // onDelayedAdLoad repeats this same ad load into the content ad container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // Entries are added only for enabled features; their group ids 1 and 3 are the values
        // onContextItemSelected switches on.
        if (this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The captions and wallpaper items come from the inflated XML and are removed when their
        // features are off, while share is added in code only when enabled.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(this.wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Toggling captions flips the flag, animates the change on the visible page, and applies
        // it without animation to every other fragment still reachable through the adapter's weak
        // references. Pages not created yet pick up the new flag in getItem.
        switch (menuItem.getItemId()) {
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.photoPager.getCurrentItem();
                refreshFragment(currentItem, this.captionsVisible, true);
                for (int i = 0; i < this.photoAdapter.getCount(); i++) {
                    Fragment fragment;
                    // A cleared or collected reference gives null, and that position is skipped.
                    WeakReference<Fragment> weakReference = this.photoAdapter.fragmentRefs.get(i);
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
                Intent shareChooser = createShareChooser(this.photoPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, the storage request, is handled here. A grant resumes the wallpaper action
        // on the page that is current now, which may differ from the page shown when permission
        // was asked; a denial does nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(this.photoPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Reads the same key with the same fallback of true as onCreate.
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
            // Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read
            // back.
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
        // onCreate looks up R.id.pager and R.id.contentAdLayout, so this layout is expected to
        // hold both views.
        setContentView(R.layout.photo_main);
    }
}
