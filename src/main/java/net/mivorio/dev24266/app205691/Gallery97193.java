/*
 * Shows a fixed list of bundled image assets in a swipeable pager, one fragment per page, with
 * captions that can be toggled, and offers to share the current image or use it as wallpaper.
 * Three string arrays hold file names, titles and captions, and all three are read by the same
 * index, so pager position N maps to entry N of each. Caption visibility lives in captionState,
 * which survives recreation and reaches live fragments through the adapter's weak-reference map.
 * Setting a wallpaper first passes a storage permission check. It then either streams the asset
 * into WallpaperManager, or copies it to public storage, registers the copy with the media store
 * and opens a "set as" chooser. A receiver registered in onCreate and removed in onDestroy reports
 * success when a wallpaper change arrives while one is pending.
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

public class Gallery97193 extends MivorioActivity
		implements ViewPager.OnPageChangeListener {

	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;

	int selectedIndex = -1;
	/**
	 * Only when this is true does onCreate read the index_position extra to pick the first page
	 * shown.
	 */
	private boolean hasIndexExtra = false;

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static final MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * These flags gate the wallpaper, share and caption features. When one is false, its menu
	 * entry is removed or never added, and the matching action methods return without doing
	 * anything.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Raised just before an image is handed to WallpaperManager and cleared on failure or when the
	 * receiver reports the change, so a wallpaper change made elsewhere raises no success toast.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * Caption visibility for every page. onCreate overwrites it from saved state or
	 * captionsEnabled, and the captions menu item flips it. New fragments receive it through
	 * getItem.
	 */
	private boolean captionState = captionsEnabled;

	/**
	 * Obtained in onCreate and passed into each fragment the adapter creates.
	 */
	private PhotoHelper photoHelper = null;

	private Uri copyAssetToPictures(final int position, final boolean forWallpaper) {
		Uri outputUri = null;
		final String assetName = getPhotoPath(position);
		if (assetName != "") {
			final Uri assetUri = Uri.parse(assetName);
			if (assetUri != null) {
				final String assetFileName = assetUri.getLastPathSegment();
				// The substring keeps the leading dot, so "rose.jpg" gives ".jpg".
				final String extFileName = assetFileName.substring(assetFileName.lastIndexOf("."));
				String outFileBaseName;
				String outFileExt;
				if (forWallpaper) {
					if (assetFileName != null && !"".equals(assetFileName)) {
						outFileBaseName = "wallpaper";
						outFileExt = assetFileName.substring(assetFileName.lastIndexOf("."));
					} else {
						outFileBaseName = "wallpaper";
						outFileExt = ".jpg";
					}
				} else {
					if (assetFileName != null && !"".equals(assetFileName)) {
						outFileBaseName = assetFileName;
						outFileExt = extFileName;
					} else {
						outFileBaseName = "image";
						outFileExt = ".jpg";
					}
				}
				final File picturesDir;
				// From API 8 the platform supplies the public Pictures directory. Older versions
				// build the same path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Himpunan Doa Amalan");
				} else {
					picturesDir = new File(Environment.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}
				// If the folder cannot be created, the failure surfaces as an IOException when the
				// copy opens its output file, and the method then returns null.
				if (!picturesDir.exists()) {
					picturesDir.mkdirs();
				}
				final String picturesPath = picturesDir.getAbsolutePath();
				String uriString = null;
				if (picturesPath != null) {
					uriString = uniqueFileUri(picturesPath, outFileBaseName, outFileExt);
				}
				File outputFile = null;
				if (uriString != null) {
					outputUri = Uri.parse(uriString);
					if (outputUri != null) {
						outputFile = new File(outputUri.getPath());
					}
				}
				if (outputFile != null) {
					try {
						final Resources res = getResources();
						// openFd works only for assets stored uncompressed in the package. A
						// compressed asset makes it throw, which lands in the catch below and
						// gives null.
						final AssetFileDescriptor assetFileDescriptor =
								res.getAssets().openFd(assetName);
						copyAsset(assetFileDescriptor, outputFile);

						// Force Android's MediaScanner to pick up the new file and index it
						final Intent scanFileIntent =
								new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
						sendBroadcast(scanFileIntent);
					} catch (IOException io) {
						io.printStackTrace();
						return null;
					}
				}
			}
		}
		// A failed copy is logged and gives null, so no missing or partial file is offered.
		return outputUri;
	}

	/**
	 * Finds the media store row for file by matching its absolute path against the DATA column.
	 * For example, a matching id of 42 gives EXTERNAL_CONTENT_URI with "/42" appended. When no row
	 * matches and the file exists, it inserts a row holding just that path and returns the Uri
	 * from insert. When the file is missing, it returns null. The cursor is closed on both paths.
	 */
	private static Uri getMediaStoreUri(Context context, File file) {
		final String filePath = file.getAbsolutePath();
		final String[] projection = new String[]{MediaStore.Images.Media._ID};
		final String selection = MediaStore.Images.Media.DATA + "=? ";
		final String[] selectionArgs = new String[] {filePath};
		final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final Cursor cursor =
				context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
		// If several rows match, only the first one is used.
		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(contentUri, String.valueOf(id));
		}
		if (cursor != null) {
			cursor.close();
		}
		if (file.exists()) {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			return context.getContentResolver().insert(contentUri, values);
		} else {
			return null;
		}
	}

	/**
	 * Streams the asset's bytes into outputFile in 8 KiB chunks, overwriting any existing file.
	 * Errors are printed and rethrown so the caller can give up. The finally block closes both
	 * streams. Closing the buffered output also writes its last chunk, so a failure there is
	 * rethrown as well.
	 */
	private static void copyAsset(final AssetFileDescriptor assetFileDescriptor,
																final File outputFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			final byte[] buffer = new byte[8 * 1024];
			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			int bytesRead = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException io) {
			io.printStackTrace();
			throw io;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException io) {
				io.printStackTrace();
				throw io;
			}
		}
	}

	private static String uniqueFileUri(final String path,
																			final String baseName,
																			final String extName) {
		int fileNameSuffix = 0;
		String fileName = baseName + extName;
		File testFile = new File(path, fileName);
		while(testFile.exists()) {
			fileNameSuffix++;
			fileName = baseName + fileNameSuffix + extName;
			testFile = new File(path, fileName);
		}
		return "file://" + path + File.separator + fileName;
	}

	/**
	 * Ties the permission result in onRequestPermissionsResult back to the wallpaper flow.
	 */
	private static final int WALLPAPER_REQUEST_CODE = 2;
	private int permissionRequestCode;

	/**
	 * Entry point for the wallpaper action from both menus. When WRITE_EXTERNAL_STORAGE is already
	 * granted, it goes straight to setWallpaper for the current page. Otherwise it requests the
	 * permission, first showing a rationale dialog when the system says one is due, and the
	 * outcome arrives in onRequestPermissionsResult. permissionRequestCode is set first because
	 * the dialog's listener reads it later.
	 */
	private void ensureStoragePermission() {
		permissionRequestCode = WALLPAPER_REQUEST_CODE;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionCheck =
				ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener also handles cancel, so only the positive button leads
						// to the request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery97193.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {permission}, WALLPAPER_REQUEST_CODE);
			}
		} else {
			setWallpaper(viewPager.getCurrentItem());
		}
	}

	private void refreshPhotoFragment(final int position, final boolean showCaptions,
																		final boolean animate) {
		// Positions outside 0 to count-1 are ignored, which lets onPageScrolled pass position+1
		// while on the last page.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// instantiateItem returns the fragment already held for this position, or creates one
			// through getItem, so this call can create a page. It also records the fragment in
			// fragmentRefs.
			PhotoViewerFragment photoFragment = (PhotoViewerFragment)
					pagerAdapter.instantiateItem(viewPager, position);
			if (photoFragment != null) {
				photoFragment.setCaptionVisible(showCaptions, animate);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionRationale(final String permissionMessage,
																		 final DialogInterface.OnClickListener okListener) {
		final AlertDialog dialog =
				new AlertDialog.Builder(this)
				.setMessage(permissionMessage)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.create();
		dialog.show();
	}

	/**
	 * Copies the asset into the app's private files directory under the current millisecond clock
	 * value plus the asset's extension. It then builds a content Uri for that file from the
	 * provider at the package name plus ".provider", and grants read access to the receiving app.
	 * It returns null when sharing is off, when the path is empty, or when any exception occurs
	 * during the copy; in that last case both streams are closed first.
	 */
	private Intent buildShareIntent(int position) {
		if (shareEnabled) {
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String assetPath = getPhotoPath(position);
			if (assetPath != "") {
				String assetExtension = assetPath.substring(assetPath.lastIndexOf("."));
				String assetFilename = System.currentTimeMillis() + assetExtension;
				File file = new File(getFilesDir(), assetFilename);
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					fos = new FileOutputStream(file);
					int count;
					// Copies 1 KiB at a time and stops when read returns 0 or -1.
					while ((count = is.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();

					Context context = getApplicationContext();
					String authority = getPackageName() + ".provider";
					Uri uri = FileProviderWrapper.getUriForFile(context, authority, file);

					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					return shareIntent;
				} catch (Exception e) {
					PhotoHelper.closeQuietly(is);
					PhotoHelper.closeQuietly(fos);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled with share_using. It returns null when sharing is
	 * off or the intent could not be built, and both callers skip startActivity on null.
	 */
	private Intent createShareChooser(int position) {
		if (shareEnabled) {
			Intent shareIntent = buildShareIntent(position);
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Maps a pager position to an asset path by prefixing the gallery folder to that entry of the
	 * file-name array, so "a.jpg" becomes "Gallery97193/gallery_71/a.jpg". Positions out of range
	 * and empty entries give "", which callers treat as no image.
	 */
	private String getPhotoPath(final int position) {
		Resources res = getResources();
		String[] albumPhotoFilenames =
				res.getStringArray(R.array.Gallery97193_photo_files);
		String imageSubPath = "";
		if (position >= 0 && position < albumPhotoFilenames.length) {
			final String imageFilename = albumPhotoFilenames[position];
			if(!"".equals(imageFilename)) imageSubPath = "Gallery97193/gallery_71/" + imageFilename;
		}
		return imageSubPath;
	}

	/**
	 * Picks between two routes. The direct route streams the asset into WallpaperManager, and it
	 * is taken only when the SDK level is below Gingerbread and CompatHelper.isSetAsSupported() is
	 * false. Every other case goes to setPictureAs.
	 */
	private void setWallpaper(final int position) {
		if (wallpaperEnabled) {
			final String photoPath = getPhotoPath(position);
			boolean canSetAsWallpaper = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !CompatHelper.isSetAsSupported();
			if (canSetAsWallpaper) {
				if (photoPath != "") {
					InputStream photoInputStream = null;
					try {
						// Raised before setStream so that the receiver's toast can report the
						// change. An IOException clears it and shows the failure toast, and
						// finally closes the stream on either path.
						wallpaperSetPending = true;
						photoInputStream = getResources().getAssets().open(photoPath);
						final WallpaperManager wm = WallpaperManager.getInstance(Gallery97193.this);
						wm.setStream(photoInputStream);
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException io) {
						wallpaperSetPending = false;
						Toast.makeText(Gallery97193.this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					} finally {
						PhotoHelper.closeQuietly(photoInputStream);
					}
				}
			} else {
				setPictureAs(position);
			}
		}
	}

	/**
	 * Copies the asset to public storage, looks up or inserts its media store Uri, and opens an
	 * ACTION_ATTACH_DATA chooser so another app can apply the image. It stops quietly if the copy
	 * or the lookup gives null.
	 */
	private void setPictureAs(final int position) {
		if (wallpaperEnabled) {
			final String photoPath = getPhotoPath(position);
			if (photoPath != "") {
				final Uri savedUri = copyAssetToPictures(position, wallpaperEnabled);
				if (savedUri == null) {
					return;
				}
				final File savedFile = new File(savedUri.getPath());
				final Uri mediaUri = getMediaStoreUri(this, savedFile);
				if (mediaUri != null) {
					final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType(mediaUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					final Intent setAsChooser = Intent.createChooser(setAsIntent,
							getString(R.string.set_as_chooser_title));
					setAsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
					try {
						startActivity(setAsChooser);
					} catch (ActivityNotFoundException x) {
						// No app can take the chooser. The code shows CompatHelper's fallback if
						// one exists, and otherwise sets the wallpaper directly from the asset,
						// the same way setWallpaper's direct route does.
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(Gallery97193.this);
						} else {
							try {
								if (photoPath != "") {
									InputStream photoInputStream = null;
									try {
										wallpaperSetPending = true;
										photoInputStream = getResources().getAssets().open(photoPath);
										final WallpaperManager wm = WallpaperManager.getInstance(Gallery97193.this);
										wm.setStream(photoInputStream);
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									} catch (IOException io) {
										wallpaperSetPending = false;
										Toast.makeText(Gallery97193.this, R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
									} finally {
										PhotoHelper.closeQuietly(photoInputStream);
									}
								}
							} catch (NullPointerException e) {
								// Do nothing, no recourse for bad asset path
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing
	}

	/**
	 * During a swipe, both the page leaving (position) and the page coming in (position+1) are set
	 * to the current caption state without animation.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		refreshPhotoFragment(position, captionState, false);
		refreshPhotoFragment(position+1, captionState, false);
	}

	@Override
	public void onPageSelected(int position) {
		// Clears the pager's activeView before the caption state is re-applied to the newly
		// selected page.
		viewPager.activeView = null;
		refreshPhotoFragment(position, captionState, false);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97193_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	// Detail pages use the pinned variants of the toolbar styles
	@Override
	protected int getDetailOverridesResId() {
		// Styles the parent returns other than the two unpinned ones pass through unchanged.
		int detailOverridesResId = super.getDetailOverridesResId();
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each case of the switch below uses the group ids set in onCreateContextMenu: 1 is
		// wallpaper and 3 is share. Group 2 is consumed with no action, and any other group falls
		// through to super.
		final int currentPosition = viewPager.getCurrentItem();
		boolean hasItem = currentPosition != -1;
		if (hasItem) {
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
					Intent shareIntent = createShareChooser(currentPosition);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery97193_activity_title);

		// Caption state is settled before the adapter is built, so fragments created during
		// restore or the first layout get the right value from getItem.
		if (savedInstanceState != null) {
			// The default is true when the key is missing from a saved bundle.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionState = captionsEnabled;
		}
		photoHelper = PhotoHelper.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This registration is paired with the unregisterReceiver call in onDestroy.
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp into pixels for this screen; at a density of 2.0 the margin is 32 px.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(margin);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		if (hasIndexExtra) {
			int indexExtra = -1;
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				indexExtra = bundle.getInt("index_position", indexExtra);
			}
			// A missing extra leaves -1, which keeps the pager on its first page.
			if (indexExtra != -1) {
				viewPager.setCurrentItem(indexExtra, false);
			}
		}

		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// The group ids 1 and 3 are the values that onContextItemSelected switches on.
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		// Removes the inflated caption and wallpaper entries when their flags are off, then adds a
		// share item shown as an action when sharing is on.
		if (menu != null) {
			boolean showItem = true;
			if (menu != null) {
				showItem = captionsEnabled;
			}
			if (!showItem) {
				menu.removeItem(R.id.captions);
			}
			showItem = true;
			if (menu != null) {
				showItem = wallpaperEnabled;
			}
			if (!showItem) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem item = menu.add(Menu.NONE, R.id.share,
					Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this call, the receiver registered in onCreate would stay registered after the
		// activity is destroyed.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		switch (menuItemId) {
		case R.id.captions:
			// Only the visible page animates the change. Pages not currently held get the new
			// state when getItem creates them.
			captionState = !captionState;
			int currentPosition = viewPager.getCurrentItem();
			// Only the visible page animates the change. The other live pages change quietly in
			// the loop below.
			refreshPhotoFragment(currentPosition, captionState, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment fragment = null;
				// Positions that destroyItem has cleared give null from get and are skipped.
				WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
				if (ref != null) {
					fragment = ref.get();
				}
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
				if (i != currentPosition && photoFragment != null) {
					photoFragment.setCaptionVisible(captionState, false);
				}
			}
			return true;
		case R.id.share:
			int currentItem = viewPager.getCurrentItem();
			Intent shareIntent = createShareChooser(currentItem);
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			return true;
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Only the wallpaper request code is handled here. A grant reruns setWallpaper for the
		// current page, and a denial does nothing.
		switch (requestCode) {
			case WALLPAPER_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(viewPager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key with the same default as onCreate.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Stored under "CaptionState", the key that onCreate and onRestoreInstanceState read
			// back.
			outState.putBoolean("CaptionState", captionState);
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the views that onCreate looks up and casts: R.id.pager and
		// R.id.contentAdLayout.
		setContentView(R.layout.photo_main);
	}

	/**
	 * Shows the success toast only while a set started here is pending, then clears the flag so
	 * later wallpaper changes stay silent.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Builds one fragment per entry of the file-name array. It keeps the live fragment for each
	 * position in fragmentRefs as a weak reference, so the activity can reach fragments for
	 * caption toggles without keeping them alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		// Keeps track of registered fragments in memory
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The map keeps its entry for this position, but the cleared reference makes later
			// lookups return null.
			WeakReference<Fragment> oldRef = fragmentRefs.get(position);
			if (oldRef != null) {
				oldRef.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count is the length of the file-name array, which is re-read on each call.
			return getResources().
					getStringArray(R.array.Gallery97193_photo_files).length;
		}

		@Override
		public Fragment getItem(final int position) {
			Fragment fragment = null;
			// base Android resources
			Resources res = Gallery97193.this.getResources();
			if (res != null) {
				String[] albumPhotoFilenames =
						res.getStringArray(R.array.Gallery97193_photo_files);
				String[] albumPhotoTitles =
						res.getStringArray(R.array.Gallery97193_photo_titles);
				String[] albumPhotoCaptions =
						res.getStringArray(R.array.Gallery97193_photo_captions);

				if (albumPhotoFilenames != null &&
					albumPhotoTitles != null &&
					albumPhotoCaptions != null) {

					// The title and caption arrays are indexed by the same position, so they need
					// at least as many entries as the file-name array.
					final String imageFilename = albumPhotoFilenames[position];
					final String photoTitle = albumPhotoTitles[position];
					final String photoCaption = albumPhotoCaptions[position];
					final String imageSubPath = "Gallery97193/gallery_71/" + imageFilename;

					// The fragment starts with captionState as it stands at creation time; later
					// toggles reach it through fragmentRefs.
					fragment =	PhotoViewerFragment.newInstance(imageSubPath,
							photoTitle, photoCaption, captionState, photoHelper);
				}
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either the fragment already held or a new one from getItem. Either
			// way, the stale reference for this position is cleared and replaced with one to that
			// fragment.
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> oldRef = fragmentRefs.get(position);
				if (oldRef != null) {
					oldRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
	}
}
