/*
 * Shows a fixed list of bundled asset photos in a swipeable pager, with one fragment per entry of
 * a string-array resource, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. getPhotoPath and the adapter both read the same resource arrays and build asset paths
 * under one fixed prefix. A wallpaper request goes from a menu through ensureStoragePermission, or
 * through onRequestPermissionsResult after a grant, into setWallpaper. setWallpaper either copies
 * the asset into public Pictures and offers an attach-data chooser, or streams it straight into
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy confirms a
 * change only while wallpaperPending is set, and caption visibility survives recreation under the
 * "CaptionState" key.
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
import android.util.DisplayMetrics;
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
 * Implements the page-change listener so that onCreate can register the activity itself on the
 * pager.
 */
public class Gallery97155 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * One helper shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    int initialIndex = -1;
    /**
     * Only when this is true does onCreate jump to the page given by the "index_position" intent
     * extra.
     */
    private boolean useIndexExtra = false;
    /**
     * Gates the wallpaper menu items and is checked again inside setWallpaper and setPictureAs, so
     * a call made while it is false does nothing.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share menu entries and both share-intent builders, which return null while it is
     * false.
     */
    private boolean shareEnabled = false;
    /**
     * When false, the captions toggle is removed from the options menu, and on a fresh start it is
     * also the initial caption state.
     */
    private boolean captionsEnabled = false;
    /**
     * Registered for the wallpaper-changed broadcast in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery97155.WallpaperChangedReceiver();
    /** Set while this activity applies a wallpaper, so the change broadcast shows a confirmation. */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility, read by getItem for new pages and pushed to existing pages on
     * toggle and on page changes.
     */
    private boolean captionsShown;
    private PhotoHelper photoHelper;
    Gallery97155.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 before a rationale dialog, and must equal the literal 2 used in the direct request
     * and in onRequestPermissionsResult.
     */
    private int storagePermissionRequestCode;

    private Uri copyPhotoToPictures(int photoIndex, boolean asWallpaper) {
        String photoPath = this.getPhotoPath(photoIndex);
        Uri photoUri = null;
        File photoFile = null;
        // An empty path means the index is out of range or the array entry is blank, so nothing is
        // copied and null is returned.
        if(photoPath != "") {
            photoUri = Uri.parse(photoPath);
            if(photoUri != null) {
                String name = photoUri.getLastPathSegment();
                // The suffix keeps its dot, for example ".jpg" from "rose.jpg".
                String suffix = name.substring(name.lastIndexOf("."));
                String fileName;
                if(asWallpaper) {
                    if(name != null && !"".equals(name)) {
                        fileName = "wallpaper";
                        suffix = name.substring(name.lastIndexOf("."));
                    } else {
                        fileName = "wallpaper";
                        suffix = ".jpg";
                    }
                } else if(name != null && !"".equals(name)) {
                    fileName = name;
                } else {
                    fileName = "image";
                    suffix = ".jpg";
                }

                File appPhotosDirectory;
                // From API 8 the public Pictures directory comes from the platform, and older
                // releases build the same location from the external storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appPhotosDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    appPhotosDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // Creates the folder on first use so that the unique-name check and the copy both
                // have a parent directory.
                if(!appPhotosDirectory.exists()) {
                    appPhotosDirectory.mkdirs();
                }

                String dirPath = appPhotosDirectory.getAbsolutePath();
                if(dirPath != null) {
                    dirPath = uniqueFileUri(dirPath, fileName, suffix);
                }

                if(dirPath != null) {
                    photoUri = Uri.parse(dirPath);
                    if(photoUri != null) {
                        photoFile = new File(photoUri.getPath());
                    }
                } else {
                    photoUri = null;
                }

                if(photoFile != null) {
                    AssetFileDescriptor afd = null;
                    Resources res = this.getResources();

                    try {
                        // openFd throws for assets that are stored compressed, and that
                        // IOException is handled by the catch below like any other copy failure.
                        afd = res.getAssets().openFd(photoPath);
                        copyStream(afd, photoFile);
                        // Asks the media scanner to index the new file so that it can show up in
                        // MediaStore, where findOrInsertMediaUri looks for it.
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", photoUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes any partly written file and returns null, so setPictureAs skips
                        // the chooser.
                        photoFile.delete();
                        photoUri = null;
                    }
                }
            }
        }
        return photoUri;
    }

    /**
     * Turns a file into a MediaStore content Uri by looking up its row by the "_data" path. If no
     * row is found and the file exists, it inserts a new row. The scan broadcast is asynchronous,
     * so the row may not exist yet when this runs. It returns null when there is neither a row nor
     * a file.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = null;
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{path}, null);
        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // The row id becomes the last path segment, so id 42 gives the images content Uri
            // followed by "/42".
            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if(file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            photoUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if(cursor != null) {
            cursor.close();
        }

        return photoUri;
    }

    private static String uniqueFileUri(String basePath, String fileName, String extension) {
        String name = fileName + extension;
        File file = new File(basePath, name);

        // The counter starts at 0 but is incremented before use, so the first alternative name
        // carries 1, and the plain name is tried first.
        for(int counter = 0; file.exists(); file = new File(basePath, name)) {
            ++counter;
            name = fileName + counter + extension;
        }

        return "file://" + basePath + File.separator + name;
    }

    /**
     * Checks the external-storage write permission and proceeds to setWallpaper for the current
     * page when it is already granted. Otherwise it requests the permission, after a rationale
     * dialog when the platform asks for one, and the wallpaper step then continues from
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        this.storagePermissionRequestCode = 2;
        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // This branch runs only when the permission is missing.
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel shares this listener and requests nothing.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97155.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storagePermissionRequestCode);
                        }
                    }
                };
                this.showPermissionRationale(this.getString(net.mivorio.dev24266.app205691.R.string.file_save_permission_request), listener);
            } else {
                // Request code 2 here matches the code that onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setWallpaper(this.pager.getCurrentItem());
        }

    }

    private void updateFragment(int pos, boolean showCaptions, boolean animate) {
        if(pos >= 0 && pos < this.pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, pos);
            if(frag != null) {
                frag.setCaptionVisible(showCaptions, animate);
            }
        }

    }

    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File photoFile) throws IOException {
        BufferedInputStream input = null;
        BufferedOutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(assetFileDescriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(photoFile));

            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }

        }

    }

    /**
     * Both buttons use the same listener, which tells them apart by the button id it receives.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Builds a SEND intent for the photo at photoIndex by copying the asset into the app's private
     * files directory under a millisecond-timestamp name, such as the current time in milliseconds
     * followed by ".png". The file is then exposed through a FileProvider Uri whose authority is
     * the package name plus ".provider". It returns null if sharing is off, the index has no
     * photo, or any step throws.
     */
    private Intent createShareIntent(int photoIndex) {
        if(this.shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String photoPath = this.getPhotoPath(photoIndex);
            if(photoPath != "") {
                String suffix = photoPath.substring(photoPath.lastIndexOf("."));
                String name = System.currentTimeMillis() + suffix;
                File file = new File(this.getFilesDir(), name);

                InputStream input = null;
                FileOutputStream fos = null;
                try {
                    input = this.getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    fos = new FileOutputStream(file);

                    int n;
                    // Copies in 1 KB chunks and stops when read returns 0 or -1.
                    while ((n = input.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, n);
                    }

                    // The streams are closed before the Uri is built so the copied bytes are
                    // flushed, and the finally block closes them again quietly.
                    fos.close();
                    input.close();
                    Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);
                    // Lets the chosen app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    return intent;
                } catch (Exception e) {
                    // No share intent when the photo cannot be copied.
                } finally {
                    PhotoHelper.closeQuietly(input);
                    PhotoHelper.closeQuietly(fos);
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled from resources, and passes on null when no intent
     * could be built.
     */
    private Intent createShareChooser(int photoIndex) {
        if(this.shareEnabled) {
            Intent intent = this.createShareIntent(photoIndex);
            if(intent != null) {
                return Intent.createChooser(intent, this.getString(net.mivorio.dev24266.app205691.R.string.share_using));
            }
        }

        return null;
    }

    /**
     * Maps a page index to its asset path. For example, index 0 with the entry "a.jpg" gives
     * "Gallery97155/gallery_34/a.jpg", and a negative index, an index past the end or a blank
     * entry gives "". The array is read again on every call.
     */
    private String getPhotoPath(int index) {
        Resources res = this.getResources();
        String[] photoFiles = res.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97155_photo_files);
        return index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])?"Gallery97155/gallery_34/" + photoFiles[index]:"";
    }

    /**
     * From API 9, or when CompatHelper reports set-as support, it delegates to setPictureAs.
     * Otherwise it streams the asset directly into WallpaperManager. On an IOException it shows a
     * failure toast and clears the pending flag.
     */
    private void setWallpaper(int index) {
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                this.setPictureAs(index);
                return;
            }

            String photoPath = this.getPhotoPath(index);
            if(photoPath != "") {
                try {
                    // The flag is set before the stream is written so that the resulting
                    // wallpaper-changed broadcast triggers the success toast.
                    this.wallpaperPending = true;
                    InputStream is = this.getResources().getAssets().open(photoPath);
                    WallpaperManager wm = WallpaperManager.getInstance(this);
                    try {
                        wm.setStream(is);
                    } finally {
                        is.close();
                    }
                    this.getActivityTitleForAnalytics();
                    // Logs two events, one labelled with the asset path and one without a label.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    return;
                } catch (IOException e) {
                    this.wallpaperPending = false;
                    Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

    }

    /**
     * Copies the photo into Pictures, converts the file to a MediaStore Uri, and offers an
     * attach-data chooser so another app can apply it. If no activity can handle the chooser, it
     * falls back to CompatHelper's screen when one exists, and otherwise to setting the wallpaper
     * directly.
     */
    private void setPictureAs(int index) {
        if(this.wallpaperEnabled) {
            String photoPath = this.getPhotoPath(index);
            if(photoPath != "") {
                // wallpaperEnabled is true inside this branch, so the copy is always saved under
                // the "wallpaper" base name.
                Uri photoUri = this.copyPhotoToPictures(index, this.wallpaperEnabled);
                // Handlers receive a content Uri rather than the file Uri, and a null from either
                // step skips the chooser entirely.
                photoUri = photoUri != null ? findOrInsertMediaUri(this, new File(photoUri.getPath())) : null;
                if(photoUri != null) {
                    Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                    attachIntent.setDataAndType(photoUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // Grants both read and write URI permission to the chosen handler.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(attachIntent, this.getString(net.mivorio.dev24266.app205691.R.string.set_as_chooser_title));
                    // Starts the chooser in a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        this.startActivity(chooserIntent);
                    } catch (ActivityNotFoundException notFound) {
                        if(CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if(photoPath != "") {
                                    try {
                                        // Same direct WallpaperManager path as in setWallpaper,
                                        // reached only when the chooser has no handler and no
                                        // compat fallback exists.
                                        this.wallpaperPending = true;
                                        InputStream is = this.getResources().getAssets().open(photoPath);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        try {
                                            wm.setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        this.getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                                // Ignored.
                            }
                        }
                    }
                }
            }

        }
    }

    /** Page selected. */
    @Override
    public void onPageSelected(int position) {
        // Reapplies captionsShown to the newly selected page without animation.
        this.pager.activeView = null;
        this.updateFragment(position, this.captionsShown, false);
    }

    /** Page scrolled. */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Refreshes both pages that can be visible during a drag. updateFragment ignores the
        // out-of-range neighbour, so with 5 pages and position 4 the call for 5 does nothing.
        this.updateFragment(position, this.captionsShown, false);
        this.updateFragment(position + 1, this.captionsShown, false);
    }

    /** Scroll state changed. */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(net.mivorio.dev24266.app205691.R.string.Gallery97155_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Replaces the two unpinned detail styles with their pinned counterparts and passes every
     * other style id through unchanged.
     */
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if(detailOverridesResId == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(detailOverridesResId == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.activity_000_classes);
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
     * Group 1 is the wallpaper entry and group 3 is share, matching onCreateContextMenu, while
     * group 2 is consumed with no action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = this.pager.getCurrentItem();
        if(currentPosition != -1) {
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
                        Intent chooser = this.createShareChooser(currentPosition);
                        if(chooser != null) {
                            this.startActivity(chooser);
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

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(net.mivorio.dev24266.app205691.R.string.Gallery97155_activity_title);
        // A restored bundle wins and defaults to true when the key is absent, and otherwise
        // captionsEnabled decides.
        this.captionsShown = savedInstanceState != null?savedInstanceState.getBoolean("CaptionState", true):this.captionsEnabled;
        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new Gallery97155.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(net.mivorio.dev24266.app205691.R.id.pager);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // The margin is 16 dp. At density 2.0 that is 32 px.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, metrics);
        this.pager.setPageMargin(pageMargin);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.useIndexExtra) {
            Bundle extras = this.getIntent().getExtras();
            // A missing bundle or extra gives -1, which leaves the pager on its first page.
            int index = extras != null?extras.getInt("index_position", -1):-1;
            if(index != -1) {
                // Jumps to the page without a scroll animation.
                this.pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)this.findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Builds the long-press menu, adding wallpaper in group 1 and share in group 3 only when each
     * feature is enabled.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(net.mivorio.dev24266.app205691.R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_share);
        }

    }

    /**
     * Inflates the menu resource, removes the captions and wallpaper items whose features are off,
     * and adds the share item in code with its icon, always shown as an action.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(net.mivorio.dev24266.app205691.R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(net.mivorio.dev24266.app205691.R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(net.mivorio.dev24266.app205691.R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            // The share item is added in code rather than in the menu resource, so it exists only
            // when sharing is enabled.
            MenuItem shareItem = menu.add(0, net.mivorio.dev24266.app205691.R.id.share, 0, net.mivorio.dev24266.app205691.R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev24266.app205691.R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Must stay paired with the registration in onCreate, since unregistering a receiver that
        // was never registered throws.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case net.mivorio.dev24266.app205691.R.id.captions:
                // The current page's caption changes with animation, and the other pages held in
                // the cache change without it. Pages created later pick up captionsShown in
                // getItem.
                this.captionsShown = !this.captionsShown;
                int currentPosition = this.pager.getCurrentItem();
                this.updateFragment(currentPosition, this.captionsShown, true);

                for(int i = 0; i < this.pagerAdapter.getCount(); ++i) {
                    Fragment cached = null;
                    // The int index is autoboxed to the same Integer key that instantiateItem
                    // stores.
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentCache.get(i);
                    if(reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment)cached;
                    if(i != currentPosition && frag != null) {
                        frag.setCaptionVisible(this.captionsShown, false);
                    }
                }

                return true;
            case net.mivorio.dev24266.app205691.R.id.share:
                Intent shareChooser = this.createShareChooser(this.pager.getCurrentItem());
                if(shareChooser != null) {
                    this.startActivity(shareChooser);
                }
                return true;
            case net.mivorio.dev24266.app205691.R.id.set_as_wallpaper:
                // The toolbar item skips the wallpaperEnabled check made by the context menu. It
                // is removed from the menu when the feature is off, and setWallpaper checks the
                // flag again anyway.
                this.ensureStoragePermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 2) {
            // Only an actual grant continues to setWallpaper for the current page, and a denial or
            // an empty result does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setWallpaper(this.pager.getCurrentItem());
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restores the caption state before the base class restores the views.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", this.captionsShown);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout must supply the pager and contentAdLayout ids that onCreate casts.
        this.setContentView(net.mivorio.dev24266.app205691.R.layout.photo_main);
    }

    /**
     * A state-saving pager adapter whose page count is the length of the photo-files array. It
     * keeps weak references to the fragments it has instantiated, keyed by position, so the
     * caption toggle can reach pages that are already built.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return Gallery97155.this.getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97155_photo_files).length;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The cleared reference stays in the map, so later lookups of that position give null
            // from get.
            WeakReference wr = this.fragmentCache.get(Integer.valueOf(position));
            if(wr != null) {
                wr.clear();
            }

        }

        /**
         * Builds page position from the three parallel arrays at the same index, so the titles and
         * captions arrays must be at least as long as the files array. It returns null if the
         * resources or any of the arrays are unavailable.
         */
        public Fragment getItem(int position) {
            Resources res = Gallery97155.this.getResources();
            if(res != null) {
                String[] photoFiles = res.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97155_photo_files);
                String[] photoTitles = res.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97155_photo_titles);
                String[] photoCaptions = res.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97155_photo_captions);
                if(photoFiles != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance("Gallery97155/gallery_34/" + photoFiles[position], photoTitles[position], photoCaptions[position], Gallery97155.this.captionsShown, Gallery97155.this.photoHelper);
                }
            }

            return null;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // The base class either returns an existing fragment or creates one through getItem,
            // and either result replaces the cached reference for that position.
            Object obj = super.instantiateItem(container, position);
            if(obj != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment)obj;
                WeakReference wr = this.fragmentCache.get(Integer.valueOf(position));
                if(wr != null) {
                    wr.clear();
                }

                this.fragmentCache.put(Integer.valueOf(position), new WeakReference(frag));
            }

            return obj;
        }
    }

    /**
     * Shows the success toast only when this activity set wallpaperPending, then clears the flag,
     * so wallpaper changes made by other apps show nothing.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if(Gallery97155.this.wallpaperPending) {
                Toast.makeText(context, net.mivorio.dev24266.app205691.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery97155.this.wallpaperPending = false;
            }

        }
    }
}
