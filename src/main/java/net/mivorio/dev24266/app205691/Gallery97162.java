/*
 * Shows a swipeable gallery of photos bundled as app assets, one PhotoViewerFragment per page,
 * with a caption toggle plus share and set-as-wallpaper actions that are each gated by a boolean
 * flag. onCreate connects a PhotoPagerAdapter to the PhotoViewPager and listens for page changes,
 * so every page that becomes visible gets the activity's current caption visibility. The adapter
 * builds each page from three parallel string arrays (file names, titles, captions), all indexed
 * by page position. Sharing copies the asset into private storage and hands a provider URI to a
 * chooser. Wallpaper actions first pass the storage-permission check, then copy the asset to the
 * public pictures folder and offer an attach-data chooser, with WallpaperManager as a direct
 * fallback; a receiver registered in onCreate and unregistered in onDestroy confirms a pending
 * change with a toast.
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

public class Gallery97162 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so one helper instance is shared by every instance of this activity; in this class
	 * it is read only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	int selectedIndex = -1;
	/**
	 * onCreate reads the index_position extra only when this is true.
	 */
	private boolean openAtIndex = false;
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * Feature flags: each one decides both whether its menu entries appear and whether the
	 * matching action runs when chosen.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Besides gating the captions menu item, this is the caption visibility used on a fresh start
	 * with no saved state.
	 */
	private boolean captionsEnabled = false;

	/**
	 * Kept in a final field so the exact instance passed to registerReceiver in onCreate is the
	 * one unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before WallpaperManager.setStream and cleared on failure or when the change
	 * broadcast arrives, so the success toast only follows changes started here.
	 */
	private boolean wallpaperSetPending = false;
	private boolean captionsVisible = captionsEnabled;

	private PhotoHelper photoHelper = null;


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
		return this.getString(R.string.Gallery97162_activity_title);
	}


	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style id from the
	 * superclass passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int resid = super.getDetailOverridesResId();
		if (resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resid = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resid == R.style.DetailOverrides_UnpinnedNoImage) {
			resid = R.style.DetailOverrides_PinnedNoImage;
		}
		return resid;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return true;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery97162_activity_title);

		// A saved state takes priority over the flag default; if the CaptionState key is missing
		// the captions come back visible (true).
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabled;
		}

		photoHelper = PhotoHelper.getInstance(this);

		// Must stay paired with the unregister in onDestroy; every onCreate registers a new
		// listener for wallpaper changes.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(this.wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts 16 dp into pixels for the current screen density, for example 32 px at density
		// 2.0.
		int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (openAtIndex) {
			int selectedPos = -1;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				selectedPos = extras.getInt("index_position", -1);
			}

			// -1 means no usable index was passed, so the pager stays on page 0; false jumps to
			// the page without a scroll animation.
			if(selectedPos != -1) {
				viewPager.setCurrentItem(selectedPos, false);
			}
		}

		// onDelayedAdLoad repeats this same load into the same container.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reads the same key and default as onCreate, so both restore paths agree.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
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
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// CaptionState is the key read back in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperReceiver);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The group id carries the action (1 for wallpaper, 3 for share) and onContextItemSelected
		// switches on it; the item id is 0 for both.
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
		int selectedItemPosition = viewPager.getCurrentItem();

		// With no current page there is nothing to act on, so the item goes to the superclass.
		if (selectedItemPosition == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (wallpaperEnabled) {
				checkStoragePermission();
			}
			return true;
		// Group 2 is consumed without any action.
		case 2:
			return true;
		case 3:
			if (shareEnabled) {
				Intent shareIntent = createShareChooser(selectedItemPosition);
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu is trimmed of the captions and wallpaper items when their flags are
		// off, while the share item is added here in code as an always-visible toolbar action.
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
			MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentId = item.getItemId();
		if (currentId == R.id.captions) {
			// Flips captionsVisible between true and false.
			captionsVisible = (captionsVisible == true) ? captionsVisible = false : (captionsVisible = true);
			int currentItem = viewPager.getCurrentItem();

			// Only the current page animates its caption change; the loop updates other live pages
			// without animation, skipping positions whose weak reference is missing or already
			// cleared.
			updateFragment(currentItem, captionsVisible, true);
			for(int i = 0; i < pagerAdapter.getCount(); ++i) {
				Fragment fragment = null;
				WeakReference<Fragment> weakRef = pagerAdapter.fragmentRefs.get(i);
				if (weakRef != null) {
					fragment = weakRef.get();
				}
				PhotoViewerFragment frag = (PhotoViewerFragment)fragment;
				if ((i != currentItem) && (frag != null)) {
					frag.setCaptionVisible(captionsVisible, false);
				}
			}
			return true;
		} else if (currentId == R.id.set_as_wallpaper) {
			checkStoragePermission();
			return true;
		} else if (currentId == R.id.share) {
			Intent shareChooser = this.createShareChooser(viewPager.getCurrentItem());
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public final void onPageScrollStateChanged(int state) {
	}


	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While swiping, both the page leaving and the one coming in get the current caption
		// state; updateFragment ignores position + 1 when it equals the page count on the last
		// page.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}


	@Override
	public final void onPageSelected(int position) {
		viewPager.activeView = null;
		updateFragment(position, captionsVisible, false);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// Request code 2 matches the code used in checkStoragePermission; a denial or an empty
			// result array does nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(viewPager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	private int permissionRequestCode;
	/**
	 * If the permission is already granted the wallpaper is set at once; otherwise a rationale
	 * dialog is shown first when the platform asks for one, and the grant result arrives later in
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener, so which tells them apart;
						// Cancel closes the dialog without requesting.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery97162.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});

			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			// The permission is already available, set the wallpaper.
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}


	private void updateFragment(int fragmentPos, boolean visible, boolean animate) {
		// Out-of-range positions are ignored; instantiateItem returns the fragment already held
		// for that position or creates one through getItem, and also refreshes fragmentRefs.
		if ((fragmentPos >= 0) && (fragmentPos < pagerAdapter.getCount())) {
			PhotoViewerFragment frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, fragmentPos);
			if (frag != null) {
				frag.setCaptionVisible(visible, animate);
			}
		}
	}


	/**
	 * Off-screen pages are destroyed with their state saved and recreated on demand; fragmentRefs
	 * maps each position to a weak reference so the activity can reach live fragments without
	 * keeping them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public int getCount() {
			// The file array alone sets the page count, so the title and caption arrays must be at
			// least as long for getItem to index them.
			return getResources().getStringArray(R.array.Gallery97162_photo_files).length;
		}


		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;

			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery97162_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery97162_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery97162_photo_captions);

				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					String photoUri = photoFiles[position];
					// Uses the same asset folder prefix as getPhotoAssetPath, so a page and its
					// share or wallpaper action point at the same asset.
					photoUri = "Gallery97162/gallery_41/" + photoUri;
					
					String title = photoTitles[position];
					String caption = photoCaptions[position];
					// Passing captionsVisible lets pages created after a toggle start in the
					// toggled state.
					frag = net.mivorio.dev24266.app205691.PhotoViewerFragment.newInstance(photoUri, title, caption, captionsVisible, photoHelper);
				}
			}
			return frag;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Any earlier weak reference for this position is cleared before the new one is
			// stored, so the map holds at most one live entry per position.
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment frag = (PhotoViewerFragment)obj;
				WeakReference<Fragment> weakRef = fragmentRefs.get(position);
				if(weakRef != null) {
					weakRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(frag));
			}
			return obj;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The map entry stays but its referent becomes null, which readers treat the same as a
			// missing entry.
			WeakReference<Fragment> weakRef = fragmentRefs.get(position);
			if(weakRef != null) {
				weakRef.clear();
			}
		}
	}


	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener) {
		// Both buttons call the same listener; it checks which button was pressed.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create()
				.show();
	}


	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Wallpaper changes not started by this activity leave the flag false and get no
			// toast.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}


	/**
	 * Copies the selected asset into internal storage under a name made from the current time in
	 * milliseconds plus the asset's extension, for example 12345.jpg for a clock value of 12345,
	 * then attaches it as EXTRA_STREAM.
	 */
	private Intent buildShareIntent(int selectedItem) {
		Intent intent = null;
		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			String assetFileName = getPhotoAssetPath(selectedItem);
			if(assetFileName != "") {
				String ext = assetFileName.substring(assetFileName.lastIndexOf("."));
				String timeName = String.valueOf(System.currentTimeMillis()) + ext;
				File outputFile = new File(getFilesDir(), timeName);
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = getAssets().open(assetFileName);
					int size = 1024;
					byte[] buffer = new byte[size];

					fos = new FileOutputStream(outputFile);
					while (true) {
						// Copies in 1 KB chunks until read reports zero bytes or end of stream
						// (-1).
						int count = is.read(buffer, 0, size);
						if (count <= 0) {
							break;
						}
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();

					// The authority is the package name plus ".provider", and the read grant lets
					// the receiving app open the content URI.
					Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, contentUri);
				} catch (Exception e) {
					// Any failure turns the whole result into null, so callers start no activity.
					intent = null;
				} finally {
					PhotoHelper.closeQuietly(is);
					PhotoHelper.closeQuietly(fos);
				}
			} else {
				intent = null;
			}
		}
		return intent;
	}



	/**
	 * Wraps the share intent in a chooser titled with share_using; a null intent passes through as
	 * null.
	 */
	private Intent createShareChooser(int selectedItem) {
		Intent intent = null;
		if (shareEnabled) {
			intent = buildShareIntent(selectedItem);
			if (intent != null) {
				intent = Intent.createChooser(intent, this.getString(R.string.share_using));
			}
		}
		return intent;
	}


	/**
	 * Returns an empty string for a negative or too-large index or an empty name, which callers
	 * test for before doing any work.
	 */
	private String getPhotoAssetPath(int selectedItem) {
		String output = "";

		Resources res = getResources();
		String[] names = res.getStringArray(R.array.Gallery97162_photo_files);

		// For example, index 3 with only 2 names gives "", while index 0 with name a.jpg gives
		// Gallery97162/gallery_41/a.jpg.
		if ((selectedItem >= 0) && (selectedItem < names.length) && (!"".equals(names[selectedItem]))) {
			output = "Gallery97162/gallery_41/" + names[selectedItem];
		}
		return output;
	}


	private void setAsWallpaper(int selectedItem) {
		if (wallpaperEnabled) {
			// Before Gingerbread the image is set directly unless the "set as" chooser is to be used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
				// This path copies the image to shared storage and lets another app apply it.
				setAsImage(selectedItem);
			} else {
				// Streams the asset straight into WallpaperManager; the pending flag is set first
				// so the change broadcast produces the success toast.
				String assetFileName = getPhotoAssetPath(selectedItem);
				if(assetFileName != "") {
					try {
						wallpaperSetPending = true;
						InputStream is = getResources().getAssets().open(assetFileName);
						WallpaperManager wpm = WallpaperManager.getInstance(this);
						try {
							wpm.setStream(is);
						} finally {
							is.close();
						}
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFileName);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}


	private void setAsImage(int selectedItem) {
		if (wallpaperEnabled) {
			// Use this to set the image as artwork, wallpaper, or contact photo.
			String assetFileName = getPhotoAssetPath(selectedItem);
			if(assetFileName != "") {
				// Saved as a wallpaper copy because wallpaperEnabled is true inside this branch.
				Uri uri = saveImage(selectedItem, wallpaperEnabled);
				if (uri == null) {
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
				}
				Uri mediaUri = getMediaStoreUri(this, new File(uri.getPath()));
				if (mediaUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The read and write grants let the chosen app use the media URI, and NEW_TASK
					// is set on the chooser itself.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", assetFileName);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// Reached when no app handles ATTACH_DATA: a helper-provided fallback is
						// used if present, otherwise the image is written through WallpaperManager
						// here.
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						} else {
							// No activity can take the image, so set it as wallpaper directly.
							try {
								try {
									wallpaperSetPending = true;
									InputStream is = getResources().getAssets().open(assetFileName);
									WallpaperManager wpm = WallpaperManager.getInstance(this);
									try {
										wpm.setStream(is);
									} finally {
										is.close();
									}
									getActivityTitleForAnalytics();
									AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFileName);
									AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
								} catch (IOException ioe) {
									wallpaperSetPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							} catch (NullPointerException npe) {
								return;
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Looks up the image row whose DATA column equals the file's absolute path; a hit returns the
	 * content URI with its id appended (id 42 gives .../images/media/42). On a miss, an existing
	 * file gets a new row holding only its path and that row's URI is returned; a missing file
	 * gives null.
	 */
	private static Uri getMediaStoreUri(Context context, File file) {
		String path = file.getAbsolutePath();
		String[] projection = {MediaStore.Images.Media._ID};
		Uri MEDIA_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MEDIA_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[] {path}, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(MEDIA_URI, String.valueOf(id));
		} else {
			if (cursor != null) {
				cursor.close();
			}
			if (file.exists()) {
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.Media.DATA, path);

				return context.getContentResolver().insert(MEDIA_URI, cv);
			} else {
				return null;
			}
		}
	}


	private Uri saveImage(int selectedItem, boolean isWallpaper) {
		String assetFileName = getPhotoAssetPath(selectedItem);
		File outFile = null;
		if (assetFileName != "") {
			Uri assetUri = Uri.parse(assetFileName);
			if (assetUri != null) {
				String fileName = assetUri.getLastPathSegment();
				String dstPrefix = fileName;
				String dstPostfix = fileName.substring(fileName.lastIndexOf("."));
				if (isWallpaper) {
					if ((fileName != null) && (!"".equals(fileName))) {
						dstPostfix = fileName.substring(fileName.lastIndexOf("."));
						dstPrefix = "wallpaper";
					} else {
						dstPrefix = "wallpaper";
						dstPostfix = ".jpg";
					}
				} else {
					if ((fileName == null) || ("".equals(fileName))) {
						dstPrefix = "image";
						dstPostfix = ".jpg";
					}
				}

				File directory = null;

				// FROYO and newer use the platform's public Pictures directory; older builds
				// assemble the same Pictures path under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Himpunan Doa Amalan");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}

				if (!directory.exists()) {
					directory.mkdirs();
				}

				String dstFileName = directory.getAbsolutePath();
				if (dstFileName != null) {
					dstFileName = uniqueFileName(dstFileName, dstPrefix, dstPostfix);
				}

				Uri destUri = null;
				if(dstFileName != null) {
					destUri = Uri.parse(dstFileName);
					if (destUri != null) {
						outFile = new File(destUri.getPath());
					}
				}

				if (outFile != null) {
					try {
						AssetFileDescriptor afd = getResources().getAssets().openFd(assetFileName);
						copyAsset(afd, outFile);

						// Asks the media scanner to index the new file so it shows up in other
						// apps.
						Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
						sendBroadcast(broadcastIntent);

					} catch (IOException e) {
						// A partial file is deleted and null returned, so callers report the
						// failure.
						e.printStackTrace();
						outFile.delete();
						return null;
					}
				}
				return destUri;
			}
		}
		return null;
	}


	private static String uniqueFileName(String directory, String prefix, String ext) {
		String name = prefix + ext;
		File file = new File(directory, name);
		int i = 0;
		while (file.exists()) {
			i++;
			name = prefix + i + ext;
			file = new File(directory, name);
		}

		return "file://" + directory + File.separator + name;
	}


	/**
	 * Copies through buffered streams in 8 KB reads until end of stream; copy and close errors are
	 * printed and rethrown, and the input stream is closed before the output.
	 */
	private static void copyAsset(AssetFileDescriptor afd, File realFile) throws IOException {
		InputStream istr = null;
		OutputStream ostr = null;
		try {
			byte[] buf = new byte[8192];
			istr = new BufferedInputStream(afd.createInputStream());
			ostr = new BufferedOutputStream(new FileOutputStream(realFile));
			int read;
			while ((read = istr.read(buf)) != -1) {
				ostr.write(buf, 0, read);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (istr != null) {
					istr.close();
				}
				if (ostr != null) {
					ostr.close();
				}
			} catch (IOException iox) {
				iox.printStackTrace();
				throw iox;
			}
		}
	}


	/**
	 * Loads the content ad into the same container and placement used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}


}
