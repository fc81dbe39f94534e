/*
 * Shows a swipeable gallery of photos stored as app assets, one PhotoViewerFragment per page, with
 * file names, titles and captions read from three parallel string arrays at the same index. A
 * single caption-visibility flag is toggled from the options menu, saved across recreation under
 * "CaptionState", and pushed into each visible fragment on scroll, select and toggle. Setting a
 * wallpaper first goes through a storage-permission check, then either copies the asset into the
 * public pictures folder and offers it through an ATTACH_DATA chooser, or streams it to
 * WallpaperManager. Sharing copies the asset into internal storage and sends a provider URI. A
 * registered broadcast receiver shows a success toast only while a wallpaper change started here
 * is pending.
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

/**
 * Registers itself as the pager's page-change listener in onCreate, so the onPage callbacks below
 * drive caption updates.
 */
public class Gallery97160 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static and so shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The adapter and pager are created in onCreate; every menu, scroll and permission handler
     * reads them, so those handlers assume onCreate has already run.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    /**
     * Set to 2 by checkStoragePermission and read later by the rationale dialog's listener, which
     * runs after that method has returned.
     */
    private int permissionRequestCode;

    /**
     * Toasts only for changes this activity started: the flag is raised just before a
     * WallpaperManager stream is set, and clearing it here keeps later wallpaper broadcasts from
     * toasting again.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (Gallery97160.this.wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery97160.this.wallpaperChangePending = false;
            }
        }
    }

    /**
     * Each page's fragment is also held in fragmentCache through a WeakReference, so the caption
     * toggle can reach live pages without the map keeping destroyed fragments alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; entries are cleared but never removed, so a lookup may return a
         * reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Clearing the reference after the base class drops the fragment stops the caption loop
         * from updating a destroyed page.
         */
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
            WeakReference weakReference = this.fragmentCache.get(Integer.valueOf(position));
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        /**
         * Reads the file-name array on each call; getItem indexes the title and caption arrays
         * with the same position, so all three arrays need at least this many entries.
         */
        public final int getCount() {
            return Gallery97160.this.getResources().getStringArray(R.array.Gallery97160_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Resources resources = Gallery97160.this.getResources();
            if (resources != null) {
                String[] fileNames = resources.getStringArray(R.array.Gallery97160_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97160_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97160_photo_captions);
                if (!(fileNames == null || titles == null || captions == null)) {
                    // The asset path uses the same prefix as getPhotoPath, and the current caption
                    // flag is passed so a newly built page starts in the same caption state as the
                    // others.
                    return PhotoViewerFragment.newInstance("Gallery97160/gallery_39/" + fileNames[position], titles[position], captions[position], Gallery97160.this.captionsVisible, Gallery97160.this.photoHelper);
                }
            }
            // Reached only when resources or one of the arrays is null.
            return null;
        }

        /**
         * The base class returns either the fragment it already holds for this position or a new
         * one from getItem; the cast assumes every page is a PhotoViewerFragment. Any old
         * reference for the position is cleared before the new one replaces it.
         */
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            Object item = super.instantiateItem(viewGroup, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference weakReference = this.fragmentCache.get(Integer.valueOf(position));
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentCache.put(Integer.valueOf(position), new WeakReference(fragment));
            }
            return item;
        }
    }

    /**
     * -1 stands for no selection.
     */
    int selectedPosition = -1;
    /**
     * Gates reading the "index_position" extra in onCreate.
     */
    private boolean hasStartIndex = false;
    /**
     * Controls the wallpaper entries in both menus and the early exits in setWallpaper and
     * setAsPicture.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Controls the share entries in both menus and whether share intents are built.
     */
    private boolean shareEnabled = false;
    private boolean captionsDefault = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private boolean wallpaperChangePending = false;
    /**
     * Field initializers run in declaration order, so this reads captionsDefault after it is
     * assigned and starts false; onCreate sets the flag again.
     */
    private boolean captionsVisible = this.captionsDefault;
    /**
     * Assigned in onCreate and handed to every page fragment.
     */
    private PhotoHelper photoHelper = null;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97160_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Turns both unpinned detail styles into their pinned forms and passes any other style
     * through: UnpinnedNoImage becomes PinnedNoImage, while a style outside the two mappings is
     * returned as is.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids 1 and 3 match the ones added in onCreateContextMenu. Group 2 and a disabled
     * wallpaper entry are consumed with no action; any other group goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        // A current item of -1 is treated as no page and left to the superclass.
        int currentItem = this.pager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    checkStoragePermission();
                    break;
                }
                return true;
            case 2:
                break;
            case 3:
                if (this.shareEnabled) {
                    Intent shareChooser = createShareChooser(currentItem);
                    if (shareChooser != null) {
                        startActivity(shareChooser);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery97160_activity_title);
        // After recreation the saved value is used, defaulting to true if the key is absent; a
        // fresh launch uses captionsDefault.
        this.captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsDefault;
        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy, so the success toast can appear for as
        // long as the activity exists.
        registerReceiver(this.wallpaperReceiver, intentFilter);
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);
        // The unit is TypedValue.COMPLEX_UNIT_DIP, so the gap is 16dp. For example, at density 2.0
        // that is 32 px.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        // A start index of -1, or a missing extras bundle, leaves the pager on its first page;
        // otherwise it jumps to the index without animation.
        if (this.hasStartIndex) {
            Bundle extras = getIntent().getExtras();
            int startIndex = extras != null ? extras.getInt("index_position", -1) : -1;
            if (startIndex != -1) {
                this.pager.setCurrentItem(startIndex, false);
            }
        }
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Entries appear only for enabled features, and their group ids (1 wallpaper, 3 share) are
     * what onContextItemSelected switches on.
     */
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

    /**
     * The inflated menu is trimmed to the enabled features, and the share item is added here at
     * run time with R.id.share, the id onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; leaving it out would leave the receiver
        // registered after the activity is gone.
        unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Captions flips the shared flag; wallpaper and share use the page currently shown by the
     * pager.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                // Only the page on screen animates the change; the rest are updated without
                // animation in the loop.
                updateFragmentAt(currentItem, this.captionsVisible, true);
                // Goes over every position but touches only fragments still reachable through
                // fragmentCache; cleared or missing entries give null and are skipped.
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    WeakReference weakReference = this.adapter.fragmentCache.get(Integer.valueOf(i));
                    Fragment fragment = weakReference != null ? (Fragment) weakReference.get() : null;
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (!(i == currentItem || photoViewerFragment == null)) {
                        photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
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

    // Page scroll state changed.
    public void onPageScrollStateChanged(int state) {
    }

    // Page scrolled: keep the captions of the visible pages in sync.
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // While a drag is in progress, both the page at position and the next one are on screen,
        // so both get the current caption state. updateFragmentAt ignores position + 1 past the
        // last page.
        updateFragmentAt(position, this.captionsVisible, false);
        updateFragmentAt(position + 1, this.captionsVisible, false);
    }

    // Page selected.
    public void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page gets the caption state.
        this.pager.activeView = null;
        updateFragmentAt(position, this.captionsVisible, false);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Request code 2 is the one checkStoragePermission uses; other codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array means the request was cancelled. The wallpaper is
                // set only when the first result is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(this.pager.getCurrentItem());
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Uses the same key and the same default of true as onCreate.
     */
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the flag that onCreate and onRestoreInstanceState read back.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The layout must provide the pager and contentAdLayout ids looked up in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    // Copies the photo asset to the public pictures folder and returns its file URI.
    private Uri saveImage(int position, boolean asWallpaper) {
        // An empty path means getPhotoPath found no asset for the position, so null is returned.
        String photoPath = getPhotoPath(position);
        File file = null;
        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                String lastPathSegment = uri.getLastPathSegment();
                // The extension is taken from the last dot onward, so a segment "sunset.jpg" gives
                // ".jpg".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // For a wallpaper the base name becomes "wallpaper" and the original extension is
                // kept, so "sunset.jpg" is saved as "wallpaper.jpg", or as a numbered name once
                // that exists.
                if (asWallpaper) {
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
                // From API 8 the folder sits under the public Pictures directory; before that the
                // path is built from the external storage root plus "Pictures".
                File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                if (!directory.exists()) {
                    // Creates any missing parent folders so the copy below has somewhere to write.
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = buildUniqueFileUri(absolutePath, lastPathSegment, extension);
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
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), file);
                        // The media scanner broadcast makes the copied file visible to other apps
                        // that list pictures; if the copy fails, null is returned and no broadcast
                        // is sent.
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
     * Copies in 8192-byte chunks until read returns -1. Both streams are closed in finally, and
     * any IOException is printed and then rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFileDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                output.write(buffer, 0, count);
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

    // Looks up the media store entry for the file, inserting one if it does not exist yet.
    private static Uri findOrInsertMediaUri(Context context, File file) {
        // The media store is matched on its "_data" column against the absolute path. If a row
        // exists, its id is appended to EXTERNAL_CONTENT_URI; for example, id 42 gives that URI
        // followed by "/42". If no row exists and the file is on disk, a new row is inserted;
        // otherwise the result is null.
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
        if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        return null;
    }

    private static String buildUniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        int i = 0;
        File file = new File(directory, fileName);
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Request code 2 must match the case in onRequestPermissionsResult. The wallpaper is set at
     * once only when checkSelfPermission reports the permission as already held.
     */
    private void checkStoragePermission() {
        // Without the permission and with a rationale due, a dialog is shown first. Otherwise the
        // permission is requested directly, and the answer returns through
        // onRequestPermissionsResult.
        this.permissionRequestCode = 2;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener. Only the positive button goes
                        // on to request the permission.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97160.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97160.this.permissionRequestCode);
                        }
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
            return;
        }
        // The permission is already held, so the wallpaper is set for the page on screen.
        setWallpaper(this.pager.getCurrentItem());
    }

    /**
     * From Gingerbread on, or when CompatHelper reports "set as" support, the work goes to
     * setAsPicture. Otherwise the asset stream is handed straight to WallpaperManager.
     */
    private void setWallpaper(int position) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setAsPicture(position);
                return;
            }
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows can
                    // toast; an IOException lowers it again and shows a failure toast.
                    this.wallpaperChangePending = true;
                    InputStream inputStream = getResources().getAssets().open(photoPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        // Closed in finally so the asset stream is released even when setStream
                        // throws.
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                    // Logged twice, once with the asset path and once without.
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
     * Saves a copy of the asset, resolves a media store URI for it, and offers it through an
     * ATTACH_DATA chooser. If no app accepts, the fallback paths below apply.
     */
    private void setAsPicture(int position) {
        if (this.wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                // wallpaperEnabled is true at this point, so the copy is saved under the
                // "wallpaper" base name.
                Uri savedUri = saveImage(position, this.wallpaperEnabled);
                // A failed save or failed media lookup leaves mediaUri null, and the method then
                // returns without doing anything.
                Uri mediaUri = savedUri != null ? findOrInsertMediaUri(this, new File(savedUri.getPath())) : null;
                if (mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(3);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK is added to the chooser intent before it is started from this
                    // activity.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // A CompatHelper fallback screen takes priority; only without one is the
                        // asset streamed to WallpaperManager here, using the same pending-flag
                        // handling as setWallpaper.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        // No app can take the picture: set it as wallpaper directly.
                        try {
                            if (photoPath != "") {
                                try {
                                    this.wallpaperChangePending = true;
                                    InputStream inputStream = getResources().getAssets().open(photoPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    return;
                                } catch (IOException e2) {
                                    this.wallpaperChangePending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            return;
                        } catch (NullPointerException e3) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The same listener is attached to both OK and Cancel; the listener passed in by
     * checkStoragePermission acts only on the positive button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    /**
     * Copies the asset into the app's private files folder under the current millisecond count
     * plus the asset's extension, so a ".png" asset gives a file named by a number followed by
     * ".png". The file is then exposed through a provider URI whose authority is the package name
     * plus ".provider".
     */
    private Intent buildShareIntent(int position) {
        Intent intent = null;
        if (this.shareEnabled) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                File file = new File(getFilesDir(), System.currentTimeMillis() + extension);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        // Reads up to 1024 bytes at a time and stops on the first read that
                        // returns 0 or less.
                        int count = inputStream.read(buffer, 0, 1024);
                        if (count <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // This lets the receiving app read the shared file.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", uri);
                    intent = shareIntent;
                } catch (Exception e) {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                    return null;
                }
            }
        }
        return intent;
    }

    /**
     * Returns null when sharing is disabled or the share intent could not be built; both callers
     * check for null before startActivity.
     */
    private Intent createShareChooser(int position) {
        if (this.shareEnabled) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns "" for a position outside the array or a blank entry, and otherwise the asset path
     * under the same prefix getItem uses.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97160_photo_files);
        return (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) ? "" : "Gallery97160/gallery_39/" + photoFiles[position];
    }

    /**
     * The range check lets callers pass position + 1 past the last page, or -1, without effect.
     * instantiateItem returns the existing fragment for the position, or builds one through
     * getItem.
     */
    private void updateFragmentAt(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < this.adapter.getCount()) {
            Fragment fragment = (Fragment) this.adapter.instantiateItem(this.pager, position);
            if (fragment != null) {
                ((PhotoViewerFragment) fragment).setCaptionVisible(visible, animate);
            }
        }
    }
}
