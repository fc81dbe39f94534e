/*
 * Shows a swipeable pager of photos bundled as app assets, with file names, titles and captions
 * taken from three parallel string arrays. The options and context menus toggle caption
 * visibility, share the current photo, or set it as wallpaper. The wallpaper path runs through
 * ensureWritePermission, then setAsWallpaper, then either setAsPicture (copy to public Pictures,
 * resolve a MediaStore Uri, open a "Set as" chooser) or a direct WallpaperManager write.
 * captionState is shared by every page fragment and survives recreation through the saved instance
 * state. wallpaperSetPending links a wallpaper write to the broadcast receiver registered in
 * onCreate and unregistered in onDestroy.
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

/**
 * The activity is its own page change listener, so caption state is pushed to pages as they scroll
 * into view.
 */
public class Gallery97144 extends MivorioActivity implements ViewPager.OnPageChangeListener {
	int initialPosition = -1;
	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean useIndexExtra = false;
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	/**
	 * These three flags gate the wallpaper, share and caption menu items and the actions behind
	 * them.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
    private boolean captionsEnabled = false;

	/**
	 * The same instance must be passed to registerReceiver and unregisterReceiver, so it is held
	 * in a final field.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or after the success
	 * toast, so only wallpaper changes started here produce a toast.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * This initial value is replaced in onCreate, by the saved value (default true) when state is
	 * restored, or by captionsEnabled on a fresh start.
	 */
	private boolean captionState = captionsEnabled;
	private Uri copyPhotoToPictures(int position, boolean wallpaper) {
		String assetPath = getPhotoAssetPath(position);
		Uri fileUri = null;
		File file = null;
		if((assetPath != "") && ((fileUri = Uri.parse(assetPath)) != null)) {
			String fileName = "";
			String extensionName = "";
			String fullFileName = fileUri.getLastPathSegment();
			// The extension runs from the last dot to the end and includes the dot, e.g. "a.png"
			// gives ".png".
			extensionName = fullFileName.substring(fullFileName.lastIndexOf("."));
			// For wallpaper the base name is fixed to "wallpaper" and only the asset's extension
			// is kept, e.g. "a.png" becomes "wallpaper.png".
			if (wallpaper) {
				fileName = "wallpaper";
				if (fullFileName != null && !"".equals(fullFileName)) {
					extensionName = fullFileName.substring(fullFileName.lastIndexOf("."));
				} else {
					extensionName = ".jpg";
				}
			} else {
				fileName = fullFileName;
				if (fullFileName == null || "".equals(fullFileName)) {
					fileName = "image";
					extensionName = ".jpg";
				}
			}
			File shareDir = null;
			// getExternalStoragePublicDirectory exists from API 8, so older builds assemble the
			// Pictures path by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				shareDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						File.separator + "Himpunan Doa Amalan");
			} else {
				shareDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
						File.separator + "Himpunan Doa Amalan");
			}
			// Creates the folder and any missing parents on first use.
			if (!shareDir.exists()) {
				shareDir.mkdirs();
			}
			String dir = null;
			if((dir = shareDir.getAbsolutePath()) != null) {
				dir = buildUniqueFileUri(dir, fileName, extensionName);
			}
			if(dir != null) {
				fileUri = Uri.parse(dir);
				if(fileUri != null) {
					file = new File(fileUri.getPath());
				} else {
					fileUri = null;
				}
			}
			else {
				fileUri = null;
			}
			if(file != null) {
				try {
					// AssetManager.openFd works only on assets stored uncompressed in the package;
					// any IOException here deletes the partial file and makes the method return
					// null.
					copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
					// The scan broadcast makes the media store and gallery apps index the new
					// file.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
					sendBroadcast(mediaScanIntent);
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					fileUri = null;
				}
			}
			return fileUri;
		} else {
			return null;
		}
	}

	private static String buildUniqueFileUri(String dir,  String fileName, String extensionName) {
		int index = 0;
		String currentFileName = fileName + extensionName;
		File file = new File(dir, currentFileName);
		while(file.exists()) {
			index++;
			currentFileName = fileName + index + extensionName;
			file = new File(dir, currentFileName);
		}
		return "file://" + dir + File.separator + currentFileName;
	}

	private static Uri getMediaStoreUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				// The row id is read as an int and appended as the last path segment.
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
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

	/**
	 * Holds 2, the same value as the literal used for the direct request and matched by case 2 in
	 * onRequestPermissionsResult.
	 */
	private int storagePermissionRequestCode;

	/**
	 * Entry point for both wallpaper menu actions: with the permission already granted it goes
	 * straight to setAsWallpaper for the current page, otherwise onRequestPermissionsResult
	 * continues once the user answers.
	 */
	private void ensureWritePermission() {
		storagePermissionRequestCode = 2;

		// Checks if the Storage permission has been granted
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted; if the user has denied a previous request, explain why it is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog with rationale
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialogInterface, int which) {
						// Both dialog buttons share this listener, so only the positive button
						// leads to a request; cancelling does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Request the permission
							ActivityCompat.requestPermissions(Gallery97144.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
						}
					}
				});
			} else {
				// Request the permission directly
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		} else {
			// Permission has been already granted
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2:  {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(viewPager.getCurrentItem());
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	/**
	 * On Gingerbread and later, or when CompatHelper reports support, it goes through the system
	 * "Set as" chooser; otherwise it streams the asset straight into WallpaperManager.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || CompatHelper.isSetAsSupported()) {
				setAsPicture(position);
			} else {
				String assetPath = getPhotoAssetPath(position);
				if (assetPath != "") {
					try {
						// The flag is raised before setStream so that the ACTION_WALLPAPER_CHANGED
						// broadcast this write triggers finds it set and shows the success toast.
						wallpaperSetPending = true;
						InputStream imageStream = getResources().getAssets().open(assetPath);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						try {
							wallpaperManager.setStream(imageStream);
						} finally {
							// The inner finally closes the asset stream even when setStream
							// throws, and the outer catch then lowers the flag and shows the
							// failure toast.
							imageStream.close();
						}
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Copies the photo into Pictures, resolves its media store Uri and opens an ACTION_ATTACH_DATA
	 * chooser; if either the copy or the lookup yields null, nothing is shown.
	 */
	private void setAsPicture(int position) {
		if (wallpaperEnabled) {
			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "") {
				Uri fileUri = copyPhotoToPictures(position, wallpaperEnabled);
				Uri mediaStoreUri = (fileUri != null) ? getMediaStoreUri(this, new File(fileUri.getPath())) : null;
				if (mediaStoreUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaStoreUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The grant flags let whichever app the user picks read and write the content
					// Uri.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
					try {
						startActivity(chooser);
					} catch (ActivityNotFoundException e) {
						// With no activity to handle the chooser, it falls back first to
						// CompatHelper's wallpaper screen, then to the same direct
						// WallpaperManager write as setAsWallpaper.
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						} else {
							try {
								if (assetPath != "") {
									try {
										wallpaperSetPending = true;
										InputStream imageStream = getResources().getAssets().open(assetPath);
										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										try {
											wallpaperManager.setStream(imageStream);
										} finally {
											imageStream.close();
										}
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									} catch (IOException e2) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
								// Ignored
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies in 8 KB chunks through buffered streams and closes both in finally; errors are logged
	 * and rethrown so the caller can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
		OutputStream out = null;
		InputStream in = null;
		try {
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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
	 * FragmentStatePagerAdapter.instantiateItem returns the live fragment for a position or
	 * creates one through getItem; the bounds check drops out-of-range positions, e.g. with 5
	 * pages the call for position 4 + 1 is skipped.
	 */
	private void refreshFragment(int position, boolean captionState, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(captionState, animate);
			}
		}
	}

	@Override public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
			// The page being left and the page coming in both get the current caption state,
			// without animation, while a swipe is in progress.
			refreshFragment(position, captionState, false);
			refreshFragment(position + 1, captionState, false);
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.activeView = null;
		refreshFragment(position, captionState, false);
	}

	private PhotoHelper photoHelper = null;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97144_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * One static helper serves every instance; isParentReachable asks it about this activity with
	 * the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Swaps each of the two unpinned detail styles for its pinned counterpart and passes any other
	 * style through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery97144_activity_title);
		captionState = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
		photoHelper = PhotoHelper.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager)findViewById(R.id.pager);
		// The 16 dp gap between pages is converted to pixels for the screen density, e.g. 32 px at
		// density 2.0.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		// The adapter is set before setCurrentItem so that the jump below has pages to land on.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		if (useIndexExtra) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				// Passing false jumps straight to the page instead of scrolling through the
				// earlier ones.
				viewPager.setCurrentItem(position, false);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Shows the success toast only for a write this activity started, then clears the flag so each
	 * request gives at most one toast.
	 */
	final class WallpaperResultReceiver extends BroadcastReceiver {

		@Override
        public final void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
		
	}
	
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to a weak reference to its fragment, so the caption toggle can reach
         * live pages without keeping them in memory; destroyed entries are cleared but their keys
         * stay.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
        public final int getCount() {
			// The page count is the length of the file-name array, re-read from resources on each
			// call.
			return getResources().getStringArray(R.array.Gallery97144_photo_files).length;
		}

		/**
		 * Builds a page from the three parallel arrays at the same index, so the title and caption
		 * arrays must be at least as long as the file array; the current captionState is passed so
		 * new pages match the toggle.
		 */
		@Override
        public final Fragment getItem(int position) {
			Fragment result = null;
			Resources res = getResources();
			if(res != null) {
				String[] photoFiles = res.getStringArray(R.array.Gallery97144_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery97144_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery97144_photo_captions);
				if((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// Uses the same folder prefix as getPhotoAssetPath, so the two must change
					// together.
					String assetPath = "Gallery97144/gallery_27/" + photoFiles[position];
					String subject = photoTitles[position];
					result = PhotoViewerFragment.newInstance(assetPath, subject, photoCaptions[position], captionState, photoHelper);
				}
			}
			return result;
		}

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Any older reference stored for this position is cleared before the new fragment is
            // recorded.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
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
			// Only the referent is cleared; the map entry stays, so a later lookup returns a
			// reference whose get() gives null.
			WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				ref.clear();
			}
        }

	}

	/**
	 * One listener handles both buttons, so it must check which button was pressed.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.create()
				.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group ids 1 and 3 tell the actions apart in onContextItemSelected; every item id is 0.
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentIndex = viewPager.getCurrentItem();
		if(currentIndex != -1) {
			switch(item.getGroupId()) {
				case 1: //Set wallpaper
					if (wallpaperEnabled) {
						ensureWritePermission();
					}
					return true;
				// Group 2 is consumed with no action.
				case 2:
					return true;
				case 3: {
					if (shareEnabled) {
						Intent chooser = createShareChooser(currentIndex);
						if (chooser != null) {
							startActivity(chooser);
						}
					}
					return true;
				}
                default: break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Copies the asset into the app's private files directory under the current time in
	 * milliseconds plus its extension (e.g. <millis>.png) and attaches a FileProvider Uri with
	 * read access; any failure gives null.
	 */
	private Intent createShareIntent(int index) {
		Intent intent = null;
		if(shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			String assetPath = getPhotoAssetPath(index);
			if (assetPath != "") {
				String extensionName = assetPath.substring(assetPath.lastIndexOf("."));
				String fileName = System.currentTimeMillis() + extensionName;
				File tempFile = new File(getFilesDir(), fileName);
				try {
					InputStream in = getAssets().open(assetPath);
					FileOutputStream fos = null;
					try {
						byte temp[] = new byte[1024];
						int length;
						fos = new FileOutputStream(tempFile);
						// The copy stops when read returns 0 or -1.
						while((length = in.read(temp, 0, 1024)) > 0) {
							fos.write(temp, 0, length);
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
						in.close();
					}
					// The authority is the package name plus ".provider", which has to match the
					// provider declared for the app.
					Uri fileUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", tempFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				} catch (Exception e) {
					intent = null;
				}
			} else {
				intent = null;
			}
		}
		return intent;
	}

	private Intent createShareChooser(int index) {
		Intent chooser = null;
		if (shareEnabled) {
			Intent intent = createShareIntent(index);
			if (intent != null) {
				chooser = Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return chooser;
	}

	/**
	 * Returns "" for a position outside the file array or an empty entry; callers test for that
	 * value before using the path.
	 */
	private String getPhotoAssetPath(int position) {
		String result = "";
		String[] assetFileNames = getResources().getStringArray(R.array.Gallery97144_photo_files);
		if ((position >= 0) && (position < assetFileNames.length)) {
			String assetFileName = assetFileNames[position];
			if (!"".equals(assetFileName)) {
				result = "Gallery97144/gallery_27/" + assetFileName;
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		// Captions and wallpaper items come from the menu resource and are removed when disabled;
		// the share item is added in code under R.id.share, which onOptionsItemSelected handles.
		if(menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.captions: {
				// The current page gets the new state with animation. Other live
				// pages are reached through their weak references, and pages created later read
				// captionState in getItem.
				captionState = !captionState;
				int viewPagerIndex = viewPager.getCurrentItem();
				refreshFragment(viewPagerIndex, captionState, true);
                for (int i=0; i< pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
                    PhotoViewerFragment fragment = (ref != null) ? (PhotoViewerFragment)(ref.get()) : null;
                    if (i != viewPagerIndex && fragment != null) {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }
				return true;
			}
			case R.id.set_as_wallpaper:
				// The wallpaper item always goes through the permission check first, like the
				// context menu entry.
				ensureWritePermission();
				return true;
            case R.id.share:
				Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", captionState);
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the same key and default (true) as onCreate, so both restore paths give the
			// same value.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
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
        // Pairs with the registerReceiver call in onCreate, so the receiver is released when the
        // activity is destroyed.
        unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same container and placement that onCreate uses.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
}
