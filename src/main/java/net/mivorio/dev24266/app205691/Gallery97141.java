/*
 * A swipeable photo viewer: a ViewPager fed by PhotoPagerAdapter builds one PhotoViewerFragment
 * per entry of three parallel string arrays (files, titles, captions), whose files are read from
 * assets under a fixed folder. One captionState flag is restored from saved state, flipped by the
 * captions menu item, and pushed to fragments as pages scroll or are selected. Setting a wallpaper
 * runs from a menu item through checkStoragePermission, possibly onRequestPermissionsResult, then
 * setAsWallpaper and setPictureAs. setPictureAs copies the asset into public Pictures, resolves a
 * MediaStore URI and offers an ATTACH_DATA chooser, with WallpaperManager as the last resort.
 * Sharing copies the asset into internal storage and sends it through a file provider URI.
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

@SuppressWarnings("ALL")
public class Gallery97141 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Pager shown in the layout; its activeView field is reset on every page selection.
	 */
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	
	int initialIndex = -1;
	/**
	 * When true, onCreate opens at the "index_position" extra; a missing extra or -1 leaves the
	 * pager on its first page.
	 */
	private boolean useIndexExtra = false;
	
	/**
	 * Set to 2 before each storage request; onRequestPermissionsResult matches that same literal
	 * 2.
	 */
	private int permissionRequestCode;

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Feature switches: they prune the menus, and the wallpaper and share methods return early
	 * when their switch is false.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled = false;

	private boolean captionsEnabled = false;
	/**
	 * Listens for ACTION_WALLPAPER_CHANGED but only toasts while wallpaperPending is set, so
	 * wallpaper changes made elsewhere stay silent; clearing the flag gives one toast per set.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending == true)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	/**
	 * Set true just before WallpaperManager.setStream, reset on IOException or when the receiver
	 * sees the change.
	 */
	private boolean wallpaperPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery97141_activity_title);

		// A saved flag wins over the default; if the bundle lacks the key, captions come back
		// visible (true), not captionsEnabled.
		if (savedInstanceState != null)
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		else
			captionState = captionsEnabled;

		// Fetched before the adapter exists because getItem hands it to every fragment it creates.
		photoHelper = PhotoHelper.getInstance(this);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so both calls must stay together.
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16dp to pixels for this screen, e.g. 32px at density 2.0.
		viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		// Makes onPageScrolled and onPageSelected keep caption visibility in sync while swiping.
		viewPager.setOnPageChangeListener(this);

		if (useIndexExtra)
		{
			Bundle extras = getIntent().getExtras();

			int index = -1;
			if (extras != null)
				index = extras.getInt("index_position", -1);

			if (index != -1)
			{
				// Passing false jumps without a scroll animation; this must follow setAdapter,
				// since the pager needs items to select.
				viewPager.setCurrentItem(index, false);
			}
		}

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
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

		// Balances registerReceiver from onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

        // Load the ad at this time
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (outState != null)
		{
			// Same key that onCreate and onRestoreInstanceState read back.
			outState.putBoolean("CaptionState", captionState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Reads the key onSaveInstanceState wrote, with the same default of true as onCreate.
		if (savedInstanceState != null)
			captionState = savedInstanceState.getBoolean("CaptionState", true);

		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The group ID encodes the action (1 wallpaper, 3 share) while every item ID is 0, so
		// onContextItemSelected switches on getGroupId.
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled == true)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		
		if (shareEnabled == true)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	} 
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int currentItem = viewPager.getCurrentItem();
		if (currentItem == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
			case 1:
				// Group 1 goes through the permission check, which sets the wallpaper now or after
				// WRITE_EXTERNAL_STORAGE is granted; group 2 is consumed without any action.
				if (wallpaperEnabled == true)
					checkStoragePermission();

				return true;

			case 2:
				return true;
				
			case 3:
				if (shareEnabled == true)
				{
					// Null when sharing is off or the copy failed; the item is still reported as
					// handled.
					Intent shareIntent = createShareChooser(currentItem);
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				
				return true;
				
			default:
				return super.onContextItemSelected(item);   
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

	    if (menu != null)
		{
			// Entries in the inflated menu are removed per feature switch, whereas share is added
			// in code and pinned to the toolbar with SHOW_AS_ACTION_ALWAYS.
			if (captionsEnabled == false)
				menu.removeItem(R.id.captions);

			if (wallpaperEnabled == false)
				menu.removeItem(R.id.set_as_wallpaper);
		}
		
		if (shareEnabled == true)
		{
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
			case R.id.set_as_wallpaper:
			{
				checkStoragePermission();
				return true;
			}

			case R.id.share:
			{
				int currentItem = viewPager.getCurrentItem();
				Intent shareChooser = createShareChooser(currentItem);
				if (shareChooser != null)
					startActivity(shareChooser);

				return true;
			}

			case R.id.captions:
			{
				// Only the current page animates its caption change; other live pages switch
				// instantly in the loop below.
				captionState = !captionState;

				int currentItem = viewPager.getCurrentItem();
				updateFragment(currentItem, captionState, true);

				// Pages that were never built or whose fragment was collected yield null and are
				// skipped; they pick up captionState when getItem creates them later.
				for (int index = 0; index < pagerAdapter.getCount(); index++)
				{
					// Only update fragments the adapter already holds
					Fragment cached = null;
					WeakReference<Fragment> reference = pagerAdapter.fragments.get(index);
					if (reference != null)
						cached = reference.get();

					PhotoViewerFragment fragment = (PhotoViewerFragment) cached;

					if ((index != currentItem) && (fragment != null))
						fragment.setCaptionVisible(captionState, false);
				}

				return true;
			}
    	}
    	
        return super.onOptionsItemSelected(item);
    } 
    
    /**
     * Builds fragments from the resource arrays and tracks live instances per position through
     * weak references, so the activity can reach them without holding them after the state adapter
     * destroys them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Position to weak fragment reference; replaced in instantiateItem, cleared (but not
		 * removed) in destroyItem.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
		
        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position)
        {
        	Resources res = getResources();
        	if (res == null)
        		return null;
        	
	    	// The three arrays are indexed by the same position, so titles and captions need at
	    	// least as many entries as files or the lookup below throws
	    	// ArrayIndexOutOfBoundsException.
	    	String[] mediaFiles = res.getStringArray(R.array.Gallery97141_photo_files);
	    	String[] mediaTitles = res.getStringArray(R.array.Gallery97141_photo_titles);
	    	String[] mediaCaptions = res.getStringArray(R.array.Gallery97141_photo_captions);
	    	
	    	if ((mediaFiles == null) ||
	    		(mediaTitles == null) ||
	    		(mediaCaptions == null))
	    	{
	    		return null;
	    	}

        	// Current captionState is passed in so a newly created page matches the toggle already
        	// applied to the others.
        	return PhotoViewerFragment.newInstance("Gallery97141/gallery_25/" + mediaFiles[position], mediaTitles[position],
        		mediaCaptions[position], captionState, photoHelper); 
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass returns the fragment the manager already holds, or calls getItem; in
            // both cases the weak map is refreshed.
            Object fragment = super.instantiateItem(container, position);

			if (fragment != null)
			{
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
				WeakReference<Fragment> reference = fragments.get(position);

				// The old reference is cleared before the new one replaces it.
				if (reference != null)
                    reference.clear();

				fragments.put(position, new WeakReference<Fragment>(photoFragment));
			}

			return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> reference = fragments.get(position);
            if (reference != null)
            {
				// Clearing leaves the map entry in place, so later lookups get null from get() and
				// skip the position.
				reference.clear();
            }
        }

        @Override
        public final int getCount()
		{
        	// Page count comes from the files array alone and is re-read on every call.
        	return getResources().getStringArray(R.array.Gallery97141_photo_files).length;
        }
    }

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the fixed key "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery97141_activity_title);
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Unpinned detail styles map to their pinned twins; any other style passes through
		// unchanged.
		int detailOverridesResId = super.getDetailOverridesResId();

		// Swap unpinned detail styles for their pinned counterparts
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;

		return detailOverridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Mid-swipe both the left page and the next one are on screen, so both are updated;
		// position + 1 on the last page is dropped by the bounds check in updateFragment.
		updateFragment(position, captionState, false);
		updateFragment(position + 1, captionState, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageSelected(int position)
	{
		// The pager's activeView is cleared before the new page's caption is applied.
		viewPager.activeView = null;
		updateFragment(position, captionState, false);
		
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Initial value only; onCreate overwrites it from saved state or captionsEnabled.
	 */
	private boolean captionState = captionsEnabled;
	
	private PhotoHelper photoHelper = null;

	/**
	 * Uses instantiateItem, which returns the held fragment or builds one and refreshes the weak
	 * map; an index of -1 or getCount() is ignored.
	 */
	private void updateFragment(int index, boolean captionState, boolean animated)
	{
		if ((index >= 0) && (index < pagerAdapter.getCount()))
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);

			if (fragment != null)
				fragment.setCaptionVisible(captionState, animated);
		}	
	}

	/**
	 * Streams an asset into a file in 8192-byte chunks; IOExceptions are printed and rethrown, and
	 * both streams are closed in finally.
	 */
	private static void copyAsset(AssetFileDescriptor assetSrc, File fileDst) throws IOException
	{
	    InputStream in = null;
	    OutputStream out = null;
	    
	    try
	    {
		      in = new BufferedInputStream(assetSrc.createInputStream());

		      out = new BufferedOutputStream(new FileOutputStream(fileDst));
	
		      // Transfer bytes from in to out
		      byte[] buf = new byte[8192];
		      int len;
		      // read returns -1 at end of stream; each partial read writes exactly len bytes.
		      while ((len = in.read(buf)) != -1)
		      {
		          out.write(buf, 0, len);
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
		    	if (in != null)
				{
	                in.close();
				}
		    	
		    	if (out != null)
		    	{
		    		out.close();
				}
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            throw e;
	        }
	    }
	}
	
	private void checkStoragePermission()
	{
		// Must stay equal to the case label in onRequestPermissionsResult.
		permissionRequestCode = 2;

		// If granted, the wallpaper is set at once; otherwise a rationale or a direct request
		// follows and the wallpaper is set from onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Both dialog buttons share this handler, which tells them apart by the which
				// argument.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request for permission (may have no effect if the user has clicked never ask again)
								ActivityCompat.requestPermissions(Gallery97141.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Do nothing
								break;
						}
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
			}
		} else
		{
			// Perform request
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// One permission is requested, so only the first result is checked; a denial or empty
			// result does nothing.
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, set the wallpaper
					setAsWallpaper(viewPager.getCurrentItem());
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Builds an OK/Cancel dialog with the given message; both buttons call the same listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener responseHandler)
	{
		int okButtonStringResource = android.R.string.ok;
		int cancelButtonStringResource = android.R.string.cancel;

		android.support.v7.app.AlertDialog.Builder confirmBox = new android.support.v7.app.AlertDialog.Builder(this);
		confirmBox.setMessage(message);

		confirmBox.setPositiveButton(okButtonStringResource, responseHandler);
		confirmBox.setNegativeButton(cancelButtonStringResource, responseHandler);

        android.support.v7.app.AlertDialog dialog = confirmBox.create();
		dialog.show();
	}

	/**
	 * Copies the asset into internal files under a millisecond timestamp plus the source
	 * extension, e.g. "a.png" becomes "12345.png", then exposes it through the packageName +
	 * ".provider" authority with read permission granted to the receiver.
	 */
	private Intent createShareIntent(int index)
	{
		if (shareEnabled == false)
			return null;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		String srcPath = getAssetPath(index);
		if (srcPath == "")
			return null;

		// The extension keeps its dot, e.g. ".png".
		String extension = srcPath.substring(srcPath.lastIndexOf("."));
		String filename = "" + System.currentTimeMillis() + extension;
		File file = new File(getFilesDir(), filename);
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			is = getAssets().open(srcPath);
			byte[] buffer = new byte[1024];
			fos = new FileOutputStream(file);

			int count = 0;
			// Copies in 1024-byte chunks until read returns 0 or -1.
			while ((count = is.read(buffer, 0, 1024)) > 0)
				fos.write(buffer, 0, count);

			// Streams are closed before the URI is built so the file is complete; finally closes
			// them again quietly.
			fos.close();
			is.close();

			Uri androidUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_STREAM, androidUri);

			return shareIntent;
		}
		catch (Exception e)
		{
			// Copying the image failed, so there is nothing to share
			return null;
		}
		finally
		{
			PhotoHelper.closeQuietly(fos);
			PhotoHelper.closeQuietly(is);
		}
	}

	/**
	 * Wraps the share intent in a system chooser; null from createShareIntent propagates.
	 */
	private Intent createShareChooser(int index)
	{
		if (shareEnabled == false)
			return null;

		Intent shareIntentWrapper = createShareIntent(index);
		if (shareIntentWrapper == null)
			return null;

		return Intent.createChooser(shareIntentWrapper, getString(R.string.share_using));
	}


	private Uri saveImageToPictures(int index, boolean addToMediaStore)
	{
		Uri dstUri = null;
		File dstFile = null;

		String srcPath = getAssetPath(index);
		if (srcPath == "")
			return null;

		Uri srcUri = Uri.parse(srcPath);
		if (srcUri == null)
			return null;

		// E.g. "Gallery97141/gallery_25/a.png" gives name "a.png" and extension ".png".
		String name = srcUri.getLastPathSegment();
		String extension = name.substring(name.lastIndexOf("."));

		// For the media store the base name becomes "wallpaper", e.g. "wallpaper.png", or
		// "wallpaper1.png" if that already exists.
		if (addToMediaStore == true)
		{
			if ((name != null) && ("".equals(name) == false))
			{
				extension = name.substring(name.lastIndexOf("."));
				name = "wallpaper";
			} else
			{
				name = "wallpaper";
				extension = ".jpg";
			}

		} else
		{
			if ((name == null) || ("".equals(name) == true))
			{
				name = "image";
				extension = ".jpg";
			}
		}

		File imagesFolder;
		// API 8 and later use the public Pictures directory; older builds assemble the same path
		// by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				File.separator + "Himpunan Doa Amalan");
		else
			imagesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
				+ File.separator + "Himpunan Doa Amalan");

		if (!imagesFolder.exists())
			imagesFolder.mkdirs();

		String dstUriString = imagesFolder.getAbsolutePath();

		if (dstUriString != null)
			dstUriString = uniqueFileUri(dstUriString, name, extension);

		if (dstUriString != null)
		{
			dstUri = Uri.parse(dstUriString);

			if (dstUri != null)
				dstFile = new File(dstUri.getPath());
		}

		if ((dstUri != null) && (dstFile != null))
		{
			try
			{
				// AssetManager.openFd only works for assets stored uncompressed, otherwise it
				// throws. A failure is logged, and null is returned.
				copyAsset(getResources().getAssets().openFd(srcPath), dstFile);

				// Inform the media scanner about the image
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Null tells setPictureAs that no file was saved.
				dstUri = null;
			}
		}

		return dstUri;
	}

	/**
	 * Saves the image, swaps its file URI for a MediaStore content URI, and offers an ATTACH_DATA
	 * chooser; if no activity handles it, a compat fallback or WallpaperManager is used instead.
	 */
	private void setPictureAs(int index)
	{
		if (wallpaperEnabled == false)
			return;

		String srcPath = getAssetPath(index);
		if (srcPath == "")
			return;

		// wallpaperEnabled is true here, so the saved copy is named "wallpaper".
		Uri mediaUri = saveImageToPictures(index, wallpaperEnabled);
		if (mediaUri == null)
			return;

		File dstFile = new File(mediaUri.getPath());
		// The content URI, not the file URI, is sent so other apps can open it with the read and
		// write grants below.
		mediaUri = findMediaUri(this, dstFile);

		if (mediaUri != null)
		{
			Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			attachIntent.setDataAndType(mediaUri, "image/*");
			attachIntent.putExtra("mimeType", "image/*");
			attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			Intent chooser = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));

			// NEW_TASK lets the chosen app run in its own task.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Log the event to analytics
			String activityTitle = getActivityTitleForAnalytics();

			// Each event is logged twice: once labelled with the asset path, once without a label.
			AnalyticsTracker.trackEvent("Photo", "Set picture as", srcPath);
			AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

			try
			{
				startActivity(chooser);
			}
			catch (ActivityNotFoundException anf)
			{
				if (CompatHelper.hasWallpaperFallback() == true)
				{
					CompatHelper.showWallpaperFallback(this);
				} else
				{
					// No activity can handle the image, so set it as the wallpaper directly
					try
					{
						try
						{
							// Set before setStream so the resulting wallpaper broadcast produces
							// the success toast.
							wallpaperPending = true;

							InputStream iStream = getResources().getAssets().open(srcPath);

							WallpaperManager manager = WallpaperManager.getInstance(this);
							try
							{
								manager.setStream(iStream);
							}
							finally
							{
								PhotoHelper.closeQuietly(iStream);
							}

							activityTitle = getActivityTitleForAnalytics();
							AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", srcPath);
							AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
						}
						catch (IOException e)
						{
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
					catch (NullPointerException npe)
					{
						// A NullPointerException anywhere in this fallback ends the method without
						// a message.
						return;
					}
				}
			}
		}
	}

	/**
	 * On API 9 and later, or when CompatHelper reports support, the chooser path runs; otherwise
	 * the asset stream goes straight to WallpaperManager.
	 */
	private void setAsWallpaper(int index)
	{
		if (wallpaperEnabled == false)
			return;

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (CompatHelper.isSetAsSupported() == true))
		{
			setPictureAs(index);
		} else
		{
			String srcPath = getAssetPath(index);
			if (srcPath == "")
				return;

			InputStream iStream = null;

			try
			{
				wallpaperPending = true;

				iStream = getResources().getAssets().open(srcPath);

				WallpaperManager manager = WallpaperManager.getInstance(this);
				manager.setStream(iStream);

				String activityTitle = getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", srcPath);
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
			}
			catch (IOException e)
			{
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
			finally
			{
				PhotoHelper.closeQuietly(iStream);
			}
		}
	}

	/**
	 * Returns "" for an index out of range or an empty array entry, which every caller checks
	 * before using the path.
	 */
	private String getAssetPath(int index)
	{
		String[] mediaPaths = getResources().getStringArray(R.array.Gallery97141_photo_files);

		if ((index < 0) || (index >= mediaPaths.length) || ("".equals(mediaPaths[index])))
			return "";

		return "Gallery97141/gallery_25/" + mediaPaths[index];
	}

	/**
	 * Looks up the image's _ID by exact file path and returns content URI base + "/" + id; if not
	 * found and the file exists, inserts a row and returns its URI; otherwise null. The cursor is
	 * closed on both branches.
	 */
	private static Uri findMediaUri(Context context, File imageFile)
	{
		// Query the media store for the file
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			new String[]{MediaStore.Images.Media._ID },
			MediaStore.Images.Media.DATA + "=? ",
			new String[] {filePath}, null);

		if ((cursor != null) && cursor.moveToFirst())
		{
			// File was found - return a content URI
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return Uri.withAppendedPath(baseUri, "" + id);
		}
		else
		{
			if (cursor != null)
				cursor.close();

			if (imageFile.exists())
			{
				// File was not found - add file to media store
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			else
				return null;
		}

	}

	private static String uniqueFileUri(String imagesFolder, String name, String extension)
	{
		String filename = name + extension;

		File file = new File(imagesFolder, filename);
		int index = 0;

		while (file.exists())
		{
			index++;

			filename = name + index + extension;
			file = new File(imagesFolder, filename);
		}

		return "file://" + imagesFolder + File.separator + filename;
	}
}
