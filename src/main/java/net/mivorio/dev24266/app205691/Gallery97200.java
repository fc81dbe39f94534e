/*
 * Shows a swipeable viewer for a fixed set of bundled image assets, with optional captions,
 * sharing and set-as-wallpaper actions. The asset names, titles and captions come from
 * string-array resources. PhotoPagerAdapter builds one PhotoViewerFragment per asset and keeps
 * weak references to live fragments by position, so the captions toggle can update fragments
 * already held without creating new ones. A wallpaper request first passes a storage permission
 * check. It then either copies the asset into public pictures storage, registers it with the media
 * store and offers a set-as chooser, or streams the asset straight to WallpaperManager. Sharing
 * copies the asset into private app storage and sends it through a file provider URI.
 */
package net.mivorio.dev24266.app205691;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery97200 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Also passed as the container when fragments are fetched through the adapter, and its current
     * item picks the page for share and wallpaper actions.
     */
    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    /**
     * Set to 2 by checkStoragePermission and passed when the rationale dialog's OK is pressed;
     * onRequestPermissionsResult reacts only to code 2.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean useIndexExtra = false;
    /**
     * Gates the wallpaper menu entries and both wallpaper code paths.
     */
    private boolean hasWallpaper = false;
    /**
     * Gates the share menu entries and share intent creation.
     */
    private boolean canShare = false;
    /**
     * Starting caption state for a fresh launch; also decides whether the captions toggle stays in
     * the options menu.
     */
    private boolean defaultCaptions = false;
    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Shows a confirmation once a wallpaper change requested by this activity has been applied.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
    	/**
    	 * ACTION_WALLPAPER_CHANGED is system-wide, so the flag check keeps this toast from
    	 * appearing for changes this activity did not request; clearing it limits each request to
    	 * one toast.
    	 */
    	@Override
    	public final void onReceive(Context context, Intent intent) {
    		if (wallpaperPending) {
    			Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
    			wallpaperPending = false;
    		}
    	}
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared either on failure or by the
     * receiver.
     */
    private boolean wallpaperPending = false;
    /**
     * onCreate reassigns this from the saved state or defaultCaptions, so this initial value only
     * matters before onCreate.
     */
    private boolean captionsShown = defaultCaptions;
    /**
     * Set in onCreate and handed to every fragment getItem creates, so the adapter must not build
     * pages before onCreate runs.
     */
    private PhotoHelper photoHelper = null;

    private Uri saveImage(int position, boolean isSaveAsWallpaper) {
        String asset = getPhotoPath(position);

        if (asset != "") {
            Uri uri = Uri.parse(asset);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The suffix includes the dot, so "cat.png" gives ".png".
                String suffix = fileName.substring(fileName.lastIndexOf("."));

                if (isSaveAsWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        suffix = ".jpg";
                    } else {
                        suffix = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        suffix = ".jpg";
                    }
                }

                File saveLocation;
                // getExternalStoragePublicDirectory exists only from API 8, so older builds
                // assemble the pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    saveLocation = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // mkdirs also creates missing parents; if it fails, the copy below throws an
                // IOException and the method returns null.
                if (!saveLocation.exists()) saveLocation.mkdirs();

                String dir = saveLocation.getAbsolutePath();
                String targetUri = null;
                File targetFile = null;
                if (dir != null) {
                    targetUri = buildUniqueUri(dir, fileName, suffix);
                }
                if (targetUri != null) {
                    // The built string is parsed back into the URI that is both broadcast to the
                    // media scanner and returned; its path gives the target File.
                    uri = Uri.parse(targetUri);
                    if (uri != null) {
                        targetFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (targetFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which is caught below and yields
                        // null.
                        AssetFileDescriptor descriptor = getResources().getAssets().openFd(asset);
                        copyAsset(descriptor, targetFile);

                        // Tell the media scanner about the new file so that it is immediately available to the user.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        this.sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A null result makes setAsPicture stop before launching anything.
                        uri = null;
                    }
                }
                return uri;
            }
        }
        return null;
    }

    /**
     * Returns the MediaStore content URI of the image whose DATA column equals the file's absolute
     * path, built from its _ID; for example, id 42 gives the images base URI plus "/42". If no row
     * matches but the file exists, it inserts a row holding only the path and returns the new URI.
     * It returns null when there is neither a row nor a file.
     */
    private static Uri findMediaUri(Context context, File file) {
        String filepath = file.getAbsolutePath();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = new String[]{MediaStore.Images.ImageColumns._ID};
        String whereClause = MediaStore.Images.ImageColumns.DATA + "=? ";
        String[] params = new String[]{filepath};
        Cursor cursor = contentResolver.query(baseUri, columns, whereClause, params, null);
        // Only the first matching row is used, and the cursor is closed on both the match and
        // no-match paths.
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int id = cursor.getInt(idColumn);
            Uri existingUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            cursor.close();
            return existingUri;
        }
        if (cursor != null) {
            cursor.close();
        }

        // The scan broadcast sent by saveImage does not wait for the scanner, so the row may not
        // exist yet; inserting it here still gives the caller a content URI.
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, filepath);
            return context.getContentResolver().insert(baseUri, values);
        }
        return null;
    }

    private static String buildUniqueUri(String targetDir, String baseFileName, String suffix) {
        String fileName = baseFileName + suffix;
        File file = new File(targetDir, fileName);
        for (int i = 1; file.exists(); i += 1) {
            fileName = baseFileName + i + suffix;
            file = new File(targetDir, fileName);
        }
        return "file://" + targetDir + File.separator + fileName;
    }

    /**
     * Check storage permissions before setting wallpaper.
     * <p/>
     * If permissions are not granted show an appropriate rationale to the user.
     */
    private void checkStoragePermission() {
        // When the permission is already held, the wallpaper is set for the current page at once;
        // otherwise the flow resumes in onRequestPermissionsResult.
        permissionRequestCode = 2;
        // Check if the storage permission has been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery97200.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery97200.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);

                // The same listener serves both dialog buttons, so the check on which button was
                // pressed is what stops Cancel from requesting the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Request the permission, the result will be received in onRequestPermissionResult().
                            ActivityCompat.requestPermissions(Gallery97200.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };

                showRationale(message, listener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Gallery97200.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Uses the page showing now, the same choice the permission callback makes later.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 2 is handled here, and a denial does nothing and shows no message; any
        // other code goes to the superclass.
        switch (requestCode) {
            case 2: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reads the current item when the result arrives, so the wallpaper follows the
                    // page visible at that moment.
                    setAsWallpaper(pager.getCurrentItem());
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPageScrollStateChanged(int screenState) {
    }

    @Override
    public void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page gets its caption state.
        pager.activeView = null;
        updateFragment(position, captionsShown, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag both the page on the left and the one coming in from the right get the
        // caption state; updateFragment ignores position + 1 past the last page.
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart; any other style is returned
        // unchanged.
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group ids match those added in onCreateContextMenu: 1 is the wallpaper item and 3 is
        // share. Group 2 is consumed with no action, and group 0 or unknown groups go to the
        // superclass.
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 0:
                    return super.onContextItemSelected(item);
                case 1:
                    // The item is still reported as handled when hasWallpaper is false.
                    if (hasWallpaper) {
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent shareChooser = createShareChooser(position);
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

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Gallery97200_activity_title);

        if (state != null) {
            // A restored bundle without the key defaults to showing captions, while a fresh start
            // uses defaultCaptions.
            captionsShown = state.getBoolean("CaptionState", true);
        } else {
            captionsShown = defaultCaptions;
        }

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so the confirmation toast cannot be
        // missed; onDestroy undoes this.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; for example, a display density of 2.0
        // gives 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        // Page events drive updateFragment, which keeps caption visibility consistent on pages
        // that scroll into view.
        pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            int index = -1;
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // -1 is the default, meaning no jump; a valid index is shown without a scroll
                // animation.
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        LinearLayout contentAdLayoutBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(Gallery97200.this, contentAdLayoutBanner, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);

        int groupId;

        // Both items use item id 0, so the group id is the only thing onContextItemSelected can
        // tell them apart by.
        if (hasWallpaper) {
            groupId = 1;
            contextMenu.add(groupId, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            groupId = 3;
            contextMenu.add(groupId, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions toggle is kept only when defaultCaptions is true, and the wallpaper
            // item only when hasWallpaper is true.
            if (!defaultCaptions) {
                menu.removeItem(R.id.captions);
            }
            if (!hasWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        MenuItem shareMenuItem;
        if (canShare) {
            // Added in code under R.id.share, which is the id onOptionsItemSelected handles; it
            // always shows on the toolbar with the share icon.
            shareMenuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayoutBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Gallery97200.this, contentAdLayoutBanner, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: {
                checkStoragePermission();
                return true;
            }
            case R.id.captions: {
                // Flips the state and animates the change on the visible page, then applies it
                // without animation to the other held fragments.
                captionsShown = !captionsShown;
                int position = pager.getCurrentItem();
                updateFragment(position, captionsShown, true);
                for (int index = 0; index < pagerAdapter.getCount(); index += 1) {
                    // Only touch fragments the adapter currently holds; don't create new ones.
                    Fragment held = null;
                    // Only pages the adapter has recorded are reached; missing, cleared or
                    // collected references give null and are skipped, so no fragment is created
                    // here.
                    WeakReference<Fragment> ref = pagerAdapter.fragments.get(index);
                    if (ref != null) {
                        held = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) held;
                    // The current page is skipped because the animated call above already updated
                    // it.
                    if (index != position) {
                        if (fragment != null) {
                            fragment.setCaptionVisible(captionsShown, false);
                        }
                    }
                }
                return true;
            }
            case R.id.share: {
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, and is read before the superclass
            // restores the views.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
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
        if (outState != null) {
            // "CaptionState" is the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsShown);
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
     * Positions outside 0 to count-1 are ignored, so callers may pass -1 or one past the end.
     * instantiateItem returns the fragment the FragmentManager already holds for the position, or
     * creates one, and the adapter override records it in the weak-reference map.
     */
    private void updateFragment(int position, boolean captionsVisible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsVisible, animate);
            }
        }
    }

    /**
     * Streams the asset to the target file in 8 KB chunks until read returns -1. Errors are logged
     * and rethrown, so saveImage sees the failure and returns null; the finally block closes the
     * input, then the output.
     */
    private static void copyAsset(AssetFileDescriptor descriptor, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int byteCount = 0;
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            byteCount = in.read(buffer);
            while (byteCount != -1) {
                out.write(buffer, 0, byteCount);
                byteCount = in.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons share the caller's listener, which acts only on BUTTON_POSITIVE, so Cancel just
     * dismisses the dialog.
     */
    private void showRationale(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps position to a weak reference to the fragment last instantiated there. The activity
         * can reach live pages without keeping them alive; entries are cleared but never removed.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference keeps the caption toggle loop away from a fragment whose page
            // has been torn down.
            WeakReference<Fragment> ref = fragments.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo files array; getItem reads titles and
            // captions by the same index, so those arrays must be at least as long.
            return getResources().getStringArray(R.array.Gallery97200_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery97200_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97200_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97200_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The path prefix matches getPhotoPath's. Each new fragment starts with the
                    // current captionsShown, so pages created after a toggle follow it.
                    return PhotoViewerFragment.newInstance("Gallery97200/gallery_77/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, photoHelper);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return an existing fragment rather than a new one; any older
            // reference for the position is cleared and replaced.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragments.get(position);
                if (ref != null) {
                    ref.clear();
                }

                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

    /**
     * Copies the asset into the app's files directory under the current millisecond time plus the
     * asset's extension, then wraps the copy in a file provider URI with the authority
     * "<package>.provider". The intent grants read access to that URI. The result is null when
     * sharing is off, the position has no asset, or any step throws.
     */
    private Intent createShareIntent(int position) {
        Intent sharingIntent = null;
        if (canShare) {
            sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");

            String asset = getPhotoPath(position);
            if (asset != "") {
                String suffix = asset.substring(asset.lastIndexOf("."));
                String filename = System.currentTimeMillis() + suffix;
                File file = new File(getFilesDir(), filename); //Copy target in the app's private files directory
                InputStream input = null;
                FileOutputStream outStream = null;
                try {
                    input = getAssets().open(asset);

                    byte[] buffer = new byte[1024]; //Create a buffer
                    int size = -1; //Used to store the number of bytes read

                    outStream = new FileOutputStream(file);
                    // The loop stops when read returns -1 at end of stream.
                    while ((size = input.read(buffer, 0, 1024)) > 0) { //Read the bytes
                        outStream.write(buffer, 0, size); //Write the bytes
                    }
                    // Closed before the URI is built so the copy is complete; on the error path
                    // the finally block closes both streams instead.
                    outStream.close();
                    input.close();

                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider",
                            file);
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    sharingIntent = null;
                } finally {
                    PhotoHelper.closeQuietly(outStream);
                    PhotoHelper.closeQuietly(input);
                }
            } else {
                sharingIntent = null;
            }
        }
        return sharingIntent;
    }

    /**
     * Returns null whenever createShareIntent does, and both callers then start nothing.
     */
    private Intent createShareChooser(int position) {
        Intent chooser = null;
        if (canShare) {
            Intent sharingIntent = createShareIntent(position);
            if (sharingIntent != null) {
                chooser = Intent.createChooser(sharingIntent, getString(R.string.share_using));
            }
        }
        return chooser;
    }

    /**
     * Builds "Gallery97200/gallery_77/<name>" from the files array, or returns "" for an
     * out-of-range position or an empty entry; callers compare against "" to detect no asset.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97200_photo_files);
        if (position >= 0 && position < photoFiles.length) {
            String asset = photoFiles[position];
            if (!"".equals(asset)) {
                return "Gallery97200/gallery_77" + "/" + asset;
            }
        }
        return "";
    }

    private void setAsWallpaper(int position) {
        if (hasWallpaper) {
            // On GINGERBREAD and later, or when CompatHelper reports set-as support, the chooser
            // path in setAsPicture is used; otherwise the asset is streamed straight to
            // WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setAsPicture(position);
            } else {
                String asset = getPhotoPath(position);
                if (asset != "") {
                    try {
                        // Set before setStream so the change broadcast it triggers is recognised
                        // by WallpaperSetReceiver.
                        wallpaperPending = true;
                        InputStream is = getResources().getAssets().open(asset);
                        try {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            wm.setStream(is);
                        } finally {
                            is.close();
                        }

                        getActivityTitleForAnalytics();
                        // Logs one event labelled with the asset path and a second with no label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", asset);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        // Clearing the flag keeps a later wallpaper change from another source
                        // from showing the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Set using a standard intent

    private void setAsPicture(int position) {
        if (hasWallpaper) {
            String asset = getPhotoPath(position);
            if (asset != "") {
                Uri uri = saveImage(position, hasWallpaper);
                if (uri == null) return;
                File file = new File(uri.getPath());
                uri = findMediaUri(this, file);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", asset);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // When no app can handle the chooser, CompatHelper's fallback is shown if
                        // it has one; otherwise the asset is streamed to WallpaperManager as
                        // setAsWallpaper does.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No app available to perform this action, so set the wallpaper directly.
                            try {
                                if (asset != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream is = getResources().getAssets().open(asset);
                                        try {
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(is);
                                        } finally {
                                            is.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", asset);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioException) {
                                        // Clears the pending flag so no success toast follows, and
                                        // tells the user the wallpaper was not set.
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                // Ignored; nothing more can be done here.
                            }
                        }
                    }
                }
            }
        }
    }
}
