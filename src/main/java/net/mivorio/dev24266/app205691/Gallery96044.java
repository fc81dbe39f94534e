/*
 * Shows a swipeable gallery of bundled asset photos, taking each photo's title and caption from
 * parallel string arrays, and offers share and set-as-wallpaper actions. PhotoPagerAdapter builds
 * a PhotoViewerFragment per page and keeps weak references by position, so the activity can reach
 * live fragments when captions are toggled. A wallpaper request first passes a storage-permission
 * check. It then either streams the asset into WallpaperManager or copies it to the public
 * Pictures folder, registers it with MediaStore and offers a "Set as" chooser. A receiver
 * registered in onCreate and unregistered in onDestroy turns the wallpaper-changed broadcast into
 * a success toast, but only while wallpaperPending is set.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery96044 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	int pendingPosition = -1;
	/**
	 * When true, onCreate jumps to the page named by the "index_position" intent extra; otherwise
	 * the pager opens on its first page.
	 */
	private boolean openAtIndex = false;
	private boolean canSetWallpaper = false;
	private boolean canShare = false;
	private boolean captionsAvailable = false;
	/**
	 * Listens for ACTION_WALLPAPER_CHANGED; it must be registered in onCreate and unregistered in
	 * onDestroy as a pair.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before this activity writes a wallpaper and cleared on failure or once the change
	 * broadcast arrives, so only wallpaper changes started here produce a success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Takes the value of captionsAvailable, since that field is initialised first; a saved
	 * "CaptionState" overrides it, defaulting to true when the key is absent.
	 */
	private boolean captionsVisible = captionsAvailable;
	private PhotoHelper photoHelper = null;
	private int permissionRequestCode;

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isDetailActivity() {
		return true;
	}


	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		// Swaps each unpinned detail style for its pinned counterpart, so this screen gets the
		// pinned layout whichever unpinned variant the base class picked; any other style passes
		// through unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery96044_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag both the current page and the next one are visible, so both get the
		// current caption state; updatePhotoFragment ignores position+1 when it runs past the last
		// page.
		updatePhotoFragment(position, captionsVisible, false);
		updatePhotoFragment(position+1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clear the pager's activeView before refreshing the selected page.
		pager.activeView = null;
		updatePhotoFragment(position, captionsVisible, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery96044_activity_title);

		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		photoHelper = PhotoHelper.getInstance(this);

		registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		// The activity itself receives the page callbacks, which is how caption state reaches
		// pages as they come into view.
		pager.setOnPageChangeListener(this);

		if (openAtIndex) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if (extras != null) {
				// -1 is the "no extra" marker, so a missing extra or a missing key leaves the
				// pager on page zero.
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Menu items are defined in the menu resource and removed here when the feature flag
			// is off, so the same resource serves every configuration.
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}

			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}


		if (canShare) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				// Setting the wallpaper needs the storage permission first;
				// ensureStoragePermission either asks for it or goes straight on to
				// setAsWallpaper.
				ensureStoragePermission();
				return true;

			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;

			case R.id.captions:
				captionsVisible = !captionsVisible;
				int currentItem = pager.getCurrentItem();
				// Only the visible page animates its caption change; the loop below updates every
				// other live fragment without animation.
				updatePhotoFragment(currentItem, captionsVisible, true);

				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment storedFragment = null;
					// Weak references may already be cleared by destroyItem or by garbage
					// collection, so a null here just means that page is not live; such pages pick
					// up captionsVisible when getItem recreates them.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null) {
						storedFragment = ref.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) storedFragment;
					if (i != currentItem && fragment != null) {
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void updatePhotoFragment(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// instantiateItem returns the fragment already attached for this position, or creates
			// one through getItem, and it refreshes the weak reference in fragmentRefs as a side
			// effect.
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Group ids are the only key used to tell the context items apart: 1 means wallpaper and 3
		// means share, matching the switch in onContextItemSelected.
		if (canSetWallpaper) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentItem = pager.getCurrentItem();


		if (currentItem == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (canSetWallpaper) {
					ensureStoragePermission();
				}
				break;

			// Group 2 adds no item here; a selection in it is still consumed by returning true
			// rather than being passed to the superclass.
			case 2:
				break;

			case 3:
				if (canShare) {
					Intent intent = createShareChooser(currentItem);
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void ensureStoragePermission() {
		// This request code must match the case in onRequestPermissionsResult, which resumes the
		// wallpaper flow once the permission is granted.
		permissionRequestCode = 2;
		int checkSelfPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (PackageManager.PERMISSION_GRANTED != checkSelfPermissionResult) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The same listener is wired to both dialog buttons, so the which check decides
				// whether to ask the system; cancelling just ends the flow with nothing set.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery96044.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
			return;
		}

		setAsWallpaper(pager.getCurrentItem());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// An empty grantResults array comes back when the request is interrupted; it is
				// treated like a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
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
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Uses the same "CaptionState" key that onCreate and onRestoreInstanceState read back.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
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

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps page position to a weak reference to its fragment, so the activity can reach live
		 * pages without keeping destroyed ones alive. An entry is replaced on every
		 * instantiateItem and cleared, but not removed, in destroyItem.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is the length of the photo file array; the title and caption arrays
			// are indexed by the same position, so they must be at least as long.
			return getResources().getStringArray(R.array.Gallery96044_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();

			if (res != null) {
				String[] paths = res.getStringArray(R.array.Gallery96044_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery96044_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery96044_photo_captions);
				if (paths != null && titles != null && captions != null) {
					// Builds the asset path by prefixing the array entry, e.g. "p3.jpg" becomes
					// "Gallery96044/gallery_6/p3.jpg"; getPhotoAssetPath uses the same prefix.
					String assetPath = "Gallery96044/gallery_6/" + paths[position];

					return PhotoViewerFragment.newInstance(assetPath,titles[position],captions[position], captionsVisible, photoHelper);
				}
			}

			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);

			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;

				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					// Clearing the old reference before replacing it means a stale holder no
					// longer reaches a fragment the pager has swapped out.
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}
	}

	private void setAsWallpaper(int position) {
		if (canSetWallpaper) {
			// Only pre-Gingerbread builds where CompatHelper reports no set-as support stream the
			// asset straight into WallpaperManager; every other build takes the copy-and-chooser
			// path in setAsPicture.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try {
						// Set before setStream so the change broadcast, which may arrive at any
						// time after, finds the flag already raised.
						wallpaperPending = true;

						InputStream in = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
							wallpaperManager.setStream(in);
						} finally {
							in.close();
						}

						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						// Resetting the flag keeps a later, unrelated wallpaper change from
						// showing a success toast.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Use Saved Image URI instead.
				setAsPicture(position);
			}
		}
	}

	private void setAsPicture(int position) {
		if (canSetWallpaper) {
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				// The copy is placed in public storage and then looked up or inserted in
				// MediaStore, because the chooser is given a content URI rather than a file path.
				Uri uri = copyPhotoToPictures(position, canSetWallpaper);
				Uri mediaUri = uri != null ? findOrInsertMediaUri(this, new File(uri.getPath())) : null;
				if (mediaUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					// The chooser is started in a new task, and the read and write grants on the
					// inner intent let the receiving app open the MediaStore entry.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

					try {
						startActivity(chooser);
					}
					catch (ActivityNotFoundException aex) {
						// No activity handles "Set as", so try using WallpaperManager instead.
						if (!CompatHelper.hasWallpaperFallback()) {
							try {
								if (assetPath != "") {
									wallpaperPending = true;

									InputStream in = getResources().getAssets().open(assetPath);
									try {
										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										wallpaperManager.setStream(in);
									} finally {
										in.close();
									}

									getActivityTitleForAnalytics();
									AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
									AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
								}
							} catch (IOException e) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							} catch (NullPointerException ne) {
								// Ignore.
							}
						}
						else {
							CompatHelper.showWallpaperFallback(this);
						}
					}
				}
			}
		}
	}

	private String getPhotoAssetPath(int position) {
		Resources res = getResources();
		String[] paths = res.getStringArray(R.array.Gallery96044_photo_files);
		// An index out of range or a blank array entry yields the empty string, which every caller
		// checks before touching assets.
		if (position >= 0 && position < paths.length && !"".equals(paths[position])) {
			return "Gallery96044/gallery_6/" + paths[position];
		}
		return "";
	}

	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Without the pending check, any wallpaper change made elsewhere while this activity
			// lives would produce a success toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private Intent createShareChooser(int position) {
		if (canShare) {
			Intent intent = createShareIntent(position);
			if (intent != null) {
				// Wraps the send intent in a chooser titled from share_using; null from
				// createShareIntent propagates so callers skip startActivity.
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;
	}

	private Intent createShareIntent(int position) {
		if (canShare) {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				// The extension keeps its dot, e.g. "Gallery96044/gallery_6/p3.png" gives ".png",
				// and the copy is named from the current time in milliseconds, such as
				// "12345.png".
				String extension = assetPath.substring(assetPath.lastIndexOf("."));
				String filename = (System.currentTimeMillis() + extension);
				File file = new File(getFilesDir(), filename);
				byte[] buffer = new byte[1024];
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					is = getAssets().open(assetPath);

					int len = 0;

					fos = new FileOutputStream(file);
					// Copies in 1 KB chunks until read returns zero or -1.
					while ((len = is.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, len);
					}

					fos.close();
					if (is != null) {
						is.close();
					}

					// The file sits in app-private storage, so it is exposed through a provider
					// URI under the authority "<package>.provider", with a read grant on the
					// intent.
					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

					return shareIntent;
				} catch (Exception e) {
					// Ignore.
				} finally {
					PhotoHelper.closeQuietly(fos);
					PhotoHelper.closeQuietly(is);
				}
			}
		}

		return null;
	}

	private Uri copyPhotoToPictures(int position, boolean wallpaper) {
		String assetPath = getPhotoAssetPath(position);

		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);

			if (assetUri != null) {
				// For "Gallery96044/gallery_6/p3.jpg" the last segment is "p3.jpg" and the
				// extension is ".jpg"; in wallpaper mode the base name becomes "wallpaper" and the
				// extension is kept.
				String filenameTemplate = assetUri.getLastPathSegment();

				String extension = filenameTemplate.substring(filenameTemplate.lastIndexOf("."));

				if (wallpaper) {
					if (filenameTemplate == null || "".equals(filenameTemplate)) {
						filenameTemplate = "wallpaper";
						extension = ".jpg";
					} else {
						extension = filenameTemplate.substring(filenameTemplate.lastIndexOf("."));
						filenameTemplate = "wallpaper";
					}
				} else {
					if (filenameTemplate == null || "".equals(filenameTemplate)) {
						filenameTemplate = "image";
						extension = ".jpg";
					}
				}

				File dir;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// The copy goes into a fixed subfolder of the public Pictures directory; older
					// builds assemble the same location from the external storage root.
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}
				if (!dir.exists()) {
					//noinspection ResultOfMethodCallIgnored
					dir.mkdirs();
				}

				String path = dir.getAbsolutePath();
				if (path != null) {
					path = buildUniqueFileUri(path, filenameTemplate, extension);
				}
				Uri imageUri = null;

				File copiedFile = null;
				if (path != null) {
					imageUri = Uri.parse(path);
					if (imageUri != null) {
						copiedFile = new File(imageUri.getPath());
					}
				}

				if (copiedFile != null) {
					try {
						// openFd opens the asset through a file descriptor; for an asset stored
						// compressed it throws IOException, which lands in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(assetPath), copiedFile);
						// Asks the media scanner to index the new file. On IOException the partial
						// file is deleted and null is returned.
						sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", imageUri));
					} catch (IOException e1) {
						e1.printStackTrace();
						copiedFile.delete();
						imageUri = null;
					}
				}

				return imageUri;
			}
		}

		return null;
	}

	private static String buildUniqueFileUri(String folder, String filenameTemplate, String extension) {
		// Append a counter until the file name is not yet taken in the folder.
		int suffix = 0;
		String filename = filenameTemplate + extension;
		File file = new File(folder, filename);
		while (file.exists()) {
			suffix++;
			filename = filenameTemplate + suffix + extension;
			file = new File(folder, filename);
		}

		return "file://" + folder + File.separator + filename;
	}

	private static void copyAssetToFile(AssetFileDescriptor sourceAsset, File destFile) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// Streams the asset in 8 KB chunks until end of stream; read errors are logged and
			// rethrown so the caller can delete the partial file.
			byte[] buffer = new byte[8192];
			bis = new BufferedInputStream(sourceAsset.createInputStream());
			bos = new BufferedOutputStream(new FileOutputStream(destFile));

			int n;
			while ((n = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
		}
		catch (IOException ie) {
			ie.printStackTrace();
			throw ie;
		}
		finally {
			// Both streams are closed even when copying fails; an error while closing is also
			// rethrown, and it replaces any earlier exception.
			try {
				if (bis != null) {
					bis.close();
				}

				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
		// Both buttons are routed to the same listener, so the listener must check which button
		// was pressed.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create()
				.show();
	}

	private static Uri findOrInsertMediaUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();

		// Looks for an existing MediaStore row whose DATA column equals the file's absolute path,
		// so a file copied earlier is reused rather than inserted twice.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[]{filePath}, null);

		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			// Builds the content URI from the row id, e.g. id 42 gives the external images URI
			// with "/42" appended.
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null) {
			cursor.close();
		}

		// With no existing row, a new one is inserted holding only the path; a missing file yields
		// null, and setAsPicture then skips the chooser.
		if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);

			return context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		return null;
	}
}
