/*
 * Shows the app's bundled photo assets in a swipeable pager, with a title and caption per photo
 * taken from parallel string arrays, and lets the user toggle captions, share the current photo or
 * use it as wallpaper. The adapter builds a viewer fragment per position and keeps weak references
 * to the live ones, so caption changes can reach pages already on screen, while scroll and
 * selection callbacks push captionState into pages as they come into view. Sharing copies the
 * asset into internal storage and sends a provider Uri. Setting a wallpaper first checks
 * storage-write permission, then either exports the asset to the public Pictures folder and offers
 * an attach-data chooser, or streams the asset straight to WallpaperManager. A receiver registered
 * in onCreate and unregistered in onDestroy shows a toast once a directly set wallpaper takes
 * effect, and captionState survives recreation under the "CaptionState" key.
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

/**
 * The activity is its own page-change listener, so swipes and page selection drive caption
 * visibility through updateFragment.
 */
public class Gallery96055 extends MivorioActivity
        implements ViewPager.OnPageChangeListener
{

    /**
     * The page count is the length of the photo file array, and the title and caption arrays are
     * indexed by the same position, so all three arrays must have at least that many entries.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a position to a weak reference to the fragment most recently instantiated there.
         * Entries are cleared but never removed, so readers must null-check both the reference and
         * its get() result.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public int getCount( ) {
            // The array is read from resources on every call, so the count follows the resource
            // array and is not cached.
            return getResources().getStringArray( R.array.Gallery96055_photo_files ).length;
        }

        @Override
        public Fragment getItem( int position ) {
            // Stays null when the resources or any of the three arrays are unavailable; otherwise
            // the asset path joins the folder prefix and the file entry, for example
            // "Gallery96055/gallery_16/" plus "sunset.png".
            Fragment fragment = null;
            Resources resources = getResources();
            if ( resources != null ) {
                String[] fileNames = resources.getStringArray( R.array.Gallery96055_photo_files );
                String[] photoTitles = resources.getStringArray( R.array.Gallery96055_photo_titles );
                String[] photoCaptions = resources.getStringArray(R.array.Gallery96055_photo_captions);

                if ( fileNames != null && photoTitles != null && photoCaptions != null ) {
                    String filePath = "Gallery96055/gallery_16/" + fileNames[ position ];

                    // The current captionState is passed at creation, so pages built after a
                    // toggle already match it; the same photoHelper instance goes to every page.
                    fragment = PhotoViewerFragment.newInstance(filePath,
                            photoTitles[ position ],
                            photoCaptions[ position ],
                            captionState,
                            photoHelper);
                }
            }
 
            return fragment;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object ) {
            // After the base class drops the fragment, the weak reference is cleared so
            // toggleCaptions skips the destroyed page, even though the map entry stays.
            super.destroyItem( container, position, object );

            WeakReference<Fragment> wr = fragments.get( Integer.valueOf( position ) );
            if ( wr != null ) {
                wr.clear();
            }
        }
 
        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            // The base class returns the fragment it already holds for this position, or builds
            // one through getItem.
            Object created = super.instantiateItem( container, position );
            if ( created != null ) {
                // The cast holds because getItem only ever creates PhotoViewerFragment instances.
                PhotoViewerFragment fragment = (PhotoViewerFragment)created;

                // Any earlier reference for this position is cleared before the new one replaces
                // it, so the map keeps a single live fragment per position.
                WeakReference<Fragment> wr = fragments.get( Integer.valueOf( position ) );
                if ( wr != null ) {
                    wr.clear();
                }

                fragments.put( position, new WeakReference<Fragment>( fragment ) );
            }

            return created;
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker =
            new MivorioActivity.ActivityHelper();

    /**
     * Shows the success toast only while wallpaperSetPending is set, then resets the flag so later
     * wallpaper changes made elsewhere show no toast.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( wallpaperSetPending ) {
                Toast.makeText( context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG ).show( );
                wallpaperSetPending = false;
            }
        }
    }

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Set to 2 by checkWallpaperPermission, the same code onRequestPermissionsResult handles, and
     * reused when the rationale dialog retries the request.
     */
    private int permissionRequestCode;
    int selectedIndex = -1;
    private boolean useIntentIndex = false;

    /**
     * Feature switches that decide which context and options menu entries appear and whether the
     * share and wallpaper paths do anything.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;

    private final BroadcastReceiver wallpaperReceiver =
            new WallpaperReceiver( );
    /**
     * Raised just before a direct WallpaperManager.setStream call and lowered on failure or when
     * the receiver reports the change.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Starts from captionsEnabled when the activity is constructed; onCreate and
     * onRestoreInstanceState overwrite it from saved state.
     */
    private boolean captionState = captionsEnabled;
    private PhotoHelper photoHelper = null;

    @Override
    public void onBackPressed( ) {
        super.onBackPressed( );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Defaults to true, so group 2 and disabled wallpaper or share choices are reported as
        // handled without any action.
        boolean handled = true;

        // The page showing now decides which photo the chosen action uses.
        int position = pager.getCurrentItem( );
        if ( position != -1 ) {
            switch ( item.getGroupId( ) ) {
                case 1:
                    if ( wallpaperEnabled ) {
                        checkWallpaperPermission( );
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // Share
                    if ( shareEnabled ) {
                        Intent chooser = createShareChooser( position );
                        if ( chooser != null ) {
                            startActivity( chooser );
                        }
                    }
                    break;
                default:
                    // Groups other than 1, 2 and 3 go to the superclass, as does every item when
                    // the position check fails.
                    handled = super.onContextItemSelected( item );
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics( ) {
        return getString( R.string.Gallery96055_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the candidate parent activity class names from a resource array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected int getDetailOverridesResId( ) {
        // Maps each unpinned detail style to its pinned counterpart and passes any other style
        // through unchanged, so this screen always uses a pinned variant of whatever the base
        // class chose.
        int detailOverrides = super.getDetailOverridesResId( );
        if ( detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage ) {
            detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if ( detailOverrides == R.style.DetailOverrides_UnpinnedNoImage ) {
            detailOverrides = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverrides;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared helper with the "material" key.
        return parentChecker.isParentReachable( this,
                "material" );
    }

    @Override
    protected boolean isToolbarEnabled( ) {
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setToolbarTitle(R.string.Gallery96055_activity_title);

        // A restored bundle without the key gives true, while a fresh start uses captionsEnabled.
        captionState = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        // The helper obtained here is handed to every fragment that getItem builds.
        photoHelper = PhotoHelper.getInstance(this);

        // Listen for when the wallpaper is set so we can notify user that
        // the image was set successfully.
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_WALLPAPER_CHANGED );
        // Paired with unregisterReceiver in onDestroy; both must stay in step so the receiver is
        // registered exactly once per activity lifetime.
        registerReceiver( wallpaperReceiver, filter );

        pagerAdapter = new PhotoPagerAdapter(
                getSupportFragmentManager() );

        pager = (PhotoViewPager)findViewById( R.id.pager );

        // Add margin between pages.
        int pageMarginPx = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources( ).getDisplayMetrics( ) );
        // The 16dp margin is converted by display density, so at density 2.0 the gap between pages
        // is 32 pixels.
        pager.setPageMargin( pageMarginPx );
        pager.setAdapter( pagerAdapter );
        // Registering after setAdapter means scroll and selection callbacks already see a
        // populated adapter.
        pager.setOnPageChangeListener( this );

        // Set the current fragment index if according to the intent
        // extra value passed in.
        if ( useIntentIndex ) {
            Intent intent = getIntent();
            Bundle extras;

            // The index comes from the "index_position" extra, and -1 means absent, so only a real
            // index moves the pager, without animation.
            int selectedIndex = -1;
            if ((extras = intent.getExtras()) != null) {
                selectedIndex = extras.getInt("index_position", -1);
            }

            if (selectedIndex != -1) {
                pager.setCurrentItem(selectedIndex, false);
            }
        }

        // Load ad if placed on this activity
        LinearLayout adLayout = findViewById( R.id.contentAdLayout );
        // Loads the content ad into the layout slot; onDelayedAdLoad repeats the same call when
        // the base class asks later.
        AdLoader.loadAd( this, adLayout, AdConfig.AdPlacement.CONTENT );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo ) {

        super.onCreateContextMenu( menu, v, menuInfo );

        // Group IDs 1 and 3 must match the cases in onContextItemSelected; the item ID is 0 for
        // both, so the group alone identifies the action.
        menu.setHeaderTitle( R.string.photo_context_menu_title );

        if ( wallpaperEnabled ) {
            menu.add( 1, 0, 0, R.string.photo_context_menu_wallpaper );
        }

        if ( shareEnabled ) {
            menu.add( 3, 0, 0, R.string.photo_context_menu_share );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater( );
        // The inflated menu is trimmed afterwards, removing the captions and wallpaper entries
        // when their features are off.
        inflater.inflate( R.menu.photo_viewer_options_menu, menu );

        if ( menu != null ) {
            if ( !captionsEnabled ) {
                menu.removeItem( R.id.captions );
            }

            if ( !wallpaperEnabled ) {
                menu.removeItem( R.id.set_as_wallpaper );
            }
        }

        MenuItem item = null;
        if ( shareEnabled ) {
            // The share entry is added in code rather than in the menu resource, shown always as
            // an action with an icon, and handled by the R.id.share case.
            item = menu.add( Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            }

            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon( R.drawable.ic_share_black_24dp );
            }
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public void onDelayedAdLoad( ) {
        // Runs the same ad load as onCreate once the base class signals a delayed load.
        super.onDelayedAdLoad( );

        LinearLayout adLayout = findViewById( R.id.contentAdLayout );
        AdLoader.loadAd( this, adLayout, AdConfig.AdPlacement.CONTENT );
    }

    @Override
    public void onDestroy( ) {
        super.onDestroy( );
        // Matches the registration in onCreate; dropping it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver( wallpaperReceiver );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean handled = true;
        switch ( item.getItemId( ) ) {
            case R.id.share: {
                // Shares the photo on the current page; a null chooser means the copy failed or
                // sharing is off, and nothing starts.
                Intent chooser = createShareChooser( pager.getCurrentItem( ) );
                if ( chooser != null ) {
                    startActivity( chooser );
                }
                break;
            }
            case R.id.captions: {
                toggleCaptions( );
                break;
            }
            case R.id.set_as_wallpaper: {
                // Same permission-gated path as the context menu's wallpaper entry.
                checkWallpaperPermission( );
                break;
            }
            default:
                handled = super.onOptionsItemSelected( item );
                break;
        }

        return handled;
    }

    @Override
    public void onPageScrollStateChanged( int state ) {
    }

    @Override
    public void onPageScrolled( int position, float offset, int positionOffsetPixels ) {
        // Both the current page and the one sliding in are synced, so the incoming page already
        // shows the current caption state; position + 1 past the last page is ignored by
        // updateFragment.
        updateFragment( position, captionState, false );
        updateFragment( position + 1, captionState, false );
    }

    @Override
    public void onPageSelected( int position ) {
        pager.activeView = null;
        // The selected page gets the caption state without animation; only toggleCaptions
        // animates.
        updateFragment( position, captionState, false );
    }

    @Override
    public void onPause( ) {
        super.onPause( );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
            String[] permissions,
            int[] grantResults )
    {
        switch ( requestCode )
        {
            // Code 2 is the one checkWallpaperPermission uses when requesting write access to
            // storage.
            case 2:
            {
                // If the request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // The wallpaper is set for whichever page is current when the result arrives,
                    // not when the request was made.
                    setWallpaper( pager.getCurrentItem( ) );
                }

                break;
            }

            default:
            {
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        if ( savedInstanceState != null ) {
            // Reads the same key with the same default of true as onCreate, so both restore paths
            // agree.
            captionState = savedInstanceState.getBoolean(
                    "CaptionState", true );
        }

        // Caption state is restored before the superclass restores view state.
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume( ) {
        super.onResume( );
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );
        if ( savedInstanceState != null ) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean( "CaptionState", captionState );
        }
    }

    @Override
    public void onStart( ) {
        super.onStart( );
    }

    @Override
    public void onStop( ) {
        super.onStop( );
    }

    @Override
    protected void setContentView( ) {
        // The layout must contain the pager and contentAdLayout views that onCreate looks up.
        setContentView( R.layout.photo_main );
    }

    private Uri exportPhoto( int position,
            boolean isWallpaper ) {

        Uri mediaUri = null;
        String filePath = getPhotoPath( position );
        if ( filePath != "" ) {
            Uri assetUri = Uri.parse( filePath );
            if ( assetUri != null ) {
                String fileName = assetUri.getLastPathSegment( );

                String destName = fileName;
                // Takes the extension including its dot, so "sunset.png" yields ".png".
                String destExtension = fileName.substring( fileName.lastIndexOf( "." ) );

                // Wallpaper exports are renamed to "wallpaper" with the original extension, such
                // as "wallpaper.png"; other exports keep the asset's own name.
                if ( isWallpaper ) {
                    if ( fileName != null && !"".equals( fileName ) ) {
                        // Use the extension of the original file
                        destExtension = fileName.substring( fileName.lastIndexOf( "." ) );
                        destName = "wallpaper";
                    }
                    else {
                        destName = "wallpaper";
                        destExtension = ".jpg";
                    }
                }
                else if ( fileName == null || "".equals( fileName ) ) {
                    destName = "image";
                    destExtension = ".jpg";
                }

                File file;
                File picFolder;
                // API level 8 and later ask the platform for the public Pictures directory; older
                // releases build the same path under external storage by hand.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
                    picFolder = new File( Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES ), File.separator + "Himpunan Doa Amalan" );
                }
                else {
                    picFolder = new File( Environment.getExternalStorageDirectory( )
                            + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan" );
                }

                // See if the destination directory exists.  If not, try to create it.
                if ( !picFolder.exists( ) ) {
                    // mkdirs also creates any missing parent folders.
                    picFolder.mkdirs( );
                }

                String folderPath = picFolder.getAbsolutePath( );
                String fileUri = null;
                if ( folderPath != null ) {
                    fileUri = uniqueFileUri( folderPath, destName, destExtension );
                }

                // Make sure we were able to create a unique file name before committing
                // to writing out to it.
                if ( fileUri != null ) {
                    // The Uri is parsed back so its path can open a File for writing.
                    mediaUri = Uri.parse( fileUri );
                    if ( mediaUri != null ) {
                        file = new File( mediaUri.getPath( ) );
                    }
                    else {
                        file = null;
                    }
                }
                else {
                    file = null;
                }
                if ( file != null ) {
                    try {
                        // openFd needs the asset stored uncompressed in the package, otherwise it
                        // throws and the IOException branch runs.
                        AssetFileDescriptor afd =
                                getResources().getAssets().openFd( filePath );

                        // Copy the bits from instream to outstream
                        copyStream( afd, file );

                        // Inform the Media Content Provider about the file contents
                        Intent notifyIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                mediaUri );
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps and the MediaStore lookup can find it.
                        sendBroadcast( notifyIntent );
                    }
                    catch ( IOException e ) {
                        e.printStackTrace( );
                        // The partly written file is removed, and the null result makes
                        // setPictureAs show the failure toast.
                        file.delete( );
                        mediaUri = null;
                    }
                }
            }
        }

        return mediaUri;
    }

    /**
     * Returns the MediaStore content Uri for the file, looked up by its absolute path, or inserts
     * a new row when none exists. It returns null when the file is missing or the insert fails.
     */
    private static Uri findOrInsertMediaUri( Context context, File imageFile ) {
        Uri mediaUri = null;

        String filePath = imageFile.getAbsolutePath();

        // Lookup the file to see if its URI is already known.
        Cursor cursor = context.getContentResolver( ).query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media._ID
                },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath },
                null);

        // Uses the first matching row; an ID of 42 gives EXTERNAL_CONTENT_URI followed by "/42".
        if ( cursor != null && cursor.moveToFirst( ) ) {
            int mediaId = cursor.getInt(
                    cursor.getColumnIndex( MediaStore.MediaColumns._ID ) );

            mediaUri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf( mediaId ) );
        }
        else {
            // Not found in media store DB, add it.
            mediaUri = null;
            // A row is inserted only for a file that actually exists on disk.
            if ( imageFile.exists( ) ) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                mediaUri = context.getContentResolver( ).insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
            }
        }
        // The cursor is closed on both the found and the inserted path.
        if ( cursor != null ) {
            cursor.close( );
        }
        return mediaUri;
    }

    /**
     * Tries the plain name first and then appends 1, 2 and so on until a free name is found, never
     * returning null.
     */
    private static String uniqueFileUri(
            String directory,
            String filename,
            String extension ) {

        int dupCount = 0;
        String dupSuffix = "";
        String dupTest = filename + extension;

        File testFile = new File( directory, dupTest );
        // With wallpaper.png and wallpaper1.png present, the loop stops at wallpaper2.png.
        while ( testFile.exists( ) ) {
            dupCount++;
            dupSuffix = String.valueOf( dupCount );
            dupTest = filename + dupSuffix + extension;
            testFile = new File( directory, dupTest );
        }

        return "file://" + directory + File.separator + dupTest;
    }

    /**
     * Sets the wallpaper at once if storage-write permission is held; otherwise requests it, first
     * showing a rationale dialog when the system says one is due.
     */
    private void checkWallpaperPermission( ) {
        permissionRequestCode = 2;
        if ( ContextCompat.checkSelfPermission( Gallery96055.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // See if we should explain to user why we need this permission first.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    Gallery96055.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Explain to user why we need this permission and allow them
                // a chance to retry this request or abort.
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int which ) {
                                // The same listener serves both buttons, so only OK retries the
                                // request and Cancel just closes the dialog.
                                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                                    // Try the permission request again
                                    ActivityCompat.requestPermissions( Gallery96055.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode );
                                }
                            }
                        } );
            }
            else {
                // The result comes back through onRequestPermissionsResult under code 2.
                ActivityCompat.requestPermissions( Gallery96055.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2 );
            }
        }
        else {
            // Permission is already held, so the current page is used straight away.
            setWallpaper( pager.getCurrentItem( ) );
        }
    }

    /**
     * Positions outside the adapter are ignored, which lets callers pass position + 1 at the last
     * page. animate true fades the caption in or out instead of switching it at once.
     */
    private void updateFragment( int position,
            boolean visible, boolean animate )
    {
        if ( position >= 0 && position < pagerAdapter.getCount( ) ) {
            // instantiateItem hands back the fragment already held for this position, or builds
            // one through getItem and records it in the weak map.
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(
                    pager, position );
            if ( fragment != null ) {
                fragment.setCaptionVisible( visible, animate );
            }
        }
    }

    /**
     * Copies the whole asset into destFile in 8 KB chunks, then closes both streams in finally.
     * Any IOException is printed and rethrown, so exportPhoto can delete the file.
     */
    private static void copyStream( AssetFileDescriptor afd, File destFile )
            throws IOException {

        InputStream instream = null;
        OutputStream outstream = null;

        try {
            byte buf[] = new byte[ 8192 ];
            instream = new BufferedInputStream( afd.createInputStream() );
            outstream = new BufferedOutputStream( new FileOutputStream( destFile ) );
            int len;
            // read returns -1 at end of stream, and only the len bytes actually read are written.
            while ( ( len = instream.read( buf ) ) != -1 ) {
                outstream.write( buf, 0, len );
            }
        }
        catch ( IOException ex ) {
            ex.printStackTrace( );
            throw ex;
        }
        finally {
            try {
                if ( instream != null ) {
                    instream.close( );
                }
                if ( outstream != null ) {
                    outstream.close( );
                }
            }
            catch ( IOException ex ) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Both buttons share one listener, so the listener must check which button was pressed.
     */
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener listener ) {

        new AlertDialog.Builder(this)
                .setMessage( prompt )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .create( ).show( );
    }

    /**
     * Builds an ACTION_SEND intent for the asset at position by first copying it into the app's
     * private files folder. It returns null when sharing is off, the path is empty, or any step of
     * the copy or Uri lookup throws.
     */
    private Intent createShareIntent( int position ) {

        Intent shareIntent = null;
        if ( shareEnabled ) {
            shareIntent = new Intent(
                    android.content.Intent.ACTION_SEND );
            shareIntent.setType( "image/*" );

            String filePath = getPhotoPath( position );
            if ( filePath != "" ) {
                String fileExt = filePath.substring(
                        filePath.lastIndexOf( "." ) );

                // A name built from the current time in milliseconds plus the asset's extension,
                // for example "<millis>.png", keeps each share from overwriting an earlier copy.
                String fileName =
                        System.currentTimeMillis( ) + fileExt;

                File file = new File( getFilesDir( ), fileName );
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = getAssets( ).open( filePath );
                    byte[] buffer = new byte[ 1024 ];
                    outputStream = new FileOutputStream( file );
                    int count;
                    while ((count = inputStream.read( buffer, 0,
                            buffer.length ) ) > 0 ) {
                        outputStream.write( buffer, 0, count );
                    }

                    // Closing before building the Uri makes sure the copy is complete when the
                    // receiver opens it; the quiet closes in finally cover the error path.
                    outputStream.close( );
                    inputStream.close( );

                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider authority registered for the app.
                    String authority = getApplicationContext( ).getPackageName( )
                            + ".provider";
                    Uri fileUri = FileProviderWrapper.getUriForFile( getApplicationContext(),
                            authority, file );

                    // The read grant lets the chosen app open the content Uri without any storage
                    // permission of its own.
                    shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                    shareIntent.putExtra( android.content.Intent.EXTRA_STREAM, fileUri );
                }
                catch ( Exception ex ) {
                    shareIntent = null;
                }
                finally {
                    PhotoHelper.closeQuietly( inputStream );
                    PhotoHelper.closeQuietly( outputStream );
                }
            }
            else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; a null share intent passes
     * through as null, so callers skip startActivity.
     */
    private Intent createShareChooser( int position ) {
        Intent chooserIntent = null;
        if ( shareEnabled ) {
            chooserIntent = createShareIntent( position );
            if ( chooserIntent != null ) {
                chooserIntent = Intent.createChooser( chooserIntent,
                        getString(R.string.share_using) );
            }
        }

        return chooserIntent;
    }

    /**
     * Returns "" for an out-of-range position or an empty entry; otherwise it uses the same folder
     * prefix as getItem, so both must change together.
     */
    private String getPhotoPath( int position ) {

        String photoPath = "";

        String[] photoFiles =
                getResources( ).getStringArray(
                        R.array.Gallery96055_photo_files );
        if ( position >= 0 && position < photoFiles.length ) {
            String fileName = photoFiles[ position ];
            if ( !"".equals( fileName ) ) {
                photoPath = "Gallery96055/gallery_16/" + fileName;
            }
        }

        return photoPath;
    }

    /**
     * Goes through setPictureAs on API level 9 and later, or when CompatHelper reports support;
     * otherwise it streams the asset straight into WallpaperManager.
     */
    private void setWallpaper( int position ) {
        if ( wallpaperEnabled ) {
            // Check for wallpaper API support
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    || CompatHelper.isSetAsSupported() ) {
                setPictureAs( position );
            }
            else {
                String filePath = getPhotoPath( position );
                if ( filePath != "" ) {
                    InputStream instream = null;
                    try {
                        // Raised before setStream so the receiver shows its toast when the
                        // wallpaper-changed broadcast arrives.
                        wallpaperSetPending = true;

                        // Read from asset and set the wallpaper
                        instream =
                                getResources().getAssets().open( filePath );
                        WallpaperManager.getInstance( this ).setStream( instream );

                        getActivityTitleForAnalytics( );
                        // Logs two events, one labelled with the asset path and one without a
                        // label.
                        AnalyticsTracker.trackEvent( "Photo",
                                "Set as wallpaper", filePath );
                        AnalyticsTracker.trackEvent( "Photo",
                                "Set as wallpaper", null );
                    }
                    catch ( IOException ex ) {
                        // Lowered on failure so an unrelated later wallpaper change shows no
                        // success toast.
                        wallpaperSetPending = false;
                        Toast.makeText( this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG ).show( );
                    }
                    finally {
                        PhotoHelper.closeQuietly( instream );
                    }
                }
            }
        }
    }

    /**
     * Exports the photo, resolves a MediaStore Uri for it and offers an ACTION_ATTACH_DATA
     * chooser. If no app can handle it, it falls back to CompatHelper or sets the wallpaper
     * directly.
     */
    private void setPictureAs( int position ) {
        if ( wallpaperEnabled ) {
            String filePath = getPhotoPath( position );
            if ( filePath != "" ) {
                // Inside this branch wallpaperEnabled is true, so the export is saved under the
                // "wallpaper" name.
                Uri mediaUri = exportPhoto( position, wallpaperEnabled );
                if ( mediaUri == null ) {
                    Toast.makeText( this,
                            R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG ).show( );
                    return;
                }
                // Switches from the file Uri to a MediaStore content Uri; if that fails, the
                // method ends without a message.
                mediaUri = findOrInsertMediaUri( this, new File( mediaUri.getPath( ) ) );

                if ( mediaUri != null ) {
                    Intent pictureAttachmentIntent =
                            new Intent( Intent.ACTION_ATTACH_DATA );
                    pictureAttachmentIntent.setDataAndType( mediaUri, "image/*" );
                    // The MIME type is given both as the intent type and as a "mimeType" extra.
                    pictureAttachmentIntent.putExtra( "mimeType", "image/*" );

                    // Grant the receiving app read and write access to the Uri.
                    pictureAttachmentIntent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

                    Intent chooser = Intent.createChooser(
                            pictureAttachmentIntent,
                            getString( R.string.set_as_chooser_title ) );

                    // Launch now that we have a chooser.
                    chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

                    getActivityTitleForAnalytics( );
                    AnalyticsTracker.trackEvent( "Photo",
                            "Set picture as", filePath );
                    AnalyticsTracker.trackEvent( "Photo",
                            "Set picture as", null );

                    try {
                        // A missing handler throws ActivityNotFoundException, which leads to the
                        // fallback below.
                        startActivity( chooser );
                    }
                    catch ( ActivityNotFoundException ex ) {
                        // A CompatHelper fallback wins when one exists; otherwise the asset is
                        // streamed directly, as in setWallpaper.
                        if ( CompatHelper.hasWallpaperFallback() ) {
                            CompatHelper.showWallpaperFallback(this);
                        }
                        else {
                            // No app can take the picture, so set it as the wallpaper directly.
                            try {
                                if ( filePath != "" ) {
                                    InputStream instream = null;
                                    try {
                                        // Raised before setStream so the receiver's toast confirms
                                        // this direct set.
                                        wallpaperSetPending = true;

                                        // Read from asset and set the wallpaper
                                        instream = getResources().getAssets(
                                                ).open( filePath );

                                        WallpaperManager.getInstance( this ).setStream( instream );

                                        getActivityTitleForAnalytics( );
                                        AnalyticsTracker.trackEvent( "Photo",
                                                "Set as wallpaper", filePath );
                                        AnalyticsTracker.trackEvent( "Photo",
                                                "Set as wallpaper", null );
                                    }
                                    catch ( IOException ex2 ) {
                                        // Lowered on failure, as in setWallpaper.
                                        wallpaperSetPending = false;
                                        Toast.makeText( this,
                                                R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG ).show( );
                                    }
                                    finally {
                                        PhotoHelper.closeQuietly( instream );
                                    }
                                }
                            }
                            catch ( NullPointerException ex2 ) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The current page fades its caption. Other live pages switch without animation, and
     * cleared references are skipped. Pages created later take captionState through getItem.
     */
    private void toggleCaptions( ) {
        // Toggle state
        captionState = !captionState;

        // The page on screen now is the one that gets the animated change.
        int currentPos = pager.getCurrentItem( );

        // Update current fragment now that we can just animate it
        updateFragment( currentPos, captionState, true );

        // Update all the fragments if they are instantiated already.
        for ( int i = 0; i < pagerAdapter.getCount( ); i++ ) {
            // The map key is the boxed position; positions never instantiated have no entry, and
            // cleared references return null.
            WeakReference<Fragment> wr = pagerAdapter.fragments.get( i );
            Fragment created = null;
            if ( wr != null ) {
                created = wr.get( );
            }
            PhotoViewerFragment fragment = (PhotoViewerFragment)created;
            // The current page is skipped because updateFragment has already animated it.
            if ( i != currentPos && fragment != null ) {
                fragment.setCaptionVisible( captionState, false );
            }
        }
    }
}
