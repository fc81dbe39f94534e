/*
 * Shows a swipeable pager of photos bundled as app assets, with titles and captions taken from
 * string-array resources, and offers caption toggling, sharing and setting a photo as wallpaper
 * from the options and context menus. PhotoPagerAdapter creates a PhotoViewerFragment for each
 * entry of the photo-file array and keeps weak references so caption visibility can be pushed to
 * live pages. captionState is the shared flag driving every page, and it is saved and restored
 * across recreation. Wallpaper requests pass a storage-permission check first, then either offer a
 * "set as" chooser on a copy in public Pictures or stream the asset straight into
 * WallpaperManager. WallpaperChangedReceiver is registered in onCreate and unregistered in
 * onDestroy, and it toasts success only while a direct wallpaper write has set wallpaperPending.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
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

public class Gallery97195 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable
     * consults it.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    PhotoPagerAdapter adapter;
    PhotoViewPager viewPager;
    int selectedPosition = -1;
    /**
     * Set to 2 before each permission check so the rationale dialog's request reports back under
     * case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate jumps the pager to the "index_position" intent extra.
     */
    private boolean restoreIndex = false;
    /**
     * These three flags gate the matching menu items and the actions behind them; each action
     * re-checks its flag before doing anything.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast follows only a wallpaper change this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility applied to every page. onCreate and onRestoreInstanceState overwrite it,
     * and onSaveInstanceState stores it under "CaptionState".
     */
    private boolean captionState = captionsEnabled;

    /**
     * Assigned in onCreate before the adapter exists, because getItem hands it to every fragment
     * it creates.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Copies the photo asset into a per-app folder under public Pictures and returns its file URI.
     * It returns null when the position has no photo or the copy fails. When asWallpaper is set
     * the base name becomes "wallpaper" and the asset's extension is kept.
     */
    private Uri copyImageToPictures(int position, boolean asWallpaper) {
        String assetName = getPhotoPath(position);
        if (assetName != "") {
            Uri assetUri = Uri.parse(assetName);
            if (assetUri != null) {
                String name = assetUri.getLastPathSegment();
                // The extension runs from the last dot to the end, so "photo.png" gives ".png".
                String extension = name.substring(name.lastIndexOf("."));
                if (asWallpaper) {
                    if (name == null || "".equals(name)) {
                        name = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    }
                } else {
                    if (name == null || "".equals(name)) {
                        name = "image";
                        extension = ".jpg";
                    }
                }

                Uri destUri = null;
                File destFile = null;
                File destPath;
                // From API 8 the public Pictures directory is used; older builds assemble the same
                // location by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    destPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // Creates the folder and any missing parents on first use.
                if (!destPath.exists()) destPath.mkdirs();

                String destUriString = destPath.getAbsolutePath();
                if (destUriString != null) destUriString = uniqueFileUri(destUriString, name, extension);

                if (destUriString != null) {
                    destUri = Uri.parse(destUriString);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                }
                if (destFile != null) {
                    try {
                        // openFd throws for assets stored compressed in the package. That
                        // IOException is logged here and gives null.
                        AssetFileDescriptor fd = getResources().getAssets().openFd(assetName);
                        copyAssetToFile(fd, destFile);
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // destUri stays null when no destination file could be built, and the caller
                // treats that as failure.
                return destUri;
            }
        }
        return null;
    }

    /**
     * Returns the MediaStore content URI for an image file by matching its absolute path against
     * the DATA column. When no row matches and the file exists, it inserts a row holding only that
     * path and returns the new URI. The result is null when nothing matches and the file is
     * absent, or when the insert yields null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        Uri ret = null;
        String path = file.getAbsolutePath();

        final String selection = MediaStore.Images.Media.DATA + "=? ";
        final String[] selectionArgs = new String[]{path};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // For example, a row with id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                ret = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        }

        if (ret == null) {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                ret = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // The cursor is closed only after the insert step, on both the found and not-found paths.
        if (cursor != null) {
            cursor.close();
        }


        return ret;
    }

    private static String uniqueFileUri(String dirName, String initialName, String extension) {
        String result = initialName + extension;
        File file = new File(dirName, result);
        int counter = 0;
        while (file.exists()) {
            result = initialName + ++counter + extension;
            file = new File(dirName, result);
        }
        return "file://" + dirName + File.separator + result;
    }

    /**
     * Streams the asset's bytes into dest in 8 KB chunks, replacing any existing content.
     * IOExceptions are logged and rethrown so copyImageToPictures can return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int read;
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output flushes its last partial chunk, so the copy is
            // incomplete until this runs.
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
     * Sets the title, restores caption state, wires the receiver and pager, optionally jumps to a
     * start page, and loads the content ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97195_activity_title);

        // A restored bundle wins, and a missing key counts as true; a fresh start takes
        // captionsEnabled.
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabled;
        }

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at density 2.0 this gives 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(adapter);
        // The listener keeps caption visibility consistent while the user swipes.
        viewPager.setOnPageChangeListener(this);

        // Jumps without animation; a missing extra or -1 leaves the pager on its first page.
        if (restoreIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Swaps the superclass's two unpinned detail styles for their pinned counterparts; any other
     * style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result;
        result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }

    /**
     * With the permission already held, it sets the current page as wallpaper at once. Otherwise
     * it requests the permission, first showing a rationale dialog when the system asks for one.
     * Cancelling that dialog does nothing, and a grant arrives later in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermissionThenSetWallpaper() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97195.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }

    }

    /**
     * For code 2, an empty result array (a cancelled request) or a denial does nothing. A grant
     * acts on the page current when the result arrives, not when the request was made.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    /**
     * Positions outside 0..count-1 are skipped, so onPageScrolled's position + 1 on the last page
     * does nothing. instantiateItem returns the fragment the adapter already holds or creates one,
     * and the override records it in the weak map.
     */
    private void updateFragmentCaptions(int position, boolean state, boolean animated) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);
            if (frag != null) {
                frag.setCaptionVisible(state, animated);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * During a drag both the current page and the next one can be visible, so both get
     * captionState without animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionState, false);
        updateFragmentCaptions(position + 1, captionState, false);
    }

    /**
     * Clears the pager's activeView and re-applies caption state to the newly selected page.
     */
    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        updateFragmentCaptions(position, captionState, false);
    }

    /**
     * The same listener serves both buttons, so callers must check which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .create()
                .show();
    }

    /**
     * Copies the asset into internal files storage as "<currentTimeMillis><extension>" and returns
     * an ACTION_SEND intent carrying its content URI, from authority packageName + ".provider",
     * with read permission granted. It returns null when sharing is off, the position has no
     * photo, or any step of the copy or URI lookup throws.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                String name = String.valueOf(System.currentTimeMillis()) + extension;
                File file = new File(getFilesDir(), name);
                InputStream inputStream = null;
                FileOutputStream fileOutput = null;
                try {
                    AssetManager assets = getAssets();
                    inputStream = assets.open(photoPath);
                    int size = 0;
                    byte[] buffer = new byte[1024];

                    fileOutput = new FileOutputStream(file);
                    while ((size = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutput.write(buffer, 0, size);
                    }

                    fileOutput.close();
                    inputStream.close();
                    Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    return shareIntent;
                } catch (Exception e) {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutput);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using; a null share intent gives a null
     * chooser.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent;
            shareIntent = createShareIntent(position);
            Intent chooser = null;
            if (shareIntent != null) {
                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
            return chooser;
        }
        return null;
    }

    /**
     * Group ids carry the action: 1 for wallpaper and 3 for share, matching the switch in
     * onContextItemSelected.
     */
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

    /**
     * Every action applies to the pager's current page. Group 2 is consumed without doing
     * anything, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = -1;
        index = viewPager.getCurrentItem();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled)
                        checkStoragePermissionThenSetWallpaper();
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent chooserIntent = createShareChooser(index);
                        if (chooserIntent != null)
                            startActivity(chooserIntent);
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    private String getPhotoPath(int position) {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery97195_photo_files);
        String photoPath = "";
        if (position >= 0 && position < photoFiles.length) {
            if (!"".equals(photoFiles[position]))
                photoPath = "Gallery97195" + "/" + "gallery_73" + "/" + photoFiles[position];
        }
        return photoPath;
    }

    /**
     * Copies the asset to public Pictures under a "wallpaper" base name, resolves its MediaStore
     * URI, and offers an ACTION_ATTACH_DATA chooser so the user picks the target app. If no
     * activity can take the chooser, it shows CompatHelper's fallback when one exists, and
     * otherwise writes the asset directly with WallpaperManager.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                // wallpaperEnabled is true inside this branch, so the copy is named as a
                // wallpaper.
                Uri destUri = copyImageToPictures(position, wallpaperEnabled);
                Uri uri = destUri != null ? findOrInsertMediaUri(this, new File(destUri.getPath())) : null;
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = null;
                    chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    // Two events are sent, one carrying the asset path as its label and one with a
                    // null label.
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        try {
                            if (photoPath != "") {
                                InputStream inputStream = null;
                                try {
                                    // Set before setStream so the broadcast that setStream
                                    // triggers finds it true; a failure clears it and shows the
                                    // error toast instead.
                                    wallpaperPending = true;
                                    Resources resources = getResources();
                                    AssetManager assets = resources.getAssets();
                                    inputStream = assets.open(photoPath);
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    wallpaperManager.setStream(inputStream);
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
                                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                                } catch (IOException e) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                } finally {
                                    PhotoHelper.closeQuietly(inputStream);
                                }
                            }
                        } catch (java.lang.NullPointerException e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * On API 9 and later, or when CompatHelper reports set-as support, it goes through the
     * setPictureAs chooser. Otherwise it streams the asset straight into WallpaperManager, with
     * the same pending flag and toast handling as setPictureAs's direct path.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    InputStream inputStream = null;
                    try {
                        wallpaperPending = true;
                        Resources resources = getResources();
                        AssetManager assets = resources.getAssets();
                        inputStream = assets.open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        PhotoHelper.closeQuietly(inputStream);
                    }
                }
            }
        }
    }

    /**
     * Removes inflated items whose feature is off, and adds the share item at runtime so it
     * appears only when sharing is on, pinned to the toolbar with a share icon.
     */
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
            MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The caption toggle flips captionState, animates the change on the current page and applies
     * it instantly to other live pages. Wallpaper goes through the permission check, and share
     * starts a chooser when one could be built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.captions:

                captionState = !captionState;
                int index = viewPager.getCurrentItem();
                updateFragmentCaptions(index, captionState, true);

                // Positions that were never instantiated have no map entry, and collected or
                // destroyed fragments give null, so both are skipped.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = adapter.fragments.get(i);
                    if (reference != null) {
                        fragment = reference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != index && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionState, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSetWallpaper();
                return true;
            case R.id.share:
                Intent chooserIntent = createShareChooser(viewPager.getCurrentItem());
                if (chooserIntent != null) {
                    startActivity(chooserIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses the same key and default of true as onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the key read back by onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionState);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * The parent candidates come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97195_activity_title);
    }

    /**
     * Serves as the event category in every AnalyticsTracker call here.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
     * The photo_main layout must supply the R.id.pager and R.id.contentAdLayout views that
     * onCreate and onDelayedAdLoad look up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangedReceiver);
    }

    /**
     * Loads the content ad again into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Fires on every wallpaper change but toasts only while wallpaperPending is set, then clears
     * it so one set gives one toast.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Supplies one PhotoViewerFragment per entry of the photo-file array and tracks the latest
     * fragment at each position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each position to a weak reference to the fragment last instantiated there; the weak
         * references keep the map from holding fragments alive after the pager releases them.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Reads the file, title and caption arrays at the same index, so the title and caption
         * arrays must be at least as long as the file array. It passes the current captionState so
         * a newly created page starts in step with the rest, and returns null when resources are
         * unavailable.
         */
        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment result = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery97195_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97195_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97195_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String photoAssetPath = "Gallery97195" + "/" + "gallery_73" + "/" + photoFiles[position];
                    result = PhotoViewerFragment.newInstance(photoAssetPath, photoTitles[position], photoCaptions[position], captionState, photoHelper);
                }
            }
            return result;
        }

        /**
         * The page count is the photo-file array's length, read again from resources on each call.
         */
        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Gallery97195_photo_files).length;
        }

        /**
         * Clears the reference held for the position before recording the fragment just returned,
         * so the map holds one live reference per position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                WeakReference<Fragment> reference = fragments.get(position);
                if (reference != null) {
                    reference.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }

        /**
         * The reference is cleared but the entry stays, so later lookups for this position give
         * null until it is instantiated again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = fragments.get(position);
            if (reference != null) {
                reference.clear();
            }
        }
    }
}
