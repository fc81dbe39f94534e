/*
 * A full-screen gallery pages through images bundled as app assets, which are listed by parallel
 * string-array resources, and offers captions, sharing and set-as-wallpaper behind feature flags.
 * onCreate builds a PhotoPagerAdapter over the PhotoViewPager and registers a receiver for
 * wallpaper-change broadcasts. Page callbacks and the captions menu item push the shared
 * captionVisible flag into live fragments. A wallpaper request passes a storage-permission check,
 * then either streams the asset into WallpaperManager or copies it to public Pictures and offers a
 * "set as" chooser over its MediaStore URI. Sharing copies the asset into private storage and
 * sends it through a FileProvider URI.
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

public class Gallery97163 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	int startIndex = -1;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable is its only
	 * use here.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * When true, onCreate jumps to the page given by the "index_position" intent extra.
	 */
	private boolean jumpToIndexExtra = false;
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	/**
	 * Stored before a permission request so the rationale dialog's listener, which runs later, can
	 * reuse the same request code.
	 */
	private int storageRequestCode;
	/**
	 * Feature flags: they decide which menu and context-menu items exist and whether the share and
	 * wallpaper paths run at all.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;
	private final int SET_WALLPAPER_REQUEST = 2;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct wallpaper write so that only a change started here makes the
	 * receiver show its success toast.
	 */
	private boolean wallpaperChangePending = false;
	/**
	 * Caption state shared by all pages; new fragments read it in getItem and it is saved under
	 * "CaptionState" across recreation.
	 */
	private boolean captionVisible = captionsEnabled;
	private PhotoHelper photoHelper = null;

	private static String makeUniqueFilePath(String dir, String filename, String extension) {
		String tempFilename = filename + extension;
		File testFile = new File(dir, tempFilename);

		int attemptCount = 0;

		while (testFile.exists()) {
			tempFilename = filename + ++attemptCount + extension;
			testFile = new File(dir, tempFilename);
		}

		return "file://" + dir + File.separator + tempFilename;
	}

	/**
	 * Returns the content URI of the MediaStore row whose DATA column equals the file's absolute
	 * path. If there is no row, one is inserted when the file exists. The method returns null only
	 * when there is no row and no file. The finally block closes the cursor on every branch.
	 */
	private static Uri getMediaStoreUri(Context context, File imageFile) {
		String path = imageFile.getAbsolutePath();

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[]{path},
				null);

		try {
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, path);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private Uri saveImageToGallery(int position, boolean isWallpaper) {
		String imageResource = getPhotoFilePath(position);
		if (imageResource == "")
			return null;
		Uri imageUri = Uri.parse(imageResource);
		if (imageUri == null)
			return null;

		// The last segment of the asset path, e.g. "x.png" from "Gallery97163/gallery_42/x.png",
		// supplies the extension ".png".
		String imageFilename = imageUri.getLastPathSegment();
		String filePrefix = imageFilename;
		String fileSuffix = imageFilename.substring(imageFilename.lastIndexOf("."));

		if (isWallpaper) {
			if (imageFilename == null || "".equals(imageFilename)) {
				filePrefix = "wallpaper";
				fileSuffix = ".jpg";
			} else {
				filePrefix = "wallpaper";
				fileSuffix = imageFilename.substring(imageFilename.lastIndexOf("."));
			}
		} else {
			if (imageFilename == null || "".equals(imageFilename)) {
				filePrefix = "image";
				fileSuffix = ".jpg";
			} else {
				filePrefix = imageFilename;
				fileSuffix = imageFilename.substring(imageFilename.lastIndexOf("."));
			}
		}

		File targetDir;
		// getExternalStoragePublicDirectory only exists from API 8, so older devices build the
		// Pictures path from the external storage root.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
		else
			targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");

		// The mkdirs result is not checked; a missing directory surfaces as an IOException during
		// the copy.
		if (!targetDir.exists())
			targetDir.mkdirs();

		String imageFilePath = null;
		String absolutePath = targetDir.getAbsolutePath();
		if (absolutePath != null)
			imageFilePath = makeUniqueFilePath(absolutePath, filePrefix, fileSuffix);
		File imageFile = null;
		Uri fileUri = null;
		if (imageFilePath != null) {
			fileUri = Uri.parse(imageFilePath);
			if (fileUri != null)
				imageFile = new File(fileUri.getPath());
		}
		if (imageFile != null) {
			try {
				// openFd works only on assets stored uncompressed; otherwise it throws, and the
				// IOException below is logged. The URI is returned only when the copy
				// succeeded.
				AssetFileDescriptor afd = getResources().getAssets().openFd(imageResource);
				copyAssetToFile(afd, imageFile);
				// The scan broadcast lets MediaStore index the new file, which getMediaStoreUri
				// then looks up by path.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return fileUri;
	}

	private static final int READ_BLOCK_SIZE = 8192;

	/**
	 * Streams the asset descriptor into the target file through buffered streams. IOExceptions are
	 * printed and rethrown, so saveImageToGallery sees the failure and returns null.
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File out) throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;

		try {
			byte[] readBuf = new byte[READ_BLOCK_SIZE];
			inStream = new BufferedInputStream(afd.createInputStream());
			outStream = new BufferedOutputStream(new FileOutputStream(out));

			int bytesRead;
			while ((bytesRead = inStream.read(readBuf)) != -1) {
				outStream.write(readBuf, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * With the permission already granted, this sets the current page as wallpaper at once.
	 * Otherwise it asks for the permission, first showing the rationale dialog when the system
	 * says to. The grant then arrives in onRequestPermissionsResult under SET_WALLPAPER_REQUEST.
	 */
	private void requestStoragePermissionAndSetWallpaper() {
		storageRequestCode = SET_WALLPAPER_REQUEST;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener; only OK leads to the request,
						// and Cancel simply dismisses.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery97163.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SET_WALLPAPER_REQUEST);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Out-of-range positions, such as one past the last page, are ignored. instantiateItem returns
	 * the adapter's existing fragment for the position or creates one.
	 */
	private void updateFragmentAt(final int position, final boolean showCaptions, boolean animate) {
		if (position >= 0 && position < adapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
			if (fragment != null)
				fragment.setCaptionVisible(showCaptions, animate);
		}
	}

	/**
	 * Runs for every system wallpaper change. The pending check keeps changes made elsewhere from
	 * showing the toast, and clearing the flag limits it to one toast per set.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperChangePending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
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

	/**
	 * Swaps the two unpinned detail styles for their pinned counterparts and returns any other
	 * style unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		int retVal = resId;
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			retVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			retVal = R.style.DetailOverrides_PinnedNoImage;
		}
		return retVal;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The default of true applies when the bundle lacks the key.
			captionVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionVisible);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Dispatches on group id, matching onCreateContextMenu: group 1 sets the wallpaper and group 3
	 * shares. Group 2 is consumed with no action, and any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = pager.getCurrentItem();
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						requestStoragePermissionAndSetWallpaper();
					}
					break;
				case 2:
					break;
				case 3:
					if (shareEnabled) {
						Intent photoShareIntent = createShareChooser(position);
						if (photoShareIntent != null)
							startActivity(photoShareIntent);
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
	}

	/**
	 * Both buttons use the same listener, so the caller tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.create().show();
	}

	/**
	 * Copies the page's asset into the app's private files directory under a "<millis><extension>"
	 * name. It then exposes the copy through a FileProvider URI whose authority is the package
	 * name plus ".provider". Any exception during the copy closes both streams and yields null, as
	 * does a blank path.
	 */
	private Intent createShareIntent(int pageNumber) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String photoFilePath = getPhotoFilePath(pageNumber);
			if (photoFilePath != "") {
				String extension = photoFilePath.substring(photoFilePath.lastIndexOf("."));
				String targetFileName = String.valueOf(System.currentTimeMillis()) + extension;
				File localShareFile = new File(getFilesDir(), targetFileName);
				InputStream fis = null;
				FileOutputStream fos = null;
				try {
					fis = getAssets().open(photoFilePath);
					byte[] buffer = new byte[1024];
					fos = new FileOutputStream(localShareFile);
					int count;
					// Stops once read returns zero or -1 at end of stream.
					while ((count = fis.read(buffer, 0, 1024)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					fis.close();
					Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() +".provider", localShareFile);
					// The read grant lets the receiving app open the content URI without holding
					// storage permission itself.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
				} catch (Exception e) {
					shareIntent = null;
					PhotoHelper.closeQuietly(fis);
					PhotoHelper.closeQuietly(fos);
				}
			} else {
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	/**
	 * Returns null when sharing is disabled or the copy failed; both callers skip startActivity on
	 * null.
	 */
	private Intent createShareChooser(int pageNumber) {
		Intent shareIntent = null;
		if (shareEnabled) {
			shareIntent = createShareIntent(pageNumber);
			if (shareIntent != null)
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return shareIntent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The XML menu is inflated first, and then items for disabled features are removed.
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// The share item is added in code with R.id.share so onOptionsItemSelected can match
			// it like the inflated items.
			MenuItem shareMenu = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Group ids 1 and 3 are what onContextItemSelected switches on; the item ids are all
			// 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page animates its change. Other live pages are updated without
				// animation through the adapter's weak references. Pages created later read
				// captionVisible in getItem.
				captionVisible = !captionVisible;
				int currentPosition = pager.getCurrentItem();
				updateFragmentAt(currentPosition, captionVisible, true);
				// Update the other pages already created without animating them
				for (int i = 0; i < adapter.getCount(); ++i) {
					Fragment registeredFragment = null;
					WeakReference<Fragment> fragmentReference = adapter.fragments.get(i);
					// A missing or cleared reference means the page was destroyed or collected, so
					// it is skipped.
					if (fragmentReference != null) {
						registeredFragment = fragmentReference.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) registeredFragment;
					if (i != currentPosition && fragment != null) {
						fragment.setCaptionVisible(captionVisible, false);
					}
				}
				return true;

			case R.id.share:
				int position = pager.getCurrentItem();
				Intent shareIntent = createShareChooser(position);
				if (shareIntent != null)
					startActivity(shareIntent);
				return true;

			case R.id.set_as_wallpaper:
				requestStoragePermissionAndSetWallpaper();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes go to the superclass. Only one permission is requested here, so only
		// the first result is checked, and a denial does nothing.
		if (requestCode != SET_WALLPAPER_REQUEST) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97163_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Maps a position to an asset path, e.g. entry "a.jpg" gives "Gallery97163/gallery_42/a.jpg".
	 * Out-of-range positions and blank entries yield "", which every caller checks before using
	 * the path.
	 */
	private String getPhotoFilePath(int position) {
		String[] filenames = getResources().getStringArray(R.array.Gallery97163_photo_files);

		if(position < 0 || position >= filenames.length || "".equals(filenames[position]))
			return "";

		return "Gallery97163/gallery_42/" + filenames[position];
	}

	private void setAsWallpaper(int position) {
		if (!wallpaperEnabled)
			return;

		// Without a "set picture as" chooser the wallpaper is set directly
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
			String imageResource = getPhotoFilePath(position);
			if(imageResource == "")
				return;

			InputStream is = null;
			try {
				// Set before setStream so the resulting broadcast finds it. A failure resets it
				// and shows the failure toast instead, and the finally block always closes the
				// stream.
				wallpaperChangePending = true;
				is = getResources().getAssets().open(imageResource);
				WallpaperManager.getInstance(this).setStream(is);
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", imageResource);
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
			} catch (IOException e) {
				wallpaperChangePending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			} finally {
				PhotoHelper.closeQuietly(is);
			}
		} else {
			setPictureAs(position);
		}
	}

	/**
	 * Balances the registerReceiver call in onCreate; without it the receiver would outlive the
	 * activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Saves a copy to the gallery, resolves its MediaStore content URI and starts an ATTACH_DATA
	 * chooser with read and write grants. It returns silently if any step yields null. If no
	 * activity handles the chooser, it uses the CompatHelper fallback or sets the wallpaper
	 * directly.
	 */
	private void setPictureAs(int position) {
		if (!wallpaperEnabled)
			return;

		String imageResource = getPhotoFilePath(position);
		if (imageResource == "")
			return;

		// wallpaperEnabled is true past the guard, so the copy is always named with the
		// "wallpaper" prefix.
		Uri imageUri = saveImageToGallery(position, wallpaperEnabled);
		if (imageUri == null)
			return;
		Uri uri = getMediaStoreUri(this, new File(imageUri.getPath()));
		if (uri == null)
			return;

		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("mimeType", "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Intent setAsChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		// NEW_TASK lets the chooser start in its own task.
		setAsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Photo", "Set picture as", imageResource);
		AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

		try {
			startActivity(setAsChooser);
		} catch (ActivityNotFoundException e) {
			if (CompatHelper.hasWallpaperFallback()) {
				CompatHelper.showWallpaperFallback(this);
			} else {
				// No chooser available: set the wallpaper directly
				try {
					InputStream is = null;
					try {
						// Same pending-flag pattern as setAsWallpaper: the receiver toasts on
						// success, and a failure clears the flag and toasts the error.
						wallpaperChangePending = true;
						is = getResources().getAssets().open(imageResource);
						WallpaperManager.getInstance(this).setStream(is);
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", imageResource);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException ioe) {
						wallpaperChangePending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					} finally {
						PhotoHelper.closeQuietly(is);
					}
				} catch (NullPointerException npe) {
				}
			}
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery97163_activity_title);

		// A saved state wins; a first launch starts from captionsEnabled.
		captionVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		photoHelper = PhotoHelper.getInstance(this);

		// The receiver must be registered here because onDestroy unregisters it unconditionally.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, filter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		final float marginDp = 16;
		// Converts 16dp to pixels for the current density, e.g. 32px at density 2.0.
		int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, getResources().getDisplayMetrics());
		pager.setPageMargin(marginPixels);
		// The adapter exists before setAdapter, and the listener is attached afterwards for later
		// page changes.
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if (jumpToIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int index_position = -1;
			if (extras != null) {
				index_position = extras.getInt("index_position", -1);
			}
			if (index_position != -1) {
				pager.setCurrentItem(index_position, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Refreshes captions on the page at position and on the next one, both without animation.
		updateFragmentAt(position, captionVisible, false);
		// On the last page, position + 1 is out of range and updateFragmentAt ignores it.
		updateFragmentAt(position + 1, captionVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// The pager's activeView reference is dropped before the newly selected page's caption is
		// refreshed.
		pager.activeView = null;
		updateFragmentAt(position, captionVisible, false);
	}

	/**
	 * Besides serving fragments, the adapter keeps weak references to instantiated pages by
	 * position so the caption toggle can reach live pages without keeping destroyed ones alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources == null)
				return null;
			String[] filenames = resources.getStringArray(R.array.Gallery97163_photo_files);
			String[] titles = resources.getStringArray(R.array.Gallery97163_photo_titles);
			String[] captions = resources.getStringArray(R.array.Gallery97163_photo_captions);
			if (filenames == null || titles == null || captions == null)
				return null;

			String photoFilePath = "Gallery97163/gallery_42/" + filenames[position];
			return PhotoViewerFragment.newInstance(photoFilePath,
					titles[position], captions[position], captionVisible, photoHelper);
		}

		@Override
		public int getCount() {
			// The page count is the length of the filename array, read from resources on each
			// call.
			return getResources().getStringArray(R.array.Gallery97163_photo_files).length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The reference is cleared but its map entry stays, so the caption loop finds a null
			// fragment and skips it.
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentReference = fragments.get(position);
			if (fragmentReference != null) {
				fragmentReference.clear();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment already held for this position or a newly created one;
			// the map entry is replaced with a reference to whichever it is.
			Object instance = super.instantiateItem(container, position);
			if (instance != null) {
				Fragment fragment = (PhotoViewerFragment) instance;
				WeakReference<Fragment> fragmentReference = fragments.get(position);
				if (fragmentReference != null) {
					fragmentReference.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return instance;
		}
	}
}
