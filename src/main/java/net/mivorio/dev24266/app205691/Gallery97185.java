/*
 * Shows a swipeable gallery of photos bundled as assets, one PhotoViewerFragment per page, with
 * optional captions, sharing and set-as-wallpaper actions. PhotoPagerAdapter builds pages from
 * three parallel string arrays and keeps weak references to live fragments, so a caption toggle
 * reaches every page that currently exists. The captionsShown flag is shared by the activity, the
 * adapter and the page-change callbacks, and it survives recreation through the saved instance
 * state. Wallpaper requests first pass a storage-permission check. They then either export the
 * asset to Pictures and offer a system chooser, or feed it straight to WallpaperManager, while a
 * registered broadcast receiver reports success whenever wallpaperPending is set.
 */
package net.mivorio.dev24266.app205691;

import android.Manifest;
import android.app.Dialog;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery97185 extends MivorioActivity implements ViewPager.OnPageChangeListener {

	PhotoViewPager photoPager;

	/**
	 * Registered in onCreate and unregistered in onDestroy; it reacts only while wallpaperPending
	 * is true.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	/**
	 * Static, so one helper serves every instance; isParentReachable passes this activity and a
	 * fixed string to it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Bundle key under which captionsShown is saved and restored.
	 */
	private static final String KEY_CAPTION_STATE = "CaptionState";

	@Override
	protected int getDetailOverridesResId() {
		// The two unpinned styles are swapped for their pinned variants; any other style from the
		// superclass is returned unchanged.
		int resId = super.getDetailOverridesResId();
		if ( resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ) resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if ( resId == R.style.DetailOverrides_UnpinnedNoImage ) resId = R.style.DetailOverrides_PinnedNoImage;
		return resId;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Gallery97185_activity_title );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	int selectedIndex = -1;
	/**
	 * When true, onCreate reads the index_position extra and jumps to that page.
	 */
	private boolean openAtIndex = false;
	/**
	 * Gates the wallpaper menu item, the wallpaper context item and both set-as paths.
	 */
	private boolean wallpaperEnabled = false;
	/**
	 * Gates the share menu item, the share context item and share intent creation.
	 */
	private boolean shareEnabled = false;

	// Captions
	private boolean captionsDefault = false;
	/**
	 * Starting value only; onCreate overwrites it from saved state or captionsDefault.
	 */
	private boolean captionsShown = captionsDefault;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Gallery97185_activity_title );
		// After recreation a missing key defaults to true, while a fresh start uses
		// captionsDefault.
		captionsShown = ( savedInstanceState != null ) ? savedInstanceState.getBoolean( KEY_CAPTION_STATE, true ) : captionsDefault;

		// Must be set before setAdapter below, because getItem hands photoHelper to every new
		// fragment.
		photoHelper = PhotoHelper.getInstance( this );

		IntentFilter wallpaperFilter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
		// Matched by unregisterReceiver in onDestroy; it stays registered for the activity's whole
		// life so the wallpaper-changed broadcast is seen after a direct set.
		registerReceiver( wallpaperReceiver, wallpaperFilter );

		pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );

		photoPager = ( PhotoViewPager ) findViewById( R.id.pager );

		float density = getResources().getDisplayMetrics().density;
		// Gives a 16 dp gap between pages; for example, density 2.0 gives 32 px.
		int pageMarginPx = ( int ) ( 16 * density );
		photoPager.setPageMargin( pageMarginPx );
		photoPager.setAdapter( pagerAdapter );
		// This activity receives page callbacks that push captionsShown into the visible
		// fragments.
		photoPager.setOnPageChangeListener( this );

		if ( this.openAtIndex ) {
			Bundle extras = getIntent().getExtras();
			int index = -1;
			if ( extras != null ) index = extras.getInt( "index_position", -1 );
			// Jumps without animation; -1 means the extra was absent, so the pager stays on page
			// 0.
			if ( index != -1 ) photoPager.setCurrentItem( index, false );
		}

		LinearLayout contentAd = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdLoader.loadAd( this, contentAd, AdConfig.AdPlacement.CONTENT );
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.photo_main );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAd = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		// Loads the content ad again when the superclass signals a delayed load, using the same
		// container and placement as onCreate.
		AdLoader.loadAd( this, contentAd, AdConfig.AdPlacement.CONTENT );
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
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver( wallpaperReceiver );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.photo_viewer_options_menu, menu );

		if ( menu != null ) {
			// The captions item stays in the menu only when captionsDefault is true.
			if ( ! captionsDefault ) {
				MenuItem captionsItem = menu.findItem( R.id.captions );
				if ( captionsItem != null ) menu.removeItem( R.id.captions );
			}
			// The inflated wallpaper item is removed unless wallpaperEnabled is set.
			if ( ! wallpaperEnabled ) {
				MenuItem wallpaperItem = menu.findItem( R.id.set_as_wallpaper );
				if ( wallpaperItem != null ) menu.removeItem( R.id.set_as_wallpaper );
			}
		}

		// The share action is added in code rather than inflated, and it is pinned to the toolbar
		// with its icon.
		if ( shareEnabled ) {
			MenuItem shareItem = menu.add ( 0,
					R.id.share,
					0,
					R.string.options_menu_share);
			if ( shareItem != null ) {
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction( showAsAction );

				shareItem.setShowAsAction( showAsAction );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {

			case R.id.captions: {
				// The current page is updated with animation and the other live pages
				// without it. Pages already destroyed pick up captionsShown from getItem when they
				// are rebuilt.
				captionsShown = ! captionsShown;
				int currentItem = photoPager.getCurrentItem();
				refreshFragment( currentItem, captionsShown, true );
				// fragmentRefs may lack an entry, or hold a cleared reference, for pages the
				// adapter destroyed; those pages are skipped here.
				for ( int i = 0; i < pagerAdapter.getCount(); i++ ) {
					Fragment fragment = null;
					WeakReference< Fragment > reference = pagerAdapter.fragmentRefs.get( i );
					if ( reference != null ) fragment = reference.get();
					PhotoViewerFragment otherFragment = ( PhotoViewerFragment ) fragment;
					if ( i != currentItem && otherFragment != null )otherFragment.setCaptionVisible( captionsShown, false );
				}
				break;
			}
			case R.id.share: {
				// A null chooser means sharing is off or the asset could not be copied, so nothing
				// is started.
				Intent shareChooser = createShareChooser( photoPager.getCurrentItem() );
				if ( shareChooser != null ) {
					startActivity( shareChooser );
				}
				break;
			}
			case R.id.set_as_wallpaper: {
				// The wallpaper is set only after storage permission is confirmed, either at once
				// or later in onRequestPermissionsResult.
				ensureStoragePermission();
				break;
			}
			default:
				return super.onOptionsItemSelected( item );
		}
		return true;
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );
		menu.setHeaderTitle( R.string.photo_context_menu_title );
		// Group ids identify the action in onContextItemSelected: 1 for wallpaper and 3 for share;
		// every item has id 0.
		if ( wallpaperEnabled ) menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );
		if ( shareEnabled ) menu.add( 3, 0, 0, R.string.photo_context_menu_share );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean result = false;

		// The chosen action applies to the page that is showing now.
		int itemIndex = photoPager.getCurrentItem();
		if ( itemIndex != -1 ) {
			switch ( item.getGroupId() ) {

				case 1:
					if ( wallpaperEnabled )
						ensureStoragePermission();
					result = true;
					break;

				// Group 2 has no action but is still reported as handled.
				case 2:
					result = true;
					break;

				case 3:
					if ( shareEnabled ) {
						Intent shareIntent = createShareChooser( itemIndex );
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;

				default:
					result = super.onContextItemSelected( item );
			}

		}
		else {
			result = super.onContextItemSelected( item );
		}
		return result;
	}

	PhotoPagerAdapter pagerAdapter;
	private PhotoHelper photoHelper = null;

	@Override
	public void onPageSelected( int position )
	{
		photoPager.activeView = null;
		// The newly selected page receives the current caption state without animation.
		refreshFragment( position, captionsShown, false );
	}

	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
	{
		// During a swipe both the page at position and the one to its right can be visible, so
		// both get the caption state; on the last page, position + 1 equals getCount and
		// refreshFragment ignores it.
		refreshFragment( position, captionsShown, false );
		refreshFragment( position + 1, captionsShown, false );
	}

	@Override
	public void onPageScrollStateChanged( int state ) {
	}

	/**
	 * Out-of-range positions are ignored. instantiateItem returns the existing fragment for the
	 * position or creates one, and it also refreshes that fragment's weak reference in
	 * fragmentRefs.
	 */
	private void refreshFragment( int itemPosition, boolean captionsEnabled, boolean animate )
	{
		if ( itemPosition >= 0 && itemPosition < pagerAdapter.getCount() ) {
			PhotoViewerFragment fragment = ( PhotoViewerFragment ) pagerAdapter.instantiateItem( photoPager, itemPosition );
			if ( fragment != null )
				fragment.setCaptionVisible( captionsEnabled, animate );
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Maps each position to a weak reference to the fragment last instantiated there, so the
		 * map does not keep destroyed pages alive.
		 */
		Map< Integer, WeakReference< Fragment > > fragmentRefs;

		public PhotoPagerAdapter( FragmentManager fm )
		{
			super( fm );
			this.fragmentRefs = new HashMap<>();
		}

		@Override
		public int getCount()
		{
			// The page count follows the files array, so the titles and captions arrays need at
			// least as many entries or getItem indexes past their end.
			return getResources().getStringArray( R.array.Gallery97185_photo_files ).length;
		}

		@Override
		public Fragment getItem( int position )
		{
			Resources res = getResources();
			if ( res == null ) return null;
			String[] photoFiles = res.getStringArray( R.array.Gallery97185_photo_files );
			String[] photoTitles = res.getStringArray( R.array.Gallery97185_photo_titles );
			String[] photoCaptions = res.getStringArray( R.array.Gallery97185_photo_captions );
			if ( photoFiles == null || photoTitles == null || photoCaptions == null ) return null;

			// Builds the same asset path layout as getPhotoAssetPath.
			String photoFile = "Gallery97185/gallery_64/" + photoFiles[ position ];
			String photoTitle = photoTitles[ position ];
			String photoCaption = photoCaptions[ position ];

			// New pages take the current captionsShown, which is how pages rebuilt after
			// destruction pick up a toggle.
			return PhotoViewerFragment.newInstance( photoFile, photoTitle, photoCaption, captionsShown, photoHelper );
		}

		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			Object object = super.instantiateItem( container, position );
			if ( object != null ) {
				PhotoViewerFragment fragment = ( PhotoViewerFragment ) object;
				WeakReference< Fragment > oldReference = fragmentRefs.get( position );
				// The previous reference for this position is cleared before it is replaced, so a
				// stale fragment can no longer be reached through the map.
				if ( oldReference != null ) oldReference.clear();
				fragmentRefs.put( position, new WeakReference< Fragment >( fragment ) );
			}
			return object;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object )
		{
			super.destroyItem( container, position, object );
			WeakReference< Fragment > oldReference = fragmentRefs.get( position );
			// The entry stays in the map but now yields null, which the captions loop treats as no
			// fragment.
			if ( oldReference != null ) oldReference.clear();
		}
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( outState != null ) {
			// Read back in onCreate and in onRestoreInstanceState.
			outState.putBoolean( KEY_CAPTION_STATE, captionsShown );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		if ( savedInstanceState != null ) {
			// Defaults to true when the key is absent, matching onCreate.
			captionsShown = savedInstanceState.getBoolean( KEY_CAPTION_STATE, true );
		}
		super.onRestoreInstanceState( savedInstanceState );
	}

	final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// The flag limits the toast to changes this activity started; other wallpaper changes
			// are ignored.
			if ( Gallery97185.this.wallpaperPending ) {
				Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
				Gallery97185.this.wallpaperPending = false;
			}
		}
	}

	private int permissionRequestCode;

	private void ensureStoragePermission() {
		// This is the request code checked in onRequestPermissionsResult; the anonymous listener
		// reads this field when the user taps OK.
		permissionRequestCode = 2;
		if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// When a rationale is due, the request is made only if the user accepts the dialog;
			// cancel does nothing.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionRationale( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						if ( which == Dialog.BUTTON_POSITIVE )
							ActivityCompat.requestPermissions( Gallery97185.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode );
					}
				} );
			}
			else {
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2 );
			}
		}
		else {
			int currentPhotoIndex = photoPager.getCurrentItem();
			// Permission is already held, so the wallpaper is set straight away.
			setAsWallpaper( currentPhotoIndex );
		}
	}

	private void showPermissionRationale( String explanation, DialogInterface.OnClickListener listener )
	{
		// Both buttons share one listener, which tells them apart by its which argument.
		Dialog dialog = new AlertDialog.Builder( this )
				.setMessage( explanation )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.create();

		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode ) {
			case 2:
				// An empty grantResults array, as when the request is interrupted, is treated as a
				// denial.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					int currentPhotoIndex = photoPager.getCurrentItem();
					setAsWallpaper( currentPhotoIndex );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	private Uri exportPhotoToPictures( int positionInList, boolean isWallpaper )
	{
		Uri resultUri = null;
		String assetLocation = getPhotoAssetPath( positionInList );
		// An empty path marks an invalid index from getPhotoAssetPath.
		if ( assetLocation != "" ) {
			Uri uri = Uri.parse( assetLocation );
			if ( uri != null ) {
				// The extension keeps its dot; for example, photo.jpg gives .jpg.
				String fileName = uri.getLastPathSegment();
				int dotIndex = fileName.lastIndexOf( "." );
				String extension = fileName.substring( dotIndex );

				if ( isWallpaper ) {
					if ( fileName != null && ! "".equals( fileName ) ) {
						dotIndex = fileName.lastIndexOf( "." );
						extension = fileName.substring( dotIndex );
					}
					else {
						extension = ".jpg";
					}
					// For wallpaper the file is saved as wallpaper plus the original extension, so
					// repeated exports become wallpaper1.jpg, wallpaper2.jpg and so on through
					// uniqueFileUrl.
					fileName = "wallpaper";
				}
				else {
					if ( fileName == null || "".equals( fileName ) ) {
						fileName = "image";
						extension = ".jpg";
					}
				}

				File exportDirectory = null;
				// Newer builds use the public Pictures directory API, and older ones build the
				// same Pictures path by hand; both end in a fixed app subfolder.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
					exportDirectory = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), File.separator + "Himpunan Doa Amalan" );
				else
					exportDirectory = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan" );

				// Missing parent folders are created so that the copy below can open its output
				// file.
				if ( ! exportDirectory.exists() )
					exportDirectory.mkdirs();

				String exportPath = exportDirectory.getAbsolutePath();
				if (exportPath != null)
					exportPath = uniqueFileUrl(exportPath, fileName, extension);

				if (exportPath != null)
					resultUri = Uri.parse(exportPath);

				File exportFile = null;
				if (resultUri != null)
					exportFile = new File(resultUri.getPath());

				if ( exportFile != null ) {
					try {
						// An IOException here is logged, and null is returned.
						AssetFileDescriptor afd = getResources().getAssets().openFd( assetLocation );
						copyAssetToFile( afd, exportFile );
						// The media scan broadcast lets the system index the new image.
						Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri );
						sendBroadcast( mediaScanIntent );
					} catch ( IOException e ) {
						e.printStackTrace();
						resultUri = null;
					}
				}
			}
		}
		return resultUri;
	}

	/**
	 * Looks up the image row whose DATA column equals the file's absolute path and returns its
	 * content URI, built from the row id. With no row it inserts one if the file exists, and it
	 * returns null otherwise.
	 */
	private static Uri findOrInsertMediaUri( Context context, File mediaFile ) {
		String filePath  = mediaFile.getAbsolutePath();
		int entryId = -1;
		Cursor cursor = context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { filePath }, null );
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
			entryId = cursor.getInt( idIndex );
			cursor.close();
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return Uri.withAppendedPath( contentUri, String.valueOf( entryId ) );
		}
		else {
			// The cursor is closed on both branches before any insert.
			if ( cursor != null ) cursor.close();
			if ( mediaFile.exists() ) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			}
		}

		return null;
	}

	private static String uniqueFileUrl( String directory, String name, String fileExtension )
	{
		String fileName = name + fileExtension;
		File defaultFile = new File( directory, fileName );
		int fileSequenceNumber = 0;
		while ( defaultFile.exists() ) {
			fileSequenceNumber++;
			fileName = name + fileSequenceNumber + fileExtension;
			defaultFile = new File( directory, fileName );
		}
		return "file://" + directory + File.separator + fileName;
	}

	/**
	 * Streams the asset in 8192-byte chunks until read returns -1; errors are printed and
	 * rethrown, so exportPhotoToPictures can return null.
	 */
	private static void copyAssetToFile( AssetFileDescriptor asset, File destFile ) throws IOException
	{
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			inputStream = new BufferedInputStream( asset.createInputStream() );
			outputStream = new BufferedOutputStream( new FileOutputStream( destFile ) );
			byte[] buffer = new byte[8192];
			int byteCount = 0;
			while ( ( byteCount = inputStream.read( buffer ) ) != -1 ) {
				outputStream.write( buffer, 0, byteCount );
			}
		} catch ( IOException e ) {
			e.printStackTrace();
			throw e;

		} finally {
			try {
				if ( inputStream != null ) inputStream.close();
				if ( outputStream != null ) outputStream.close();
			} catch ( IOException e ) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	private String getPhotoAssetPath( int indexInList )
	{
		Resources res = getResources();
		String[] photoFiles = res.getStringArray( R.array.Gallery97185_photo_files );
		// Out-of-range indexes and empty array entries return an empty string, which callers treat
		// as no photo.
		if ( indexInList < 0 || indexInList >= photoFiles.length || "".equals( photoFiles[ indexInList ] ) ) return "";
		return "Gallery97185/gallery_64/" + photoFiles[ indexInList ];
	}

	private void setAsWallpaper( int photoIndex )
	{
		if ( wallpaperEnabled ) {
			// On API 9 and above, or when CompatHelper.isSetAsSupported is true, the photo goes
			// through the system "set as" chooser; WallpaperManager is used directly only
			// otherwise.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported() )
				attachAsPicture( photoIndex );
			else {
				String assetPath = getPhotoAssetPath( photoIndex );
				if ( assetPath != "" ) {
					try {
						// Set before setStream so that the change broadcast finds it true and
						// shows the success toast.
						wallpaperPending = true;
						InputStream is = getResources().getAssets().open( assetPath );
						WallpaperManager wpm = WallpaperManager.getInstance( this );
						try {
							wpm.setStream( is );
						} finally {
							// The inner finally closes the stream even when setStream throws.
							is.close();
						}

						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", assetPath );
						AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", null );
					} catch ( IOException e ) {
						// Reset so that a later, unrelated wallpaper change does not show the
						// success toast.
						wallpaperPending = false;
						Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
	}

	private void attachAsPicture( int position )
	{
		if ( wallpaperEnabled ) {
			String assetPath = getPhotoAssetPath( position );
			if ( assetPath != "" ) {
				// A copy is exported to Pictures first, because the chooser is given a MediaStore
				// content URI rather than an asset path.
				Uri uri = exportPhotoToPictures( position, wallpaperEnabled );
				if ( uri == null ) return;
				File mediaFile = new File( uri.getPath() );
				final Uri contentUri = findOrInsertMediaUri( this, mediaFile );
				if ( contentUri != null ) {
					Intent intent = new Intent( Intent.ACTION_ATTACH_DATA );
					intent.setDataAndType( contentUri, "image/*" );
					intent.putExtra( "mimeType", "image/*" );
					// Lets the receiving app open the content URI through these grants.
					intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

					Intent chooserIntent = Intent.createChooser( intent, getString( R.string.set_as_chooser_title ) );
					chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent( "Photo", "Set picture as", assetPath );
					AnalyticsTracker.trackEvent( "Photo", "Set picture as", null );

					try {
						startActivity( chooserIntent );
					}
					catch ( ActivityNotFoundException exception ) {
						// When no app can handle the chooser, a compatibility fallback is shown if
						// available; otherwise the asset is set directly, as in setAsWallpaper.
						if ( CompatHelper.hasWallpaperFallback() )
							CompatHelper.showWallpaperFallback( this );
						else {
							try {
								if ( assetPath != "" ) {
									try {
										wallpaperPending = true;
										InputStream is = getResources().getAssets().open( assetPath );
										WallpaperManager wpm = WallpaperManager.getInstance( this );
										try {
											wpm.setStream( is );
										} finally {
											is.close();
										}

										getActivityTitleForAnalytics();
										AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", assetPath );
										AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", null );
									} catch ( IOException e ) {
										wallpaperPending = false;
										Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
									}
								}
							}
							catch ( NullPointerException exception2 ) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True from a direct WallpaperManager call until the change broadcast arrives or the call
	 * fails.
	 */
	private boolean wallpaperPending = false;

	private Intent buildShareIntent( int indexInList )
	{
		Intent resultIntent = null;

		if ( shareEnabled ) {
			resultIntent = new Intent( Intent.ACTION_SEND );
			resultIntent.setType( "image/*" );
			String assetLocation = getPhotoAssetPath( indexInList );
			if ( assetLocation == "" ) return null;
			int dotIndex = assetLocation.lastIndexOf( "." );
			String extension = assetLocation.substring( dotIndex );
			// A name from the current time keeps repeated shares from overwriting each other; a
			// .png asset gives the millisecond count followed by .png.
			String tempFileName = System.currentTimeMillis() + extension;
			// The copy is written to internal storage, so a FileProvider URI is needed for other
			// apps to read it.
			File dest = new File( getFilesDir(), tempFileName );

			InputStream input = null;
			FileOutputStream output = null;
			try {
				byte[] buf = new byte[ 1024 ];
				input = getAssets().open( assetLocation );
				output = new FileOutputStream( dest );
				int len;
				// Copies in 1024-byte chunks until read returns no bytes.
				while ( ( len = input.read( buf, 0, 1024 ) ) > 0 ) {
					output.write( buf, 0, len );
				}
				output.close();
				input.close();

				Uri shareUri;

				// FileProviderWrapper is given the package name with .provider appended as the
				// authority.
				String authority = getPackageName() + ".provider";
				Context context = getApplicationContext();
				shareUri = FileProviderWrapper.getUriForFile( context, authority, dest );

				resultIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

				resultIntent.putExtra( Intent.EXTRA_STREAM, shareUri );
			}
			catch ( Exception e ) {
				PhotoHelper.closeQuietly( output );
				PhotoHelper.closeQuietly( input );
				resultIntent = null;
			}
		}

		return resultIntent;
	}

	private Intent createShareChooser( int indexInList )
	{
		Intent shareIntent = null;
		if ( shareEnabled ) {
			shareIntent = buildShareIntent( indexInList );

			if ( shareIntent != null )
				shareIntent = Intent.createChooser( shareIntent, getString( R.string.share_using ) );
		}
		return shareIntent;
	}

}
