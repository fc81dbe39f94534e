/*
 * Shows a swipeable pager of photos bundled in the app's assets, with each page's title and
 * caption taken by position from parallel string arrays, and lets the user toggle captions, share
 * the current photo, or set it as wallpaper. The adapter builds one PhotoViewerFragment per page
 * and keeps weak references by position, so the caption toggle can reach pages that already exist.
 * Setting a wallpaper runs from a menu item through checkStoragePermission, and possibly
 * onRequestPermissionsResult, into setAsWallpaper. That method either goes through setAsPicture,
 * which exports the asset to the public pictures folder, resolves a MediaStore URI and opens an
 * ATTACH_DATA chooser, or writes the asset straight to WallpaperManager. The
 * wallpaperChangePending flag is shared between those direct writes and the receiver registered in
 * onCreate and unregistered in onDestroy. Sharing copies the asset into private storage and hands
 * out a content URI.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery97189 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate. It reads and clears the activity's
     * pending flag, so the success toast appears once per direct write started here and stays
     * silent for changes made from anywhere else.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps a page position to a weak reference to the fragment last instantiated there. The
         * reference is weak so the state adapter can still release pages, and get() may return
         * null once a fragment is gone. The caption toggle in onOptionsItemSelected walks this
         * map.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After the base class removes the page, clearing its reference keeps the caption loop
            // from updating a fragment that is no longer shown. The map entry itself stays,
            // holding an empty reference.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentWR = fragmentCache.get(position);
            if (fragmentWR != null) {
                fragmentWR.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the file array alone. getItem indexes the title and
            // caption arrays with the same position, so those arrays need at least as many
            // entries.
            Resources res = Gallery97189.this.getResources();
            return res.getStringArray(R.array.Gallery97189_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = Gallery97189.this.getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery97189_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery97189_photo_titles);
                String[] photoDescriptions = res.getStringArray(R.array.Gallery97189_photo_captions);
                if (photoFiles != null && photoTitles != null && photoDescriptions != null) {
                    // The asset path is the fixed folder prefix plus the file entry, e.g. entry
                    // "a.jpg" at position 0 gives "Gallery97189/gallery_68/a.jpg", paired with
                    // title 0 and caption 0. The current captionsVisible is passed in so a newly
                    // created page starts in the same caption state as the rest.
                    String photoFilePath = "Gallery97189/gallery_68/" + photoFiles[position];
                    String photoTitle = photoTitles[position];
                    String photoDescription = photoDescriptions[position];
                    fragment = PhotoViewerFragment.newInstance(photoFilePath, photoTitle, photoDescription,
                        captionsVisible, photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment already attached for this position when there is
            // one, which lets updatePhotoFragment call this to fetch a page. Any older reference
            // for the position is cleared before the new one replaces it.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment)item;
                WeakReference<Fragment> fragmentWR = fragmentCache.get(position);
                if (fragmentWR != null) {
                    fragmentWR.clear();
                }
                fragmentCache.put(position, new WeakReference<Fragment>(frag));
            }
            return item;
        }

    }

    /**
     * Static, so it is shared by every instance of this activity; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
        
    PhotoPagerAdapter photoAdapter;
    PhotoViewPager photoPager;
    int selectedIndex = -1;
    /**
     * Set to 2 in checkStoragePermission and passed to requestPermissions.
     * onRequestPermissionsResult compares against the literal 2, so the two values must change
     * together.
     */
    private int permissionRequestCode;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean restoreSelectedIndex = false;
    /**
     * Gates both the wallpaper menu entries and the wallpaper actions themselves; setAsWallpaper
     * and setAsPicture check it again.
     */
    private boolean canSetWallpaper = false;
    /**
     * Gates the share menu entries and both share builders.
     */
    private boolean canShare = false;
    private boolean captionsEnabledByDefault = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set true just before a direct WallpaperManager write and reset on IOException. The receiver
     * clears it after showing the toast.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Holds the default until onCreate or onRestoreInstanceState overwrites it from the saved
     * "CaptionState" value.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    private PhotoHelper photoHelper = null;

    /** Copies a photo from the assets to the shared pictures folder so that it can be used as wallpaper.
     * @param index to copy
     * @param copyForWallpaper whether the copy is named as a wallpaper
     * @return URI of the copied photo file.
     */
    private Uri exportPhotoToPictures(int index, boolean copyForWallpaper) {
        Uri uri = null;
        File outputFile = null;
        // An empty path means the index was out of range or the array entry was blank, and the
        // method returns null.
        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
            uri = Uri.parse(photoPath);
            if (uri != null) {
                // Make a copy of the photo.
                String fileBase = uri.getLastPathSegment();
                // The extension is taken from the last dot and keeps the dot, e.g. "sunset.png"
                // gives ".png".
                String fileExtension = fileBase.substring(fileBase.lastIndexOf("."));

                // A wallpaper copy keeps the original extension but takes the base name
                // "wallpaper", so "sunset.png" becomes "wallpaper.png". uniqueFileUri then adds a
                // counter if that name is already taken.
                if (copyForWallpaper) {
                    if (fileBase != null && !"".equals(fileBase)) {
                        fileExtension = fileBase.substring(fileBase.lastIndexOf("."));
                        fileBase = "wallpaper";
                    }
                    else {
                        fileBase = "wallpaper";
                        fileExtension = ".jpg";
                    }
                }
                else if (fileBase == null || "".equals(fileBase)) {
                    fileBase = "image";
                    fileExtension = ".jpg";
                }

                File mediaFolder;
                // From Froyo on, the public pictures directory comes from the platform API. Older
                // releases build the same path by hand from the external storage root. Both
                // branches end in the same fixed subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    mediaFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        File.separator + "Himpunan Doa Amalan");
                } else {
                    mediaFolder = new File(
                        Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES +
                        File.separator + "Himpunan Doa Amalan");
                }

                // Creates the folder and any missing parents. If the folder still can't be
                // written, the FileOutputStream in copyStream throws and the catch below handles
                // it.
                if (!mediaFolder.exists())
                    mediaFolder.mkdirs();

                String fileUri = null;
                String mediaFolderPath = mediaFolder.getAbsolutePath();
                if (mediaFolderPath != null)
                    fileUri = uniqueFileUri(mediaFolderPath, fileBase, fileExtension);
                uri = fileUri != null ? Uri.parse(fileUri) : null;
                if (uri != null)
                    outputFile = new File(uri.getPath());
                if (outputFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package. Otherwise it throws an IOException, which falls into this
                        // catch.
                        copyStream(this.getResources().getAssets().openFd(photoPath), outputFile);
                        // Asks the media scanner to index the new file so it shows up in the
                        // MediaStore and gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // The partial copy is deleted and null is returned, so setAsPicture stops
                        // before opening any chooser.
                        outputFile.delete();
                        return null;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and builds its
     * content URI from the _ID, e.g. id 42 gives EXTERNAL_CONTENT_URI followed by "/42". If the
     * scanner has not indexed the file yet but the file exists, it inserts a row holding only the
     * path and returns that row's URI. If the file is missing, it returns null. The cursor is
     * closed on every branch that received one.
     */
    private static Uri findMediaUri(Context context, File imageFile) {
        final String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
            new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
        else if (imageFile.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Tries baseName plus extension first, then appends a counter starting at 1, e.g.
     * "wallpaper.jpg", "wallpaper1.jpg", "wallpaper2.jpg", and keeps the first name with no
     * existing file. It only picks the name and creates nothing.
     */
    private static String uniqueFileUri(String folder, String baseName, String extension) {
        String fileName = baseName + extension;
        File uniqueFile = new File(folder, fileName);
        int i = 0;
        while (uniqueFile.exists()) {
            i++;
            fileName = baseName + i + extension;
            uniqueFile = new File(folder, fileName);
        }
        return "file://" + folder + File.separator + fileName;
    }

    /**
     * Both menu routes to a wallpaper change start here. If the permission is already held, it
     * calls setAsWallpaper for the current page at once. Otherwise the grant comes back through
     * onRequestPermissionsResult, which uses whatever page is current at that moment.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        // We need write access to external storage to be able to set photo as wallpaper.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // One listener serves both dialog buttons. Only the positive button sends the request;
            // cancel just dismisses the dialog, so no wallpaper change follows.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery97189.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                            break;
                        default:
                            break;
                    }
                }
            };
            String rationale = getString(R.string.file_save_permission_request);
            // The platform reports true here after the user has denied the permission once without
            // choosing not to be asked again.
            if (shouldShowRationale) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                showPermissionRationale(rationale, onClickListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestCode);
            }
        } else {
            // Permission has already been granted
            setAsWallpaper(photoPager.getCurrentItem());
        }
    }

    /**
     * Positions outside 0 to count-1 are ignored, e.g. position+1 while on the last page during
     * onPageScrolled. A null result leaves the caption state unchanged for that page.
     */
    private void updatePhotoFragment(int pos, boolean showCaptions, boolean animate) {
        if (pos >= 0 && pos < photoAdapter.getCount()) {
            // Causes adapter to create fragment.
            PhotoViewerFragment frag = (PhotoViewerFragment)photoAdapter.instantiateItem(photoPager, pos);
            if (frag != null)
                frag.setCaptionVisible(showCaptions, animate);
        }
    }

    /**
     * Copies the asset in 8 KiB chunks until read returns -1. Both streams are closed in the
     * finally block, input first. An IOException raised while closing is logged and rethrown to
     * the caller.
     */
    private static void copyStream(AssetFileDescriptor assetFd, File outputFile) throws IOException {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            final int BUFF_SIZE = 8*1024;
            byte[] buff = new byte[BUFF_SIZE];
            int count;
            bis = new BufferedInputStream(assetFd.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(outputFile));
            while ((count = bis.read(buff, 0, BUFF_SIZE)) != -1)
                bos.write(buff, 0, count);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
        finally {
            try {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * The two buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .create()
            .show();
    }

    /**
     * Copies the asset into the app's private files folder under a name made from the current time
     * in milliseconds plus the asset's extension, e.g. "1234567890123.png". It then gets a content
     * URI for that file from FileProviderWrapper with authority packageName + ".provider" and
     * grants read access to the receiving app. Any exception yields null, so no chooser is shown.
     */
    private Intent buildShareIntent(int index) {
        Intent intent = null;
        if (canShare) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                // Keeps the dot, so "Gallery97189/gallery_68/a.jpg" gives ".jpg".
                String ext = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + ext;
                File file = new File(getFilesDir(), fileName);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = getAssets().open(photoPath);
                    byte[] buff = new byte[1024];
                    fos = new FileOutputStream(file);
                    int count;
                    while ((count = is.read(buff, 0, buff.length)) > 0)
                        fos.write(buff, 0, count);
                    // The streams are closed explicitly before the URI is built, so the file is
                    // complete when shared. The closeQuietly calls in the finally block cover the
                    // failure path.
                    fos.close();
                    is.close();
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                catch (Exception e) {
                    intent = null;
                }
                finally {
                    PhotoHelper.closeQuietly(is);
                    PhotoHelper.closeQuietly(fos);
                }
            }
            else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Wraps the share intent in a system chooser. It returns null when sharing is off or the
     * intent could not be built, and both callers check for null before startActivity.
     */
    private Intent createShareChooser(int index) {
        Intent chooser = null;
        if (canShare) {
            Intent intent = buildShareIntent(index);
            chooser = intent != null ? Intent.createChooser(intent, getString(R.string.share_using)) : null;
        }
        return chooser;
    }

    /**
     * Returns "" for an index outside the file array or a blank entry; every caller tests for that
     * empty result before using the path.
     */
    private String getPhotoPath(int index) {
        String photoPath = "";
        String[] photos = getResources().getStringArray(R.array.Gallery97189_photo_files);
        if (index >= 0 && index < photos.length && !"".equals(photos[index]))
            photoPath = "Gallery97189/gallery_68/" + photos[index];
        return photoPath;
    }

    /**
     * From Gingerbread on, or when CompatHelper.isSetAsSupported() is true, the photo goes through
     * the system "set as" chooser; otherwise the asset stream is written straight to the
     * wallpaper.
     */
    private void setAsWallpaper(int index) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                CompatHelper.isSetAsSupported()) {
                setAsPicture(index);
            }
            else {
                String photoPath = getPhotoPath(index);
                if (photoPath != "") {
                    try {
                        // The flag is raised before setStream, so the broadcast that the wallpaper
                        // change sends finds it set and shows the success toast.
                        wallpaperChangePending = true;
                        InputStream is = getResources().getAssets().open(photoPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery97189.this);
                        try {
                            wallpaperManager.setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException ioe) {
                        // On failure the flag is dropped so a later change made elsewhere does not
                        // trigger the success toast.
                        wallpaperChangePending = false;
                        Toast.makeText(Gallery97189.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void setAsPicture(int index) {
        if (canSetWallpaper) {
            String photoPath = getPhotoPath(index);
            if (photoPath != "") {
                // canSetWallpaper is true inside this guard, so the export is always named as a
                // wallpaper copy.
                Uri uri = exportPhotoToPictures(index, canSetWallpaper);
                if (uri == null) {
                    return;
                }
                // The exported file's path is turned into a MediaStore content URI, which is what
                // the ATTACH_DATA intent and its URI permission flags carry.
                uri = findMediaUri(this, new File(uri.getPath()));
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen set-as handler start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException anfe) {
                        // With no handler for the chooser, CompatHelper's fallback screen is used
                        // when it reports one. Otherwise the asset is written straight to
                        // WallpaperManager as in setAsWallpaper.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        }
                        else {
                            try {
                                if (photoPath != "") {
                                    try {
                                        wallpaperChangePending = true;
                                        InputStream is = getResources().getAssets().open(photoPath);
                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery97189.this);
                                        try {
                                            wallpaperManager.setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioe) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(Gallery97189.this, R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException npe) {}
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the page on the left and position+1 is the page coming into
        // view, so both show the current caption state before they settle.
        updatePhotoFragment(position, captionsVisible, false);
        updatePhotoFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's activeView before the newly selected page is synced with the caption
        // state.
        photoPager.activeView = null;
        updatePhotoFragment(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts; any other style passes
        // through unchanged.
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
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
        // The group id matches onCreateContextMenu, which adds wallpaper under group 1 and share
        // under group 3. Group 2 is consumed without action, and other groups go to the
        // superclass.
        int position = photoPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper)
                        checkStoragePermission();
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent chooser = createShareChooser(position);
                        if (chooser != null)
                            startActivity(chooser);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97189_activity_title);
        // On recreation the caption state comes from "CaptionState", defaulting to true if the key
        // is absent; a fresh launch uses captionsEnabledByDefault. It is set before setAdapter so
        // the first pages getItem creates start in the right state.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) :
            captionsEnabledByDefault;
        photoHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy; that call throws if the receiver
        // was never registered.
        registerReceiver(wallpaperChangedReceiver, intentFilter);
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages, e.g. 32 px at density 2.0.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        photoPager.setPageMargin(pageMargin);
        photoPager.setAdapter(photoAdapter);
        photoPager.setOnPageChangeListener(this);
        if (restoreSelectedIndex) {
            Bundle extras = getIntent().getExtras();
            // A missing extra or -1 leaves the pager on the first page; otherwise it jumps there
            // without animation.
            int pos = extras != null ? extras.getInt("index_position", -1) : -1;
            if (pos != -1)
                photoPager.setCurrentItem(pos, false);
        }
        // The ad container comes from the layout set in setContentView; onDelayedAdLoad loads into
        // the same container again.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (canShare)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items for features that are off are removed from the inflated menu. The share item
            // is added in code with the R.id.share id so onOptionsItemSelected can match it.
            if (!captionsEnabledByDefault)
                menu.removeItem(R.id.captions);
            if (!canSetWallpaper)
                menu.removeItem(R.id.set_as_wallpaper);
        }
        if (canShare) {
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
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
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared state, animates the change on the visible page, then walks the
                // weak cache to update other live pages without animation. Pages created later
                // read the new state in getItem, and cleared or missing references are skipped.
                captionsVisible = !captionsVisible;
                // Get the selected tab.
                int selectedPos = photoPager.getCurrentItem();
                // Update fragment for selected tab with new captions state.
                updatePhotoFragment(selectedPos, captionsVisible, true);
                // Update the other cached fragments with the new captions state.
                for (int i = 0; i < photoAdapter.getCount(); ++i) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentWR = photoAdapter.fragmentCache.get(i);
                    if (fragmentWR != null)
                        fragment = fragmentWR.get();
                    PhotoViewerFragment frag = (PhotoViewerFragment)fragment;
                    if (i != selectedPos && frag != null) {
                        frag.setCaptionVisible(captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                // The item exists only when canSetWallpaper is true, and setAsWallpaper checks
                // that flag again.
                checkStoragePermission();
                break;
            case R.id.share:
                Intent shareChooser = createShareChooser(photoPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2 is the value that checkStoragePermission stores in permissionRequestCode. A denial
        // does nothing further; any other request code goes to the superclass.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int position = photoPager.getCurrentItem();
                setAsWallpaper(position);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored before super so fragments restored by the superclass can pick up the right
        // caption state.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "CaptionState", the key read back in onCreate and onRestoreInstanceState.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsVisible);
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
        // The layout supplies the pager (R.id.pager) and the ad container (R.id.contentAdLayout)
        // that onCreate looks up by id.
        setContentView(R.layout.photo_main);
    }
}
