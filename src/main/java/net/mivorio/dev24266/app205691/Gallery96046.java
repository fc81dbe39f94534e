/*
 * Shows a swipeable pager of photos stored in the app's assets, with file names, titles and
 * captions read from three parallel string-array resources. The inner adapter builds one
 * PhotoViewerFragment per page and keeps weak references to them, so a caption toggle can reach
 * every live page. Sharing copies the current asset into internal storage and hands it out through
 * a content URI. "Set as" first checks storage write permission, then copies the asset into a
 * public Pictures folder, registers it in MediaStore and opens a chooser, or streams it straight
 * into WallpaperManager. Caption visibility lives in captionState and survives recreation through
 * the saved-instance bundle.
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

public class Gallery96046 extends MivorioActivity implements ViewPager.OnPageChangeListener
 {

	/**
	 * Static, so one helper serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();


	int pendingIndex = -1;
	PhotoPagerAdapter adapter;
	PhotoViewPager pager;
	/**
	 * Gates reading the "index_position" extra in onCreate; while false the pager opens on its
	 * first page.
	 */
	private boolean hasIndexExtra = false;
	/**
	 * Feature switches read by both menu builders; wallpaperEnabled and shareEnabled are also
	 * checked again inside the actions they guard.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while the
	 * activity exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
	 * so the success toast only follows writes started here.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts as a copy of captionsEnabled; after that it is flipped by the captions menu item and
	 * restored from "CaptionState", which defaults to true.
	 */
	private boolean captionState = captionsEnabled;
	/**
	 * Null until onCreate; each fragment built by getItem receives this helper.
	 */
	private PhotoHelper photoHelper = null;

	private Uri saveWallpaperFile(int position, boolean isWallpaper) {
		String photoPath = this.getPhotoPath (position);

		if (photoPath != "") {
			Uri photoUri = Uri.parse(photoPath);
			if (photoUri != null) {
				String fileName = photoUri.getLastPathSegment();
				// The extension is cut at the last dot and keeps the dot, so "a.b.jpg" gives
				// ".jpg".
				String extension = fileName.substring(fileName.lastIndexOf("."));

				if (isWallpaper) {
					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						extension = ".jpg";
					}
					else {
						extension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
				}
				else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						extension = ".jpg";
					}
				}

				File picturesPath;
				// getExternalStoragePublicDirectory only exists from API 8 (FROYO); older releases
				// build the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");

				}
				else {
					picturesPath = new File(Environment.getExternalStorageDirectory() + File.separator +
							Environment.DIRECTORY_PICTURES + File.separator + "Himpunan Doa Amalan");
				}
				// Creates the folder and any missing parents the first time a photo is saved.
				if (!picturesPath.exists())
				{
					picturesPath.mkdirs();
				}

				String path = picturesPath.getAbsolutePath();

				if (path != null) {
					path = buildUniqueFileUrl(path, fileName, extension);
				}

				Uri uri = null;
				File file = null;

				if (path != null) {
					// The URL is parsed back so that uri.getPath() gives a plain filesystem path
					// for File.
					uri = Uri.parse(path);
					if (uri != null) {
						file = new File(uri.getPath());
					}
				}

				if (file != null) {
					try {
						AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(photoPath);
						Gallery96046.copyAsset(descriptor, file);
						// Asks the media scanner to index the new file, so gallery apps and
						// MediaStore can list it.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						this.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return null;
					}
				}
				// The URI is returned only if the copy succeeded.
				return uri;
			}
		}
		return null;
	}

	private static Uri findMediaStoreUri(Context context, File file) {
		Uri uri = null;
		String path = file.getAbsolutePath();

		// Find media store image
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		else {
			// If not found, then create a new one
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, path);

				uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		// The cursor is closed whether or not a row was found.
		if (cursor != null) cursor.close();
		return uri;
	}

	private static String buildUniqueFileUrl(String path, String name, String extension) {
		int count = 0;
		String addition = name + extension;
		File imageFile = new File(path, addition);
		while (imageFile.exists()) {
			count += 1;
			addition = name + count + extension;
			imageFile = new File(path, addition);
		}

		return "file://" + path + File.separator + addition;
	}

	/**
	 * Always 2 once set, which is the case onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;

	/**
	 * Shared entry point for both "set as" menu items. If WRITE_EXTERNAL_STORAGE is already
	 * granted, it calls setAsWallpaper for the current page at once. Otherwise it requests the
	 * permission, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult continues the action if the user grants it.
	 */
	private void checkStoragePermission() {
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The same listener serves OK and Cancel, so only the positive button
						// sends the request; Cancel just closes the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery96046.this, new String[]{permission}, permissionRequestCode);
						}
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
			}
		}
		else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	/**
	 * Indices outside 0 to count-1 are ignored, so callers may pass position + 1 past the last
	 * page. Going through the adapter's instantiateItem returns the fragment held for that
	 * position, or builds one, and also records it in fragmentRefs.
	 */
	private void updateFragment(int index, boolean showCaptions, boolean animate) {
		if (index >= 0 && index < adapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, index);
			if (fragment != null) {
				fragment.setCaptionVisible(showCaptions, animate);
			}
		}
	}

	/**
	 * Streams the whole asset into destFile through an 8 KiB buffer. An IOException is printed and
	 * rethrown so saveWallpaperFile can delete the file and report failure. Both streams are
	 * closed in finally.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8 * 1024];

			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener);
		builder.create().show();
	}

	/**
	 * Maps each page position to an asset photo. fragmentRefs keeps a weak reference to the newest
	 * fragment built for each position, so onOptionsItemSelected can reach live pages without
	 * keeping destroyed ones in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fref = fragmentRefs.get(position);
			if (fref != null) {
				fref.clear();
			}
		}

		@Override
		public final Fragment getItem(int position) {
			PhotoViewerFragment fragment = null;
			Resources r = getResources();
			if (r != null) {
				String[] files = r.getStringArray(R.array.Gallery96046_photo_files);
				String[] titles = r.getStringArray(R.array.Gallery96046_photo_titles);
				String[] descs = r.getStringArray(R.array.Gallery96046_photo_captions);
				if (files != null && titles != null && descs != null) {
					String path = "Gallery96046/gallery_8/" + files[position];
					fragment = PhotoViewerFragment.newInstance(path, titles[position], descs[position], captionState, photoHelper);
				}
			}

			return fragment;
		}

		@Override
		public final int getCount() {
			// The files array alone decides the page count.
			return getResources().getStringArray(R.array.Gallery96046_photo_files).length;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
			if (fragment != null) {
				WeakReference<Fragment> fref = fragmentRefs.get(position);
				if (fref != null) {
					fref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return fragment;
		}
	}

	/**
	 * Each Unpinned detail style from the base class becomes its Pinned version, with or without a
	 * background image; any other style is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int baseOverrides = super.getDetailOverridesResId();
		if (baseOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (baseOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		else {
			return baseOverrides;
		}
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


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery96046_activity_title);
	}
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns null when sharing is off, the index has no photo, or any step throws. Otherwise it
	 * copies the asset into the app's private files directory, named with the current millis plus
	 * the asset's extension (e.g. 12345.png). It then wraps the copy in a content URI with the
	 * authority packageName + ".provider" and adds a read grant, so the receiving app can open it.
	 */
	private Intent createShareIntent(int index) {
		if (shareEnabled) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/*");

			String path = getPhotoPath(index);
			if (path != "") {
				String ext = path.substring(path.lastIndexOf("."));
				String fileName = System.currentTimeMillis() + ext;
				File tempFile = new File(getFilesDir(), fileName);
				try {
					InputStream is = getAssets().open(path);
					try {
						byte[] buf = new byte[1024];
						int len;
						FileOutputStream output = new FileOutputStream(tempFile);
						try {
							// Copies in 1 KiB chunks until read returns zero or -1 at end of
							// stream.
							while ((len = is.read(buf, 0, 1024)) > 0) {
								output.write(buf, 0, len);
							}
						} finally {
							output.close();
						}
					} finally {
						is.close();
					}
					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempFile);
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					return sendIntent;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a system chooser; a null intent gives null, so callers only start
	 * it when non-null.
	 */
	private Intent createShareChooser(int index) {
		if (shareEnabled) {
			Intent sendIntent = createShareIntent (index);
			if (sendIntent != null)
			{
				return Intent.createChooser(
						sendIntent,
						getString(R.string.share_using)
				);
			}
		}
		return null;
	}

	private String getPhotoPath(int index) {
		Resources r = getResources ();
		String path = "";
		String[] files = r.getStringArray(R.array.Gallery96046_photo_files);
		if (index >= 0 && index < files.length && !"".equals(files[index])) {
			path = "Gallery96046/gallery_8/" + files[index];
		}
		return path;
	}

	/**
	 * Does nothing unless wallpaperEnabled. On Gingerbread or later, or when CompatHelper reports
	 * set-as support, it hands off to setAsPicture. Otherwise it streams the asset straight into
	 * WallpaperManager, with wallpaperPending set first so the change broadcast shows the success
	 * toast. An IOException clears the flag and shows a failure toast.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
				setAsPicture(position);
			}
			else {
				String path = this.getPhotoPath (position);
				if (path != "") {
					try {
						wallpaperPending = true;
						android.content.res.AssetManager assets = this.getResources().getAssets();
						InputStream stream = assets.open(path);
						try {
							WallpaperManager manager = WallpaperManager.getInstance(this);
							manager.setStream(stream);
						} finally {
							stream.close();
						}

						// Log analytics event
						// Event : Set as wallpaper
						this.getActivityTitleForAnalytics();
						// Two events are logged, one carrying the asset path and one without it.
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Saves the photo publicly, resolves its MediaStore URI and offers an ACTION_ATTACH_DATA ("set
	 * as") chooser with read and write grants. It returns quietly if the copy failed or no
	 * MediaStore URI could be found. If no activity can take the chooser, it uses CompatHelper's
	 * fallback when one exists, or else writes the wallpaper directly, as setAsWallpaper does.
	 */
	private void setAsPicture(int position)
	{
		if (wallpaperEnabled) {
			String photoPath = this.getPhotoPath (position);
			if (photoPath != "") {
				Uri uri = saveWallpaperFile(position, wallpaperEnabled);
				if (uri == null) {
					return;
				}
				File picFile = new File(uri.getPath());
				Uri fileUri = Gallery96046.findMediaStoreUri (this, picFile);
				if (fileUri != null) {
					Intent intent = new Intent (Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(fileUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Log analytics event
					// Event : Set picture as
					this.getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

					try
					{
						startActivity(chooser);
					}
					catch (ActivityNotFoundException en) {
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						}
						else {
							// No app handles the chooser, so set the wallpaper directly
							try {
								if (photoPath != "") {
									try {
										wallpaperPending = true;
										InputStream stream = this.getResources().getAssets().open(photoPath);
										try {
											WallpaperManager.getInstance(this).setStream(stream);
										} finally {
											stream.close();
										}
										this.getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									} catch (IOException e) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException ne) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Updates the page at position and the one after it, since both can be on screen during a
		// swipe. updateFragment ignores position + 1 when position is the last page.
		updateFragment(position, captionState, false);
		updateFragment(position + 1, captionState, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clears the pager's activeView, then refreshes the new page without animation so its
		// caption matches captionState.
		pager.activeView = null;
		updateFragment(position, captionState, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the group ids set in onCreateContextMenu: 1 for wallpaper, 3 for share. Group
	 * 2 is consumed with no action, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = pager.getCurrentItem();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // Set as wallpaper
					if (wallpaperEnabled)
					{
						// The wallpaper path always goes through the storage permission check
						// first.
						checkStoragePermission();
					}
					break;
				case 2:
					break;
				case 3: // Share
					if (shareEnabled) {
						Intent shareIntent = createShareChooser(index);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Fires on every wallpaper-changed broadcast while registered, but only shows a toast when
	 * wallpaperPending is set, so wallpaper changes made elsewhere stay silent.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setToolbarTitle(R.string.Gallery96046_activity_title);

		if (savedInstanceState != null) {
			// Restored before the adapter exists, so the first fragments are built with the saved
			// caption state.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		photoHelper = PhotoHelper.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		adapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16dp to pixels for the screen's density, e.g. 32px at density 2.0.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources ()
																								  .getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		// When enabled, opens on the "index_position" extra without animation; -1 or a missing
		// extra keeps the first page.
		if (hasIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

        // Show ads if available
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group ids 1 and 3 are the keys onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);  // Share
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu holds captions and set_as_wallpaper, which are removed when their
		// features are off. Share is added in code with id R.id.share so onOptionsItemSelected
		// handles it, and it is always shown as an action with the share icon.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Loads the ad into the same layout and placement that onCreate uses.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page animates its caption change; every other live page then
				// switches without animation.
				captionState = !captionState;
				int index = pager.getCurrentItem();
				updateFragment(index, captionState, true);
				// Every live fragment gets the new caption state. The current page is skipped
				// because it was already updated above with animation.
				for (int i = 0; i < adapter.getCount(); i++) {
					WeakReference<Fragment> fref = adapter.fragmentRefs.get(Integer.valueOf(i));
					Fragment frag = null;
					if (fref != null) {
						frag = fref.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) frag;
					if (i != index) {
						if (fragment != null) {
							fragment.setCaptionVisible(captionState, false);
						}
					}
				}
				return true;
			case R.id.set_as_wallpaper: // Set as...
				// This path is not gated here, but setAsWallpaper itself does nothing while
				// wallpaperEnabled is false.
				checkStoragePermission();
				return true;
			case R.id.share:
				Intent shareIntent = createShareChooser(pager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 2: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pager.getCurrentItem());
				}
				return;
			}


		}
		super.onRequestPermissionsResult(requestCode, permissions, results);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the same key and default as onCreate.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// "CaptionState" must match the key read in onCreate and onRestoreInstanceState.
			savedInstanceState.putBoolean("CaptionState", captionState);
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
		// The photo_main layout must contain R.id.pager as a PhotoViewPager and
		// R.id.contentAdLayout as a LinearLayout, because onCreate casts both.
		this.setContentView(R.layout.photo_main);
	}



}
