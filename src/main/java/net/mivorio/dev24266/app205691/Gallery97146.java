/*
 * Shows a swipeable gallery of photos bundled as assets, with file names, titles and captions read
 * from parallel string-array resources and each page built as a PhotoViewerFragment by the nested
 * pager adapter. Caption visibility lives in captionsVisible: it is saved and restored with the
 * instance state, handed to new pages in getItem, and pushed to live pages on scroll, page
 * selection and menu toggle. Options and context menus lead to sharing, which copies the asset to
 * a private file and exposes it through a provider URI, and to set-as-wallpaper, which checks the
 * storage permission first. A receiver registered in onCreate and unregistered in onDestroy shows
 * a success toast only for wallpaper changes this activity started.
 */
package net.mivorio.dev24266.app205691;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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

@SuppressWarnings("UnusedDeclaration")
public class Gallery97146 extends MivorioActivity
	implements ViewPager.OnPageChangeListener
{
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	/**
	 * Starts at -1, the value used here to mean no position.
	 */
	int pendingPosition = -1;
	private boolean openAtIndex = false;
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;
	private boolean captionsEnabled = false;


	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
	 * receiver leaks or unregistering throws.
	 */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before this activity streams a wallpaper, so the receiver toasts only for changes
	 * it started, not for ones made by other apps.
	 */
	private boolean wallpaperChangePending = false;

	/**
	 * Copies captionsEnabled at construction; onCreate and onRestoreInstanceState may overwrite it
	 * from saved state.
	 */
	private boolean captionsVisible = captionsEnabled;
	private PhotoHelper photoHelper = null;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery97146_activity_title);

		// A saved state with no "CaptionState" entry defaults to visible; a fresh launch uses
		// captionsEnabled.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

		photoHelper = PhotoHelper.getInstance(this);

		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangeReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager)findViewById(R.id.pager);

		// Converts 16 dp to pixels for the current screen, e.g. 32 px at a density of 2.0.
		final int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// When openAtIndex is set, the intent extra "index_position" picks the first page; a
		// missing extra or -1 leaves the pager on page 0.
		if (openAtIndex)
		{
			int position;

			final Bundle extras = getIntent().getExtras();
			if (extras != null)
				position = extras.getInt("index_position", -1);
			else
				position = -1;

			if (position != -1)
			{
				// false jumps straight to the page with no scroll animation.
				pager.setCurrentItem(position, false);
			}
		}

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Unpinned styles are swapped for their pinned counterparts, with or without a background
		// image; any other style passes through unchanged.
		int base = super.getDetailOverridesResId();

		if (base == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			base = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (base == R.style.DetailOverrides_UnpinnedNoImage)
			base = R.style.DetailOverrides_PinnedNoImage;

		return base;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		// Reads the same key that onSaveInstanceState writes, with visible as the default.
		if (savedInstanceState != null)
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery97146_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Undoes the registration made in onCreate.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper, passing the key "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int permissionRequestCode;

	@Nullable
	private Uri saveToPictures(int position, final boolean is_wallpaper)
	{
		Uri destUri = null;
		final String assetPath = getPhotoPath(position);
		if (assetPath != "")
		{
			final Uri sourceUri = Uri.parse(assetPath);
			if (sourceUri != null)
			{
				// For an asset path such as "Gallery97146/gallery_29/a.jpg" the last segment is
				// "a.jpg", giving the extension ".jpg".
				String srcFileBase = sourceUri.getLastPathSegment();
				String srcFileExtension = srcFileBase.substring(srcFileBase.lastIndexOf("."));

				// In wallpaper mode the saved copy is renamed to "wallpaper" plus the original
				// extension, e.g. "wallpaper.jpg".
				if (is_wallpaper)
				{
					if (srcFileBase == null || "".equals(srcFileBase))
					{
						srcFileBase = "wallpaper";
						srcFileExtension = ".jpg";
					}
					else
					{
						srcFileExtension = srcFileBase.substring(srcFileBase.lastIndexOf("."));
						srcFileBase = "wallpaper";
					}
				}
				else
				{
					if (srcFileBase == null || "".equals(srcFileBase))
					{
						srcFileBase = "image";
						srcFileExtension = ".jpg";
					}
				}

				final File parentDir;
				// API 8 and later use the platform's public Pictures directory; older builds build
				// the same path under the external storage root by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
					parentDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				else
					parentDir = new File(Environment.getExternalStorageDirectory(), File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");

				if (!parentDir.exists())
					parentDir.mkdirs();

				String destUriAsString = parentDir.getAbsolutePath();
				if (destUriAsString != null)
				{
					// If there are multiple names, the later ones pick up a numerical suffix.
					destUriAsString = buildUniqueFileUri(destUriAsString, srcFileBase, srcFileExtension);
				}

				if (destUriAsString != null)
				{
					destUri = Uri.parse(destUriAsString);
					if (destUri != null)
					{
						final File destFile = new File(destUri.getPath());
						if (destFile != null)
						{
							try
							{
								// If opening the asset or copying it throws, destUri is reset to
								// null so callers can report failure.
								final AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
								copyAssetToFile(afd, destFile);

								// Let the media scanner pick up the new file.
								final Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
								sendBroadcast(scanFileIntent);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								destUri = null;
							}
						}
					}
				}
			}
		}

		return destUri;
	}

	@Nullable
	private static Uri getMediaStoreUri(@NonNull final Context context, @NonNull final File imageFile)
	{
		final String filePath = imageFile.getAbsolutePath();
		final Cursor cursor = context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ android.provider.BaseColumns._ID }, MediaStore.Images.Media.DATA + "=? ",
			new String[]{ filePath }, null
		);

		Uri imageUri = null;
		if (cursor != null && cursor.moveToFirst())
		{
			// A found id of 42 yields the images external content URI with "/42" appended.
			final int id = cursor.getInt(cursor
				.getColumnIndex(android.provider.BaseColumns._ID));
			imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
				.valueOf(id));
		}
		else if (imageFile.exists())
		{
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);

			imageUri = context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
			);
		}

		// Closed on both the found and not-found paths.
		if (cursor != null)
			cursor.close();

		return imageUri;
	}

	@NonNull
	private static String buildUniqueFileUri(@NonNull final String parentDir, @NonNull final String baseName, @NonNull final String extension)
	{
		String destFilename = baseName + extension;
		File destFile = new File(parentDir, destFilename);
		for (int i = 1; destFile.exists(); i++)
		{
			destFilename = baseName + i + extension;
			destFile = new File(parentDir, destFilename);
		}

		return "file://" + parentDir + File.separator + destFilename;
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE; when granted it sets the current page as wallpaper at once,
	 * otherwise it asks and onRequestPermissionsResult continues the flow.
	 */
	private void requestStoragePermissionThenSave()
	{
		permissionRequestCode = 2;		// Request code used by the rationale dialog.

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If the system says a rationale is due, the request waits for the user to press OK in
			// the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Cancel shares this listener, but only the positive button requests the
						// permission, so cancelling does nothing further.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery97146.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
						}
					}
				});
			}
			else
			{
				// Uses code 2, the same value the rationale path uses, so both routes land in the
				// same case of onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else
		{
			final int position = pager.getCurrentItem();
			setAsWallpaper(position);
		}
	}

	/**
	 * Streams the asset's bytes into destinationFile in 8 KB chunks until read returns -1; both
	 * streams are closed in finally, and any IOException is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(@NonNull final AssetFileDescriptor fileDescriptor, @NonNull final File destinationFile) throws IOException
	{
		final byte[] buffer = new byte[8192];
		InputStream is = null;
		OutputStream os = null;

		try
		{
			is = new BufferedInputStream(fileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destinationFile));

			while (true)
			{
				final int byteCount = is.read(buffer);
				if (byteCount == -1)
					break;
				os.write(buffer, 0, byteCount);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Both buttons call the same listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(@NonNull final String message, @NonNull final DialogInterface.OnClickListener listener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Code 2 comes from requestStoragePermissionThenSave; on grant the wallpaper flow
			// resumes for the page showing now.
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					final int position = pager.getCurrentItem();

					setAsWallpaper(position);
				}

				break;

			// Codes this activity did not issue go to the base class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Positions outside 0..getCount()-1 are ignored, so callers can pass position + 1 at the last
	 * page. instantiateItem returns the adapter's existing fragment or creates one, and the
	 * adapter's override records it in fragmentRefs.
	 */
	private void updateFragmentState(final int position, final boolean showCaptions, boolean animate)
	{
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			final PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
			if (fragment != null)
				fragment.setCaptionVisible(showCaptions, animate);
		}
	}

	@Override
	public final void onPageScrollStateChanged(final int state)
	{
		// Not used.
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels)
	{
		// While dragging, the page and its right neighbour are both on screen, so both get the
		// current caption state with no animation.
		updateFragmentState(position, captionsVisible, false);
		updateFragmentState(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(final int position)
	{
		// Clears the pager's activeView before the newly selected page receives the caption state.
		pager.activeView = null;

		updateFragmentState(position, captionsVisible, false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@SuppressWarnings("UnusedParameters")
	final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			if (wallpaperChangePending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;
			}

		}
	}

	/**
	 * Builds one PhotoViewerFragment per photo and keeps weak references to live fragments so the
	 * caption toggle can reach them without holding destroyed pages in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		public PhotoPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Keyed by page position; entries are cleared, not removed, so a lookup can yield a
		 * reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		@Override
		public final Fragment getItem(final int position)
		{
			Fragment fragment = null;

			final Resources resources = getResources();
			if (resources != null)
			{
				final String[] photoAssetPathNames = resources.getStringArray(R.array.Gallery97146_photo_files);
				final String[] photoTitles = resources.getStringArray(R.array.Gallery97146_photo_titles);
				final String[] photoCaptions = resources.getStringArray(R.array.Gallery97146_photo_captions);

				if (photoAssetPathNames != null && photoTitles != null && photoCaptions != null)
				{
					fragment = PhotoViewerFragment.newInstance(
						"Gallery97146/gallery_29/" + photoAssetPathNames[position], photoTitles[position],
						photoCaptions[position], captionsVisible, photoHelper
					);
				}
			}

			return fragment;
		}

		@Override
		public final int getCount()
		{
			// Page count is the length of the photo files array; titles and captions are not
			// counted.
			return getResources().getStringArray(R.array.Gallery97146_photo_files).length;
		}

		@Override
		public final Object instantiateItem(final ViewGroup container, final int position)
		{
			final Object obj = super.instantiateItem(container, position);
			final PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
			if (fragment != null)
			{
				// Clear any old references.
				final WeakReference<Fragment> fragRef = fragmentRefs.get(position);
				if (fragRef != null)
					fragRef.clear();

				// Add.
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return obj;
		}

		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object)
		{
			// The map entry stays with a cleared reference, which the caption loop skips as null.
			super.destroyItem(container, position, object);

			// Clear the fragRef in the map.
			final WeakReference<Fragment> fragRef = fragmentRefs.get(position);
			if (fragRef != null)
				fragRef.clear();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Persists caption visibility under "CaptionState" for onCreate and
		// onRestoreInstanceState.
		if (outState != null)
			outState.putBoolean("CaptionState", captionsVisible);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			// Inflates the full menu, then removes the caption and wallpaper items whose feature
			// flags are off.
			if (!captionsEnabled)
				menu.removeItem(R.id.captions);

			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}

		// The share item is added in code rather than from the menu file and is always shown in
		// the action bar with the share icon.
		if (shareEnabled)
		{
			final MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.captions:

				// Only the current page animates the change. Other cached pages get the flag
				// without animation, and pages created later read captionsVisible in getItem.
				captionsVisible = !captionsVisible;
				final int position = pager.getCurrentItem();
				updateFragmentState(position, captionsVisible, true);

				// The current page was already animated above, so the loop skips it and updates
				// other cached pages without animation.
				for (int i = 0; i < pagerAdapter.getCount(); i++)
				{
					Fragment cachedFragment = null;
					final WeakReference<Fragment> fragRef = pagerAdapter.fragmentRefs.get(i);
					if (fragRef != null)
						cachedFragment = fragRef.get();

					final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
					if (i != position && fragment != null)
						fragment.setCaptionVisible(captionsVisible, false);
				}

				return true;

			case R.id.set_as_wallpaper:

				// Goes through the permission check, which then sets the wallpaper.
				requestStoragePermissionThenSave();

				return true;

			case R.id.share:

				// A null chooser, from sharing being off or a failed copy, is silently ignored.
				final Intent shareChooser = createShareChooser(pager.getCurrentItem());
				if (shareChooser != null)
					startActivity(shareChooser);

				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Group ids identify the action: 1 is wallpaper and 3 is share, matching
		// onContextItemSelected; item ids are all 0.
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled)
		{
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int position = pager.getCurrentItem();
		// A -1 position is passed to the base class untouched.
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:
				if (wallpaperEnabled)
					requestStoragePermissionThenSave();
				return true;

			// Group 2 is consumed with no action; onCreateContextMenu adds no item in this group.
			case 2:
				return true;

			case 3:
				if (shareEnabled)
				{
					final Intent shareIntent = createShareChooser(position);
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;

			default:
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Returns an ACTION_SEND intent for the page's image, or null when sharing is off, the path is
	 * empty or any step throws.
	 */
	private Intent createShareIntent(int position)
	{
		Intent shareIntent = null;
		if (shareEnabled)
		{
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			final String assetFilePath = getPhotoPath(position);
			if (assetFilePath != "")
			{
				// The copy is named after the current time in milliseconds plus the asset's
				// extension, so each share writes a new file such as <millis>.png in the app's
				// files directory.
				final String shareFileName = System.currentTimeMillis() + assetFilePath.substring(assetFilePath.lastIndexOf("."));

				// Assets live inside the APK, so their bytes are copied to a real file that a
				// provider URI can point to.
				final File shareFile = new File(getFilesDir(), shareFileName);
				Uri uri = null;

				try
				{
					final InputStream is = getAssets().open(assetFilePath);
					try
					{
						final int size = 1024;
						byte[] buffer = new byte[size];
						final FileOutputStream fos = new FileOutputStream(shareFile);
						try
						{
							for (;;)
							{
								final int count = is.read(buffer, 0, size);
								// A count of 0 or less ends the copy, which covers the -1
								// end-of-stream value.
								if (count <= 0)
									break;
								fos.write(buffer, 0, count);
							}
						}
						finally
						{
							fos.close();
						}
					}
					finally
					{
						is.close();
					}

					// The authority is the package name plus ".provider"; the read-grant flag lets
					// the receiving app open that URI.
					uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);

					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				catch (Exception e)
				{
					// Any failure, including in the provider lookup, drops the intent so no
					// chooser is shown.
					shareIntent = null;
				}
			}
			else
			{
				shareIntent = null;
			}
		}

		return shareIntent;
	}

	private Intent createShareChooser(final int position)
	{
		Intent chooserIntent = null;
		if (shareEnabled)
		{
			final Intent shareIntent = createShareIntent(position);
			if (shareIntent != null)
				chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
		}

		return chooserIntent;
	}

	private String getPhotoPath(int position)
	{
		final Resources resources = getResources();
		final String[] photoPaths = resources.getStringArray(R.array.Gallery97146_photo_files);
		return position >= 0 && position < photoPaths.length && !"".equals(photoPaths[position]) ? "Gallery97146/gallery_29/" + photoPaths[position] : "";
	}

	/**
	 * Does nothing when wallpaperEnabled is false. Below API 9, when CompatHelper reports no
	 * set-as support, the asset is streamed straight into WallpaperManager; otherwise the set-as
	 * chooser in setAsPicture is used.
	 */
	private void setAsWallpaper(final int position)
	{
		if (wallpaperEnabled)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported())
			{
				String picturePath = getPhotoPath(position);
				if (picturePath != "")
				{
					try
					{
						// Set before the stream so the receiver recognises the resulting
						// broadcast; reset on IOException, where a failure toast is shown instead.
						wallpaperChangePending = true;
						InputStream is = this.getResources().getAssets().open(picturePath);
						try
						{
							WallpaperManager.getInstance(this).setStream(is);
						}
						finally
						{
							is.close();
						}
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", picturePath);
						AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
					}
					catch (IOException e)
					{
						wallpaperChangePending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				setAsPicture(position);
			}
		}
	}

	/**
	 * Copies the asset into public Pictures, resolves its MediaStore content URI and offers an
	 * ACTION_ATTACH_DATA chooser so the user picks which app applies the image.
	 */
	private void setAsPicture(final int position)
	{
		if (wallpaperEnabled)
		{
			final String picturePath = getPhotoPath(position);
			if (picturePath != "")
			{
				// Here wallpaperEnabled is true, so the copy is saved under the "wallpaper" base
				// name.
				final Uri savedUri = saveToPictures(position, wallpaperEnabled);
				if (savedUri == null)
				{
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					return;
				}
				// A null MediaStore URI, from no row and no file, ends the method without any
				// message.
				final Uri imageUri = getMediaStoreUri(this, new File(savedUri.getPath()));

				if (imageUri != null)
				{
					final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// Grants the chosen app read and write access to the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", picturePath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

					try
					{
						startActivity(chooser);
					}
					catch (ActivityNotFoundException e)
					{
						// If no activity handles the chooser and CompatHelper reports no fallback,
						// the wallpaper is set directly from the asset, as in the older-API path
						// of setAsWallpaper; otherwise CompatHelper shows its fallback.
						if (!CompatHelper.hasWallpaperFallback())
						{
							// NB dup'd above for API < 9.
							try
							{
								if (picturePath != "")
								{
									try
									{
										wallpaperChangePending = true;
										InputStream is = this.getResources().getAssets().open(picturePath);
										try
										{
											WallpaperManager.getInstance(this).setStream(is);
										}
										finally
										{
											is.close();
										}
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", picturePath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									}
									catch (IOException ioException)
									{
										wallpaperChangePending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException npe)
							{
								;
							}
						}
						else
						{
							// No activity can take the picture.
							CompatHelper.showWallpaperFallback(this);
						}
					}
				}
			}
		}
	}

	/**
	 * Reloads the content ad into the same layout that onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}
}
