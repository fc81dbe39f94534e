/*
 * Shows a swipeable gallery of photos packaged as app assets, one PhotoViewerFragment per entry of
 * the photo file resource array, and keeps caption visibility the same on every page and across
 * activity recreation. The pager adapter builds pages from three parallel string arrays and holds
 * weak references to live fragments, so the options menu can toggle captions on all loaded pages
 * at once. Wallpaper actions first go through a storage-write permission check; once granted,
 * setAsWallpaper either copies the asset into a public Pictures subfolder, registers it with
 * MediaStore and opens a "set as" chooser, or streams the asset straight to WallpaperManager. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy shows a confirmation
 * toast after a wallpaper change started here. Sharing copies the asset into private app files and
 * hands it out through a content URI.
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

public class Gallery97199 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so one helper instance serves every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker   = new MivorioActivity.ActivityHelper();

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, with or without background
        // image; any other style id is returned unchanged.
        int detailOverridesId = super.getDetailOverridesResId();
        if (detailOverridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesId == R.style.DetailOverrides_UnpinnedNoImage)  {
            detailOverridesId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesId;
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
	protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    int selectedPosition = -1;
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * The starting-index extra is read in onCreate only when this is true.
     */
    private boolean openAtIndex = false;
	/**
	 * These two flags gate the wallpaper and share entries in both the context menu and the
	 * options menu, and each action method checks them again before doing any work.
	 */
	private boolean canSetWallpaper = false;
	private boolean canShare = false;
    /**
     * Caption state for a fresh launch; it also decides whether the captions toggle is left in the
     * options menu.
     */
    private boolean captionsEnabledDefault = 
    		false;
	
    @Override
    protected boolean isDetailActivity() {
        return true;
    }    

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97199_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or when the receiver
	 * fires, so the success toast appears only for wallpaper changes this screen started.
	 */
	private boolean wallpaperPending = false;
	
	final class WallpaperReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Wallpaper-changed broadcasts that arrive while no write from this screen is pending
			// are ignored.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
    
    /**
     * Only an initial value; onCreate always overwrites it from the saved state or the default.
     */
    private boolean captionsVisible = captionsEnabledDefault;

	private PhotoHelper photoHelper = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery97199_activity_title);

        if (savedInstanceState != null) {
        	// A saved bundle that lacks the key yields true, while a fresh launch uses
        	// captionsEnabledDefault, so the two paths can start in different states.
        	captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
    	    captionsVisible = captionsEnabledDefault;
        }
        // Fetched before the adapter exists, because getItem passes this helper to every fragment
        // it builds.
        photoHelper = PhotoHelper.getInstance(this);
        
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired or
		// unregisterReceiver throws for an unknown receiver.
		registerReceiver(wallpaperReceiver, filter);
		
	    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
	    pager = (PhotoViewPager) findViewById(R.id.pager);
	    // Converts 16dp to pixels for the current density, e.g. at density 2.0 the gap between
	    // pages is 32 px.
	    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
	    pager.setPageMargin(margin);
	    pager.setAdapter(pagerAdapter);
	    // The activity is the page listener, so scrolling and selection push the current caption
	    // state into the pages.
	    pager.setOnPageChangeListener(this);
	    if (openAtIndex) {
		    Bundle extras = getIntent().getExtras();
		    int idx = -1;
	        if (extras != null) {
	        	// The -1 default means the extra is missing, and then the pager stays on its first
	        	// page; a valid index jumps there without smooth scrolling.
	        	idx = extras.getInt("index_position", -1);
	        }
	        if (idx != -1) {
	        	pager.setCurrentItem(idx, false);
	        }
	    }
	    // Ads are requested once here and again whenever the base class calls onDelayedAdLoad.
	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);        
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int idx = pager.getCurrentItem();
    	if (idx == -1) {
    		return super.onContextItemSelected(item);
    	}
		// Every context item is added with id 0, so the group id set in onCreateContextMenu tells
		// them apart: 1 is wallpaper, 3 is share, and group 2 is consumed without any action.
		switch (item.getGroupId()) {
		case 1:
			if (canSetWallpaper) saveWithPermission();
			break;
		case 2:
			break;
		case 3:
			if (canShare) {
				// The share chooser returns null when sharing is off or the asset copy fails, and
				// then nothing is started.
				Intent shareIntent = createShareChooser(idx);
				if (shareIntent !=null) startActivity(shareIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Each entry appears only when its flag allows it, so the switch in onContextItemSelected
        // sees only groups that were added.
        if (canSetWallpaper) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (canShare) menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
        	// The captions toggle and wallpaper item come from the inflated menu and are removed
        	// when disabled; the share item is instead added in code below.
        	if (!captionsEnabledDefault) {
        		menu.removeItem(R.id.captions);
        	}
        	if (!canSetWallpaper) {
        		menu.removeItem(R.id.set_as_wallpaper);
        	}
        }
		if (canShare) {
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
				// Pinned to the action bar with its own icon rather than left in the overflow.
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
	        // The new state is stored on the activity first, so pages built later by getItem also
	        // start with it.
	        captionsVisible = !captionsVisible;
	        int idx = pager.getCurrentItem();
	        updatePageFragment(idx, captionsVisible, true);
	        // The current page was updated with animation; every other live page gets the new
	        // state without it, so off-screen pages already match when swiped to.
	        for (int nPos = 0; nPos< pagerAdapter.getCount(); nPos++) {
				// Positions whose fragment was destroyed or never created return null and are
				// skipped; getItem gives them the current state when they are built.
				PhotoViewerFragment fragment = pagerAdapter.getFragment(nPos);
		        if (idx != nPos && fragment != null) {
		        	fragment.setCaptionVisible(captionsVisible, false);
		        }
	        }
			return true;
		case R.id.set_as_wallpaper:
			saveWithPermission();
			return true;
		case R.id.share:
			Intent shareIntent = createShareChooser(pager.getCurrentItem());
			if (shareIntent != null) startActivity(shareIntent);
			return true;
        }
        return super.onOptionsItemSelected(item);
	}

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    private int permissionRequestCode;

    /**
     * With permission already granted the current page is set at once; otherwise a rationale
     * dialog or a direct request follows, and the result arrives in onRequestPermissionsResult.
     */
    private void saveWithPermission() {
        permissionRequestCode = PERMISSION_WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	        setAsWallpaper(pager.getCurrentItem());
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The same listener serves both dialog buttons, so only the positive button goes on to
            // request the permission.
            showRationaleDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97199.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
        } else {
            // No rationale is needed, either on a first request or after the user chose not to be
            // asked again, so the request is made directly.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
	    }
    }

    private void updatePageFragment(int idx, boolean visible, boolean animate) {
    	// Out-of-range positions are ignored, so callers may pass position + 1 on the last page
    	// without a check.
    	if (idx< 0 || idx >= pagerAdapter.getCount()) return;
        // The adapter hands back the fragment it already holds for the position or builds a new
        // one, and its override also refreshes the weak-reference map.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, idx);
        if (fragment != null) {
            fragment.setCaptionVisible(visible, animate);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    // nothing here
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page at position and the page to its right can both be on screen,
        // e.g. dragging from page 3 toward page 4 updates 3 and 4 without animation.
        updatePageFragment(position, captionsVisible, false);
        updatePageFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // Re-applies the state to the newly selected page in case it was built before the last
        // toggle.
        updatePageFragment(position, captionsVisible, false);
    }    
	
	/**
	 * A state-saving pager adapter whose pages are PhotoViewerFragments built from the resource
	 * arrays of asset paths, titles and captions.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The file-path array sets the page count; the titles and captions arrays are indexed
            // with the same position, so each needs at least as many entries.
            return getResources().getStringArray(R.array.Gallery97199_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
        	String[] photoFilePaths;
            String[] photoTitles;
            String[] photoCaptions;

            Resources resources = getResources();
            // Returning null leaves the pager with no fragment for that position.
            if (resources == null) return null;

            photoFilePaths = resources.getStringArray(R.array.Gallery97199_photo_files);
            photoTitles = resources.getStringArray(R.array.Gallery97199_photo_titles);
            photoCaptions = resources.getStringArray(R.array.Gallery97199_photo_captions);
            if (photoFilePaths == null || photoTitles == null || photoCaptions == null) return null;

            // The asset prefix here must match the one in getPhotoAssetPath, or the viewer and the
            // save and share actions would read different files.
            return PhotoViewerFragment.newInstance("Gallery97199/gallery_76/" + photoFilePaths[position], photoTitles[position],
                    photoCaptions[position], captionsVisible, photoHelper);
        }

        /**
         * Position to fragment map; the references are weak so this map alone does not keep
         * destroyed fragments in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
            	PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // The previous reference for the position is cleared before it is replaced, so a
                // stale entry never points at an older fragment.
                WeakReference<Fragment> ref = fragments.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The key stays in the map with a cleared reference, so getFragment returns null for a
            // destroyed page until it is instantiated again.
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Returns null both for positions never instantiated and for fragments that were destroyed
         * or collected.
         */
        PhotoViewerFragment getFragment(int position) {
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                return (PhotoViewerFragment) ref.get();
            }
            return null;
        }

	}

	/**
	 * Copies the whole asset stream in 8 KB chunks into the target file; any IOException is logged
	 * and rethrown, so saveImage sees the failure and returns null.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
    	InputStream inputStream = null;
    	OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int noOfBytes;
            while ((noOfBytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, noOfBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed here on success and on failure alike.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons call the same listener, so the listener must check which button was pressed.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        AlertDialog alertDialog = alertDialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .create();
        alertDialog.show();
    }

    /**
     * Copies the page's asset into the private files directory under a time-based name and wraps
     * it in an ACTION_SEND intent, e.g. asset "a.jpg" at millisecond 12345 becomes "12345.jpg".
     */
    private Intent createShareIntent(int idx) {
    	if (!canShare) return null;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String assetPath = getPhotoAssetPath(idx);

		if (assetPath == "") return null;
        // The extension keeps its leading dot, so it can be appended straight to the numeric name.
        String fileExt = assetPath.substring(assetPath.lastIndexOf("."));
        String destFileName = "" + System.currentTimeMillis() + fileExt;
        File destFile = new File(this.getFilesDir(), destFileName);
        InputStream in = null;
        OutputStream out = null;
        
        try {
            in = getAssets().open(assetPath);
            byte[] buf = new byte[1024];
            int len;

            // Copy the asset to the app's files directory
            out = new FileOutputStream(destFile);
            // The loop stops when read returns -1 at end of stream, or 0.
            while ((len = in.read(buf, 0, buf.length)) > 0) {
              out.write(buf, 0, len);
            }
            out.close();
            in.close();
            // The content URI authority is the package name plus ".provider", and the read-grant
            // flag lets the receiving app open it.
            Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", destFile);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            return shareIntent;
        } catch (Exception e) {
          PhotoHelper.closeQuietly(in);
          PhotoHelper.closeQuietly(out);
          return null;
        }
    }
    
    /**
     * Wraps the send intent in a system chooser titled with share_using, so the user picks the
     * target app.
     */
    private Intent createShareChooser(int idx) {
    	if (!canShare) return null;
    	Intent shareIntent = createShareIntent(idx);
		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
    	return null;
    }
    
    private String getPhotoAssetPath(int idx) {
        String[] photoFilePaths;

        photoFilePaths = getResources().getStringArray(R.array.Gallery97199_photo_files);

        // Out-of-range indexes and blank array entries both return the sentinel, which every
        // caller checks before opening an asset.
        if (idx < 0 || idx >= photoFilePaths.length || "".equals(photoFilePaths[idx])) return "";
        return "Gallery97199/gallery_76/" + photoFilePaths[idx];
    }

    private void setAsWallpaper(int idx) {
    	if (!canSetWallpaper) return;
    	// On API level 9 and above the system "set as" chooser is always used; the direct
    	// WallpaperManager path runs only below that when isSetAsSupported is false.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
    		setPictureAs(idx);
    	} else {
            InputStream inputStream = null;
            WallpaperManager wpManager;
            String assetPath = getPhotoAssetPath(idx);
    		if (assetPath == "") return;
    		try {
    	        // The flag is raised before setStream so the wallpaper-changed broadcast finds it
    	        // set and shows the toast.
    	        wallpaperPending = true;
    			inputStream = getResources().getAssets().open(assetPath);
    			wpManager = WallpaperManager.getInstance(this);
    			wpManager.setStream(inputStream);
    			getActivityTitleForAnalytics();
		        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
		        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
    		} catch (IOException e) {
    	        wallpaperPending = false;
        		Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    		} finally {
    			PhotoHelper.closeQuietly(inputStream);
    		}
    	}
    }
    
    private static String uniqueFilePath(String destFolder, String title, String ext) {
		String pathLeader = "file://"+destFolder+File.separator;
		String filePath = title+ext;
		File newFile = new File(destFolder, filePath);
		for (int i=1; newFile.exists(); i++) {
			filePath = title+i+ext;
			newFile = new File(destFolder, filePath);
		}
		return pathLeader+filePath;
    }
    
    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content URI with the row id appended; with no row but an existing file a new row
     * is inserted, otherwise null.
     */
    private static Uri getMediaStoreUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            // The cursor is closed before returning so the found path does not leave it open.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    /**
     * Name of the subfolder created under the public Pictures directory for saved images.
     */
    private static final String IndigoPhotos = "Himpunan Doa Amalan";

    /**
     * Copies the asset into the public Pictures subfolder under a unique name and asks the media
     * scanner to index it, returning the file URI or null on failure.
     */
    private Uri saveImage(int idx, boolean setWallpaper) {
    	String assetPath = getPhotoAssetPath(idx);
    	String fileName; 
    	String fileExt; 
        Uri destFileUri = null;
        File destFilePath = null;

    	if (assetPath != "") {
        	Uri assetFileUri = Uri.parse(assetPath);
        	if (assetFileUri != null) {
            	fileName = assetFileUri.getLastPathSegment(); 
            	fileExt = fileName.substring(fileName.lastIndexOf("."));

            	// In wallpaper mode the saved file is named "wallpaper" plus the asset's
            	// extension, e.g. "rose.png" is saved as "wallpaper.png", or "wallpaper1.png" if
            	// that name is taken.
            	if (setWallpaper) {
                	String title = "wallpaper";
                	if (fileName != null && !"".equals(fileName)) {
                		fileExt = fileName.substring(fileName.lastIndexOf("."));
                	} else {
                		fileExt = ".jpg";
                	}
                	fileName = title;
    			} else {
	                	String title = "image";
	                	if (fileName != null && !"".equals(fileName)) {
	                		title = fileName;
	                	} else {
	                		fileExt = ".jpg";
	                	}
	                	fileName = title;
    			}
            	
            	File destFolderPath;
                // The public Pictures directory API needs API level 8, so older releases build the
                // same path from the external storage root by hand.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                	destFolderPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + IndigoPhotos);
                } else {
                	destFolderPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + IndigoPhotos);
                }
                if (!destFolderPath.exists()) {
                	destFolderPath.mkdirs();
                }
                
                String newFilePath = destFolderPath.getAbsolutePath();
                if (newFilePath != null) {
                	newFilePath = uniqueFilePath(newFilePath, fileName, fileExt);
                }
                if (newFilePath != null) {
	            	destFileUri = Uri.parse(newFilePath);
                	if (destFileUri != null) {
		                destFilePath = new File(destFileUri.getPath());
                	}
                }
                if (destFilePath != null) {
                    try {
                        AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(fd, destFilePath);
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps can see it.
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destFileUri);
                        sendBroadcast(scanFileIntent);
                    } catch (IOException e) {
                    	e.printStackTrace();
                    	// A failed copy returns null, so setPictureAs opens no chooser.
                    	return null;
                    }
                }
            }
        }
        return destFileUri;
        
    }

    /**
     * Saves the asset, resolves a MediaStore content URI for the copy and offers an
     * ACTION_ATTACH_DATA chooser; if nothing can handle the chooser it uses the CompatHelper
     * fallback or streams the asset to WallpaperManager.
     */
    private void setPictureAs(int idx) {
    	if (!canSetWallpaper) return;
            String assetPath = getPhotoAssetPath(idx);
    		if (assetPath == "") return;
            // canSetWallpaper is already known true here, so saveImage always runs in
            // wallpaper-naming mode from this call.
            Uri destFileUri = saveImage(idx, canSetWallpaper);
            Uri contentUri = destFileUri != null ? getMediaStoreUri(this, new File(destFileUri.getPath())) : null;
        	if (contentUri != null) {
        		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA); 
        		intent.setDataAndType(contentUri, "image/*"); 
        		intent.putExtra("mimeType", "image/*"); 
        		// Read and write grants let the chosen app open the MediaStore entry.
        		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        		Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        		// The chooser is started as a new task.
        		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		
        		getActivityTitleForAnalytics();
		        AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
		        AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                try {
            		startActivity(chooser);
            		return;
                } catch(ActivityNotFoundException nnfe) {
        			 // no app can handle the chooser; fall back below
                }
                // Reached only when startActivity threw ActivityNotFoundException; a successful
                // start returns above.
                if (CompatHelper.hasWallpaperFallback()) {
        			CompatHelper.showWallpaperFallback(this);
        		} else {
	        		try {
	        			if (assetPath != "") {
	        				InputStream inputStream = null;
	        				try {
	        					// As in setAsWallpaper, the pending flag is set first so the
	        					// receiver can confirm success.
	        					wallpaperPending = true;
	        					inputStream = getResources().getAssets().open(assetPath);
	        					WallpaperManager.getInstance(this).setStream(inputStream);
	        					getActivityTitleForAnalytics();
	        					AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
	        					AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
	        				} catch (IOException e) {
	        					wallpaperPending = false;
	        					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	        				} finally {
	        					PhotoHelper.closeQuietly(inputStream);
	        				}
	        			}
	        		} catch(NullPointerException npe) {
	        			 // ignored
	        		}
        		}
        	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Other request codes are left to the base class.
    	if (requestCode != PERMISSION_WRITE_EXTERNAL_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
    	
        // An interrupted request can deliver an empty result array, so the length is checked
        // before the first result is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        setAsWallpaper(pager.getCurrentItem());
        }
    }    
    
        
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Applies the saved caption state again, with the same default of true when the key is
			// missing.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saved under the same key that onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}
	
	@Override
	protected void setContentView() {
	    // The layout supplies the pager and the ad container that onCreate and onDelayedAdLoad
	    // look up by id.
	    setContentView(R.layout.photo_main);
	}

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate.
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
    	// Unregisters the receiver registered in onCreate.
    	unregisterReceiver(wallpaperReceiver);
    }

}
