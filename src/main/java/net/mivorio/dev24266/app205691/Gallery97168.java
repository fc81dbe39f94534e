/*
 * Shows bundled asset photos in a swipeable pager, with each photo's title and caption taken from
 * parallel string arrays, and lets the user set a photo as wallpaper or share it.
 * PhotoPagerAdapter builds one PhotoViewerFragment per entry of the photo file array and keeps
 * weak references to live fragments, so a caption toggle can reach pages that are already built. A
 * wallpaper request goes through requestStoragePermission and then setWallpaper. setWallpaper
 * either hands off to setPictureAs (export to public Pictures, MediaStore lookup, ATTACH_DATA
 * chooser) or streams the asset straight into WallpaperManager. wallpaperSetPending is shared by
 * those paths and WallpaperChangeReceiver, which shows a success toast when the system reports the
 * change. Sharing copies the asset into private storage and sends it as a FileProvider URI, and
 * caption visibility survives recreation under the "CaptionState" bundle key.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery97168 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    int startIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of page 0.
     */
    private boolean useExtraIndex = false;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Built through the byte constructor. It is registered in onCreate and unregistered in
     * onDestroy, so it only lives while the activity exists.
     */
    final private BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver((byte) 0);
    /**
     * Set just before a direct WallpaperManager.setStream call. It is cleared on IOException or by
     * the receiver once the change broadcast arrives, so the success toast appears only for
     * changes this screen started.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Current caption visibility handed to each newly built fragment. onCreate or
     * onRestoreInstanceState overwrites it before any page is created.
     */
    private boolean captionsShown = captionsEnabled;
    private PhotoHelper photoHelper = null;
    /**
     * Set to 2 by requestStoragePermission, the same code that onRequestPermissionsResult checks
     * for.
     */
    private int storagePermissionRequestCode;

    /**
     * Copies the photo at pos into a public Pictures subfolder and asks the media scanner to index
     * it. Returns the destination URI, or null when pos maps to no asset or the copy fails.
     */
    private Uri exportPhoto(int pos, boolean isWallpaper) {
        Uri destUri = null;
        String path = getPhotoAssetPath(pos);

        if (path != "") {
            Uri assetUri = Uri.parse(path);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // Takes everything from the last dot on, so "a.b.png" gives ".png".
                String ext = fileName.substring(fileName.lastIndexOf("."));

                // In wallpaper mode the file is always named "wallpaper" and keeps the asset's
                // extension, so repeated exports become wallpaper, wallpaper1 and so on.
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        ext = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    }

                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }
                File storageDir;
                // From FROYO on, the platform's public Pictures directory is used. Older builds
                // compose the same location from the storage root by hand. Both point at one fixed
                // subfolder, which mkdirs creates on first use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
                } else {
                    storageDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                if (!storageDir.exists()) {
                    // Create the app's directory in the Pictures folder
                    storageDir.mkdirs();
                }
                String destPath = storageDir.getAbsolutePath();
                if (destPath != null) {
                    destPath = buildUniqueFileUri(destPath, fileName, ext);
                }
                if (destPath != null) {
                    destUri = Uri.parse(destPath);

                }

                File destFile = null;
                if (destUri != null) {
                    destFile = new File(destUri.getPath());
                }

                // Copy the selected photo to the public pictures folder
                if (destFile != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the package, or it
                        // throws IOException, which lands in the catch below and yields null.
                        copyAssetToFile(
                                getResources().getAssets().openFd(path),
                                destFile);

                        // The scan broadcast lets the media provider index the new file.
                        // getMediaStoreUri looks for that row afterwards.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return destUri;
            }
        }
        return null;
    }

    /**
     * Finds the image row whose DATA column equals the file's absolute path and builds a content
     * URI from its _ID, for example id 42 gives EXTERNAL_CONTENT_URI/42. If the scanner has not
     * indexed the file yet but it exists, a row holding only DATA is inserted and the insert's URI
     * is returned. Otherwise the result is null. The cursor is closed on both branches.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri mediaStoreUri = null;
        String path = file.getAbsolutePath();
        Cursor imageCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { path },
                null);

        if (imageCursor != null && imageCursor.moveToFirst()) {
            int imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            mediaStoreUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);

                mediaStoreUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        if (imageCursor != null) {
            imageCursor.close();
        }
        return mediaStoreUri;
    }

    private static String buildUniqueFileUri(String storageDir, String fileName, String ext) {
        String name = fileName + ext;
        File dest = new File(storageDir, name);
        int ix = 0;
        while (dest.exists()) {
            ix++;
            name = fileName + ix + ext;
            dest = new File(storageDir, name);
        }
        return "file://" + storageDir + File.separator + name;
    }

    /**
     * State pager adapter, so off-screen fragments can be torn down and rebuilt from saved state.
     * It also records which fragment instance currently backs each position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to a weak reference, so the map never keeps a destroyed fragment
         * alive. onOptionsItemSelected walks it to update captions on pages other than the current
         * one.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap<>();
        }

        /**
         * Uses the same asset folder prefix as getPhotoAssetPath. The titles and captions arrays
         * are indexed in parallel with files, so each needs at least getCount entries or indexing
         * throws. Returns null if resources or an array are missing.
         */
        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment photoViewerFragment = null;
            Resources res = getResources();

            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery97168_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery97168_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery97168_photo_captions);

                if (files != null && titles != null && captions != null) {
                    String path = "Gallery97168/gallery_47/" + files[position];
                    photoViewerFragment = PhotoViewerFragment.newInstance(path, titles[position], captions[position], captionsShown, photoHelper);
                }
            }
            return photoViewerFragment;
        }

        @Override
        public int getCount() {
            // The page count always follows the length of the files array, so adding a photo means
            // adding a matching title and caption as well.
            return getResources().getStringArray(R.array.Gallery97168_photo_files).length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position, or creates
            // one through getItem. refreshFragment relies on this to get the live fragment without
            // building a duplicate.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> refFrag = fragmentCache.get(position);
                if (refFrag != null) {
                    refFrag.clear();
                }
                // Any earlier reference is cleared first, so the map holds at most one entry per
                // position, pointing at the current instance.
                fragmentCache.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The key stays in the map, but its reference now yields null, and the caption loop
            // skips such entries.
            WeakReference<Fragment> refFrag = fragmentCache.get(position);
            if (refFrag != null) {
                refFrag.clear();
            }
        }
    }

    /**
     * If write permission is already granted, the wallpaper flow runs at once on the current page.
     * Otherwise a rationale dialog is shown when the platform asks for one, or the permission is
     * requested directly. Both requests use code 2, and the result comes back in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(Gallery97168.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery97168.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel uses the same listener and does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97168.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97168.this.storagePermissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Gallery97168.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            setWallpaper(Gallery97168.this.pager.getCurrentItem());
        }
    }

    /**
     * Out-of-range positions are ignored, so callers may pass position+1 on the last page.
     * completeRefresh is passed through to the fragment to choose between a full and a light
     * update.
     */
    private void refreshFragment(int position, boolean showCaptions, boolean completeRefresh) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(showCaptions, completeRefresh);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks. On any failure both streams are closed and
     * the error is rethrown, so the caller only sees success or an exception.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        try {
            int nbrBytes;
            final byte[] buffer = new byte[8192];
            inStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            while ((nbrBytes = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, nbrBytes);
            }
        } catch (Throwable th) {
            if (th instanceof IOException) {
                th.printStackTrace();
            }
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ioex2) {
                ioex2.printStackTrace();
                throw ioex2;
            }
            throw th;
        }
        try {
            inStream.close();
            outStream.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
            throw ioex;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * The asset is copied into the app's private files directory under the current time in
     * milliseconds plus the asset's extension, for example "<millis>.jpg". It is then exposed
     * through the FileProvider authority "<package>.provider". The read grant flag gives the
     * receiving app read access to that URI. Any failure yields null.
     */
    private Intent buildShareIntent(int currentIndex) {
        Intent shareIntent = null;
        if (shareEnabled) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String photoPath = getPhotoAssetPath(currentIndex);
            if (photoPath != "") {
                String newFile;
                Uri contentUri;
                // The extension is kept so the receiving app can infer the image type from the
                // copied file's name.
                String fileExt = photoPath.substring(photoPath.lastIndexOf("."));
                newFile = System.currentTimeMillis() + fileExt;

                File privateTempFile = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    // The copy goes into the app's private files directory. It is reachable by
                    // other apps only through the FileProvider URI built below.
                    privateTempFile = new File(getFilesDir(), newFile);
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    int readBytes; // for writing
                    outputStream = new FileOutputStream(privateTempFile);
                    // Reads in 1 KB chunks until read returns -1. A zero-length read would also
                    // end the loop.
                    while ((readBytes = inputStream.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, readBytes);
                    }
                    outputStream.close();
                    inputStream.close();
                    // The authority is the package name plus ".provider", so a FileProvider with
                    // exactly that authority must be declared for the app, or the lookup throws
                    // and null is returned.
                    contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", privateTempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", contentUri);
                    shareIntent = intent;
                } catch (Exception e) {
                    shareIntent = null;
                } finally {
                    // Closing again here releases the streams when an exception skipped the
                    // explicit close calls above.
                    PhotoHelper.closeQuietly(outputStream);
                    PhotoHelper.closeQuietly(inputStream);
                }
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using. It yields null when
     * sharing is off or the copy failed, and both callers check for that before starting it.
     */
    private Intent createShareChooser(int currentIndex) {
        Intent chooser = null;
        if (shareEnabled) {
            Intent share = buildShareIntent(currentIndex);
            if (share != null) {
                chooser = Intent.createChooser(share, getString(R.string.share_using));
            }
        }
        return chooser;
    }

    /**
     * Returns "" for a negative index, for one past the end (position 5 with 5 files), or for an
     * empty entry. Every caller tests for that value before opening the asset.
     */
    private String getPhotoAssetPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery97168_photo_files);
        String path;
        if (position < 0 || position >= files.length || "".equals(files[position])) {
            path = "";
        } else {
            path = "Gallery97168/gallery_47/" + files[position];
        }
        return path;
    }

    /**
     * On GINGERBREAD and later, or when CompatHelper reports set-as support, the work goes to
     * setPictureAs and the user picks the target app. Only otherwise is the asset written straight
     * to WallpaperManager.
     */
    private void setWallpaper(int currentIndex) {
        if (!wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
            setPictureAs(currentIndex);
            return;
        }
        String path = getPhotoAssetPath(currentIndex);
        if (path != "") {
            InputStream ins = null;
            try {
                // Raised before setStream, so the change broadcast that follows finds it set and
                // shows the success toast.
                this.wallpaperSetPending = true;
                ins = getResources().getAssets().open(path);
                WallpaperManager.getInstance(Gallery97168.this).setStream(ins);
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
            } catch (IOException e) {
                this.wallpaperSetPending = false;
                Toast.makeText(Gallery97168.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            } finally {
                PhotoHelper.closeQuietly(ins);
            }
        }
    }

    /**
     * Exports the photo as "wallpaper.<ext>", resolves its MediaStore URI and offers an
     * ACTION_ATTACH_DATA chooser with read and write grants. When no activity can
     * handle it, a CompatHelper fallback is used, or failing that the wallpaper is set directly.
     */
    private void setPictureAs(int currentIndex) {
        if (!wallpaperEnabled) {
            return;
        }
        String path = getPhotoAssetPath(currentIndex);
        if (path != "") {
            // wallpaperEnabled is true here because of the early return above, so exportPhoto uses
            // the "wallpaper" file name.
            Uri attachmentUri = exportPhoto(currentIndex, wallpaperEnabled);
            if (attachmentUri == null) {
                Toast.makeText(Gallery97168.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }
            // Set-as handlers get a MediaStore content URI instead of the raw file URI that
            // exportPhoto returns.
            Uri mediaUri = getMediaStoreUri(this, new File(attachmentUri.getPath()));
            if (mediaUri != null) {
                Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                setAsIntent.setDataAndType(mediaUri, "image/*");
                setAsIntent.putExtra("mimeType", "image/*");
                setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                // The chooser is launched as a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
                AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    // Reached when no activity accepts the chooser. The CompatHelper fallback is
                    // preferred, and only without it is the asset streamed directly.
                    if (CompatHelper.hasWallpaperFallback()) {
                        CompatHelper.showWallpaperFallback(this);
                    } else {
                        // No "set as" handler: set the wallpaper directly
                        InputStream ins = null;
                        try {
                            try {
                                this.wallpaperSetPending = true;
                                ins = getResources().getAssets().open(path);
                                WallpaperManager.getInstance(Gallery97168.this).setStream(ins);
                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                            } catch (IOException ioe) {
                                this.wallpaperSetPending = false;
                                Toast.makeText(Gallery97168.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } finally {
                                PhotoHelper.closeQuietly(ins);
                            }
                        } catch (NullPointerException npe) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Refreshes pages position and position+1 without a full refresh.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a swipe is under way, position is the page on the left and position+1 the one
        // coming into view, so both get a light caption refresh.
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    public void onPageSelected(int position) {
        // The pager's active view is reset before the newly selected page is refreshed.
        this.pager.activeView = null;
        refreshFragment(position, captionsShown, false);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97168_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps each unpinned detail style to its pinned counterpart, so this screen always uses a
     * pinned toolbar style. Any other style id passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed
     * without any action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentIndex = pager.getCurrentItem();
        // With no current page, the selection goes to the superclass.
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    requestStoragePermission();
                }
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent chooser = createShareChooser(currentIndex);
                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The receiver is registered and the adapter attached before the optional jump to the extra
     * index, so setCurrentItem has pages to move to.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97168_activity_title);
        if (savedInstanceState != null) {
            // A bundle without the key falls back to showing captions.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabled;
        }
        photoHelper = PhotoHelper.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(this.wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The unit is TypedValue.COMPLEX_UNIT_DIP, so pages are 16dp apart.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useExtraIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                // Passing false jumps straight to the page without a scroll animation.
                this.pager.setCurrentItem(index, false);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Items are added only for enabled features, using the group ids that onContextItemSelected
     * switches on.
     */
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
     * The inflated menu holds the caption and wallpaper items, which are removed when their
     * feature is off. The share item is added only when sharing is on.
     */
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
            // The share item is added in code rather than inflated, and it is always shown as a
            // toolbar action.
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * The captions item flips captionsShown and gives the current page a full refresh. Every other
     * cached fragment that is still alive gets a light refresh. With page 3 showing and 2, 3 and 4
     * cached, page 3 refreshes fully and pages 2 and 4 lightly.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                requestStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.captions:
                captionsShown = !captionsShown;
                int current = pager.getCurrentItem();
                refreshFragment(current, captionsShown, true);
                for (int ix = 0; ix < pagerAdapter.getCount(); ix++) {
                    Fragment cached = null;
                    WeakReference<Fragment> refFrag = pagerAdapter.fragmentCache.get(ix);
                    if (refFrag != null) {
                        cached = refFrag.get();
                    }
                    PhotoViewerFragment frag = (PhotoViewerFragment) cached;
                    if (!(ix == current || frag == null)) {
                        frag.setCaptionVisible(captionsShown, false);
                    }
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
     * Only request code 2 is handled here. Any other code goes to the superclass. A grant restarts
     * the wallpaper flow on the page shown now.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pager.getCurrentItem());
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The caption state is read before the superclass restores fragments, so pages rebuilt
        // during the restore see the saved value.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Stores the caption flag that onCreate and onRestoreInstanceState read back.
            savedInstanceState.putBoolean("CaptionState", captionsShown);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Inner receiver that reads and clears the activity's wallpaperSetPending flag. The byte
     * constructor only delegates to the private no-argument one.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        WallpaperChangeReceiver(byte b) {
            this();
        }

        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes made outside this screen leave the flag false and show no toast.
            // Clearing the flag limits the toast to once per request.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
