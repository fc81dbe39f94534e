/*
 * Shows a swipeable pager of photos bundled as app assets, whose file names, titles and captions
 * come from three parallel string-array resources indexed by page position. The adapter builds one
 * viewer fragment per page and keeps weak references to live pages, so the caption toggle can
 * reach pages already on screen, while scroll and selection callbacks push the current caption
 * state onto pages as they come into view. The options and context menus lead to sharing, which
 * copies the asset into app-private storage and shares it through a content URI, or to setting a
 * wallpaper, which checks the storage write permission first, then saves the photo to the public
 * pictures folder and offers it through an attach-data chooser, with WallpaperManager as a
 * fallback. captionsShown is saved across recreation under "CaptionState", and wallpaperSetPending
 * links a wallpaper attempt to the receiver registered in onCreate and unregistered in onDestroy.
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
import android.view.MenuInflater;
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

public class Gallery97176 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so a single helper instance is shared by every instance of this activity; here it is
     * used only for the parent reachability check.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    int initialPosition = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 in ensureStoragePermission before the rationale dialog reads it;
     * onRequestPermissionsResult matches on the literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;

    /**
     * Feature switches read by the menus and by the share and wallpaper methods; a false value
     * removes the matching menu item and makes the related method return without acting.
     */
    private boolean restorePosition = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsAvailable = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a wallpaper stream is written and cleared by the receiver or on IOException,
     * so the success toast appears only for a wallpaper change this activity started.
     */
    private boolean wallpaperSetPending = false;
    /**
     * The initializer copies captionsAvailable when the object is built; onCreate assigns the
     * field again in both branches.
     */
    private boolean captionsShown = captionsAvailable;
    private PhotoHelper photoHelper = null;

    /**
     * Supplies and tracks the photo pages; FragmentStatePagerAdapter may destroy off-screen pages
     * and rebuild them later from getItem.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position and weak so the map never keeps a destroyed fragment alive;
         * destroyItem clears the reference but keeps the key, so a lookup can return a reference
         * whose target is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();


        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Stays null if resources can't be read or an array is missing, and that null is
            // handed back to the base adapter.
            Fragment fragment = null;
            Resources resources = Gallery97176.this.getResources();
            if (resources != null) {
                // The three arrays are parallel: index position in each must describe the same
                // photo, and titles and captions must be at least as long as the file array,
                // because getCount uses its length and a shorter array would throw
                // ArrayIndexOutOfBoundsException here.
                String[] fileNames = resources.getStringArray(R.array.Gallery97176_photo_files);
                String[] fileTitles = resources.getStringArray(R.array.Gallery97176_photo_titles);
                String[] fileCaptions = resources.getStringArray(R.array.Gallery97176_photo_captions);

                if (fileNames != null && fileTitles != null && fileCaptions != null) {
                    // For a file entry "a.jpg" this gives "Gallery97176/gallery_55/a.jpg", the
                    // same prefix getPhotoAssetPath builds, so viewing, sharing and wallpaper all
                    // read the same asset.
                    String imagePath = "Gallery97176/gallery_55/" + fileNames[position];
                    // Passes the current caption state so a freshly built page matches the toggle
                    // even if it was off screen when the toggle changed.
                    fragment = PhotoViewerFragment.newInstance(imagePath, fileTitles[position], fileCaptions[position], captionsShown, photoHelper);
                }
            }

            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The base class removes the fragment first; clearing the weak reference afterwards
            // makes the caption loop in onOptionsItemSelected skip this position.
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> reference = fragmentRefs.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position when one
            // exists, so setFragmentCaptions can call this to look up a live page; the reference
            // is replaced on every call so the map always points at the returned object.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                // Assumes every page is a PhotoViewerFragment, which getItem guarantees.
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                final WeakReference<Fragment> reference = fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        @Override
        public final int getCount() {
            // Re-read from resources on each call; it fixes the valid page range 0 to length minus
            // 1 that setFragmentCaptions and getPhotoAssetPath check against.
            return Gallery97176.this.getResources().getStringArray(R.array.Gallery97176_photo_files).length;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery97176_activity_title);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Starts from the base class choice; only the two unpinned ids are remapped, for example
        // UnpinnedNoImage becomes PinnedNoImage, and any other id is returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        // Detail pages always use the pinned variant of the style
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names this activity may navigate up to, from a shared array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97176_activity_title);
        if (savedInstanceState != null) {
            // Restores the toggle after recreation, defaulting to true if the key is absent; a
            // first launch uses captionsAvailable instead.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsAvailable;
        }

        // Assigned before the adapter is attached below, because getItem passes this field to
        // every new page.
        this.photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy; unregistering a receiver that was
        // never registered throws IllegalArgumentException, so both calls must stay together.
        this.registerReceiver(wallpaperReceiver, intentFilter);

        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());

        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts 16 dp into pixels for the current screen density, for example 32 px at a
        // density of 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        this.pager.setPageMargin(margin);

        this.pager.setAdapter(this.pagerAdapter);
        // Makes this activity receive the scroll and selection callbacks that keep captions in
        // sync.
        this.pager.setOnPageChangeListener(this);

        // Configure the remaining static properties of the UI.
        if (this.restorePosition) {
            // -1 is the sentinel for no position given; any other value from the extras is passed
            // to setCurrentItem with smooth scrolling off.
            int index = -1;
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position",-1);
            }
            if (index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        // The same content ad slot is loaded again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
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
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Only the caption toggle is saved; the key must match the one read in onCreate and
            // onRestoreInstanceState.
            state.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Read before calling the base class, so captionsShown is already current while the
            // base restore runs.
            captionsShown = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the same placement into the same layout used in onCreate.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver stays registered for the whole span between onCreate and onDestroy, so a
        // wallpaper change finishing while the activity is in the background still clears the
        // pending flag.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items are removed after inflation, so the menu resource must define the captions and
            // set_as_wallpaper ids for these removals to find them.
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share item is added in code with the share id that onOptionsItemSelected
            // handles, and is always shown as a toolbar action with the share icon.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The shared state is flipped first so the current page (animated) and the other
                // live pages (not animated) all take the same new value.
                captionsShown = !captionsShown;
                int currentItem = pager.getCurrentItem();
                setFragmentCaptions(currentItem, captionsShown, true);
                // Update the other pages that are still held by the adapter
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    // Only pages with a live weak reference are updated; pages destroyed or not
                    // yet built pick up captionsShown from getItem or setFragmentCaptions when
                    // they appear.
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment page = (PhotoViewerFragment)fragment;
                    if (i != currentItem && page != null) {
                        page.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Starts with the permission check; the wallpaper work runs in setAsWallpaper once
                // the permission is held or granted.
                ensureStoragePermission();
                return true;
            case R.id.share:
                // A null chooser means sharing is off or the asset copy failed, and then nothing
                // is started.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The group id carries the action while all item ids are 0; onContextItemSelected
            // switches on group 1 for wallpaper and 3 for share.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // The action applies to the page showing when the item is picked.
        int index = pager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    break;
                case 2:
                    // Group 2 is consumed and reported as handled without doing anything.
                    break;
                case 3: {
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(index);
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    // Groups not added by this activity go to the base class, whose result is
                    // returned.
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    // Page scroll state changed
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    // Page scrolled
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page at position and the one to its right can both be visible, so
        // both get the current state without animation; setFragmentCaptions ignores position + 1
        // past the last page.
        setFragmentCaptions(position, captionsShown, false);
        setFragmentCaptions(position + 1, captionsShown, false);

    }

    // Page selected
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // The newly selected page gets the current state without animation.
        setFragmentCaptions(position, captionsShown, false);
    }

    private void setFragmentCaptions(int page, boolean show, boolean animate) {
        // The bounds check stops instantiateItem being asked for a position outside 0 to
        // getCount() - 1; the call also refreshes the weak reference map for that page.
        if (page >= 0 && page < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, page);
            if (fragment != null) {
                fragment.setCaptionVisible(show, animate);
            }
        }
    }

    private Intent createShareChooser(int index) {
        // Wraps the share intent in a chooser titled by share_using; a null share intent gives a
        // null result.
        if (shareEnabled) {
            Intent intent = createShareIntent(index);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return null;
    }

    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            // ACTION_SEND with a generic image type, with the stream attached below only if the
            // copy succeeds.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != null && !assetPath.equals("")) {

                // Takes the extension with its dot from the last dot on, for example ".png" from
                // "a.png".
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // A name built from the current time in milliseconds plus the extension, for
                // example 5000 and ".png" give "5000.png", so each share writes a new file into
                // the files directory.
                String cachedName = "" + System.currentTimeMillis() + extension;
                File cachedFile = new File(getFilesDir(), cachedName);

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getAssets().open(assetPath);
                    byte[] buf = new byte[1024];
                    int len;
                    out = new FileOutputStream(cachedFile);
                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((len = in.read(buf, 0, 1024)) > 0) {
                            out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                    // The authority is the package name followed by ".provider"; the resulting
                    // content URI replaces a raw file path, which other apps can't open in private
                    // storage.
                    Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", cachedFile);
                    // The read grant lets the receiving app open the URI without holding any
                    // storage permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
               } catch (Exception ex) {
                    // Any failure while copying or building the URI closes both streams and
                    // returns null, so no chooser is shown.
                    PhotoHelper.closeQuietly(out);
                    PhotoHelper.closeQuietly(in);
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }

            return shareIntent;
        }

        return null;
    }

    private String getPhotoAssetPath(int index) {
        // Returns "" rather than null when the index is out of range or the file entry is empty;
        // every caller checks against "".
        String assetPath = "";

        Resources resources = getResources();
        String[] fileNames = resources.getStringArray(R.array.Gallery97176_photo_files);
        // For example index 5 with three file entries falls outside the range and gives "".
        if (index >= 0 && index < fileNames.length && !"".equals(fileNames[index])) {
            assetPath = "Gallery97176/gallery_55/" + fileNames[index];
        } else {
            assetPath = "";
        }

        return assetPath;
    }

    /**
     * An inner class, so it reads and clears the activity's pending flag; wallpaper changes made
     * elsewhere find the flag false and show nothing.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // On Gingerbread or newer, or when the compat helper reports support, it saves the
            // file and offers the attach chooser; only otherwise does it stream the asset straight
            // to WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                attachAsPicture(index);
            } else {
                String assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast caused by this
                        // call finds the flag set.
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // The finally block closes the asset stream even when setStream
                            // throws.
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (java.io.IOException ex) {
                        // Clearing the flag on failure keeps a later, unrelated wallpaper change
                        // from showing the success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Copies the asset through an 8 KB buffer until read returns -1; an IOException is printed and
     * rethrown so saveImage can drop the URI, and both streams are closed in the finally block.
     */
    private static void copyAsset(AssetFileDescriptor asset, File outputFile) throws IOException {
        // Read existing assets file
        InputStream input = null;
        OutputStream output = null;
        byte[] buffer = new byte[1024 * 8]; // 8K
        try {
            input = new BufferedInputStream(asset.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(outputFile));
            while (true) {
                int bytesRead = input.read(buffer);
                if (bytesRead == -1) break;
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    private static String uniqueFilePath(String parentDir, String baseFileName, String extension) {
        String combinedName = baseFileName + extension;
        File file = new File(parentDir, combinedName);

        // Add a number after the name for a unique file path
        int count = 0;
        while (file.exists()) {
            count++;
            combinedName = baseFileName + count + extension;
            file = new File(parentDir, combinedName);
        }

        return "file://" + parentDir + File.separator + combinedName;
    }

    /**
     * Looks the image up by its absolute path in the DATA column; if a row exists it builds the
     * content URI from its id, otherwise it inserts a new row when the file exists, and it returns
     * null when neither applies.
     */
    private static Uri insertImageIntoMediaStore(Context context, File imageFile) {
        String path = imageFile.getAbsolutePath();
        Cursor cursor = null;
        Uri uri = null;
        int imageId = 0;
        String[] projection = { MediaStore.Images.Media._ID };

        // Does this image exist in the MediaStore?
        // If it does, pull its content URI
        cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {path},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            imageId = cursor.getInt(idColumn);
            // For example a row id of 42 gives EXTERNAL_CONTENT_URI followed by "/42".
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        } else {
            // Do we have a valid path? Add it to the MediaStore
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // The cursor is closed on both branches before returning.
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    private Uri saveImage(int index, boolean asWallpaper) {
        String assetPath = this.getPhotoAssetPath(index);
        Uri uri = null;
        File destFile = null;

        if (assetPath != "") {
            // The asset path is parsed only to get its last segment, for example "a.jpg" from
            // "Gallery97176/gallery_55/a.jpg".
            Uri photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                String extension = fileName.substring(fileName.lastIndexOf("."));

                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        // In wallpaper mode the name becomes "wallpaper" while the extension is
                        // kept, so "a.png" is saved as "wallpaper.png", or "wallpaper1.png" if
                        // that is taken.
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (fileName != null && !"".equals(fileName)) {
                        // do nothing, it is fine
                    } else {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }


                // Form the destination path
                File targetDir = null;
                // API 8 and newer ask the platform for the public pictures directory; older
                // devices build the matching folder from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // Creates the folder and any missing parent folders on first use.
                if (!targetDir.exists()) { targetDir.mkdirs(); }
                String parentPath = targetDir.getAbsolutePath();

                // Unique name
                String destFileUrl = null;
                if (parentPath != null) {
                    destFileUrl = uniqueFilePath(parentPath, fileName, extension);
                }

                if (destFileUrl != null) {
                    // The URL is turned back into a path for the File, and the same uri is the
                    // data of the scanner broadcast so the new image gets indexed.
                    uri = Uri.parse(destFileUrl);
                    if (uri != null) {
                        destFile = new File(uri.getPath());
                    }
                }
                if (destFile != null) {

                    try {
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAsset(afd, destFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A failed copy returns null, which attachAsPicture treats as a reason to
                        // stop.
                        uri = null;
                    }
                }
            }
        }

        return uri;
    }

    private void attachAsPicture(int index) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                // Passes wallpaperEnabled as asWallpaper, which is true at this point because the
                // method returns early otherwise, so the file is saved under the "wallpaper" name.
                Uri imageUri = saveImage(index, wallpaperEnabled);
                if (imageUri == null) {
                    return;
                }
                Uri mediaStoreUri = insertImageIntoMediaStore(this, new File(imageUri.getPath()));
                if (mediaStoreUri != null) {
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(mediaStoreUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // Read and write grants let the chosen app open and change the image through
                    // the content URI.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException ex) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // Try to set anyway as an alternative fallback method
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream is = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioEx) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignored; the wallpaper is simply not set
                            }
                        }
                    }
                }
            }
        }
    }

    private void ensureStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The field is read later by the dialog callback; the direct request below passes the same
        // literal 2.
        permissionRequestCode = 2;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale appears when the system reports an earlier denial; the request is made
            // only if the user presses OK, since Cancel shares the listener but fails the
            // BUTTON_POSITIVE check.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Gallery97176.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // Permission already held, so the current page is processed at once.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as for a cancelled request, or a denial leaves things
                // unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page showing when the result arrives, not the one showing when the
                    // request was made.
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

}
