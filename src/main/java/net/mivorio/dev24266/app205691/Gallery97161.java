/*
 * Shows a swipeable gallery of bundled asset images, one PhotoViewerFragment per page, with
 * optional caption toggling, sharing and set-as-wallpaper actions. The string array
 * Gallery97161_photo_files drives it: PhotoPagerAdapter sizes the pager from it and builds each
 * page from the matching filename, title and caption, while getPhotoPath maps a page index back to
 * an asset path for the actions. Caption visibility is held in captionsShown, saved and restored
 * through instance state, and pushed to live pages through updateFragment and the adapter's weak
 * fragment references. Wallpaper requests pass a storage-permission check, then either stream the
 * asset to WallpaperManager or export it to public Pictures storage and offer an ATTACH_DATA
 * chooser. A WALLPAPER_CHANGED receiver registered in onCreate reports success.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ViewPager.OnPageChangeListener so the pager reports page events through onPageScrollStateChanged, onPageScrolled and onPageSelected
 * below.
 */
public class Gallery97161 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    int currentPosition;
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;
    private int permissionRequestCode;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only use here.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Every feature flag starts false. The receiver is created once per instance so the same
     * object can be registered in onCreate and unregistered in onDestroy.
     */
    public Gallery97161() {
        super();
        currentPosition = -1;
        hasIndexExtra = false;
        wallpaperEnabled = false;
        shareEnabled = false;
        captionsEnabled = false;
        wallpaperReceiver = new WallpaperChangeReceiver();
        wallpaperSetPending = false;
        captionsShown = captionsEnabled;
        photoHelper = null;
    }

    /**
     * Toasts only while wallpaperSetPending is true, so wallpaper changes this activity did not
     * start stay silent. Clearing the flag limits it to one toast per request.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Stores request code 2, the only code onRequestPermissionsResult acts on. If the permission
     * is already granted it goes straight to setAsWallpaper for the current page. Otherwise the
     * request is asynchronous, and the wallpaper step resumes only from the permission result
     * callback.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so only the positive
                        // button triggers the request and cancel does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97161.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The bounds check lets callers pass neighbours such as position + 1 on the last page without
     * failing. instantiateItem returns the existing fragment for that page or creates one, and it
     * also refreshes the adapter's weak reference.
     */
    private void updateFragment(int position, boolean showCaptions, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(showCaptions, animate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks. IOExceptions are printed and rethrown so exportPhoto can delete the
     * partial target file and report failure.
     */
    private static void copyAsset(AssetFileDescriptor assetFD, File target) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(target));
            while (true) {
                int read = in.read(buffer);
                // read returns -1 only at end of stream. A zero-length read just writes nothing
                // and loops again.
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                throw e3;
            }
        }
    }

    /**
     * Finds the MediaStore image row whose _data column equals the file's absolute path. A match
     * yields the content URI with the row id appended, for example id 42 gives
     * EXTERNAL_CONTENT_URI/42. With no match and an existing file a new row is inserted. A missing
     * file gives null. A null cursor is treated as no match.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri mediaUri;
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (file.exists()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_data", absolutePath);
                mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                mediaUri = null;
            }
        } else {
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    // Appends a counter to the base name until no file with that name exists.
    private static String uniqueFileUri(String root, String base, String extension) {
        String filename = base + extension;
        File file = new File(root, filename);
        // Example: with base "wallpaper" and extension ".jpg" it tries wallpaper.jpg, then
        // wallpaper1.jpg, then wallpaper2.jpg, and stops at the first name that is free.
        int suffix = 0;
        while (file.exists()) {
            suffix++;
            filename = base + suffix + extension;
            file = new File(root, filename);
        }
        return "file://" + root + File.separator + filename;
    }

    /**
     * One listener is attached to both OK and Cancel, so the listener must check which button was
     * pressed.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * captionsEnabled decides whether the captions menu item exists. captionsShown is the current
     * on/off state shared by all pages.
     */
    private boolean captionsEnabled;
    private boolean captionsShown;
    private boolean hasIndexExtra;
    private boolean shareEnabled;
    private PhotoHelper photoHelper;
    private boolean wallpaperEnabled;
    private final BroadcastReceiver wallpaperReceiver;
    /**
     * Set true just before a direct setStream so the resulting WALLPAPER_CHANGED broadcast is
     * reported. It is cleared by the receiver or on IOException.
     */
    private boolean wallpaperSetPending;

    /**
     * Returns "" when the index is out of range or the array entry is blank, and callers skip
     * their action on "". Example: entry "a.jpg" at position 0 gives
     * "Gallery97161/gallery_40/a.jpg", the same prefix the adapter uses.
     */
    private String getPhotoPath(int position) {
        Resources resources = getResources();
        String path = "";
        String[] filenames = resources.getStringArray(R.array.Gallery97161_photo_files);
        if (position >= 0 && position < filenames.length) {
            if (!"".equals(filenames[position])) {
                return "Gallery97161/gallery_40/" + filenames[position];
            }
        }
        return path;
    }

    /**
     * Does nothing unless wallpaperEnabled. It streams the asset directly only below Gingerbread
     * when CompatHelper reports that set-as is unsupported. Every other case goes through
     * setAsPicture.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                if (!CompatHelper.isSetAsSupported()) {
                    String path = getPhotoPath(position);
                    if (path != "") {
                        try {
                            // The flag must be set before setStream, because the broadcast it
                            // causes may arrive before the next line runs.
                            wallpaperSetPending = true;

                            InputStream in = getResources().getAssets().open(path);
                            try {
                                WallpaperManager.getInstance(this).setStream(in);
                            } finally {
                                // Closing in finally releases the asset stream even when setStream
                                // throws.
                                in.close();
                            }
                            Gallery97161.this.getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

                        } catch (IOException e) {
                            wallpaperSetPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();

                        }
                    }
                    // Returning here keeps a blank path on this branch from falling through to
                    // setAsPicture.
                    return;
                }
            }
            setAsPicture(position);
        }
    }

    /**
     * Exports the asset to public storage, resolves its MediaStore content URI and offers an
     * ATTACH_DATA chooser so another app can apply it. If no activity can handle the chooser, it
     * uses CompatHelper's fallback when available and otherwise sets the wallpaper directly.
     */
    private void setAsPicture(int position) {
        if (wallpaperEnabled) {
            String path = getPhotoPath(position);
            if (path != "") {
                Uri uri = exportPhoto(position, wallpaperEnabled);
                if (uri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                Uri mediaUri = getMediaStoreUri(this, new File(uri.getPath()));
                // A null MediaStore URI ends the flow silently, with no toast.
                if (mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(3);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // FLAG_ACTIVITY_NEW_TASK starts the chooser in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Gallery97161.this.getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // No app handles "set as", so set the wallpaper directly
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperSetPending = true;
                                        InputStream in = getResources().getAssets().open(path);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(in);
                                        } finally {
                                            in.close();
                                        }
                                        Gallery97161.this.getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97161_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and passes any other
     * style through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return result == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : result;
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
    public boolean onContextItemSelected(MenuItem ctxItem) {
        int selected = pager.getCurrentItem();
        if (selected == -1) {
            return super.onContextItemSelected(ctxItem);
        }
        switch (ctxItem.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    checkStoragePermission();
                }
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareChooser(selected);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(ctxItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97161_activity_title);
        // A saved bundle without the key defaults to showing captions. A fresh start uses
        // captionsEnabled.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabled;
        }
        photoHelper = PhotoHelper.getInstance(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The unit is COMPLEX_UNIT_DIP, so the margin is 16dp. At density 2.0 that is 32px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // This activity receives the pager's page events, which keep caption state in sync while
        // swiping.
        pager.setOnPageChangeListener(this);
        if (hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            // A missing extra or missing bundle gives -1, which leaves the pager on page 0. A
            // valid index jumps there without animation.
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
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
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (share != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar instead of in the overflow.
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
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
                // XOR with true flips the flag: true becomes false and false becomes true.
                captionsShown ^= true;
                int positionToUpdate = pager.getCurrentItem();
                updateFragment(positionToUpdate, captionsShown, true);
                // Keys 0 to count - 1 are checked. Pages never instantiated, or whose fragments
                // were collected, give null and are skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment frag = null;
                    if (fragmentRef != null) {
                        frag = (PhotoViewerFragment) fragmentRef.get();
                    }
                    if (i != positionToUpdate) {
                        if (frag != null) {
                            frag.setCaptionVisible(captionsShown, false);
                        }
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Refreshes the page being left and the one sliding in, so a page revealed mid-swipe
        // already shows the current caption state. position + 1 past the last page is ignored by
        // updateFragment's bounds check.
        updateFragment(position, captionsShown, false);
        updateFragment(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        updateFragment(position, captionsShown, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 is handled here. grantResults can be empty when the request is interrupted,
        // hence the length check. A denial does nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resumes the wallpaper flow for the page that is current when permission is granted,
            // which may differ from the page shown when it was asked.
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key and default as onCreate, so the value matches whichever of the two
        // runs last.
        if (savedInstanceState != null) {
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
            // Writes the key that onCreate and onRestoreInstanceState read back.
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
        // This layout must supply R.id.pager and R.id.contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Copies the asset into a subfolder of the public Pictures directory under a name made unique
     * by uniqueFileUri, then asks the media scanner to index it. With isWallpaper true the base
     * name is "wallpaper"; otherwise the asset's own name is kept.
     */
    private Uri exportPhoto(int position, boolean isWallpaper) {
        String path = getPhotoPath(position);
        File localFile = null;
        Uri fileUri = null;
        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                String name = uri.getLastPathSegment();
                // The extension is taken from the last dot, for example "sunset.jpg" gives ".jpg".
                String ext = name.substring(name.lastIndexOf("."));
                if (isWallpaper) {
                    if (name != null && !"".equals(name)) {
                        ext = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        ext = ".jpg";
                    }
                } else if (name == null || "".equals(name)) {
                    name = "image";
                    ext = ".jpg";
                }
                File picturesDir;
                // From Froyo on, the public Pictures directory comes from the platform API. Older
                // versions build the same layout by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(Environment.getExternalStorageDirectory());
                    stringBuilder.append(File.separator);
                    stringBuilder.append("Pictures");
                    stringBuilder.append(File.separator);
                    stringBuilder.append("Himpunan Doa Amalan");
                    picturesDir = new File(stringBuilder.toString());
                }
                // mkdirs creates the subfolder and any missing parents before the unique-name
                // probe and the copy.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String picturesPath = picturesDir.getAbsolutePath();
                if (picturesPath != null) {
                    picturesPath = uniqueFileUri(picturesPath, name, ext);
                }
                if (picturesPath != null) {
                    fileUri = Uri.parse(picturesPath);
                    if (fileUri != null) {
                        localFile = new File(fileUri.getPath());
                    }
                }
                if (localFile != null) {
                    try {
                        AssetFileDescriptor afd = getResources().getAssets().openFd(path);
                        copyAsset(afd, localFile);
                        // The media scanner broadcast indexes the new file so it appears to
                        // gallery apps.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        // A failed copy removes the partial file and returns null, which
                        // setAsPicture turns into a failure toast.
                        e.printStackTrace();
                        localFile.delete();
                        return null;
                    }
                }
            }
        }
        return fileUri;
    }

    /**
     * Copies the asset into app-private storage under a name made of the current millisecond count
     * and the asset's extension. It then exposes the copy through FileProviderWrapper with
     * authority package name + ".provider" and attaches the resulting URI as EXTRA_STREAM. Any
     * exception yields null, and callers then skip starting an activity.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String path = getPhotoPath(position);
            if (path != "") {
                String ext = path.substring(path.lastIndexOf("."));
                String timeStamp = String.valueOf(System.currentTimeMillis());
                StringBuilder fileNameBuilder = new StringBuilder();
                fileNameBuilder.append(timeStamp);
                fileNameBuilder.append(ext);
                File fileDest = new File(getFilesDir(), fileNameBuilder.toString());
                InputStream myInput = null;
                FileOutputStream myOutput = null;
                try {
                    myInput = getAssets().open(path);
                    byte[] buffer = new byte[1024];
                    myOutput = new FileOutputStream(fileDest);
                    while (true) {
                        int length = myInput.read(buffer, 0, 1024);
                        // A read of zero or -1 ends the copy loop.
                        if (length <= 0) {
                            break;
                        }
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.close();
                    myInput.close();
                    StringBuilder authorityBuilder = new StringBuilder();
                    authorityBuilder.append(getPackageName());
                    authorityBuilder.append(".provider");
                    Uri fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authorityBuilder.toString(), fileDest);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the provider URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", fileUri);
                    return intent;
                } catch (Exception e) {
                    return null;
                } finally {
                    // These closes also run after the explicit closes on success, and after any
                    // exception, so both streams are released on every path.
                    PhotoHelper.closeQuietly(myInput);
                    PhotoHelper.closeQuietly(myOutput);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the send intent in a titled chooser and passes null through when sharing is disabled
     * or the copy failed.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }
    /**
     * A state pager adapter with one page per filename. fragmentRefs maps position to a weak
     * reference, so the caption toggle can reach live fragments without keeping destroyed ones in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] filenames = resources.getStringArray(R.array.Gallery97161_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97161_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97161_photo_captions);

                if (!(filenames == null || titles == null || captions == null)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Gallery97161/gallery_40/");
                    stringBuilder.append(filenames[position]);
                    return PhotoViewerFragment.newInstance(stringBuilder.toString(), titles[position], captions[position], captionsShown, photoHelper);
                }
            }
            return null;
        }

        @Override
        public final int getCount() {
            // Reads the resource array on each call, so the count always equals the length of the
            // filenames array.
            return getResources().getStringArray(R.array.Gallery97161_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The super call returns the existing fragment for the position or creates one via
            // getItem. The old reference is cleared before it is replaced.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                WeakReference ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference(photoFragment));
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared but the key stays in the map, so later lookups return a
            // reference whose get() is null.
            super.destroyItem(container, position, object);
            WeakReference ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }
    }

}
