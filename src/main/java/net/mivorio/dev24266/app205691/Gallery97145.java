/*
 * Shows a swipeable, full-screen gallery of asset images, one PhotoViewerFragment per page, built
 * from three parallel string arrays of file names, titles and captions. The activity listens to
 * its own pager so that captions follow the shared captionsVisible flag, which survives recreation
 * through the instance state bundle. Its menus can share the current photo by copying it to
 * internal storage and exposing it through a file provider URI. They can also set it as wallpaper
 * after a storage permission check, either by streaming the asset into WallpaperManager or by
 * saving it to public Pictures, registering it in MediaStore and offering a set-as chooser. A
 * receiver registered in onCreate and unregistered in onDestroy shows a toast after a wallpaper
 * change this activity started.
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
 * The activity is its own page change listener, so caption state is pushed to fragments as pages
 * settle or scroll into view.
 */
public class Gallery97145 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Created in onCreate; the caption helpers use it both for the page count and to look up live
     * fragments.
     */
    Gallery97145.PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int pendingIndex = -1;
    /**
     * Gates reading the "index_position" intent extra in onCreate; while false, the pager opens on
     * page 0.
     */
    private boolean hasStartIndex = false;
    private boolean canSetWallpaper = false;
    private boolean canShare = false;
    private boolean captionsEnabledByDefault = false;
    /**
     * Created once with the activity, so the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before this activity streams a new wallpaper and cleared on failure or when the
     * change broadcast arrives; only while it is set does the receiver show the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Declared after captionsEnabledByDefault, and Java runs field initializers in textual order,
     * so this reads the already-assigned default.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Obtained in onCreate and passed into every fragment created by getItem.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Swaps each unpinned detail style for its pinned counterpart; any other style id from the
     * superclass is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int baseId = super.getDetailOverridesResId();
        if (baseId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (baseId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return baseId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    // ---- Initial activity construction

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         setToolbarTitle(R.string.Gallery97145_activity_title);

        // A fresh launch takes the default; on recreation the saved flag wins, and a bundle
        // lacking the key yields true.
        if (null == savedInstanceState) {
            captionsVisible = captionsEnabledByDefault;
        } else {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        // Must be set before the adapter is attached, because getItem hands this helper to each
        // new fragment.
        photoHelper = PhotoHelper.getInstance(this);

        // detect wallpaper changed events
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Balanced by unregisterReceiver in onDestroy; receiving this broadcast is what completes
        // a pending wallpaper change.
        registerReceiver(wallpaperReceiver, filter);

        // configure the pager and its adapter
        adapter = new Gallery97145.PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        //fix margin between items
        // Converts 16dp to pixels for the current density, e.g. 16 * 2.0 = 32px; the cast
        // truncates fractions.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                16,
                                                getResources().getDisplayMetrics()));
        // The adapter is set before setCurrentItem below, because the pager needs a page count to
        // jump to a given page.
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        if (hasStartIndex) {
            final Bundle extras = getIntent().getExtras();
            // Missing extras or a missing key both give -1, which leaves the pager on its first
            // page.
            int index = (extras != null) ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
// The same content ad load is repeated in onDelayedAdLoad.
AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this,"material");
    }
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ---- Mini-fragment-like objects and their handlers

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak references keyed by page position let the caption toggle reach fragments that are
         * still alive without keeping destroyed pages in memory; an entry whose fragment is gone
         * returns null from get().
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Re-reads the file name array on each call; the titles and captions arrays are
            // indexed with the same positions in getItem, so each must be at least this long.
            return Gallery97145.this.getResources().getStringArray(R.array.Gallery97145_photo_files).length;
        }

        @Override
        public Fragment getItem(final int index) {
            final String fileNames[], titles[], captions[];
            final Resources resources = Gallery97145.this.getResources();
            if (null == resources
                    || null == (fileNames = resources.getStringArray(R.array.Gallery97145_photo_files))
                    || null == (titles = resources.getStringArray(R.array.Gallery97145_photo_titles))
                    || null == (captions = resources.getStringArray(R.array.Gallery97145_photo_captions))) {
                return null;
            }
            // The asset folder prefix here must match the one in getPhotoPath, since sharing and
            // wallpaper code reopen the same asset by that path.
            return PhotoViewerFragment.newInstance("Gallery97145/gallery_28/" + fileNames[index], titles[index], captions[index],
                    Gallery97145.this.captionsVisible, Gallery97145.this.photoHelper);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass returns the fragment it already holds for this position and calls
            // getItem only when none exists, so calling this again for a live page yields the same
            // fragment.
            final Object obj = super.instantiateItem(container, position);
            if (null != obj) {
                final PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                // A stale reference for this position is cleared before the current fragment
                // replaces it in the map.
                final WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (null != ref) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Clearing only empties the reference; the map entry stays, so later lookups for this
            // position see a null fragment until the page is instantiated again.
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (null != ref) {
                ref.clear();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageSelected(final int position) {
        pager.activeView = null;
        applyFragmentCaption(position, captionsVisible, false);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels) {
        // While a drag is in progress both the page at position and the next one can be visible,
        // so both get the caption state; on the last page position + 1 equals the count and is
        // dropped by the range check.
        applyFragmentCaption(position, captionsVisible, false);
        applyFragmentCaption(position + 1, captionsVisible, false);
    }

    private void applyFragmentCaption(final int position, final boolean visible, final boolean useAnimation) {
        // Positions outside 0..count-1 are ignored, so callers may pass neighbours without
        // checking bounds.
        if (position >= 0 && position < adapter.getCount()) {
            // Used as a lookup: for a live page it returns the existing fragment, and otherwise it
            // may create one through getItem.
            final PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (null != fragment) {
                fragment.setCaptionVisible(visible, useAnimation);
            }
        }
    }

    final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Other apps also trigger this broadcast, so the toast is shown only for a change this
            // activity started, and the flag is cleared so it appears once.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // ---- Context menu and option menu

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // The group id, not the item id (both items use 0), is what onContextItemSelected switches
        // on: 1 for wallpaper, 3 for share.
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

    public boolean onContextItemSelected(MenuItem item) {
        final int index = pager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
            case 1:
                // set as wallpaper
                if (canSetWallpaper) {
                    setWallpaperOrSaveToPictures();
                }
                return true;

            // Group 2 is consumed without any action; onCreateContextMenu adds no item to it.
            case 2:
                return true;

            case 3:
                // share
                if (canShare) {
                    final Intent share = createShareChooser(index);
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Items are inflated from XML and then removed when their feature flag is off, so
        // onOptionsItemSelected only receives ids still on the menu.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (null != menu) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            // The share item is added in code rather than inflated, and shown as an always-visible
            // action with its own icon.
            final MenuItem mi = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (null != mi) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != mi) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
            setWallpaperOrSaveToPictures();
            return true;

        case R.id.captions:
            // The current page animates its caption change; other live fragments reached through
            // the weak references switch without animation. Pages created later pick up the new
            // flag from getItem.
            captionsVisible = !captionsVisible;
            int current = pager.getCurrentItem();
            applyFragmentCaption(current, captionsVisible, true);
            for (int index = 0; index < adapter.getCount(); ++index) {
                final WeakReference<Fragment> ref = adapter.fragmentRefs.get(index);
                // A missing entry and a cleared reference both give null, and such positions are
                // skipped.
                final PhotoViewerFragment fragment = null == ref ? null : (PhotoViewerFragment) ref.get();
                if (index != current && null != fragment) {
                    fragment.setCaptionVisible(captionsVisible, false);
                }
            }
            return true;

        case R.id.share:
            // A null result means the share intent could not be built, and then nothing is
            // started.
            final Intent share = createShareChooser(pager.getCurrentItem());
            if (share != null) {
                startActivity(share);
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97145_activity_title);
    }
	protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

	public void onBackPressed() {
        super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load done in onCreate into the same content layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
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
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Reads the same "CaptionState" key as onCreate, with the same true default, before
            // the superclass restores view state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            // Written under the key read back by onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Runs the wallpaper action only once storage write access is held. Without it, either a
     * rationale dialog whose OK button requests the permission is shown, or the permission is
     * requested directly; both use code 2, and onRequestPermissionsResult resumes with the current
     * page.
     */
    private void setWallpaperOrSaveToPictures() {
        // Stored in a field so the anonymous dialog listener below can read the request code.
        permissionRequestCode = PERMISSIONS_REQUEST_SAVE_FILE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener is attached to both dialog buttons, so only the
                        // positive button leads to a request; cancel simply dismisses.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97145.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_SAVE_FILE);
            return;
        }
        setAsWallpaper(pager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SAVE_FILE:
                // An interrupted request can report an empty results array, so the length is
                // checked before the first result is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private int permissionRequestCode;
    /**
     * Shared by both request paths and by onRequestPermissionsResult, which matches on it.
     */
    private static final int PERMISSIONS_REQUEST_SAVE_FILE = 2;

    /**
     * One callback serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener callback) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
	        .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .create().show();
	}

	/**
	 * Copies the asset into the app's private files directory under a name made of the current
	 * time in milliseconds plus the source extension (time 12345 with "a.jpg" gives "12345.jpg").
	 * It then attaches a provider content URI with read permission for the receiving app. Any
	 * exception is printed and yields null.
	 */
	private Intent createShareIntent(final int index) {
        if (!canShare) {
			return null;
		}
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        final String filePath = getPhotoPath(index);
        if (filePath == "") {
            return null;
        }
        // The extension keeps its leading dot, so concatenating it to the timestamp gives a valid
        // file name.
        final String ext = filePath.substring(filePath.lastIndexOf("."));
        final String shareImageFileName = System.currentTimeMillis() + ext;
        final File shareImageFile = new File(getFilesDir(), shareImageFileName);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = getAssets().open(filePath);
            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            fos = new FileOutputStream(shareImageFile);
            // Copies 1024 bytes at a time; a read of 0 or less (end of stream is -1) ends the
            // loop.
            for (; ; ) {
                int read = is.read(buffer, 0, bufferSize);
                if (read <= 0) {
                    break;
                }
                fos.write(buffer, 0, read);
            }
            fos.close();
            is.close();
            // The URI is issued under the authority formed by the package name plus ".provider",
            // which must match the provider the app declares.
            Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareImageFile);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, shareUri);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs even after the explicit closes above, so the streams are also released when an
            // exception skips them.
            PhotoHelper.closeQuietly(is);
            PhotoHelper.closeQuietly(fos);
        }
        return share;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using, and passes a null through when
     * the intent could not be built.
     */
    private Intent createShareChooser(final int index) {
        if (!canShare)
            return null;
        final Intent share = createShareIntent(index);
        return (null != share) ? Intent.createChooser(share, getString(R.string.share_using)) : null;
    }

    /**
     * Returns "" for an index outside the array or an empty entry, and callers test for that
     * value; for example an entry "a.jpg" gives "Gallery97145/gallery_28/a.jpg".
     */
    private String getPhotoPath(final int index) {
        final String[] fileNames = Gallery97145.this.getResources().getStringArray(R.array.Gallery97145_photo_files);
        if (index >= 0 && index < fileNames.length && !"".equals(fileNames[index])) {
            return "Gallery97145/gallery_28/" + fileNames[index];
        }
        return "";
    }

    private static String buildUniqueFileUri(final String directoryPath, final String baseName, final String ext) {
        String fileName = baseName + ext;
        File file = new File(directoryPath, fileName);
        int suffix = 0;
        while (file.exists()) {
            fileName = baseName + (++suffix) + ext;
            file = new File(directoryPath, fileName);
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

	/**
	 * Saves a copy to public Pictures, resolves it to a MediaStore content URI and offers it
	 * through an ACTION_ATTACH_DATA chooser. If no activity can handle the chooser, it falls back
	 * to CompatHelper's fallback when available, or else streams the asset straight into
	 * WallpaperManager.
	 */
	private void setAsAttachment(final int index) {

        if (!canSetWallpaper) {
            return;
        }
        final String filePath = getPhotoPath(index);
        if ("" != filePath) {
            Uri imageUri = saveToPictures(index, canSetWallpaper);
            if (null == imageUri) {
                return;
            }
            Uri proxyImageUri = getMediaStoreUri(this, new File(imageUri.getPath()));
            if (null != proxyImageUri) {
                final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(proxyImageUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // Read and write grants are added so the chosen app can open the MediaStore entry.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                // Each action is tracked twice, once with the asset path as label and once with no
                // label.
                AnalyticsTracker.trackEvent("Photo", "Set picture as", filePath);
                AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                try {
                    startActivity(chooser);
                }
                catch (ActivityNotFoundException e) {
                    if (CompatHelper.hasWallpaperFallback()) {
                        CompatHelper.showWallpaperFallback(this);
                    }
                    else {
                        // no chooser available, set the wallpaper directly
                        try {
                            if ("" != filePath) {
                                try {
                                    // Set before setStream so that the wallpaper-changed broadcast
                                    // it causes is recognised by the receiver; reset below if the
                                    // stream fails.
                                    wallpaperPending = true;
                                    final InputStream is = getResources().getAssets().open(filePath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", filePath);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (final IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (final NullPointerException ex) {
                            // ignored
                        }
                    }
                }
            }
        }
    }

    private Uri saveToPictures(final int index, final boolean isWallpaper) {
        final String publicPicturesDir = "Himpunan Doa Amalan";
        final String filePath = getPhotoPath(index);
        Uri targetUri = null;
        if ("" != filePath) {
            // Parsing the relative asset path lets getLastPathSegment pick out the file name.
            Uri sourceUri = Uri.parse(filePath);
            if (null != sourceUri) {
                File targetFile = null;
                String lastPathSegment = sourceUri.getLastPathSegment();

                String ext = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                String fileName = "";
                // With isWallpaper the saved name is always "wallpaper" plus the source extension,
                // e.g. ".../sunset.png" becomes wallpaper.png.
                if (isWallpaper) {
                    if (null == lastPathSegment || "".equals(lastPathSegment)) {
                        ext = ".jpg";
                        fileName = "wallpaper";
                    } else {
                        ext = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    // For a non-wallpaper save with no last segment, the name and extension fall
                    // back to "image" and ".jpg".
                    if (null == lastPathSegment || "".equals(lastPathSegment)) {
                        ext = ".jpg";
                        fileName = "image";
                    }
                    else {
                        fileName = lastPathSegment;
                    }
                }
                File directory;
				// From API 8 the platform gives the public Pictures directory directly; older
				// builds compose the same layout from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					File dirPublicPictures = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);
					directory = new File(dirPublicPictures, File.separator + publicPicturesDir);
				}
				else{
					directory = new File(Environment.getExternalStorageDirectory() + File.separator +
						 Environment.DIRECTORY_PICTURES + File.separator + publicPicturesDir);
				}

                // mkdirs also creates missing parent folders of the target subfolder.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
        
                String absoluteDirPath = directory.getAbsolutePath();
				String targetFilePath = null;
                if (null != absoluteDirPath) {
                    // Appends a counter to the name when needed, so an earlier save is not
                    // overwritten.
                    targetFilePath = buildUniqueFileUri(absoluteDirPath, fileName, ext);
                }
                if (null != targetFilePath) {
                    targetUri = Uri.parse(targetFilePath);
                    if (null != targetUri) {
                        targetFile = new File(targetUri.getPath());
                    }
                }
                if (null != targetFile) {
                    try {
                        // openFd fails with an IOException for compressed assets. The error is
                        // printed, and null is returned.
                        final AssetFileDescriptor assetFD = getResources().getAssets().openFd(filePath);
                        copyAssetToFile(assetFD, targetFile);
                        // The scan broadcast makes the new file visible to gallery apps and lets
                        // getMediaStoreUri find it by path.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        targetUri = null;
                    }
                }
            }
        }
        return targetUri;
    }

    /**
     * Copies through buffered streams 8192 bytes at a time until read returns -1. Errors are
     * printed and rethrown, so saveToPictures can return null, and both streams are closed in
     * finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File targetFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFD.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(targetFile));
            int read;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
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

    /**
     * Entry point after the storage permission is granted; it does nothing unless canSetWallpaper
     * is true.
     */
    private void setAsWallpaper(final int index) {
        if (!canSetWallpaper) {
            return;
        }
        // Below API 9, and unless CompatHelper.isSetAsSupported() says otherwise, the asset is
        // streamed straight into WallpaperManager; otherwise the image is saved and handed to a
        // "set as" chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
            final String filePath = getPhotoPath(index);
            if ("" != filePath) {
                try {
                    // Set before streaming so the resulting broadcast is answered with the success
                    // toast; reset if opening or streaming the asset fails.
                    wallpaperPending = true;
                    final InputStream is = getResources().getAssets().open(filePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", filePath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (final IOException ex) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
			setAsAttachment(index);
		}
    }

    /**
     * Looks up an images row whose DATA column equals the file's absolute path and builds its
     * content URI from the _ID (id 42 gives the media URI with "/42" appended). With no match and
     * an existing file, it inserts a row with just the path and returns the insert result. A
     * missing file yields null, and the cursor is closed on both branches.
     */
    private static Uri getMediaStoreUri(final Context context, final File imageFile)
    {
        String path = imageFile.getAbsolutePath();
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,

        new String[]{
                MediaStore.Images.ImageColumns._ID}, // cols
        MediaStore.Images.ImageColumns.DATA + "=? ", // selection
        new String[]{path}, // args
        null); // order
        if (null != cursor && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (null != cursor) {
                cursor.close();
            }
            if (imageFile.exists()) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            return null;
        }
    }
}
