/*
 * Shows a swipeable pager of photos bundled as app assets and offers three actions on the current
 * page: toggling captions, sharing, and setting it as wallpaper. The photo list comes from a
 * string-array resource, with parallel arrays for titles and captions, and each page is a
 * PhotoViewerFragment. Sharing copies the asset into internal storage and sends it through a
 * FileProvider Uri. Setting the wallpaper first checks storage permission, then either exports the
 * asset to the public Pictures folder and opens an ATTACH_DATA chooser on its MediaStore Uri, or
 * streams the asset straight into WallpaperManager. The caption toggle is saved and restored under
 * the "CaptionState" key. wallpaperPending links a direct wallpaper write to the broadcast
 * receiver, which is registered in onCreate and unregistered in onDestroy.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own page-change listener, so the caption state is pushed into pages while
 * the user swipes, not only after a page settles.
 */
public class Gallery97172 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;

    int selectedPosition = -1;
    /**
     * Gates reading the "index_position" intent extra in onCreate; while false, the pager opens on
     * page 0.
     */
    private boolean openAtIndex = false;

    /**
     * Set to 2 in checkStoragePermission, and onRequestPermissionsResult matches the same 2 in its
     * switch.
     */
    private int permissionRequestCode;
    /**
     * Gates the wallpaper entries in both menus as well as setAsWallpaper and setPictureAs
     * themselves.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    
    /**
     * Final, so the receiver unregistered in onDestroy is the same object registered in onCreate.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperReceiver();
    /**
     * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast;
     * an IOException during the write resets it.
     */
    private boolean wallpaperPending = false;
    
    /**
     * This initial value is replaced in onCreate, either by the saved state or by captionsEnabled
     * again.
     */
    private boolean captionsVisible = captionsEnabled;
    
    /**
     * Fetched in onCreate and handed to every fragment the adapter creates, so getItem relies on
     * onCreate having run first.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Inner and non-static, so it reads and clears the enclosing activity's wallpaperPending flag.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Only show when the response comes back if the user
            // has explicitly requested a wallpaper change in this activity
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Reset after one toast, so later wallpaper changes made outside this activity
                // don't show it again.
                wallpaperPending = false;
            }

        }
    }

    private Uri exportPhoto(int position, boolean setWallpaperFile) {

        Uri exportUri = null;
        String assetFilePath = getPhotoPath(position);
        if (assetFilePath != "") {

            Uri assetFileUri = Uri.parse(assetFilePath);
            if (assetFileUri != null) {

                // Get file extension
                String fileName = assetFileUri.getLastPathSegment();
                // Takes the text from the last dot onward, so the extension keeps its leading dot,
                // e.g. ".png".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                String fileNameNoExtension = fileName;
                if (setWallpaperFile) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileNameNoExtension = "wallpaper";
                    } else {
                        fileNameNoExtension = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileNameNoExtension = "image";
                        fileExtension = ".jpg";
                    }
                }

                // Create path to save the file to
                File pictures = null;
                // From FROYO onward the public Pictures directory comes from the platform. Older
                // builds assemble the same path from the external storage root plus "Pictures".
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // The folder chain must exist before uniqueFileUri probes for free names inside
                // it.
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }

                // Need a unique name for the file
                String pictureDir = pictures.getAbsolutePath();
                String exportFileUriStr = null;
                if (pictureDir != null) {
                    exportFileUriStr = uniqueFileUri(pictureDir, fileNameNoExtension, fileExtension);
                }
                File exportFile = null;
                if (exportFileUriStr != null) {
                    exportUri = Uri.parse(exportFileUriStr);
                    if (exportUri != null) {
                        exportFile = new File(exportUri.getPath());
                    }
                }
                
                // Copy the file
                if (exportFile != null) {
                    AssetManager am = getResources().getAssets();
                    try {
                        // openFd works only on assets stored uncompressed in the package.
                        // Otherwise it throws, and the catch below handles that like any other
                        // copy failure.
                        AssetFileDescriptor afd = am.openFd(assetFilePath);
                        copyAssetToFile(afd, exportFile);
                        // Asks the media scanner to index the new file so it shows up in the
                        // MediaStore, which getMediaUri later searches by path.
                        Intent exportFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportUri);
                        sendBroadcast(exportFileIntent);
                    } catch (IOException ex) {
                        // Could not save file
                        ex.printStackTrace();
                        // Removes whatever part of the copy was written before the failure.
                        exportFile.delete();
                        exportUri = null;
                    }
                }
            }
        }
        // exportUri is set as soon as a target name is chosen. If the copy throws, the partial
        // file is deleted and null is returned.
        return exportUri;
    }

    /**
     * Turns a file on disk into a MediaStore content Uri. It first looks for an existing images
     * row whose DATA column equals the absolute path and appends that row's _ID to the images Uri.
     * Failing that, it inserts a new row for the file if the file exists, and returns null
     * otherwise. The insert covers the case where the scan requested by exportPhoto has not
     * finished yet.
     */
    private static Uri getMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // MediaColumns._ID and ImageColumns._ID name the same "_id" column, so this index
            // matches the projection above.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The cursor is closed on the found path here and on the not-found path below.
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }
        // Not yet in the media store: add it if the file exists
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    private static String uniqueFileUri(String dir, String namePrefix, String extension) {
        int instance = 0;
        String fileNameStr = namePrefix + extension;
        File exportFile = new File(dir, fileNameStr);
        while (exportFile.exists()) {
            instance++;
            fileNameStr = namePrefix + instance + extension;
            exportFile = new File(dir, fileNameStr);
        }
        return "file://" + dir + File.separator + fileNameStr;
    }

    /**
     * Streams the asset into destFile through an 8 KB buffer, overwriting any existing content.
     * Any IOException is printed and rethrown, so exportPhoto's catch still sees it.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int count = 0;
            // read returns -1 only at end of stream, so a read of zero bytes just loops again.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Both streams are closed whether the copy succeeded or threw.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }
    /**
     * If write permission is already granted, it goes straight to setAsWallpaper for the visible
     * page. Otherwise it requests the permission with code 2, after a rationale dialog when the
     * platform asks for one. A grant then comes back through onRequestPermissionsResult, which
     * calls setAsWallpaper.
     */
    private void checkStoragePermission() {

        permissionRequestCode = 2;
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Required files access rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK starts the request; Cancel reaches this same listener and does
                        // nothing.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97172.this,
                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                    , permissionRequestCode);
                        }
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
	                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }
                        , 2);
            }
        } else {
            // Dispatch
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * The same listener backs both buttons, so it has to check the button id it receives.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create().show();
    }

    /**
     * Applies the caption state to one page. Out-of-range indexes are ignored, which matters when
     * callers pass position+1 on the last page. instantiateItem returns the page's existing
     * fragment or builds one, and goes through the adapter override, so the weak-reference cache
     * is refreshed too.
     */
    private void updatePhotoFragment(int pageIndex, boolean showCaptions, boolean allowAnimations) {
        if (pageIndex >= 0 && pageIndex < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, pageIndex);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, allowAnimations);
            }
        }
    }

    /**
     * Page count and content come from three parallel string arrays. The titles and captions
     * arrays need at least as many entries as the files array, or getItem indexes past their end.
     * fragmentCache maps each position to a weak reference so the caption toggle can reach live
     * fragments without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Read again from resources on every call; nothing is cached.
            return getResources().getStringArray(R.array.Gallery97172_photo_files).length;
        }

        @Override
        public Fragment getItem(int index) {
            PhotoViewerFragment newFragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery97172_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery97172_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery97172_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // Uses the same asset prefix as getPhotoPath. captionsVisible is read at
                    // creation time, so a page built later starts in the current toggle state.
                    newFragment = PhotoViewerFragment.newInstance(
                            "Gallery97172/gallery_51/" + files[index],
                            titles[index],
                            captions[index],
                            captionsVisible,
                            photoHelper);
                }
            }

            return newFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                // Clears the old reference before replacing it, so a caller holding the previous
                // WeakReference sees null.
                WeakReference<Fragment> oldFragmentRef = fragmentCache.get(position);
                if (oldFragmentRef != null) {
                    oldFragmentRef.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map key stays, but its reference is cleared, so the caption loop gets null for
            // destroyed pages and skips them.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentCache.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }
    }

    public Gallery97172() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context items are told apart by group id, since every item uses id 0. Groups 1 (wallpaper)
     * and 3 (share) match onCreateContextMenu; group 2 is consumed with no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Return the default implementation of onContextItemSelected() if there is no current item.
        int position = viewPager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Set as wallpaper
                    checkStoragePermission();
                }
                return true;

            case 2:
                return true;

            case 3:
                if (shareEnabled) {
                    // Share
                    Intent shareIntent = createShareChooser(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * captionsVisible is set before the adapter exists, so the first fragments are created with
     * the right caption state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Gallery97172_activity_title);

        if (savedInstanceState != null) {
            // If the bundle lacks "CaptionState", captions default to visible.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            // Set default for first fragment in set
            captionsVisible = captionsEnabled;
        }

        photoHelper = PhotoHelper.getInstance(this);

        // Register for wallpaper change events
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with the unregister in onDestroy; the receiver only acts while wallpaperPending
        // is set.
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        // Create the pager and hook up the swipe listener
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16 dp to pixels for the current density; for example, at density 2.0 the gap
        // between pages is 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        int indexPosition = -1;
        if (openAtIndex) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                indexPosition = extras.getInt("index_position", -1);
            }
            if (indexPosition != -1) {
                // Jumps without animation, so the pager opens directly on the requested page.
                viewPager.setCurrentItem(indexPosition, false);
            }
        }

        // Ad support
        LinearLayout layoutForAds = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layoutForAds, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Set wallpaper
        if (wallpaperEnabled) {
            // Group ids here must match the cases in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        // Share
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Items for disabled features are removed from the inflated menu. The share item is added in
     * code rather than from the menu resource, and is shown as an always-visible action with an
     * icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * The captions case flips the flag and animates the change on the visible page. It then walks
     * every cached position and updates other live fragments without animation. Fragments already
     * collected get the new state from getItem when they are rebuilt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();

        switch (item.getItemId()) {

            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentIndex = viewPager.getCurrentItem();
                updatePhotoFragment(currentIndex, captionsVisible, true);
                for (int i=0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentCache.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    // The current page was already updated with animation above, so it is skipped
                    // here.
                    if (i != currentIndex) {
                        if (photoFragment != null) {
                            photoFragment.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }
                return true;

            case R.id.share:
                Intent shareIntent = createShareChooser(position);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;

            // The same permission-gated path as the context menu's wallpaper entry.
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 2:
                // Request for write permission results
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * While swiping, both the page being left and the one coming into view get the current caption
     * state without animation. position+1 past the last page is filtered out by
     * updatePhotoFragment.
     */
    @Override
    public void onPageScrolled(int position, float positionOffSet, int positionOffsetPixels) {
        updatePhotoFragment(position, captionsVisible, false);
        updatePhotoFragment(position+1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        updatePhotoFragment(position, captionsVisible, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super so captionsVisible is set when fragment state is restored; the default
        // is true, as in onCreate.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        
        // Use to keep the current state of any settings
        if (outstate != null) {
            // Written under the same key that onCreate and onRestoreInstanceState read.
            outstate.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Copies the asset into the app's internal files directory under a name built from the current
     * millisecond count plus the asset's extension. The file is exposed through
     * FileProviderWrapper with the authority packageName + ".provider", and the intent grants read
     * access to the receiver. Any exception during copying or Uri creation is swallowed, and the
     * method returns null.
     */
    private Intent createShareIntent(int position) {

        if (shareEnabled) {

            Intent imageIntent = new Intent(Intent.ACTION_SEND);
            imageIntent.setType("image/*");

            // Create temp file
            String filePath = getPhotoPath(position);
            if (filePath != "") {

                String extension = filePath.substring(filePath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File destFile = new File(getFilesDir(), fileName);
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getAssets().open(filePath);
                    byte[] buffer = new byte[1024];
                    int read;

                    out = new FileOutputStream(destFile);

                    // Copies in 1 KB chunks until read returns 0 or -1.
                    while ((read = in.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, read);
                    }

                    // write the output file (You have now copied the file)
                    out.close();
                    // Closed streams are nulled so the finally block receives null for them and
                    // only handles streams left open by an exception.
                    out = null;

                    in.close();
                    in = null;

                    // Setup share intent
                    Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                			getPackageName() + ".provider", destFile);
                    imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    
                    return imageIntent;

                } catch (Exception e) {
                    // File not found
                } finally {
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(out);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser with a localized title; returns null when sharing is off
     * or the intent could not be built.
     */
    private Intent createShareChooser(int position) {

        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Maps a pager position to its asset path, or "" when the position is out of range or the
     * array entry is blank. For example, entry "a.jpg" at position 0 gives
     * "Gallery97172/gallery_51/a.jpg". Callers test for "" before using the result.
     */
    private String getPhotoPath(int position) {
        String result = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97172_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            if (!"".equals(photoFiles[position])) {
                result = "Gallery97172/gallery_51/" + photoFiles[position];
            }
        }
        return result;
    }

    /**
     * On GINGERBREAD and later, or when CompatHelper reports support, this goes through
     * setPictureAs so the user picks the target app. Otherwise it writes the asset stream directly
     * into WallpaperManager.
     */
    private void setAsWallpaper(int currentIndex) {

        if (wallpaperEnabled) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
        	        
                setPictureAs(currentIndex); 
            
            } else {
            	
            	    // Set the wallpaper directly
                String filePath = getPhotoPath(currentIndex);
                if (filePath != "") {
                    try {
                        // Raised before the write so the resulting wallpaper-changed broadcast
                        // makes the receiver show the success toast.
                        wallpaperPending = true;
                        InputStream photoStream = getResources().getAssets().open(filePath);
                        try {
                            WallpaperManager.getInstance(Gallery97172.this).setStream(photoStream);
                        } finally {
                            photoStream.close();
                        }
                        
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", filePath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }        
    }
    
    /**
     * Exports the photo under the "wallpaper" name, resolves it to a MediaStore Uri and opens an
     * ATTACH_DATA chooser with read and write grants. A failed export produces a failure toast.
     */
    private void setPictureAs(int currentIndex) {

        String filePath;
        if (wallpaperEnabled) {
            filePath = getPhotoPath(currentIndex);
        } else {
            return;
        }
        
        if (filePath != "") {
            Uri uri = exportPhoto(currentIndex, wallpaperEnabled);
            if (uri == null) {
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }
            Uri mediaUri = getMediaUri(this, new File(uri.getPath()));
            if (mediaUri != null) {

                Intent setPictureAs = new Intent(Intent.ACTION_ATTACH_DATA);
                setPictureAs.setDataAndType(mediaUri, "image/*");
                setPictureAs.putExtra("mimeType", "image/*");
                setPictureAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent setPictureAsChooser = Intent.createChooser(setPictureAs, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen app run in its own task.
                setPictureAsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Photo", "Set picture as", filePath);
                AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                // If no app handles ATTACH_DATA, the CompatHelper fallback is used when available.
                // Otherwise the wallpaper is written directly, the same way as in setAsWallpaper.
                try {
                    startActivity(setPictureAsChooser);
                } catch (ActivityNotFoundException ex) {
                    
                    if (CompatHelper.hasWallpaperFallback()) {
                        CompatHelper.showWallpaperFallback(this);
                        return;
                    }

                    // Fall back to setting the wallpaper directly
                    try {
                        if (filePath != "") {
                            try {
                                wallpaperPending = true;
                                InputStream photoStream = getResources().getAssets().open(filePath);
                                try {
                                    WallpaperManager.getInstance(Gallery97172.this).setStream(photoStream);
                                } finally {
                                    photoStream.close();
                                }

                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", filePath);
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                            } catch (IOException ioe) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException ne) {
                        // Do not force close - nothing to do here.
                    }
                }
            }
        }    
    }
    
    /**
     * Returns the same string resource used for the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97172_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    // Replace unpinned detail styles with their pinned variants
    @Override
    protected int getDetailOverridesResId() {
        int overrides = super.getDetailOverridesResId();
        if (overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overrides == R.style.DetailOverrides_UnpinnedNoImage) {
            overrides = R.style.DetailOverrides_PinnedNoImage;
        }
        return overrides;
    }
    

    @Override
    public String[] getParentClassNamesArray() {
        // The list comes from a shared resource array rather than anything specific to this
        // gallery.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by every instance, passing the fixed key
        // "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The layout must contain the R.id.pager and R.id.contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same container and placement as onCreate.
        LinearLayout layoutForAds = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layoutForAds, AdConfig.AdPlacement.CONTENT);
    }
}
