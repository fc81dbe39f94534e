/*
 * Shows a swipeable gallery of photos bundled in the app's assets, with optional captions, sharing
 * and set-as-wallpaper actions. Parallel string arrays of file names, titles and captions feed a
 * FragmentStatePagerAdapter, which builds one PhotoViewerFragment per page and keeps weak
 * references to them so that a caption toggle can reach the fragments that are alive. The caption
 * visibility lives in captionState, which survives recreation through the instance-state bundle
 * and is handed to every new fragment. Both wallpaper menus go through requestStoragePermission,
 * then setWallpaper, which either streams the asset into WallpaperManager or copies it to the
 * public Pictures folder and offers it through a set-as chooser. Sharing copies the asset into
 * private storage and sends it through a file provider URI.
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

public class Gallery97186 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy. It is an
     * inner class so it can read and clear the activity's wallpaperPending flag. The success toast
     * appears only when this activity set the wallpaper directly, and clearing the flag keeps
     * later wallpaper changes made elsewhere silent.
     */
    final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( wallpaperPending )
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * The page count comes from the photo file array, and titles and captions are read at the same
     * index. The title and caption arrays therefore need at least as many entries as the file
     * array.
     */
    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps a page position to the last fragment instantiated there. The references are weak so
         * that fragments the state adapter has destroyed can still be collected;
         * onOptionsItemSelected reads this map to update caption visibility on live pages.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public GalleryPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        @Override
        public Fragment getItem(int position)
        {
            Resources resources = Gallery97186.this.getResources();
            if( resources != null )
            {
                // The three arrays are parallel: entry i of each describes the same photo.
                String[] photoFiles = resources.getStringArray(R.array.Gallery97186_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97186_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97186_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null)
                {
                    // The file name is joined to a fixed asset folder, so an entry "a.jpg" opens
                    // the asset at that folder plus "/a.jpg".
                    String assetName = "Gallery97186/gallery_65/" + photoFiles[position];
                    // Passing captionState lets a page created after a toggle start with the
                    // current caption visibility.
                    return PhotoViewerFragment.newInstance(assetName, photoTitles[position], photoCaptions[position], captionState, photoHelper);
                }
            }
            // Reached only when the resources or one of the arrays could not be read.
            return null;
        }

        @Override
        public int getCount()
        {
            // Reads the array on every call instead of caching its length.
            return Gallery97186.this.getResources().getStringArray(R.array.Gallery97186_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass returns the fragment it already holds for this position, or one made
            // by getItem. The cast relies on getItem producing only PhotoViewerFragment instances.
            Object item = super.instantiateItem(container, position);
            if( item != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if( fragmentRef != null )
                {
                    // Clearing the old reference before replacing it means any holder of the
                    // previous reference sees null instead of a stale fragment.
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // The key stays in the map with a cleared reference, so later lookups get a reference
            // whose get() returns null; the caption loop in onOptionsItemSelected skips such
            // entries.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get( position );
            if( fragmentRef != null )
            {
                fragmentRef.clear();
            }
        }
    }

    int selectedIndex = -1;

    GalleryPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Feature switches consulted by the menus, the share path and the wallpaper path; every
     * feature is gated on its flag before it runs.
     */
    private boolean useIntentIndex = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before this activity writes a wallpaper stream and cleared on failure, so
     * WallpaperReceiver can tell this activity's change apart from others.
     */
    private boolean wallpaperPending = false;
    // Used to keep track of captions displayed or not
    private boolean captionState = captionsEnabled;


    /**
     * Obtained once in onCreate and handed to every fragment the adapter creates.
     */
    private PhotoHelper photoHelper = null;

    private Uri saveToGallery( int currentItem, boolean isWallpaper )
    {
        File dstFile = null;
        Uri dstUri = null;
        String srcAssetName = getPhotoAssetPath(currentItem);
        if( srcAssetName != "" )
        {
            Uri srcAssetUri = Uri.parse(srcAssetName);
            if( srcAssetUri != null )
            {
                String name = srcAssetUri.getLastPathSegment();
                // The suffix keeps the dot, for example ".png" from "sunset.png". The name
                // therefore has to contain a dot.
                String suffix = name.substring( name.lastIndexOf(".") ); // Keep file extension
                if( isWallpaper )
                {
                    if (name != null && !"".equals(name))
                    {
                        // Append file extension to the new 'wallpaper' name.
                        suffix = name.substring(name.lastIndexOf("."));
                        // Every wallpaper copy uses the base name "wallpaper" with the asset's own
                        // extension. buildUniqueFileUri then adds a counter, so an existing
                        // wallpaper.png leads to wallpaper1.png.
                        name = "wallpaper";
                    }
                    else
                    {
                        name = "wallpaper";
                        suffix = ".jpg";
                    }
                }
                else
                {
                    // A missing or empty name falls back to "image.jpg".
                    if( name == null || "".equals(name) )
                    {
                        name = "image";
                        suffix = ".jpg";
                    }
                }

                // Determine the app's directory under "Pictures"
                File directory;
                // getExternalStoragePublicDirectory is available from API 8. Older devices build
                // the same Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                }
                else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // The mkdirs result is ignored. If the directory still cannot be created, the
                // FileOutputStream in copyAssetToFile throws and the IOException handler below
                // returns null.
                if( !directory.exists() )
                {
                    //noinspection ResultOfMethodCallIgnored
                    directory.mkdirs();
                }

                String uriPath;
                String directoryPath = directory.getAbsolutePath();
                if( directoryPath != null )
                {
                    uriPath = buildUniqueFileUri(directoryPath, name, suffix);
                }
                else
                {
                    uriPath = null;
                }

                if( uriPath != null)
                {
                    dstUri = Uri.parse(uriPath);
                    if (dstUri != null)
                    {
                        dstFile = new File(dstUri.getPath());
                    }
                }

                if( dstFile != null )
                {
                    try
                    {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package. A compressed asset makes it throw an IOException, which the
                        // handler below catches.
                        AssetFileDescriptor srcAsset = getResources().getAssets().openFd(srcAssetName);
                        copyAssetToFile(srcAsset, dstFile);

                        // Inform the Gallery app that a new image has been added
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri);
                        // The scan lets the media database learn the new file. That database is
                        // what findOrInsertMediaUri later queries by path.
                        sendBroadcast(intent);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes a partly written file, so a failed copy leaves nothing behind
                        // and does not take up a name for the next unique-name search.
                        dstFile.delete();
                        return null;
                    }
                }
            }
        }

        return dstUri;
    }


    /**
     * Builds an ACTION_SEND intent for one page's photo by copying the asset into the app's
     * private files directory and exposing that copy through FileProviderWrapper with read
     * permission granted. It returns null when sharing is disabled, the path is empty or any step
     * throws.
     */
    private Intent buildShareIntent(int nItem)
    {
        Intent shareIntent = null;

        if( shareEnabled )
        {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            boolean ok = false;
            String assetPath = getPhotoAssetPath( nItem );
            if (assetPath != "")
            {
                String suffix = assetPath.substring(assetPath.lastIndexOf(".")); // Keep file extension
                // A millisecond timestamp plus the asset's extension names the copy, for example
                // "12345.jpg". Shares made in different milliseconds do not overwrite each other's
                // files.
                String sharename = "" + System.currentTimeMillis() + suffix;
                File shareFile = new File(getFilesDir(), sharename);
                InputStream is = null;
                FileOutputStream fos = null;
                try
                {
                    is = getAssets().open(assetPath);
                    int nRead;
                    byte[] buffer = new byte[1024];

                    fos = new FileOutputStream(shareFile);
                    // The loop ends when read returns -1 at end of stream, or 0.
                    while( (nRead = is.read(buffer, 0, buffer.length)) > 0)
                    {
                        fos.write(buffer, 0, nRead);
                    }

                    // The streams are closed before the URI is handed out so the copy is complete.
                    // The closeQuietly calls in finally then only matter on the error path.
                    fos.close();
                    is.close();

                    // The authority is the package name followed by ".provider".
                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

                    ok = true;
                }
                catch (Exception e)
                {
                    // Any failure, including one from the URI lookup, leaves ok false, so the
                    // caller gets null rather than an intent without a stream.
                    ok = false;
                }
                finally
                {
                    PhotoHelper.closeQuietly(is);
                    PhotoHelper.closeQuietly(fos);
                }
            }

            if( !ok )
            {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    /**
     * Wraps the share intent in a system chooser titled with the share_using string. It returns
     * null whenever buildShareIntent does.
     */
    private Intent createShareChooser(int nItem)
    {
        Intent shareChooser = null;
        if( shareEnabled )
        {
            Intent intent = buildShareIntent(nItem);
            if( intent != null)
            {
                shareChooser = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return shareChooser;
    }

    /**
     * Converts a file on external storage into a MediaStore content URI. It first looks up the row
     * whose DATA column equals the absolute path. If none exists and the file is present, it
     * inserts a row holding just that path. It returns null when neither works.
     */
    private static Uri findOrInsertMediaUri(Context context, File file )
    {
        Uri contentUri = null;

        String path = file.getAbsolutePath();

        // Try to find a content uri for the media system
        String[] proj = { MediaStore.Images.Media._ID };
        Cursor cursor = context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, MediaStore.Images.Media.DATA + "=? ",
                new String[] { path }, null);

        // Only the first matching row is used. An _ID of 42 gives EXTERNAL_CONTENT_URI with "/42"
        // appended.
        if( cursor != null && cursor.moveToFirst() )
        {
            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))));
        }
        else if( file.exists() )
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            contentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on both the found and the insert branch.
        if( cursor != null )
        {
            cursor.close();
        }

        return contentUri;
    }

    private static String buildUniqueFileUri(String directoryPath, String filename, String suffix)
    {
        String fullName = filename + suffix;
        File newFile = new File(directoryPath, fullName);
        int counter = 0;
        while( newFile.exists() )
        {
            counter++;
            fullName = filename + String.valueOf(counter) + suffix;
            newFile = new File(directoryPath, fullName);
        }

        return "file://" + directoryPath + File.separator + fullName;
    }


    /**
     * Bundle key under which captionState is saved and restored.
     */
    private static final String BUNDLE_CAPTION_STATE = "CaptionState";
    /**
     * Set to 2 before each permission request. onRequestPermissionsResult matches the same literal
     * 2.
     */
    private int permissionRequestCode;

    /**
     * Streams the asset into the destination file through 8 KB buffered reads and writes. Both
     * streams are closed in finally. Any IOException is printed and rethrown so saveToGallery can
     * delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetSrc, File fileDestination) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;

        try
        {
            int nRead;
            byte[] data = new byte[8192];
            is = new BufferedInputStream(assetSrc.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(fileDestination));
            while( (nRead = is.read(data)) != -1 )
            {
                os.write(data, 0, nRead);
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
                if( is != null )
                {
                    is.close();
                }

                if( os != null )
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * Entry point for both wallpaper menus. If write-storage permission is already held, it calls
     * setWallpaper at once. Otherwise it requests the permission, showing a rationale dialog first
     * when the user has denied it before. A grant arrives in onRequestPermissionsResult, which
     * then calls setWallpaper for the page current at that moment.
     */
    private void requestStoragePermission()
    {
        permissionRequestCode = 2;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permissionStatus != PackageManager.PERMISSION_GRANTED )
        {
            // Write storage access permission not yet granted
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                // The user has denied your app the WRITE_EXTERNAL_STORAGE permission once; inform them that your app need it
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRationale,
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlg, int which)
                    {
                        // The same listener serves both dialog buttons, so only OK triggers the
                        // request and Cancel does nothing.
                        if( which == DialogInterface.BUTTON_POSITIVE )// We can request to be granted the permission
                        {
                            ActivityCompat.requestPermissions(Gallery97186.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            }
            else
            {
                // We haven't asked before for the permission, so we can request it now. The result is received in the callback
                // onRequestPermissionResult().
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        }
        else
        {
            setWallpaper(pager.getCurrentItem());
        }
    }


    /**
     * Applies caption visibility to one page. Out-of-range positions such as -1 or getCount() are
     * ignored. Going through instantiateItem reuses the adapter's fragment when it has one, and
     * also refreshes its entry in fragmentRefs.
     */
    private void applyCaptionState(int position, boolean displayCaptions, boolean bAnimate)
    {
        if( position >= 0 && position < pagerAdapter.getCount() )
        {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if( fragment != null )
            {
                fragment.setCaptionVisible(displayCaptions, bAnimate);
            }
        }
    }

    /**
     * Asks the user if permission is required.
     * @param message Message to show.
     * @param listener Callback to process response.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener)
    {
        // The listener is attached to both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery97186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    /**
     * Swaps the superclass's unpinned detail styles for their pinned counterparts, with and
     * without a background image. Any other style id is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int result = super.getDetailOverridesResId();
        if( result == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
        {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if( result == R.style.DetailOverrides_UnpinnedNoImage )
        {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
     * is consumed with no action. A known group returns true even when its feature flag is off;
     * other groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int nItem = pager.getCurrentItem();
        if( nItem != -1 )
        {
            switch (item.getGroupId())
            {
                case 1:
                    if( wallpaperEnabled )
                    {
                        requestStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if( shareEnabled )
                    {
                        Intent shareChooser = createShareChooser(nItem);
                        if( shareChooser != null )
                        {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97186_activity_title);

        // After recreation the saved value wins, defaulting to true if the key is missing. A fresh
        // start takes captionsEnabled.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean(BUNDLE_CAPTION_STATE, true) : captionsEnabled;

        photoHelper = PhotoHelper.getInstance(this);

        // Listen for changes in wallpaper status to give user feedback.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must be balanced by the unregisterReceiver in onDestroy, or the receiver would leak past
        // the activity.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager)findViewById(R.id.pager);

        // Pager dimensions and margins.
        final float pageMarginDp = 16;
        // Converts 16 dp into pixels for the current density. At density 2.0 that is 32 px; the
        // cast drops any fraction.
        final int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMarginDp, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMarginPx);

        // The adapter has to be attached before setCurrentItem below, or there would be no pages
        // to select.
        pager.setAdapter(pagerAdapter);
        // This activity receives the pager callbacks onPageScrolled, onPageSelected and
        // onPageScrollStateChanged below.
        pager.setOnPageChangeListener(this);

        // Start at the index passed in the intent, if any.
        if( useIntentIndex )
        {
            Bundle bundle = getIntent().getExtras();
            // A missing extras bundle or a missing "index_position" key both give -1, which leaves
            // the pager on its first page.
            int index = bundle != null ? bundle.getInt("index_position", -1) : -1;
            if (index != -1)
            {
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        // Load the content ad.
        AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group ids 1 and 3 are how onContextItemSelected tells the items apart; their item
        // ids are all 0.
        if( wallpaperEnabled )
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if( shareEnabled )
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if( menu != null )
        {
            // Remove captions, wallpaper menu item according
            // to whether captions are enabled for this gallery
            if( !captionsEnabled )
            {
                menu.removeItem(R.id.captions);
            }
            if( !wallpaperEnabled )
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add Share button if it is enabled for this gallery
        if( shareEnabled )
        {
            // Added in code rather than inflated. Its id R.id.share is the one
            // onOptionsItemSelected handles.
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (menuItem != null)
            {
                // Make this item always appear in the options bar, if possible
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Specify the share icon
                if (menuItem != null)
                {
                    // Make this item always appear in the options bar, if possible
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again after the superclass's delayed ad hook, into the same layout
        // used in onCreate.
        AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch( item.getItemId() )
        {
            case R.id.set_as_wallpaper: // Wallpaper
            {
                // No flag is checked here; setWallpaper itself returns without doing anything when
                // wallpaperEnabled is false.
                requestStoragePermission();
                break;
            }

            case R.id.captions: // Captions
            {
                // Flips the shared state first, so that pages created later through getItem also
                // pick up the new value.
                captionState = !captionState;

                int currentItem = pager.getCurrentItem();

                // First get current fragment caption view animating to the current state
                applyCaptionState(currentItem, captionState, true);

                // Now do without animation to other fragments to catch up
                for(int position = 0; position < pagerAdapter.getCount(); position++)
                {
                    // The other pages are reached only through the adapter's weak references.
                    // Positions with no entry or a cleared reference give null and are skipped;
                    // those pages receive captionState when they are next created.
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(position);
                    if( fragmentRef != null )
                    {
                        cachedFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if( position != currentItem )
                    {
                        if( fragment != null )
                        {
                            fragment.setCaptionVisible(captionState, false);
                        }
                    }
                }

                break;
            }

            case R.id.share: // Share
            {
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if( shareChooser != null )
                {
                    startActivity(shareChooser);
                }
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a swipe, the page at position and the page after it can both be on screen, so
        // both are synced without animation. On the last page position + 1 equals getCount(), and
        // applyCaptionState ignores it.
        applyCaptionState(position, captionState, false);
        applyCaptionState(position + 1, captionState, false);
    }

    @Override
    public void onPageSelected(int position)
    {
        pager.activeView = null;
        // The newly selected page is synced without animation, in case it was created or swiped in
        // before the latest toggle.
        applyCaptionState(position, captionState, false);
    }

    @Override
    public void onPageScrollStateChanged(int scrollState)
    { /* ignore */ }

    /**
     * Sets the photo at the given page as wallpaper.
     *
     * @param nPageIndex page index of the photo
     */
    private void setWallpaper(int nPageIndex)
    {
        // Below API 9, and only when CompatHelper reports no set-as support, the asset stream goes
        // straight into WallpaperManager. Every other case goes through launchSetAsPicture.
        if (wallpaperEnabled)
        {
            // Below API level 9, set the wallpaper directly unless "set as" is supported.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported() )
            {
                String assetPath = getPhotoAssetPath(nPageIndex);
                if (assetPath != "") {
                    try {
                        // The flag is raised before setStream so that the ACTION_WALLPAPER_CHANGED
                        // broadcast this call triggers finds it set. It is lowered again if
                        // opening or writing the stream fails.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                        // Two events are recorded: one carrying the asset path and one without it.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                launchSetAsPicture(nPageIndex);
            }
        }
    }

    /**
     * Saves the page's photo to the public Pictures folder and resolves a MediaStore content URI
     * for it. It then offers the image through an ACTION_ATTACH_DATA chooser. If no activity can
     * take that intent, it shows CompatHelper's fallback when one is available, and otherwise
     * writes the wallpaper directly as setWallpaper does.
     */
    private void launchSetAsPicture( int nPageIndex )
    {
        if (wallpaperEnabled)
        {
            String assetPath = getPhotoAssetPath(nPageIndex);
            if(assetPath != "")
            {
                // wallpaperEnabled is already known to be true here, so the copy is saved under
                // the base name "wallpaper".
                Uri imageUri = saveToGallery(nPageIndex, wallpaperEnabled);  // Save file to Gallery
                if (imageUri == null)
                {
                    return;
                }
                File imageFile = new File(imageUri.getPath()); // Create the File where the photo will go
                imageUri = findOrInsertMediaUri(this, imageFile);
                if (imageUri != null)
                {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(imageUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent setAsChooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start in a task of its own.
                    setAsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try
                    {
                        startActivity(setAsChooser);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // The fallback order is CompatHelper's own fallback first, then a direct
                        // WallpaperManager write.
                        if( CompatHelper.hasWallpaperFallback() )
                        {
                            CompatHelper.showWallpaperFallback(this);
                        }
                        else
                        {
                            // No activity handles the intent; set the wallpaper directly.
                            try
                            {
                                if( assetPath != "")
                                {
                                    try
                                    {
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(assetPath);
                                        try
                                        {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        }
                                        finally
                                        {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    }
                                    catch (IOException ex)
                                    {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException exc)
                            {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the asset path of the photo at the given index, or an empty string.
     *
     * @param index Index of the photo.
     */
    private String getPhotoAssetPath(int index)
    {
        // Returns "" when the index is outside the file array or the entry there is empty.
        // Otherwise it returns the entry prefixed with the same asset folder that getItem uses.
        String assetPath = "";
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Gallery97186_photo_files);
        if( index >= 0 && index < files.length )
        {
            if( !"".equals(files[index]) )
            {
                assetPath = "Gallery97186/gallery_65" + "/" + files[index];
            }
        }

        return assetPath;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
            {
                // An empty grantResults array means the request was cancelled, and it is treated
                // like a denial: no wallpaper is set.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if( savedInstanceState != null )
        {
            // Uses the same key and the same default of true as onCreate.
            captionState = savedInstanceState.getBoolean(BUNDLE_CAPTION_STATE, true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if( savedInstanceState != null )
        {
            // Saves the caption toggle so that onCreate and onRestoreInstanceState can restore it
            // after recreation.
            savedInstanceState.putBoolean(BUNDLE_CAPTION_STATE, captionState);
        }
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
    protected void setContentView()
    {
        // This layout has to provide the R.id.pager and R.id.contentAdLayout views that onCreate
        // looks up and casts.
        setContentView(R.layout.photo_main);
    }
}
