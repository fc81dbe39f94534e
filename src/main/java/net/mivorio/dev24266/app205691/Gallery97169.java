/*
 * Shows a swipeable viewer over photos bundled as app assets, with menus to toggle captions, share
 * a photo or set it as wallpaper. The page list comes from string-array resources, and
 * PhotoPagerAdapter builds a PhotoViewerFragment for each page while keeping weak references so
 * that caption changes can reach pages already loaded. Caption visibility is activity state, saved
 * under "CaptionState" and pushed to fragments when the user toggles captions, selects a page or
 * scrolls. Setting the wallpaper first checks the storage write permission. It then either streams
 * the asset straight to WallpaperManager, or copies it into a public Pictures folder, registers it
 * with MediaStore and offers an ACTION_ATTACH_DATA chooser; a wallpaper-changed receiver shows a
 * success toast. Sharing copies the asset into internal storage and sends it through a
 * FileProvider URI.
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
import android.provider.BaseColumns;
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

public class Gallery97169 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; here it is used only by
     * isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, so UnpinnedNoImage becomes
        // PinnedNoImage; any other style id from the superclass passes through unchanged.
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
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97169_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /** Called to check if this detail activity is reachable from the UP navigation button. */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    int pendingIndex = -1;

    /** Determine whether this gallery will open directly at an image */
    private boolean openAtIndex = false;

    /** Determine whether wallpaper feature enabled or disabled */
    private boolean wallpaperEnabled = false;

    /** Determine whether sharing feature enabled or disabled */
    private boolean shareEnabled = false;

    /** Determine whether image captions feature enabled or disabled */
    private boolean captionsEnabled = false;

    PhotoViewPager pager;
    PhotoPagerAdapter adapter;

    private boolean wallpaperPending = false;
    /**
     * This initializer only runs at construction; onCreate always overwrites the value from saved
     * state or from captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Toasts only while wallpaperPending is true. The flag is set just before this activity calls
     * setStream, so wallpaper changes made elsewhere arrive while it is false and are ignored. The
     * flag is then reset, so a single success toast is shown per change.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private PhotoHelper photoHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97169_activity_title);
        if (savedInstanceState != null) {
            // Uses the same key and the same default of true as onRestoreInstanceState, so a
            // bundle without the key shows captions.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        photoHelper = PhotoHelper.getInstance(this);

        // attach our broadcast receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(this.adapter);
        // The activity is the page listener, and its onPageSelected and onPageScrolled callbacks
        // push caption state to fragments.
        pager.setOnPageChangeListener(this);

        // Deep link to a photo
        if (openAtIndex) {
            // A deep link passes the page in the "index_position" extra. When there are no extras,
            // or the value is -1, the pager stays on its first page.
            Bundle extras = getIntent().getExtras();
            int position = -1;
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                // false jumps straight to the page with no scroll animation.
                pager.setCurrentItem(position, false);
            }
        }

        // Load ads after everything else has been initialised
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (bundle != null) {
            // Stores the current caption toggle so that onCreate and onRestoreInstanceState can
            // read it back under the same key.
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // The group id carries the action: 1 is wallpaper and 3 is share. Every item id is 0,
            // which is why onContextItemSelected switches on getGroupId.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    /** Set the specified photo as wallpaper on the device */
    private void setAsWallpaper(int position) {
        // On builds older than Gingerbread without "set as" support, the asset is streamed
        // directly to WallpaperManager; in every other case the work goes to setAsPicture. An
        // index with no photo gives an empty path and nothing happens.
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String imageName = getPhotoAssetPath(position);
                if (!imageName.equals("")) {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast that follows
                        // finds it true; it is reset on failure so a later unrelated change does
                        // not produce a toast.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(imageName);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            // The finally block closes the asset stream even when setStream
                            // throws.
                            stream.close();
                        }
                        // analytics tracking
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", imageName);
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                    } catch (IOException ioException) {
                        wallpaperPending = false;
                        Toast.makeText(this,R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // Returns so that the older-platform path never falls through to setAsPicture.
                return;
            }
            setAsPicture(position);
        }
    }

    /** Set the specified photo as picture on the device */
    private void setAsPicture(int position) {
        // Copies the asset to public storage, finds or creates its MediaStore entry and offers a
        // chooser of apps that can use the image. Since this block runs only when wallpaperEnabled
        // is true, the export below is always named as a wallpaper.
        if (wallpaperEnabled) {
            String imageName = getPhotoAssetPath(position);
            if (!imageName.equals("")) {
                // null means the copy failed or no destination could be built.
                Uri srcUri = exportPhotoToPictures(position, wallpaperEnabled);
                if (srcUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaStoreUri = findMediaStoreUri(this, new File(srcUri.getPath()));

                if (mediaStoreUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaStoreUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The receiving app gets read and write access to the MediaStore URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // The chooser is started as a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // analytics tracking
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", imageName);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);
                    try {
                        // Returns right after a successful start, so the fallbacks below run only
                        // when no activity can handle the chooser.
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        // The fallbacks run in order: first the compatibility wallpaper screen if
                        // one exists, then a direct stream of the asset to WallpaperManager,
                        // handled the same way as in setAsWallpaper.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        try {
                            if (!imageName.equals("")) {
                                try {
                                    wallpaperPending = true;
                                    InputStream stream = getResources().getAssets().open(imageName);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    } finally {
                                        stream.close();
                                    }
                                    // analytics tracking
                                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", imageName);
                                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                                } catch (IOException ioException) {
                                    wallpaperPending = false;
                                    Toast.makeText(this,R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                            // Nothing more to try
                        }
                    }
                }
            }
        }
    }

    /** Handle photo viewer menu selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions apply to the page currently shown in the pager, whichever view opened the menu.
        int photoIndex = pager.getCurrentItem();

        if (photoIndex != -1) {
        switch (item.getGroupId()) {
            case 1: // Set as wallpaper
                if (wallpaperEnabled) {
                    // Wallpaper requests go through the permission check, which itself reads the
                    // pager's current page.
                    setWallpaperWithPermission();
                }
                return true;
            case 2:
                return true;
            case 3: // Share
                if (shareEnabled) {
                    // createShareChooser returns null when sharing is off or the asset copy
                    // failed, and then nothing is started.
                    Intent chooserintent = createShareChooser(photoIndex);
                    if (chooserintent != null) {
                        startActivity(chooserintent);
                    }
                }
                return true;
        }}

        // Unknown groups, or an index of -1, fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    /** Inflate the options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Removes items from the inflated menu for any feature that is turned off.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than from the menu resource; its id
            // R.id.share is the one onOptionsItemSelected matches.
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

    /** Handle options menu events */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:

                // Toggle the caption status
                captionsVisible = !captionsVisible;

                // Update page for fragments whose caption visibility is changed after a delay
                int current = pager.getCurrentItem();
                // The visible page gets the delayed update, while the loop below updates the other
                // loaded pages immediately.
                updatePageFragment(current, captionsVisible, true);
                // Update caption visibility for loaded fragments that are not visible in the viewer
                for (int page = 0; page < adapter.getCount(); page++) {
                    Fragment fragment = null;
                    // There is no entry for a page that was never instantiated, and the reference
                    // is cleared for a page the adapter destroyed; both cases give a null
                    // fragment.
                    WeakReference<Fragment> reference = adapter.fragmentCache.get(page);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFrag = (PhotoViewerFragment) fragment;
                    // Skips the current page, already updated above, and pages with no live
                    // fragment.
                    if (page != current && photoFrag != null) {
                        photoFrag.setCaptionVisible(captionsVisible, false);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                // Goes through the same permission flow as the context menu's wallpaper action.
                setWallpaperWithPermission();
                return true;
            case R.id.share:
                // Shares the photo on the current page.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update the fragment whose page number is passed in, as long as it exists and is within bounds
     *
     * @param position The page number of the fragment that should be updated
     */
    private void updatePageFragment(int position, boolean visible, boolean delay) {
        // Out-of-range positions are ignored; this covers position+1 past the last page.
        // instantiateItem returns an existing fragment or creates one, and refreshes the cache
        // either way.
        if (position >= 0 && position < adapter.getCount()) {
            // The cast requires getItem to build only PhotoViewerFragment instances.
            PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, delay);
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that move off screen and saves their state.
     * fragmentCache maps each position to the latest fragment it produced, so the activity can
     * reach loaded pages without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Entries are never removed; a destroyed position keeps its key with a cleared reference.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);

            // Clearing after super.destroyItem makes later lookups for this position return null
            // while the key remains in the map.
            WeakReference<Fragment> reference = fragmentCache.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count comes from the file-name array alone; the title and caption arrays
            // need at least as many entries, because getItem indexes all three with the same
            // position.
            return getResources().getStringArray(R.array.Gallery97169_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Stays null if the resources or any of the three arrays are unavailable.
            Fragment fragment = null;

            Resources resources = getResources();
            if (resources != null) {
                String[] fileNames = resources.getStringArray(R.array.Gallery97169_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97169_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97169_photo_captions);

                if (fileNames != null && titles != null && captions != null) {
                    // The asset path uses the same prefix as getPhotoAssetPath; a file entry
                    // "a.jpg" becomes "Gallery97169/gallery_48/a.jpg". The fragment starts with
                    // the caption state current at creation.
                    fragment = PhotoViewerFragment.newInstance("Gallery97169/gallery_48/" + fileNames[position], titles[position], captions[position], captionsVisible, photoHelper);
                }
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds for this position, or
            // calls getItem to create one.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoFrag = (PhotoViewerFragment) fragment;
                // The old reference is cleared and then replaced, so the map always points at the
                // newest instance for each position.
                WeakReference<Fragment> reference = fragmentCache.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(photoFrag));
            }

            return fragment;
        }
    }

    /** Return asset path to photo at the specified index */
    private String getPhotoAssetPath(int index) {
        // An empty string means no photo; every caller tests for it with equals("").
        String path = "";
        String[] imageArray = getResources().getStringArray(R.array.Gallery97169_photo_files);

        // With three file entries, index 3 or -1, or a blank entry, leaves the path empty.
        if (index >= 0 && index < imageArray.length && !"".equals(imageArray[index])) {
            path = "Gallery97169/gallery_48/" + imageArray[index];
        }

        return path;
    }

    private Intent buildShareIntent(int index){
        // Copies the asset into the app's internal files directory and wraps that copy in a
        // FileProvider URI, because the asset cannot be handed to another app directly.
        if (shareEnabled) {
            Intent imageshareIntent = new Intent(Intent.ACTION_SEND);
            imageshareIntent.setType("image/*");
            String imageName = getPhotoAssetPath(index);
            if (!imageName.equals("")) {
                String fileExt = imageName.substring(imageName.lastIndexOf("."));
                // The name is the current time in milliseconds plus the asset's extension, so an
                // asset ending in ".png" is saved as that number followed by ".png".
                String fileName = System.currentTimeMillis() + fileExt;

                File shareFile = new File(getFilesDir(), fileName);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = getAssets().open(imageName);
                    byte[] buffer = new byte[1024];
                    int size = -1;
                    fos = new FileOutputStream(shareFile);
                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((size = is.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, size);
                    }
                    // On success both streams are closed here; on failure the catch block closes
                    // them quietly.
                    fos.close();
                    is.close();

                    // The authority is the package name plus ".provider", which must match a
                    // provider the app declares.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
                    // Grants the receiving app read access to the content URI.
                    imageshareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    imageshareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return imageshareIntent;
                } catch (Exception e) {
                    PhotoHelper.closeQuietly(is);
                    PhotoHelper.closeQuietly(fos);
                    return null;
                }
            }
        }

        return null;
    }

    /** Dispatch a share intent for the photo at the specified index */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent imageshareIntent = buildShareIntent(index);
            if (imageshareIntent != null) {
                // Wraps the send intent in a chooser with a "share using" title.
                return Intent.createChooser(imageshareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /** Export the specified photo to the Pictures folder */
    private Uri exportPhotoToPictures(int position, boolean isWallpaper) {
        Uri dstUri = null;
        File destFile = null;
        Uri srcUri = null;
        String imageName = getPhotoAssetPath(position);

        if (!imageName.equals("")) {
            srcUri = Uri.parse(imageName);

            if (srcUri != null) {
                String assetFileName = srcUri.getLastPathSegment();
                // Takes the text from the last dot, so "sunset.jpg" gives ".jpg".
                String suffix = assetFileName.substring(assetFileName.lastIndexOf("."));
                String extension;
                String mediaFileName = "";
                // Wallpaper exports use the base name "wallpaper" plus the asset's extension, so
                // "sunset.jpg" is saved as "wallpaper.jpg", or as a numbered variant if that file
                // already exists.
                if (isWallpaper) {
                    if (assetFileName != null && !"".equals(assetFileName)) {
                        suffix = assetFileName;
                        extension = suffix.substring(suffix.lastIndexOf("."));
                        mediaFileName = "wallpaper";
                    } else {
                        mediaFileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (assetFileName == null || "".equals(assetFileName)) {
                        mediaFileName = "image";
                        extension = ".jpg";
                    } else {
                        mediaFileName = assetFileName;
                        extension = suffix;
                    }
                }

                File dstFolder;
                // From Froyo on, the platform's public Pictures directory is used; older builds
                // build the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dstFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),File.separator+"Himpunan Doa Amalan");
                } else {
                    dstFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // Make sure that the destination directory exists before we attempt to create destination files..
                if (!dstFolder.exists()) {
                    // Creates any missing parent folders so the copy below has a directory to
                    // write into.
                    dstFolder.mkdirs();
                }

                String absDestinationPath = dstFolder.getAbsolutePath();
                String dst = null;

                if (absDestinationPath != null) {
                    dst = uniqueFileUri(absDestinationPath, mediaFileName, extension);
                }

                if (dst != null) {
                    dstUri = Uri.parse(dst);
                    if (dstUri != null) {
                        destFile = new File(dstUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // openFd throws for an asset stored compressed in the package; that
                        // IOException takes the failure path below.
                        copyAsset(getResources().getAssets().openFd(imageName), destFile);
                        // Asks the media scanner to index the new file; findMediaStoreUri also
                        // inserts a row itself if the file is not indexed yet.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                    } catch (IOException e) {
                        // Copy failures are logged, any partial file is removed and no URI is
                        // returned.
                        e.printStackTrace();
                        // Removes any partial copy so a later export does not see it as taken.
                        destFile.delete();
                        dstUri = null;
                    }
                }
            }
        }

        return dstUri;
    }

    /**
     * Looks the file up in MediaStore by its absolute path in the DATA column. An existing row
     * gives the content URI with its id appended, so id 42 gives the images URI ending in "/42".
     * If there is no row but the file exists, a new row is inserted and its URI returned.
     * Otherwise the result is null. The cursor is closed in every case.
     */
    private static Uri findMediaStoreUri(Context context, File file) {
        Uri mediaStoreUri = null;
        String filePath = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {BaseColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] {filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row is used.
            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            mediaStoreUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else if (file.exists()){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, filePath);
            mediaStoreUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        return mediaStoreUri;
    }

    private static String uniqueFileUri(String basePath, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(basePath, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(basePath, fileName);
        }
        return "file://" + basePath + File.separator + fileName;
    }

    /** Copy the contents of an asset to the specified file */
    private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(src.createInputStream());
            // Opening the output creates the file, or truncates it if it exists.
            out = new BufferedOutputStream(new FileOutputStream(dst));

            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so exportPhotoToPictures can delete the partial file and return null.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /** Request code used when asking for the storage permission */
    private int permissionRequestCode;

    /**
     * Writing to external storage needs WRITE_EXTERNAL_STORAGE. If it is granted, the current page
     * is set at once. If not, the permission is requested, after a rationale dialog when the
     * platform suggests one, and onRequestPermissionsResult finishes the work under request code
     * 2.
     */
    private void setWallpaperWithPermission() {
        // Request code 2 is the value onRequestPermissionsResult matches; the direct request below
        // passes the same literal.
        permissionRequestCode = 2;
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            // We're already allowed to save the file so go ahead and set the wallpaper
            setAsWallpaper(pager.getCurrentItem());
        } else {
            // Check if we should display a message to give the user context for the permission request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this callback; only the positive button sends
                        // the request, so cancelling ends the flow with no request.
                        if (which == DialogInterface.BUTTON_POSITIVE){
                            // If the user has selected "ok", send the permission request
                            ActivityCompat.requestPermissions(Gallery97169.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                // Permission hasn't been granted yet, request it
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener permissionResultCallback) {
        // The same listener is attached to OK and Cancel, and it tells them apart by the button
        // value it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, permissionResultCallback)
                .setNegativeButton(android.R.string.cancel, permissionResultCallback)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                {
                    // An empty result array counts as a denial. The page used is the one current
                    // when the result arrives.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsWallpaper(pager.getCurrentItem());
                    }
                }
                break;
            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * Clears pager.activeView, then refreshes the captions of the page at position with no delay.
     */
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;

        updatePageFragment(position, captionsVisible, false);
    }

    /**
     * Refreshes the page at position and the page after it without delay; a position+1 past the
     * end is dropped by the bounds check.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updatePageFragment(position, captionsVisible,false);
        updatePageFragment(position+1, captionsVisible,false);
    }
}
