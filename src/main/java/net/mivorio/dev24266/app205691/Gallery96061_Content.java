/*
 * Shows a swipeable pager of photos stored as app assets, with caption toggling, sharing and
 * setting a photo as wallpaper, each gated by its own flag. File names, titles and captions come
 * from three parallel string arrays, and the pager adapter builds one viewer fragment per entry,
 * keeping weak references so a caption change can reach pages that are still alive. Caption state
 * survives recreation through the saved-state bundle. Setting a wallpaper first checks storage
 * write permission, then either copies the asset to public storage and offers it through an
 * attach-data chooser, or streams the asset straight to the wallpaper manager. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, reports success only while a direct
 * set is pending, and sharing copies the asset into private storage and sends it through a file
 * provider URI.
 */
package net.mivorio.dev24266.app205691;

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
 * The fields hold the pager pieces, the feature switches and the caption and wallpaper state that
 * the menu handlers, the pager callbacks and the broadcast receiver all share.
 */
public class Gallery96061_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    Gallery96061_Content.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedPosition = -1;
    /**
     * When true, onCreate opens the pager at the index passed in the launching intent.
     */
    private boolean useIntentIndex = true;
    /**
     * setAsWallpaper and setPictureAs do nothing while this is false, and the wallpaper menu
     * entries are removed or never added.
     */
    private boolean wallpaperEnabled = false;
    /**
     * createShareIntent and createShareChooser return null while this is false, and no share entry
     * is added to either menu.
     */
    private boolean shareEnabled = false;
    /**
     * Starting caption visibility for a fresh launch; it also decides whether the captions menu
     * item is kept.
     */
    private boolean captionsDefault = false;
    /**
     * Lives for the whole activity: it is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery96061_Content.WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or when the
     * wallpaper-changed broadcast arrives, so the success toast shows once per direct set.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state, read by every page refresh and by getItem for new fragments, and
     * saved under the CaptionState key.
     */
    private boolean captionsVisible = captionsDefault;
    private PhotoHelper photoHelper = null;
    /**
     * Used by the rationale dialog's request; it is set to 2 so the result matches the check in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Caption state is settled before the adapter exists so new fragments start with it, and the
     * adapter is attached before the jump to the intent index.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery96061_activity_title);
        if(savedInstanceState != null) {
            // A restored bundle without the key falls back to visible, not to captionsDefault.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsDefault;
        }

        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Listens for wallpaper changes so the success toast appears after a direct write.
        this.registerReceiver(this.wallpaperReceiver, intentFilter);
        this.pagerAdapter = new Gallery96061_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager);
        // The gap between pages is 16 dp. For example, that is 32 px at density 2.0.
        int spacer = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(spacer);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        // Missing extras, a missing key or the value -1 leave the pager on its first page; the
        // jump is made without animation.
        if(this.useIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            int index = -1;
            if(extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if(index != -1) {
                this.viewPager.setCurrentItem(index, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Repeats the content ad load when the base activity asks for a delayed load, using the same
     * layout and placement as onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Reads the caption flag before the base call, with the same visible default as onCreate.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static helper with the key given here.
     */
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only the two unpinned detail styles from the base class are remapped; any other style passes
     * through unchanged.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // The photo viewer always uses the pinned variant of the detail style
        if(detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Writes the caption flag after the base state so onCreate and onRestoreInstanceState can read
     * it back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Pairs with the single registration in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery96061_activity_title);
    }

    /**
     * Inflates the full menu and then removes the entries for features that are off; share is
     * added in code instead of coming from the menu resource.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            // The captions item is kept only when captions start visible by default.
            if(!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareMenuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the overflow menu.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag first so both the current page and the other live pages
                // read the new value.
                this.captionsVisible = !this.captionsVisible;
                int pageIndex = this.viewPager.getCurrentItem();
                this.refreshFragment(pageIndex, this.captionsVisible, true);

                // The current page was refreshed above with a fade. Other pages still alive are
                // updated through their weak references, without animation. Cleared references
                // are skipped.
                for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(i);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    // A cleared or missing entry leaves fragment null, and the cast keeps it null,
                    // so the null check below skips it.
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(i != pageIndex && photoFragment != null) {
                        photoFragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                // The permission check comes first; the wallpaper is set right away only when
                // storage writes are already allowed.
                this.ensureStoragePermission();
                return true;
            case R.id.share:
                // Null when sharing is off or the copy fails, and then nothing is started.
                Intent shareChooser = this.createShareChooser(this.viewPager.getCurrentItem());
                if(shareChooser != null) {
                    this.startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Routes by group id to match onCreateContextMenu: group 1 is wallpaper, group 3 is share, and
     * group 2 is consumed with no action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = this.viewPager.getCurrentItem();
        if(index != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        this.ensureStoragePermission();
                    }

                    return true;
                case 2:
                    return true;
                case 3:
                    if(this.shareEnabled) {
                        Intent shareIntent = this.createShareChooser(index);
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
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

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Each action goes in its own group with item id 0, so onContextItemSelected tells them
        // apart only by group.
        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    /**
     * Has three outcomes: permission already held sets the wallpaper now, a rationale dialog
     * requests it on OK, or it is requested directly. Both requests use code 2, which
     * onRequestPermissionsResult matches to resume the wallpaper step.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        // Any result other than PERMISSION_GRANTED means storage writes are not yet allowed.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves OK and Cancel, so only OK requests the
                        // permission.
                        if(DialogInterface.BUTTON_POSITIVE == which) {
                            ActivityCompat.requestPermissions(Gallery96061_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery96061_Content.this.permissionRequestCode);
                        }

                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setAsWallpaper(this.viewPager.getCurrentItem());
        }

    }

    /**
     * One listener handles both buttons and tells them apart by its which argument.
     */
    private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener onClickListener) {
        (new AlertDialog.Builder(this)).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    /**
     * Resumes with the page shown when the result arrives, and only when the first result is a
     * grant; an empty result array does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 2) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsWallpaper(this.viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Prefers the set-as chooser on GINGERBREAD and newer, or where CompatHelper reports support;
     * otherwise it streams the asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int index) {
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                this.setPictureAs(index);
            } else {
                String assetFile = this.getPhotoPath(index);
                if(assetFile != "") {
                    try {
                        // The flag is raised before the write so the broadcast that follows the
                        // write finds it set.
                        this.wallpaperPending = true;
                        AssetManager assets = this.getResources().getAssets();
                        InputStream stream = assets.open(assetFile);
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(stream);
                        } finally {
                            // The stream is closed even when setStream throws, and the IOException
                            // still reaches the catch below.
                            stream.close();
                        }
                        this.getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFile);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException ex) {
                        // Dropping the flag on failure keeps a later wallpaper change from another
                        // source from showing the success toast.
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Copies the asset to public storage, finds a MediaStore content URI for the copy and offers
     * it to apps that accept ATTACH_DATA. When no app can take it, a compat fallback is shown if
     * there is one; otherwise the asset is written directly as wallpaper, as in setAsWallpaper.
     */
    private void setPictureAs(int index) {
        if(this.wallpaperEnabled) {
            String assetFile = this.getPhotoPath(index);
            if(assetFile != "") {
                // Null here means no destination path could be built or the copy threw, so nothing
                // is offered.
                Uri savedUri = this.saveImageFile(index, this.wallpaperEnabled);
                if(savedUri == null) {
                    return;
                }
                // The saved URI uses the file scheme, so its path is the absolute file path that
                // the MediaStore lookup matches against.
                File imageFile = new File(savedUri.getPath());
                Uri mediaStoreUri = getMediaStoreUri(this, imageFile);
                if(mediaStoreUri != null) {
                    Intent setAsIntent = new Intent("android.intent.action.ATTACH_DATA");
                    setAsIntent.setDataAndType(mediaStoreUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // The read and write grants let the chosen app open the content URI.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(setAsIntent, this.getString(R.string.set_as_chooser_title));
                    // Lets the chooser start in a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetFile);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        // Throws ActivityNotFoundException when no installed app handles the
                        // intent, which leads to the fallbacks below.
                        this.startActivity(chooserIntent);
                    } catch (ActivityNotFoundException notFound) {
                        if(CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }

                        // No app can take the image, so set it as wallpaper directly
                        try {
                            if(assetFile != "") {
                                try {
                                    this.wallpaperPending = true;
                                    AssetManager assets = this.getResources().getAssets();
                                    InputStream inputStream = assets.open(assetFile);
                                    try {
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    this.getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFile);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException ex) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Copies one asset into a folder under the public pictures directory, using a file name not
     * yet taken, then asks the media scanner to index it. Returns the copy's file URI, or null
     * when the index has no photo or the copy throws. A wallpaper copy of a .png asset is named
     * wallpaper.png, then wallpaper1.png on the next save, and so on.
     */
    private Uri saveImageFile(int index, boolean asWallpaper) {
        String assetFile = this.getPhotoPath(index);
        File destFile = null;
        if(assetFile != "") {
            // For an asset path such as Gallery96061/gallery_22/a.jpg, the last segment is a.jpg.
            Uri fileUri = Uri.parse(assetFile);
            if(fileUri != null) {
                String name = fileUri.getLastPathSegment();
                String baseName;
                // The extension keeps its dot: for a.jpg this gives .jpg.
                String ext = name.substring(name.lastIndexOf("."));
                File destDirectory;
                if(asWallpaper) {
                    if(name != null && !"".equals(name)) {
                        ext = name.substring(name.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        ext = ".jpg";
                        baseName = "wallpaper";
                    }
                } else if(name != null && !"".equals(name)) {
                    baseName = name;
                } else {
                    ext = ".jpg";
                    baseName = "image";
                }

                // FROYO and newer ask the platform for the pictures directory; older builds build
                // the same place by hand from the storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    destDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // Creates the folder and any missing parents on first use.
                if(!destDirectory.exists()) {
                    destDirectory.mkdirs();
                }

                String folderPath = destDirectory.getAbsolutePath();
                if(folderPath != null) {
                    // Returns a file URI string, not a plain path.
                    folderPath = buildUniqueFileName(folderPath, baseName, ext);
                }

                Uri destUri = null;
                if(folderPath != null) {
                    // Parsing the file URI and taking its path turns it back into the plain
                    // absolute path for the File.
                    destUri = Uri.parse(folderPath);
                    if(destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                }

                if(destFile != null) {
                    try {
                        AssetManager assets = this.getResources().getAssets();
                        AssetFileDescriptor fd = assets.openFd(assetFile);
                        copyAssetToFile(fd, destFile);
                        // Asks the media scanner to index the new copy so galleries and
                        // getMediaStoreUri can find it.
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destUri);
                        this.sendBroadcast(scanIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }

                // The URI is returned only when the copy above did not throw.
                return destUri;
            }
        }

        return null;
    }

    /**
     * Streams the descriptor's bytes into the file in 8 KB chunks until read returns -1. Copy
     * errors are logged and rethrown, closing is attempted in finally for both streams, and a
     * close error is also logged and rethrown.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File destFile) throws IOException {
        OutputStream destStream = null;
        InputStream srcStream = null;

        try {
            byte[] buffer = new byte[8192];
            srcStream = new BufferedInputStream(fd.createInputStream());
            destStream = new BufferedOutputStream(new FileOutputStream(destFile));

            int nBytesRead;
            while((nBytesRead = srcStream.read(buffer)) != -1) {
                destStream.write(buffer, 0, nBytesRead);
            }
        } catch (IOException copyError) {
            copyError.printStackTrace();
            throw copyError;
        } finally {
            try {
                if(srcStream != null) {
                    srcStream.close();
                }

                if(destStream != null) {
                    destStream.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }

        }

    }

    /**
     * Looks up the image row whose _data column equals the file's absolute path and builds its
     * content URI from the _id. If there is no row but the file exists, it inserts a row for that
     * path; otherwise it returns null. For example, a row with _id 42 gives the external images
     * URI with /42 appended.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
        Uri mediaStoreUri;
        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if(file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", filePath);
            mediaStoreUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            mediaStoreUri = null;
        }

        // The cursor is closed on every path that returns a result.
        if(cursor != null) {
            cursor.close();
        }

        return mediaStoreUri;
    }

    // Appends a counter to the base name until no file with that name exists
    private static String buildUniqueFileName(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File testFile = new File(directory, fileName);

        // Example with base "wallpaper" and ".jpg": it tries wallpaper.jpg, then wallpaper1.jpg,
        // wallpaper2.jpg and so on, and returns the first name not yet on disk.
        int suffix = 0;
        for(; testFile.exists(); testFile = new File(directory, fileName)) {
            ++suffix;
            fileName = baseName + suffix + extension;
        }

        // Joins directory and chosen name into a file URI string, which saveImageFile parses back
        // into a path.
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Maps a page index to its asset path. An index outside the array, or an empty entry, gives an
     * empty string, which callers treat as no photo.
     */
    private String getPhotoPath(int index) {
        String assetFile = "";
        Resources resources = this.getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery96061_photo_files);
        if(index >= 0 && index < photoFiles.length) {
            String baseName = photoFiles[index];
            if(!"".equals(baseName)) {
                assetFile = "Gallery96061/gallery_22/" + baseName;
            }
        }

        return assetFile;
    }

    /**
     * Wraps the share intent in a system chooser; returns null whenever createShareIntent does.
     */
    private Intent createShareChooser(int index) {
        Intent shareChooser = null;
        if(this.shareEnabled) {
            Intent intent = this.createShareIntent(index);
            if(intent != null) {
                shareChooser = Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }

        return shareChooser;
    }

    /**
     * Copies the asset into the app's private files directory and shares it through the provider
     * authority made from the package name plus .provider. The copy is named from the current time
     * in milliseconds plus the asset's extension; at time 12345 with a .png asset it is 12345.png.
     * Any exception during the copy or the URI lookup gives null.
     */
    private Intent createShareIntent(int index) {
        if(this.shareEnabled) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            String assetFile = this.getPhotoPath(index);
            if(assetFile != "") {
                String ext = assetFile.substring(assetFile.lastIndexOf("."));
                String destFileName = System.currentTimeMillis() + ext;
                File destFile = new File(this.getFilesDir(), destFileName);

                try {
                    InputStream inputStream = this.getAssets().open(assetFile);
                    byte[] buffer = new byte[1024];
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(destFile);

                        int count;
                        // Reads 1 KB at a time; the loop stops at end of stream, when read returns
                        // -1.
                        while((count = inputStream.read(buffer, 0, 1024)) > 0) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        // The output is closed first, and the input is closed even if closing the
                        // output throws.
                        try {
                            if(fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }
                    }
                    String packageName = this.getPackageName();
                    Uri fileUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), packageName + ".provider", destFile);
                    // The read grant lets the receiving app read the provider URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
                    return shareIntent;
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.refreshFragment(position, this.captionsVisible, false);
        this.refreshFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.viewPager.activeView = null;
        this.refreshFragment(position, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Out-of-range indexes, such as position + 1 on the last page, are ignored. instantiateItem
     * returns the fragment the adapter holds for that page or creates one, and the override
     * records it in fragmentRefs.
     */
    private void refreshFragment(int pageIndex, boolean visible, boolean animate) {
        if(pageIndex >= 0 && pageIndex < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, pageIndex);
            if(fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }

    }

    /**
     * Shows the success toast only when this activity started a direct set, then clears the flag
     * so later changes from elsewhere stay silent.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if(Gallery96061_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery96061_Content.this.wallpaperPending = false;
            }

        }
    }

    /**
     * fragmentRefs maps a page index to a weak reference to its live fragment, so the caption
     * toggle can reach those pages without keeping them from being collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentRefs = new HashMap<>();
        }

        /**
         * Re-reads the file array on each call, so the page count always equals its length.
         */
        public final int getCount() {
            return Gallery96061_Content.this.getResources().getStringArray(R.array.Gallery96061_photo_files).length;
        }

        /**
         * Builds the fragment from the three parallel arrays at the same index; the title and
         * caption arrays must be at least as long as the file array, since getCount uses only its
         * length.
         */
        public final Fragment getItem(int position) {
            Resources resources = Gallery96061_Content.this.getResources();
            if(resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery96061_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery96061_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery96061_photo_captions);
                if(photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String baseName = photoFiles[position];
                    String title = photoTitles[position];
                    String caption = photoCaptions[position];
                    String assetFile = "Gallery96061/gallery_22/" + baseName;

                    // Passes the current caption state so a page created after a toggle matches
                    // the others.
                    return PhotoViewerFragment.newInstance(assetFile, title, caption, Gallery96061_Content.this.captionsVisible, Gallery96061_Content.this.photoHelper);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Clears the weak reference but leaves the map entry, so later lookups for this position
         * return a reference whose get gives null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }

        }

        /**
         * Replaces any earlier reference for this position with one to the fragment the base
         * adapter returned.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if(reference != null) {
                    reference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<>(fragment));
            }

            return item;
        }
    }
}
