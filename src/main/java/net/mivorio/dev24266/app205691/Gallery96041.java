/*
 * Shows bundled asset photos in a swipeable pager and lets the user toggle captions, share the
 * current photo or set it as wallpaper. The photo file names, titles and captions come from three
 * string arrays read by the same page position. The pager adapter builds PhotoViewerFragment pages
 * and keeps weak references to them, so page-change callbacks and the caption toggle can push the
 * shared captionsVisible flag into pages already created. Setting a wallpaper first checks the
 * storage permission, then copies the asset into the public Pictures folder, registers it with
 * MediaStore and offers an attach-data chooser, with a direct WallpaperManager fallback. A
 * receiver registered in onCreate and unregistered in onDestroy shows a toast for wallpaper
 * changes only while wallpaperPending is set.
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
 * The activity is its own page-change listener; onCreate registers it on the pager right after the
 * adapter is attached.
 */
public class Gallery96041 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    int currentPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent; a
     * missing extra gives -1, which leaves the pager on its first page.
     */
    private boolean useIndexExtra = false;
    /**
     * Gates the context-menu entry, the options item and both wallpaper paths (setAsWallpaper and
     * setPhotoAs each recheck it).
     */
    private boolean allowSetAs = false;
    /**
     * Gates the share entries in both menus and makes createShareChooser and buildShareIntent
     * return null when false.
     */
    private boolean allowShare = false;
    /**
     * Keeps the captions options item in the menu and is the caption state on a fresh start with
     * no saved state.
     */
    private boolean captionsEnabled = false;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Kept as a final field so the same instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();

    /**
     * Set true just before WallpaperManager.setStream and cleared by the receiver or on
     * IOException, so wallpaper changes made by other apps produce no success toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Field initializers run in declaration order, so this copies the value captionsEnabled
     * already holds; onCreate overwrites it.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Assigned in onCreate before the adapter exists, so every fragment built by getItem receives
     * the same instance.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Pager adapter that keeps weak references to the fragments it has created,
     * keyed by page position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Entries are cleared but never removed, so a lookup can return a reference whose get() is
         * null; readers check both the reference and its target.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the files array alone; getItem indexes titles and captions
            // with the same position, so those arrays must be at least this long.
            return getResources().getStringArray(R.array.Gallery96041_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            final Resources resources = getResources();
            if (resources == null) {
                return null;
            }
            final String[] files = resources.getStringArray(R.array.Gallery96041_photo_files);
            final String[] titles = resources.getStringArray(R.array.Gallery96041_photo_titles);
            final String[] captions = resources.getStringArray(R.array.Gallery96041_photo_captions);
            if (files == null || titles == null || captions == null) {
                return null;
            }
            // The asset path is "Gallery96041/gallery_5/" plus the file name, the same format
            // getPhotoPath builds; for example "a.jpg" gives "Gallery96041/gallery_5/a.jpg". A new
            // page starts in the current caption state.
            return PhotoViewerFragment.newInstance("Gallery96041" + "/gallery_5/" + files[position], titles[position],
                    captions[position], captionsVisible, photoHelper);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For a position the adapter already holds, the superclass returns the existing
            // fragment and only calls getItem otherwise; updateFragment relies on this to reach
            // live pages.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) item;
                // The previous reference for this position is cleared before it is replaced, so a
                // stale fragment cannot be reached through the map.
                WeakReference<Fragment> reference = fragmentCache.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Only the reference is cleared; the map entry stays and yields null on later lookups.
            WeakReference<Fragment> reference = fragmentCache.get(position);
            if (reference != null) {
                reference.clear();
            }
        }
    }

    /**
     * The adapter and pager are assigned in onCreate; every handler that calls
     * pager.getCurrentItem relies on that having happened.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Set to 2 so the dialog's request matches the case 2 branch in onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart. Any other style id passes
        // through unchanged.
        int overrides = super.getDetailOverridesResId();
        if (overrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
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

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, this goes straight to setAsWallpaper for the
     * current page. Otherwise it shows a rationale dialog whose OK button requests the permission,
     * or requests it directly. Either request returns through onRequestPermissionsResult with code
     * 2, which sets the page that is current at that later moment.
     */
    private void requestStoragePermissionAndSet()
    {
        permissionRequestCode = 2;

        int permissionCheck = ContextCompat.checkSelfPermission(this ,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both dialog buttons share this listener; only the positive button
                        // requests the permission, and cancel does nothing.
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Gallery96041.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            }
            else
            {
                String[] strPermissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(this, strPermissions, 2);
            }
        }
        else
            setAsWallpaper(pager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode)
        {
            case 2:
            {
                // An interrupted request can deliver an empty grantResults array, and this check
                // turns that case into a no-op.
                if(grantResults.length > 0)
                {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsWallpaper(pager.getCurrentItem());
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One listener is attached to both buttons, so the caller must check which button was pressed.
     */
    private void showRationaleDialog(String strMessage, DialogInterface.OnClickListener onClickListener)
    {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = alertDialogBuilder
                .setMessage(strMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create();

        dialog.show();
    }

    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast for every wallpaper change. The flag limits the
            // toast to changes this activity started.
            if (wallpaperPending){
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, the page being left and the one to its right are both partly visible, so
        // both get the current caption state. On the last page, position + 1 is rejected by the
        // range check in updateFragment.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96041_activity_title);

        // With saved state, the "CaptionState" key is read with a default of true if it is
        // missing. A fresh start uses captionsEnabled instead.
        captionsVisible = (savedInstanceState != null ? savedInstanceState
                .getBoolean("CaptionState", true) : captionsEnabled);

        photoHelper = PhotoHelper.getInstance(this);
        final IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the toast can also appear while the
        // activity is stopped but not yet destroyed.
        this.registerReceiver(wallpaperChangedReceiver, wallpaperIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen density; at a density of 2.0 the margin
        // is 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Pass page index to viewpager by extra
        if (useIndexExtra) {
            final Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // Passing false jumps straight to the page without the scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        // Load the ad if it exists
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the delayed ad layout, if it exists
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This reads the same key onCreate already read, so it reassigns the value restored there.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState
                    .getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (allowSetAs) {
            // onContextItemSelected dispatches on these group ids (1 for set-as, 3 for share), not
            // on the item ids.
            menu.add(1, ID_SET_PHOTO_AS, 0, R.string.photo_context_menu_wallpaper);
        }
        if (allowShare) {
            menu.add(3, ID_SHARE_PHOTO, 0, R.string.photo_context_menu_share);
        }
    }

    private static final int ID_SET_PHOTO_AS = 0;
    private static final int ID_SHARE_PHOTO = 0;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pagerPosition = pager.getCurrentItem();

        // getCurrentItem is compared with GridView.INVALID_POSITION, which is -1.
        if (pagerPosition != GridView.INVALID_POSITION) {

            switch (item.getGroupId()) {
                case 1:
                    if (allowSetAs) {
                        requestStoragePermissionAndSet();
                    }
                    return true;
                // Group 2 is consumed with no action.
                case 2:
                    return true;
                case 3:
                    if (allowShare) {
                        Intent shareIntent = createShareChooser(pagerPosition);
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
    public void onResume() {
        super.onResume();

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
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Written under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items for features that are switched off are removed from the inflated menu. The
            // share item is instead added in code only when sharing is allowed.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!allowSetAs) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (allowShare) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        switch (action) {
            case (R.id.set_as_wallpaper) : {
                requestStoragePermissionAndSet();
                return true;
            }
            case (R.id.captions) : {
                // Flips the shared flag; pages created later pick it up through getItem.
                captionsVisible = !captionsVisible;

                // Update the current image right away
                final int index = pager.getCurrentItem();

                // Only the visible page changes with animation; the loop below updates the others
                // without it.
                updateFragment(index, captionsVisible, true);

                // Hide/show the captions for any cached fragments
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Walks every position in the weak cache and skips the current page, which was
                    // already updated with animation. Fragments that were collected are skipped
                    // and get the state when getItem rebuilds them.
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != index) {
                        if (fragment != null) {
                            fragment.setCaptionVisible(captionsVisible, false);
                        }
                    }
                }
                return true;
            }
            case (R.id.share) : {
                // Get the photo to share
                int pagerPosition = pager.getCurrentItem();
                // Share the image
                Intent shareIntent = createShareChooser(pagerPosition);
                // Share the photo
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            default :
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateFragment(int position, boolean visible, boolean animate) {
        // Out-of-range positions are ignored. Within range, instantiateItem returns the existing
        // page or builds a new one through getItem.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
                    .instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    private Uri copyToPictures(int index, boolean setAsWallpaper) {

        Uri src = null;
        String path = getPhotoPath(index);

        String name;
        String ext;
        String dstPath = null;
        Uri dstUri = null;
        File dst = null;
        File folder = null;

        if (path != ""){
            src = Uri.parse(path);
        }

        if (src != null){
            name = src.getLastPathSegment();
            // The extension keeps its dot: "sunset.png" gives ".png".
            ext = name.substring(name.lastIndexOf("."));
            if (setAsWallpaper){
                if ((name != null) && (!"".equals(name))){
                    ext = name.substring(name.lastIndexOf("."));
                    name = "wallpaper";
                }
                else
                {
                    name = "wallpaper";
                    ext = ".jpg";
                }
            }
            else{
                if ((name == null) || ("".equals(name))) {
                    name = "image";
                    ext = ".jpg";
                }
            }

            // From API 8 the public Pictures directory comes from the platform; older builds
            // compose the same location under external storage by hand.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                folder = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
            }else {
                folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
            }

            if(!folder.exists()) {
                // mkdirs creates any missing parent directories; its return value is ignored, and
                // a missing folder surfaces as an IOException during the copy.
                folder.mkdirs();
            }

            if (folder != null){
                dstPath = folder.getAbsolutePath();
            }

            if (dstPath != null){
                dstPath = uniqueFileUri(dstPath, name, ext);
            }

            if (dstPath != null){
                dstUri = Uri.parse(dstPath);
                if (dstUri != null){
                    dst = new File(dstUri.getPath());
                }
            }

            if ((src != null) && (dst != null)){
                try {
                    // AssetManager.openFd works only for assets stored uncompressed in the APK;
                    // otherwise it throws an IOException (FileNotFoundException), which the catch
                    // below handles.
                    copyAssetToFile(getResources().getAssets().openFd(path), dst);
                    // The scan broadcast lets gallery apps and MediaStore index the new file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    dst.delete();
                    dstUri = null;
                }
            }

        }
        return dstUri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * builds a content Uri from its _ID; for id 42 this is EXTERNAL_CONTENT_URI/42. If no row
     * matches but the file exists, it inserts a row holding only the path and returns the new Uri.
     * It returns null otherwise, and the cursor is closed in every case.
     */
    private static Uri getMediaUri(Context context, File file){
        String filePath = file.getAbsolutePath();

        Uri uri = null;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    private static String uniqueFileUri(String folderPath, String filePrefix, String fileExtension){
        String fileName = filePrefix + fileExtension;

        File file = new File(folderPath, fileName);
        int k = 0;
        while(file.exists()){
            k++;
            fileName = filePrefix + Integer.toString(k) + fileExtension;
            file = new File(folderPath, fileName);
        }

        return "file://" + folderPath + File.separator + fileName;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. A read, write or close failure is logged and
     * rethrown, so copyToPictures can delete the partial file. Both streams are closed in the
     * finally block whether or not the copy succeeded.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buff = new byte[8192];
            int len;
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
    /**
     * Wraps buildShareIntent's result in the system chooser. It returns null when sharing is off
     * or the intent could not be built, and both callers check for that.
     */
    private Intent createShareChooser(int index) {

        if (allowShare){
            // Create the intent
            Intent sendIntent = buildShareIntent(index);

            if (sendIntent != null) {
                // Show the standard share menu
                return Intent.createChooser(sendIntent, getString(R.string.share_using));
            }
        }

        return null;
    }

    private String getPhotoPath(int pagerPosition)
    {
        String[] files = getResources().getStringArray(R.array.Gallery96041_photo_files);
        String photoPath = "";

        if ((pagerPosition >= 0) && (pagerPosition<files.length)){
            if (!"".equals(files[pagerPosition]))
            {
                photoPath = "Gallery96041" + "/gallery_5/" + files[pagerPosition];
            }
        }

        return photoPath;
    }

    /**
     * Copies the asset into the app's private files folder under the current millisecond time plus
     * the source extension, for example "<millis>.jpg". It then exposes the copy through
     * FileProviderWrapper with the authority "<package>.provider" and grants the receiver read
     * access. Any exception returns null, and the finally block closes both streams quietly,
     * including ones already closed on success.
     */
    private Intent buildShareIntent(int index) {

        if (allowShare) {
            // Construct share intent

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String imagefilename = "",inputfilename  = getPhotoPath(index);
            if (inputfilename !=""){
                String ext = inputfilename.substring(inputfilename.lastIndexOf("."));
                imagefilename = System.currentTimeMillis() + ext;
                File output = new File(getFilesDir(), imagefilename);

                InputStream in = null;
                FileOutputStream outp = null;
                try {
                    in = getAssets().open(inputfilename);
                    final int BUFFER_SIZE = 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = 0;
                    outp = new FileOutputStream(output);
                    // The copy stops when read returns 0 or -1.
                    while ((len = in.read(buffer, 0, BUFFER_SIZE)) > 0){
                        outp.write(buffer, 0, len);
                    }
                    outp.close();
                    in.close();

                    Uri finalUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", output);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, finalUri);

                    return shareIntent;
                } catch (Exception e) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(outp);
                }

            }
        }
        return null;
    }

    /**
     * Copies the photo into Pictures, resolves a MediaStore content Uri for it and offers an
     * ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle the
     * chooser, it uses the CompatHelper fallback when one exists. Otherwise it streams the asset
     * into WallpaperManager directly and reports failure with a toast.
     */
    private void setPhotoAs(int index) {
        if (allowSetAs){
            String path = getPhotoPath(index);
            if (path != "")
            {
                // allowSetAs is true inside this guard, so the copy is always made under the
                // "wallpaper" base name.
                Uri uri = copyToPictures(index, allowSetAs);
                if (uri == null)
                    return;
                File imgFile = new  File(uri.getPath());

                if (imgFile != null){
                    uri = getMediaUri(this, imgFile);
                    if (uri != null){
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK starts the chooser in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
                        AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                        try{
                            startActivity(chooser);
                        }
                        catch(ActivityNotFoundException e){
                            if(CompatHelper.hasWallpaperFallback())
                            {
                                CompatHelper.showWallpaperFallback(this);
                            }
                            else
                            {
                                try {
                                    if (path != "") {
                                        try {
                                            // Set before setStream so the WALLPAPER_CHANGED
                                            // broadcast finds the flag and shows the success
                                            // toast; the catch below clears it on failure.
                                            wallpaperPending = true;
                                            InputStream img = getResources().getAssets().open(path);
                                            try {
                                                WallpaperManager.getInstance(Gallery96041.this).setStream(img);
                                            } finally {
                                                img.close();
                                            }
                                            getActivityTitleForAnalytics();
                                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                        } catch (java.io.IOException er) {
                                            wallpaperPending = false;
                                            Toast.makeText(Gallery96041.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                }
                                catch(NullPointerException ex){
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * From API 9, or when CompatHelper reports support, this takes the chooser path in setPhotoAs.
     * Otherwise it streams the asset directly into WallpaperManager, and the receiver's toast
     * confirms success.
     */
    private void setAsWallpaper(int index) {
        if (allowSetAs){
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)|| (CompatHelper.isSetAsSupported())){
                setPhotoAs(index);
            }
            else
            {
                String path = getPhotoPath(index);
                if (path != "")
                {
                    try {
                        // Set before setStream so the broadcast that follows a successful set
                        // triggers the toast; the catch below clears it if the asset cannot be
                        // read or set.
                        wallpaperPending = true;
                        InputStream img = getResources().getAssets().open(path);
                        try {
                            WallpaperManager.getInstance(this).setStream(img);
                        } finally {
                            img.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (java.io.IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
