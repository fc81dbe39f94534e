/*
 * Shows a swipeable pager of photos bundled as app assets, with a caption toggle, sharing and "set
 * as wallpaper". Three string-array resources supply each photo's file name, title and caption.
 * The pager adapter and getPhotoAssetPath both turn a file name into the same asset path under
 * "Gallery96056/gallery_17/". Sharing copies the asset into internal storage and sends it through
 * a file-provider URI. Setting a wallpaper first checks the storage permission, then either
 * streams the asset to WallpaperManager or saves a copy to a public Pictures folder and offers it
 * through a "Set as" chooser. captionsVisible is kept across restarts, and wallpaperSetPending
 * links each wallpaper write to the toast shown by the broadcast receiver.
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

/**
 * Activity that hosts the photo pager and listens to its own pager's page events, so caption
 * visibility stays the same on every page the user reaches.
 */
public class Gallery96056 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Built in onCreate; it also keeps weak references to live page fragments, which the caption
     * toggle walks.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager    viewPager;

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * When set, onCreate opens the pager at the "index_position" extra instead of page 0.
     */
    private boolean hasIndexExtra     = false;
    /**
     * These three flags gate the menu items, context items and actions for wallpaper, sharing and
     * captions; each action re-checks its flag before doing any work.
     */
    private boolean wallpaperEnabled  = false;
    private boolean shareEnabled      = false;
    private boolean captionsEnabled   = false;
    /**
     * Set to true just before a wallpaper write and cleared by the receiver or on IOException, so
     * the success toast appears only for a wallpaper change this activity started, and only once.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Only a starting value; onCreate overwrites it from saved state or captionsEnabled.
     */
    private      boolean captionsVisible = captionsEnabled;

    private PhotoHelper photoHelper = null;

    /**
     * Set to 2 before a permission request; onRequestPermissionsResult compares the request code
     * against the literal 2, so both must stay equal.
     */
    private int       permissionRequestCode;
    /**
     * One final instance, so the same object that onCreate registers can be unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    int               pageIndex   = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

    	setToolbarTitle(R.string.Gallery96056_activity_title);

    	if (savedInstanceState != null) {
      	    // A restored state takes priority; when the key is missing the default is true, not
      	    // captionsEnabled.
      	    captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionsVisible = captionsEnabled;
        }

        photoHelper = PhotoHelper.getInstance(this);

        // register a broadcast receiver to be notified when an image is set as wallpaper
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; dropping either side leaks the receiver or
        // throws on unregister.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager                  = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; for example, a display density of 2.0
        // gives a 32-pixel margin.
        int             pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // A missing extra and a stored -1 are treated alike as "no start page"; the jump is made
        // without animation so the first page is not scrolled past.
        if (hasIndexExtra) {
            int page = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                page = extras.getInt("index_position", -1);
            }
            if (page != -1) {
                viewPager.setCurrentItem(page, false);
            }
        }

        // The same ad placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) (findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView(){
    	// onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
    	// this layout must provide views of those types.
    	setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96056_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray(){
		return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
    	return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
    	return true;
    }

    @Override
    protected int getDetailOverridesResId() {
    	// Maps only the two unpinned detail styles to their pinned counterparts, so an unpinned
    	// style with a background image becomes the pinned one with a background image; every
    	// other style id passes through unchanged.
    	int resId = super.getDetailOverridesResId();
    	// Switch the unpinned detail styles to their pinned variants
    	if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
    		resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    	}
    	else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
    		resId = R.style.DetailOverrides_PinnedNoImage;
    	}
    	return resId;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onPause(){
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
	    // Uses the same "CaptionState" key that onCreate and onRestoreInstanceState read.
	    if (savedInstanceState != null)
	      savedInstanceState.putBoolean("CaptionState", captionsVisible);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Reads the flag with the same default of true as onCreate, before the superclass restores
	    // its state.
	    if (savedInstanceState != null)
	        captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister wallpaper receiver
        unregisterReceiver(wallpaperReceiver);
    }

	/**
	 * Inner receiver that reads and writes the activity's wallpaperSetPending. Wallpaper-change
	 * broadcasts from any source arrive here, but a toast appears only while a request from this
	 * activity is pending, and clearing the flag limits it to one toast per request.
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

    /** Ensure that we have permission to write to external storage before setting the wallpaper */
    private void ensureStoragePermission() {
        // Set before any branch so the rationale dialog's callback, which runs later, sends the
        // same code.
        permissionRequestCode = 2;
        // When the permission is already granted, the wallpaper is set at once for the current
        // page; otherwise the result arrives later in onRequestPermissionsResult, which repeats
        // that call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they confirm.
                String message = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener; only the positive button sends the
                // request, so Cancel leaves the wallpaper unchanged.
                showPermissionRationale(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat
                                    .requestPermissions(Gallery96056.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                        }
                    }
                });

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the superclass, so other permission flows keep
        // working.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array comes from an interrupted request; like a denial, it ends
        // the flow with no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /** Update the caption visibility for a child fragment
     * @param pagePosition page to update
     * @param visible new visibility state
     * @param animate whether to animate the transition
     */
    private void updateCaptionsAt(int pagePosition, boolean visible, boolean animate) {
        // The bounds check matters for onPageScrolled, which passes position + 1; on the last page
        // that index equals getCount() and the method returns here.
        if ((pagePosition < 0) || (pagePosition >= pagerAdapter.getCount())) return;
        // instantiateItem returns the fragment the manager already holds for this position or
        // builds one through getItem, and it refreshes the adapter's weak-reference entry as a
        // side effect.
        PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, pagePosition);
        if (pageFragment != null) {
            pageFragment.setCaptionVisible(visible, animate);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items for disabled features are removed after inflation, so the menu resource can
            // list all of them.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add the Share option as an action
        if (shareEnabled) {
            // Share is added in code rather than inflated, and is always shown as an action button
            // with its own icon.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.captions:
                // Flips the shared flag first; the visible page then animates to it and the other
                // pages switch at once.
                captionsVisible = !captionsVisible;
                int pagePosition = viewPager.getCurrentItem();
                updateCaptionsAt(pagePosition, captionsVisible, true);
                // For all fragments that aren't the visible fragment, update them here.
                for (int position = 0; position < pagerAdapter.getCount(); ++position) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(position);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment pageFragment = (PhotoViewerFragment) fragment;
                    if ((position != pagePosition) && (pageFragment != null)) {
                        pageFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Wallpaper always goes through the permission check, which calls setAsWallpaper
                // once access is granted.
                ensureStoragePermission();
                return true;
            case R.id.share:
                // The result is null when sharing is off or the asset copy failed; in that case
                // nothing is launched.
                Intent imageIntent = createShareChooser(viewPager.getCurrentItem());
                if (imageIntent != null) {
                    startActivity(imageIntent);
                }
                return true;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The group id carries the meaning here (1 for wallpaper, 3 for share), since every
            // item uses item id 0; onContextItemSelected switches on the group id.
            menu.add(0x000001, 0x000000, 0x000000, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(0x000003, 0x000000, 0x000000, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pagePosition = viewPager.getCurrentItem();
        if (pagePosition != -1) {
            // Dispatches on the group id set in onCreateContextMenu; a group id with no case here
            // goes to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent chooser = createShareChooser(pagePosition);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Update captions on the current page and the next one, since both
        // are visible while the viewpager is scrolled between the pages
        updateCaptionsAt(position, captionsVisible, false);
        // On the last page position + 1 is out of range, and updateCaptionsAt ignores it.
        updateCaptionsAt(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // Makes sure the newly selected page matches the current toggle state, with no animation.
        updateCaptionsAt(position, captionsVisible, false);
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // The same listener is attached to OK and Cancel; it tells them apart by the button code
        // passed to onClick.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create();
        dialog.show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) (findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT);
    }

    /** Create an intent that can be launched to share the image at the indicated index
     * @param index The index of the image to be shared
     * @return an intent that can be launched with {@link #startActivity(Intent)}, or null on failure
     */
    private Intent createShareIntent(int index) {
        if (shareEnabled) {
            // The intent stays untouched and is discarded when no asset path exists for the index.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String path = getPhotoAssetPath(index);
            if (path != "") {
                // The extension keeps its dot, so "a.png" gives ".png"; a path with no dot makes
                // substring(-1) throw, which the catch below turns into a null result.
                String extension  = path.substring(path.lastIndexOf("."));
                // The copy is named after the current time in milliseconds plus the extension, so
                // a time of 12345 and ".jpg" gives "12345.jpg" in the app's internal files
                // directory.
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in  = getAssets().open(path);
                    byte         buf[] = new byte[1024];
                    int          len;
                    out = new FileOutputStream(file);
                    // Copies in 1024-byte chunks until read returns 0 or -1.
                    while ((len = in.read(buf, 0, 1024)) > 0)
                        out.write(buf, 0, len);
                    out.close();
                    in.close();
                    // The URI authority is the package name followed by ".provider", and it must
                    // match the file provider declared for this app; the read-permission flag lets
                    // the receiving app open the file.
                    Uri sharedFile = FileProviderWrapper.getUriForFile(getApplicationContext(),getPackageName()+".provider",file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, sharedFile);
                    return shareIntent;
                } catch (Exception e) {
                    // Any failure in opening, copying or building the URI returns null instead of
                    // a half-built intent; the finally block closes both streams again.
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(out);
                }
            }
        }
        return null;
    }

    /** Create a chooser intent for sharing the image, to be launched with {@link #startActivity(Intent)}
     * @param index The index of the image to be shared
     * @return an intent that can be launched with {@link #startActivity(Intent)}
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                // The chooser wraps the send intent so the user picks the target app each time.
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /** Get the relative path of the asset (in the ../assets/ directory) that corresponds to the indicated photo index
     * @param index Index for the photo being sought
     * @return A valid string if successful, "" otherwise
     */
    private String getPhotoAssetPath(int index) {
        String   path   = "";
        Resources res    = getResources();
    	String []  assets = res.getStringArray(R.array.Gallery96056_photo_files);
    	// Returns "" for a negative or too-large index and for an empty array entry; otherwise the
    	// path is "Gallery96056/gallery_17/" plus the file name, the same prefix getItem uses.
    	if ((index >= 0) && (index < assets.length) && !"".equals(assets[index])) {
    		path = "Gallery96056" + '/' + "gallery_17" + '/' + assets[index];
        }
        return(path);
    }

    /** Save the indicated image and offer it to other apps through a "Set as" chooser */
    private void setPhotoAsImage(int index) {
        // Saves a public copy of the asset, registers it with MediaStore and lets the user pick
        // which app applies it as a picture.
        if (wallpaperEnabled) {
            String srcPath = getPhotoAssetPath(index);
            if (srcPath != "") {
                Uri targetUri, source;
                source    = saveImage(index, wallpaperEnabled);
                // The chooser receives a MediaStore content URI instead of the file URI; if no row
                // exists for the file, getMediaStoreUri inserts one.
                targetUri = source != null ? getMediaStoreUri(this, new File(source.getPath())) : null;
                if (targetUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(targetUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Read and write grants let the chosen app open and change the MediaStore
                    // entry.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    // Two events are logged: one labelled with the asset path and one with no
                    // label.
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", srcPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException anf) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No app can handle the chooser, so set the wallpaper directly
                            try {
                                if (srcPath != "") {
                                    try {
                                        // The flag is raised before setStream, so the
                                        // wallpaper-change broadcast this write causes finds it
                                        // set.
                                        wallpaperSetPending = true;
                                        InputStream is = getResources().getAssets().open(srcPath);
                                        try {
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(is);
                                        } finally {
                                            // The asset stream is closed even when setStream
                                            // throws.
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", srcPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /** Set the indicated image as wallpaper, directly on old devices or through the "Set as" chooser otherwise */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // The asset is streamed directly only below Gingerbread and only when CompatHelper
            // reports that "Set as" is unsupported; every other case uses the save-and-choose
            // path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String path = getPhotoAssetPath(index);
                if (path != "") {
                    try {
                        wallpaperSetPending = true;
                        InputStream         is = getResources().getAssets().open(path);
                        try {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            wm.setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setPhotoAsImage(index);
            }
        }
    }

    /** Save the image at the indicated index and return a Uri that resolves to the newly saved file. */
    private Uri saveImage(int index, boolean asWallpaper) {
        Uri sourceUri = null;
        String assetPath = getPhotoAssetPath(index);
        if (assetPath != "") {
        	sourceUri = Uri.parse(assetPath);
        }
        Uri    newUri = null;
        File   newFile = null;
        if (sourceUri != null) {
            // For the path "Gallery96056/gallery_17/a.jpg" the last segment is "a.jpg".
            String fileName = sourceUri.getLastPathSegment();
            String extension = fileName.substring(fileName.lastIndexOf("."));
            // For a wallpaper the base name is replaced by "wallpaper" and the extension is kept,
            // so "a.jpg" is saved as "wallpaper.jpg" or a numbered variant.
            if (asWallpaper) {
                if ((fileName == null) || "".equals(fileName)) {
                    extension = ".jpg";
                    fileName = "wallpaper";
                } else {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
            } else {
                if ((fileName == null) || "".equals(fileName)) {
                    extension = ".jpg";
                    fileName = "image";
                }
            }
            File pictures;
            // From Froyo on, the public Pictures directory comes from the platform; older versions
            // build "Pictures" under external storage by hand. Both end in the same subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
            }   else {
                pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
            }
            if (!pictures.exists()) {
                // Creates the subfolder and any missing parents before the name check and the
                // copy.
                pictures.mkdirs();
            }
            String directory = pictures.getAbsolutePath();
            String uniqueUri = null;
            if (directory != null) {
                // Picks a free name by adding a counter to the base name; see uniqueFileUrl.
                uniqueUri = uniqueFileUrl(directory, fileName, extension);
            }
            if (uniqueUri != null) {
                newUri = Uri.parse(uniqueUri);
                if (newUri != null) {
                    newFile = new File(newUri.getPath());
                }
            }
            if (newFile != null) {
                try {
                    // openFd throws an IOException subclass for a compressed asset, and the catch
                    // below handles that like any other copy failure.
                    AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                    copyAssetToFile(afd, newFile);
                    // The media-scanner broadcast asks the system to index the new file, which
                    // getMediaStoreUri then queries.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // A failed copy deletes the partial file and returns null, so callers never
                    // get a URI to an incomplete image.
                    newFile.delete();
                    newUri = null;
                }
            }
        }
        return(newUri);
    }

    // Copy an asset into the given file
    private static void copyAssetToFile(AssetFileDescriptor afd, File outputFile) throws IOException {
        // Streams the asset into outputFile through 8 KB buffered streams until read returns -1. A
        // read or write error is printed and rethrown, both streams are closed in finally, and a
        // close error is rethrown as well.
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try{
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

    private static String uniqueFileUrl (final String path, final String baseName, final String extension) {
        String uniqueFileUrl = "";
        String fullFileName = baseName + extension;
        File newFile = new File(path, fullFileName);
        int iteration = 0;
        while (newFile.exists()) {
            iteration++;
            fullFileName = baseName + iteration + extension;
            newFile = new File(path, fullFileName);
        }
        uniqueFileUrl = "file://" + path + File.separator + fullFileName;
        return uniqueFileUrl;
    }

    /**
     * Looks up the image row whose DATA column equals the file's absolute path and returns the
     * content URI of the first match. When there is no match, it inserts a new row if the file
     * exists and returns that row's URI; otherwise it returns null. The cursor is closed on both
     * paths.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA+"=? ",
                new String[]{filePath}, null );
        if (cursor != null && cursor.moveToFirst()) {
            // The row id is appended to the external images content URI, for example
            // ".../images/media/42" for id 42.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    /** A FragmentStatePagerAdapter that can handle any number of photos */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled by instantiateItem and cleared by destroyItem; an entry may hold a cleared
         * reference, so readers must check get() for null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

        @Override
        public final int getCount() {
        	// The count is read from resources on every call; the titles and captions arrays must
        	// be at least as long, because getItem indexes all three with the same position.
        	return Gallery96056.this.getResources().getStringArray(R.array.Gallery96056_photo_files).length;
        }

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// Each instantiation clears the old reference for this position and stores a new one,
			// so the map tracks the most recently attached fragment.
			Object result = super.instantiateItem(container, position);
			if (result != null) {
				PhotoViewerFragment pageFragment = (PhotoViewerFragment) result;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(pageFragment));
			}
			return(result);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The reference is cleared but the map key stays; later lookups then give a null
			// fragment, which callers skip.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public final Fragment getItem(int position) {
			PhotoViewerFragment result = null;
			Resources res = Gallery96056.this.getResources();
	        if (res != null) {
	        	String [] files   = res.getStringArray(R.array.Gallery96056_photo_files);
	            String [] names   = res.getStringArray(R.array.Gallery96056_photo_titles);
	            String [] captions = res.getStringArray(R.array.Gallery96056_photo_captions);

	            if (files != null && names != null && captions != null){
	            	String path = "Gallery96056" + '/' + "gallery_17" + '/' + files[position];
		            // The fragment gets the current captionsVisible, so a page built after a
		            // toggle already matches it.
		            result = PhotoViewerFragment.newInstance(path, names[position], captions[position], captionsVisible, photoHelper);
		        }
		    }
		    return(result);
		}
	}
}
