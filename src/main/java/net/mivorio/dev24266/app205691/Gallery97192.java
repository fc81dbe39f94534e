/*
 * Shows a swipeable gallery of photos bundled as app assets, with optional captions, sharing and
 * set-as-wallpaper actions. Three parallel string arrays (files, titles, captions) feed the pager
 * adapter, which builds one PhotoViewerFragment per position and keeps weak references so a
 * caption toggle can reach pages already created. Sharing copies the asset into the app's private
 * files directory and sends it through a provider URI. Setting a wallpaper first checks
 * write-storage permission, then exports the asset to the public Pictures area and offers an
 * attach-data chooser, falling back to WallpaperManager. A wallpaper-changed receiver confirms
 * success, and caption visibility is kept across recreation in the saved-instance bundle.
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

public class Gallery97192 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static helper shared by every instance of this screen; its only use here is deciding whether
     * the parent screen is reachable.
     */
    private final static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Request code for the storage permission; ensureStoragePermission sets it to 2, which is the
     * case onRequestPermissionsResult handles.
     */
    private int storagePermissionCode;

    PhotoPagerAdapter pagerAdapter;
    int selectedPosition = -1;
    PhotoViewPager viewPager;

    /**
     * Feature switches: useIntentIndex lets the launching intent's index_position extra choose the
     * first page, and the other three gate the wallpaper, share and caption menu items as well as
     * the code paths behind them.
     */
    private boolean useIntentIndex = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set true just before this screen writes the wallpaper and reset on failure or once the
     * receiver has shown its toast, so wallpaper changes made elsewhere produce no message.
     */
    private boolean wallpaperPending = false;

    /**
     * Initializer runs at construction; onCreate and onRestoreInstanceState then overwrite it from
     * saved state when there is any.
     */
    private boolean captionsVisible = captionsEnabled;

    private PhotoHelper photoHelper = null;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's active view before the newly selected page receives the current
        // caption state without animation.
        viewPager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }

    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // While dragging, the page at position and the one to its right can both be on screen, so
        // both get the caption state; updateFragment ignores position + 1 when it runs past the
        // last page.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    /**
     * Builds one fragment per photo on demand and records, per position, a weak reference to the
     * fragment the base class hands out, so the activity can update live pages without keeping
     * destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Entries are cleared but never removed, so a lookup can return a reference whose get()
         * yields null; readers must check both the reference and its target.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The three arrays are indexed by the same position, so the titles and captions arrays
         * must each be at least as long as the files array that defines getCount, or this throws
         * for the later pages.
         */
        @Override
        public Fragment getItem(int position) {
            // Load the photo arrays for the fragment.
            Resources resources = getResources();
            if (resources != null) {
                final String[] photoFiles =
                        resources.getStringArray(R.array.Gallery97192_photo_files);
                final String[] photoTitles =
                        resources.getStringArray(R.array.Gallery97192_photo_titles);
                final String[] photoCaptions =
                        resources.getStringArray(R.array.Gallery97192_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path is the fixed gallery folder plus the file entry, the same
                    // prefix getPhotoPath uses, so share and wallpaper act on the exact asset the
                    // page displays; the current captionsVisible is passed in so pages created
                    // later already match the toggle.
                    return PhotoViewerFragment.newInstance(
                            "Gallery97192/gallery_70/" + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsVisible,
                            photoHelper);
                }
            }
            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

        @Override
        public int getCount() {
            // The page count is the length of the files array, reread from resources on every
            // call.
            return getResources()
                    .getStringArray(R.array.Gallery97192_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment already kept for this position or creates one
            // through getItem, so updateFragment may build a page just by asking for it.
            Object item = super.instantiateItem(container, position);

            if (item != null) {
                final PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> fragmentWeakReference =
                        fragmentCache.get(position);
                if (fragmentWeakReference != null) {
                    // Clears the stale reference before replacing it so nothing holding the old
                    // reference can still reach the old fragment through it.
                    fragmentWeakReference.clear();
                }
                fragmentCache.put(position, new WeakReference<>(fragment));
            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After the base class removes the fragment, the cache entry is cleared so caption
            // updates skip this position until it is instantiated again.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentWeakReference =
                    fragmentCache.get(position);
            if (fragmentWeakReference != null) {
                fragmentWeakReference.clear();
            }
        }
    }

    /**
     * Inner class so it can read and reset the activity's wallpaperPending flag; registered in
     * onCreate and unregistered in onDestroy.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(
                        context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart, for example UnpinnedNoImage
     * becomes PinnedNoImage; any other style id is returned unchanged.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; the receiver must be unregistered
        // before the activity goes away.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key gives true, whereas a fresh start uses captionsEnabled.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97192_activity_title);

        // Saved state wins over the feature flag, so a toggled caption setting survives rotation
        // and other recreation.
        captionsVisible = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) :
                captionsEnabled;

        // Fetched before the adapter exists because getItem passes it to every fragment it builds.
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run so the change broadcast is never missed.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels; at a display density of 2.0 this yields 32
        // px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        // Attached after the adapter so page callbacks can rely on pagerAdapter and its count.
        viewPager.setOnPageChangeListener(this);

        // A missing extras bundle or an index_position of -1 leaves the pager on page 0; otherwise
        // it jumps straight to the requested page without animation.
        if (useIntentIndex) {
            Bundle bundle = getIntent().getExtras();
            int selectedIndex;
            if (bundle != null) {
                selectedIndex = bundle.getInt("index_position", -1);
            } else {
                selectedIndex = -1;
            }
            if (selectedIndex != -1) {
                viewPager.setCurrentItem(selectedIndex, false);
            }
        }

        // Loads the content ad into its layout slot; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are told apart only by group id (1 wallpaper, 3 share) because every item uses id
        // 0; onContextItemSelected dispatches on the same group ids.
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
        // Actions always target the page showing when the item is picked.
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Setting the wallpaper can finish later in onRequestPermissionsResult if
                        // the permission still has to be granted.
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    // Group 2 is consumed with no action; no item in that group is added here.
                    return true;
                case 3:
                    if (shareEnabled) {
                        final Intent chooserIntent = createShareChooser(position);
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated, then items for disabled features are removed; share is added
        // in code so it always shows as an action with its icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(
                    Menu.NONE,
                    R.id.share,
                    Menu.NONE,
                    R.string.options_menu_share);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // XOR with true flips the flag; the current page animates its change, while other
                // pages switch instantly.
                captionsVisible ^= true;
                int position = viewPager.getCurrentItem();
                updateFragment(position, captionsVisible, true);
                // Reads the weak cache directly instead of calling instantiateItem, so pages not
                // built yet are not created; they pick up the new state when getItem builds them.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Only touch fragments that are already created.
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        cachedFragment = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != position && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Out-of-range positions are ignored, which covers position + 1 past the last page during
     * scrolling; instantiateItem may create the fragment, which also records it in fragmentCache.
     */
    private void updateFragment(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaption, animate);
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up the media store row whose DATA column equals the file's absolute path and builds
     * its content URI, for example row id 42 gives the images URI ending in /42. With no match it
     * inserts a row holding only the path, provided the file exists, and returns the inserted URI;
     * otherwise it returns null. The cursor is closed on both paths.
     */
    private static Uri findOrInsertMediaUri(Context context, File outputFile) {
        final String path = outputFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { path },
                null);

        if (null != cursor && cursor.moveToFirst()) {
            final int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int id = cursor.getInt(idIndex);
            cursor.close();
            return Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        }
        if (null != cursor) {
            cursor.close();
        }

        if (outputFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
        }

        return null;
    }

    private static String uniqueFileUri(
            String directoryPath,
            String filename,
            String extension) {
        String uniqueFilename = filename + extension;
        File file = new File(directoryPath, uniqueFilename);
        int counter = 0;
        while (file.exists()) {
            counter++;
            uniqueFilename = filename + counter + extension;
            file = new File(directoryPath, uniqueFilename);
        }
        return "file://" + directoryPath + File.separator + uniqueFilename;
    }

    /**
     * Copies the asset through an 8 KiB buffer until read returns -1. Failures are printed and
     * rethrown so the caller can delete the partial file; an exception thrown while closing
     * replaces any exception already in flight.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File outputFile)
            throws IOException {
        OutputStream out = null;
        InputStream in = null;
        int byteRead;
        try {
            byte[] buffer = new byte[8 * 1024];
            in = new BufferedInputStream(assetFd.createInputStream());

            out = new BufferedOutputStream(
                    new FileOutputStream(outputFile));

            while ((byteRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, byteRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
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
                throw e;
            }
        }
    }

    /**
     * If the permission is already granted, the wallpaper is set at once. Otherwise it is
     * requested with code 2, either directly or after a rationale dialog when the system says one
     * should be shown, and the work resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        storagePermissionCode = 2;
        // Storage access is needed to save the picture before it can be set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again if the user agrees.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonPressed) {
                                // Both dialog buttons share this listener; only the positive
                                // button asks again, and cancel just closes the dialog.
                                if (buttonPressed == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(
                                            Gallery97192.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            storagePermissionCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must check which button was pressed.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener){
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Storage permission granted: continue setting the wallpaper.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Uri exportPhotoToPictures(int position, boolean isWallpaper){

        final String photoPath = getPhotoPath(position);
        String extension = "";
        String fileName = "";
        Uri uri = null;
        File outFile = null;

        // getPhotoPath returns the empty string when the position has no file, so the export stops
        // here with null.
        if (photoPath != ""){
            uri = Uri.parse(photoPath);
            if (uri != null){
                fileName = uri.getLastPathSegment();
                extension =
                        fileName.substring(fileName.lastIndexOf("."));
            } else {
                return null;
            }
        } else {
            return null;
        }

        if (isWallpaper){
            if (fileName == null || "".equals(fileName)) {
                fileName = "wallpaper";
                extension = ".jpg";

            } else {
                extension = fileName.substring(
                        fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                extension = ".jpg";
            }
        }

        File directory;

        // Froyo and later ask the platform for the public Pictures directory; older releases build
        // the same location under the external storage root, with the app's subfolder appended in
        // both cases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            directory =
                    new File(Environment
                            .getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
        } else {
            directory =
                    new File(Environment.getExternalStorageDirectory()
                            + File.separator
                            + "Pictures"
                            + File.separator
                            + "Himpunan Doa Amalan");
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }

        String imageUri = directory.getAbsolutePath();
        if (imageUri != null) {
            imageUri =
                    uniqueFileUri(imageUri, fileName, extension);
        }

        if (imageUri != null) {
            uri = Uri.parse(imageUri);
            if (uri != null) {
                outFile = new File(uri.getPath());
            }
        }

        if (outFile != null) {
            try {
                // openFd only works for assets stored uncompressed in the package; otherwise it
                // throws an IOException, which is handled below like any failed copy.
                copyAssetToFile(
                        getResources().getAssets().openFd(photoPath),
                        outFile);
                // Asks the media scanner to index the new file so gallery apps and the media store
                // can see it.
                Intent mediaScanIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                this.sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // Removes any partially written file so a failed export leaves nothing behind
                // before returning null.
                outFile.delete();
                return null;
            }
        } else {
            uri = null;
        }

        return uri;
    }

    /**
     * Exports the asset as a wallpaper file, resolves its media store content URI and offers an
     * attach-data chooser with read and write grants so the chosen app can use the image. If no
     * app handles the chooser, a CompatHelper fallback is shown when available; otherwise the
     * asset is written directly through WallpaperManager.
     */
    private void setAsPicture(int position) {
        if (wallpaperEnabled) {
            final String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                final Uri uri = exportPhotoToPictures(position, wallpaperEnabled);
                if (uri == null) {
                    return;
                }
                final Uri media = findOrInsertMediaUri(this, new File(uri.getPath()));
                if (media != null) {
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(
                            media,
                            "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(
                            intent,
                            this.getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    // Two events are logged per action, one carrying the asset path and one
                    // without it.
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // When a compatibility fallback exists it handles the request, and the
                        // direct wallpaper write below is skipped.
                        if (CompatHelper.hasWallpaperFallback()){
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        try {
                            if (photoPath != "") {
                                try {
                                    // Set before writing so the wallpaper-changed broadcast that
                                    // follows makes the receiver show the success toast.
                                    wallpaperPending = true;
                                    InputStream stream =
                                            getResources().getAssets().open(photoPath);
                                    WallpaperManager manager =
                                            WallpaperManager.getInstance(this);
                                    try {
                                        manager.setStream(stream);
                                    } finally {
                                        stream.close();
                                    }

                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent(
                                            "Photo",
                                            "Set as wallpaper",
                                            photoPath);
                                    AnalyticsTracker.trackEvent(
                                            "Photo",
                                            "Set as wallpaper",
                                            null);
                                } catch (IOException ioe) {
                                    wallpaperPending = false;
                                    Toast.makeText(
                                            this,
                                            R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException ex) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * On Gingerbread and later, or when CompatHelper reports set-as support, the request goes
     * through the chooser in setAsPicture. Otherwise the asset stream is written straight to
     * WallpaperManager; the stream is closed in finally even if setStream throws, and a failure
     * resets the pending flag and shows an error toast.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()){
                setAsPicture(position);
                return;
            }
            final String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                try {
                    wallpaperPending = true;
                    InputStream stream =
                            getResources().getAssets().open(photoPath);
                    WallpaperManager manager =
                            WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(stream);
                    } finally {
                        stream.close();
                    }

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(
                            this,
                            R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; returns null when sharing is
     * off or the intent could not be built, so callers start nothing.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            final Intent intent = buildShareIntent(position);

            if (intent != null){
                return Intent.createChooser(
                    intent,
                    getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Copies the asset into the app's private files directory under a name built from the current
     * time in milliseconds plus the asset's extension, such as a millisecond count followed by
     * .jpg, then shares it through a provider URI whose authority is the package name plus
     * .provider. The read grant lets the receiving app open it, and any exception during copy or
     * URI lookup makes the method return null.
     */
    private Intent buildShareIntent(int position) {

        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            final String photoPath = getPhotoPath(position);
            if (photoPath != "") {

                final String shareExtension =
                        photoPath.substring(photoPath.lastIndexOf("."));
                final String shareFilename = System.currentTimeMillis() + shareExtension;
                final File photoFile = new File(getFilesDir(), shareFilename);

                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    fileOutputStream =
                            new FileOutputStream(photoFile);
                    int count = 0;
                    // read returns -1 at the end of the asset, so the loop stops on any count that
                    // is not positive.
                    while ((count = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }

                    // Closing here flushes the file before its URI is handed out; the quiet closes
                    // in finally cover the paths that throw.
                    fileOutputStream.close();
                    inputStream.close();

                    Uri uri = FileProviderWrapper.getUriForFile(
                            getApplicationContext(),
                            getPackageName() + ".provider",
                            photoFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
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
     * Returns the asset path for a position inside the files array whose entry is not blank, and
     * the empty string otherwise; every caller treats the empty string as no photo and stops.
     */
    private String getPhotoPath(int position) {

        Resources resources = getResources();
        final String[] photoFiles =
                resources.getStringArray(R.array.Gallery97192_photo_files);
        if (position >= 0 && position < photoFiles.length
                && !"".equals(photoFiles[position])){
            return "Gallery97192/gallery_70/" + photoFiles[position];
        } else {
            return "";
        }
    }
}
