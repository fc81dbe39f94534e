/*
 * Shows a swipeable gallery of images bundled as app assets, listed in a string-array resource,
 * with optional captions, sharing and set-as-wallpaper actions. PhotoPagerAdapter builds one
 * PhotoViewerFragment per position from three parallel string arrays and keeps weak references to
 * the fragments it instantiates, so caption toggles from the options menu and page-change
 * callbacks can reach live pages. Sharing copies the asset into the app's files directory and
 * sends a content URI through a chooser. Setting a wallpaper first passes a write-storage
 * permission check, then either copies the asset into the public Pictures folder and offers an
 * ATTACH_DATA chooser, or writes the asset straight to WallpaperManager. The wallpaperPending flag
 * links that direct write to the broadcast receiver that confirms it, and caption visibility
 * survives recreation through the saved-state bundle.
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

public class Gallery97194 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Created in onCreate; the menu handlers and refreshFragment dereference it, so they rely on
	 * onCreate having run.
	 */
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	int pendingPosition = -1;

	/**
	 * Request code for the storage permission; ensureStoragePermission sets it to 2, the value
	 * onRequestPermissionsResult checks for.
	 */
	private int writePermissionRequestCode;

	/**
	 * Shared by every instance; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker;

	/**
	 * Feature switches read by both menus and the action handlers; while a switch is false, its
	 * menu entries are removed or never added and its action returns early.
	 */
	private boolean readIndexFromIntent = false;
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or when the receiver
	 * reports ACTION_WALLPAPER_CHANGED, so the success toast appears only for changes this
	 * activity started.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Overwritten in onCreate, from the saved bundle when recreating or from captionsEnabled on a
	 * fresh start.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * Obtained in onCreate and handed to every fragment built by the adapter.
	 */
	private PhotoHelper photoHelper = null;

	static {
		parentChecker = new MivorioActivity.ActivityHelper();
	}

	/**
	 * Copy photo asset file to gallery directory.
	 * @param position index of the photo in the gallery
	 * @param wallpaper Copy for a wallpaper operation
	 * @return Uri to copied asset.
	 */
	private Uri copyAssetToGallery(int position, boolean wallpaper) {
		Uri copiedUri = null;

		// An empty result means the position is out of range or its array entry is empty; the
		// method then returns null.
		String assetPath = getPhotoAssetPath(position);
		if (assetPath != "") {
			Uri uri = Uri.parse(assetPath);
			if (uri != null) {
				String fileName = uri.getLastPathSegment();
				// Keeps the dot, so a segment such as "sunset.jpg" gives ".jpg".
				String fileExt = fileName.substring(fileName.lastIndexOf("."));
				// Wallpaper copies always use the base name "wallpaper", so repeated copies become
				// wallpaper.jpg, wallpaper1.jpg and so on via uniqueFileUri.
				if (wallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExt = ".jpg";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";
					}
				}

				File pictures = null;
				// The public Pictures directory lookup exists from API 8; older devices build the
				// same path by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				} else {
					pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}
				if (!pictures.exists()){
					pictures.mkdirs();
				}

				String destinationPath = pictures.getAbsolutePath();
				if (destinationPath != null) {
					destinationPath = uniqueFileUri(destinationPath, fileName, fileExt);
				}

				File file = null;
				Uri fileUri = null;

				if (destinationPath != null) {
					fileUri = Uri.parse(destinationPath);
					if (fileUri != null) {
						file = new File(fileUri.getPath());
					}
				}

				if (file != null) {
					try {
						// Any IOException from opening or copying returns null before the scan
						// broadcast is sent.
						copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
						// Asks the media scanner to index the new file so other apps can see it.
						Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						broadcastIntent.setData(fileUri);
						sendBroadcast(broadcastIntent);
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}

				// Still null when no destination file could be built.
				copiedUri = fileUri;
			}
		}
		return copiedUri;
	}

	/**
	 * Looks up the image row whose DATA column equals the file's absolute path and returns its
	 * content URI, for example id 42 gives EXTERNAL_CONTENT_URI/42. If no row matches and the file
	 * exists, it inserts a row holding only that path and returns the insert result; otherwise it
	 * returns null. The cursor is closed on both the found and not-found paths.
	 */
	private static Uri getMediaStoreUri(Context context, File file) {
		String absPath = file.getAbsolutePath();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns._ID}, MediaStore.MediaColumns.DATA + "=? ",
				new String[] {absPath}, null);
		if (cursor != null && cursor.moveToFirst()){
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null)
			cursor.close();
		// The scan requested by the broadcast in copyAssetToGallery can still be pending, so a
		// missing row is added here directly.
		if (file.exists()){
			ContentValues values=new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, absPath);
			return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		else
			return null;
	}

	private static String uniqueFileUri(String parent, String baseFileName, String fileExt) {
		int count = 0;
		String fileName = baseFileName + fileExt;
		File file = new File(parent, fileName);
		while (file.exists()) {
			count += 1;
			fileName = baseFileName + count + fileExt;
			file = new File(parent, fileName);
		}
		return "file://" + parent + File.separator + fileName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97194_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps the two unpinned style variants for their pinned counterparts; any other style id
	 * passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int styleId = super.getDetailOverridesResId();

		if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
			styleId = R.style.DetailOverrides_PinnedNoImage;
		}

		return  styleId;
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int position = pager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: // Set as wallpaper
					if (wallpaperEnabled) {
						// Setting the wallpaper continues in ensureStoragePermission, which may
						// finish later in onRequestPermissionsResult.
						ensureStoragePermission();
					}
					break;

				case 2:
					break;

				case 3: // Share
					if (shareEnabled) {
						Intent intent = createShareChooser(position);
						if (intent != null) {
							startActivity(intent);
						}
					}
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery97194_activity_title);

		if (savedInstanceState != null) {
			// A bundle without the key falls back to visible captions.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else  {
			captionsVisible = captionsEnabled;
		}

		photoHelper = PhotoHelper.getInstance(this);

		//Register wallpaper changed receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the receiver lives exactly as long as the
		// activity.
		registerReceiver(wallpaperChangedReceiver, filter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager, attaching the adapter and setting page changed listener
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16dp to pixels for the gap between pages; at density 2.0 this gives 32.
		pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(adapter);
		// Page callbacks keep caption visibility in step on pages that scroll into view.
		pager.setOnPageChangeListener(this);

		// The "index_position" extra is honoured only when this switch is on; -1 or a missing
		// extra leaves the pager on page 0, and the jump is not animated.
		if (readIndexFromIntent) {
			int index = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		// onDelayedAdLoad repeats this same load into the same container.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Entries are added with group ids 1 and 3, the values onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Add share button to menu if enabled
		if (shareEnabled) {
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//Unregister wallpaper receiver
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share:
				Intent intent = createShareChooser(pager.getCurrentItem());
				if (intent != null) {
					startActivity(intent);
				}
				result = true;
				break;

			case R.id.set_as_wallpaper:
				ensureStoragePermission();
				result = true;
				break;

			case R.id.captions:
				// The current page animates its change; other live pages switch instantly. Pages
				// not yet built pick up the new value through getItem.
				captionsVisible = !captionsVisible;
				int currentItem = pager.getCurrentItem();
				refreshFragment(currentItem, captionsVisible, true);
				// Update only the fragments that are already cached by the adapter
				for (int i = 0; i < adapter.getCount(); i++) {
					Fragment cached = null;
					// The map holds only weak references, so entries for destroyed or collected
					// fragments give null and are skipped.
					WeakReference<Fragment> ref = adapter.fragmentCache.get(i);
					if (ref != null) {
						cached = ref.get();
					}
					PhotoViewerFragment frag = (PhotoViewerFragment) cached;
					if (i != currentItem && frag != null) {
						frag.setCaptionVisible(captionsVisible, false);
					}
				}
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		refreshFragment(position, captionsVisible, false);
		refreshFragment(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		refreshFragment(position, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
									   int[] grantResults) {
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Same key and default as in onCreate, read before super restores the rest of the
			// state.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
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
			// Read back under "CaptionState" in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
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
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	/**
	 * There are three outcomes: with permission already granted the wallpaper is set at once; when
	 * a rationale is due, a dialog asks first and its OK button requests the permission; otherwise
	 * the permission is requested directly. Requests finish in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission() {
		writePermissionRequestCode = 2;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel shares this listener, so only the positive button leads
								// to a request.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat
											.requestPermissions(Gallery97194.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													writePermissionRequestCode);
								}
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Positions outside 0..count-1 are ignored. instantiateItem returns the fragment the state
	 * adapter already holds for the position, or has getItem build one, and it also refreshes the
	 * weak cache entry.
	 */
	private void refreshFragment(int position, boolean captionVisibility, boolean animate) {
		if (position >= 0 && position < adapter.getCount()) {
			PhotoViewerFragment frag = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
			if (frag != null) {
				frag.setCaptionVisible(captionVisibility, animate);
			}
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. A failure while copying or closing is logged
	 * and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor asset, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(asset.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			byte[] buffer = new byte[1024 * 8];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}finally {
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

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create()
				.show();
	}

	/**
	 * Runs for every ACTION_WALLPAPER_CHANGED broadcast, but shows the toast only while the outer
	 * activity's wallpaperPending is set, then clears it so the toast appears once.
	 */
	final class WallpaperChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Copies the asset into the app's files directory under a name made from the current
	 * millisecond time plus the asset's extension, for example 123456.jpg. It then shares a
	 * content URI built with the package name plus ".provider" as the authority, and grants the
	 * receiver read access. Any exception closes both streams and returns null.
	 */
	private Intent createShareIntent(int position) {
		Intent result = null;
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			String assetFileName = getPhotoAssetPath(position);
			if (assetFileName != "") {
				String fileExt = assetFileName.substring(assetFileName.lastIndexOf("."));
				String sendFileName = System.currentTimeMillis() + fileExt;
				File sendFile = new File(getFilesDir(), sendFileName);
				InputStream asset = null;
				FileOutputStream stream = null;
				try {
					asset = getAssets().open(assetFileName);

					byte[] buffer = new byte[1024];
					stream = new FileOutputStream(sendFile);
					int count;
					// Read returns -1 at the end of the asset, which ends the loop.
					while ((count = asset.read(buffer, 0, 1024)) > 0) {
						stream.write(buffer, 0, count);
					}
					stream.close();
					asset.close();

					Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", sendFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
					result = shareIntent;
				} catch (Exception e) {
					result = null;
					PhotoHelper.closeQuietly(asset);
					PhotoHelper.closeQuietly(stream);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when sharing is disabled or the copy failed; both callers check for null before
	 * starting the activity.
	 */
	private Intent createShareChooser(int position) {
		Intent result = null;
		if (shareEnabled) {
			Intent intent = createShareIntent(position);
			if (intent != null) {
				result = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return result;
	}

	/**
	 * Joins the fixed asset folder to the array entry: position 0 with entry "a.jpg" gives
	 * "Gallery97194/gallery_72/a.jpg". An out-of-range position or an empty entry gives "".
	 */
	private String getPhotoAssetPath(int position) {
		String result = "";
		String imageLocation = "Gallery97194/gallery_72/";
		String[] fileList = getResources().getStringArray(R.array.Gallery97194_photo_files);
		if (position >= 0 && position < fileList.length && !"".equals(fileList[position])) {
			result = imageLocation + fileList[position];
		}
		return result;
	}

	/**
	 * From API 9, or when CompatHelper reports set-as support, goes through setPictureAs.
	 * Otherwise it streams the asset straight into WallpaperManager and marks the change as
	 * pending so the receiver can confirm it; an IOException clears the flag and shows a failure
	 * toast.
	 */
	private void setAsWallpaper(int position) {
		if(wallpaperEnabled) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
					|| CompatHelper.isSetAsSupported()) {
				setPictureAs(position);
			} else {
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					InputStream asset = null;
					try {
						wallpaperPending = true;
						asset = getResources().getAssets().open(assetPath);
						WallpaperManager.getInstance(this).setStream(asset);
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					} finally {
						PhotoHelper.closeQuietly(asset);
					}
				}
			}
		}
	}

	/**
	 * Copies the asset into the public Pictures folder, resolves its MediaStore URI and offers it
	 * through an ATTACH_DATA chooser with read and write grants. Analytics are recorded before the
	 * chooser starts. When no activity can handle the chooser, it uses CompatHelper's fallback if
	 * one exists, otherwise the direct WallpaperManager write also used by setAsWallpaper.
	 */
	private void setPictureAs(int position) {
		if(wallpaperEnabled) {
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				Uri photoUri = copyAssetToGallery(position, wallpaperEnabled);
				// A null at either step, the copy or the MediaStore lookup, ends the method
				// without feedback.
				photoUri = photoUri != null ? getMediaStoreUri(this, new File(photoUri.getPath())) : null;
				if(photoUri != null) {
					final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(photoUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					String intentTitle = getString(R.string.set_as_chooser_title);
					Intent chooser = Intent.createChooser(intent, intentTitle);
					// Adds NEW_TASK to the chooser intent itself.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						if(CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						} else {
							// No activity can take the picture, so set it as wallpaper directly
							try {
								if (assetPath != "") {
									InputStream asset = null;
									try {
										wallpaperPending = true;
										asset = getResources().getAssets().open(assetPath);
										WallpaperManager.getInstance(this).setStream(asset);
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									} catch (IOException ioe) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									} finally {
										PhotoHelper.closeQuietly(asset);
									}
								}
							} catch (NullPointerException npe) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A state adapter, so off-screen pages are destroyed and rebuilt. fragmentCache maps each
	 * position to a weak reference, letting the activity reach live fragments without keeping them
	 * in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the reference but keeps the map entry, so later lookups for the position get
			// null from get().
			WeakReference<Fragment> ref = fragmentCache.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			Resources res = getResources();
			if (res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery97194_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery97194_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery97194_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					String imagePath = "Gallery97194/gallery_72/" + photoFiles[position];
					frag = PhotoViewerFragment.newInstance(imagePath, photoTitles[position], photoCaptions[position], captionsVisible, photoHelper);
				}

			}
			return frag;
		}

		@Override
		public int getCount() {
			// Uses the same array as getPhotoAssetPath, so pager positions and asset lookups
			// agree.
			return getResources().getStringArray(R.array.Gallery97194_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)item;
				// Any older reference for the position is cleared and replaced by one to the
				// fragment just returned.
				WeakReference<Fragment> ref = fragmentCache.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentCache.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
	}
}
