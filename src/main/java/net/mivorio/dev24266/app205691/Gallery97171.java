/*
 * Shows a swipeable gallery of photos bundled in the app's assets, one PhotoViewerFragment per
 * page, with optional caption toggling, sharing and set-as-wallpaper actions from the options and
 * context menus. PhotoPagerAdapter builds each page from three parallel string-array resources and
 * keeps weak references to the pages it has created, so a caption toggle can reach pages that are
 * already built. The shared captionState flag is saved across recreation and pushed to pages on
 * scroll, page selection and menu toggle. Setting a wallpaper first asks for external storage
 * write permission. It then either copies the photo into the public Pictures folder and offers it
 * through an ACTION_ATTACH_DATA chooser, or streams the asset straight to WallpaperManager, with a
 * broadcast receiver confirming success. Sharing copies the asset into the app's private files
 * directory and hands it out through a file provider Uri.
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

public class Gallery97171 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	int startIndex = -1;
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * When true, onCreate opens the pager at the "index_position" intent extra; a missing extra or
	 * -1 leaves the pager on its first page.
	 */
	private boolean useIntentIndex = false;
	/**
	 * wallpaperEnabled and shareEnabled both hide menu entries and are checked again inside the
	 * action methods, so an action reached by another path still does nothing while its flag is
	 * false.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;

	private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct WallpaperManager write and cleared on IOException or when the
	 * receiver sees the change, so the success toast appears only for changes this activity
	 * started.
	 */
	private boolean wallpaperSetPending = false;
	/**
	 * Only a starting value; onCreate overwrites it from the saved state or from captionsEnabled.
	 */
	private boolean captionState = captionsEnabled;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set to 2 before each request; onRequestPermissionsResult matches on that same value.
     */
    private int storagePermissionRequestCode;
	private PhotoHelper photoHelper = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Gallery97171_activity_title);

		// On recreation the saved value wins, defaulting to true if the key is missing; a fresh
		// start uses captionsEnabled. This must run before the adapter exists, because getItem
		// passes captionState to each new page.
		captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

		photoHelper = PhotoHelper.getInstance(this);

		// Permanently register a broadcast receiver for the ACTION_WALLPAPER_CHANGED
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Stays registered for the activity's lifetime and is unregistered in onDestroy; the two
		// calls must stay paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		this.registerReceiver(wallpaperSetReceiver, intentFilter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		
		pager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16dp to pixels for the current screen, e.g. 32px at a density of 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

		pager.setAdapter(pagerAdapter);
		// The activity itself receives the scroll callbacks that keep caption visibility in sync
		// across pages.
		pager.setOnPageChangeListener(this);
		
		if (useIntentIndex) {
			Bundle extras = getIntent().getExtras();
			int selectedPhoto = extras != null ? extras.getInt("index_position", -1) : -1;
			if (selectedPhoto != -1) {
				// Jumps straight to the page, without a scroll animation.
				pager.setCurrentItem(selectedPhoto, false);
			}
		}
                
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the content ad load from onCreate when the base class signals a delayed load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
    public void onStart() {
        super.onStart();
    }
    
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected int getDetailOverridesResId() {
		// Only the two unpinned detail styles are swapped for their pinned versions; any other
		// style id passes through unchanged.
		int result = super.getDetailOverridesResId();
		// Map the unpinned detail styles to their pinned counterparts
		if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			result = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			result = R.style.DetailOverrides_PinnedNoImage;
		}
		return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Photo";
	}	

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97171_activity_title);
	}	
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled) {
			// Items are told apart by group id (1 wallpaper, 3 share), since every item uses item
			// id 0; onContextItemSelected dispatches on these same group numbers.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int photoItemIndex = pager.getCurrentItem();
		// Only when a page index is available are the groups handled here; otherwise the base
		// class decides.
		if (photoItemIndex != -1) {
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
						Intent shareIntent = createShareChooser(photoItemIndex);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					// Unknown groups fall through to the base class so its own context items keep
					// working.
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// Items for disabled features are removed from the inflated menu, while the share item
			// is added in code only when sharing is enabled.
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
				MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.captions:
				// The current page animates its change, and other cached pages switch instantly,
				// so a page swiped to later is already in the new state.
				captionState = !captionState;
				int index = pager.getCurrentItem();
				updatePageCaptions(index, captionState, true);
				// Each position is checked, but only pages still reachable through the weak cache
				// are updated; a page built later gets captionState through getItem.
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					// Only update pages that are currently cached by the adapter
					Fragment cached = null;
					WeakReference<Fragment> ref = pagerAdapter.mFragmentCache.get(i);
					if (ref != null) {
						cached = ref.get();
					}
					PhotoViewerFragment page = (PhotoViewerFragment) cached;
					if (i != index && page != null) {
						page.setCaptionVisible(captionState, false);
					}
				}

				break;

			case R.id.set_as_wallpaper:
				requestStoragePermissionAndSetWallpaper();
				break;

			case R.id.share:
				Intent shareIntent = createShareChooser(pager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;

			default:
				// Items not handled here go to the base class, whose result is returned instead of
				// true.
				return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}


	/**
	 * Creates an implicit Intent that starts the "Share Photo" chooser (the activity picker that allows the user to select the application to use when sharing the current image).
	 * @param itemIndex The currently selected image
	 * @return The Intent to start, or null if not applicable (e.g. no image, or sharing is disabled)
	 */
	private Intent createShareChooser(int itemIndex) {

		// Sharing is only available when the share option is enabled.
		if (shareEnabled) {

			Intent shareIntent;
			// A null share intent means the copy failed, so no chooser is built and null is
			// returned.
			shareIntent = createShareIntent(itemIndex);
			Intent resultIntent = null;
			if (shareIntent != null) {
				resultIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}

			return resultIntent;
		}
		return null;
	}

	private void setAsWallpaper(int itemIndex) {
		if (wallpaperEnabled) {
			// From API 9 on, or when CompatHelper reports support, the photo goes through the
			// set-as chooser; only otherwise is the asset streamed straight to WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
				setAsPicture(itemIndex);
			} else {
				String photoAssetPath = getPhotoAssetPath(itemIndex);
				if (photoAssetPath != "") {
					try {
						// Marked pending before the write so that the ACTION_WALLPAPER_CHANGED
						// broadcast that follows shows the success toast.
						wallpaperSetPending = true;
						InputStream is = getResources().getAssets().open(photoAssetPath);
						try {
							WallpaperManager.getInstance(this).setStream(is);
						} finally {
							// The asset stream is closed even when setStream throws; the
							// IOException then reaches the catch below.
							is.close();
						}
						getActivityTitleForAnalytics();
						// Two events are sent, one labelled with the asset path and one with no
						// label.
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void requestStoragePermissionAndSetWallpaper() {
		storagePermissionRequestCode = 2;
		
		// If permission is already granted the wallpaper is set at once for the current page;
		// otherwise the request result resumes the flow in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				// The same listener handles both buttons, so only the positive button goes on to
				// the permission request and Cancel ends the flow.
				showPermissionRationale(message,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// User clicked OK button
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Show the permission request
								ActivityCompat.requestPermissions(Gallery97171.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										storagePermissionRequestCode);
							}
						}
					});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        2);
			}
		} else {
			setAsWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
			        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Uses the page that is current when the result arrives, which may differ from the
				// page shown when the request was made.
				setAsWallpaper(pager.getCurrentItem());

			}
			// A denied or cancelled request ends here without any message.
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void setAsPicture(int itemIndex) {

		if(wallpaperEnabled) {
			String photoAssetPath = getPhotoAssetPath(itemIndex);
			if (photoAssetPath != "") {
				Uri uri = copyPhotoToPictures(itemIndex, wallpaperEnabled);
				// The file path of the copy is turned into a MediaStore content Uri, because the
				// ACTION_ATTACH_DATA chooser is given a content Uri rather than a file path.
				Uri mediaStoreUri = uri != null ? findMediaStoreUri(this, new File(uri.getPath())) : null;

				if (mediaStoreUri != null) {
					Intent intentSetPicture = new Intent(android.content.Intent.ACTION_ATTACH_DATA);
					intentSetPicture.setDataAndType(mediaStoreUri, "image/*");
					intentSetPicture.putExtra("mimeType", "image/*");
					// Lets whichever app is picked read and write the image through the content
					// Uri.
					intentSetPicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent resultIntent = Intent.createChooser(intentSetPicture, getString(R.string.set_as_chooser_title));
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", photoAssetPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

					// If no activity can handle the chooser, CompatHelper's fallback is shown when
					// available; otherwise the asset is streamed directly to WallpaperManager, as
					// in setAsWallpaper.
					try {
						startActivity(resultIntent);
					} catch (ActivityNotFoundException ex) {
						if (CompatHelper.hasWallpaperFallback()) {
							CompatHelper.showWallpaperFallback(this);
						} else {
							// No activity handles the chooser, set the wallpaper directly
							try {
								if (photoAssetPath != "") {
									try {
										wallpaperSetPending = true;
										InputStream is = getResources().getAssets().open(photoAssetPath);
										try {
											WallpaperManager.getInstance(this).setStream(is);
										} finally {
											is.close();
										}
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									} catch (IOException e) {
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e) {
								// Nothing to do!
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Looks up the image row whose DATA column equals the file's absolute path and returns its
	 * content Uri, e.g. id 42 gives EXTERNAL_CONTENT_URI + "/42". With no row but an existing
	 * file, it inserts a row holding only the path and returns the inserted Uri. A missing file
	 * returns null.
	 */
	private static Uri findMediaStoreUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			// The cursor is closed on both branches before returning.
			cursor.close();
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return Uri.withAppendedPath(baseUri, String.valueOf(id));
		} else {
			if (cursor != null)
				cursor.close();
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	private Uri copyPhotoToPictures(int itemIndex, boolean setAsMode) {

		String photoAssetPath = getPhotoAssetPath(itemIndex);
		Uri destinationUri = null;
		if (photoAssetPath != "") {
			Uri sourceUri = Uri.parse(photoAssetPath);
			if (sourceUri != null) {
				File destinationFile = null;
				String fileName = sourceUri.getLastPathSegment();
				// The extension keeps its dot, e.g. "sunset.png" gives ".png"; a name with no dot
				// makes substring(-1) throw StringIndexOutOfBoundsException.
				String fileExtension = fileName.substring(fileName.lastIndexOf("."));

				String defaultFileName = "image";
				String defaultFileExtension = ".jpg";

				// In set-as mode only the extension survives, e.g. "sunset.png" becomes
				// "wallpaper.png"; otherwise the original name is kept, and the defaults apply
				// only to an empty name.
				if (setAsMode) {
					defaultFileName = "wallpaper";

					if (fileName != null && !"".equals(fileName)) {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
						fileName = defaultFileName;
					} else {
						fileName = defaultFileName;
						fileExtension = defaultFileExtension;
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = defaultFileName;
						fileExtension = defaultFileExtension;
					}
				}

				String storageFolder;
				File baseDir;
				// From API 8 the public Pictures directory is asked for and the app's subfolder
				// appended; older versions build the same path by hand from the external storage
				// root, and pass storageFolder as "" so the subfolder is not added twice.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					baseDir = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES);
					storageFolder = File.separator + "Himpunan Doa Amalan";
				} else {
					baseDir = new File(Environment.getExternalStorageDirectory()
							+ File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Himpunan Doa Amalan");
					storageFolder = "";
				}

				File pictureFolder = new File(baseDir, storageFolder);
				if (!pictureFolder.exists()) {
					// mkdirs also creates any missing parent folders.
					pictureFolder.mkdirs();
				}

				String baseUri = pictureFolder.getAbsolutePath();
				if (baseUri != null)
					baseUri = buildUniqueFileUri(baseUri, fileName, fileExtension);

				if (baseUri != null) {
					destinationUri = Uri.parse(baseUri);
					if (destinationUri != null)
						destinationFile = new File(destinationUri.getPath());
				}

				if (destinationFile != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), destinationFile);
						// Asks the media scanner to index the new file; findMediaStoreUri can
						// still insert its own row if the scan has not finished.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
					} catch (IOException e) {
						e.printStackTrace();
						// A partly written file is deleted and null is returned, so setAsPicture
						// stops without offering the chooser.
						destinationFile.delete();
						destinationUri = null;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return destinationUri;
	}
	
	private static String buildUniqueFileUri(String baseUri, String fileName,
			String fileExtension) {
		int sequence = 0;
		String newFileName = fileName + fileExtension;
		File newFile = new File(baseUri, newFileName);
		while (newFile.exists()) {
			newFileName = fileName + ++sequence + fileExtension;
			newFile = new File(baseUri, newFileName);
		}
		return "file://" + baseUri + File.separator + newFileName;
	}

	private static void copyAssetToFile(AssetFileDescriptor afd, File destination)
			throws IOException {

		InputStream is = null;
		OutputStream os = null;
		try {
			// Copies in 8KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192]; // 8KB buffer
			is = new BufferedInputStream(afd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destination));
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so copyPhotoToPictures can delete the partial file.
			throw e;
		} finally {
			try {
				if (is != null)
					is.close();
				// Closing the buffered output stream also flushes its last partial buffer to the
				// file.
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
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
	 * Returns an ACTION_SEND intent for a private copy of the photo, or null when sharing is off,
	 * the index has no photo, or anything in the copy or Uri lookup fails.
	 */
	private Intent createShareIntent(int itemIndex) {
		if (shareEnabled) {

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");

			// The photo is copied from the assets into the application files area
			// and shared from there through the file provider.
			String inputFileName = getPhotoAssetPath(itemIndex);
			if (inputFileName != "") {
			
				String extension = inputFileName.substring(inputFileName.lastIndexOf("."));
				// The current millisecond time plus the source extension names the copy, so
				// repeated shares write separate files in getFilesDir().
				String destinationFileTimeStamp = "" + System.currentTimeMillis();
				String destinationFileName = destinationFileTimeStamp + extension;
				File destinationFile = new File(getFilesDir(), destinationFileName);
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
			
				try {
				
					inputStream = getAssets().open(inputFileName);
					final int INTERNAL_BUFFER_SIZE = 1024;
					byte[] imageBuffer = new byte[INTERNAL_BUFFER_SIZE];
				
					outputStream = new FileOutputStream(destinationFile);
				
					int bytesToWrite = 0;
					// Copies in 1KB chunks and stops once read returns 0 or -1.
					while ((bytesToWrite = inputStream.read(imageBuffer, 0, INTERNAL_BUFFER_SIZE)) > 0) {
						outputStream.write(imageBuffer, 0, bytesToWrite);
					}
				
					// Both streams are closed before the Uri is handed out, so the receiving app
					// sees the finished file.
					outputStream.close();
					inputStream.close();

					Context context = getApplicationContext();
					String authority = getPackageName() + ".provider";
					Uri uri = FileProviderWrapper.getUriForFile(context, authority, destinationFile);
					// The read grant lets the chosen app open the provider Uri without holding
					// storage permission.
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					share.putExtra(Intent.EXTRA_STREAM, uri);

					return share;

				} catch (Exception e) {
					PhotoHelper.closeQuietly(inputStream);
					PhotoHelper.closeQuietly(outputStream);
					return null;
				}
			}
		}

		return null;
	}
	
	// Get the asset path to the current photo
	// ---------------------------------------
	
	private String getPhotoAssetPath(int photoItemIndex) {

		// Returns "Gallery97171/gallery_50/" plus the file name for a valid index with a non-empty
		// entry, e.g. index 0 with "a.jpg" gives "Gallery97171/gallery_50/a.jpg". Out-of-range
		// indexes and empty entries return "", which callers treat as "no photo".
		final String[] photoFileNames = getResources().getStringArray(R.array.Gallery97171_photo_files);
		return ((photoItemIndex >= 0 && photoItemIndex < photoFileNames.length && !"".equals(photoFileNames[photoItemIndex])) ? "Gallery97171/" + "gallery_50" +"/" + photoFileNames[photoItemIndex] : "");
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Restored both in onCreate and onRestoreInstanceState, with true as the default.
			outState.putBoolean("CaptionState", captionState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Runs after onCreate and sets the same saved value again; the default of true applies
			// only when the key is absent.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

		/**
		 * Maps page position to a weak reference, so the cache never keeps a fragment alive after
		 * the pager lets it go; the caption toggle in onOptionsItemSelected reads it.
		 */
		Map<Integer, WeakReference<Fragment>> mFragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// super returns the existing fragment when one is already attached, which lets
        	// updatePageCaptions call this freely; any older reference for the position is cleared
        	// before the new one is stored.
        	Object object = super.instantiateItem(container, position);
        	if (object != null) {
	            PhotoViewerFragment fragment = (PhotoViewerFragment) object;
	            WeakReference<Fragment> ref = mFragmentCache.get(position);
	            if (ref != null)
	                ref.clear();
	            mFragmentCache.put(position, new WeakReference<Fragment>(fragment));
        	}
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared but the key stays, so later lookups find a reference that
            // yields null.
            WeakReference<Fragment> ref = mFragmentCache.get(position);
            if (ref != null)
                ref.clear();
        }
        
		@Override
		public int getCount() {
			// The count is read from the resource array on each call, so it always matches the
			// file-name list.
			return getResources().getStringArray(R.array.Gallery97171_photo_files).length;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] photoFileNames = resources.getStringArray(R.array.Gallery97171_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery97171_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery97171_photo_captions);
				if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
					// The three arrays are indexed in parallel, so titles and captions need at
					// least as many entries as file names, or an ArrayIndexOutOfBoundsException
					// follows. Each new page starts with the current captionState.
					result = PhotoViewerFragment.newInstance("Gallery97171/gallery_50" + "/" + photoFileNames[position], photoTitles[position], photoCaptions[position], captionState, photoHelper);
				}
			}
			return result;
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Updates both the page being scrolled from and the one coming into view; position + 1
		// past the last page is skipped by the bounds check in updatePageCaptions.
		updatePageCaptions(position, captionState, false);
		updatePageCaptions(position + 1, captionState, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		updatePageCaptions(position, captionState, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	private void updatePageCaptions(int position, boolean showCaption, boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// Returns the page already created for this position, or has the adapter create it, so
			// the caption state is applied even to a page that was not yet built.
			PhotoViewerFragment page = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (page != null) {
				page.setCaptionVisible(showCaption, animate);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}	
	
    @Override
    public void onStop() {
        super.onStop();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperSetReceiver);
	}
	
	final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Wallpaper changes made elsewhere also arrive here but show no toast unless this
			// activity set the pending flag.
			if(wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperSetPending = false;
			}
		}
	}	
		
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
} // End of Class
