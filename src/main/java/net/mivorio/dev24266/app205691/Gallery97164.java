/*
 * Shows a swipeable pager of photos bundled as app assets, which are listed by string-array
 * resources, and lets the user toggle captions, share a photo, or set it as wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per position from parallel file, title and
 * caption arrays, and keeps weak references so later caption changes can reach live pages.
 * Wallpaper requests pass through checkStoragePermission, and onRequestPermissionsResult when
 * permission must be asked for, before reaching setAsWallpaper. That path either exports the asset
 * and offers it through a system chooser or writes it through WallpaperManager. A receiver
 * registered in onCreate and unregistered in onDestroy turns the system's wallpaper-changed
 * broadcast into a success toast while wallpaperPending is set.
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

public class Gallery97164 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * One static helper is shared by every instance and used only by isParentReachable with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private int permissionRequestCode;
    int pendingPosition = -1;
    /**
     * canSetWallpaper and canShare gate the menu entries and the actions behind them.
     * captionsShown starts from captionsAvailable and survives recreation under the "CaptionState"
     * key. wallpaperPending is set just before a WallpaperManager write and is cleared by the
     * receiver or on failure.
     */
    private boolean hasStartIndex = false,
                    canSetWallpaper = false,
                    canShare = false,
                    captionsAvailable = false,
                    captionsShown = captionsAvailable,
                    wallpaperPending = false;
    /**
     * Obtained in onCreate and handed to each fragment that getItem creates.
     */
    private PhotoHelper photoHelper = null;
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97164_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected int getDetailOverridesResId() {
        // Swaps each of the two unpinned detail styles for its pinned counterpart; any other style
        // id is returned unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // This key must match the one read in onCreate and onRestoreInstanceState, or the
            // caption toggle is lost on rotation.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        if (savedState != null) {
            // Falls back to true when the bundle lacks the key.
            captionsShown = savedState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedState);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The group id carries the action: 1 means wallpaper and 3 means share. Every item id is
        // 0, so onContextItemSelected switches on getGroupId.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        if (position != -1) {
            // Group 2 is consumed without any action; unknown groups go to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent intent = createShareChooser(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        // Removes inflated entries whose feature flag is off, so the menu only offers actions the
        // activity will carry out.
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        if (canShare) {
            // Added in code with R.id.share so onOptionsItemSelected routes it to the share
            // chooser; it is always shown as a toolbar icon.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery97164_activity_title);
        // A saved state wins, and its default is true when the key is missing; a fresh start uses
        // captionsAvailable.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
        photoHelper = PhotoHelper.getInstance(this);
        
        // Listen for wallpaper changes
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. Dropping either call leaks the receiver or
        // makes the unregister call throw IllegalArgumentException.
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
    
        // The start page comes from the "index_position" extra, where -1 means none; it is applied
        // without animation and only when hasStartIndex is set.
        if (hasStartIndex) {
            int index;
            Bundle args = getIntent().getExtras();
            if (args != null) {
                index = args.getInt("index_position", -1);
            } else {
                index = -1;
            }
            
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        
        // Fills contentAdLayout at the content placement; onDelayedAdLoad repeats the same call
        // later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public void onPause() {
        super.onPause();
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
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(wallpaperReceiver);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                break;
            case R.id.captions:
                captionsShown = !captionsShown;
                
                // Handle animating the current fragment
                int position = pager.getCurrentItem();
                // Only the visible page animates the change; the loop below updates the other
                // cached pages instantly.
                updatePhotoFragment(position, captionsShown, true);
                
                // Update all of the other fragments
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Skips positions with no cache entry, or whose weak reference was cleared by
                    // destroyItem or collected. Fragments created later get captionsShown through
                    // getItem.
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentCache.get(i);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != position && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                
                break;
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                // Returns at once rather than breaking, since the shared return true below would
                // give the same result.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag both the left page and the one entering from the right are visible, so
        // both follow captionsShown. For the last page, position + 1 fails the bounds check in
        // updatePhotoFragment.
        updatePhotoFragment(position, captionsShown, false);
        updatePhotoFragment(position + 1, captionsShown, false);
    }
    
    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        // Captions
        updatePhotoFragment(position, captionsShown, false);
    }
    
    private void updatePhotoFragment(int position, boolean captionsVisible, boolean animate) {
        // Out-of-range positions are ignored. instantiateItem returns the adapter's existing
        // fragment for that position or creates one through getItem, and the override also
        // refreshes fragmentCache.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionsVisible, animate);
            }
        }
    }
    
    /**
     * Exports the specified photo to the public pictures directory.
     *
     * @param position      The position of the photo to export.
     * @param wallpaperMode Whether the exported file is named as a wallpaper.
     * @return {@code Uri} to the exported file, or {@code null} if the photo could not be exported.
     */
    @SuppressWarnings("ConstantConditions")
    private Uri exportPhoto(int position, boolean wallpaperMode) {
        // Resolves the asset path, chooses a file name, picks a free name in the public pictures
        // subfolder, then copies the asset there. Null is returned when the path is empty or the
        // copy throws IOException.
        Uri finalUri = null;
        String exportPath = null;
        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName;
                String assetName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so an asset named "sunset.png" gives ".png".
                String fileExt = assetName.substring(assetName.lastIndexOf("."));
                // In wallpaper mode the name is "wallpaper" plus the asset's extension, so
                // "sunset.png" becomes "wallpaper.png" before buildUniqueFileUrl adds a counter if
                // needed.
                if (wallpaperMode) {
                    if (assetName != null && !"".equals(assetName)) {
                        fileName = "wallpaper";
                        fileExt = assetName.substring(assetName.lastIndexOf("."));
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else {
                    if (assetName != null && !"".equals(assetName)) {
                        fileName = assetName;
                    } else {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }
                
                File exportDir;
                // From API 8 the public pictures directory comes from Environment; older builds
                // assemble the same "Pictures" path by hand. Both use the same fixed subfolder
                // name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    exportDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                
                String basePath = exportDir.getAbsolutePath();
                if (basePath != null) {
                    exportPath = buildUniqueFileUrl(basePath, fileName, fileExt);
                }
                
                if (exportPath != null) {
                    finalUri = Uri.parse(exportPath);
                }
                
                File finalFile = null;
                if (finalUri != null) {
                    finalFile = new File(finalUri.getPath());
                }
                
                if (finalFile != null) {
                    AssetFileDescriptor assetDescriptor;
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which reaches the catch below.
                        assetDescriptor = getResources().getAssets().openFd(assetPath);
                        
                        copyAssetToFile(assetDescriptor, finalFile);
                        // Asks the media scanner to index the new file so gallery apps can find
                        // it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, finalUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Deletes the partly written file, so a failed export leaves nothing
                        // behind and the next export can reuse the name.
                        finalFile.delete();
                        return null;
                    }
                }
            }
        }
        
        return finalUri;
    }
    
    private static String buildUniqueFileUrl(String baseUrl, String fileName, String fileExt) {
        int count = 0;
        
        String finalUrl = "file://" + baseUrl;
        String finalFilename = fileName + fileExt;
        
        File finalFile = new File(baseUrl, finalFilename);
        while (finalFile.exists()) {
            count += 1;
            
            finalFilename = fileName + count + fileExt;
            finalFile = new File(baseUrl, finalFilename);
        }
        
        finalUrl += File.separator + finalFilename;
        return finalUrl;
    }
    
    
    /**
     * Finds the media URI for the given file if it is already present. If not, inserts it into the database.
     *
     * @param context The context.
     * @param file    The file to lookup.
     * @return The media {@code Uri}, or {@code null} if the file could not be found or inserted into the database.
     */
    private static Uri findOrInsertMediaUri(final Context context, File file) {
        // Looks up an image row whose DATA column equals the absolute path, then builds a content
        // URI from the first match's _ID, so id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
        // With no match, it inserts a row if the file exists and returns null if it does not. The
        // cursor is closed on both paths.
        Uri contentUri;
        String filePath = file.getAbsolutePath();
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=? ";
        final String[] selectionArgs = { filePath };
        
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            final int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            final int id = cursor.getInt(idIndex);
            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                contentUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                contentUri = null;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return contentUri;
    }
    
    /**
     * Streams the asset into outFile in 8 KB chunks. Errors are logged and rethrown so exportPhoto
     * can delete the file. Streams are closed in finally, and an exception from close replaces any
     * earlier one.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File outFile) throws IOException {
        final int bufferSize = 8192;
        final byte[] buffer = new byte[bufferSize];
        
        InputStream in = null;
        OutputStream out = null;
        
        try {
            in = new BufferedInputStream(assetDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            
            int bytesRead = -1;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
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
     * Checks for permission to write to external storage.
     */
    private void checkStoragePermission() {
        // Request code 2 is shared by both request branches and matched by case 2 in
        // onRequestPermissionsResult. Changing it in one place breaks the callback.
        permissionRequestCode = 2;
        
        // If permission is already granted, the current page goes straight to setAsWallpaper
        // without a callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pager.getCurrentItem());
        } else {
            // The system asks for a rationale after an earlier denial. Only the positive button
            // leads to a request; cancel also reaches the listener but does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97164.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
    }
    
    /**
     * One listener serves both buttons, and the caller tells them apart with the which argument.
     */
    private void showPermissionRationale(String reason, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
            .setMessage(reason)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .create()
            .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Only one permission is requested, so only the first result is checked. An empty
                // array, as happens when the request is cancelled, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Copies the asset into the app's private files directory under a millisecond-timestamp name
     * plus the asset's extension, so a time of 1234 gives "1234.png". The file is then exposed
     * through a provider URI with the authority "<package>.provider" and a read grant. Any
     * exception yields null.
     */
    private Intent createShareIntent(int position) {
        if (canShare) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                String assetExt = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + assetExt;
                
                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(assetPath);
                    // Copies in 1024-byte chunks and stops when read returns 0 or -1.
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while (true) {
                        int bytesRead = inputStream.read(buffer, 0, 1024);
                        if (bytesRead <= 0) {
                            break;
                        }
                        
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    
                    fileOutputStream.close();
                    inputStream.close();
                    
                    Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    return intent;
                } catch (Exception e) {
                    return null;
                } finally {
                    // The streams were already closed on success. These quiet closes cover the
                    // exception path, where the loop may have left them open.
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Wraps the share intent in a chooser titled share_using. It returns null when sharing is off
     * or the copy failed, and both callers check for null before startActivity.
     */
    private Intent createShareChooser(int position) {
        if (canShare) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        
        return null;
    }
    
    /**
     * Builds "Gallery97164/gallery_43/<entry>" from the photo files array, so entry "a.png" at
     * position 0 gives "Gallery97164/gallery_43/a.png". Out-of-range positions and blank entries
     * give "", which callers test to bail out.
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = null;
        String[] files = getResources().getStringArray(R.array.Gallery97164_photo_files);
        if (position >= 0 && position < files.length) {
            if (!"".equals(files[position])) {
                assetPath = "Gallery97164" + "/" + "gallery_43" + "/" + files[position];
            }
        }
        
        return assetPath != null
               ? assetPath 
               : "";
    }
    
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            // From API 9, or when CompatHelper reports support, the chooser-based setAsPicture is
            // used. Otherwise the asset bytes go straight to WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setAsPicture(position);
            } else {
                String assetPath = getPhotoAssetPath(position);
                if (assetPath == "") {
                    return;
                }
                
                try {
                    // Set before the write so the wallpaper-changed broadcast caused by this call
                    // produces the success toast; reset when the write fails.
                    wallpaperPending = true;
                    
                    InputStream inputStream = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
    
                    getActivityTitleForAnalytics();
                    // Logs two events: one labelled with the asset path and one without a label.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperPending = false;
    
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    private void setAsPicture(int position) {
        if (canSetWallpaper) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath == "") {
                return;
            }
            
            // canSetWallpaper is true inside this branch, so the export always uses wallpaper
            // naming, such as "wallpaper.png" or "wallpaper1.png".
            Uri internalUri = exportPhoto(position, canSetWallpaper);
            if (internalUri == null) {
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }
            // A media-store content URI, not a file URI, is handed to the receiving app, which
            // gets read and write grants below.
            Uri publicUri = findOrInsertMediaUri(this, new File(internalUri.getPath()));
            if (publicUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(publicUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // The chooser is started as a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
    
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the chooser, CompatHelper's fallback is preferred.
                    // Failing that, the asset is written directly, as setAsWallpaper does on older
                    // platforms.
                    if (CompatHelper.hasWallpaperFallback()) {
                        CompatHelper.showWallpaperFallback(this);
                    } else {
                        // No app can handle the chooser, so set the wallpaper directly
                        try {
                            try {
                                wallpaperPending = true;
                                
                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                try {
                                    WallpaperManager.getInstance(this).setStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                                
                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                            } catch (IOException ioException) {
                                wallpaperPending = false;
                                
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException npe) {
                            // Ignored
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Created with the instance so it exists before onCreate registers it and until onDestroy
     * unregisters it.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes made outside this activity leave wallpaperPending false and
            // produce no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                
                wallpaperPending = false;
            }
        }
    }
    
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each page position to a weak reference so the cache never keeps a fragment alive.
         * Entries are cleared or replaced but never removed, so get can return a reference whose
         * referent is gone.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();
        
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery97164_photo_files),
                         titles = resources.getStringArray(R.array.Gallery97164_photo_titles),
                         captions = resources.getStringArray(R.array.Gallery97164_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The three arrays are indexed by the same position, so they must stay the
                    // same length and order. Each new fragment starts with the current
                    // captionsShown.
                    return PhotoViewerFragment.newInstance("Gallery97164" + "/" + "gallery_43" + "/" + files[position], titles[position], captions[position], captionsShown, photoHelper);
                }
            }
            
            return null;
        }
    
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the existing fragment or creates one; the old reference is
            // cleared before the fresh one is stored under the same position.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> reference = fragmentCache.get(position);
                if (reference != null) {
                    reference.clear();
                }
            
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            
            return object;
        }
    
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The reference is cleared after the base class removes the fragment, so the caption
            // loop in onOptionsItemSelected skips this position until it is instantiated again.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = fragmentCache.get(position);
            if (reference != null) {
                reference.clear();
            }
        }
        
        @Override
        public int getCount() {
            // The page count is the length of the photo files array, read from resources on every
            // call.
            return getResources().getStringArray(R.array.Gallery97164_photo_files).length;
        }
    }
    
}
