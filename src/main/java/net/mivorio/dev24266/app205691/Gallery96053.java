/*
 * Shows a fixed set of photos, whose asset paths come from a string-array resource, in a swipeable
 * pager with one fragment per photo, and offers caption toggling, sharing and setting a photo as
 * wallpaper. The adapter builds each page from three parallel resource arrays and keeps weak
 * references to the pages it creates, so the activity can push caption visibility to pages that
 * already exist. A wallpaper request first passes a storage-permission check. It then either
 * exports the asset to the public pictures directory and hands a media-store Uri to a "set as"
 * chooser, or streams the asset straight into WallpaperManager; a receiver registered in onCreate
 * and unregistered in onDestroy reports success. Sharing copies the asset into app-private storage
 * and exposes it through a file-provider Uri, and caption state survives recreation through the
 * saved-instance bundle.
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

/*
 * Activity class that displays photos in a view pager.
 */
public class Gallery96053 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it.
	 */
	static private MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	int startIndex = -1;
	/**
	 * Gates reading the "index_position" extra in onCreate; when false, the pager opens on its
	 * first page.
	 */
	private boolean hasStartIndex = false;

	/**
	 * Feature flags that gate menu entries; each action method checks its flag again, so an action
	 * stays off even if it is reached another way.
	 */
	private boolean wallpaperEnabled = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	private boolean shareEnabled = false;

	private boolean captionsEnabled = false;
	/**
	 * The caption visibility applied to every page. It starts from captionsEnabled and is replaced
	 * by the saved value when the activity is recreated.
	 */
	private boolean captionState = captionsEnabled;

	private PhotoHelper photoHelper = null;

	/**
	 * Reacts to every wallpaper change, but shows a toast only while a request from this activity
	 * is pending. It clears the flag afterwards, so each request gives at most one message.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Set to true just before a direct WallpaperManager.setStream call and reset on IOException;
	 * the receiver reads it and clears it.
	 */
	private boolean wallpaperSetPending = false;

	/**
	 * Copies the photo to the public pictures directory
	 *
	 * @param index          The position of the photo in the view pager
	 * @param systemPicture  Whether the copy is named as a wallpaper
	 * @return A Uri to the file
	 */
	private Uri exportPhoto(int index, boolean systemPicture) {

		// getPhotoPath yields an empty string for an out-of-range position or an empty array
		// entry, and then this method returns null.
		String src = getPhotoPath(index);
		if (src != "") {
			Uri uriSource = Uri.parse(src);
			if (uriSource != null) {
				File dir = null;
				Uri dst = null;
				// The last segment of the asset path is the bare file name, e.g. "sub/x.png" gives
				// "x.png".
				String filename = uriSource.getLastPathSegment();
				// The extension keeps its leading dot, e.g. ".png", so it can be appended straight
				// to a new base name.
				String extension = filename.substring(filename.lastIndexOf("."));
				// A wallpaper copy keeps the photo's extension but takes the base name
				// "wallpaper", e.g. "x.png" becomes "wallpaper.png" before any numbering.
				if (systemPicture) {
					if (filename != null && !"".equals(filename)) {
						extension = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					} else {
						filename = "wallpaper";
						extension = ".jpg";
					}
				} else if (filename == null || "".equals(filename)) {
					filename = "image";
					extension = ".jpg";
				}
				// From FROYO on, the platform API gives the public pictures directory; older
				// releases build the same location by hand under the external storage root.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String uniqueUrl = "";

				uniqueUrl = dir.getAbsolutePath();
				if (uniqueUrl != null) {
					// Picks the first free name in the directory, so an earlier export is never
					// overwritten.
					uniqueUrl = uniqueFileUrl(uniqueUrl, filename, extension);
				}
				if (uniqueUrl != null) {
					dst = Uri.parse(uniqueUrl);
					File file = null;
					if (dst != null) {
						file = new File(dst.getPath());
					}
					if (file != null) {
						try {
							copyAssetToFile(getResources().getAssets().openFd(src), file);
							// Trigger a media scan so that the file shows in the gallery
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dst));
						} catch (IOException e1) {
							// Failed to create file
							e1.printStackTrace();
							// The partly written copy is removed, and null makes setPictureAs show
							// its failure toast.
							file.delete();
							return null;
						}
					}

					return dst;
				}
			}
		}
		return null;
	}

	/**
	 * Queries the media store for the content Uri and returns it.  Inserts
	 * the file into the media store if it is not present and the file exists.
	 *
	 * @param context context used to reach the content resolver
	 * @param file file to find the Uri of
	 * @return The Uri to the media file
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		String path = file.getAbsolutePath();
		String[] projection = {MediaStore.Images.Media._ID,};

		// Match on the file path
		String selection = MediaStore.Images.Media.DATA + "=?";
		// The path is passed as a bound argument and matched exactly against the media store's
		// DATA column.
		String[] selectionArgs = new String[]{path};

		// Query for the ID of the media matching the file path
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection + " ", selectionArgs, null);
		try {
			// When several rows match, the first row's ID is used.
			if (cursor != null && cursor.moveToFirst()) {
				// We found the ID.
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				// The content Uri is the images collection Uri with the numeric ID appended as one
				// more path segment.
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			} else if (file.exists()) {
				// We have to insert it.
				ContentValues values = new ContentValues();
				// The file is inserted only when it exists on disk, and only its path is given;
				// any other columns are left to the media store.
				values.put(MediaStore.Images.Media.DATA, path);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		} finally {
			// The cursor is closed on every exit, including both early returns.
			if (cursor != null) {
				cursor.close();
			}
		}

		// Null when the media store has no matching row and the file is absent; setPictureAs then
		// does nothing further.
		return null;
	}

	private static String uniqueFileUrl(String dir, String filename, String extension) {
		String newFileName = filename + extension;
		File file = new File(dir, newFileName);
		for (int i = 1; file.exists(); i++) {
			newFileName = filename + i + extension;
			file = new File(dir, newFileName);
		}
		return "file://" + dir + File.separator + newFileName;
	}

	private int permissionRequestCode;

	private void checkStoragePermission() {
		// This value must match the literal 2 checked in onRequestPermissionsResult, where the
		// flow resumes after the user answers.
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system asks for it; otherwise the
			// permission prompt is shown straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener, so only the positive button
						// goes on to the request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery96053.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			// With the permission already held, the wallpaper flow runs at once on the page
			// currently shown.
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the button constant they
	 * receive.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create()
				.show();
	}

	private void updateFragment(int index, boolean showCaptions, boolean showAnimation) {
		// The bounds check lets onPageScrolled pass position + 1 on the last page without failing.
		if (index >= 0 && index < pagerAdapter.getCount()) {
			// instantiateItem returns the adapter's existing fragment for this position, or
			// creates and records one.
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
			if (fragment != null) {
				fragment.setCaptionVisible(showCaptions, showAnimation);
			}
		}
	}

	/*
	 * Copies an asset to a file, closing both streams afterwards
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(descriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The failure is rethrown so exportPhoto can delete the partial file and return null.
			throw e;
		} finally {
			// Both streams are closed whether or not the copy succeeded, and a failure while
			// closing is rethrown as well.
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

// Currently only used for the "Share" option.
	private Intent buildShareIntent(int position) {

		// Returns null when sharing is off, when the position has no photo, or when any step of
		// the copy fails.
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			String src = getPhotoPath(position);
			if (src != "") {
				// Get the extension
				String extension = src.substring(src.lastIndexOf("."));
				// A millisecond timestamp plus the asset's extension, e.g. 12345 + ".png", gives
				// each copy a distinct name in the app's private files directory.
				String fileName = System.currentTimeMillis() + extension;
				File file = new File(getFilesDir(), fileName);

				// Read data from Assets and write to file
				InputStream stream = null;
				FileOutputStream fos = null;
				try {
					stream = getAssets().open(src);
					byte[] buffer = new byte[1024];
					fos = new FileOutputStream(file);
					int chunk = 0;
					// Copies up to 1024 bytes per pass and stops once read returns 0 or -1.
					while ((chunk = stream.read(buffer, 0, 1024))>0) {
						fos.write(buffer, 0, chunk);
					}
					// Both streams are closed explicitly before the Uri is built, so the copy is
					// complete before another app reads it; the finally block closes them again
					// quietly.
					fos.close();
					stream.close();

					Context context = getApplicationContext();
					// The authority is the package name plus ".provider", so it must match the
					// authority under which the app declares its file provider.
					Uri photoUri = FileProviderWrapper.getUriForFile(context, getPackageName() + ".provider", file);

					// Lets the app chosen by the user read the provider Uri without holding
					// storage permission.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
				}catch(Exception e){
					// Any failure yields null, and the caller then starts nothing.
					return null;
				} finally {
					PhotoHelper.closeQuietly(stream);
					PhotoHelper.closeQuietly(fos);
				}
				return shareIntent;
			}
		}
		return null;
	}

	private Intent createShareChooser(int index) {
		Intent result = null;
		if (shareEnabled) {
			Intent shareIntent = buildShareIntent(index);
			if (shareIntent != null) {
				// The chooser lets the user pick the target app under the share_using title.
				result = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return result;
	}

	private String getPhotoPath(int position) {
		String result = "";
		// Each call reads the photo array from resources again, so this list and the adapter's
		// list cannot drift apart.
		String[] photos = getResources().getStringArray(R.array.Gallery96053_photo_files);

		if ((position >= 0) && (position < photos.length)) {
			if (!"".equals(photos[position])) {
				// Uses the same folder prefix as PhotoPagerAdapter.getItem, so the file that is
				// shared or exported is the one shown; e.g. "a.jpg" becomes
				// "Gallery96053/gallery_14/a.jpg".
				result = "Gallery96053/gallery_14/"+photos[position];
			}
		}
		return result;
	}

	/*
	 * Tries to set the active photo as the system wallpaper
	 */
	private void setAsWallpaper(int index) {

		// On Gingerbread and later, or when CompatHelper.isSetAsSupported() holds, the photo
		// goes through the "set picture as" chooser. Otherwise the asset is streamed straight into
		// WallpaperManager.
		if (wallpaperEnabled) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
				setPictureAs(index);
			} else {
				String src = getPhotoPath(index);
				if (src != "") {
					try {
						// Set before setStream, because the wallpaper-changed broadcast that this
						// triggers is only acknowledged while the flag is true.
						wallpaperSetPending = true;
						InputStream is = getResources().getAssets().open(src);
						WallpaperManager wpmgr = WallpaperManager.getInstance(this);
						try {
							// The stream is closed in the finally block whether or not setStream
							// succeeds.
							wpmgr.setStream(is);
						} finally {
							PhotoHelper.closeQuietly(is);
						}
						String analyticsLabel = src;
						getActivityTitleForAnalytics();
						// Logs the event twice, once with the asset path as its label and once
						// without a label.
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", analyticsLabel);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

					} catch (IOException e) {
						// Failed to set wallpaper
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void setPictureAs(int index) {

		if (wallpaperEnabled) {
			String src = getPhotoPath(index);
			if (src != "") {
				// Copy the photo out of the assets and register it with the MediaStore.
				Uri uri = exportPhoto(index, wallpaperEnabled);
				if (uri == null) {
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
				}
				// The file Uri is exchanged for a media-store content Uri, which is what the
				// chooser is given.
				Uri mediaUri = findOrInsertMediaUri(this, new File(uri.getPath()));
				if (mediaUri != null) {

					Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					attachIntent.setDataAndType(mediaUri, "image/*");
					// The MIME type is also put in a "mimeType" extra, for receivers that read the
					// type from there instead of from the intent type.
					attachIntent.putExtra("mimeType", "image/*");
					// Lets the app the user chooses read and write the media item.
					attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
					// NEW_TASK starts the chooser in a task of its own.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					String analyticsLabel = src;
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", analyticsLabel);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
					try {
						// Throws ActivityNotFoundException when no installed app can handle the
						// chooser's intent; the fallbacks below cover that case.
						startActivity(chooser);

					} catch (ActivityNotFoundException noAppEx) {

						// A fallback from CompatHelper is preferred; otherwise the asset is
						// streamed straight into WallpaperManager, as setAsWallpaper does on older
						// releases.
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						} else {
							// Couldn't start the picture setting activity so try and set the wallpaper directly
							try {
								if (src != "") {
									try {
										// The same pending-flag protocol as in setAsWallpaper: set
										// before setStream and reset with a failure toast on
										// IOException.
										wallpaperSetPending = true;
										InputStream is = getResources().getAssets().open(src);
										WallpaperManager wpmgr = WallpaperManager.getInstance(this);
										try {
											wpmgr.setStream(is);
										} finally {
											PhotoHelper.closeQuietly(is);
										}
										String analyticsLabel2 = src;
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", analyticsLabel2);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

									} catch (IOException e2) {
										// Failed to set wallpaper
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException fallBackNoAppEx) {
								// Something else went wrong. Do nothing.
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery96053_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts, with or without a
		// background image; any other style passes through unchanged.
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

		setToolbarTitle(R.string.Gallery96053_activity_title);

		// Restore saved instance state
		if (savedInstanceState != null) {
			// When the saved bundle lacks the key, captions default to visible.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionState = captionsEnabled;
		}

		photoHelper = PhotoHelper.getInstance(this);

		// Register wallpaper receiver here as we need to check for success
		// before showing the result as it can be cancelled before applying it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		// Setup the view pager
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);


		// 16 dp converted to pixels for the current screen; at a density of 2.0 the margin is 32
		// px.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());

		viewPager.setPageMargin(margin);
		viewPager.setAdapter(pagerAdapter);
		// The activity receives page events, and its handlers keep caption visibility in step as
		// pages scroll into view.
		viewPager.setOnPageChangeListener(this);
		// Set the initial position of the pager
		if (hasStartIndex) {
			int position = -1;
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				// -1 marks a missing extra, and the pager then stays on its first page.
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				viewPager.setCurrentItem(position, false);
			}
		}

		// The ad is placed into the LinearLayout contentAdLayout, which the photo_main layout must
		// provide.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the ad load from onCreate into the same container.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			// The group ID, not the item ID, identifies the action: 1 is wallpaper and 3 is share,
			// and both use item ID 0. onContextItemSelected dispatches on these groups.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = viewPager.getCurrentItem();
		if (index !=  -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						// Wallpaper from the context menu goes through the same permission check
						// as the options menu entry.
						checkStoragePermission();
					}
					return true;
				case 2:
					// Group 2 is consumed and does nothing.
					return true;
				case 3:
					if (shareEnabled) {
						Intent chooser =  createShareChooser(index);
						if (chooser != null) {
							startActivity(chooser);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Entries for disabled features are removed from the inflated menu rather than hidden.
			if (captionsEnabled == false) {
				menu.removeItem(R.id.captions);
			}
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			// The share item is added in code under R.id.share, so onOptionsItemSelected handles
			// it through the same case.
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
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
				Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
				if (shareChooser != null) {
					startActivity(shareChooser);
				}
				result = true;
				break;
			case R.id.captions:
				// Flips the shared state; the page in view changes with animation and the other
				// live pages change without it.
				captionState = !captionState;
				int index = viewPager.getCurrentItem();
				updateFragment(index, captionState, true);
				// Update any fragments cached by the pager adapter too
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment cached = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null) {
						cached = ref.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
					if (i != index && fragment != null) {
						fragment.setCaptionVisible(captionState, false);
					}
				}
				result = true;
				break;
			case R.id.set_as_wallpaper:
				checkStoragePermission();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2, the storage request, is handled here; other codes go to the
		// superclass.
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Only one permission is requested, so the first result decides; on denial nothing
		// happens.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is needed for the whole lifetime
		// of the activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * Saves the current state of the activity to return to it later.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
			// read back.
			savedInstanceState.putBoolean("CaptionState", captionState);
		}
	}

	/*
	 * Restores the activity to its state before shutting down.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Read before the superclass restores the rest of the state, with the same default of
			// true as onCreate.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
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
	protected void setContentView() {
		// The layout must provide R.id.pager as a PhotoViewPager, because onCreate casts the view
		// it finds to that type.
		setContentView(R.layout.photo_main);
	}


	@Override
	public void onPageScrollStateChanged(int state) {
		// Unused
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Both the page leaving and the page arriving are visible during a drag, so both get the
		// current caption state without animation.
		updateFragment(position, captionState, false);
		updateFragment(position + 1, captionState, false);
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.activeView = null;
		// The newly selected page gets the shared caption state without animation.
		updateFragment(position, captionState, false);
	}

	/**
	 * Pages are built on demand from resource arrays. Destroyed pages may have their fragment
	 * state saved by the base class instead of being kept in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps each page position to a weak reference to its fragment, so the map does not keep
		 * destroyed pages alive.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs
				= new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// The reference is cleared rather than removed, so the captions loop finds an empty
			// reference and skips that page.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount() {
			// The page count is the length of the photo array, which also limits the indexes
			// passed to getItem.
			String[] photos = getResources().getStringArray(
					R.array.Gallery96053_photo_files);

			return photos.length;
		}

		@Override
		public Fragment getItem(int index) {


			PhotoViewerFragment fragment = null;
			Resources res = getResources();
			if (res != null) {
				String[] photos = res.getStringArray(R.array.Gallery96053_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery96053_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery96053_photo_captions);
				if ((photos != null) && (titles != null) && (captions != null)) {
					// The three arrays are indexed by the same position, so the titles and
					// captions arrays must be at least as long as the photos array.
					fragment = PhotoViewerFragment.newInstance("Gallery96053/gallery_14/"+photos[index], titles[index], captions[index], captionState, photoHelper);
				}
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				// Any older reference for this position is cleared and then replaced by one to the
				// fragment now in use.
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}

	}

}
