/*
 * Shows a swipeable gallery of photos bundled as app assets, where PhotoPagerAdapter builds one
 * PhotoViewerFragment per page from three parallel string-array resources holding file names,
 * titles and captions. A shared captionsShown flag, saved across recreation, is pushed into
 * fragments on page scroll, page selection and the captions menu toggle; the adapter keeps weak
 * references to live fragments so the toggle can reach cached pages. Sharing copies the asset into
 * internal storage and hands it out through a provider Uri. Setting a wallpaper first checks
 * write-storage permission, then either sends an ATTACH_DATA chooser for an exported copy
 * registered in MediaStore or streams the asset to WallpaperManager, with a receiver turning the
 * wallpaperPending flag into a success toast.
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
import android.content.res.AssetManager;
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

public class Gallery97179 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    PhotoViewPager pager;

    PhotoPagerAdapter photoAdapter;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = false;
    /**
     * Gates the wallpaper entries in both menus and the work in setAsWallpaper and
     * openSetPictureIntent.
     */
    private boolean canSetWallpaper = false;
    /**
     * Gates the share entries in both menus as well as createShareChooser and buildShareIntent,
     * which return null when it is false.
     */
    private boolean canShare = false;
    /**
     * Decides whether the captions toggle stays in the options menu, and is the caption state used
     * on a fresh start.
     */
    private boolean captionsAvailable = false;

    int savedIndex = -1;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * Set to true just before a direct WallpaperManager.setStream call and reset when that call
     * fails, so the receiver only reports wallpaper changes this activity started.
     */
    private boolean wallpaperPending = false;

    /**
     * Only a starting value; onCreate overwrites it from the saved state or from
     * captionsAvailable.
     */
    private boolean captionsShown = captionsAvailable;
    private PhotoHelper photoHelper = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart, e.g. UnpinnedNoImage becomes
        // PinnedNoImage; any other id from the base class is returned unchanged.
        int resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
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
        return Gallery97179.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    final class WallpaperSetReceiver extends BroadcastReceiver {

        /**
         * Handles the Intent broadcast by WallpaperManager when a wallpaper is changed
         * @param context  The Context in which the receiver is running
         * @param intent  The Intent being received: should always be android.intent.action.WALLPAPER_CHANGED
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // WALLPAPER_CHANGED arrives for any wallpaper change on the device, so the flag limits
            // the toast to changes this activity requested, and clearing it shows the toast once
            // per request.
            if (Gallery97179.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery97179.this.wallpaperPending = false;
            }
        }

    } //WallpaperSetReceiver

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Falls back to true when the bundle has no "CaptionState" key.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Written under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read back.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the UI when the activity is created
     * @param savedInstanceState  Contains the activity's previous state, if any is available
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97179_activity_title);

        // A fresh start takes captionsAvailable; a recreated activity takes the saved value,
        // defaulting to true.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver must be registered here for
        // the success toast to appear.
        registerReceiver(wallpaperReceiver, intentFilter);

        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the current screen, e.g. 32 px at a density of 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(photoAdapter);
        // Routes scroll and selection events to this activity so each page shown picks up the
        // current caption state.
        pager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 marks a missing extra, and the page is only changed when a real index was
                // passed.
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad placement is loaded again from onDelayedAdLoad.
        AdLoader.loadAd(this, adHolder, AdConfig.AdPlacement.CONTENT);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adHolder, AdConfig.AdPlacement.CONTENT);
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

    /**
     * Called while the pager is being scrolled. Refreshes the caption state of the page being scrolled
     * from and the page after it.
     * @param position  The position of the page that is being scrolled
     * @param positionOffset  Value from [0, 1) indicating the offset from the page at position
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, both the page at position and the next one can be visible, so both are
        // refreshed without animation; refreshPhotoFragment skips position + 1 when it passes the
        // last page, e.g. position 4 of 5 pages.
        refreshPhotoFragment(position, captionsShown, false);
        refreshPhotoFragment(position + 1, captionsShown, false);
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position. References are weak so this map does not keep fragments alive
         * that the pager has let go; the captions toggle reads it to update cached pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Only the reference is cleared; the map entry stays, so later lookups get null from
            // get() and skip that page.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count comes from the file-name array on every call, and getItem indexes the
            // title and caption arrays with the same position, so those two must have at least as
            // many entries.
            String[] assetRefs = getResources().getStringArray(R.array.Gallery97179_photo_files);

            return assetRefs.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment photoFragment = null;
            Resources res = getResources();

            if (res != null) {
                String[] assetRefs = res.getStringArray(R.array.Gallery97179_photo_files);
                String[] titleRefs = res.getStringArray(R.array.Gallery97179_photo_titles);
                String[] captionRefs = res.getStringArray(R.array.Gallery97179_photo_captions);
                if (assetRefs != null && titleRefs != null && captionRefs != null) {
                    // The asset prefix matches the one in getPhotoAssetPath. The caption state is
                    // captured at creation, so pages built after a toggle start in the new state.
                    photoFragment = PhotoViewerFragment.newInstance("Gallery97179/gallery_58/" + assetRefs[position], titleRefs[position], captionRefs[position], captionsShown, photoHelper);
                }
            }

            return photoFragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter returns the fragment already held for this position or
            // builds one through getItem.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                // The cast relies on getItem producing only PhotoViewerFragment instances.
                PhotoViewerFragment photoFrag = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }

                // Replaces any older reference so the map always points at the fragment now shown
                // for this position.
                fragmentRefs.put(position, new WeakReference<Fragment>(photoFrag));
            }

            return obj;
        }

    } //PhotoPagerAdapter

    /**
     * Called when a new page becomes selected
     * @param position  The position of the newly selected page
     */
    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // The selected page is updated without animation; the animated update is only used by the
        // captions toggle.
        refreshPhotoFragment(position, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) { }

    /**
     * Creates the context menu
     * @param menu  Menu to which custom items should be added
     * @param v  View for which this menu applies
     * @param menuInfo  Additional information about the item for which this menu applies
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            // Group ids 1 and 3 are what onContextItemSelected switches on, so they must stay in
            // step with that switch.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); //groupID identifies this as the 'set wallpaper' group
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share); //groupID identifies this as the 'share' group
        }
    }

    /**
     * Processes selection of a context menu item
     * @param item  Contains information about the selected item
     * @return true if the event was handled without further processing
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The current page decides which photo is shared or set as wallpaper.
        int idx = pager.getCurrentItem();

        if (idx != -1) {
            //GroupID is used to identify which of the previously added context menu items was selected
            switch (item.getGroupId()) {
                case 1: //set wallpaper
                    if (canSetWallpaper) {
                        // Wallpaper work goes through the permission check, which calls
                        // setAsWallpaper directly when already granted or later from
                        // onRequestPermissionsResult.
                        ensureStoragePermission();
                    }
                    break;

                // Group 2 is consumed without any action and still reports the event as handled.
                case 2:
                    break;

                case 3: //share
                    if (canShare) {
                        Intent shareChooserIntent = createShareChooser(idx);
                        if (shareChooserIntent != null) {
                            startActivity(shareChooserIntent);
                        }
                    }
                    break;

                default:
                    // Only unknown groups fall through to the base class; groups 1 to 3 return
                    // true even when their feature flag is off.
                    return super.onContextItemSelected(item);

            } //switch

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsAvailable){
                // The inflated menu holds the captions and wallpaper items, which are removed here
                // when their feature is off.
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            // The share item is added at runtime under R.id.share, the id onOptionsItemSelected
            // matches.
            MenuItem shareMenu = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the selected options menu item
     * @param item  The item selected from the options menu
     * @return  true if the item was handled here, otherwise the result of the base class implementation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean operationSucceeded;

        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Returns true at once, even though the wallpaper may only be set after the user
                // answers a permission dialog.
                ensureStoragePermission();
                operationSucceeded = true;
                break;

            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                operationSucceeded = true;
                break;

            case R.id.captions:
                // The current page is refreshed with animation, and other live cached pages
                // without. Pages created later read the new state in getItem.
                captionsShown = !captionsShown;

                int currentPage = pager.getCurrentItem();
                refreshPhotoFragment(currentPage, captionsShown, true);
                // Pages whose weak reference was cleared or collected give null and are skipped,
                // and the current page is skipped because it was already refreshed with animation
                // above.
                for (int i = 0; i < photoAdapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragRef = photoAdapter.fragmentRefs.get(i);
                    if (fragRef != null) {
                        cachedFragment = fragRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentPage && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                operationSucceeded = true;
                break;

            default:
                operationSucceeded = super.onOptionsItemSelected(item);
                break;
        }

        return operationSucceeded;
    }

    private void refreshPhotoFragment(int idx, boolean showCaption, boolean animate) {
        // Ignores positions outside the adapter, such as -1 or the count itself, which
        // onPageScrolled can pass for the page after the last.
        if (idx >= 0 && idx < photoAdapter.getCount()) {
            // Calling instantiateItem returns the live fragment, or creates one through getItem
            // and records it in fragmentRefs, so an off-screen page in range may be built here.
            PhotoViewerFragment photoFrag = (PhotoViewerFragment) photoAdapter.instantiateItem(pager, idx);
            if (photoFrag != null) {
                photoFrag.setCaptionVisible(showCaption, animate);
            }
        }
    }

    /**
     * Kept in a field so the anonymous dialog listener can pass the same request code that
     * onRequestPermissionsResult checks for.
     */
    private int permissionRequestCode;

    private void ensureStoragePermission() {
        // Request code 2 is the value onRequestPermissionsResult treats as the wallpaper request.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears when the platform says one is due; only its OK button
            // leads to the permission request, while Cancel does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97179.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // With the permission already granted, the wallpaper is set for the current page
            // straight away.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are left to the base class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked, matching the single permission requested; an empty
        // result array, as when the request is interrupted, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        // Both buttons share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                create().show();
    }

    /**
     * Builds a chooser for sharing the image at the given index
     * @param index  The index of the image in the gallery
     * @return  The chooser intent, or null if the image can't be shared
     */
    private Intent createShareChooser(int index) {
        if (canShare) {
            Intent intent = buildShareIntent(index);
            if (intent != null) {
                String dialogTitleText = getString(R.string.share_using);
                // Wraps the send intent so the user picks the target app from a titled chooser.
                return Intent.createChooser(intent, dialogTitleText);
            }
        }

        return null;
    }

    private Intent buildShareIntent(int index) {
        if (canShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);

            String assetRef = getPhotoAssetPath(index);
            if (assetRef != "") {

                // The extension is everything from the last dot of the asset path, e.g. "a.jpg"
                // gives ".jpg", so the temp file is named like "123456.jpg" in internal storage.
                String extension = assetRef.substring(assetRef.lastIndexOf("."));
                String tempFileName = System.currentTimeMillis() + extension;
                File tempFile = new File(getFilesDir(), tempFileName);

                InputStream in = null;
                FileOutputStream fos = null;
                AssetManager am = getAssets();

                try {
                    in = am.open(assetRef);
                    byte[] buffer = new byte[1024];
                    int size;
                    fos = new FileOutputStream(tempFile);

                    // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                    while ((size = in.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, size);
                    }

                    // Both streams are closed before the Uri is handed out, so the receiving app
                    // reads a complete file.
                    fos.close();
                    in.close();

                    // The authority is the package name plus ".provider", and the Uri built from
                    // it is readable by the receiving app through FLAG_GRANT_READ_URI_PERMISSION.
                    String authority = getPackageName() + ".provider";

                    Uri imageUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, tempFile);
                    intent.setType("image/*" );
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                    return intent;
                } catch (Exception exception) {
                    PhotoHelper.closeQuietly(fos);
                    PhotoHelper.closeQuietly(in);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Sets this photo as the wallpaper
     * @param index  The index of the image in the gallery
     */
    private void setAsWallpaper(int index) {
        if (canSetWallpaper) {
            // The chooser route is used on GINGERBREAD and later or when CompatHelper reports
            // support; otherwise the asset is streamed straight to WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                //Let the user pick an app through the "set picture as" chooser
                openSetPictureIntent(index);
            } else {
                //Set the wallpaper directly through WallpaperManager
                String assetRef = getPhotoAssetPath(index);
                if (assetRef != "") {
                    AssetManager am = getResources().getAssets();
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast that follows is
                        // recognised as this activity's request.
                        wallpaperPending = true;

                        InputStream iStr = am.open(assetRef);
                        WallpaperManager wpManager = WallpaperManager.getInstance(this);
                        try {
                            // The finally block closes the asset stream whether setStream succeeds
                            // or throws.
                            wpManager.setStream(iStr);
                        } finally {
                            iStr.close();
                        }

                        getActivityTitleForAnalytics();

                        // Two events are sent, one labelled with the asset path and one with no
                        // label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetRef);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e2) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void openSetPictureIntent(int index) {
        if (canSetWallpaper) {
            String assetRef = getPhotoAssetPath(index);
            if (assetRef != "") {

                //Get the URI of the image
                Uri imageUri = exportPhoto(index, canSetWallpaper);
                if (imageUri == null) {
                    return;
                }
                // The file Uri's path is the absolute file path, which is what the MediaStore
                // lookup matches on.
                Uri mediaUri = findOrInsertMediaUri(this, new File(imageUri.getPath()));

                if (mediaUri != null) {
                    //Send the ATTACH_DATA intent
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");

                    intent.putExtra("mimeType", "image/*");

                    // Read and write grants let the chosen app open the MediaStore entry.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    String dialogTitleText = getString(R.string.set_as_chooser_title);
                    Intent chooser = Intent.createChooser(intent, dialogTitleText);
                    // NEW_TASK makes the chooser start in a task of its own.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetRef);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException anfe) {
                        // Used only when no app handles ATTACH_DATA: CompatHelper's own fallback
                        // when it has one, otherwise the same direct WallpaperManager path as
                        // setAsWallpaper.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this); //call the Custom set picture method
                        } else {
                            // Fall back to setting the wallpaper directly
                            try {
                                if (assetRef != "") {
                                    AssetManager am = getResources().getAssets();
                                    try {
                                        wallpaperPending = true;

                                        InputStream iStr = am.open(assetRef);
                                        WallpaperManager wpManager = WallpaperManager.getInstance(this);
                                        try {
                                            wpManager.setStream(iStr);
                                        } finally {
                                            iStr.close();
                                        }

                                        getActivityTitleForAnalytics();

                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetRef);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e2) {

                                        //Even the generic method failed
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the photo at the given index into the public pictures folder and requests a media scan of the copy
     * @return  The file Uri of the copy, or null if the photo is unavailable or cannot be copied
     */
    private Uri exportPhoto(int index, boolean isSetWallpaper) {
        String assetRef = getPhotoAssetPath(index);
        if (assetRef != "") {
            // The last path segment is the bare file name, e.g. "Gallery97179/gallery_58/a.jpg"
            // gives "a.jpg" and the extension ".jpg".
            Uri photo = Uri.parse(assetRef);
            if (photo != null) {
                String assetName = photo.getLastPathSegment();
                String extension = assetName.substring(assetName.lastIndexOf("."));

                String filename = assetName;
                String suffix = extension;
                // A wallpaper export is named "wallpaper" plus the asset's extension, e.g.
                // "wallpaper.jpg"; a non-wallpaper export keeps the asset's own name, with
                // "image.jpg" used when the name is empty.
                if (isSetWallpaper) {
                    if (assetName != null && !"".equals(assetName)) {
                        extension = assetName.substring(assetName.lastIndexOf("."));
                        suffix = extension;
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        suffix = ".jpg";
                    }
                } else if (assetName == null || "".equals(assetName)) {
                    filename = "image";
                    suffix = ".jpg";
                }

                File folder;
                // FROYO and later use the platform's public pictures directory; older builds build
                // the same layout by hand under external storage, in both cases with a fixed
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                if (!folder.exists()) {
                    // Creates the subfolder and any missing parents on first use.
                    folder.mkdirs();
                }

                String path = folder.getAbsolutePath();

                String newUrl = null;
                if (path != null) {
                    newUrl = uniqueFileUrl(path, filename, suffix);
                }

                Uri savedLocation = null;
                File file = null;
                if (newUrl != null) {
                    savedLocation = Uri.parse(newUrl);

                    if (savedLocation != null) {
                        file = new File(savedLocation.getPath());
                    }
                }

                if (file != null) {
                    AssetManager assetManager = getResources().getAssets();
                    try {
                        // openFd needs the asset stored uncompressed in the package; otherwise it
                        // throws an IOException, which is caught below and turns the result into
                        // null.
                        AssetFileDescriptor resource = assetManager.openFd(assetRef);
                        copyAssetToFile(resource, file);
                        // Asks the media scanner to index the new file so it shows up in
                        // galleries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedLocation));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returning null on a failed copy tells openSetPictureIntent to stop
                        // before building an intent.
                        savedLocation = null;
                    }
                }

                return savedLocation;
            }
        }

        return null;
    }

    /** Looks up the MediaStore Uri of a file, inserting a new entry if none exists yet */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // Looks up an existing image row whose DATA column equals the file's absolute path.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{ path }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The first matching row's id is appended to the images content Uri, e.g. id 42 gives
            // ".../images/media/42".
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }
        // A new row is inserted only for a file that exists; otherwise null is returned and
        // openSetPictureIntent sends nothing.
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    private static String uniqueFileUrl(String path, String filename, String suffix) {
        // Tries the plain name first, then appends a counter before the suffix, e.g.
        // "wallpaper.jpg", then "wallpaper1.jpg", then "wallpaper2.jpg", until a name is free.
        String newFileName = filename + suffix;
        File outFileTest = new File(path, newFileName);
        int count = 0;
        while (outFileTest.exists()) {
            count++;
            newFileName = filename + count + suffix;
            outFileTest = new File(path, newFileName);
        }

        return "file://" + path + File.separator + newFileName;
    }

    private static void copyAssetToFile(AssetFileDescriptor resource, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            // Copies through buffered streams in 8192-byte chunks until read returns -1.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(resource.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int amountRead;
            while ((amountRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, amountRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Failures are logged and rethrown so exportPhoto can report a null location.
            throw e;
        }  finally {
            // Streams are closed in the finally block on both the success path and the error path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    /**
     * Builds the asset path of a gallery entry
     * @param index  The index of the image in the gallery
     * @return  The path to the photo's assets, or an empty string if unavailable
     */
    private String getPhotoAssetPath(int index) {
        // An empty string means the index is out of range or the entry is blank, and callers check
        // for it before opening the asset.
        String assetRef = "";

        String[] assetRefs = getResources().getStringArray(R.array.Gallery97179_photo_files);
        if (index >= 0 && index < assetRefs.length) {
            if (!"".equals(assetRefs[index])) {
                // Uses the same folder prefix as PhotoPagerAdapter.getItem, so sharing and
                // wallpaper open the very file the page shows.
                assetRef = "Gallery97179/gallery_58/".concat(assetRefs[index]);
            }
        }

        return assetRef;
    }
}
