/*
 * Shows a swipeable gallery of bundled asset photos, one page per entry in the photo files array,
 * with toggled captions and optional share and set-as-wallpaper actions. The pager and
 * PhotoPagerAdapter build PhotoViewerFragment pages, and page events plus the caption toggle push
 * the shared captionsShown state into them through updateFragment. Sharing copies the asset into
 * internal storage and sends it through a file provider URI. Setting a wallpaper first obtains
 * storage permission, then either exports the asset to the public pictures folder and offers an
 * ATTACH_DATA chooser, or streams it straight into WallpaperManager. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy reports success through the
 * wallpaperSetPending flag.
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

public class Gallery97183 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * keyed by "material" can be navigated to.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	PhotoViewPager pager;
	PhotoPagerAdapter adapter;

	int pendingPosition = -1;
	private boolean hasInitialIndex = false;

	/**
	 * Feature switches read by the context menu, the options menu and the share and wallpaper
	 * paths; each path returns early or hides its item while its switch is false.
	 */
	private boolean wallpaperAllowed = false;
	private boolean shareAllowed = false;
	private boolean captionsAvailable = false;
	/**
	 * Created once with the activity so the same instance can be registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or when the
	 * wallpaper-changed broadcast arrives, so only changes made from here produce the success
	 * toast.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Single source of truth for caption visibility; every page is synced to it, and it survives
	 * recreation through the "CaptionState" bundle key.
	 */
	private boolean captionsShown = captionsAvailable;
	private PhotoHelper photoHelper = null;

	@Override
	protected int getDetailOverridesResId() {
		// Maps the two unpinned detail styles to their pinned counterparts (with and without a
		// background image) and returns any other style unchanged, so this screen always uses a
		// pinned variant of whatever the base class picked.
		int newTheme = super.getDetailOverridesResId();

		if ((newTheme ==  net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedWithBackgroundImage) ||
		 	(newTheme ==  net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedNoImage) ) {
			if (newTheme == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedWithBackgroundImage)
				newTheme = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedWithBackgroundImage;
			else if (newTheme == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedNoImage)
				newTheme = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedNoImage;
		}
			return newTheme;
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
	protected boolean getHandleCustomWindowColor()  {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	private Uri exportPhoto(int position, boolean exportIsWallpaper) {
		String asset = getPhotoAssetPath(position);
		Uri newURI = null;

		// The do/while(false) block acts as an early-exit scope: each continue jumps to the false
		// condition and leaves the loop, so newURI is returned as null.
		do {
			if (asset == "")
				continue;

			Uri assetURI = Uri.parse(asset);
			if (assetURI == null)
				continue;

			// Invent a name for the file
			String fileName = assetURI.getLastPathSegment();
			String extension = fileName.substring(fileName.lastIndexOf("."));

			if (exportIsWallpaper) {
				if ((fileName == null) || ("".equals(fileName))) {
					extension = ".jpg";
					fileName = "wallpaper";
				} else {
					extension = fileName.substring(fileName.lastIndexOf("."));
					fileName = "wallpaper";
				}
			} else {
				if ((fileName == null) || ("".equals(fileName))) {
					extension = ".jpg";
					fileName = "image";
				}
			}

			File photoDir = null;
			// Chooses the public Pictures directory through the API available on this release;
			// both branches resolve to the same subfolder under external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				photoDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
			} else {
				photoDir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "Pictures"
						+ File.separator + "Himpunan Doa Amalan");
			}
			// The folder is created on first export; mkdirs' result is not checked, and a failed
			// copy later surfaces as an IOException.
			if (!photoDir.exists()) {
				photoDir.mkdirs();
			}

			String path = photoDir.getAbsolutePath();
			String url = null;
			if (path != null) {
				url = uniqueFileUri(path, fileName, extension);
			}
			File wallpaperFile = null;
			if (url != null) {
				newURI = Uri.parse(url);
				if (newURI != null) {
					wallpaperFile = new File(newURI.getPath());
				}
			}

			if (wallpaperFile != null) {
				// Copy the wallpaper asset file
				AssetFileDescriptor wallpaperFd = null;
				try {
					// Opens the asset by its relative asset path, not by the parsed URI, since the
					// URI was only used to derive the file name.
					wallpaperFd = getResources().getAssets().openFd(asset);
					copyAssetToFile(wallpaperFd, wallpaperFile);
					// Asks the media scanner to index the new file so it appears in galleries and
					// can later be found by findOrInsertMediaUri.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newURI));
				} catch (IOException e) {
					// Failed to get wallpaper
					e.printStackTrace();
					// Clearing the URI makes the caller see the export as failed even though the
					// file may have been partly written.
					newURI = null;
				}
			} else {
				// Failed to get valid location to save file
			}
		} while (false);

		return newURI;
	}

	/**
	 * Get the uri of the image by default directory and filename
	 *
	 * @param context The context to provide access to ContextResolver
	 * @param file The file to obtain a uri for
	 * @return Uri of image file, null if no image found
	 */
	private static Uri findOrInsertMediaUri(Context context, File file) {
		// Looks up the MediaStore image row whose DATA column equals the file's absolute path and
		// returns its content URI built from the row id. If no row matches but the file exists, a
		// new row holding only the path is inserted and its URI returned; otherwise the result is
		// null.
		String path = file.getAbsolutePath();
		Uri uri = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { path }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (file.exists()) {
			// Inserting with just the DATA path registers the file immediately instead of waiting
			// for the scanner broadcast sent after export.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			uri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		// The cursor is closed on both the found and not-found paths before returning.
		if (cursor != null)
			cursor.close();
		return uri;
	}

	/**
	 * Find a unique filename
	 * For example, if "filename.png" already exists it will try to return "filename1.png",
	 * and then "filename2.png", etc.
	 * @param path The path to save the file
	 * @param filename	The filename without extension
	 * @param extension	The dotted extension
	 * @return A filename that is not already taken
	 */
	private static String uniqueFileUri(String path, String filename, String extension) {
		// Probes the plain name first, then appends an increasing counter: with "wallpaper.jpg"
		// and "wallpaper1.jpg" present, the loop tries i=1 and i=2 and settles on
		// "wallpaper2.jpg".
		String result = filename + extension;
		File file = new File(path, result);
		int i = 0;
		while (file.exists()) {
			i++;
			result = filename + i + extension;
			file = new File(path, result);
		}
		result = "file://" + path + File.separator + result;
		return result;
	}

	/**
	 * Request code shared by the permission request and onRequestPermissionsResult; both must use
	 * the same value for the grant to trigger the wallpaper action.
	 */
	private static final int REQUEST_SAVE_TO_WALLPAPER = 2;
	private int permissionRequestCode;

	private void requestStoragePermission() {
		// Stored in a field so the anonymous rationale dialog listener can pass the same code when
		// it requests the permission.
		permissionRequestCode = REQUEST_SAVE_TO_WALLPAPER;
		// When write access is already granted the wallpaper is set at once; otherwise the action
		// resumes in onRequestPermissionsResult after the user answers.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionRationale(getString(net.mivorio.dev24266.app205691.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery97183.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// No action is necessary
										break;
								}
							}
						});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_SAVE_TO_WALLPAPER);
			}
		} else {
			// Always acts on the page showing at the moment, so the item selected is whatever the
			// pager currently displays.
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Only a grant for the first requested permission resumes the wallpaper action; a
			// denial or a cancelled request (empty results) does nothing.
			case REQUEST_SAVE_TO_WALLPAPER: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsWallpaper(pager.getCurrentItem());
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(net.mivorio.dev24266.app205691.R.string.Gallery97183_activity_title);

		// After recreation the saved toggle wins, defaulting to true if the key is absent; on a
		// fresh start the captions follow captionsAvailable.
		captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;

		photoHelper = PhotoHelper.getInstance(this);

		// Listen to see when a wallpaper changed takes affect
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, filter);

		// Set up the photo pager
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(net.mivorio.dev24266.app205691.R.id.pager);

		// Converts a 16dp gap between pages into pixels for the current screen density.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        // Jumps to the page given by the "index_position" extra without animation; a missing extra
        // or -1 leaves the pager on its first page.
        if (hasInitialIndex) {
    		Bundle extras = getIntent().getExtras();
    		int index = -1;
    		if (extras != null)
    			index = extras.getInt("index_position", -1);
    		if (index != -1)
        		pager.setCurrentItem(index, false);
        }
        // Fills the content ad container; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(net.mivorio.dev24266.app205691.R.string.photo_context_menu_title);

		// Menu group ids mark the action: 1 sets a wallpaper and 3 shares, which
		// onContextItemSelected dispatches on instead of item ids.
		if (wallpaperAllowed) {
			menu.add(1, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_wallpaper);
		}
		if (shareAllowed) {
			menu.add(3, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both actions apply to the page currently shown; -1 is passed on to the base class
		// unhandled.
		int position = pager.getCurrentItem();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group 2 is consumed with no action, and any other group falls through to the base class.
		switch (item.getGroupId()) {
			case 1:
				if (wallpaperAllowed) {
					requestStoragePermission();
				}
				return true;

			case 2:
				return true;

			case 3:
				if (shareAllowed) {
					Intent chooser = createShareChooser(position);
					if (chooser != null) {
						startActivity(chooser);
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Copies the asset into the app's internal files directory and wraps it in an ACTION_SEND
	 * intent with a read grant on a file provider URI. Returns null if sharing is off, the asset
	 * path is empty, or any step throws.
	 */
	private Intent createShareIntent(final int position) {
		if (!shareAllowed)
			return null;

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");

		String asset = getPhotoAssetPath(position);
		if (asset == "")
			return null;

		// Figure out the correct file extension and suffix
		String extension = asset.substring(asset.lastIndexOf("."));
		// A millisecond timestamp makes each shared copy a new file, e.g. "a.png" shared at time
		// 123456 becomes "123456.png"; earlier copies are left in place.
		String fileName = System.currentTimeMillis() + extension;

		// Copy asset to file on internal storage to be shared
		File shareFile = new File(getFilesDir(), fileName);
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {

			// Streams in 1024-byte chunks; the loop stops on the first read that returns zero or
			// less.
			inputStream = getAssets().open(asset);
			byte[] buffer = new byte[1024];
			outputStream = new FileOutputStream(shareFile);
			int readBytes;

			while ((readBytes = inputStream.read(buffer, 0, buffer.length)) > 0) {
				outputStream.write(buffer, 0, readBytes);
			}
			outputStream.close();
			inputStream.close();

			// Get sharing URI
			Uri shareURI = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);

			// Create the Intent with the type and URI
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The receiving app reads the file through this content URI, which is only reachable
			// with the read permission flag added above.
			share.putExtra(Intent.EXTRA_STREAM, shareURI);

		} catch (Exception e) {
			// On any failure both streams are closed quietly and the caller gets null, so nothing
			// is shared.
			PhotoHelper.closeQuietly(outputStream);
			PhotoHelper.closeQuietly(inputStream);
			return null;
		}
		return share;
	}

	private Intent createShareChooser(int position) {
		if (!shareAllowed)
			return null;

		Intent shareIntent = createShareIntent(position);
		if (shareIntent == null)
			return null;

		return Intent.createChooser(shareIntent, getString(net.mivorio.dev24266.app205691.R.string.share_using));
	}

	/**
	 * Maps a page index to its asset path under "Gallery97183/gallery_62/". An out-of-range index
	 * or an empty array entry yields "", which the share and wallpaper paths treat as nothing to
	 * act on.
	 */
	private String getPhotoAssetPath(int position) {
		String asset = "";
        String[] photos = getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97183_photo_files);
        if ((position >= 0) && (position < photos.length)) {
        	if (!"".equals(photos[position])) {
        		asset = "Gallery97183/gallery_62/" + photos[position];
        	}
        }
   		return asset;
	}

	private void setAsWallpaper(int position) {
		if (!wallpaperAllowed)
			return;

		// On API 9 and later the chooser route in setAsPicture is always taken. The direct
		// WallpaperManager code below runs only on older releases where
		// CompatHelper.isSetAsSupported returns false.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (CompatHelper.isSetAsSupported())) {
			setAsPicture(position);
			return;
		}

		// This direct path writes the asset stream into WallpaperManager and relies on the
		// wallpaper-changed broadcast for the success toast.
		String asset = getPhotoAssetPath(position);
		if (asset != "") {
			try {
				// Set before the write so the broadcast that follows a successful set finds the
				// flag and shows the toast.
				wallpaperSetPending = true;
				InputStream is = getResources().getAssets().open(asset);
				try {
					WallpaperManager.getInstance(this).setStream(is);
				} finally {
					is.close();
				}
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", asset);
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
				return;
			} catch (IOException e) {
			}

			wallpaperSetPending = false;
			Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		}
	}

	private void setAsPicture(int position) {
		if (!wallpaperAllowed)
			return;

		// Runs export, then MediaStore lookup, then chooser; a null result at either of the first
		// two steps quietly ends the action.
		String asset = getPhotoAssetPath(position);
		if (asset != "") {
			Intent intent, chooser;

			// Copy wallpaper asset to file on external storage

			Uri newURI = exportPhoto(position, wallpaperAllowed);
			if (newURI == null)
				return;

			// Get corresponding media uri
			newURI = findOrInsertMediaUri(this, new File(newURI.getPath()));
			// A null media URI ends the action without any message to the user.
			if (newURI == null) {
				// Media is currently not accessible from newly-generated URI
			} else {

				/**
				 * Try the android standard way using Intent.ATTACH_DATA with the data uri.
				 * If the system supports it, it will allow the user to decide how they want the image used.
				 * If there are no apps capable of handling this action, set-wallpaper will be attempted.
				 * */

				intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(newURI, "image/*");
				intent.putExtra("mimeType", "image/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				chooser = Intent.createChooser(intent, getString(net.mivorio.dev24266.app205691.R.string.set_as_chooser_title));
				// NEW_TASK makes the chooser start in its own task, separate from this activity's
				// back stack.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo", "Set picture as", asset);
				AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

				try {
					// Is there an app that can handle this?
					startActivity(chooser);
					return;
				} catch (ActivityNotFoundException ex) {
					// Try wallpaper

					if (CompatHelper.hasWallpaperFallback()) {
						// If a fallback is available it handles the action and the direct
						// WallpaperManager write below is skipped.
						CompatHelper.showWallpaperFallback(this);
						return;
					}
					try {
						if (asset != "") {
							try {
								// Same direct wallpaper write as in setAsWallpaper, used only when
								// no app handles ATTACH_DATA and no fallback exists.
								wallpaperSetPending = true;
								InputStream is = getResources().getAssets().open(asset);
								try {
									WallpaperManager.getInstance(this).setStream(is);
								} finally {
									is.close();
								}
								getActivityTitleForAnalytics();
								AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", asset);
								AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
							} catch (IOException e) {
								wallpaperSetPending = false;
								Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					} catch (NullPointerException e) {
						// Ignored
					}
				}
			}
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(net.mivorio.dev24266.app205691.R.string.Gallery97183_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected void setContentView() {
		setContentView(net.mivorio.dev24266.app205691.R.layout.photo_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(net.mivorio.dev24266.app205691.R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items for features that are switched off are removed from the inflated menu rather
			// than hidden.
			if (!captionsAvailable) {
				menu.removeItem(net.mivorio.dev24266.app205691.R.id.captions);
			}
			if (!wallpaperAllowed) {
				menu.removeItem(net.mivorio.dev24266.app205691.R.id.set_as_wallpaper);
			}

		}

		// The share item is added in code, not from the menu resource, and always shown as an
		// action with the share icon.
		if (shareAllowed) {
			MenuItem shareItem = menu.add(0, net.mivorio.dev24266.app205691.R.id.share, 0, net.mivorio.dev24266.app205691.R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(net.mivorio.dev24266.app205691.R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case net.mivorio.dev24266.app205691.R.id.set_as_wallpaper:
				requestStoragePermission();
				return true;
			case net.mivorio.dev24266.app205691.R.id.share:
				Intent intent = createShareChooser(pager.getCurrentItem());
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			case net.mivorio.dev24266.app205691.R.id.captions:
				// The current page fades its caption with animation; other cached pages switch
				// instantly below, and pages built later take captionsShown in getItem.
				captionsShown = !captionsShown;
				int currentPage = pager.getCurrentItem();
				updateFragment(currentPage, captionsShown, true);

				// Hide the captions for any other pages that are already visible
				for (int i = 0; i < adapter.getCount(); i++) {

					Fragment cached = null;
					// Only fragments still held weakly by the adapter are updated; cleared or
					// collected ones are skipped and will read captionsShown when rebuilt.
					WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
					if (ref != null)
						cached = ref.get();
					PhotoViewerFragment fragment = (PhotoViewerFragment) cached;

					// Skip the current page because it is already showing the new state
					if ((i != currentPage) && (fragment != null))
						fragment.setCaptionVisible(captionsShown, false);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under the same key that onCreate and onRestoreInstanceState read back.
		if (outState != null)
			outState.putBoolean("CaptionState", captionsShown);
	}


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restored before the base call so any page work done during restore sees the saved
		// caption state.
		if (savedInstanceState != null)
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate; without it the receiver would leak with the
		// destroyed activity.
		unregisterReceiver(wallpaperReceiver);
	}

	final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Wallpaper changes from other sources arrive here too, but only shows the toast while
			// a set from this screen is pending, then clears the flag.
			if (wallpaperSetPending) {
				Toast.makeText(context, net.mivorio.dev24266.app205691.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}

	private void showPermissionRationale(String message,
										  final DialogInterface.OnClickListener listener) {
		// The same listener handles both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create()
				.show();
	}

	private static void copyAssetToFile(AssetFileDescriptor src, File dest)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Copies in 8192-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed even when the copy fails; an IOException from closing is
			// rethrown and replaces any earlier one.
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

	@Override
    public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Clears pager.activeView and reapplies the current caption state to this position without
	 * animation.
	 */
	@Override
	public void onPageSelected(int position) {
        // Reset the active page
        pager.activeView = null;
        // Show appropriate state
        updateFragment(position, captionsShown, false);
	}


	/**
	 * Called repeatedly during a swipe, so it syncs both the page being left and the one coming
	 * in; for the last page position + 1 is out of range and updateFragment ignores it.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Show appropriate state for position and transition to it
		updateFragment(position, captionsShown, false);
        // Show appropriate state for the next position and transition to it
		updateFragment(position + 1, captionsShown, false);
	}


    private void updateFragment(int position, boolean showCaption, boolean animate) {
        // Guards against indexes outside 0 to getCount() - 1, including the position + 1 passed
        // from onPageScrolled.
        if ((position < 0) || (position >= adapter.getCount()))
            return;
		// Setup the Photo View with the appropriate options and show/hide titles
		PhotoViewerFragment fragment = (PhotoViewerFragment)adapter.instantiateItem(pager, position);
		// instantiateItem returns the existing fragment for this position or builds one through
		// getItem, so the caption state is applied either way.
		if (fragment != null) {
			fragment.setCaptionVisible(showCaption, animate);
		}
    }

	/**
	 * Serves one PhotoViewerFragment per photo and keeps weak references to live pages so the
	 * caption toggle can reach them without keeping destroyed pages alive.
	 */
	public  final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		// Hold weak references to instantiated fragments, cleared when destroyed
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		/**
		 * Fragments are managed through the given manager, which restores page state on
		 * recreation.
		 */
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clears the referent but leaves the map entry, which the caption loop then treats as
			// no fragment.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
				ref.clear();
		}

		@Override
		public int getCount() {
			// The page count is read from the resource array on every call, so it always equals
			// the number of photo file entries.
			return getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97183_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();
			
			// Get the array of photo titles once
			String[] photos = null;
			String[] photoTitles = null;
			String[] photoCaptions = null;
			// The titles and captions arrays are indexed by the same position as the files array,
			// so each must have at least getCount() entries.
			if ((resources != null)
				&& ((photos = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97183_photo_files)) != null)
				&& ((photoTitles = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97183_photo_titles)) != null)
				&& ((photoCaptions = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97183_photo_captions)) != null)) {

				// New pages start with the current caption state, so pages built after a toggle
				// already match it.
				fragment = PhotoViewerFragment.newInstance("Gallery97183/gallery_62/" + photos[position], photoTitles[position], photoCaptions[position], captionsShown, photoHelper);
			}
			return fragment;
		}

        @Override
        public Object instantiateItem (ViewGroup container, int position) {
            // Replaces any earlier reference for this position with the fragment now in use, so
            // the map tracks the current instance.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null)
                    ref.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }

    }

}
