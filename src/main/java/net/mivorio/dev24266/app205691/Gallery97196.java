/*
 * Shows a swipeable, full-screen gallery of photos bundled as app assets, with optional captions,
 * sharing and setting a photo as wallpaper. The pager adapter builds one viewer fragment per entry
 * of the photo-file string array and keeps weak references to the live fragments, so caption
 * visibility can be pushed to every page when it is toggled. Sharing copies the selected asset
 * into private storage and hands it out through a file provider. Setting a wallpaper first
 * requires the storage permission. It then either copies the asset to public pictures storage and
 * offers the system "attach data" chooser, or streams the asset straight into the wallpaper
 * manager. A broadcast receiver, registered for this activity's lifetime, reports success only
 * when this activity started the wallpaper change.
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

public class Gallery97196 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Not read anywhere in this class.
     */
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean useIndexExtra = false;
    /**
     * The wallpaper, share and caption flags gate both the menu entries and the actions behind
     * them, so a disabled feature cannot be reached by either menu.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    private int storagePermissionRequest;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while this activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before a wallpaper stream is applied and cleared by the receiver or on failure, so
     * only changes started here produce the success toast.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Current caption visibility, copied into each new fragment and saved under "CaptionState"
     * across recreation.
     */
    private boolean captionsOn = captionsEnabled;
    private PhotoHelper photoHelper = null;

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

    /**
     * Maps the two unpinned detail styles to their pinned counterparts and passes any other style
     * through unchanged.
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
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    // Page scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updates the page being left and the page coming in, so both visible pages match the
        // caption state during a swipe; on the last page position+1 equals the count and is
        // skipped by updatePhotoFragment's range check.
        updatePhotoFragment(position, captionsOn, false);
        updatePhotoFragment(position+1, captionsOn, false);
    }

    // Page selected
    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page is brought in line with the
        // caption state.
        pager.activeView = null;
        updatePhotoFragment(position, captionsOn, false);
    }

    // Page scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97196_activity_title);

        if (savedInstanceState != null) {
            // Defaults to captions shown if the saved bundle lacks the key.
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsOn = captionsEnabled;
        }

        // The same helper is passed to every fragment the adapter creates.
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts a 16dp gap to pixels for the current screen, e.g. 32px at a density of 2.0.
        pager.setPageMargin((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics())));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);


        if (useIndexExtra) {
            Bundle bundle = getIntent().getExtras();
            // -1 means no position was supplied, and the pager then stays on its first page.
            int indexPos = -1;
            if (bundle != null) {
                indexPos = bundle.getInt("index_position", -1);
            }

            if (indexPos != -1) {
                // Jumps without animation so the activity opens directly on the requested photo.
                pager.setCurrentItem(indexPos, false);
            }
        }

        // Loads the content ad here; onDelayedAdLoad repeats the same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group ids carry the action: 1 means wallpaper and 3 means share, and
            // onContextItemSelected switches on them.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on whichever page is showing when the item is picked, not on the view that opened
        // the menu.
        int indexPos = pager.getCurrentItem();
        if (indexPos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Wallpaper
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    return true;

                // Group 2 is consumed without doing anything.
                case 2:
                    return true;

                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(indexPos);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        // Also reached for unknown group ids, letting the base class handle them.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Items for disabled features are removed from the inflated menu so they never appear.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added at runtime with order 0, which places it first, and it is
            // shown in the toolbar when there is room.
            MenuItem mi = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Only the current page animates the change; other live fragments switch instantly
                // in the loop below.
                captionsOn = !captionsOn;
                int indexPos = pager.getCurrentItem();
                updatePhotoFragment(indexPos, captionsOn, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // Positions never instantiated have no entry, and destroyed ones hold a
                    // cleared reference, so both yield a null fragment and are skipped.
                    WeakReference<Fragment> wr = pagerAdapter.fragments.get(i);
                    if (wr != null) {
                        fragment = wr.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if ((i != indexPos) && (photoFragment != null)) {
                        photoFragment.setCaptionVisible(captionsOn, false);
                    }
                }
                return true;

            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;

            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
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
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsOn);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the flag before the base class restores its state, with the same default of
            // true as onCreate.
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Builds viewer fragments from three parallel string arrays indexed by page position and
     * tracks which fragment currently backs each position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references let the activity reach live fragments without keeping destroyed pages in
         * memory.
         */
        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        @Override
        public int getCount() {
            // The page count comes from the file array alone, so the title and caption arrays must
            // have at least as many entries or getItem fails.
            return getResources().getStringArray(R.array.Gallery97196_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] fileArray = resources.getStringArray(R.array.Gallery97196_photo_files);
                String[] titleArray = resources.getStringArray(R.array.Gallery97196_photo_titles);
                String[] captionArray = resources.getStringArray(R.array.Gallery97196_photo_captions);
                if ((fileArray != null) && (titleArray != null) && (captionArray != null)) {
                    // Prefixes the asset folder, e.g. entry "a.jpg" becomes
                    // "Gallery97196/gallery_74/a.jpg", the same form getPhotoPath builds.
                    String photoPath = "Gallery97196/gallery_74/" + fileArray[position];
                    // Each new fragment starts with the current caption state, so pages created
                    // later match pages already shown.
                    return PhotoViewerFragment.newInstance(photoPath, titleArray[position], captionArray[position], captionsOn, photoHelper);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing fragment for this position when one is held, otherwise creates
            // it through getItem.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> wr = fragments.get(position);
                if (wr != null) {
                    // Clears the old reference before replacing it, so a stale fragment is not
                    // reachable through the map.
                    wr.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> wr = fragments.get(position);
            if (wr != null) {
                // The map entry is kept but emptied; lookups then get a reference whose get()
                // returns null.
                wr.clear();
            }
        }

    }

    private void setWallpaperWithPermission() {
        // Request code 2 is matched by the case 2 branch of onRequestPermissionsResult, which
        // finishes the wallpaper action.
        storagePermissionRequest = 2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                String msg = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener; only the positive button goes on to
                // request the permission, and cancel does nothing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97196.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequest);
                        }
                    }
                };
                showPermissionRationale(msg, listener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            // Permission has already been granted
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 2: {
                // An empty result array means the request was cancelled, so nothing is done.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the page shown when the result arrives, which may differ from the page
                    // shown when the request was made.
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void setAsWallpaper(int indexPos) {
        if (wallpaperEnabled) {
            // From Gingerbread on, or when CompatHelper reports support, the system "set as"
            // chooser is used; otherwise the asset is streamed straight into the wallpaper
            // manager.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || CompatHelper.isSetAsSupported()) {
                setPictureAs(indexPos);
            } else {
                String photoPath = getPhotoPath(indexPos);
                if (photoPath != "") {
                    InputStream ims = null;
                    try {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast, which may
                        // arrive while setStream runs, finds the flag set.
                        wallpaperChangePending = true;
                        ims = getResources().getAssets().open(photoPath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(ims);

                        getActivityTitleForAnalytics();
                        // Logs the event twice, once labelled with the asset path and once without
                        // a label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    }
                    catch (IOException e) {
                        // Cleared on failure so a later wallpaper change made elsewhere does not
                        // show a false success toast.
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    finally {
                        // Runs on both success and failure, so the asset stream is always closed.
                        PhotoHelper.closeQuietly(ims);
                    }
                }
            }
        }
    }

    /**
     * Shows the rationale text with OK and Cancel buttons that both report to the caller's
     * listener.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        dlg.show();
    }

    private Intent createShareIntent(int indexPos) {
        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            String photoPath = getPhotoPath(indexPos);
            if (photoPath != "") {
                // The asset name must contain a dot; the suffix keeps its extension, e.g. ".jpg".
                String suffix = photoPath.substring(photoPath.lastIndexOf("."));
                // Names the copy after the current time in milliseconds, e.g. "12345.jpg", so each
                // share writes a new file in the app's private files folder.
                String fileName = System.currentTimeMillis() + suffix;

                File outputFile = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                OutputStream out = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    byte[] buf = new byte[1024];
                    int len;
                    out = new FileOutputStream(outputFile);
                    // Copies in 1KB chunks until read returns 0 or -1.
                    while ((len = inputStream.read(buf, 0, 1024)) > 0) {
                        out.write(buf,  0,  len);
                    }
                    out.close();
                    inputStream.close();

                    // Exposes the private copy through a content Uri whose authority is the
                    // package name plus ".provider", since receiving apps cannot read the app's
                    // private folder directly.
                    Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                    // Required to access the file
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    return intent;
                } catch (Exception err) {
                    // Any failure closes whichever streams were opened and yields no intent, so
                    // callers start nothing.
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(out);
                    return null;
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int indexPos) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(indexPos);
            if (shareIntent != null) {
                // Wraps the send intent in a chooser titled with the share_using string, so the
                // user always picks the target app.
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    private void updatePhotoFragment(int indexPos, boolean showCaptions, boolean animate) {
        // Out-of-range positions, such as -1 or one past the last page, are ignored.
        if ((indexPos >= 0) && (indexPos < pagerAdapter.getCount())) {
            // Goes through the adapter rather than the map, so the fragment is fetched or created
            // and its weak-reference entry refreshed as a side effect.
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, indexPos);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, animate);
            }
        }
    }

    private String getPhotoPath(int index) {
        Resources resources = getResources();
        String[] photoArr = resources.getStringArray(R.array.Gallery97196_photo_files);
        // An out-of-range index or an empty array entry yields an empty string, which callers
        // check before touching assets.
        if ((index < 0) || (index >= photoArr.length) || ("".equals(photoArr[index]))) {
            return "";
        }
        return "Gallery97196/gallery_74/" + photoArr[index];
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        private WallpaperChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores wallpaper changes that this activity did not start, and clears the flag so
            // only one toast is shown per change.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    private void setPictureAs(final int indexPos) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(indexPos);
            if (photoPath != "") {
                // Copies the asset to public storage first, because the receiving app needs a real
                // file that the media store can index.
                Uri photoUri = saveImageToStorage(indexPos, wallpaperEnabled);
                if (photoUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaUri = getMediaStoreUri(this, new File(photoUri.getPath()));
                if (mediaUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(mediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // Grants read and write access to the media Uri so the chosen app can open the
                    // image.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app run in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        // If no app can handle the chooser, the catch falls back to CompatHelper's
                        // wallpaper fallback or, failing that, to streaming the asset directly.
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    InputStream ims = null;
                                    try {
                                        // Same direct wallpaper path as setAsWallpaper: flag set
                                        // first, cleared with a failure toast on IOException,
                                        // stream closed in finally.
                                        wallpaperChangePending = true;
                                        ims = getResources().getAssets().open(photoPath);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        wm.setStream(ims);
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    } finally {
                                        PhotoHelper.closeQuietly(ims);
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignore.
                            }
                        }
                    }
                }
            }
        }
    }

    // Copies the image from assets to a unique file in the pictures folder and returns its Uri.
    private Uri saveImageToStorage(int indexPos, boolean isWallpaper) {
        String photoPath = getPhotoPath(indexPos);
        if (photoPath != "") {
            File outputFile = null;
            // Parses the relative asset path only to take its last segment, e.g.
            // "Gallery97196/gallery_74/sunset.png" gives "sunset.png" and suffix ".png".
            Uri fileUri = Uri.parse(photoPath);
            if (fileUri != null) {
                String name = fileUri.getLastPathSegment();
                String suffix = name.substring(name.lastIndexOf("."));
                if (isWallpaper) {
                    if ((name != null) && !("".equals(name))) {
                        suffix = name.substring(name.lastIndexOf("."));
                        // Wallpaper copies keep the extension but are named "wallpaper", e.g.
                        // "wallpaper.png", numbered by uniqueFileUrl if taken.
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        suffix = ".jpg";
                    }
                } else {
                    if ((name != null) && !("".equals(name))) {
                        // nothing to do
                    } else {
                        name = "image";
                        suffix = ".jpg";
                    }
                }

                File directory;
                // From Froyo on the public Pictures folder is asked of the platform; older
                // versions build the same path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String directoryPath = directory.getAbsolutePath();
                String outputFileUrl = null;
                if (directoryPath != null) {
                    // Picks a name that does not collide with existing files, so earlier copies
                    // are never overwritten.
                    outputFileUrl = uniqueFileUrl(directoryPath, name, suffix);
                }
                if (outputFileUrl != null) {
                    fileUri = Uri.parse(outputFileUrl);
                    if (fileUri != null) {
                        outputFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                if (outputFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK. On
                        // IOException the trace is printed and null is returned.
                        AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(fileDescriptor, outputFile);

                        // Asks the media scanner to index the new file so it appears in the
                        // gallery and media store.
                        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(scannerIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // Returned even if no output file could be made, in which case it is null when no
                // unique name was produced.
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Copies the asset's bytes into destFile through 8KB buffered reads and writes; IOExceptions
     * are logged and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor srcDescriptor, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8*1024];
            int read;
            in = new BufferedInputStream(srcDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the input before the output, and a close failure is rethrown like a copy
            // failure.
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
     * Finds the media store entry whose DATA column equals the file's absolute path, creating one
     * when the file exists but is not yet indexed.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , new String[] { MediaStore.Images.Media._ID }
                , MediaStore.Images.Media.DATA + "=? "
                , new String[] { filePath }
                , null);
        if (cursor != null && cursor.moveToFirst()) {
            // Builds the content Uri from the row id, e.g. id 42 gives the external images Uri
            // with "/42" appended.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The cursor is closed on both branches before returning.
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // A missing file gets no entry, and null is returned so setPictureAs skips the
            // chooser.
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // Inserting just the DATA path registers the file; the Uri returned by insert
                // points at the new row.
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    // Returns unique name based on inputs
    private static String uniqueFileUrl(String path, String name, String suffix) {
        // Generate a unique filename
        String alteredName = name + suffix;
        File file = new File(path, alteredName);
        int i = 0;
        // Appends a counter before the suffix until the name is free, e.g. with "wallpaper.jpg"
        // and "wallpaper1.jpg" present the result uses "wallpaper2.jpg".
        while (file.exists()) {
            i += 1;
            alteredName = name + i + suffix;
            file = new File(path, alteredName);
        }
        return "file://" + path + File.separator + alteredName;
    }
}
