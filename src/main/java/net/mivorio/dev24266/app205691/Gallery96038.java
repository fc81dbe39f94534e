/*
 * Shows a fixed set of bundled asset photos in a swipeable pager, one fragment per page, and
 * offers caption toggling, set-as-wallpaper and share actions from the options and context menus.
 * Each page's path, title and caption come from parallel string-array resources read by position,
 * and fragments are tracked through weak references so that the caption state can be pushed to
 * every live page. The wallpaper action first passes through the storage-permission check, then
 * either streams the asset straight into WallpaperManager or copies it to the public Pictures
 * folder and offers an attach-data chooser. Sharing copies the asset into private storage and
 * exposes it through a file provider. The captionVisible flag is shared by the pager callbacks,
 * the adapter and the saved instance state.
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

// photo gallery with fragments and fixed quantity
public class Gallery96038 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Both are created in onCreate, and the menu, permission and page callbacks dereference them,
	 * so those callbacks rely on onCreate having run first.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Request code that onRequestPermissionsResult matches to resume the wallpaper action after
	 * the user grants storage access.
	 */
	private static final int REQUEST_WRITE_STORAGE = 2;
	/**
	 * Set just before a permission request so that the rationale dialog's anonymous listener,
	 * which cannot see locals, sends the same code back.
	 */
	private int permissionRequestCode;

	private Uri copyAssetToPictures(int index, boolean forWallpaper) {

		Uri returnValue = null;
		File outputFile = null;

		String assetFile = getAssetPath(index);

		if(assetFile != "") {

			Uri assetUri = Uri.parse(assetFile);

			if(assetUri != null) {

				String filename = "image";

				String lastPathSegment = assetUri.getLastPathSegment();

				// Keeps the dot, so a segment of "a.png" gives ".png".
				String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));

				// Wallpaper copies are always named "wallpaper" plus the source extension, so
				// repeated calls produce wallpaper.png, wallpaper1.png and so on through
				// uniqueFileUri.
				if (forWallpaper) {
					filename = "wallpaper";

					if (lastPathSegment != null && !"".equals(lastPathSegment)) {
						int extensionStart = lastPathSegment.lastIndexOf(".");
						extension = lastPathSegment.substring(extensionStart);
					} else {
						extension = ".jpg";
					}
				} else {
					if (lastPathSegment != null && !"".equals(lastPathSegment)) {
						filename = lastPathSegment;
					} else {
						extension = ".jpg";
					}
				}

				File directory = null;
				// The public Pictures directory API is used when the device supports it; older
				// builds build the same location by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
							File.separator + "Himpunan Doa Amalan");
				}
				if (!directory.exists()) {
					directory.mkdirs();
				}

				String newPath = directory.getAbsolutePath();

				if (newPath != null) {
					newPath = uniqueFileUri(newPath, filename, extension);
				}

				Uri outputUri = null;
				if (newPath != null) {
					outputUri = Uri.parse(newPath);
					if (outputUri != null) {
						outputFile = new File(outputUri.getPath());
					}
				}

				if (outputFile != null) {
					try {
						// openFd needs the asset to be stored uncompressed in the package; when it
						// is not, the resulting IOException lands in the catch below.
						copyStream(getResources().getAssets().openFd(assetFile), outputFile);

						// The scan broadcast makes the copied image visible to gallery apps and
						// lets findOrInsertMediaUri find a row for it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
						this.sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
						// Removes any partly written file and nulls the Uri so that callers see
						// the failure as a null result.
						outputFile.delete();
						outputUri = null;
					}
				}

				returnValue = outputUri;
			}
		}

		return returnValue;
	}

	/**
	 * Looks the file up in MediaStore by its absolute path and returns its content Uri; when no
	 * row exists but the file is on disk, it inserts a row holding only the path; otherwise it
	 * returns null.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {

		String absPath = file.getAbsolutePath();

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ", new String[] { absPath }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, absPath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		} finally {
			// The finally block closes the cursor on every return path, including the insert
			// branch.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	private static String uniqueFileUri(String folder, String filename, String extension) {
		String suffix = "";
		int count = 0;

		File file = new File(folder, filename + suffix + extension);
		while (file.exists()) {
			suffix = Integer.toString(++count);
			file = new File(folder, filename + suffix + extension);
		}

		return "file://" + folder + File.separator + filename + suffix + extension;
	}

	/**
	 * Calls setAsWallpaper straight away when write permission is already held; otherwise it
	 * requests the permission, optionally after a rationale dialog, and onRequestPermissionsResult
	 * continues the flow once the user grants it.
	 */
	private void ensureStoragePermissionAndSet() {

		permissionRequestCode = REQUEST_WRITE_STORAGE;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The same listener serves both dialog buttons, and only the
								// positive button issues the request; cancelling ends the flow
								// silently.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery96038.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								}
							}
						});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
			}

		} else {
			setAsWallpaper(pager.getCurrentItem());
		}

	}

	/**
	 * Wires one listener to both OK and Cancel, leaving the listener to tell them apart through
	 * the button id.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener) {
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.create()
				.show();
	}

	/**
	 * For the storage code, the wallpaper is set for whichever page is current when the result
	 * arrives; a denial, or empty arrays from a cancelled request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted

					setAsWallpaper(pager.getCurrentItem());

				}
				return;
			}

			default:
				// Other request codes are passed to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	// Captions

	private boolean captionsEnabled = false;
	/**
	 * Each flag gates both the menu entries and the handlers behind them; with a flag false, the
	 * matching handler returns early even if it is reached.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Initial value only; onCreate and onRestoreInstanceState replace it.
	 */
	private boolean captionVisible = captionsEnabled;
	private PhotoHelper photoHelper = null;

	int pendingIndex = -1;
	/**
	 * When false, the "index_position" extra in the launching intent is ignored and the pager
	 * opens on the first page.
	 */
	private boolean useIntentIndex = false;

	/**
	 * Set just before this activity writes the wallpaper, so that the receiver can tell its own
	 * change apart from changes made elsewhere.
	 */
	private boolean wallpaperChangePending = false;

	/**
	 * Out-of-range indexes are ignored, which lets callers pass position + 1 on the last page; the
	 * adapter's instantiateItem supplies the fragment at that index and records it in the weak
	 * map.
	 */
	private void setFragmentCaptions(int index, boolean captionVisible, boolean animate) {
		if(index < 0 || index >= pagerAdapter.getCount()) {
			return;
		}

		PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
		if(fragment != null) {
			fragment.setCaptionVisible(captionVisible, animate);
		}

	}

	// ViewPager.OnPageChangeListener

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	// page scrolled
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While the user drags, both the current page and the next one can be on screen, so both
		// are kept in step with the caption flag.
		setFragmentCaptions(position, captionVisible, false);
		setFragmentCaptions(position + 1, captionVisible, false);
	}

	// page selected
	@Override
	public void onPageSelected(int position) {

		// clear the pager's selection state before updating captions
		pager.activeView = null;

		// Captions are applied without animation because the page has just come into view.
		setFragmentCaptions(position, captionVisible, false);
	}

	// PagerAdapter

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps a position to its latest fragment; entries are cleared rather than removed when a
		 * page is destroyed, so lookups must check reference.get() for null.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>(); // for getting reference to fragments

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is the length of the file-name array, which the title and caption
			// arrays are indexed in step with.
			return getResources().getStringArray(R.array.Gallery96038_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {

			PhotoViewerFragment fragment = null;

			Resources res = getResources();
			if (res != null) {
				String files[] = res.getStringArray(R.array.Gallery96038_photo_files);
				String titles[] = res.getStringArray(R.array.Gallery96038_photo_titles);
				String captions[] = res.getStringArray(R.array.Gallery96038_photo_captions);

				if(files != null && titles != null && captions != null) {
					// Builds the page's fragment from the asset path under the gallery folder,
					// plus the title and caption at the same position and the current caption
					// flag, so new pages match the current toggle.
					fragment = PhotoViewerFragment.newInstance("Gallery96038/gallery_2/" + files[position],
							titles[position],
							captions[position],
							captionVisible,
							photoHelper);
				}
			}

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clears the weak reference so that the caption loop skips pages whose fragments were
			// released.
			WeakReference<Fragment> fragment = fragments.get(position);

			if(fragment != null) {
				fragment.clear();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object fragment = super.instantiateItem(container, position);

			if(fragment != null) {

				PhotoViewerFragment pf = (PhotoViewerFragment)fragment;

				// drop the previous reference at this position as it's being replaced
				WeakReference<Fragment> wr = fragments.get(position);
				// Clears the old reference before storing the new one, so the map holds at most
				// one reference per position.
				if(wr != null) {
					wr.clear();
				}

				fragments.put(position, new WeakReference<Fragment>(pf));
			}

			return fragment;
		}

	}

	/**
	 * Shows the success toast only for a change this activity started, then resets the flag so
	 * that a later change from another app shows nothing.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(wallpaperChangePending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int currentIndex = pager.getCurrentItem();

		// Guards against the pager reporting no current page before any group id is acted on.
		if (currentIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// The group ids match the ones added in onCreateContextMenu: 1 for wallpaper and 3 for
		// share.
		switch (item.getGroupId()) {

			case 1:

				if (wallpaperEnabled) {
					ensureStoragePermissionAndSet();
				}

				break;

			// Group 2 is consumed with no action, so it still returns true.
			case 2:

				break;

			case 3:
				if (shareEnabled) {
					Intent shareIntent = createShareChooser(currentIndex);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Entries are added only for the features whose flags are on, so the selection handler
		// sees only those group ids.
		if(wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if(shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery96038_activity_title);

		// A saved bundle wins and defaults to true when the key is absent; a fresh launch uses
		// captionsEnabled.
		boolean captionsSavedState = captionsEnabled;

		if (savedInstanceState != null) {
			captionsSavedState = savedInstanceState.getBoolean("CaptionState", true);
		}

		captionVisible = captionsSavedState;

		photoHelper = PhotoHelper.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Listens for system wallpaper-change broadcasts so that WallpaperReceiver can confirm a
		// change this activity made.
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16 dp to pixels for the current screen; at a density of 2.0 this gives a
		// 32-pixel gap between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (useIntentIndex) {

			int scrollIndex = -1;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				scrollIndex = extras.getInt("index_position", -1);
			}

			if (scrollIndex != -1) {
				// Jumps without animation, after the adapter is attached so that the index can be
				// resolved against the page count.
				pager.setCurrentItem(scrollIndex, false);
			}
		}

		// Loads the content ad into the layout's ad container once the view is in place;
		// onDelayedAdLoad repeats the same call.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if(menu != null) {
			// The inflated menu is trimmed to the enabled features, so the item ids that reach
			// onOptionsItemSelected are limited to those left.
			if(!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if(!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}

		}

		// The share item is added in code under R.id.share, which onOptionsItemSelected handles,
		// and is pinned to the action bar with an icon.
		if(shareEnabled) {
			MenuItem share_item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (share_item != null) {
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share_item != null) {
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Flips the shared flag, animates only the visible page, and then updates every other
			// live fragment without animation through the weak map.
			case R.id.captions:
				captionVisible = !captionVisible;
				int currentPosition = pager.getCurrentItem();
				setFragmentCaptions(currentPosition, captionVisible, true);

				// set caption state for all items except the current item
				for(int idx=0; idx<pagerAdapter.getCount(); idx++) {
					Fragment cachedFragment = null;
					WeakReference<Fragment> reference = pagerAdapter.fragments.get(idx);
					if (reference != null) {
						cachedFragment = reference.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment)cachedFragment;
					// Skips the current page, which was already updated with animation, and
					// positions whose references were cleared.
					if(idx != currentPosition && fragment != null) {
						fragment.setCaptionVisible(captionVisible, false);
					}
				}

				return true;

			case R.id.set_as_wallpaper:
				ensureStoragePermissionAndSet();
				return true;

			case R.id.share: {
				Intent shareIntent = createShareChooser(pager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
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

	/**
	 * Reads the same key that onCreate already read, and does so before super so that the value is
	 * in place when state restoration runs.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captionVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the caption flag under the key read back in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(outState != null) {
			outState.putBoolean("CaptionState", captionVisible);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the literal "material" to the shared helper below.
		return parentChecker.isParentReachable(this, "material");
	}

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style id is returned
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int detailOverrides = super.getDetailOverridesResId();

		if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverrides = R.style.DetailOverrides_PinnedNoImage;
		}

		return detailOverrides;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery96038_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Wallpaper

	private String getAssetPath(int index) {

		// Returns the asset-relative path for the index, using the same folder prefix as getItem;
		// an out-of-range index or an empty entry gives "".
		String result = "";

		Resources res = getResources();
		String files[] = res.getStringArray(R.array.Gallery96038_photo_files);
		if(index >= 0 && index < files.length) {
			String file = files[index];
			if(file != "") {
				result = "Gallery96038/gallery_2/" + file;
			}
		}

		return result;
	}

	/**
	 * On builds older than Gingerbread without "set as" support, it streams the asset straight
	 * into WallpaperManager; every other case goes through setAsPicture and a chooser.
	 */
	private void setAsWallpaper(int index) {

		if(!wallpaperEnabled) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported())
		{
			String assetFile = getAssetPath(index);
			if(assetFile != "") {

				try {
					// Set before writing, so that the wallpaper-changed broadcast that follows
					// finds it and shows the toast.
					wallpaperChangePending = true;
					InputStream is = getResources().getAssets().open(assetFile);
					try {
						WallpaperManager.getInstance(this).setStream(is);
					} finally {
						is.close();
					}

					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFile);
					// Each action is logged twice, first with the asset path as the label and then
					// without a label.
					AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

				} catch (IOException e) {
					// Clears the pending flag so that an unrelated later wallpaper change does not
					// show a success toast.
					wallpaperChangePending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}

			}
		}
		else
		{
			setAsPicture(index);
		}
	}

	/**
	 * Copies the asset into Pictures, resolves a MediaStore Uri for it and offers an attach-data
	 * chooser; when no activity can take the intent, it falls back to CompatHelper's wallpaper
	 * screen or to writing the wallpaper directly.
	 */
	private void setAsPicture(int index) {

		if(!wallpaperEnabled) {
			return;
		}

		Uri outputUri = null;

		String assetFile = getAssetPath(index);
		if(assetFile != "") {

			outputUri = copyAssetToPictures(index, wallpaperEnabled);

			String mimeType = "image/*";
			// A failed copy gives a null Uri, which skips the whole chooser path.
			Uri mediaStoreUri = outputUri != null ? findOrInsertMediaUri(this, new File(outputUri.getPath())) : null;
			if (mediaStoreUri != null) {
				Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				attachIntent.setDataAndType(mediaStoreUri, mimeType);
				attachIntent.putExtra("mimeType", mimeType);
				// The grants let the chosen app read the image, and write it, through the content
				// Uri.
				attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
				// The chooser is launched as a new task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo", "Set picture as", assetFile);
				AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

				try {
					// Returns after a successful launch; only ActivityNotFoundException leads to
					// the fallbacks below.
					startActivity(chooser);
					return;
				} catch (ActivityNotFoundException ex) {
					// couldn't find a way to set the picture, just set the wallpaper instead

					if (CompatHelper.hasWallpaperFallback()) {
						// When CompatHelper offers its own wallpaper screen, that screen is shown
						// instead of writing the wallpaper here.
						CompatHelper.showWallpaperFallback(this);
						return;
					}

					try {
						if (assetFile != "") {
							try {
								// Same direct write as in setAsWallpaper, including the pending
								// flag for the receiver's toast.
								wallpaperChangePending = true;
								InputStream is = getResources().getAssets().open(assetFile);
								try {
									WallpaperManager.getInstance(this).setStream(is);
								} finally {
									is.close();
								}

								getActivityTitleForAnalytics();
								AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFile);
								AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
							} catch (IOException e) {
								wallpaperChangePending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					} catch (NullPointerException npe) {
						// ignore
					}
				}
			}
		}
	}

	// Share

	private Intent createShareIntent(int index) {

		// Returns null when sharing is off, the asset path is empty or any step of the copy or Uri
		// creation throws; otherwise the intent carries a file-provider Uri to a private copy of
		// the image.
		if(!shareEnabled) {
			return null;
		}

		Intent returnValue = null;

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

		shareIntent.setType("image/*");

		String assetFile = getAssetPath(index);
		if(assetFile != "") {

			// copy the asset file (PNG, JPG, etc) to the app's files directory
			// and share it through the file provider

			String extension = assetFile.substring(assetFile.lastIndexOf("."));
			// The current time in milliseconds plus the asset's extension, for example a
			// millisecond count followed by ".png", names each copy separately.
			String filename = System.currentTimeMillis() + extension;

			File imageFile = new File(getFilesDir(), filename);

			try {

				InputStream inputStream = getAssets().open(assetFile);
				byte[] buffer = new byte[1024];
				FileOutputStream fileOutputStream = null;
				int length;

				try {
					fileOutputStream = new FileOutputStream(imageFile);
					// Copies in 1 KiB chunks until read returns -1; the nested finally blocks
					// close the input stream even if closing the output throws.
					while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
						fileOutputStream.write(buffer, 0, length);
					}
				} finally {
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} finally {
						inputStream.close();
					}
				}

				// The authority is the package name plus ".provider", so it must match the
				// provider declared for this app.
				Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", imageFile);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

				returnValue = shareIntent;

			} catch (Exception exception) {
				// ignore
			}

		}

		return returnValue;
	}

	/**
	 * Wraps the share intent in a chooser titled from resources, and passes null through when
	 * sharing is off or the intent could not be built.
	 */
	private Intent createShareChooser(int index) {

		if(!shareEnabled) {
			return null;
		}

		Intent returnValue = null;
		Intent intent = createShareIntent(index);
		if (intent != null) {
			returnValue = Intent.createChooser(intent, getString(R.string.share_using));
		}

		return returnValue;
	}

	// copies an AssetFileDescriptor to a File
	private static void copyStream(AssetFileDescriptor input, File destination) throws IOException {

		// Copies the descriptor's bytes through buffered streams and rethrows any IOException
		// after logging it, so callers such as copyAssetToPictures can clean up the destination
		// file.
		InputStream in = null;
		OutputStream out = null;

		try {

			// 8 KiB buffer, eight times the chunk used by createShareIntent.
			byte[] buffer = new byte[8 * 1024];
			int len;

			in = new BufferedInputStream(input.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

		}
		catch (IOException e) {

			e.printStackTrace();

			// Rethrown after logging, so the failure still reaches the caller.
			throw e;
		}
		finally{

			// Close failures are also logged and rethrown to the caller.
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

}
