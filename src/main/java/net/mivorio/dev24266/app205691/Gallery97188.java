/*
 * Shows a swipeable set of bundled photos, one fragment per page, lets the user toggle captions,
 * share the current photo, or set it as wallpaper. Each page's file, title and caption come from
 * parallel string arrays; files are read from assets under a fixed gallery folder. The caption
 * state lives in captionsVisible, survives recreation through the saved-state bundle, and is
 * pushed to fragments on creation, on page changes and on the captions menu toggle. Share copies
 * the asset into internal storage and offers it through a FileProvider URI. Set-as-wallpaper first
 * checks storage permission, then either saves to Pictures and offers an ATTACH_DATA chooser or
 * streams the asset straight to WallpaperManager.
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

/**
 * The Gallery activity displays a set of photos in a view pager.
 *
 */
public class Gallery97188 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /*********************************************************/
    /** Variables                                           **/
    /*********************************************************/
    PhotoViewPager pager;
    GalleryPagerAdapter pagerAdapter;
    /**
     * Holds -1 as its starting value; the current page is read from the pager itself wherever it
     * is needed.
     */
    int currentPosition = -1;
    /**
     * Gates reading an "index_position" extra in onCreate to choose the first page.
     */
    private boolean openAtIndex =
    		false;
    private boolean canSetWallpaper =
    		false;
    private boolean canShare =
    		false;
    private boolean captionsEnabled =
    		false;
    /**
     * Shared across instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set to 2 by checkStoragePermission and read by the rationale dialog's listener so its
     * permission request matches the case handled in onRequestPermissionsResult.
     */
    private int requestCode;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must stay paired or the
     * receiver leaks or unregistering throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or when the
     * wallpaper-changed broadcast arrives, so the success toast shows once per change made here.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Initialised from captionsEnabled, which is declared above it, so field order matters for
     * this initial value.
     */
    private boolean captionsVisible = captionsEnabled;
    private PhotoHelper photoHelper = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Forces pinned styles: an unpinned-with-image style becomes the pinned-with-image style and
     * unpinned-no-image becomes pinned-no-image; any other value from the superclass is returned
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
            int overrides = super.getDetailOverridesResId();
            if (
                    overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage
            ) {
                overrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
            }
            else if (overrides == R.style.DetailOverrides_UnpinnedNoImage) {
                overrides = R.style.DetailOverrides_PinnedNoImage;
            }
            return overrides;
    }



    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
         return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those used in onCreateContextMenu: 1 is wallpaper, 3 is share; group 2 is
     * consumed with no action. Unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = pager.getCurrentItem();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: // Set as wallpaper
                    if (canSetWallpaper) {
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3: // Share
                    if (canShare) {
                        Intent shareIntent = createShareChooser(pos);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97188_activity_title);

        // A restored bundle wins over the default; a bundle without the key gives true.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }else{
        	captionsVisible = captionsEnabled;
        }

        // Must be ready before the adapter is created, because getItem hands it to each new
        // fragment.
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        // Setup the view pager
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 16dp to pixels for the current screen density, e.g. density 2.0 gives 32 px
        // between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // The index is only applied when the extra is present and not -1; it is not range-checked
        // here.
        if (openAtIndex) {
            /*
            Check if the activity is expected to open photo pager on a
            particular index and set pager to that index
            */
            Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // Load and display ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    

    /**
     * Items for disabled features are removed from the inflated menu, and share is added at run
     * time as an always-visible action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    	
    	if (menu != null) {
    		if (!captionsEnabled) {
    			menu.removeItem(R.id.captions);
    		}
    		if (!canSetWallpaper) {
    			menu.removeItem(R.id.set_as_wallpaper);
    		}
    	}
    	if (canShare) {
            MenuItem menuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.captions: {
                // The current page is updated with animation; the loop then reaches only pages
                // whose fragments are still held through the adapter's weak references, so pages
                // not yet created pick up the new state in getItem.
                captionsVisible = !captionsVisible;
                int currentPage = pager.getCurrentItem();
                // The current page is updated with animate set to true. The remaining live pages
                // get the same caption state without animation.
                setFragmentState(currentPage, captionsVisible, true);
                for (int pageNum = 0; pageNum < pagerAdapter.getCount(); pageNum++) {
                    // Only update fragments that already exist
                    Fragment cached = null;
                    // A missing key or a cleared reference both yield null, and such pages are
                    // skipped.
                    WeakReference<Fragment> weakReference = pagerAdapter.fragments.get(pageNum);
                    if (weakReference != null) {
                        cached = weakReference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (pageNum != currentPage && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
				return true;
			}
            case R.id.share:
                // createShareChooser returns null when sharing is off or the copy fails; then
                // nothing starts but the item is still consumed.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
				return true;
            case R.id.set_as_wallpaper:
                // Setting the wallpaper waits for the storage permission; the actual work
                // continues in setAsWallpaper, either directly or from onRequestPermissionsResult.
                checkStoragePermission();
                return true;

        }
		return super.onOptionsItemSelected(item);
	}



    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Reacts to the system wallpaper-changed broadcast, but shows the success toast only if this
     * activity started a direct wallpaper write.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }


    /**
     * Request code 2 is the storage request sent by checkStoragePermission; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case 2: // File access
	        	// An empty result array means the request was interrupted, so it is treated like a
	        	// denial and nothing happens.
	        	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	        		// Proceed with request if permission was given
	        		setAsWallpaper(pager.getCurrentItem());
	        	}
	        	break;
        	default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores the caption flag before the superclass restores fragment state, so restored pages
     * see the saved value; a missing key defaults to true.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
    	
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the caption flag that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
    		outState.putBoolean("CaptionState", captionsVisible);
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

    /*********************************************************/
    /** Methods                                             **/
    /*********************************************************/

    private void checkStoragePermission() {
        // Get an array of permissions
        String[] permissions = new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        
        // Stored in the field because the anonymous dialog listener below reads it later.
        requestCode = 2;
        
        // Check for permission to write external storage
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request is deferred until the user
            // accepts the rationale dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            	// In an educational mode
                showPermissionRationale(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener handles both dialog buttons, so only the positive
                        // button triggers the request; cancel does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97188.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, requestCode);
                        }
                    }
                });
            }
            else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);

                // Result of the request is handled in onRequestPermissionsResult() callback
            }
        }
        else {
            // Permission previously granted
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Pager adapter that builds one PhotoViewerFragment per entry in the photo files array and
     * tracks live fragments by position for the caption toggle.
     */
    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps page position to a weak reference to its fragment; entries are cleared on destroy
         * but their keys stay, so lookups must check both the reference and its referent.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the weak reference for the destroyed page so the caption loop no longer reaches
         * that fragment.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> weakReference = fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        /**
         * The page count is the length of the files array; the titles and captions arrays must be
         * at least as long or getItem throws for later positions.
         */
        @Override
        public int getCount() {
        	return getResources().getStringArray(R.array.Gallery97188_photo_files).length;
        }

        /**
         * Reads the three parallel arrays by the same position and passes the current caption
         * state, so a new page opens with captions matching the rest.
         */
        @Override
        public Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] medias = res.getStringArray(R.array.Gallery97188_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery97188_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery97188_photo_captions);

                if (medias != null && titles != null && captions != null) {
                    // Asset path is the fixed gallery folder plus the file name, the same form
                    // getPhotoPath builds.
                    String photoAssetPath = "Gallery97188/gallery_67/" +medias[position];

                    return PhotoViewerFragment.newInstance(photoAssetPath, titles[position], captions[position], captionsVisible, photoHelper);
                }
            }
            return null;
        }

        /**
         * Records whatever fragment the superclass returns, whether newly built or already held,
         * replacing and clearing any earlier reference for that position.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            if (ret != null) {
                final PhotoViewerFragment fragment = (PhotoViewerFragment) ret;
                WeakReference<Fragment> weakReference = fragments.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return ret;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }


    /**
     * Wraps the send intent in a system chooser titled from resources; null when sharing is off or
     * the intent could not be built.
     */
    private Intent createShareChooser(int index) {
        if (canShare) {
            Intent sendIntent = createShareIntent(index);
            if (sendIntent != null) {
                return Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Builds an ACTION_SEND for the photo at index by copying its asset into the app's files
     * directory and sharing a FileProvider URI for the copy.
     */
    private Intent createShareIntent(int index) {
        if (canShare) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");

            String path = getPhotoPath(index);
            if (path != "") {
                // Copy file from assets to the apps internal file directory
                String ext = path.substring(path.lastIndexOf("."));
                // The copy is named by the current time in milliseconds plus the asset's
                // extension, e.g. "12345.jpg" for an asset ending in ".jpg".
                String filename = "" + System.currentTimeMillis() + ext;
                File file = new File(getFilesDir(), filename);
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = getAssets().open(path);
                    byte[] buffer = new byte[1024];
                    os = new FileOutputStream(file);
                    int count;
                    // Copies in 1024-byte chunks until read returns 0 or -1 at end of stream.
                    while ((count = is.read(buffer, 0, 1024)) > 0) {
                        os.write(buffer, 0, count);
                    }
                    os.close();
                    is.close();

                    // Share the file through the FileProvider with a temporary read grant
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // The receiving app gets read access to this one URI through the grant flag.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    return sendIntent;
                }
                catch (Exception e) {

                }
                finally {
                    PhotoHelper.closeQuietly(is);
                    PhotoHelper.closeQuietly(os);
                }
            }
        }
        return null;
    }

    /**
     * Copies an asset descriptor's stream to dst through an 8 KB buffer; an IOException while
     * copying or closing is printed and rethrown to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buf = new byte[8192]; // 8k buffer
            int len;
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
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

    private static String uniqueFileName(String dirPath, String fileNamePrefix, String fileExtension) {
        String fileName = fileNamePrefix + fileExtension;
        File file = new File(dirPath, fileName);
        int n = 0;
        while (file.exists()) {
            fileName = fileNamePrefix + (++n) + fileExtension;
            file = new File(dirPath, fileName);
        }
        return "file://" + dirPath + File.separator + fileName;
    }


    /**
     * Returns "" for an index outside the files array or an empty entry; callers test for that
     * value before using the path.
     */
    private String getPhotoPath(int index) {
        String basePath = "Gallery97188/gallery_67/";
        
        String[] photos = getResources().getStringArray(R.array.Gallery97188_photo_files);
        if (index < 0 || index >= photos.length || "".equals(photos[index])) {
            return "";
        }
        
        return basePath + photos[index];
    }

    /**
     * Finds the MediaStore images row whose DATA column equals the file's absolute path and
     * returns its content URI; if none exists but the file does, it inserts a new row and returns
     * its URI; otherwise null.
     */
    private static Uri getMediaStoreUri(Context ctx, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        // Only the first matching row is used, and the cursor is closed on every branch.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return ctx.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    private Uri saveToPictures(int index, boolean saveToWallpapers) {
        /*
        1. Save file to Pictures
        2. Ask the media scanner to index it
         */

        String path = getPhotoPath(index);
        // Matches the "" that getPhotoPath returns for an invalid index.
        if (path == "") {
            return null;
        }
        Uri sourceUri = Uri.parse(path);
        if (sourceUri == null) {
            return null;
        }

        // The asset path is parsed as a URI only to take its last segment, the bare file name.
        String filename = sourceUri.getLastPathSegment();
        String ext = filename.substring(filename.lastIndexOf("."));
        // Wallpaper saves replace the base name with "wallpaper" while keeping the original
        // extension; plain saves keep the asset's name.
        if (saveToWallpapers) {
            if (filename != null && !"".equals(filename)) {
                ext = filename.substring(filename.lastIndexOf("."));
                // Default name for wallpapers
                filename = "wallpaper";
            }
            else {
                filename = "wallpaper";
                ext = ".jpg";
            }
        }
        else {
            if ((filename == null) || ("".equals(filename))) {
                // Default name like on Android
                filename = "image";
                ext = ".jpg";
            }
        }

        File mediaStorageDir = null;
        // From API level 8 the public Pictures directory is used; earlier versions build the same
        // Pictures folder by hand under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
        }
        else { // Before API level 8
            mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
        }
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // Get unique target filename
        String targetFileName = mediaStorageDir.getAbsolutePath();
        if (targetFileName != null) {
            targetFileName = uniqueFileName(targetFileName, filename, ext);
        }

        Uri savedUri = null;
        File targetFile = null;
        if (targetFileName != null) {
            // Parse target filename to return it
            savedUri = Uri.parse(targetFileName);
            if (savedUri != null) {
                targetFile = new File(savedUri.getPath());
            }
        }

        // Copy file from local filepath to new unique filename
        AssetFileDescriptor afd;
        // openFd reads the asset through a file descriptor, which AssetManager supports only for
        // assets stored uncompressed in the package; on any IOException the partial target is
        // deleted and null returned.
        if (targetFile != null) {
            try {
                afd = getResources().getAssets().openFd(path);
                copyAssetToFile(afd, targetFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                targetFile.delete();
                return null;
            }
        }

        return savedUri;
    }

    /**
     * animate is passed straight to the fragment. Page-change callbacks pass false, and only the
     * caption toggle passes true.
     */
    private void setFragmentState(int index, boolean captions, boolean animate) {
        // Positions outside the adapter are ignored, which lets onPageScrolled pass position + 1
        // on the last page, e.g. count 5 and position 4 give 5, which returns here.
        if ((index < 0) || (index >= pagerAdapter.getCount())) {
            return;
        }
        // Going through instantiateItem returns the page's fragment from the adapter, which also
        // records it in the adapter's weak-reference map.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
        if (fragment != null) {
            fragment.setCaptionVisible(captions, animate);
        }
    }

    private void setAsWallpaper(int index) {
        if (!canSetWallpaper) {
            return;
        }
        // On API 9 and up, or when CompatHelper reports support, the save-and-chooser path is
        // used; only older devices write the asset straight to WallpaperManager here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
            setAsPicture(index);
            return;
        }
        String path = getPhotoPath(index);
        if (path == "") {
            return;
        }

        try {
            // Set before the write so the wallpaper-changed broadcast that follows shows the
            // success toast.
            wallpaperChangePending = true;
            InputStream ins = getResources().getAssets().open(path);
            try {
                WallpaperManager.getInstance(Gallery97188.this).setStream(ins);
            } finally {
                ins.close();
            }
            // Two events are tracked, one labelled with the asset path and one without a label.
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
        } catch (IOException e) {
            wallpaperChangePending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Saves the photo to Pictures, registers it in MediaStore and offers an ATTACH_DATA chooser so
     * another app can use it, for example as wallpaper.
     */
    private void setAsPicture(int index) {
        /*
        Save to "Pictures" then use Intent.ACTION_ATTACH_DATA.
         */
        if (!canSetWallpaper) {
            return;
        }

        final String path = getPhotoPath(index);
        if (path == "") {
            return;
        }

        // Save photo to Pictures
        Uri savedUri = saveToPictures(index, canSetWallpaper);
        // Stops when saving failed, since there is no file to register or attach.
        if (savedUri == null) {
            return;
        }
        Uri mediaStoreUri = getMediaStoreUri(this, new File(savedUri.getPath()));

        if (mediaStoreUri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(mediaStoreUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // Read and write grants let the chosen app open and edit the image through the content
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // The chooser is started in a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivityTitleForAnalytics();
        AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
        AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
        // When no activity can handle the chooser, control falls through to the fallbacks below
        // instead of returning.
        try {
            startActivity(chooser);
            return;
        } catch (ActivityNotFoundException e) {
            // Fall back below
        }

        // A CompatHelper fallback, when available, takes over; otherwise the asset is written
        // straight to WallpaperManager as in setAsWallpaper.
        if (CompatHelper.hasWallpaperFallback()) {
            CompatHelper.showWallpaperFallback(this);
            return;
        }

        try {
            if (path != "") {
                try {
                    wallpaperChangePending = true;
                    InputStream ins = getResources().getAssets().open(path);
                    try {
                        WallpaperManager.getInstance(Gallery97188.this).setStream(ins);
                    } finally {
                        ins.close();
                    }
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        catch (NullPointerException e) {
        }
    }

    /**
     * Shows the rationale with OK and Cancel both wired to the same listener, which tells them
     * apart by the button code.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
                .show();
    }

    /*********************************************************/
    /** Callback Methods                                    **/
    /*********************************************************/

    // Syncs the caption state of the given page
    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        // Caption state is applied without animation so a page scrolled into view already matches
        // the current setting.
        setFragmentState(position, captionsVisible, false);
    }

    // Syncs the caption state of the page and its right neighbour while scrolling
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Both the page being left and the page coming in from the right are kept in sync while
        // dragging; out-of-range positions are skipped by setFragmentState.
        setFragmentState(position, captionsVisible, false);
        setFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
