/*
 * Shows a swipeable gallery of photos bundled as app assets, with one PhotoViewerFragment per page
 * built from three parallel string-array resources holding file names, titles and captions. A
 * single captionsShown flag is saved and restored through the instance-state Bundle, and it is
 * pushed into live page fragments on scroll, on page selection and when the captions menu item is
 * toggled. Sharing copies the current asset into app-private storage and hands it out through a
 * file-provider URI. Set-as-wallpaper first checks the write-storage permission, then either
 * exports the asset to public Pictures storage and opens an attach-data chooser, or streams it
 * straight into WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy
 * turns a pending direct wallpaper write into a success toast.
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
import android.support.v4.view.ViewPager;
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

public class Gallery97184 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Seeds captionsShown when there is no saved state, and decides in onCreateOptionsMenu whether
     * the captions toggle item is kept in the menu.
     */
    private boolean captionsDefault = false;
    /**
     * Bundle key for captionsShown; a Bundle without this key reads back as true, not as
     * captionsDefault.
     */
    private static final String CAPTIONS_STATE = "CaptionState";
    /**
     * Static, so one helper is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * Gates reading the "index_position" extra in onCreate; while false the pager opens on its
     * first page.
     */
    private boolean hasIndexExtra = false;
    /**
     * Gates the wallpaper menu item, the wallpaper context item and both wallpaper helpers.
     */
    private boolean canSetWallpaper = false;
    /**
     * Gates the share menu item, the share context item and both share-intent builders.
     */
    private boolean canShare = false;
    /**
     * Read later by the rationale dialog's listener, so it must be set before the dialog is shown;
     * its value 2 matches the case handled in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver
     * after it shows the toast, so only wallpaper changes this activity started produce a success
     * message.
     */
    private boolean wallpaperSetPending = false;
    private boolean captionsShown = captionsDefault;
    /**
     * Handed to every fragment that getItem creates.
     */
    private PhotoHelper photoHelper = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97184_activity_title);

        if (savedInstanceState != null) {
            // A recreated activity keeps the caption state the user last chose; the same key is
            // read again in onRestoreInstanceState, so both paths agree.
            captionsShown = savedInstanceState.getBoolean(CAPTIONS_STATE, true);
        } else {
            captionsShown = captionsDefault;
        }

        // Obtained before the adapter is attached, so every fragment that getItem builds receives
        // it.
        photoHelper = PhotoHelper.getInstance(this);

        // Register to receive the ACTION_WALLPAPER_CHANGED intent to handle "set wallpaper" notifications
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = ((PhotoViewPager) findViewById(R.id.pager));

        // Converts 16dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 px.
        int pageMarginPx = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        getResources().getDisplayMetrics());
        pager.setPageMargin(pageMarginPx);

        pager.setAdapter(pagerAdapter);

        // Routes scroll and selection events to this activity so captions can be kept in step with
        // captionsShown.
        pager.setOnPageChangeListener(this);

        if (hasIndexExtra) {
            Bundle extras = getIntent().getExtras();
            // -1 means "no index"; a missing extra and absent extras both leave it at -1, so the
            // pager stays on its first page.
            int index = -1;

            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(index, false);
            }
        }

        // Set up ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call into the same
        // layout.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; the receiver must be unregistered
        // exactly once, or Android reports a leaked receiver.
        unregisterReceiver(wallpaperReceiver);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stored so onCreate and onRestoreInstanceState can rebuild the caption state after
            // recreation.
            outState.putBoolean(CAPTIONS_STATE, captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs before super so captionsShown is already current when restored views and
            // fragments come back.
            captionsShown = savedInstanceState.getBoolean(CAPTIONS_STATE, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Applies the shared caption flag to the page at position and the one after it, without
     * animation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsShown, false);
        // While dragging, the page to the right of position is partly visible, so it is updated
        // too; past the last page the bounds check in updateFragmentCaptions makes this a no-op.
        updateFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;

        // The newly selected page takes the current caption state without animation.
        updateFragmentCaptions(position, captionsShown, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The captions toggle appears only when captions are on by default, and the wallpaper
            // item only when wallpaper setting is enabled.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Share is added in code rather than from the menu resource, as an action that always
        // shows in the toolbar with a share icon.
        if (canShare) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag first, so the fragment update below and any fragment
                // created later by getItem both use the new value.
                captionsShown = !captionsShown;

                int position = pager.getCurrentItem();

                // Only the visible page animates its caption change; every other page is switched
                // instantly.
                updateFragmentCaptions(position, captionsShown, true);

                // Walks every position but touches only fragments that still exist in the
                // weak-reference map; calling instantiateItem here would create fragments for
                // every page.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Only update fragments that already exist
                    Fragment existing = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(i);
                    if (reference != null) {
                        existing = reference.get();
                    }
                    // existing is null when the page was never created, was destroyed, or its
                    // fragment was garbage-collected, so those positions are skipped.
                    PhotoViewerFragment fragment = (PhotoViewerFragment) existing;

                    if (i != position && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }

                return true;
            case R.id.share:
                // createShareChooser returns null when sharing is disabled or the asset copy
                // fails, and in that case nothing is launched.
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            case R.id.set_as_wallpaper:
                // Wallpaper setting goes through the permission check first, because the export
                // path writes to shared external storage.
                checkStoragePermissionAndSet();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            // The group id carries the action (1 for wallpaper, 3 for share), and
            // onContextItemSelected switches on it; every item id is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        // A position of -1 marks the item as unsupported, so it falls through to super.
        boolean supported = position != -1;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        checkStoragePermissionAndSet();
                    }
                    break;
                // Group 2 is accepted and consumed without doing anything.
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Any other group id is passed to the superclass.
                    supported = false;
                    break;
            }
        }

        if (supported) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 matches the request made in checkStoragePermissionAndSet; on a grant, the
            // wallpaper flow resumes for whichever page is current when the result arrives.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }

            default:
                // Request codes other than 2 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail-overrides style for its pinned counterpart (with or without a
        // background image); any other style id is returned unchanged.
        int retVal = super.getDetailOverridesResId();
        if (retVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            retVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (retVal == R.style.DetailOverrides_UnpinnedNoImage) {
            retVal = R.style.DetailOverrides_PinnedNoImage;
        }
        return retVal;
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
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Out-of-range positions, such as -1 or one past the last page, are ignored. instantiateItem
     * returns the existing fragment for the position or builds one through getItem, and in both
     * cases records it in the adapter's weak-reference map.
     */
    private void updateFragmentCaptions(int position, boolean showCaption, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

            if (fragment != null) {
                fragment.setCaptionVisible(showCaption, animate);
            }
        }
    }

    /**
     * Three paths lead to setAsWallpaper: if permission is already granted it runs at once; if a
     * rationale is due, a dialog asks first and OK requests permission; otherwise permission is
     * requested directly. Both request paths finish in onRequestPermissionsResult under code 2.
     */
    private void checkStoragePermissionAndSet() {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK requests the permission; Cancel closes the dialog and the
                        // wallpaper is not set.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97184.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The same listener is attached to both buttons, so the listener must check which button was
     * pressed.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies the asset at position into getFilesDir under a name made of the current millisecond
     * count and the asset's extension, then returns an ACTION_SEND intent that streams that file.
     * For example, "a.jpg" copied at millisecond count 12345 becomes "12345.jpg".
     */
    private Intent createShareIntent(int position) {
        Intent retVal = null;

        if (canShare) {
            retVal = new Intent(android.content.Intent.ACTION_SEND);
            retVal.setType("image/*");
            File attachment = null;

            String photoPath = getPhotoPath(position);
            // An empty path, meaning an out-of-range or blank entry, leaves attachment null, so
            // the method returns null.
            if (photoPath != "") {
                attachment = new File(getFilesDir(),
                        System.currentTimeMillis() + photoPath.substring(photoPath.lastIndexOf(".")));

                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);

                    byte[] buffer = new byte[1024];
                    int length;

                    outputStream = new FileOutputStream(attachment);

                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }

                    //Close the streams
                    outputStream.close();
                    inputStream.close();

                    // The file-provider authority is the package name plus ".provider", and the
                    // read grant lets the receiving app open the URI.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", attachment);
                    retVal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    retVal.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    PhotoHelper.closeQuietly(outputStream);
                    PhotoHelper.closeQuietly(inputStream);
                    attachment = null;
                }
            }

            if (attachment == null) {
                retVal = null;
            }
        }

        return retVal;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using, or returns null when there is
     * nothing to share.
     */
    private Intent createShareChooser(int position) {
        Intent retVal = null;

        if (canShare) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                String title = getString(R.string.share_using);
                retVal = Intent.createChooser(shareIntent, title);
            }
        }

        return retVal;
    }

    /**
     * Maps a pager position to an asset path, or returns "" when the position is outside the file
     * array or its entry is blank. For example, position 0 with entry "a.jpg" gives
     * "Gallery97184/gallery_63/a.jpg".
     */
    private String getPhotoPath(int position) {
        String retVal = "";

        Resources resources = getResources();

        String[] photoFiles = resources.getStringArray(R.array.Gallery97184_photo_files);

        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            retVal = "Gallery97184/gallery_63/" + photoFiles[position];
        }

        return retVal;
    }

    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            // On GINGERBREAD and later, or when CompatHelper reports support, the chooser route in
            // setPictureAs is used; otherwise the asset is written straight into WallpaperManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String fullPath = getPhotoPath(position);
                if (fullPath != "") {
                    try {
                        // Marked pending before the write, so the ACTION_WALLPAPER_CHANGED
                        // broadcast that follows triggers the success toast.
                        wallpaperSetPending = true;
                        InputStream is = getResources().getAssets().open(fullPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // The asset stream is closed even if setStream throws.
                            is.close();
                        }

                        getActivityTitleForAnalytics();
                        // Two analytics events are sent, one carrying the asset path and one
                        // without it.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", fullPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        // Clearing the flag keeps a later, unrelated wallpaper change from showing
                        // a success toast.
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the asset to public storage, looks up or creates its MediaStore row, and launches an
     * ACTION_ATTACH_DATA chooser on that content URI so the user can pick which app applies it.
     */
    private void setPictureAs(int position) {
        if (canSetWallpaper) {
            String fullPath = getPhotoPath(position);
            if (fullPath != "") {
                Uri temporaryImageUri = exportPhoto(position, canSetWallpaper);
                // A failed export has already been logged by exportPhoto, so the method stops
                // without telling the user.
                if (temporaryImageUri == null) {
                    return;
                }

                final File file = new File(temporaryImageUri.getPath());
                Uri contentUri = findOrInsertMediaUri(this, file);

                if (contentUri != null) {
                    Intent startSetWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    startSetWallpaperIntent.setDataAndType(contentUri, "image/*");
                    startSetWallpaperIntent.putExtra("mimeType", "image/*");
                    // The receiving app gets both read and write access to the media URI.
                    startSetWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent launchIntent = Intent.createChooser(startSetWallpaperIntent, getString(R.string.set_as_chooser_title));
                    // Starts the chooser as a new task.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", fullPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        // When no activity handles the chooser, CompatHelper's fallback takes
                        // priority over writing the wallpaper directly.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // Nothing handles the chooser; set the wallpaper directly instead.
                            try {
                                if (fullPath != "") {
                                    try {
                                        // Same pending-flag rule as in setAsWallpaper: set before
                                        // the write, cleared on IOException.
                                        wallpaperSetPending = true;
                                        InputStream is = getResources().getAssets().open(fullPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        } finally {
                                            is.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", fullPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e2) {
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

    /**
     * Looks up the image row whose DATA column equals the file's absolute path; the first match
     * gives EXTERNAL_CONTENT_URI with its id appended (id 42 gives ".../42"). With no match, an
     * existing file gets a new row holding only DATA. Returns null when there is no row and no
     * file, or when the query cursor is null and the file is missing.
     */
    private static Uri findOrInsertMediaUri(Context context, File fileToAdd) {
        Uri mediaUri = null;

        String filePath = fileToAdd.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            // The row id is read as an int and then appended to the collection URI as text.
            int id = cursor.getInt(columnIndex);

            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (fileToAdd.exists()) {
            // If we got here, then file exists on SD card but doesn't have a media uri
            // We will update the database to create a new entry with media uri
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.ImageColumns.DATA, filePath);
            // Whatever insert returns, including null, becomes the result.
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        // The cursor is closed on every path that produced one, whether or not a row matched.
        if (cursor != null) {
            cursor.close();
        }

        return mediaUri;
    }

    private Uri exportPhoto(int position, boolean isWallpaper) {
        Uri uri = null;

        File imageFile = null;

        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            uri = Uri.parse(photoPath);
            String photoFileName = "image";
            String photoFileExtension = ".jpg";
            if (uri != null) {
                String lastPath = uri.getLastPathSegment();
                // The extension comes from the asset's last path segment, so
                // "Gallery97184/gallery_63/a.jpg" gives ".jpg".
                photoFileExtension = lastPath.substring(lastPath.lastIndexOf("."));
                if (isWallpaper) {
                    if (lastPath != null && !"".equals(lastPath)) {
                        photoFileExtension = lastPath.substring(lastPath.lastIndexOf("."));
                    }
                    // Wallpaper exports are named "wallpaper" plus the asset's extension, and
                    // uniqueFileUri numbers them when that name is taken.
                    photoFileName = "wallpaper";
                } else {
                    if (lastPath != null && !"".equals(lastPath)) {
                        photoFileName = lastPath;
                    }
                }
            } else {
                return null;
            }

            File photoDirectory;

            // FROYO and later use the public-directory API for Pictures; older builds build the
            // same Pictures path by hand under the external storage root, with the same subfolder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                photoDirectory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
            } else {
                photoDirectory = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
            }
            // The export folder is created on first use.
            if (!photoDirectory.exists())
                photoDirectory.mkdirs();


            String exportPath = photoDirectory.getAbsolutePath();

            String exportFileUri = exportPath;

            if (exportFileUri != null) {
                exportFileUri = uniqueFileUri(exportPath, photoFileName, photoFileExtension);
            }

            if (exportFileUri != null) {
                uri = Uri.parse(exportFileUri);

                if (uri != null) {
                    // imageFile is set only when a URI was built, and the copy below runs only
                    // then.
                    imageFile = new File(uri.getPath());
                }
            } else {
                uri = null;
            }

            if (imageFile != null) {
                try {
                    // openFd only works for assets stored uncompressed in the APK. A compressed
                    // asset throws FileNotFoundException, which the catch below logs, and null is
                    // returned.
                    AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoPath);

                    copyStream(assetFd, imageFile);

                    // The media-scan broadcast gets the new file indexed so the MediaStore lookup
                    // and gallery apps can see it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IO failure turns the result into null, which setPictureAs treats as
                    // "stop".
                    uri = null;
                }
            }
        }

        return uri;
    }

    /**
     * Copies the asset's bytes to dst through 8 KB buffered streams and closes both streams in
     * finally. IOExceptions are printed and rethrown, so callers see every failure.
     */
    private static void copyStream(AssetFileDescriptor afd, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            int len;
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    static private String uniqueFileUri(final String path, final String baseName, final String extension) {
        // Start with baseName+extension; we check for the existence of that file first.
        String fileName = baseName + extension;
        File candidateFile = new File(path, fileName);

        // Iterate until we find an available file number.
        int fileNumber = 0;
        while (candidateFile.exists()) {
            // Bump the file number, and generate the filename for this number, plus suffix.
            fileNumber += 1;
            fileName = baseName + fileNumber + extension;

            // See if we have a free file now.
            candidateFile = new File(path, fileName);
        }

        return "file://" + path + File.separator + fileName;
    }

    /**
     * Registered dynamically for ACTION_WALLPAPER_CHANGED, so it runs on the main thread and can
     * touch the activity's flag and show a toast directly.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a wallpaper change this activity started and marked as pending shows the toast,
            // and it is shown once per pending write.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Pages through the gallery with FragmentStatePagerAdapter, which saves and destroys
     * off-screen fragments. It records each live fragment in a weak-reference map so the captions
     * toggle can reach them without creating new ones.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keyed by position; weak references let destroyed fragments be garbage-collected. Entries
         * are cleared but never removed, so a missing entry or a cleared reference both mean "no
         * live fragment".
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> ref = fragments.get(position);
            // Clears the reference once the pager destroys the page, so caption updates skip it.
            if (ref != null)
                ref.clear();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object result = super.instantiateItem(container, position);

            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;

                WeakReference<Fragment> existingRef = fragments.get(position);
                // A re-created page replaces any older reference held for the same position.
                if (existingRef != null) {
                    existingRef.clear();
                }

                fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return result;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;

            Resources resources = getResources();

            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery97184_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery97184_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery97184_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    result = PhotoViewerFragment.newInstance("Gallery97184/gallery_63/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position], captionsShown, photoHelper);
                }
            }

            return result;
        }

        @Override
        public int getCount() {
            Resources resources = getResources();

            // The page count is the number of file entries, read from resources on each call.
            return resources.getStringArray(R.array.Gallery97184_photo_files).length;
        }
    }
}
