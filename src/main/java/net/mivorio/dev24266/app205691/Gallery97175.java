/*
 * Shows a swipeable gallery of photos bundled as app assets, listed by the
 * Gallery97175_photo_files string array, with optional captions, sharing and set-as-wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per array entry and keeps weak references to
 * the live ones, so a caption toggle can reach every fragment still in memory. Sharing copies the
 * asset into private storage and sends it through a FileProvider Uri. Setting a wallpaper first
 * checks the storage permission, then either exports the asset to the public Pictures folder and
 * offers an ATTACH_DATA chooser, or streams it straight into WallpaperManager. captionState is
 * kept across recreation under the "CaptionState" key. wallpaperPending links the direct wallpaper
 * paths to the receiver that onCreate registers and onDestroy unregisters.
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

/**
 * Gallery activity.
 */
public class Gallery97175 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it "material".
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * The PagerAdapter for this Gallery.
     */
    PhotoPagerAdapter pagerAdapter;

    /**
     * The ViewPager to handle page changes of the Gallery.
     */
    PhotoViewPager viewPager;

    int selectedIndex = -1;

    /**
     * This value indicates whether the gallery should be opened at the specific index position.
     */
    private boolean openAtIndex = false;

    /**
     * This value indicates whether set-as-wallpaper feature is enabled.
     */
    private boolean wallpaperEnabled = false;

    /**
     * This value indicates whether share feature is enabled.
     */
    private boolean shareEnabled = false;

    /**
     * This value indicates whether captions are available.
     */
    private boolean captionsAvailable = false;

    /**
     * BroadcastReceiver that to listen for wallpaper changed
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * checkStoragePermission sets this to 2 before any request, and onRequestPermissionsResult
     * matches the literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;

    /**
     * This value represents the action set as wallpaper is performed.
     */
    private boolean wallpaperPending = false;

    /**
     * This value indicates whether photo captions should be displayed or not.
     */
    private boolean captionState = captionsAvailable;

    /**
     * Assigned in onCreate before the pager adapter is created, so getItem always passes the value
     * set there to each new fragment.
     */
    private PhotoHelper photoHelper = null;

    private Uri exportPhoto(int photoOriginalIndex, boolean overwrite) {
        Uri result = null;

        // getPhotoPath returns "" for an out-of-range index or a blank array entry, and that case
        // skips all the work below.
        String photoOriginalFile = getPhotoPath(photoOriginalIndex);
        if (photoOriginalFile != "") {
            Uri uri = Uri.parse(photoOriginalFile);
            if (uri != null) {
                String originalFileName = uri.getLastPathSegment();
                // The extension keeps its leading dot, for example ".png" from "x.png".
                String extension = originalFileName.substring(originalFileName.lastIndexOf("."));
                String fileName = "image";
                if (overwrite) {
                    if (originalFileName != null && !"".equals(originalFileName)) {
                        extension = originalFileName.substring(originalFileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (originalFileName != null && !"".equals(originalFileName)) {
                        fileName = originalFileName;
                    } else {
                        extension = ".jpg";
                    }
                }
                File dir = null;
                // FROYO and later use the public Pictures directory API. Older builds build the
                // same path by hand from the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    dir = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    dir = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // If the folder cannot be created, opening the output stream fails with an
                // IOException, and the catch below turns that into a null result.
                if (!dir.exists()) dir.mkdirs();
                String dirPath = dir.getAbsolutePath();

                String newFileUrl = null;
                if (dirPath != null) {
                    newFileUrl = uniqueFileUrl(dirPath, fileName, extension);
                }
                File newFile = null;
                if (newFileUrl != null) {
                    uri = Uri.parse(newFileUrl);
                    if (uri != null) {
                        newFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if (newFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed in the APK. Otherwise it
                        // throws, and the method returns null.
                        AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoOriginalFile);
                        copyAssetToFile(assetFileDescriptor, newFile);
                        // The scan request is what lets getMediaUriForFile find the copy in
                        // MediaStore afterwards.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        uri = null;
                    }
                }
                result = uri;
            }
        }
        return result;
    }

    /**
     * Finds the MediaStore content Uri for a file by matching its absolute path against the DATA
     * column. A match with _ID 42 yields EXTERNAL_CONTENT_URI with "/42" appended. With no row
     * yet, for example because the scan has not run, an existing file gets a new row that holds
     * only its path, and the inserted Uri is returned. A missing file gives null.
     */
    private static Uri getMediaUriForFile(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = {filePath};
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        Uri result = null;
        // The cursor is closed on both branches, so no path leaves it open.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
        return result;
    }

    private static String uniqueFileUrl(String dirPath, String fileName, String extension) {

        // Start with number 0
        int id = 0;

        String targetFileName = fileName + extension;
        File checkFile = new File(dirPath, targetFileName);

        while (checkFile.exists()) {
            id++;
            targetFileName = fileName + id + extension;
            checkFile = new File(dirPath, targetFileName);
        }

        return "file://" + dirPath + File.separator + targetFileName;
    }

    /**
     * Broadcast Receiver to receive when the wallpaper image is changed, display message.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        /**
         * Reacts only while wallpaperPending is true: it shows the success toast once and clears
         * the flag. Only the direct WallpaperManager paths set the flag, so a wallpaper set
         * through another app via the chooser shows no toast here.
         */
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Check permission
     */
    private void checkStoragePermission() {

        // If the permission is already granted, the wallpaper is set at once. Otherwise it is
        // requested, sometimes after a rationale dialog, and onRequestPermissionsResult continues
        // with setAsWallpaper once the permission is granted.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionRequestCode = 2;

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener. Only the positive button starts
                        // the request, and cancelling leaves the wallpaper unchanged.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The dialog is automatically dismissed when a dialog button is clicked
                            ActivityCompat.requestPermissions(Gallery97175.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }

        } else {

            // Uses the page shown now, not the one that was current when the menu opened.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Refresh the fragment in the specified position.
     *
     * @param position        The fragment position.
     * @param showCaption     Whatever to display caption (in case there is any caption available).
     * @param forceRefreshing Whatever to render views.
     */
    private void refreshFragment(final int position, final boolean showCaption, boolean forceRefreshing) {
        // The bounds check lets onPageScrolled pass position + 1 at the last page without effect.
        // instantiateItem returns the existing fragment or creates one, and through the adapter
        // override it also records the weak reference.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment curFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (curFragment != null) {
                curFragment.setCaptionVisible(showCaption, forceRefreshing);
            }
        }
    }

    // Copies the asset file referred by an AssetFileDescriptor to a specified File.
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
        // Streams the asset into the file in 8 KB chunks until read returns -1. Both streams are
        // closed in finally. Any IOException is logged and rethrown, so exportPhoto sees the
        // failure.
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            int len;
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new
                    FileOutputStream(destinationFile));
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

    /**
     * Both buttons get the same listener, so the listener must check which button was pressed.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener onClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create().show();
    }

    /**
     * Create the share intent.
     *
     * @param position Photo index.
     * @return The intent if the photo is found.
     */
    private Intent createShareIntent(final int position) {
        // Copies the asset into the app's private files directory under the current millisecond
        // count plus the extension, so each share writes a new file. The file is then wrapped in a
        // FileProvider Uri with the authority packageName + ".provider" and read access is
        // granted. Returns null when sharing is off, the path is empty or any step throws.
        if (shareEnabled) {
            final Intent result = new Intent(Intent.ACTION_SEND);
            result.setType("image/*");
            final String photoName = getPhotoPath(position);
            if (photoName != "") {
                // Use app private storage to store images to share
                String extension = photoName.substring(photoName.lastIndexOf("."));
                String name = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), name);
                try {
                    InputStream inputStream = getAssets().open(photoName);
                    byte[] buffer = new byte[1024];
                    int count;
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            // The loop ends when read returns -1, the end of the stream.
                            while ((count = inputStream.read(buffer, 0, buffer.length)) > 0) {
                                fileOutputStream.write(buffer, 0, count);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    final Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    return result;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Create the share chooser intent.
     *
     * @param position Photo index.
     * @return The intent if the photo is found.
     */
    private Intent createShareChooser(int position) {
        // Returns null when sharing is off or no share intent could be built, and both callers
        // then skip startActivity.
        if (shareEnabled) {
            final Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Build photo path.
     *
     * @param photoIndex The index of the photo which photoPath will be created.
     */
    private String getPhotoPath(int photoIndex) {
        // Index 3 with entry "d.jpg" gives "Gallery97175/gallery_54/d.jpg". A negative index, an
        // index past the end or an empty entry gives "", which callers test for.
        final String[] fileNames = getResources().getStringArray(R.array.Gallery97175_photo_files);
        if (photoIndex < 0 || photoIndex >= fileNames.length || "".equals(fileNames[photoIndex])) return "";
        return "Gallery97175/gallery_54/" + fileNames[photoIndex];
    }

    /**
     * This method is triggered once set as wallpaper is performed.
     *
     * @param position Photo index.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // On GINGERBREAD and later, or when CompatHelper.isSetAsSupported() is true, the user
            // picks the target app. Otherwise the asset is streamed straight into WallpaperManager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                final String photoPath = getPhotoPath(position);
                if (photoPath != "")
                    try {
                        // The flag is set before setStream so the receiver finds it set when the
                        // wallpaper-changed broadcast comes. The catch clears it again so a later
                        // unrelated change shows no toast.
                        wallpaperPending = true;
                        final InputStream inputStream = this.getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    /**
     * Exports the asset, converts its file Uri into a MediaStore content Uri, and offers it
     * through an ATTACH_DATA chooser with read and write grants. It returns silently if either the
     * export or the lookup yields null. When no activity can take the chooser, it uses
     * CompatHelper's fallback if there is one, and otherwise streams the asset into
     * WallpaperManager as setAsWallpaper does.
     */
    private void setPictureAs(final int position) {
        if (wallpaperEnabled) {
            final String photoName = getPhotoPath(position);
            if (photoName != "") {
                final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                // The guard above makes wallpaperEnabled true here, so the copy is named
                // wallpaper<n> with the original extension.
                Uri uri = exportPhoto(position, wallpaperEnabled);
                if (uri == null) return;
                Uri newUri = getMediaUriForFile(this, new File(uri.getPath()));
                if (newUri == null) return;
                intent.setDataAndType(newUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chooser start even when this activity's task cannot host it.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Photo", "Set picture as", photoName);
                AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    if (CompatHelper.hasWallpaperFallback()) {
                        CompatHelper.showWallpaperFallback(this);
                    } else {
                        // No app can handle the chooser, set the wallpaper directly
                        try {
                            // A NullPointerException anywhere in the direct path is caught and
                            // dropped, leaving the wallpaper unchanged with no toast.
                            try {
                                wallpaperPending = true;
                                final InputStream inputStream = getResources().getAssets().open(photoName);
                                try {
                                    WallpaperManager.getInstance(this).setStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoName);
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                            } catch (IOException e1) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException e1) {
                            // Ignored
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97175_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    // Use the pinned variants of the detail overrides styles.
    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart, so the toolbar stays pinned
        // on this screen. Any other style id is returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Decides whether up-navigation can reach a parent. getParentClassNamesArray supplies the
        // candidate class names.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group ids match those added in onCreateContextMenu: 1 is the wallpaper action, which
        // goes through the permission check, and 3 is share. Group 2 is consumed with no action.
        int currentPosition = viewPager.getCurrentItem();
        if (currentPosition == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // set wallpaper
                    if (wallpaperEnabled) checkStoragePermission();
                    return true;
                case 2:
                    return true;
                case 3:
                    // share intent
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The steps run in this order: captionState is restored, photoHelper is set, the receiver
        // is registered and the adapter is attached. Only then may the pager jump to a start
        // index, because setCurrentItem needs the adapter.
        super.onCreate(bundle);

        // Set action bar title
        setToolbarTitle(R.string.Gallery97175_activity_title);

        // Initialize captionState
        captionState = (bundle != null) ? bundle.getBoolean("CaptionState", true) : captionsAvailable;

        // Initialize photoHelper
        photoHelper = PhotoHelper.getInstance(this);

        // Create intent filter for the wallpaper receiver.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is matched by unregisterReceiver in onDestroy. Without it, the success
        // toast would never show.
        registerReceiver(wallpaperReceiver, intentFilter);

        // Create the adapter that will return a fragment for each photo.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // The layout set in setContentView must hold a PhotoViewPager with id pager, or this cast
        // fails.
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Set up the ViewPager with the sections adapter.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp in pixels between pages, for example 32 px at a density of 2.0.
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The "index_position" extra picks the first page. When it is absent or -1, the pager
        // stays on page 0.
        if (openAtIndex) {
            int showIndex = -1;
            final Bundle extras = getIntent().getExtras();
            if (extras != null)
                showIndex = extras.getInt("index_position", -1);
            if (showIndex != -1) {
                // change show
                viewPager.setCurrentItem(showIndex, false);
            }
        }

        // Show content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Groups 1 and 3 are the ids that onContextItemSelected switches on. Each item is added
        // only when its feature is enabled.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The inflated menu holds every item. Items for disabled features are then removed, and
        // share is added in code with id share so onOptionsItemSelected can match it.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Removes unused menu items
        if (menu != null) {
            // Remove the "Captions" menu item if none of the photos are using captions,
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            // Remove the "Set as wallpaper" menu item if this feature is disabled.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The toggle refreshes the current page first with forced re-rendering, then every
                // other live fragment found through the weak references. Fragments created later
                // pick up the new state in getItem.
                captionState = !captionState;

                // First, refresh current fragment to make the caption state takes effect.
                int curPosition = viewPager.getCurrentItem();
                refreshFragment(curPosition, captionState, true);

                // Then, refresh all other fragments that are still alive.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    // A reference can be missing or cleared, after destroyItem or garbage
                    // collection. Such pages are skipped.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment curFragment = (PhotoViewerFragment) fragment;
                    if (i != curPosition && curFragment != null) {
                        curFragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // The menu item exists only when wallpaper is enabled, and setAsWallpaper checks
                // the flag again.
                checkStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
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
            // Matches the code set in checkStoragePermission. An empty grant array means the
            // request was cancelled.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Uses the same key and the same default of true as onCreate.
        if (savedInstanceState != null) {
            // Retrieve the caption state from the savedInstanceState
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
        if (outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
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
        // This layout must supply the pager and the contentAdLayout LinearLayout that onCreate and
        // onDelayedAdLoad look up and cast.
        setContentView(R.layout.photo_main);
    }

    /**
     * Creates a fragment per photo entry and tracks weak references to the ones the pager has
     * instantiated, keyed by position. Weak references let destroyed fragments be collected while
     * the caption toggle can still reach the live ones.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keys are page positions. An entry may hold a cleared reference after destroyItem.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared, not removed, so later lookups simply get null.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> oldWeakRef = fragmentRefs.get(position);
            if (oldWeakRef != null) {
                oldWeakRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is read from the resource array on each call, so it always equals the
            // number of file entries, blank ones included.
            final String[] fileNames = getResources().getStringArray(R.array.Gallery97175_photo_files);
            return fileNames.length;
        }

        @Override
        public final Fragment getItem(int position) {
            // The file, title and caption arrays are indexed by the same position, so titles and
            // captions must each be at least as long as the file list. Otherwise getItem throws
            // ArrayIndexOutOfBoundsException.
            Fragment result = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFileNames = resources.getStringArray(R.array.Gallery97175_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97175_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97175_photo_captions);
                if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    String photoFileName = "Gallery97175/gallery_54/" + photoFileNames[position];
                    final String title = photoTitles[position];
                    final String caption = photoCaptions[position];
                    // A new fragment takes the caption state as it is now. Later toggles reach
                    // existing fragments only through refreshFragment().
                    result = PhotoViewerFragment.newInstance(photoFileName, title, caption, captionState, photoHelper);
                }
            }
            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already attached or a newly created one. Its weak
            // reference replaces any older one kept for that position.
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                WeakReference<Fragment> oldWeakRef = fragmentRefs.get(position);
                if (oldWeakRef != null) {
                    oldWeakRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the left page and the next one are visible, so both are refreshed
        // without forcing a redraw. position + 1 past the end is dropped by the bounds check.
        refreshFragment(position, captionState, false);
        refreshFragment(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // Only the newly selected page is refreshed, using the current caption state.
        refreshFragment(position, captionState, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
