/*
 * Shows a swipeable gallery of images bundled as app assets, where the user can toggle captions,
 * set an image as wallpaper or share it. A ViewPager backed by PhotoPagerAdapter builds one
 * PhotoViewerFragment per entry of the photo-files string array. captionState is the shared flag:
 * the adapter hands it to new fragments, and the page-change callbacks and the captions menu push
 * it to fragments that already exist. Wallpaper actions first pass a storage-permission check,
 * then either stream the asset straight to WallpaperManager or copy it to the public Pictures
 * folder, register it in MediaStore and open a "set as" chooser. Sharing copies the asset to
 * private storage and sends a FileProvider URI, and a receiver registered in onCreate and
 * unregistered in onDestroy reports wallpaper changes while wallpaperPending is set.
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
 * The activity is its own OnPageChangeListener, so pager callbacks can keep caption visibility the
 * same across neighbouring pages.
 */
public class Gallery97152 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance shares one helper; only isParentReachable uses it, always with the
     * key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    Gallery97152.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 by requestStoragePermission and read later by the rationale dialog's OK handler.
     */
    private int permissionRequestCode;
    int pendingIndex = -1;
    /**
     * Decides whether onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean indexRequested = false;
    /**
     * Feature flags: they decide which options and context menu entries exist, and each wallpaper
     * or share method checks its flag again before doing anything.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * One receiver object is created with the activity, so the same instance is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery97152.WallpaperReceiver();
    /**
     * Set just before a WallpaperManager write and cleared on IOException or after the success
     * toast, so only wallpaper changes started here show that toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility. It starts from captionsEnabled, is restored from the
     * "CaptionState" bundle key and is flipped by the captions menu item.
     */
    private boolean captionState;
    /**
     * Stays null until onCreate fetches the shared instance; getItem passes it to every fragment,
     * so the adapter must not build pages before onCreate.
     */
    private PhotoHelper photoHelper;

    public Gallery97152() {
        // Field initializers run before the constructor body, so captionsEnabled already holds its
        // value here and captionState has a defined value before onCreate.
        this.captionState = this.captionsEnabled;
        this.photoHelper = null;
    }

    /**
     * Copies the asset at index into a folder under the public Pictures directory under a name
     * that doesn't overwrite anything, then asks the media scanner to index it. When isWallpaper
     * is true the base name is always "wallpaper"; the extension is kept from the asset.
     */
    private Uri saveToPictures(int index, boolean isWallpaper) {
        // getPhotoPath returns "" for an index out of range or an empty array entry, and in that
        // case the method returns null at the end.
        String path = this.getPhotoPath(index);
        File dstFile = null;
        if(path != "") {
            Uri srcUri = Uri.parse(path);
            if(srcUri != null) {
                String filePrefix = srcUri.getLastPathSegment();
                // The extension runs from the last dot, dot included; for an asset named
                // sunset.png the last segment is "sunset.png" and ext is ".png".
                String ext = filePrefix.substring(filePrefix.lastIndexOf("."));
                // For wallpapers only the base name changes, so sunset.png is saved as
                // wallpaper.png, or wallpaper1.png and so on once uniqueFilePath finds the earlier
                // names taken.
                if(isWallpaper) {
                    if(filePrefix != null && !"".equals(filePrefix)) {
                        ext = filePrefix.substring(filePrefix.lastIndexOf("."));
                        filePrefix = "wallpaper";
                    } else {
                        filePrefix = "wallpaper";
                        ext = ".jpg";
                    }
                } else if(filePrefix == null || "".equals(filePrefix)) {
                    filePrefix = "image";
                    ext = ".jpg";
                }

                File directory;
                // From FROYO on, the public Pictures directory comes from the platform API; older
                // versions build the same path by hand from the storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory("Pictures"), File.separator + "Himpunan Doa Amalan");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // If the folder can't be created, the FileOutputStream in copyAssetToFile throws
                // and the catch below deletes the file and returns null.
                if(!directory.exists()) {
                    directory.mkdirs();
                }

                String filePath = directory.getAbsolutePath();
                if(filePath != null) {
                    filePath = uniqueFilePath(filePath, filePrefix, ext);
                }

                Uri fileUri;
                if(filePath != null) {
                    fileUri = Uri.parse(filePath);
                    if(fileUri != null) {
                        dstFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                // An IOException from the copy is logged, the partial file is removed and null is
                // returned, so callers only get a URI for a completed copy.
                if(dstFile != null) {
                    try {
                        AssetFileDescriptor afd = this.getResources().getAssets().openFd(path);
                        copyAssetToFile(afd, dstFile);
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri);
                        this.sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        dstFile.delete();
                        return null;
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    /**
     * Looks up the MediaStore image row whose _data column equals the absolute path and returns
     * its content URI; for id 42 that is EXTERNAL_CONTENT_URI followed by "/42". With no matching
     * row it inserts one holding only _data if the file exists, otherwise it returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        String imagePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{imagePath}, null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        if(imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", imagePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    private static String uniqueFilePath(String dir, String filePrefix, String ext) {
        String filename = filePrefix + ext;
        File file = new File(dir, filename);

        int number;
        for(number = 0; file.exists(); file = new File(dir, filename)) {
            ++number;
            filename = filePrefix + number + ext;
        }

        return "file://" + dir + File.separator + filename;
    }

    /**
     * Request code 2 must match the case in onRequestPermissionsResult, which continues to
     * setWallpaper once the permission is granted. If the permission is already held, the
     * wallpaper is set immediately.
     */
    private void requestStoragePermission() {
        // Stored before branching so the dialog's OK handler, which runs later, reads the same
        // code.
        this.permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel shares this listener and does nothing.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97152.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97152.this.permissionRequestCode);
                        }

                    }
                });
            } else {
                // Runs when no rationale is due, for example on the first request; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            // Permission already held: go straight on with the page currently on screen.
            this.setWallpaper(this.pager.getCurrentItem());
        }

    }

    /**
     * The range check drops requests for pages that don't exist, such as position + 1 while the
     * last page is being dragged.
     */
    private void refreshFragment(int index, boolean showCaption, boolean animate) {
        if(index >= 0 && index < this.pagerAdapter.getCount()) {
            // instantiateItem returns the fragment the adapter already holds for that position, or
            // creates one, and in either case records it in the fragments map.
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, index);
            if(fragment != null) {
                fragment.setCaptionVisible(showCaption, animate);
            }
        }

    }

    /**
     * Copies in 8 KB chunks through buffered streams; any IOException, from copying or from
     * closing, is printed and rethrown so saveToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            int n;
            while((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }

                if(out != null) {
                    out.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }

        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        (new AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Copies the asset into the app's private files directory and returns a SEND intent carrying a
     * content URI for that copy. It returns null when sharing is off, the path is empty or any
     * exception occurs.
     */
    private Intent createShareIntent(int index) {
        if(this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = this.getPhotoPath(index);
            if(assetPath != "") {
                String ext = assetPath.substring(assetPath.lastIndexOf("."));
                // The name is the current time in milliseconds plus the asset's extension, such as
                // "<millis>.png", so successive shares get distinct files.
                String filename = System.currentTimeMillis() + ext;
                File imageFile = new File(this.getFilesDir(), filename);

                InputStream in = null;
                FileOutputStream outStream = null;
                try {
                    in = this.getAssets().open(assetPath);
                    byte[] buf = new byte[1024];
                    outStream = new FileOutputStream(imageFile);

                    while(true) {
                        int bytesRead;
                        // A read of zero or fewer bytes ends the copy; at end of stream read
                        // returns -1.
                        if((bytesRead = in.read(buf, 0, 1024)) <= 0) {
                            outStream.close();
                            in.close();
                            // FileProviderWrapper gets the authority as the package name plus
                            // ".provider", so the URI it returns points at the private copy
                            // through a content provider rather than a file path.
                            Uri imageFileUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", imageFile);
                            // Without this flag the receiving app cannot read the provider URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("android.intent.extra.STREAM", imageFileUri);
                            return intent;
                        }

                        outStream.write(buf, 0, bytesRead);
                    }
                } catch (Exception e) {
                } finally {
                    // These closes also cover the exception paths, where the explicit closes in
                    // the loop were never reached.
                    PhotoHelper.closeQuietly(in);
                    PhotoHelper.closeQuietly(outStream);
                }
            }
        }

        return null;
    }

    /**
     * A null from createShareIntent is passed on, so every caller checks for null before
     * startActivity.
     */
    private Intent createShareChooser(int index) {
        if(this.shareEnabled) {
            Intent intent = this.createShareIntent(index);
            if(intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Builds the asset path from the same string array the adapter uses; for an entry "d.jpg" the
     * result is "Gallery97152/gallery_31/d.jpg". Callers compare the result against "" to skip
     * missing entries.
     */
    private String getPhotoPath(int index) {
        String assetsPath = "Gallery97152/gallery_31/";
        String[] files = this.getResources().getStringArray(R.array.Gallery97152_photo_files);
        if(index >= 0 && index < files.length && !"".equals(files[index])) {
            assetsPath = assetsPath + files[index];
        } else {
            assetsPath = "";
        }

        return assetsPath;
    }

    /**
     * The direct WallpaperManager path is used only below GINGERBREAD when CompatHelper reports
     * that "set as" is unsupported; every other case goes through setPhotoAs and its chooser.
     */
    private void setWallpaper(int index) {
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String assetPath = this.getPhotoPath(index);
                if(assetPath != "") {
                    try {
                        // The flag goes up before the write so that the WALLPAPER_CHANGED
                        // broadcast the write triggers finds it set and shows the toast.
                        this.wallpaperPending = true;
                        InputStream stream = this.getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            stream.close();
                        }
                        this.getActivityTitleForAnalytics();
                        // Two events are logged: one labelled with the asset path and one without
                        // a label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                this.setPhotoAs(index);
            }
        }

    }

    /**
     * Saves the asset as a wallpaper file, resolves it to a MediaStore URI and starts an
     * ATTACH_DATA chooser; a null at any step ends the method without feedback.
     */
    private void setPhotoAs(int index) {
        if(this.wallpaperEnabled) {
            String assetPath = this.getPhotoPath(index);
            if(assetPath != "") {
                // Because the method has already returned unless wallpaperEnabled is true, this
                // always passes true, so the copy is always named wallpaper with a number suffix
                // if needed.
                Uri uri = this.saveToPictures(index, this.wallpaperEnabled);
                uri = uri != null ? findOrInsertMediaUri(this, new File(uri.getPath())) : null;
                if(uri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write grants let the chosen app open the MediaStore item.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        this.startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        // With no chooser target, CompatHelper's fallback is tried first; only
                        // without it is the wallpaper streamed directly, as in setWallpaper.
                        if(CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }

                        // No activity handles "set as": set the wallpaper directly
                        try {
                            if(assetPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream stream = this.getResources().getAssets().open(assetPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    } finally {
                                        stream.close();
                                    }
                                    this.getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException e) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e) {
                            return;
                        }
                    }
                }
            }
        }

    }

    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag the current page and the one after it can both be visible, so both get the
     * current caption state without animation.
     */
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // On the last page position + 1 is past the end, and refreshFragment's range check ignores
        // it.
        this.refreshFragment(position, this.captionState, false);
        this.refreshFragment(position + 1, this.captionState, false);
    }

    public final void onPageSelected(int position) {
        // Drops the pager's activeView reference each time a new page is selected, then brings
        // that page's caption state up to date.
        this.pager.activeView = null;
        this.refreshFragment(position, this.captionState, false);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery97152_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the unpinned detail styles for their pinned versions; any other style ID passes
     * through unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group IDs match onCreateContextMenu: 1 asks for the wallpaper permission and 3 shares. Group
     * 2 is consumed without action, and anything else, or a position of -1, goes to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = this.pager.getCurrentItem();
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        this.requestStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if(this.shareEnabled) {
                        Intent intent = this.createShareChooser(position);
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery97152_activity_title);
        if(savedInstanceState != null) {
            // A bundle without the key restores captions as shown (true), while a fresh start uses
            // captionsEnabled instead.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionState = this.captionsEnabled;
        }

        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Must stay paired with unregisterReceiver in onDestroy; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new Gallery97152.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // The margin is 16 dp, for example 32 px at density 2.0.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMargin);
        // The adapter is set before any setCurrentItem call, because ViewPager ignores page
        // changes while it has no adapter.
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.indexRequested) {
            Bundle extras = this.getIntent().getExtras();
            int index = -1;
            if(extras != null) {
                // A missing extra gives -1, which leaves the pager on its first page.
                index = extras.getInt("index_position", -1);
            }

            if(index != -1) {
                this.pager.setCurrentItem(index, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call for the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Each entry gets item ID 0, so the group ID (1 for wallpaper, 3 for share) is what
     * onContextItemSelected switches on.
     */
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    /**
     * Captions and wallpaper items come from the menu resource and are removed when disabled;
     * share is added in code with ID R.id.share, which onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem sendItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(sendItem != null) {
                // Keeps share in the toolbar.
                sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(sendItem != null) {
                    sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sendItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int currentItem;
        PhotoViewerFragment fragment;
        switch(item.getItemId()) {
            case R.id.captions:
                this.captionState = !this.captionState;
                currentItem = this.pager.getCurrentItem();
                // Only the visible page animates the change. Other pages still alive in the adapter
                // just get the new state, and pages created later read captionState in getItem.
                this.refreshFragment(currentItem, this.captionState, true);

                // Walks every position; a position with no map entry, or whose weak reference has
                // been cleared, yields null and is skipped.
                for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    fragment = null;
                    WeakReference<Fragment> ref = this.pagerAdapter.fragments.get(i);
                    if(ref != null) {
                        fragment = (PhotoViewerFragment)ref.get();
                    }

                    if(i != currentItem && fragment != null) {
                        fragment.setCaptionVisible(this.captionState, false);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                // The flag isn't checked here because the item is removed from the menu when
                // wallpapers are off, and setWallpaper checks it again anyway.
                this.requestStoragePermission();
                return true;
            case R.id.share:
                // createShareChooser checks shareEnabled again and returns null when the copy
                // fails, so nothing starts in that case.
                Intent intent = this.createShareChooser(this.pager.getCurrentItem());
                if(intent != null) {
                    this.startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Only the first grant result is checked because the request asks for a single permission; a
     * denial does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = this.pager.getCurrentItem();
                    this.setWallpaper(position);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Uses the same default (true) as onCreate and runs before the superclass restores its
            // state.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read.
            savedInstanceState.putBoolean("CaptionState", this.captionState);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperPending flag; clearing it
     * means one toast per wallpaper set started here, and changes made elsewhere show nothing.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        public final void onReceive(Context ctx, Intent intent) {
            if(Gallery97152.this.wallpaperPending) {
                Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery97152.this.wallpaperPending = false;
            }

        }
    }

    /**
     * Besides the usual state-saving paging, it keeps weak references to fragments keyed by
     * position, so the activity can reach live pages without keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The reference is cleared but the map entry stays; later lookups get null from get() and
         * skip it.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = this.fragments.get(position);
            if(ref != null) {
                ref.clear();
            }

        }

        /**
         * Reads the string array on every call, so the page count always equals the number of
         * photo-file entries.
         */
        public final int getCount() {
            String[] contentPaths = Gallery97152.this.getResources().getStringArray(R.array.Gallery97152_photo_files);
            return contentPaths.length;
        }

        /**
         * The same position indexes the files, titles and captions arrays, so the three are read
         * as parallel lists; if resources are null, no fragment is returned.
         */
        public final Fragment getItem(int position) {
            Resources res = Gallery97152.this.getResources();
            if(res != null) {
                String[] contentPaths = res.getStringArray(R.array.Gallery97152_photo_files);
                String[] contentTitles = res.getStringArray(R.array.Gallery97152_photo_titles);
                String[] contentCaptions = res.getStringArray(R.array.Gallery97152_photo_captions);
                if(contentPaths != null && contentTitles != null && contentCaptions != null) {
                    // Uses the same folder prefix as getPhotoPath, so the viewer, save and share
                    // all read the same asset file.
                    String contentPath = "Gallery97152/gallery_31/" + contentPaths[position];
                    String contentTitle = contentTitles[position];
                    String contentCaption = contentCaptions[position];
                    return PhotoViewerFragment.newInstance(contentPath, contentTitle, contentCaption, Gallery97152.this.captionState, Gallery97152.this.photoHelper);
                }
            }

            return null;
        }

        /**
         * Whether the fragment is newly made or reused, any older reference for that position is
         * cleared and replaced with one to the returned fragment.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if(object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> ref = this.fragments.get(position);
                if(ref != null) {
                    ref.clear();
                }

                this.fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }
}
