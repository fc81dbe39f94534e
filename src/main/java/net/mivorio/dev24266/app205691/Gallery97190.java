/*
 * Shows a swipeable pager of photos bundled as assets, each with a title and caption, and lets the
 * user set the current photo as wallpaper or share it. The pager adapter builds one viewer
 * fragment per position from three parallel string arrays, and getPhotoPath maps a position to its
 * asset path. Wallpaper requests from either menu first pass a storage-permission check, then
 * reach setWallpaper, which hands an exported copy to a "set as" chooser or streams the asset to
 * WallpaperManager. A receiver, registered in onCreate and unregistered in onDestroy, shows a
 * success toast when a wallpaper change arrives while wallpaperSetPending is set. Caption
 * visibility lives in captionsShown, survives recreation, and is pushed to fragments on page
 * changes and on toggle.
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
import android.content.res.AssetManager;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery97190 extends MivorioActivity
	implements ViewPager.OnPageChangeListener
{
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	int selectedIndex = -1;

	/**
	 * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
	 */
	private boolean restoreIndex = false;
	/**
	 * Gates the wallpaper context-menu entry, the options item, setWallpaper and setPhotoAs.
	 */
	private boolean canSetWallpaper = false;
	/**
	 * Gates the share context-menu entry, the share action item and both share-intent builders.
	 */
	private boolean canShare = false;
	/**
	 * Supplies the caption state on a fresh start and decides whether the captions toggle stays in
	 * the options menu.
	 */
	private boolean captionsEnabled = false;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a wallpaper stream is written and cleared on IOException or by the receiver
	 * after its toast, so only a change this activity asked for produces the toast.
	 */
	private boolean wallpaperSetPending = false;

	PhotoViewPager viewPager;

	/**
	 * Field initializers run in declaration order, so this copies captionsEnabled at construction;
	 * onCreate then overwrites it from saved state or captionsEnabled.
	 */
	private boolean captionsShown = captionsEnabled;

	/**
	 * Obtained in onCreate before the adapter exists, because getItem passes it to every new
	 * fragment.
	 */
	private PhotoHelper photoHelper = null;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery97190_activity_title);
	}

	private Uri exportPhoto(int position, boolean forWallpaper)
	{
		String photoPath = getPhotoPath(position);
		File file = null;
		Uri exportUri = null;
		String fileName = "";
		String extension = ".jpg";

		if (photoPath != null && photoPath != "")
		{
			Uri photoUri = Uri.parse(photoPath);
			if (photoUri != null)
			{
				fileName = photoUri.getLastPathSegment();
				// The last path segment must contain a dot; with none, lastIndexOf gives -1 and
				// substring throws.
				extension = fileName.substring(fileName.lastIndexOf("."));
				if (forWallpaper)
				{
					if (fileName == null || "".equals(fileName))
					{
						fileName = "wallpaper";
						extension = ".jpg";
					}
					else
					{
						extension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}
				}
				else
				{
					if (fileName == null || "".equals(fileName))
					{
						fileName = "image";
						extension = ".jpg";
					}
				}

				File pictureDirectory = null;
				// getExternalStoragePublicDirectory exists from API 8; older builds assemble the
				// same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					pictureDirectory = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
				}
				else
				{
					pictureDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
				}
				if (!pictureDirectory.exists())
				{
					// If the folder cannot be created, the copy below throws IOException, which
					// deletes the target and returns null.
					pictureDirectory.mkdirs();
				}
				String exportUniqueFileUri = pictureDirectory.getAbsolutePath();
				if (exportUniqueFileUri != null)
					exportUniqueFileUri = uniqueFileUri(exportUniqueFileUri, fileName, extension);
				if (exportUniqueFileUri != null)
				{
					exportUri = Uri.parse(exportUniqueFileUri);
					if (exportUri != null)
						file = new File(exportUri.getPath());
				}

				if (file != null)
				{
					try
					{
						// AssetManager.openFd only works for assets stored uncompressed in the
						// package; a compressed asset throws here and takes the catch path.
						AssetFileDescriptor fd = getResources().getAssets().openFd(photoPath);
						copyAssetToFile(fd, file);
						// Asks the media scanner to index the new file; findOrInsertMediaUri
						// inserts a row itself if the scan has not finished.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri);
						sendBroadcast(intent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						file.delete();
						return null;
					}
				}
			}
		}

		return exportUri;
	}

	/**
	 * Returns the content Uri of the media-store image row whose DATA column equals the file's
	 * absolute path, for example id 42 gives EXTERNAL_CONTENT_URI plus "/42". With no such row it
	 * inserts one holding only DATA when the file exists, and returns null when it does not.
	 * setPhotoAs passes this content Uri, not the file Uri, to other apps.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file)
	{
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		Uri uri;
		if (cursor != null && cursor.moveToFirst())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		else
		{
			if (file.exists())
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			else
			{
				uri = null;
			}
		}
		// Closed after both branches, since the cursor is open even when no row matched.
		if (cursor != null)
			cursor.close();
		return uri;
	}

	private static String uniqueFileUri(String directory, String baseName, String extension)
	{
		String fileName = baseName + extension;
		File file = new File(directory, fileName);
		int index = 0;
		while(file.exists())
		{
			fileName = baseName + ++index + extension;
			file = new File(directory, fileName);
		}

		return "file://" + directory + File.separator + fileName;
	}

	/**
	 * Always 2, matching case 2 in onRequestPermissionsResult; the direct request below passes a
	 * literal 2, so both values must stay equal.
	 */
	private int permissionRequestCode;
	/**
	 * With write permission already granted, sets the current page as wallpaper at once; otherwise
	 * it asks, after a rationale dialog when the system advises one, and
	 * onRequestPermissionsResult finishes the job on a grant.
	 */
	private void ensureStoragePermission()
	{
		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The same listener serves both dialog buttons; cancel drops the request
						// without asking.
						if (which == DialogInterface.BUTTON_POSITIVE)
							ActivityCompat.requestPermissions(Gallery97190.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), dialogListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else
		{
			setWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean callSuper = true;
		switch(requestCode) {
		case 2:
			// Code 2 is consumed here and not passed to super; any other code falls through to the
			// base class.
			callSuper = false;
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setWallpaper(viewPager.getCurrentItem());
			}
			break;
		}

		if (callSuper)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener dialogListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.create()
				.show();
	}

	/**
	 * On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for the
	 * position or creates one, and the override also records it in fragmentRefs. Out-of-range
	 * positions are ignored, so onPageScrolled may pass position + 1 on the last page.
	 */
	private void refreshFragment(int position, boolean visible, boolean animate)
	{
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (frag != null)
				frag.setCaptionVisible(visible, animate);
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1; errors are printed and rethrown so exportPhoto
	 * can delete the partial file and return null.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, File target) throws IOException
	{
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try
		{
			byte[] buffer = new byte[8192];
			int size;
			input = new BufferedInputStream(fd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(target));
			while ((size = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, size);
			}
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
			throw ie;
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				throw ie;
			}
		}
	}

	/**
	 * Reacts to every wallpaper-changed broadcast, including ones caused elsewhere, but toasts
	 * only while a request from this activity is pending, and clears the flag so each request
	 * toasts at most once.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			if (wallpaperSetPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
						.show();
				wallpaperSetPending = false;
			}
		}
	}

	/**
	 * Copies the asset into app-private storage as "<current millis><extension>" and wraps it with
	 * FileProviderWrapper under authority package name + ".provider", granting read access to the
	 * receiving app. Any exception, including a path without a dot, yields null.
	 */
	private Intent createShareIntent(int position)
	{
		if (!canShare)
			return null;

		String photoPath = getPhotoPath(position);
		if (photoPath != null && photoPath != "")
		{
			String extension = photoPath.substring(photoPath.lastIndexOf("."));
			String fileName = System.currentTimeMillis() + extension;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			File file = new File(getFilesDir(), fileName);
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try
			{
				inputStream = getAssets().open(photoPath);
				int size = 0;
				byte[] buffer = new byte[1024];

				fileOutputStream = new FileOutputStream(file);
				// A read result of -1 at end of stream also ends this loop because the test is >
				// 0.
				while ((size = inputStream.read(buffer, 0, 1024)) > 0 )
				{
					fileOutputStream.write(buffer, 0, size);
				}
				// Closed before the Uri is built so the copy is complete; the finally block covers
				// failure paths and closes again after success.
				fileOutputStream.close();
				inputStream.close();

				Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
					getPackageName() + ".provider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				return intent;
			}
			catch (Exception e)
			{
				return null;
			}
			finally
			{
				PhotoHelper.closeQuietly(inputStream);
				PhotoHelper.closeQuietly(fileOutputStream);
			}
		}

		return null;
	}

	/**
	 * Returns null when sharing is off or the copy failed, so both callers check before starting
	 * it.
	 */
	private Intent createShareChooser(int position)
	{
		if (canShare)
		{
			Intent intent = createShareIntent(position);
			if (intent != null)
				return Intent.createChooser(intent, getString(R.string.share_using));
		}

		return null;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels)
	{
		// During a drag, position is the page on the left and position + 1 the page coming in;
		// both get the current caption state without animation so the incoming page already
		// matches.
		refreshFragment(position, captionsShown, false);
		refreshFragment(position + 1, captionsShown, false);
	}

	@Override
	public void onPageSelected(int position)
	{
		viewPager.activeView = null;
		refreshFragment(position, captionsShown, false);
	}

	/**
	 * Joins the fixed folder with the photo_files entry, so entry "p4.jpg" gives
	 * "Gallery97190/gallery_69/p4.jpg"; an out-of-range position or an empty entry gives "". The
	 * array is read from resources on every call.
	 */
	private String getPhotoPath(int position)
	{
		Resources res = getResources();
		String folderName = "Gallery97190/gallery_69";
		String[] photoFiles = res.getStringArray(R.array.Gallery97190_photo_files);
		if (position >= 0 && position < photoFiles.length)
		{
			if (!"".equals(photoFiles[position]))
			{
				return folderName + "/" + photoFiles[position];
			}
		}
		return "";
	}

	/**
	 * On Gingerbread or later, or when CompatHelper reports support, it takes the chooser route in
	 * setPhotoAs; otherwise it writes the asset stream straight to WallpaperManager.
	 */
	private void setWallpaper(int position)
	{
		if (canSetWallpaper)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported())
			{
				setPhotoAs(position);
				return;
			}

			String photoPath = getPhotoPath(position);
			if (photoPath != "")
			{
				InputStream input = null;
				try
				{
					// Set before setStream so the flag is already true if the change broadcast
					// arrives during the call.
					wallpaperSetPending = true;
					AssetManager am = getResources().getAssets();
					input = am.open(photoPath);
					WallpaperManager wpm = WallpaperManager.getInstance(this);
					wpm.setStream(input);

					getActivityTitleForAnalytics();
					// The event is logged twice, once labelled with the asset path and once
					// without a label.
					AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
					AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
				}
				catch (IOException ie)
				{
					wallpaperSetPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).
							show();
				}
				finally
				{
					PhotoHelper.closeQuietly(input);
				}
			}
		}
	}

	/**
	 * Exports a copy, resolves its media-store Uri and offers an ACTION_ATTACH_DATA chooser so the
	 * user picks the app that applies it. A failed export or a missing media Uri returns silently.
	 * If no activity can take the chooser, CompatHelper's fallback is shown when available,
	 * otherwise the asset is streamed to WallpaperManager as in setWallpaper.
	 */
	private void setPhotoAs(int position)
	{
		if (canSetWallpaper)
		{
			String photoPath = getPhotoPath(position);
			if (photoPath != "")
			{
				Uri imageUri = exportPhoto(position, canSetWallpaper);
				if (imageUri == null)
					return;
				Uri exportUri = null;

				File file = new File(imageUri.getPath());
				exportUri = findOrInsertMediaUri(this, file);
				if (exportUri != null)
				{
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(exportUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent chooser = Intent.createChooser(intent,
						getString(R.string.set_as_chooser_title));
					// Lets the chooser start even from a context without a task of its own.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
					AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
					try {
						startActivity(chooser);
						return;
					}
					catch (ActivityNotFoundException e)
					{
						if (CompatHelper.hasWallpaperFallback())
							CompatHelper.showWallpaperFallback(this);
						else
						{
							try
							{
								if (photoPath != "")
								{
									InputStream input = null;
									try
									{
										wallpaperSetPending = true;
										AssetManager am = getResources().getAssets();
										input = am.open(photoPath);
										WallpaperManager wpm = WallpaperManager.getInstance(this);
										wpm.setStream(input);
										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
										AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
									}
									catch (IOException ie)
									{
										wallpaperSetPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).
											show();
									}
									finally
									{
										PhotoHelper.closeQuietly(input);
									}
								}
							}
							catch(NullPointerException npe)
							{
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps a weak reference per position so the caption toggle can reach live fragments without
	 * holding destroyed ones in memory; a new instance replaces the old entry and destroyItem
	 * clears it.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>> ();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			Object item = super.instantiateItem(container, position);
			if (item != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> wr = fragmentRefs.get(position);
				if (wr != null)
					wr.clear();
				wr = new WeakReference<Fragment>(fragment);
				fragmentRefs.put(position, wr);
			}

			return item;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);

			WeakReference<Fragment> wr = fragmentRefs.get(position);
			if (wr != null)
				wr.clear();
		}

		@Override
		public final int getCount()
		{
			// The page count comes from photo_files only; getItem indexes titles and captions at
			// the same position, so those arrays must be at least as long.
			return getResources().getStringArray(R.array.Gallery97190_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position)
		{
			Resources res = getResources();
			if (res != null)
			{
				String folderName = "Gallery97190/gallery_69";
				String[] photoFiles = res.getStringArray(R.array.Gallery97190_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery97190_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery97190_photo_captions);
				if (photoFiles != null && titles != null && captions != null)
				{
					// New pages take the caption state current at creation, so pages built after a
					// toggle already match it.
					return PhotoViewerFragment.newInstance(folderName + "/" + photoFiles[position],
						titles[position], captions[position], captionsShown, photoHelper);
				}
			}

			return null;
		}

	}

	/**
	 * Created in onCreate; refreshFragment and the caption toggle rely on it being set.
	 */
	private PhotoPagerAdapter pagerAdapter;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * Maps each unpinned detail style to its pinned counterpart and returns any other style
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int overridesResId = super.getDetailOverridesResId();

		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
			overridesResId = R.style.DetailOverrides_PinnedNoImage;

		return overridesResId;
	}

	/**
	 * Order matters: caption state is settled and photoHelper obtained before the adapter is
	 * attached, because attaching it can build fragments at once.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Gallery97190_activity_title);

		if (icicle != null)
		{
			// Defaults to true when the key is absent.
			captionsShown = icicle.getBoolean("CaptionState", true);
		}
		else
		{
			captionsShown = this.captionsEnabled;
		}

		photoHelper = PhotoHelper.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp to pixels for the current density, for example 32 px at density 2.0.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (this.restoreIndex)
		{
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null)
				position = extras.getInt("index_position", -1);
			// -1 means the extra is absent, so the pager stays on its first page.
			if (position != -1)
			{
				viewPager.setCurrentItem(position, false);
			}
		}

		// Set up content ad
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Reloads the content ad into the same layout that onCreate filled.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			outState.putBoolean("CaptionState", captionsShown);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null)
		{
			// Read before super so the state is ready when the base class restores views; defaults
			// to true.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Entries are told apart by group id, 1 for wallpaper and 3 for share, which
		// onContextItemSelected switches on.
		if (canSetWallpaper)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (canShare)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = viewPager.getCurrentItem();
		if (position != -1)
		{
			switch(item.getGroupId()) {
			case 1:
				if (canSetWallpaper)
				{
					ensureStoragePermission();
				}
				return true;
			// Group 2 is consumed without any action.
			case 2:
				// Unsupported
				return true;
			case 3:
				if (canShare)
				{
					Intent shareIntent = createShareChooser(position);
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!this.captionsEnabled)
				menu.removeItem(R.id.captions);

			if (!this.canSetWallpaper)
				menu.removeItem(R.id.set_as_wallpaper);
		}

		// Added in code rather than from the inflated menu, shown as an action with a share icon.
		if (this.canShare)
		{
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.captions:
			// The current page animates the change; other live fragments reached through
			// fragmentRefs switch instantly, and pages not yet built pick up captionsShown in
			// getItem.
			captionsShown = !captionsShown;
			int position = viewPager.getCurrentItem();
			refreshFragment(position, captionsShown, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++)
			{
				Fragment fragment = null;
				WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
				if (reference != null)
					fragment = reference.get();
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
				if (i != position && photoFragment != null)
					photoFragment.setCaptionVisible(captionsShown, false);
			}
			return true;
		case R.id.share:
			Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
			if (shareChooser != null)
				startActivity(shareChooser);
			return true;
		case R.id.set_as_wallpaper:
			// Goes through the permission check because the export writes to shared external
			// storage.
			ensureStoragePermission();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
