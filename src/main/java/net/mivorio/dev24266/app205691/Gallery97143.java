/*
 * Shows a fixed list of bundled asset photos in a swipeable pager, one PhotoViewerFragment per
 * page, built from parallel resource arrays of file names, titles and captions. The shared
 * captionState flag feeds each new fragment, the pager scroll callbacks and the options-menu
 * toggle, and it survives recreation through the saved-instance Bundle. Setting a wallpaper first
 * passes through a storage-permission check, then either writes the asset straight to
 * WallpaperManager or copies it into public Pictures and hands it to another app. Sharing copies
 * the asset into internal storage and exposes it through a FileProvider content Uri. A receiver
 * registered in onCreate and unregistered in onDestroy confirms a wallpaper change with a toast.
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

public class Gallery97143 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user, and it passes the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Builds one PhotoViewerFragment per position and keeps a weak reference to each by position,
     * so the activity can reach loaded pages without keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keyed by pager position. destroyItem clears a reference but leaves its entry in place,
         * so a key can map to an empty reference; readers must null-check both the entry and
         * ref.get().
         */
        Map<Integer, WeakReference<Fragment>> fragmentMap =
                new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The base class removes the fragment first; clearing the weak reference afterwards
            // stops the caption toggle from reaching a page that is no longer shown.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentMap.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file-name array, read from resources on every
            // call, so the title and caption arrays must be at least this long.
            String[] fileArray = getResources().getStringArray(R.array.Gallery97143_photo_files);
            return fileArray.length;
        }

        /**
         * All three arrays are indexed by the same position, so a title or caption array shorter
         * than the file array throws ArrayIndexOutOfBoundsException. For example, file entry
         * "a.jpg" at position 0 becomes asset path "Gallery97143/gallery_26/a.jpg". Because
         * captionState is read at creation time, a page created after a toggle starts with the
         * current caption setting. Returns null only when resources are unavailable.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] fileArray = res.getStringArray(R.array.Gallery97143_photo_files);
                String[] titleArray = res.getStringArray(R.array.Gallery97143_photo_titles);
                String[] captionArray = res.getStringArray(R.array.Gallery97143_photo_captions);
                if (fileArray != null && titleArray != null && captionArray != null) {
                    return PhotoViewerFragment.newInstance("Gallery97143/gallery_26/" + fileArray[position],
                            titleArray[position], captionArray[position], captionState, photoHelper);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or creates a
            // new one through getItem. The cast assumes every page is a PhotoViewerFragment.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                // Replacing any older reference keeps the map pointing at the live instance.
                // updateFragment also goes through this method, so each call refreshes the entry.
                WeakReference<Fragment> ref = fragmentMap.get(position);
                if (ref != null) {
                    ref.clear();
                }

                fragmentMap.put(position, new WeakReference<Fragment>(photoFragment));
            }

            return fragment;
        }
    }

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * Starts at -1, meaning no index is pending.
     */
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of page 0.
     */
    private boolean useIndexExtra = false;
    /**
     * Controls the wallpaper entries in both menus and guards setWallpaper and setPhotoAs.
     */
    private boolean canSetWallpaper = false;
    private boolean canShare = false;
    /**
     * Sets the caption state on a fresh start, and decides whether the captions toggle stays in
     * the options menu.
     */
    private boolean defaultCaptions = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set to true just before the wallpaper stream is written, and cleared by the receiver or on
     * IOException. The success toast therefore appears only while a change started here is
     * outstanding.
     */
    private boolean wallpaperPending = false;
    /**
     * This initializer only copies defaultCaptions at construction; onCreate assigns the real
     * value.
     */
    private boolean captionState = defaultCaptions;

    /**
     * Filled in onCreate and passed to every fragment the adapter creates; it is null before
     * onCreate.
     */
    private PhotoHelper photoHelper = null;

    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Shows the toast once, then drops the flag, so later wallpaper broadcasts are ignored
            // until another set is started here.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag both the current page and the one sliding in are visible, so both get the
     * current caption state, without animation. When position is the last page, position + 1 falls
     * outside the range and updateFragment ignores it.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragment(position, captionState, false);
        updateFragment(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Drops the pager's active view before the new page's caption state is reapplied.
        pager.activeView = null;
        updateFragment(position, captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97143_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts. Any other style id from
     * the base class is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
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
     * Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
     * is consumed with no action, and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        // The permission check either asks for storage access or, if it is already
                        // granted, calls setWallpaper for the current page.
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent shareChooser = createShareChooser(position);
                        // The chooser is null when sharing is off or when copying the asset fails,
                        // so nothing is started in those cases.
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * A saved Bundle without the "CaptionState" key yields true, the same default that
     * onRestoreInstanceState uses, while a fresh start uses defaultCaptions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97143_activity_title);

        // Restore custom state
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : defaultCaptions;

        // Needs a Context, so it is obtained here and not at field initialization; every fragment
        // created afterwards receives this instance.
        photoHelper = PhotoHelper.getInstance(this);

        // Wallpaper changed
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered against this activity, so onDestroy must unregister it to avoid leaking the
        // receiver.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        // findViewById relies on the photo_main layout from setContentView() already being in
        // place, and the cast assumes the pager view is a PhotoViewPager.
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels; on a screen with density 2.0 that is 32 px, and the int cast
        // truncates any fraction.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            // Check for index
            Bundle extras = getIntent().getExtras();
            // A missing extra and a missing Bundle both give -1, which leaves the pager on its
            // first page.
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        ViewGroup layout = (ViewGroup) findViewById(R.id.contentAdLayout);
        // Placement matches onDelayedAdLoad. The cast assumes contentAdLayout is a LinearLayout.
        AdLoader.loadAd(this, (LinearLayout) layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Both items use item id 0, so onContextItemSelected dispatches on the group id (1 or 3), not
     * the item id.
     */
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items that the flags disable are removed from the inflated menu. The share item is added
        // in code with id R.id.share so that onOptionsItemSelected can match it.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!defaultCaptions) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ViewGroup layout = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, (LinearLayout) layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The wallpaper case does not check canSetWallpaper itself. The item is removed from the menu
     * when the flag is false, and setWallpaper checks the flag again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.captions:
                // Toggle caption state
                captionState = !captionState;

                // Update current page first
                int position = pager.getCurrentItem();
                // Only the page in view animates; the loop below switches the others instantly. It
                // walks every position but can only reach fragments whose weak reference is still
                // live. Pages that are not loaded pick up the new state when getItem creates them.
                updateFragment(position, captionState, true);
                // Now update all other loaded pages
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentMap.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != position && fragment != null) {
                        fragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.share:
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used both for the direct request and, through permissionRequestCode, for the request made
     * after the rationale; onRequestPermissionsResult routes it back to setWallpaper.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Only one permission is requested, so only the first result is checked. A denial or an empty
     * result array does nothing, and a grant applies to whichever page is current when the result
     * arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Custom state
        if (savedInstanceState != null) {
            // Uses the same key and the same true default as onCreate, so both restore paths
            // agree.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Custom state
        if (outState != null) {
            // Written under "CaptionState", the key read back in onCreate and
            // onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionState);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * The bounds check makes out-of-range positions such as position + 1 on the last page a no-op.
     * The fragment comes from instantiateItem, which returns the already-loaded instance when
     * there is one.
     */
    private void updateFragment(int pos, boolean show, boolean animate) {
        if (pos >= 0 && pos < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, pos);
            if (fragment != null) {
                fragment.setCaptionVisible(show, animate);
            }
        }
    }

    /**
     * Saves the asset with the given file descriptor to a file.
     *
     * @param fd   FileDescriptor of asset to be saved asset.
     * @param file Destination file.
     * @throws IOException
     */
    private static void copyAsset(AssetFileDescriptor fd, File file)
            throws IOException {
        // Copies the asset in 8 KB chunks. An IOException from the copy or from closing is printed
        // and rethrown, and setPhotoAs's copy step (copyPhotoToPictures) catches it.
        OutputStream out = null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));

            final byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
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

    private Uri copyPhotoToPictures(int photoPosition, boolean isWallpaper) {
        String photoPath = getPhotoPath(photoPosition);
        Uri saveUri = null;

        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                // Get saving file name
                String fileName = photoUri.getLastPathSegment();
                // The extension keeps its leading dot, so "sunset.png" gives ".png".
                String fileNameExtension = fileName.substring(fileName.lastIndexOf("."));

                // Rename file
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileNameExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileNameExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileNameExtension = ".jpg";
                    }
                }

                // Create directory
                File directory;
                // FROYO and later use the platform's public Pictures directory; older builds
                // assemble the equivalent path under external storage by hand.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator
                                    + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!directory.exists()) {
                    // Creates any missing parent folders as well, so the first save works on a
                    // device that has no Pictures folder yet.
                    directory.mkdirs();
                }

                // Get unique file name
                String newFileName = directory.getAbsolutePath();
                if (newFileName != null) {
                    newFileName = uniqueFileUri(newFileName, fileName, fileNameExtension);
                }

                // Create new file path
                File saveFile = null;
                if (newFileName != null) {
                    saveUri = Uri.parse(newFileName);
                    if (saveUri != null) {
                        saveFile = new File(saveUri.getPath());
                    }
                }

                // Save file
                if (saveFile != null) {
                    try {
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                        copyAsset(assetFileDescriptor, saveFile);

                        // Tells the media scanner about the new file so gallery apps can list it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saveUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A null result makes setPhotoAs skip the hand-off entirely.
                        saveUri = null;
                    }
                }
            }
        }

        return saveUri;
    }

    /**
     * Attempts to find the Uri for a file within the {@link MediaStore}.  If it does not
     * exist in the {@link MediaStore} then the file will be inserted.  The file must exists prior
     * to calling this method.
     *
     * @param context
     * @param outFile File to be inserted into {@link MediaStore}
     * @return Uri to the file inside of the {@link MediaStore}
     */
    private static Uri findOrInsertMediaUri(Context context, File outFile) {
        final String path = outFile.getAbsolutePath();

        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int idIndex =
                        cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int foundId = cursor.getInt(idIndex);
                return Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(foundId));
            } else {
                if (outFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, path);
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    return null;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get the URI of a unique file path
     *
     * @param saveDirectory File path to be saved
     * @param fileName      File Name
     * @param fileExtension File Extension
     * @return Uri of a unique file path
     */
    private static String uniqueFileUri(String saveDirectory, final String fileName, final String fileExtension) {
        String newFileName = fileName + fileExtension;
        int photoNumber = 0;
        File file = new File(saveDirectory, newFileName);
        while (file.exists()) {
            photoNumber += 1;
            newFileName = fileName + photoNumber + fileExtension;
            file = new File(saveDirectory, newFileName);
        }
        return "file://" + saveDirectory + File.separator + newFileName;
    }

    /**
     * Set before the rationale dialog appears, because the dialog's listener reads it later,
     * outside this method's scope.
     */
    private int permissionRequestCode;

    /**
     * If access is already granted, the wallpaper is set at once. Otherwise the user sees a
     * rationale dialog when the platform asks for one, or a direct permission request. Either
     * request's outcome arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        permissionRequestCode = STORAGE_PERMISSION_REQUEST_CODE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so only the positive button sends
                        // the request; cancel just dismisses the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery97143.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                };
                showPermissionRationale(
                        getString(R.string.file_save_permission_request), listener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else {
            setWallpaper(pager.getCurrentItem());
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset into internal storage under a name made from the current millisecond count
     * and the asset's extension, for example "<millis>.jpg". It then exposes that file as a
     * content Uri from FileProviderWrapper, using the package name plus ".provider" as the
     * authority. The read-grant flag lets the receiving app open it. Any exception closes both
     * streams and returns null.
     */
    private Intent buildShareIntent(int position) {
        if (canShare) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            // Find the photo to share
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String fileExtension = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + fileExtension;

                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream out = null;

                try {
                    inputStream = getAssets().open(photoPath);
                    byte buf[] = new byte[1024];
                    int len;
                    out = new FileOutputStream(file);
                    // Stops when read returns 0 or -1, that is, at the end of the asset.
                    while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    inputStream.close();

                    Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName()+".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    return shareIntent;
                } catch (Exception e) {
                    PhotoHelper.closeQuietly(out);
                    PhotoHelper.closeQuietly(inputStream);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; returns null when sharing is
     * off or buildShareIntent fails.
     */
    private Intent createShareChooser(int position) {
        if (canShare) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns the empty string for positions outside the file array or for blank entries, and
     * callers treat an empty result as "no photo". Otherwise it prefixes the same asset folder the
     * adapter uses.
     */
    private String getPhotoPath(int photoPosition) {
        String[] fileArray = getResources().getStringArray(R.array.Gallery97143_photo_files);
        String photoPath = "";
        if (photoPosition >= 0 && photoPosition < fileArray.length && !"".equals(fileArray[photoPosition])) {
            photoPath = "Gallery97143/gallery_26/" + fileArray[photoPosition];
        }
        return photoPath;
    }

    /**
     * Before GINGERBREAD, and only when CompatHelper reports that set-as is unsupported, the asset
     * is streamed straight into WallpaperManager. In every other case setPhotoAs hands the image
     * to another app.
     */
    private void setWallpaper(int position) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Raised before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // finds it set and shows the success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            PhotoHelper.closeQuietly(inputStream);
                        }
                        // Analytics
                        getActivityTitleForAnalytics();
                        // Logs the event twice, once labelled with the asset path and once without
                        // a label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setPhotoAs(position);
            }
        }
    }

    /**
     * Because canSetWallpaper is true here, the copy in Pictures is named "wallpaper", plus a
     * number if that name is taken. The copy is resolved to a MediaStore content Uri and offered
     * through an ACTION_ATTACH_DATA chooser with read and write grants. If either step returns
     * null, nothing is shown.
     */
    private void setPhotoAs(int position) {
        if (canSetWallpaper) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                Uri photoUri = copyPhotoToPictures(position, canSetWallpaper);
                Uri uri = photoUri != null ? findOrInsertMediaUri(this, new File(photoUri.getPath())) : null;
                if (uri != null) {
                    Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(uri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    // The chooser is started with FLAG_ACTIVITY_NEW_TASK, so it opens in its own
                    // task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Analytics
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(photoPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            PhotoHelper.closeQuietly(inputStream);
                                        }
                                        // Analytics
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e1) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }
}
