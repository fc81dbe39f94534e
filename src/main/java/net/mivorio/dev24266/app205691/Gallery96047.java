/*
 * Shows a swipeable pager of photos bundled as app assets, with optional captions, a share action
 * and a set-as-wallpaper action. The adapter reads three parallel string arrays (files, titles,
 * captions) by page position, builds one PhotoViewerFragment per page and keeps weak references so
 * the activity can reach live pages when captions are toggled. Wallpaper requests pass a
 * storage-permission check. They then either hand a copy saved in the public Pictures folder to an
 * "attach data" chooser, or stream the asset straight into WallpaperManager. A receiver registered
 * in onCreate and removed in onDestroy confirms a change this activity started. Sharing copies the
 * asset to internal storage and sends it through a file provider URI.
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

/**
 * The activity listens to its own pager so that caption visibility can be pushed to each page as
 * it scrolls into view or is selected.
 */
public class Gallery96047 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    PhotoPagerAdapter adapter;
    PhotoViewPager viewPager;

    /**
     * Supplies one PhotoViewerFragment per entry of the photo file array. The state adapter
     * destroys and recreates off-screen pages, so pageFragments holds weak, possibly cleared
     * references, and every reader must null-check get().
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        // Keeps track of the fragments currently instantiated for each page
        Map<Integer, WeakReference<Fragment>> pageFragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            pageFragments = new HashMap<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held for this position, or creates one
            // through getItem. Any earlier reference for the position is cleared before it is
            // replaced, so the map only reaches the latest fragment.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> reference = pageFragments.get(position);
                if (reference != null) {
                    reference.clear();
                }
                pageFragments.put(position, new WeakReference<>(fragment));
            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The map entry is kept and only its reference is cleared; later lookups for this
            // position find a reference whose get() returns null until the page is instantiated
            // again.
            WeakReference<Fragment> fragmentReference = pageFragments.get(position);
            if (fragmentReference != null) {
                fragmentReference.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count follows the file array alone. getItem indexes the title and caption
            // arrays with the same position, so they need at least as many entries.
            return getResources().getStringArray(R.array.Gallery96047_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery96047_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery96047_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery96047_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path is the fixed folder plus the array entry; for example, an
                    // entry "a.jpg" becomes "Gallery96047/gallery_9/a.jpg". The current
                    // captionsVisible value is passed in, so a page created later starts in the
                    // caption state chosen at that moment.
                    String assetPath = "Gallery96047/gallery_9/" + photoFiles[position];
                    return PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], captionsVisible, photoHelper);
                }
            }
            return null;
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Request code used by the rationale-dialog path of setWallpaperWithPermission. It is set to
     * 2, the only code onRequestPermissionsResult handles itself.
     */
    private int permissionRequestCode;
    int currentPosition = -1;
    /**
     * Gates reading the "index_position" extra in onCreate; while false, the pager opens on its
     * first page.
     */
    private boolean hasInitialIndex = false;
    private boolean canSetWallpaper = false;
    private boolean canShare = false;

    private boolean captionsAvailable = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    /**
     * Set to true just before a direct WallpaperManager write and reset if that write fails.
     * WallpaperChangedReceiver shows its toast only while this is true and then clears it, so
     * wallpaper changes made elsewhere stay silent.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Field initializers run in declaration order, so captionsAvailable already holds its value
     * here; onCreate overwrites this field before any page is built.
     */
    private boolean captionsVisible = captionsAvailable;

    private PhotoHelper photoHelper = null;

    @Override
    protected int getDetailOverridesResId() {
        // Only the two unpinned variants are remapped to their pinned counterparts. Any other
        // style id from the superclass is returned unchanged.
        int resId = super.getDetailOverridesResId();

        // Resolve to the equivalent pinned style
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96047_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96047_activity_title);

        // After a restart the saved "CaptionState" value wins, defaulting to true if the key is
        // absent. A fresh start uses captionsAvailable.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

        // Obtained before the adapter is attached at setAdapter, because getItem passes this
        // helper to every fragment it creates.
        photoHelper = PhotoHelper.getInstance(this);

        // Listen for the wallpaper changing
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with unregisterReceiver in onDestroy; both lifecycle calls
        // must stay matched.
        registerReceiver(wallpaperReceiver, filter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; for example, a display density of
        // 2.0 gives 32 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(this);

        if (hasInitialIndex) {
            final Bundle extras = getIntent().getExtras();
            // -1 serves both as the default when no extras exist and as the marker for "no index
            // requested".
            int indexToOpen = extras != null ? extras.getInt("index_position", -1) : -1;
            if (indexToOpen != -1) {
                // Passing false jumps straight to the page without the scroll animation.
                viewPager.setCurrentItem(indexToOpen, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same "CaptionState" key written in onSaveInstanceState, with the same
            // default of true.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

        // Unregister for broadcast events
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Items for features this activity has turned off are removed from the inflated menu, so
        // onOptionsItemSelected only receives the actions that are enabled.
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added in code with id R.id.share, which is the id
        // onOptionsItemSelected matches to start the share chooser.
        if (canShare) {
            // Add a Share icon if we can share pics
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag. The current page is refreshed with animation, and every
                // other live page is updated without it. Pages that are not instantiated pick up
                // the new value when getItem creates them.
                captionsVisible = !captionsVisible;

                // Items in the *current* fragment must be refreshed
                int currentIndex = viewPager.getCurrentItem();
                refreshFragment(currentIndex, captionsVisible, true);

                // Items in *non-current* fragments, force refresh
                for (int i = 0; i < adapter.getCount(); i++) {
                    PhotoViewerFragment fragment = null;
                    WeakReference<Fragment> weakReference = adapter.pageFragments.get(i);
                    if (weakReference != null) {
                        fragment = (PhotoViewerFragment) weakReference.get();
                    }

                    // The current page is skipped here because refreshFragment has already updated
                    // it with animation.
                    if (i != currentIndex) {
                        if (fragment != null) {
                            fragment.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }

                return true;

            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;

            case R.id.share:
                // The chooser is built for the page shown at the moment of the tap. A null result,
                // when sharing is off or copying fails, does nothing.
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 is the value both permission request paths in setWallpaperWithPermission use; any
        // other code goes to the superclass.
        switch (requestCode) {

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The photo used is whichever page is current when the result arrives, not the
                    // one current when the request was made.
                    setAsWallpaper(viewPager.getCurrentItem());
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Every item gets id 0, and the group id carries the action (1 for wallpaper, 3 for
        // share). This is why onContextItemSelected switches on getGroupId and not on getItemId.
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentIndex = viewPager.getCurrentItem();

        // A current item of -1 means there is no page to act on, so the selection is passed to the
        // superclass.
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (canSetWallpaper) {
                    setWallpaperWithPermission();
                }
                break;

            // Group 2 is consumed with no action and still reports the item as handled.
            case 2:
                break;

            case 3:
                if (canShare) {
                    // Send intent
                    Intent shareIntent = createShareChooser(currentIndex);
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

    // Private methods

    /**
     * Set the current photo as the wallpaper, asking for the storage permission first if needed
     */
    private void setWallpaperWithPermission() {
        // Sets the code before either request path runs, so the dialog callback and the direct
        // request both reach case 2 in onRequestPermissionsResult.
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, a dialog is shown first, and the request is
            // made only if the user taps OK. Cancel leaves the permission unrequested and the
            // wallpaper unchanged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery96047.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Permission has already been granted
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * The same listener serves both buttons, so it must check which button was pressed; the one
     * passed in acts only on BUTTON_POSITIVE.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * Set an asset on the device as the wallpaper
     *
     * @param position
     */
    private void setAsWallpaper(int position) {
        // Nothing happens unless canSetWallpaper is true. On GINGERBREAD and later, or when
        // CompatHelper reports support, the chooser-based setPictureAs path is used. Otherwise the
        // asset stream is written straight to WallpaperManager.
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath == "") {
                    return;
                }

                try {
                    // Raised before the write, so the change broadcast triggered by setStream
                    // finds it set and shows the success toast. It is lowered again if opening or
                    // writing throws.
                    wallpaperChangePending = true;

                    InputStream stream = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(stream);
                    } finally {
                        // The asset stream is closed in finally, whether or not setStream
                        // succeeds.
                        PhotoHelper.closeQuietly(stream);
                    }

                    getActivityTitleForAnalytics();
                    // Two events are recorded for each successful set, one carrying the asset path
                    // and one with null.
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", assetPath);

                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperChangePending = false;

                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Copies the asset to the public Pictures folder, resolves its MediaStore content URI and
     * offers it to apps that accept ACTION_ATTACH_DATA. If no app can take it, a CompatHelper
     * fallback or a direct WallpaperManager write is used instead.
     */
    private void setPictureAs(int position) {
        if (canSetWallpaper) {

            String assetPath = getPhotoAssetPath(position);
            if (assetPath == "") {
                return;
            }

            // Copy the picture asset to the public pictures folder
            Uri targetUri = exportPhotoToPictures(position, canSetWallpaper);
            // A null result means the asset path was empty or the copy failed; either way, the
            // failure toast is the only feedback.
            if (targetUri == null) {
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }

            Uri photoUri = getMediaStoreUri(this, new File(targetUri.getPath()));

            if (photoUri != null) {
                final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(photoUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // The receiving app gets read and write access to the content URI through these
                // flags, not through a storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", assetPath);

                AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);

                // ActivityNotFoundException means no app accepted the chooser intent, which leads
                // to the fallback branches below.
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException ex) {
                    if (CompatHelper.hasWallpaperFallback()) {
                        CompatHelper.showWallpaperFallback(this);
                    } else {
                        // A NullPointerException from the direct write is swallowed, so in that
                        // case no toast is shown and wallpaperChangePending may stay true.
                        try {
                            // Nothing can handle the picture, so set it as the wallpaper directly
                            try {
                                wallpaperChangePending = true;

                                InputStream stream = getResources().getAssets().open(assetPath);
                                try {
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    wallpaperManager.setStream(stream);
                                } finally {
                                    PhotoHelper.closeQuietly(stream);
                                }

                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", assetPath);

                                AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                            } catch (IOException e) {
                                wallpaperChangePending = false;

                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException npe) {
                            // Ignored
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" when the position is outside the file array or the entry is empty; callers check
     * for that value. For example, position 3 with three entries gives "".
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery96047_photo_files);
        if (position < 0 || position >= photoFiles.length || "".equals(photoFiles[position])) {
            return "";
        }

        return "Gallery96047/gallery_9/" + photoFiles[position];
    }

    private static String uniqueFilePath(String intendedFolder, String baseName, String desiredExtension) {
        String candidateFileName = baseName + desiredExtension;
        File candidate = new File(intendedFolder, candidateFileName);
        int i = 0;
        while (candidate.exists()) {
            candidateFileName = baseName + ++i + desiredExtension;
            candidate = new File(intendedFolder, candidateFileName);
        }

        return "file://" + intendedFolder + File.separator + candidateFileName;
    }

    private Uri exportPhotoToPictures(int position, boolean asWallpaper) {
        String assetPath = getPhotoAssetPath(position);
        if (assetPath == "") {
            return null;
        }

        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null) {
            return null;
        }

        Uri fileUri = null;
        File targetFile = null;

        // The last segment is the asset's file name, for example "a.jpg", whose extension is
        // ".jpg". substring on lastIndexOf(".") needs the name to contain a dot.
        String fileName = assetUri.getLastPathSegment();
        String extension = fileName.substring(fileName.lastIndexOf("."));

        String suggestedFileBaseName;
        String proposedExtension;
        // For wallpapers the base name is "wallpaper" with the photo's own extension; otherwise
        // the asset's file name is used as the base. ".jpg" is the fallback extension when the
        // name is empty.
        if (asWallpaper) {
            if (fileName != null && !"".equals(fileName)) {
                suggestedFileBaseName = "wallpaper";
                proposedExtension = fileName.substring(fileName.lastIndexOf("."));
            } else {
                suggestedFileBaseName = "wallpaper";
                proposedExtension = ".jpg";
            }
        } else {
            if (fileName != null && !"".equals(fileName)) {
                suggestedFileBaseName = fileName;
                proposedExtension = extension;
            } else {
                proposedExtension = ".jpg";
                suggestedFileBaseName = "image";
            }
        }

        // Create parent directories as needed

        File folder;

        // FROYO and later use the platform's public Pictures directory; older builds form the same
        // location from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
        } else {
            folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
        }

        if (!folder.exists()) {
            // The mkdirs result is not checked. If the folder cannot be created, opening the
            // target file throws IOException, which is handled below.
            folder.mkdirs();
        }

        // Create a unique file under pictures to host the new photo

        // Find an unused file name in the Pictures folder
        String absolutePath = folder.getAbsolutePath();
        if (absolutePath != null) {
            // Create the full file name from the parts
            absolutePath = uniqueFilePath(absolutePath, suggestedFileBaseName, proposedExtension);
        }
        // Get the file URI
        if (absolutePath != null) {
            fileUri = Uri.parse(absolutePath);
            if (fileUri != null) {
                targetFile = new File(fileUri.getPath());
            }
        }

        // Copy the asset contents into the target file
        if (targetFile != null) {
            try {
                // openFd can only open assets stored uncompressed in the APK. A compressed asset
                // throws IOException here: any partial file is deleted and null is returned.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), targetFile);

                // Asks the media scanner to index the new file, so it appears in gallery apps and
                // in MediaStore.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
            } catch (IOException e) {
                e.printStackTrace();
                // The partially written file is removed and null is returned, so callers never
                // receive a URI to an incomplete copy.
                targetFile.delete();
                return null;
            }
        }

        return fileUri;
    }

    /**
     * Looks up the image row whose DATA column equals the file's absolute path. If one is found,
     * the content URI is built from its id: id 42 gives EXTERNAL_CONTENT_URI plus "/42". If none
     * exists but the file does, a new row holding just the path is inserted. If the file is
     * missing, null is returned. The cursor is closed on both branches.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Closing the buffered output stream
     * flushes its last bytes, so an error there is rethrown like a write error, and the caller
     * then deletes the target.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File target) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(target));

            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Positions outside the page range are ignored, which lets callers pass pageIndex + 1 on the
     * last page. instantiateItem returns the live fragment for the position, or creates one, and
     * records it in pageFragments.
     */
    private void refreshFragment(int position, boolean showCaptions, boolean useAnimation) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);

            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, useAnimation);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No action
    }

    @Override
    public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
        // During a drag, pageIndex is the page on the left and pageIndex + 1 the one coming into
        // view. Both get the current caption state without animation, so a page appears already
        // matching it.
        refreshFragment(pageIndex, captionsVisible, false);
        refreshFragment(pageIndex + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int pageIndex) {
        // The pager's activeView is cleared before refreshing the page.
        viewPager.activeView = null;
        // Applies the caption state to the newly selected page after the pager's active view has
        // been reset.
        refreshFragment(pageIndex, captionsVisible, false);
    }

    /**
     * Copies the asset into the app's internal files folder under a millisecond-timestamp name
     * with the asset's extension, then wraps it in a content URI from the "<package>.provider"
     * authority. Any exception during the copy or URI lookup yields null.
     */
    private Intent buildShareIntent(int position) {
        if (!canShare) {
            return null;
        }

        Intent result;
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");

        String assetPath = getPhotoAssetPath(position);
        if (assetPath == "") {
            return null;
        }

        // Copy the picture asset to internal storage so it can be shared through the file provider
        final String extension = assetPath.substring(assetPath.lastIndexOf("."));
        final String targetPhotoFileName = System.currentTimeMillis() + extension;
        final File outputFile = new File(getFilesDir(), targetPhotoFileName);

        InputStream inputStream = null;
        FileOutputStream writer = null;
        try {
            inputStream = getAssets().open(assetPath);
            byte[] buff = new byte[1024];
            int read = 0;
            writer = new FileOutputStream(outputFile);

            // Copies in 1 KB chunks; the loop stops when read returns 0 or -1.
            while ((read = inputStream.read(buff, 0, buff.length)) > 0) {
                writer.write(buff, 0, read);
            }
            // Both streams are closed before the URI is requested, so the file is complete when
            // shared; the quiet closes in finally cover the exception path.
            writer.close();
            inputStream.close();

            Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            result = intent;

        } catch (Exception e) {
            result = null;
        } finally {
            PhotoHelper.closeQuietly(inputStream);
            PhotoHelper.closeQuietly(writer);
        }

        return result;
    }

    /**
     * Returns null when sharing is off or the copy failed; otherwise it wraps the send intent in a
     * chooser titled with share_using.
     */
    private Intent createShareChooser(int position) {
        if (!canShare) {
            return null;
        }

        Intent intent = buildShareIntent(position);

        if (intent != null) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        }

        return null;
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperChangePending directly; it is
     * registered only for wallpaper change broadcasts.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {

        private WallpaperChangedReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Confirm a wallpaper change that this activity started

            if (wallpaperChangePending) {
                // The toast appears only for changes this activity started, and clearing the flag
                // keeps later broadcasts silent.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperChangePending = false;
            }
        }
    }
}
