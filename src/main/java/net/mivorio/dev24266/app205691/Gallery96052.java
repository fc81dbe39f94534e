/*
 * Shows a fixed set of photos bundled as assets in a swipeable pager, one fragment per photo, and
 * lets the user toggle captions, share a photo or use it as wallpaper. Each photo's file name,
 * title and caption come from three parallel string-array resources indexed by page position, and
 * the page count is the length of the file array. Caption visibility lives in captionsVisible; it
 * survives recreation through the "CaptionState" bundle key and is pushed into live fragments by
 * the page callbacks and the captions menu item. Sharing copies the asset into internal storage
 * behind a provider URI, while the wallpaper path asks for storage permission, exports the asset
 * to the public Pictures folder, registers it with MediaStore and offers a "set as" chooser,
 * falling back to WallpaperManager. A wallpaper-changed receiver reports success only while
 * wallpaperPending is set.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own pager for page changes so that pages coming into view always match the
 * current caption setting.
 */
public class Gallery96052 extends MivorioActivity
        implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean openAtIndex = false;
    /**
     * Gates the wallpaper context item, the wallpaper options item and both wallpaper methods.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share context item, the share options item and both share-intent builders.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle; also the default caption state
     * on a fresh start.
     */
    private boolean captionsAvailable = false;
    /**
     * Final, so the same instance is registered in onCreate and unregistered in onDestroy; the
     * pairing requires that.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a WallpaperManager.setStream call and cleared on failure or when the
     * receiver shows the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so captionsAvailable already holds its value
     * here; onCreate then overwrites this from saved state or captionsAvailable.
     */
    private boolean captionsVisible = captionsAvailable;
    /**
     * Assigned in onCreate before the adapter is attached, so every fragment built in getItem
     * receives a non-null helper.
     */
    private PhotoHelper photoHelper = null;
    /**
     * Always set to 2 before use, matching the case 2 branch in onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    /**
     * During a swipe the page at position and the one to its right can both be on screen, so both
     * get the caption state without animation; for the last page position + 1 fails the bounds
     * check in refreshPhotoFragment and is skipped, e.g. position 4 of 5 photos.
     */
    @Override
    public final void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
        refreshPhotoFragment( position, captionsVisible, false );
        refreshPhotoFragment( position + 1, captionsVisible, false );
    }

    @Override
    public final void onPageScrollStateChanged( int state )
    {
    }

    /**
     * Clears the pager's activeView before applying the caption state to the newly selected page.
     */
    @Override
    public final void onPageSelected( int position )
    {
        viewPager.activeView = null;
        refreshPhotoFragment( position, captionsVisible, false );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Gallery96052_activity_title );
    }

    /**
     * Swaps each unpinned detail style from the base class for its pinned counterpart; any other
     * style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int resId = super.getDetailOverridesResId();

        if( resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
        {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if( resId == R.style.DetailOverrides_UnpinnedNoImage )
        {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.photo_main );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the fixed "material" argument.
        return parentChecker.isParentReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The base onCreate runs first, since the toolbar title and findViewById depend on the
        // content view it sets up.
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.Gallery96052_activity_title );

        // Check whether we're recreating a previously destroyed instance
        if( savedInstanceState != null )
        {
            // Restore value of members from saved state
            captionsVisible = savedInstanceState.getBoolean( "CaptionState", true );
        }
        else
        {
            captionsVisible = captionsAvailable;
        }

        // Must happen before the adapter can call getItem, which hands photoHelper to each new
        // fragment.
        photoHelper = PhotoHelper.getInstance( this );

        IntentFilter filter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
        // Paired with unregisterReceiver in onDestroy; without it the success toast in
        // WallpaperChangedReceiver never appears.
        registerReceiver( wallpaperReceiver, filter );

        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );
        viewPager = (PhotoViewPager) findViewById( R.id.pager );
        // Converts a 16 dp gap between pages into pixels for this screen, e.g. 32 px at a density
        // of 2.0.
        viewPager.setPageMargin( (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics() ) );
        viewPager.setAdapter( pagerAdapter );
        // The activity itself receives page events, which drive refreshPhotoFragment.
        viewPager.setOnPageChangeListener( this );

        if( openAtIndex )
        {
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if( extras != null )
            {
                // -1 marks a missing extra, so the pager stays on its first page.
                index = extras.getInt( "index_position", -1 );
            }

            if( index != -1 )
            {
                // false jumps straight to the page with no scroll animation, so no intermediate
                // pages flash by.
                viewPager.setCurrentItem( index, false );
            }
        }

        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );
    }


    /**
     * The same listener is bound to OK and Cancel, so the listener must test which button was
     * pressed; checkWritePermission acts only on BUTTON_POSITIVE.
     */
    private void showPermissionRationale( String message, DialogInterface.OnClickListener listener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .create()
                .show();
    }


    /**
     * Reads the caption state before calling super, so captionsVisible is already set while the
     * base class restores the view hierarchy.
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        // Always call the superclass so it can restore the view hierarchy
        if( savedInstanceState != null )
        {
            captionsVisible = savedInstanceState.getBoolean( "CaptionState", true );
        }

        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Writes captionsVisible under the key that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // Save the caption state
        super.onSaveInstanceState( savedInstanceState );
        if( savedInstanceState != null )
        {
            savedInstanceState.putBoolean( "CaptionState", captionsVisible );
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; Android reports a leaked receiver if an
        // activity is destroyed while still registered.
        unregisterReceiver( wallpaperReceiver );
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Reloads the content ad into the same layout onCreate used, after the base class's
     * delayed-load hook.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );
    }

    /**
     * Looks up the fragment for a page and sets its caption visibility; out-of-range indexes are
     * ignored, so callers can pass neighbours such as position + 1 freely.
     */
    private void refreshPhotoFragment( int index, boolean showCaption, boolean animate )
    {
        if( index >= 0 && index < pagerAdapter.getCount() )
        {
            // instantiateItem serves as the lookup: the FragmentStatePagerAdapter base returns a
            // fragment it already holds for that position, and the override below also records the
            // result in fragmentRefs.
            PhotoViewerFragment current = (PhotoViewerFragment) pagerAdapter.instantiateItem( viewPager, index );
            if( current != null )
            {
                current.setCaptionVisible( showCaption, animate );
            }
        }
    }

    /**
     * Items are told apart by group id (1 wallpaper, 3 share), not item id, which is 0 for every
     * item; onContextItemSelected switches on the same groups.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
        // Set header title and icon
        menu.setHeaderTitle( R.string.photo_context_menu_title );

        // Add menu items
        if( wallpaperEnabled )
        {
            menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );
        }

        if( shareEnabled )
        {
            menu.add( 3, 0, 0, R.string.photo_context_menu_share );
        }
    }

    /**
     * Copies the whole asset descriptor stream to destination in 8192-byte chunks, creating or
     * overwriting the file. Any IOException is printed and rethrown; exportPhoto relies on that to
     * delete the partial file.
     */
    private static void copyStream( AssetFileDescriptor sourceFd, File destination ) throws IOException
    {
        InputStream input = null;
        OutputStream output = null;

        try
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            input = new BufferedInputStream( sourceFd.createInputStream() );
            output = new BufferedOutputStream( new FileOutputStream( destination ) );

            while( (bytesRead = input.read( buffer )) != -1 )
            {
                output.write( buffer, 0, bytesRead );
            }
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            // Input is closed before output, and a failure while closing is printed and rethrown
            // to the caller.
            try
            {
                if( input != null )
                {
                    input.close();
                }
                if( output != null )
                {
                    output.close();
                }
            }
            catch( IOException closeEx )
            {
                closeEx.printStackTrace();
                throw closeEx;
            }
        }
    }

    /**
     * An inner class, so getItem reads the activity's current captionsVisible and photoHelper when
     * each fragment is built.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps page position to the fragment last instantiated there; weak references let the
         * captions toggle reach live fragments without keeping destroyed ones in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter( FragmentManager fm )
        {
            super( fm );
        }

        /**
         * Builds the fragment for one page from the parallel arrays, e.g. position 2 takes
         * files[2] under the gallery prefix, titles[2] and captions[2]. The title and caption
         * arrays must be at least as long as the file array, since getCount uses its length.
         * Returns null if resources are unavailable.
         */
        @Override
        public final Fragment getItem( int position )
        {
            Fragment fragment = null;
            Resources resources = getResources();

            if( resources != null )
            {
                String[] fileArray = resources.getStringArray( R.array.Gallery96052_photo_files );
                String[] titleArray = resources.getStringArray( R.array.Gallery96052_photo_titles );
                String[] captionArray = resources.getStringArray( R.array.Gallery96052_photo_captions );

                if( fileArray != null && titleArray != null && captionArray != null )
                {
                    fragment = PhotoViewerFragment.newInstance( "Gallery96052/gallery_13/" + fileArray[ position ], titleArray[ position ], captionArray[ position ], captionsVisible, photoHelper );
                }
            }

            return fragment;
        }

        /**
         * Records every fragment the base adapter returns, whether new or reused, replacing any
         * older reference for that position.
         */
        @Override
        public final Object instantiateItem( ViewGroup container, int position )
        {
            Object object = super.instantiateItem( container, position );
            if( object != null )
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                WeakReference<Fragment> ref = fragmentRefs.get( position );
                if( ref != null )
                {
                    // Clearing the previous reference before replacing it means a stale fragment
                    // is no longer reachable from fragmentRefs.
                    ref.clear();
                }

                fragmentRefs.put( position, new WeakReference<Fragment>( fragment ) );
            }

            return object;
        }

        /**
         * Clears the weak reference but keeps the map entry, so later lookups get a null fragment
         * and skip it.
         */
        @Override
        public final void destroyItem( ViewGroup container, int position, Object object )
        {
            super.destroyItem( container, position, object );

            WeakReference<Fragment> ref = fragmentRefs.get( position );
            if( ref != null )
            {
                ref.clear();
            }
        }

        @Override
        public final int getCount()
        {
            // Reads the array on every call, so the count always matches what getItem and
            // getPhotoPath index.
            return getResources().getStringArray( R.array.Gallery96052_photo_files ).length;
        }
    }

    /**
     * Returns the asset path for a page, or "" when the index is out of range or the array entry
     * is empty; every caller tests for "" before using the result. Uses the same prefix as
     * getItem.
     */
    private String getPhotoPath( int index )
    {
        String filePath = "";
        String[] fileArray = getResources().getStringArray( R.array.Gallery96052_photo_files );

        if( index >= 0 && index < fileArray.length && !"".equals( fileArray[ index ] ) )
        {
            filePath = "Gallery96052/gallery_13/" + fileArray[ index ];
        }

        return filePath;
    }

    /**
     * Copies the asset into the app's files directory and returns an ACTION_SEND intent streaming
     * it through the package's ".provider" FileProvider authority. Returns null when sharing is
     * disabled, the index has no photo, or any step throws.
     */
    private Intent createShareIntent( int index )
    {
        if( shareEnabled )
        {
            Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
            shareIntent.setType( "image/*" );
            String filePath = getPhotoPath( index );
            if( filePath != "" )
            {

                // The new file keeps the asset's extension and takes a millisecond-timestamp name,
                // e.g. "sunset.png" becomes "<millis>.png", so repeated shares do not overwrite
                // each other.
                String extension = filePath.substring( filePath.lastIndexOf( "." ) );
                String fileName = System.currentTimeMillis() + extension;
                File shareFile = new File( getFilesDir(), fileName );
                AssetManager assetMgr = getAssets();
                InputStream in = null;
                FileOutputStream out = null;
                try
                {
                    in = assetMgr.open( filePath );
                    final byte[] buff = new byte[ 1024 ];
                    int read;

                    out = new FileOutputStream( shareFile );

                    while( (read = in.read( buff, 0, buff.length )) > 0 )
                    {
                        out.write( buff, 0, read );
                    }

                    // The explicit closes flush the copy before a URI is handed out; the finally
                    // block also passes both streams to PhotoHelper.closeQuietly for the paths
                    // where an exception skipped these closes.
                    out.close();
                    in.close();

                    Uri uriToStream = FileProviderWrapper.getUriForFile( getApplicationContext(), getPackageName() + ".provider", shareFile );
                    // Lets the app the user picks read the provider URI without any permission of
                    // its own.
                    shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                    shareIntent.putExtra( android.content.Intent.EXTRA_STREAM, uriToStream );

                }
                catch( Exception ex )
                {
                    shareIntent = null;
                }
                finally
                {
                    PhotoHelper.closeQuietly( out );
                    PhotoHelper.closeQuietly( in );
                }

                return shareIntent;
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a titled chooser; null propagates whenever createShareIntent
     * fails, and both callers check for it before startActivity.
     */
    private Intent createShareChooser( int index )
    {
        if( shareEnabled )
        {
            Intent shareIntent = createShareIntent( index );
            if( shareIntent != null )
            {
                return Intent.createChooser( shareIntent, getString( R.string.share_using ) );
            }
        }

        return null;
    }

    /**
     * Exports the photo to public storage, resolves its MediaStore content URI and offers an
     * ACTION_ATTACH_DATA ("set as") chooser. If no activity can handle it, CompatHelper's fallback
     * is shown when available; otherwise the asset itself, not the exported copy, is streamed into
     * WallpaperManager.
     */
    private void setAsPicture( int index )
    {
        if( wallpaperEnabled )
        {
            String assetFilePath = getPhotoPath( index );
            if( assetFilePath != "" )
            {
                File fileToSet = null;
                Uri fileUri = exportPhoto( index, wallpaperEnabled );
                if( fileUri == null )
                {
                    Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                    return;
                }
                fileToSet = new File( fileUri.getPath() );

                // The chooser receives a MediaStore content URI rather than the file path; when no
                // row matches and the file is missing, uri is null and nothing is launched.
                Uri uri = findMediaUri( this, fileToSet );

                if( uri != null )
                {

                    Intent intent = new Intent( Intent.ACTION_ATTACH_DATA );
                    intent.setDataAndType( uri, "image/*" );
                    intent.putExtra( "mimeType", "image/*" );
                    intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

                    Intent chooserIntent = Intent.createChooser( intent, getString( R.string.set_as_chooser_title ) );
                    // Needed if the chooser is started from a context outside an existing task.
                    chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent( "Photo", "Set picture as", assetFilePath );
                    AnalyticsTracker.trackEvent( "Photo", "Set picture as", null );
                    try
                    {
                        startActivity( chooserIntent );
                    }
                    catch( ActivityNotFoundException ex1 )
                    {
                        if( CompatHelper.hasWallpaperFallback() )
                        {
                            CompatHelper.showWallpaperFallback( this );
                        }
                        else
                        {
                            try
                            {
                                // No activity can take the picture, so set it as wallpaper directly
                                if( assetFilePath != "" )
                                {
                                    try
                                    {
                                        // Set before setStream so that the
                                        // ACTION_WALLPAPER_CHANGED broadcast it triggers produces
                                        // the success toast; reset when the stream cannot be
                                        // opened or applied.
                                        wallpaperPending = true;

                                        InputStream in = getResources().getAssets().open( assetFilePath );
                                        try
                                        {
                                            WallpaperManager.getInstance( this ).setStream( in );
                                        }
                                        finally
                                        {
                                            in.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", assetFilePath );
                                        AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", null );
                                    }
                                    catch( IOException ex )
                                    {
                                        wallpaperPending = false;
                                        Toast.makeText( this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                                    }
                                }
                            }
                            catch( NullPointerException ex2 )
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    private void setAsWallpaper( int index )
    {
        if( wallpaperEnabled )
        {
            // From GINGERBREAD up, the chooser path is always taken. The direct setStream branch
            // runs only below that level and only when CompatHelper.isSetAsSupported() is false.
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
                    || CompatHelper.isSetAsSupported() )
            {
                setAsPicture( index );
            }
            else
            {
                // Direct path: streams the asset straight into WallpaperManager with no export or
                // chooser; the finally closes the asset stream even when setStream throws.
                String assetFilePath = getPhotoPath( index );
                if( assetFilePath != "" )
                {
                    try
                    {
                        wallpaperPending = true;

                        AssetManager assetMgr = getResources().getAssets();
                        InputStream in = assetMgr.open( assetFilePath );
                        WallpaperManager wm = WallpaperManager.getInstance( this );
                        try
                        {
                            wm.setStream( in );
                        }
                        finally
                        {
                            in.close();
                        }

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", assetFilePath );
                        AnalyticsTracker.trackEvent( "Photo", "Set as wallpaper", null );
                    }
                    catch( IOException ex )
                    {
                        wallpaperPending = false;
                        Toast.makeText( Gallery96052.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG ).show();
                    }
                }
            }
        }
    }

    /**
     * Dispatches on group id from onCreateContextMenu. Group 1 goes through the permission check,
     * which ends in setAsWallpaper for the page current at that moment; group 2 is consumed with
     * no action; group 3 shares the current page. Anything else reaches the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = false;
        int currentIndex = viewPager.getCurrentItem();
        if( currentIndex != -1 )
        {
            switch( item.getGroupId() )
            {
                case 1:
                {
                    //Set as wallpaper
                    if( wallpaperEnabled )
                    {
                        checkWritePermission();
                    }
                    handled = true;
                    break;
                }

                case 2:
                {
                    handled = true;
                    break;
                }

                case 3:
                {
                    //Share
                    if( shareEnabled )
                    {
                        Intent chooser = createShareChooser( currentIndex );
                        if( chooser != null )
                        {
                            startActivity( chooser );
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        if( !handled )
        {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    /**
     * Inflates the options menu, then drops the captions and wallpaper items when those features
     * are off.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.photo_viewer_options_menu, menu );
        if( menu != null )
        {
            if( !captionsAvailable )
            {
                menu.removeItem( R.id.captions );
            }
            if( !wallpaperEnabled )
            {
                menu.removeItem( R.id.set_as_wallpaper );
            }
        }

        if( shareEnabled )
        {
            // The share item is added in code with R.id.share, which is the id
            // onOptionsItemSelected matches, and is kept as an always-visible action.
            MenuItem item = menu.add( Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share );
            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }

        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Runs setAsWallpaper at once when WRITE_EXTERNAL_STORAGE is already granted; otherwise
     * requests it, showing the rationale dialog first if the system advises one. Both request
     * paths use code 2, so the answer arrives in the case 2 branch of onRequestPermissionsResult.
     */
    private void checkWritePermission()
    {
        permissionRequestCode = 2;

        if( ContextCompat.checkSelfPermission( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // Only OK requests the permission; Cancel dismisses the dialog and the
                        // wallpaper action is dropped.
                        if( which == DialogInterface.BUTTON_POSITIVE )
                        {
                            ActivityCompat.requestPermissions( Gallery96052.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode );
                        }
                    }
                };
                showPermissionRationale( getString( R.string.file_save_permission_request ), dialogClickListener );
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions( Gallery96052.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2 );
            }
        }
        else
        {
            setAsWallpaper( viewPager.getCurrentItem() );
        }
    }

    /**
     * Only one permission is requested, so only the first result is checked. The page current when
     * the answer arrives is used, which may differ from the page shown when the request started.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
            String permissions[], int[] grantResults )
    {
        switch( requestCode )
        {
        case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsWallpaper( viewPager.getCurrentItem() );
                }
                return;
            }

        default:
        {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        switch( item.getItemId() )
        {
        // Flips the caption state and applies it to every fragment still reachable.
        case R.id.captions:
        {
            // The current page animates, other live pages do not. Pages not yet created read
            // captionsVisible in getItem, so they open in the new state.
            captionsVisible ^= true;
            int currentIndex = viewPager.getCurrentItem();
            refreshPhotoFragment( currentIndex, captionsVisible, true );

            // Entries may be missing, cleared by destroyItem or already collected; each of those
            // yields a null fragment and is skipped, e.g. with page 3 current in a 10-photo
            // gallery, only the other live fragments are updated without animation.
            for( int i = 0; i < pagerAdapter.getCount(); ++i )
            {
                PhotoViewerFragment fragment = pagerAdapter.fragmentRefs.get( i ) != null ? (PhotoViewerFragment) ( pagerAdapter.fragmentRefs.get( i ).get() ) : null;
                if( i != currentIndex && fragment != null )
                {
                    fragment.setCaptionVisible( captionsVisible, false );
                }
            }
            break;
        }

        case R.id.set_as_wallpaper:
            // Goes through the same permission flow as the wallpaper context item.
            checkWritePermission();
            break;

        case R.id.share:
            // Shares the page current when the item is tapped; nothing starts when sharing is off
            // or the copy failed.
            final Intent chooser = createShareChooser( viewPager.getCurrentItem() );
            if( chooser != null )
            {
                startActivity( chooser );
            }
            break;

        default:
        {
            handled = super.onOptionsItemSelected( item );
        }
        break;
        }

        return handled;
    }

    private Uri exportPhoto( int index, boolean forWallpaper )
    {
        Uri uri = null;
        Uri dstUri = null;
        // Fixed name of the folder created under Pictures for exported photos.
        String subFolder = "Himpunan Doa Amalan";
        String assetPath = getPhotoPath( index );
        if( assetPath != "" )
        {
            // Parsing the relative asset path as a URI lets getLastPathSegment pull out the file
            // name, e.g. "sunset.png" from the gallery prefix path.
            uri = Uri.parse( assetPath );

            if( uri != null )
            {
                // Parse the gallery image url to get photo name as well as extension
                String photoName = uri.getLastPathSegment();
                String photoExt = photoName.substring( photoName.lastIndexOf( "." ) );

                // Wallpaper exports keep only the extension, e.g. "sunset.png" becomes
                // "wallpaper.png", then "wallpaper1.png" once that exists; other exports keep the
                // original name.
                if( forWallpaper )
                {
                    if( photoName == null || "".equals( photoName ) )
                    {
                        photoName = "wallpaper";
                        photoExt = ".jpg";
                    }
                    else
                    {
                        photoExt = photoName.substring( photoName.lastIndexOf( "." ) );
                        photoName = "wallpaper";
                    }
                }
                else
                {
                    if( photoName == null || "".equals( photoName ) )
                    {
                        photoName = "image";
                        photoExt = ".jpg";
                    }
                }

                // Create a new folder in SD Card
                File saveDir = null;
                // FROYO added getExternalStoragePublicDirectory; older devices get an equivalent
                // Pictures path built under the external storage root.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
                {
                    saveDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), File.separator + subFolder );
                }
                else
                {
                    saveDir = new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + subFolder );
                }
                if( !saveDir.exists() )
                {
                    saveDir.mkdirs();
                }

                String destUriStr = null;
                destUriStr = saveDir.getAbsolutePath();
                if( destUriStr != null )
                {
                    destUriStr = uniqueFileUri( destUriStr, photoName, photoExt );
                }

                if( destUriStr != null )
                {
                    dstUri = Uri.parse( destUriStr );
                }

                File destFile = dstUri != null ? new File( dstUri.getPath() ) : null;
                if( destFile != null )
                {
                    try
                    {
                        // Reads through an asset file descriptor; an open or copy failure lands in
                        // the catch below like any other IOException.
                        AssetFileDescriptor afd = getResources().getAssets().openFd( assetPath );
                        copyStream( afd, destFile );
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore queries can find it.
                        Intent scanFileIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri );
                        sendBroadcast( scanFileIntent );
                    }
                    catch( IOException ex )
                    {
                        ex.printStackTrace();
                        destFile.delete();
                        dstUri = null;
                    }
                }
            }
        }

        return dstUri;
    }

    private static String uniqueFileUri( String folderPath, String baseName, String ext )
    {
        File f;
        String uri = null;

        // First try without a number suffix
        String fileName = baseName + ext;
        f = new File( folderPath, fileName );
        if( !f.exists() )
        {
            uri = "file://" + folderPath + File.separator + fileName;
        }
        else
        {
            // Try with a number suffix
            int i = 0;
            while( f.exists() )
            {
                fileName = baseName + ++i + ext;
                f = new File( folderPath, fileName );
            }
            uri = "file://" + folderPath + File.separator + fileName;
        }

        return uri;
    }

    /**
     * Resolves a file on external storage to a MediaStore image URI by matching its absolute path
     * in the DATA column. If no row matches and the file exists, a row holding just that path is
     * inserted and its URI returned; if the file is missing the result is null. The cursor is
     * closed on every path.
     */
    private static Uri findMediaUri( Context context, File imageFile )
    {
        Uri mediaUri;

        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver()
                .query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null );
        if( cursor != null && cursor.moveToFirst() )
        {
            // this gets the _id from _data column
            int id = cursor.getInt( cursor.getColumnIndex( MediaStore.Images.Media._ID ) );
            // The content URI is the images collection URI with the row id appended, e.g. id 42
            // gives EXTERNAL_CONTENT_URI/42.
            mediaUri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( id ) );
        }
        else
        {
            // calling the media file insert if the entry doesn't exits
            if( imageFile.exists() )
            {
                ContentValues values = new ContentValues();
                values.put( MediaStore.Images.Media.DATA, filePath );
                mediaUri = context.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
            }
            else
            {
                mediaUri = null;
            }
        }

        if( cursor != null )
        {
            cursor.close();
        }

        return mediaUri;
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperPending. Any
     * wallpaper-changed broadcast that arrives while the flag is set shows the success toast once;
     * broadcasts while it is clear are ignored.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive( Context context, Intent intent )
        {
            if( wallpaperPending )
            {
                Toast.makeText( context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG ).show();
                wallpaperPending = false;
            }
        }
    }
}
