/*
 * Shows a swipeable gallery of photos bundled as assets, one PhotoViewerFragment per page, with
 * optional captions, sharing and set-as-wallpaper actions. PhotoPagerAdapter builds each page from
 * three parallel string-array resources and keeps weak references to live fragments, so a caption
 * toggle can reach pages that already exist. A wallpaper request goes through
 * ensureStoragePermission and then setAsWallpaper. That path either copies the asset to the public
 * Pictures folder and offers it to an ATTACH_DATA chooser, or streams the asset straight into
 * WallpaperManager. WallpaperSetReceiver reports success through the shared wallpaperPending flag,
 * and sharing copies the asset into internal storage and sends it through a provider URI.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own page-change listener, so each page selection or scroll step applies
 * captionsVisible again to the pages it touches.
 */
public class Gallery97153 extends MivorioActivity implements ViewPager.OnPageChangeListener {


    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * ensureStoragePermission sets this to 2 and the rationale dialog passes it to
     * requestPermissions; onRequestPermissionsResult matches on that same value 2.
     */
    private int storagePermissionRequestCode;
    int selectedIndex = -1;
    /**
     * Static, so one ActivityHelper is shared by every instance of this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * When true, onCreate jumps to the page named by the intent extra "index_position"; as
     * declared it is false.
     */
    private boolean useIntentIndex = false;
    /**
     * Each feature switch gates both its menu entries and its action methods, which return early
     * when it is false, so both sides follow one value.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; it is final so the same object is
     * passed to both calls.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a wallpaper is written and cleared on failure or when the receiver fires, so
     * the success toast shows only while a change started here is outstanding.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initialisers run in declaration order, so this copies captionsEnabled (false) when the
     * instance is built; onCreate assigns it again in either case.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Set in onCreate before the adapter is created, so each fragment that getItem builds receives
     * it.
     */
    private PhotoHelper photoHelper = null;

    @Override
    protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97153_activity_title);
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps each unpinned detail style to the pinned one with the same background choice, e.g.
	 * UnpinnedNoImage becomes PinnedNoImage; any other id from super is returned unchanged.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97153_activity_title);
        // Saved state restores the caption toggle and defaults to true if the key is absent; a
        // fresh start takes captionsEnabled instead.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }
        photoHelper = PhotoHelper.getInstance(this);

        // The receiver is registered before any wallpaper action can run, so the success toast can
        // fire.
        IntentFilter filter = new IntentFilter(android.content.Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the device density, e.g. 32 px at density 2.0.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            Intent intent = getIntent();
            int index = -1;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // -1 means the extra was missing; passing false jumps straight to the page without a
            // scroll animation.
            if (index != -1) viewPager.setCurrentItem(index, false);
        }
        // The content ad is loaded here once, and onDelayedAdLoad loads it again into the same
        // layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super.onRestoreInstanceState runs, using the same key and default as
        // onCreate.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The key "CaptionState" must match the reads in onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Index guard so callers can pass position + 1 on the last page. instantiateItem returns the
     * existing fragment for a page or creates one, and records it in fragmentRefs either way.
     */
    private void updateFragmentAt(int pageIndex, boolean captionState, boolean animate) {
        if (pageIndex >= 0 && pageIndex < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, pageIndex);
            if (fragment != null) {
                fragment.setCaptionVisible(captionState, animate);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Cleared before the new page's captions are updated.
        viewPager.activeView = null;
        updateFragmentAt(position, captionsVisible, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updates the page at position and the one after it. updateFragmentAt ignores
        // position + 1 past the last page.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // onContextItemSelected dispatches on these group ids: group 1 is wallpaper and group 3 is
        // share, and each is added only when its switch is on.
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
        // Acts on the page on screen, not on the view the menu was opened from.
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            // Dispatch goes by group id because every item here has item id 0; group 2 is consumed
            // with no action, and other groups go to super.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                    	// The wallpaper work runs only once WRITE_EXTERNAL_STORAGE is granted,
                    	// either at once or later in onRequestPermissionsResult.
                    	ensureStoragePermission();
                    }
                    return true;

                case 2:
                    return true;

                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareChooser(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The key "material" is passed as is to the shared helper.
        return parentChecker.isParentReachable(this, "material");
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
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The inflated menu holds the captions and set_as_wallpaper items, and each is removed
        // when its switch is off; share is added in code and pinned to the toolbar with the share
        // icon.
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Starts the same permission flow as context group 1; setAsWallpaper itself
                // returns early if wallpaperEnabled is false.
                ensureStoragePermission();
                return true;

            case R.id.captions:
                // The toggle is global: onSaveInstanceState saves it and getItem gives it to every
                // page created later.
                captionsVisible = !captionsVisible;
                int currentPosition = viewPager.getCurrentItem();
                updateFragmentAt(currentPosition, captionsVisible, true);
                // The current page is updated with animate set to true. Other cached pages are
                // updated with it false. Pages not yet created pick up captionsVisible from
                // getItem.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    // After destroyItem the map can hold a cleared reference, so get() returns
                    // null and the loop skips that page.
                    WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragRef != null) {
                        cached = fragRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i == currentPosition || fragment == null) {
                        continue;
                    }

                    fragment.setCaptionVisible(captionsVisible, false);
                }
                return true;

            case R.id.share:
                // A null chooser, from sharing being off or a failed copy, means nothing starts.
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An inner class, so getItem and getCount read the activity's resources and its current
     * captionsVisible.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position, and weak so the map does not keep fragments alive on its own;
         * instantiateItem replaces entries and destroyItem clears them without removing the key.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources == null) {
                return null;
            }
            // The arrays are parallel: entry i of each belongs to page i, so titles and captions
            // must be at least as long as photo_files, whose length getCount returns.
            String[] photoFiles = resources.getStringArray(R.array.Gallery97153_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery97153_photo_titles);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery97153_photo_captions);
            if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                // An entry "a.jpg" gives the asset path Gallery97153/gallery_32/a.jpg, the same
                // form getPhotoPath builds.
                String filePath = "Gallery97153/gallery_32/" + photoFiles[position];
                // captionsVisible is read at creation, so a new page matches the current toggle.
                return PhotoViewerFragment.newInstance(filePath,
                        photoTitles[position],
                        photoCaptions[position],
                        captionsVisible,
                        photoHelper);
            }

            return null;
        }

        @Override
        public int getCount() {
            Resources resources = getResources();
            // The page count is the length of photo_files, read again on each call.
            String[] names = resources.getStringArray(R.array.Gallery97153_photo_files);
            return names.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Only the reference is cleared; the key stays, so later lookups see null.
            WeakReference<Fragment> fragRef = fragmentRefs.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment that already exists for the position or creates one
            // through getItem.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragRef = fragmentRefs.get(position);
                // The old reference is cleared before a new one replaces it at the same key.
                if (fragRef != null) {
                    fragRef.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }

            return object;
        }
    }

    /**
     * An inner class, so it can read and reset the activity's wallpaperPending flag.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any ACTION_WALLPAPER_CHANGED that arrives while a request from here is pending shows
            // the toast once and then resets the flag.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private void setAsWallpaper(int pos) {
        if (!wallpaperEnabled) {
            return;
        }
        // On API 9 (GINGERBREAD) and later, or when CompatHelper reports support, the set-as
        // chooser path runs; the direct stream below runs only on older releases without that
        // support.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
            setAsPicture(pos);
            return;
        }

        String photoFile = getPhotoPath(pos);
        // getPhotoPath returns "" for an out-of-range position or an empty array entry.
        if (photoFile == "") {
            return;
        }

        // Set image as wallpaper
        try {
            // Raised before the stream is written so the change broadcast finds it set; the catch
            // clears it so a failed attempt never reports success later.
            wallpaperPending = true;
            InputStream is = getResources().getAssets().open(photoFile);
            try {
                WallpaperManager.getInstance(this).setStream(is);
            } finally {
                // The asset stream is closed whether or not setStream throws.
                is.close();
            }
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoFile);
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
        } catch (IOException e) {
        	wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }

    private void setAsPicture(int pos) {
        if (!wallpaperEnabled) {
            return;
        }
        String photoFile = getPhotoPath(pos);
        if (photoFile == "") {
            return;
        }
        // Copies the asset to the public Pictures folder; wallpaperEnabled is true here because of
        // the check above, so the copy is named "wallpaper" plus the asset's extension.
        Uri fileUri = saveImageToGallery(pos, wallpaperEnabled);
        if (fileUri == null) {
            return;
        }
        // Turns the saved file into a MediaStore content URI, which the chooser target then gets
        // read and write grants for.
        Uri contentUri = getMediaStoreUri(this, new File(fileUri.getPath()));
        if (contentUri == null) {
        	return;
        }
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(contentUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

			// NEW_TASK lets the chooser start in a task of its own.
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set picture as", photoFile);
            AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
			// If nothing handles ATTACH_DATA, CompatHelper's fallback runs when available;
			// otherwise the asset is streamed into WallpaperManager the same way setAsWallpaper
			// does on old releases.
			try {
	            startActivity(chooserIntent);
			} catch (ActivityNotFoundException e) {
                if (CompatHelper.hasWallpaperFallback()) {
                    CompatHelper.showWallpaperFallback(this);
                    return;
                }
                // No chooser target: set the image as wallpaper directly
                try {
                    if (photoFile != "") {
                        try {
                            wallpaperPending = true;
                            InputStream is = getResources().getAssets().open(photoFile);
                            try {
                                WallpaperManager.getInstance(this).setStream(is);
                            } finally {
                                is.close();
                            }
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoFile);
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                        } catch (IOException ioe) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (NullPointerException npe) {
                    // Give up silently
                }
			}
	}

    /**
     * Wraps the share intent in a chooser titled share_using; returns null when sharing is off or
     * the copy fails, and callers then skip startActivity.
     */
    private Intent createShareChooser(int pos) {
        if (shareEnabled) {
            Intent intent = createShareIntent(pos);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private Intent createShareIntent(int pos) {
        if (!shareEnabled) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

		String photoFile = getPhotoPath(pos);
		if (photoFile == "") {
			return null;
		}

        // Keeps the asset's extension and swaps its name for the current time in milliseconds,
        // e.g. Gallery97153/gallery_32/a.jpg becomes <millis>.jpg in getFilesDir(), so repeat
        // shares write new files.
        String ext = photoFile.substring(photoFile.lastIndexOf("."));
        ext = System.currentTimeMillis() + ext;
        File file = new File(getFilesDir(), ext);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
	        Uri uri = null;
	        is = getAssets().open(photoFile);
	        int len;
	        byte[] buf = new byte[1024];
	        fos = new FileOutputStream(file);
	        // Copies in 1 KB chunks until read returns 0 or -1.
	        while ((len = is.read(buf, 0, buf.length)) > 0) {
	            fos.write(buf, 0, len);
	        }
	
	        // The streams are closed before the URI is built so the file is complete; the finally
	        // block closes them again quietly for the error paths.
	        fos.close();
	        is.close();
            // The authority is the package name plus ".provider", and the receiving app is granted
            // read access to the URI.
            uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.putExtra(Intent.EXTRA_STREAM, uri);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			PhotoHelper.closeQuietly(fos);
			PhotoHelper.closeQuietly(is);
		}
        return intent;
    }

    private String getPhotoPath(int pos) {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery97153_photo_files);
        // The bounds check makes positions out of range, such as -1, give "" instead of throwing.
        if (pos >= 0 && pos < photoFiles.length) {
            String photoFile = photoFiles[pos];
            if (!"".equals(photoFile)) {
				return "Gallery97153/gallery_32" + "/" + photoFile;
            }
        }
        return "";
    }

    private Uri saveImageToGallery(int pos, boolean isWallpaper) {
        Uri fileUri = null;

        String photoPath = getPhotoPath(pos);
        if (photoPath == "") {
            return fileUri;
        }

        Uri savedUri = null;
        File savedFile = null;
        // The asset path is parsed as a URI only to take its last path segment, e.g. "a.jpg".
        fileUri = Uri.parse(photoPath);
        if (fileUri != null) {
            String filename = fileUri.getLastPathSegment();
            String ext = filename.substring(filename.lastIndexOf("."));
            String baseName = filename;
            // A wallpaper copy is named "wallpaper" with the asset's extension, e.g.
            // wallpaper.jpg; buildUniqueFileUri adds a number if that name is taken.
            if (isWallpaper) {
                baseName = "wallpaper";
                if (filename != null && !"".equals(filename)) {
                    ext = filename.substring(filename.lastIndexOf("."));
                } else {
                    ext = ".jpg";
                }
            } else {
                if (filename == null || "".equals(filename)) {
                    baseName = "image";
                    ext = ".jpg";
                }
            }
            File folder;
			// From API 8 (FROYO) on, the public Pictures directory comes from
			// getExternalStoragePublicDirectory; older releases build a Pictures path under the
			// storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
			} else {
                folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
			}
            if (!folder.exists()) {
                // mkdirs also creates missing parent folders; its result is not checked, so a
                // failure shows up as an IOException during the copy.
                folder.mkdirs();
            }
            String folderPath = folder.getAbsolutePath();
            String savedUriString = folderPath;
            if (savedUriString != null) {
                savedUriString = buildUniqueFileUri(folderPath, baseName, ext);
            }
            if (savedUriString != null) {
                savedUri = Uri.parse(savedUriString);
                if (savedUri != null) {
                    savedFile = new File(savedUri.getPath());
                }
            }
            if (savedFile != null) {
                try {
                    // openFd works only for assets stored uncompressed in the APK. Otherwise it
                    // throws, the error is caught here, and null is returned.
                    AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                    copyAssetToFile(afd, savedFile);
                    // The media scanner broadcast indexes the new copy; getMediaStoreUri also
                    // inserts a row itself if its lookup finds none.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Deletes the partial file, so a failed copy leaves nothing behind to shift
                    // later name searches.
                    savedFile.delete();
                    return null;
                }
            }
        }
        return savedUri;
    }

    private static String buildUniqueFileUri(String folderPath, String filename, String ext) {
        String filenameExt = filename + ext;
        File file = new File(folderPath, filenameExt);
        int count = 0;
        while (file.exists()) {
            ++count;
            filenameExt = filename + count + ext;
            file = new File(folderPath, filenameExt);
        }
        return "file://" + folderPath + File.separator + filenameExt;
    }

    private void ensureStoragePermission() {
        // Request code 2 is the case onRequestPermissionsResult handles.
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale shows when the user has declined before; both buttons share one
            // listener, and only BUTTON_POSITIVE requests the permission, so Cancel does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97153.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
            return;
        }
        // With the permission already held, the action runs at once on the current page.
        setAsWallpaper(viewPager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // Looks for an existing MediaStore row whose DATA column equals the file's absolute path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no row yet, a row holding only the path is inserted and insert returns its new
            // URI; a missing file gives null.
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
     * Copies through an 8 KB buffer until read returns -1; a failure is logged and rethrown so
     * saveImageToGallery can delete the file and return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dstFile) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] readBuf = new byte[1024 * 8];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            int bytesRead = 0;
            while ((bytesRead = in.read(readBuf)) != -1) {
                out.write(readBuf, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw (e);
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
                throw (e);
            }
        }
    }

    /**
     * Both buttons get the same listener, and callers tell them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }
}
