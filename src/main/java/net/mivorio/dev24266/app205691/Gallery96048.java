/*
 * Shows a swipeable gallery of images bundled in the app's assets, with one page per entry of a
 * string-array resource, plus optional captions, sharing and set-as-wallpaper actions. The pager
 * adapter builds PhotoViewerFragment pages from parallel file, title and caption arrays and keeps
 * weak references to them by position, so the caption toggle can reach pages that are still alive.
 * A wallpaper request first passes a storage permission check and then goes to setWallpaper. That
 * either copies the asset to the public Pictures folder and offers its MediaStore uri to an
 * attach-data chooser, or streams the asset straight to WallpaperManager. A registered broadcast
 * receiver shows a success toast only while wallpaperSetPending is set.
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

public class Gallery96048 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so every instance of this activity shares it; isParentReachable delegates to it with
	 * the "material" key.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int lastIndex = -1;

	/**
	 * Set to 2 by requestStoragePermission, and answered by the case 2 branch of
	 * onRequestPermissionsResult.
	 */
	private int permissionRequestCode;
	private boolean useIndexExtra = false;
	/**
	 * While false, setWallpaper and setAsPicture return at once, the options menu drops
	 * set_as_wallpaper and the context menu gets no wallpaper entry.
	 */
	private boolean wallpaperEnabled = false;

	/**
	 * While false, buildShareIntent and createShareChooser return null and neither menu offers
	 * sharing.
	 */
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set to true just before WallpaperManager.setStream and reset on IOException, so the receiver
	 * toasts only for wallpaper changes this activity started.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * Starts from captionsEnabled, but onCreate and onRestoreInstanceState overwrite it from the
	 * saved "CaptionState" key, which defaults to true.
	 */
	private boolean captionsShown = captionsEnabled;

	/**
	 * Fetched in onCreate and handed to every fragment that getItem creates.
	 */
	private PhotoHelper photoHelper = null;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				// The wallpaper item goes through the permission check rather than calling
				// setWallpaper directly, because the copy writes to external storage.
				requestStoragePermission();
				return true;
			case R.id.captions:
				captionsShown = !captionsShown;

				int index = pager.getCurrentItem();
				// Only the visible page animates its caption change; the other live pages switch
				// instantly below.
				updateFragmentCaption(index, captionsShown, true);

				// Update the remaining fragments that are still alive
				final int count = pagerAdapter.getCount();
				for (int ii = 0; ii < count; ++ii) {
					Fragment fragment = null;
					// A position can be missing from the map, or its reference can be cleared by
					// destroyItem, leaving fragment null; such pages pick up captionsShown when
					// getItem rebuilds them.
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(ii);
					if (ref != null) {
						fragment = ref.get();
					}
					PhotoViewerFragment frag = (PhotoViewerFragment) fragment;

					if (ii != index && frag != null) {
						frag.setCaptionVisible(captionsShown, false);
					}
				}

				return true;
			case R.id.share:
				Intent shareChooser = createShareChooser(pager.getCurrentItem());
				// The chooser is null when sharing is off or the asset copy failed, and the tap
				// then does nothing.
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private Uri saveImageToPictures(int currentItem, boolean setAsWallpaper) {
		String path = getPhotoPath(currentItem);

		if (path == "") {
			return null;
		}

		Uri source = Uri.parse(path);

		if (source == null) {
			return null;
		}

		String filename = source.getLastPathSegment();
		String suffix = filename.substring(filename.lastIndexOf("."));
		String destName = filename;

		if (setAsWallpaper) {
			if (filename != null && !"".equals(filename)) {
				destName = "wallpaper";
				suffix = filename.substring(filename.lastIndexOf("."));
			} else {
				destName = "wallpaper";
				suffix = ".jpg";
			}
		} else {
			if (filename == null || "".equals(filename)) {
				destName = "image";
				suffix = ".jpg";
			}
		}

		File destFolder;

		// The public pictures directory call exists from API 8; older builds assemble the same
		// location by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			destFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
		} else {
			destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
		}

		// The result of mkdirs is not checked; if the folder cannot be made, opening the output
		// file throws an IOException that the catch below handles.
		if (!destFolder.exists()) {
			destFolder.mkdirs();
		}

		String destPath = destFolder.getAbsolutePath();

		if (destPath != null) {
			destPath = uniqueFileUri(destPath, destName, suffix);
		}

		Uri destUri = null;
		File destFile = null;

		if (destPath != null) {
			destUri = Uri.parse(destPath);

			if (destUri != null) {
				destFile = new File(destUri.getPath());
			}
		}

		if (destFile != null) {
			try {
				// The path is relative to assets, not a real file. If openFd or the copy throws,
				// the exception is logged, the partial file is deleted and null is returned.
				AssetFileDescriptor assetFd = getResources().getAssets().openFd(path);
				copyAsset(assetFd, destFile);

				// The scan is asynchronous, which is why findOrInsertMediaUri can still fall back
				// to inserting the row itself.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
			} catch (IOException ioex) {
				ioex.printStackTrace();
				destFile.delete();
				destUri = null;
			}
		}

		return destUri;
	}

	/**
	 * Maps a file on disk to a MediaStore images content uri. It first looks for a row whose DATA
	 * column equals the absolute path; for example, _ID 42 gives EXTERNAL_CONTENT_URI/42. If no
	 * row exists and the file does, it inserts a row holding just the path; otherwise it returns
	 * null.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		final String path = file.getAbsolutePath();

		// Look up the MediaStore entry point (creating if necessary)
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[]{path},
				null
		);

		// Only the first matching row is used, and the cursor is closed on both the match and
		// no-match paths.
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			final int id = cursor.getInt(columnIndex);
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null) {
			cursor.close();
		}
		if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			return null;
		}
	}


	private static String uniqueFileUri(String folder, String name, String extension) {
		String fileName = name + extension;
		File dest = new File(folder, fileName);
		int counter = 0;

		while (dest.exists()) {
			fileName = name + ++counter + extension;
			dest = new File(folder, fileName);
		}

		return "file://" + folder + File.separator + fileName;
	}


	/**
	 * If the write permission is already granted, the wallpaper is set at once. Otherwise a
	 * rationale dialog may come first, and the result arrives later in onRequestPermissionsResult
	 * under code 2.
	 */
	private void requestStoragePermission() {
		permissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener, so only the positive button
						// goes on to the system request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery96048.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});
			} else {
				// The literal 2 matches permissionRequestCode and the case in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}

	final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wallpaper changes made elsewhere while the activity is alive arrive here too; the
			// pending flag filters them out.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * instantiateItem returns the fragment the adapter already holds for the position, or builds
	 * one through getItem. The bounds check turns calls such as position + 1 past the last page
	 * into no-ops.
	 */
	private void updateFragmentCaption(int position, boolean visible, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (frag != null) {
				frag.setCaptionVisible(visible, animate);
			}
		}
	}

	/**
	 * Streams the asset in 8 KB chunks through buffered streams. Closing the output stream flushes
	 * it, so the file is only complete once the finally block has run. Errors are logged and
	 * rethrown so the caller can delete the partial file.
	 */
	private static void copyAsset(AssetFileDescriptor fd, File dest) throws IOException {

		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8192];

			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));

			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Positive and negative buttons share one listener, which tells them apart by its which
	 * argument.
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
	 * Copies the asset into the app's private files directory under a millisecond-timestamp name
	 * that keeps the asset's extension, for example 123456789.png. It exposes the copy through a
	 * FileProvider uri with authority packageName + ".provider" and grants read access. Any
	 * exception makes it return null.
	 */
	private Intent buildShareIntent(int position) {

		if (shareEnabled) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");

			String path = getPhotoPath(position);

			if (path != "") {

				String suffix = path.substring(path.lastIndexOf("."));
				String filename = System.currentTimeMillis() + suffix;

				File destFile = new File(getFilesDir(), filename);

				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = getAssets().open(path);

					byte[] buf = new byte[1024];
					int len;
					fos = new FileOutputStream(destFile);
					while ((len = is.read(buf, 0, buf.length)) > 0) {
						fos.write(buf, 0, len);
					}
					// The streams are closed explicitly before the uri is built so the copy is
					// fully written; the finally block's closeQuietly calls cover the failure
					// path.
					fos.close();
					is.close();

					Uri uri = FileProviderWrapper.getUriForFile(
							getApplicationContext(), getPackageName() + ".provider", destFile);

					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);

					return intent;
				} catch (Exception ex) {
				} finally {
					PhotoHelper.closeQuietly(is);
					PhotoHelper.closeQuietly(fos);
				}
			}
		}

		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled share_using, or returns null when sharing is off
	 * or the intent could not be built.
	 */
	private Intent createShareChooser(int position) {

		if (shareEnabled) {
			Intent intent = buildShareIntent(position);

			if (intent != null) {
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}

		return null;
	}

	/**
	 * fragmentRefs maps each position to the last fragment instantiated there. The references are
	 * weak so the map does not keep pages alive after the pager drops them; destroyItem clears the
	 * reference but leaves the key.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clean up the entry in the fragmentRefs map
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount() {
			// The count is read from the resource on every call, so the files array alone decides
			// how many pages exist.
			return getResources().getStringArray(R.array.Gallery96048_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Resources res = getResources();

			if (res != null) {
				// The title and caption arrays are indexed in parallel with the files array, so
				// each must have at least getCount entries. The path prefix must stay the same as
				// in getPhotoPath.
				String[] fileNames = res.getStringArray(R.array.Gallery96048_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery96048_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery96048_photo_captions);

				if (fileNames != null && titles != null && captions != null) {
					String filePath = "Gallery96048/gallery_10/" + fileNames[position];

					return PhotoViewerFragment.newInstance(
							filePath, titles[position], captions[position], captionsShown, photoHelper);
				}
			}

			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment frag = (PhotoViewerFragment) item;

				WeakReference<Fragment> old = fragmentRefs.get(position);
				if (old != null) {
					old.clear();
				}

				fragmentRefs.put(position, new WeakReference<Fragment>(frag));
			}

			return item;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery96048_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names of the parent activities are read from a resource array.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = pager.getCurrentItem();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					requestStoragePermission();
				}

				return true;

			case 2:
				return true;

			case 3:
				if (shareEnabled) {
					Intent shareIntent = createShareChooser(index);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery96048_activity_title);

		// Hide captions by default (or restore the last state)
		captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

		photoHelper = PhotoHelper.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16dp to pixels; at a density of 2.0 that is 32 px between pages.
		float pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

		pager.setPageMargin((int) pageMargin);
		pager.setAdapter(pagerAdapter);
		// This listener drives caption syncing while the user swipes.
		pager.setOnPageChangeListener(this);

		// When enabled, the starting page comes from the "index_position" extra; -1 means the
		// extra is absent, and the pager then stays on page 0.
		if (useIndexExtra) {
			int index = -1;

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}

			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The group ids used here, 1 and 3, are the values onContextItemSelected switches on.
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Copies the asset out, resolves it to a MediaStore uri and offers it to a set-as chooser. If
	 * no activity can handle the chooser, it uses the CompatHelper fallback when one is available,
	 * and otherwise sets the wallpaper directly from the asset stream. Each failed step before the
	 * chooser returns silently.
	 */
	private void setAsPicture(int index) {
		if (!wallpaperEnabled) {
			return;
		}

		String path = getPhotoPath(index);
		if (path == "") {
			return;
		}

		// wallpaperEnabled is known to be true past the early return, so the copy is always named
		// "wallpaper" plus the asset's extension.
		Uri imageUri = saveImageToPictures(index, wallpaperEnabled);
		if (imageUri == null) {
			return;
		}
		Uri mediaUri = findOrInsertMediaUri(this, new File(imageUri.getPath()));

		if (mediaUri == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(mediaUri, "image/*");
		intent.putExtra("mimeType", "image/*");

		// Grants the chosen app read and write access to the MediaStore uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		getActivityTitleForAnalytics();
		// Each event is logged twice, once with the asset path as label and once with no label.
		AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
		AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

		try {
			startActivity(chooserIntent);
		} catch (ActivityNotFoundException ex) {
			if (CompatHelper.hasWallpaperFallback()) {
				CompatHelper.showWallpaperFallback(this);
				return;
			}

			// No chooser available: set the wallpaper directly
			try {
				if (path != "") {
					try {
						// The flag is raised before setStream so the wallpaper-changed broadcast
						// finds it set, and it is cleared again on IOException.
						wallpaperSetPending = true;

						InputStream is = getResources().getAssets().open(path);

						try {
							WallpaperManager.getInstance(this).setStream(is);
						} finally {
							is.close();
						}

						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException ioex) {
						wallpaperSetPending = false;

						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} catch (NullPointerException ex2) {
				return;
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items for disabled features are removed after inflation, and share is added in code as
		// an always-visible action with an icon.
		MenuInflater menuInflater = getMenuInflater();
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
			MenuItem item;

			item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
	public void onDelayedAdLoad() {
		// Loads the same content ad placement as onCreate, into the same layout.
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Keep the caption state of the visible pages in sync while dragging
		updateFragmentCaption(position, captionsShown, false);
		updateFragmentCaption(position + 1, captionsShown, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		pager.activeView = null;
		// Applies the current caption state without animation to the page that has just become
		// current.
		updateFragmentCaption(position, captionsShown, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 matches requestStoragePermission. An empty result from a cancelled request does
		// nothing, and this branch returns without calling super.
		switch (requestCode) {
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Overwrites the value onCreate read from the same bundle, using the same key and
			// default.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		if (outstate != null) {
			// Remember caption state during screen orientation changes
			outstate.putBoolean("CaptionState", captionsShown);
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

	/**
	 * Builds the asset-relative path for a page. For example, entry "a.jpg" gives
	 * "Gallery96048/gallery_10/a.jpg"; an index out of range or an empty entry gives "".
	 */
	private String getPhotoPath(int index) {
		String[] fileNames = getResources().getStringArray(R.array.Gallery96048_photo_files);

		if (index >= 0 && index < fileNames.length && !"".equals(fileNames[index])) {
			return "Gallery96048/gallery_10/"  + fileNames[index];
		}

		return "";
	}

	/**
	 * From API 9, or when CompatHelper reports set-as support, the work goes to setAsPicture.
	 * Otherwise the asset is streamed straight to WallpaperManager, and analytics are logged only
	 * after that succeeds.
	 */
	private void setWallpaper(int index) {
		if (!wallpaperEnabled) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
			setAsPicture(index);
			return;
		}

		String path = getPhotoPath(index);
		if (path == "") {
			return;
		}

		try {
			wallpaperSetPending = true;

			InputStream is = getResources().getAssets().open(path);

			try {
				WallpaperManager.getInstance(this).setStream(is);
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			wallpaperSetPending = false;

			Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			return;
		}

		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
		AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
	}

	@Override
	protected int getDetailOverridesResId() {
		// Swaps each unpinned detail style for its pinned counterpart; any other style id is
		// returned unchanged.
		int resId = super.getDetailOverridesResId();

		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}

		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// Supplies the photo_main layout, which holds the pager and the content ad container that
		// onCreate looks up.
		setContentView(R.layout.photo_main);
	}
}
