/*
 * Shows a swipeable pager of bundled asset images, each page a PhotoViewerFragment built from
 * three parallel string arrays of file names, titles and captions, with options to toggle
 * captions, share the current image or set it as wallpaper. The shared captionState is saved and
 * restored across instance state, handed to each new fragment, and pushed to live fragments on
 * page changes and on the captions toggle. Setting a wallpaper runs ensureStoragePermission, then
 * onRequestPermissionsResult on a grant, then setAsWallpaper. That either streams the asset into
 * WallpaperManager or exports it to public Pictures and launches an ATTACH_DATA chooser. A
 * WALLPAPER_CHANGED receiver, registered in onCreate and unregistered in onDestroy, confirms a
 * wallpaper set by this screen.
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

public class Gallery97166 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	int lastIndex = -1;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;

	/**
	 * Feature switches checked by onCreate, both menus, the share path and the wallpaper path. All
	 * start false, so in that state the captions and wallpaper menu items are removed, no share
	 * item is added, and setAsWallpaper and createShareIntent do nothing.
	 */
	private boolean useIndexExtra = false;
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled     = false;
	private boolean captionsEnabled  = false;
	
	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set true just before this activity streams a wallpaper, so the receiver toasts only for
	 * changes it started rather than for every system wallpaper change. It is cleared after the
	 * first toast or when the stream fails.
	 */
	private boolean wallpaperSetPending = false;
	
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive (Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context,
				               R.string.wallpaper_set_successfully,
				               Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}
	
	/**
	 * Only the initial value: onCreate overwrites it from the saved Bundle, where a missing key
	 * reads as true, or else from captionsEnabled.
	 */
	private boolean captionState = captionsEnabled;
	
	@Override
	protected boolean isParentReachable () {
		return parentChecker.isParentReachable(this, "material");
	}
	
	private PhotoHelper photoHelper = null;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97166_activity_title);
	}

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	/**
	 * Maps the two unpinned detail styles to their pinned counterparts; any other style id from
	 * the superclass is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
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
	public final void onPageScrollStateChanged (int state) {}
	
	/**
	 * Copies the asset for page pos into the public Pictures folder under a name that is not yet
	 * taken, then asks the media scanner to index it. Returns the destination URI, or null when the
	 * copy threw or getPhotoPath gave "".
	 */
	private Uri exportPhoto (int pos, boolean wallpaper) {
		String path = getPhotoPath(pos);
		if (path != "") {
			Uri sourceUri = Uri.parse(path);
			if (sourceUri != null) {
				String name = sourceUri.getLastPathSegment();
				String baseName = null;
				String extension = name.substring(name.lastIndexOf("."));
				
				// With wallpaper true the base name is always "wallpaper", so repeated exports
				// become wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on through
				// uniqueFileUri. setPictureAs is the caller and passes true here.
				if (wallpaper) {
					if ((name == null) || "".equals(name)) {
						baseName = "wallpaper";
						extension = ".jpg";
					} else {
						extension = name.substring(name.lastIndexOf("."));
						baseName = "wallpaper";
					}
				} else {
					if ((name == null) || "".equals(name)) {
						baseName = "image";
						extension = ".jpg";
					} else {
						baseName = name;
					}
				}
				File dir;
				// The public Pictures directory lookup needs API 8; older builds assemble the same
				// Pictures subfolder path by hand under the external storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				}else{
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}
				if (!dir.exists()) {
					// Creates the folder tree on the first export so that the FileOutputStream in
					// copyAssetToFile has a parent directory to write into.
					dir.mkdirs();
				}
				
				String outputUri = dir.getAbsolutePath();
				if (outputUri != null) {
					outputUri = uniqueFileUri(outputUri, baseName, extension);
				}
				Uri destUri = null;
				File destFile = null;
				if (outputUri != null) {
					destUri = Uri.parse(outputUri);
					if (destUri != null) {
						destFile = new File(destUri.getPath());
					}
				}
				if (destFile != null) {
					try {
						// AssetManager.openFd throws for assets stored compressed in the package.
						// That IOException, like any copy failure, lands in the catch below and
						// makes the method return null.
						copyAssetToFile(getResources().getAssets().openFd(path), destFile);
						// The scan runs asynchronously, so the MediaStore row may not exist yet
						// when setPictureAs looks the file up right afterwards. getMediaUri covers
						// that case by inserting a row itself.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
					} catch (IOException ioe) {
						ioe.printStackTrace();
						return null;
					}
				}
				return destUri;
			}
		}
		return null;
	}
	
	/**
	 * Finds the MediaStore row whose DATA column equals the file's absolute path and returns the
	 * images content URI with that _ID appended, for example id 42 gives .../images/media/42. With
	 * no row but an existing file it inserts a row holding only DATA and returns the new URI;
	 * otherwise it returns null. The cursor is closed on both paths.
	 */
	private static Uri getMediaUri (Context context, File file) {
		String path = file.getAbsolutePath();
		
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA
						+ "=? ", new String[] { path }, null);
	
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
			return Uri.withAppendedPath(baseUri, String.valueOf(id));
			
		}
		if (cursor != null) {
			cursor.close();
		}
		if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return null;
	}
	
	// Appends a counter to the base name until no file with that name exists.
	private static String uniqueFileUri (String dir, String baseName, String extension) {
		int i = 0;
		String name = baseName + extension;
		File file = new File(dir, name);
		while (file.exists()) {
			name = baseName + (++i) + extension;
			file = new File(dir, name);
		}
		return "file://" + dir + File.separator + name;
	}
	
	private int permissionRequestCode;
	/**
	 * If WRITE_EXTERNAL_STORAGE is already held, sets the current page as wallpaper at once.
	 * Otherwise it requests the permission with code 2, first through a rationale dialog when the
	 * system asks for one. onRequestPermissionsResult then continues with setAsWallpaper on a
	 * grant.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = 2;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
					   Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick (DialogInterface dialog, int which) {
								// The rationale dialog gives both buttons this listener, so only
								// the positive button sends the request; cancel just closes the
								// dialog.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Gallery97166.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
								}
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}
	/**
	 * Gets the page's fragment through the adapter's instantiateItem, which also records it in
	 * fragmentRefs, and sets its caption visibility. Positions outside 0..count-1 are ignored,
	 * which matters because onPageScrolled passes position + 1 while on the last page.
	 */
	private void refreshPhotoFragment (int position, boolean visible, boolean immediate) {
		int count = pagerAdapter.getCount();
		if ((position >= 0) && (position < count)) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, immediate);
			}
		}
	}
	
	@Override
	public final void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe, position is the leftmost visible page and position + 1 the one sliding
		// in. Updating both keeps the caption state of the two visible pages in step.
		refreshPhotoFragment(position,     captionState, false);
		refreshPhotoFragment(position + 1, captionState, false);
	}
	
	/**
	 * Copies through buffered streams with an 8 KB buffer until read returns -1. Failures are
	 * logged and rethrown so exportPhoto can return null, and the streams are closed in finally
	 * whether or not the copy succeeded.
	 */
	private static void copyAssetToFile (AssetFileDescriptor fd, File file) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte [ ] buf = new byte[8192];
			int read;
			is = new BufferedInputStream(fd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));
			while ((read = is.read(buf)) != -1) {
				os.write(buf, 0, read);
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
	@Override
	public final void onPageSelected (int position) {
		pager.activeView = null;
		refreshPhotoFragment(position, captionState, false);
	}
	/**
	 * Both buttons share the caller's listener, so the listener must check which button was
	 * pressed.
	 */
	private void showPermissionRationale (String message, DialogInterface.OnClickListener listener) {
		android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this);
	
		dlg.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).create().show();
	}
	/**
	 * Bundle key written by onSaveInstanceState and read by onCreate and onRestoreInstanceState.
	 */
	private static final String CAPTION_STATE = "CaptionState";
	
	/**
	 * Copies the asset into the app's private files directory under a millisecond-timestamp name
	 * that keeps the extension, such as <millis>.png. It then wraps the copy in a content URI from
	 * FileProviderWrapper with authority packageName + ".provider" and grants the receiver read
	 * access. Any exception, or sharing being off, yields null.
	 */
	private Intent createShareIntent (int pos) {
		if (shareEnabled) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			
			String path = getPhotoPath(pos);
			if (path != "") {
				String extension = path.substring(path.lastIndexOf("."));
				String name = String.valueOf(System.currentTimeMillis()) + extension;
				
				File file = new File(getFilesDir(), name);
				
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = getAssets().open(path);
					int          read;
					byte []      buf  = new byte[1024];
					fos = new FileOutputStream(file);
					while ((read = is.read(buf, 0, 1024)) > 0) {
						fos.write(buf, 0, read);
					}
					fos.close();
					is.close();
					
					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					return intent;
				} catch (Exception ex) {} finally {
					// Repeats the close on the exception path, since the explicit closes above
					// only run when the copy completes.
					PhotoHelper.closeQuietly(fos);
					PhotoHelper.closeQuietly(is);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when sharing is off or the copy failed; both callers check for null before
	 * starting the activity.
	 */
	private Intent createShareChooser (int pos) {
		if (shareEnabled) {
			Intent intent = createShareIntent(pos);
			if (intent != null) {
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;
	}
	private String getPhotoPath (int position) {
		String[ ] files = getResources().getStringArray(R.array.Gallery97166_photo_files);
		if ((position >= 0) && (position < files.length) && (!"".equals(files[position]))) {
			return "Gallery97166/gallery_45/" + files[position];
		}
		return "";
	}
	
	/**
	 * Streams the asset straight into WallpaperManager only on builds below Gingerbread where
	 * CompatHelper reports no set-as support; otherwise it hands off to setPictureAs. The pending
	 * flag is raised before setStream so the WALLPAPER_CHANGED broadcast produces the success
	 * toast. Two events are logged, one labelled with the asset path and one unlabelled.
	 */
	private void setAsWallpaper (int pos) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!CompatHelper.isSetAsSupported())) {
				String path = getPhotoPath(pos);
				if (path != "") {
					InputStream is = null;
					try {
						wallpaperSetPending = true;
						is = getResources().getAssets().open(path);
						WallpaperManager.getInstance(this).setStream(is);
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent   ("Photo", "Set as wallpaper", path);
						AnalyticsTracker.trackEvent  ("Photo", "Set as wallpaper", null);
					} catch (IOException ioe) {
						wallpaperSetPending = false;
						Toast.makeText(this,
								R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					} finally {
						PhotoHelper.closeQuietly(is);
					}
				}
			} else {
				setPictureAs(pos);
			}
		}
	}
	
	private void setPictureAs (int pos) {
		if (wallpaperEnabled) {
			String path = getPhotoPath(pos);
			if (path != "") {
				Uri uri = exportPhoto(pos, wallpaperEnabled);
				uri = uri != null ? getMediaUri(this, new File(uri.getPath())) : null;
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(uri,   "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent   ("Photo", "Set picture as", path);
					AnalyticsTracker.trackEvent  ("Photo", "Set picture as", null);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						} else {
							try {
								if (path != "") {
									InputStream is = null;
									try {
										wallpaperSetPending = true;
										is = getResources().getAssets().open(path);
										WallpaperManager.getInstance(this).setStream(is);
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent   ("Photo", "Set as wallpaper", path);
										AnalyticsTracker.trackEvent  ("Photo", "Set as wallpaper", null);
									} catch (IOException ioe) {
										wallpaperSetPending = false;
										Toast.makeText(this,
												R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									} finally {
										PhotoHelper.closeQuietly(is);
									}
								}
							} catch (NullPointerException npe) {}
						}
					}
				}
			}
		}
	}
	

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery97166_activity_title);
		if (savedInstanceState != null) {
			captionState = savedInstanceState.getBoolean(CAPTION_STATE, true);
		} else {
			captionState = captionsEnabled;
		}
		
		this.photoHelper = PhotoHelper.getInstance(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts a 16 dp gap between pages to pixels; on a screen with density 2.0 that is 32
		// px.
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		// The start page comes from the "index_position" extra only when useIndexExtra is set. -1
		// means the extra is absent, and the jump is made without a scroll animation.
		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int startIndex = -1;
			if (extras != null) {
				startIndex = extras.getInt("index_position", -1);
			}
			if (startIndex != -1) {
				pager.setCurrentItem(startIndex, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);

	}
	
	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Drops the menu items for disabled features and adds the share action in code, always
		// shown in the toolbar with its icon.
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
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			// The current page changes immediately, while other live pages update without the
			// immediate flag. Pages whose weak reference is empty, because the fragment was
			// collected or destroyItem cleared it, are skipped; getItem gives later pages the new
			// state.
			captionState = !captionState;
			int idx = pager.getCurrentItem();
			refreshPhotoFragment(idx, captionState, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment fragment = null;
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				if (ref != null) {
					fragment = ref.get();
				}
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

				if ((i != idx) && (photoFragment != null)) {
					photoFragment.setCaptionVisible(captionState, false);
				}
			}
			return true;
		case R.id.set_as_wallpaper:
			// Goes through the permission check first because setPictureAs writes into public
			// external storage.
			ensureStoragePermission();
			return true;
		case R.id.share:
			Intent intent = createShareChooser(pager.getCurrentItem());
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	protected void setContentView () {
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean result = false;
		
		int currentItem = pager.getCurrentItem();
		if (currentItem != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					ensureStoragePermission();
				}
				result = true;
				break;
			case 2:
				result = true;
				break;
			case 3:
				if (shareEnabled) {
					if ((intent = createShareChooser(currentItem)) != null) {
						startActivity(intent);
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode, final String permissions [], int [ ] grantResults) {
		switch (requestCode) {
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionState = savedInstanceState.getBoolean(CAPTION_STATE, true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume () {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean(CAPTION_STATE, captionState);
		}
	}
	
	@Override
	public void onStart () {
		super.onStart();
	}
	
	@Override
	public void onStop () {
		super.onStop();
	}
	
	@Override
	public void onPause () {
		super.onPause();
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}
	
	/**
	 * Pages are created lazily from the parallel resource arrays, so titles and captions need at
	 * least as many entries as files, which sets the page count. fragmentRefs holds weak
	 * references keyed by position so the activity can reach live fragments without keeping them
	 * alive. destroyItem clears a reference but leaves its key in the map.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		
		Map<Integer, WeakReference<Fragment>>fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery97166_photo_files).length;
		}
		
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment fragment = null;
			Resources res = getResources();
			if (res != null) {
				String[ ] files = res.getStringArray  (R.array.Gallery97166_photo_files);
				String[ ]  titles = res.getStringArray (R.array.Gallery97166_photo_titles);
				String[ ]  captions = res.getStringArray(R.array.Gallery97166_photo_captions);
				if ((files != null) &&  (titles != null) &&  (captions != null)) {
					fragment = PhotoViewerFragment.newInstance("Gallery97166/gallery_45/" + files[position],
								titles[position], captions[position], captionState, photoHelper);
				}
			}
			return fragment;
		}
		
		/**
		 * super.instantiateItem returns the page's existing fragment or a new one from getItem.
		 * Any older reference for the position is cleared and replaced, so the map tracks the
		 * latest fragment.
		 */
		@Override
		public final Object instantiateItem (ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
		
			return object;
		}
	}
	
	
}
