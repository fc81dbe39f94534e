/*
 * Shows a swipeable pager of photos bundled as app assets and listed by a string-array resource,
 * with captions that can be toggled, and menu actions to share a photo or set it as wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per position and keeps weak references by
 * position, so the caption toggle can reach live fragments; captionsShown is the shared caption
 * state, saved under "CaptionState" across recreation. A wallpaper request runs
 * checkPermissionThenApply, then applyWallpaper (directly or after onRequestPermissionsResult).
 * That either opens a "set picture as" chooser through setPictureAs or streams the asset into
 * WallpaperManager, and wallpaperPending with WallpaperSetReceiver shows the success toast.
 * Sharing copies the asset into internal storage and sends a provider Uri.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo detail activity that also listens to its own pager's page changes, so caption visibility
 * follows the visible pages.
 */
public class Gallery97178 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate; its fragments map is also read by the caption toggle in
     * onOptionsItemSelected.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * Gates reading the "index_position" extra in onCreate; it is false as declared and no code in
     * this class assigns it.
     */
    private boolean useIndexExtra = false;
    /**
     * Gates the wallpaper menu entries and every wallpaper path; applyWallpaper and setPictureAs
     * both check it again before acting.
     */
    private boolean canSetWallpaper = false;
    /**
     * Gates the share menu entries; createShareIntent and createShareChooser return null while it
     * is false.
     */
    private boolean canShare = false;
    /**
     * Initial caption state when there is no saved state, and whether the captions options item is
     * kept.
     */
    private boolean captionsEnabled = false;
    /**
     * Static, so one helper is shared by every instance; used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before this activity hands a stream to WallpaperManager and cleared on failure
     * or when the change broadcast arrives. The toast therefore appears only for wallpaper changes
     * started here, and only once.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility applied to pages; starts from captionsEnabled and is then
     * overridden by saved state, defaulting to true if the key is missing.
     */
    private boolean captionsShown;
    /**
     * Obtained in onCreate and passed into every fragment built by the adapter's getItem.
     */
    private PhotoHelper photoHelper = null;
    // Save As
    private Uri exportPhoto(int position, boolean wallpaper) {
        Uri imageUri = null;

        // getPhotoPath returns "" for an out-of-range position or a blank array entry; that is the
        // value tested below.
        String photoPath = getPhotoPath(position);

        if (photoPath != "") {
            Uri uri = Uri.parse(photoPath);
            if (uri != null) {
                // For an asset path "Gallery97178/gallery_57/sunset.jpg" this gives fileName
                // "sunset.jpg" and fileExt ".jpg".
                String fileName = uri.getLastPathSegment();
                String fileExt = fileName.substring(fileName.lastIndexOf("."));

                /// for wallpaper
                if (wallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {// for image
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File picturesFolder;
                // From API 8 the public Pictures directory comes from the platform; older builds
                // compose the same "Pictures" path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
                } else {
                    picturesFolder = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                // The folder must exist before uniqueFileUri probes it and before FileOutputStream
                // creates the file.
                if (!picturesFolder.exists()) {
                    picturesFolder.mkdirs();
                }
                String picsDirectoryPath = picturesFolder.getAbsolutePath();
                String newFileUri = null;
                if (picsDirectoryPath != null) {
                    newFileUri = uniqueFileUri(picsDirectoryPath, fileName, fileExt);
                }

                if (newFileUri != null) {
                    imageUri = Uri.parse(newFileUri);
                    File file = null;
                    if (imageUri != null) {
                        file = new File(imageUri.getPath());
                    }

                    if (file != null) {
                        try {
                            // openFd only works for assets stored uncompressed in the package;
                            // otherwise it throws an IOException, which reaches the catch below.
                            AssetFileDescriptor imageAsset = getResources().getAssets().openFd(photoPath);
                            copyAsset(imageAsset, file);
                            // The scan broadcast makes the new file appear in the device's media
                            // store and gallery apps.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    imageUri);
                            sendBroadcast(intent);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // Removes the partly written file so a failed copy leaves nothing
                            // behind under the unique name.
                            file.delete();
                        }
                    }
                }
            }
        }
        return imageUri;
    }

    /**
     * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns
     * its content Uri. If no row exists and the file is on disk, it inserts one; if the file is
     * missing, it returns null. The cursor is closed in finally on every return path.
     */
    private static Uri findOrInsertMediaUri(Context context, File fileExported) {
        String imagePath = fileExported .getAbsolutePath();
        // find out if we already have it
        String selection = MediaStore.Images.Media.DATA + "=? ";
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, selection, new String[] { imagePath }, null);
        try {
        if(cursor != null && cursor.moveToFirst()) {
            // For row id 42 this yields the external images content Uri with "/42" appended.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (fileExported.exists()){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imagePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the first free name by counting up from no suffix, appending the number straight onto
     * the base name. With "wallpaper" and ".jpg", where wallpaper.jpg and wallpaper1.jpg exist,
     * copyNumber ends at 2 and the result names wallpaper2.jpg.
     */
    private static String uniqueFileUri(String dirPath, String fileName, String fileExt) {
        int copyNumber = 0;
        String imageFileName = fileName + fileExt;
        // Append a counter to the file name until no such file exists.
        File file = new File(dirPath, imageFileName);
        while (file.exists()) {
            copyNumber++;
            imageFileName = fileName + copyNumber +  fileExt;
            file = new File(dirPath, imageFileName);
        }
        return "file://" + dirPath + File.separator + imageFileName;
    }

    /**
     * The export in setPictureAs writes to public storage, so WRITE_EXTERNAL_STORAGE is checked
     * first. When it is granted, applyWallpaper runs at once on the current page. Otherwise the
     * permission is requested, after an explanation dialog if the system asks for one, and
     * onRequestPermissionsResult calls applyWallpaper when the user grants it.
     */
    private void checkPermissionThenApply() {
        // Must equal the case 2 in onRequestPermissionsResult; the request in the else branch
        // passes the same value as a literal.
        final int requestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive (OK) button goes on to the request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Cancel falls through with no request, so no wallpaper is applied and
                            // nothing else happens.
                            ActivityCompat.requestPermissions(Gallery97178.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                        }
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
        else {
            // Uses the page showing now, not a position saved when the menu was opened.
            applyWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The same listener serves both buttons, which is why callers check the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create().show();
    }


    /**
     * Copies the asset at position into the app's private files directory under a name built from
     * the current millisecond time plus the asset's extension. It wraps that file in a content Uri
     * from the package's ".provider" authority and returns an ACTION_SEND intent with read
     * permission granted. It returns null when sharing is off, the path is empty, or any step
     * throws.
     */
    private Intent createShareIntent(int position) {
        if (canShare) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File fileAttachment = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fileOut = null;
                try {
                    // Copies in 1024-byte chunks; read returns -1 at end of stream, and any
                    // non-positive count ends the loop.
                    byte[] buffer = new byte[1024];
                    inputStream = getAssets().open(photoPath);
                    fileOut = new FileOutputStream(fileAttachment);
                    while(true) {
                        int bytesRead = inputStream.read(buffer, 0, 1024);
                        if (bytesRead > 0) {
                            fileOut.write(buffer, 0, bytesRead);
                        } else {
                            break;
                        }
                    }
                    // Streams are closed before the Uri is made so the file is complete; the
                    // finally block covers the exception paths.
                    fileOut.close();
                    inputStream.close();

                    Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider",
                            fileAttachment);
                    // The receiving app can read the content Uri only through this grant.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, shareUri);
                    return share;
                } catch (Exception ex) {
                    return null;
                } finally {
                    PhotoHelper.closeQuietly(fileOut);
                    PhotoHelper.closeQuietly(inputStream);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a system chooser titled share_using; a null from createShareIntent
     * passes through, and callers then skip startActivity.
     */
    private Intent createShareChooser(int position) {
        if (canShare) {
            Intent share = createShareIntent(position);
            if (share != null) {
                return Intent.createChooser(share,
                        getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Copies all bytes from the asset descriptor into dest through 8192-byte buffered streams. Any
     * IOException is printed and rethrown, so exportPhoto's catch can delete the partial file.
     * Closing bos in finally is what flushes its buffer to disk.
     */
    private static void copyAsset(AssetFileDescriptor srcFd,
                                  File dest) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            byte[] buffer = new byte[8192];
            bis = new BufferedInputStream(srcFd.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(dest));
            int count;
            // Read srcFd and write it to the dest file.
            while ((count = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Reads the file-name array on every call and prefixes the asset folder, e.g. entry "a.jpg" at
     * position 0 gives "Gallery97178/gallery_57/a.jpg". Out-of-range positions and blank entries
     * give "", the sentinel every caller tests.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery97178_photo_files);
        if (position >= 0 && position < photoFiles.length
                && !"".equals(photoFiles[position])) {
            return "Gallery97178/gallery_57/" + photoFiles[position];
        } else {
            return "";
        }    }

    /**
     * Inner, non-static receiver so it can read and clear the activity's wallpaperPending.
     * Wallpaper changes not started here find the flag false and are ignored.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * On Gingerbread and later, or when CompatHelper reports "set as" support, this defers to
     * setPictureAs and its chooser. Otherwise it streams the asset straight into WallpaperManager,
     * raising wallpaperPending first so the resulting broadcast shows the success toast.
     */
    private void applyWallpaper(int position) {
        if (canSetWallpaper) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
                    || CompatHelper.isSetAsSupported()) {
                setPictureAs(position);
            } else {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    try {
                        // Raised before setStream because the change broadcast can arrive as soon
                        // as the wallpaper is replaced.
                        wallpaperPending = true;
                        AssetManager assetManager =
                                getResources().getAssets();
                        InputStream inputStream = assetManager.open(photoPath);
                        try {
                            WallpaperManager wallpaperManager =
                                    WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        // Two events are logged, one labelled with the asset path and one with no
                        // label.
                        AnalyticsTracker.trackEvent("Photo",
                                "Set as wallpaper",
                                photoPath);
                        AnalyticsTracker.trackEvent("Photo",
                                "Set as wallpaper",
                                null);

                    } catch (IOException ex) {
                        // Cleared so a later wallpaper change made elsewhere does not show the
                        // success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void setPictureAs(int position) {
        // Exports the photo to public storage and offers it to a "set picture as" chooser;
        // falls back to setting the wallpaper directly when no activity handles it.
        if (canSetWallpaper) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                // canSetWallpaper is true inside this branch, so the export is always named
                // "wallpaper" plus the original extension.
                Uri imageUri = exportPhoto(position, canSetWallpaper);
                File exportedFile = new File(imageUri.getPath());
                Uri picUri = findOrInsertMediaUri(this, exportedFile);
                if (picUri != null) {
                    final Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                    String mimeType = "image/*";
                    setAs.setDataAndType(picUri, mimeType);
                    // The type is also passed as a "mimeType" extra alongside setDataAndType.
                    setAs.putExtra("mimeType", mimeType);
                    // Lets the chosen app read and write the content Uri it receives.
                    setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    setAs.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooser = Intent.createChooser(setAs,
                            getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser start as its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo",
                            "Set picture as",
                            photoPath);
                    AnalyticsTracker.trackEvent("Photo",
                            "Set picture as",
                            null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException anf) {
                        // When no activity handles ACTION_ATTACH_DATA, CompatHelper may offer its
                        // own fallback; otherwise the same direct WallpaperManager path as
                        // applyWallpaper runs.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else { // set the wallpaper directly
                            try {
                                if (photoPath != "") {
                                    // Raised before setStream for the same reason as in
                                    // applyWallpaper.
                                    wallpaperPending = true;
                                    AssetManager assetManager =
                                            getResources().getAssets();
                                    InputStream inputStream = assetManager.open(photoPath);
                                    try {
                                        WallpaperManager manager =
                                                WallpaperManager.getInstance(this);

                                        manager.setStream(inputStream);
                                    } finally {
                                        inputStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo",
                                            "Set as wallpaper",
                                            photoPath);
                                    AnalyticsTracker.trackEvent("Photo",
                                            "Set as wallpaper",
                                            null);
                                }
                            } catch (IOException ex) {
                                // Cleared so the receiver does not report success for a later
                                // change made elsewhere.
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException e) {
                            }
                        }
                    } // end catch
                }
            }
        }
    }

    // ViewPager page change callbacks
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag both the page at position and its right neighbour can be visible, so both
        // get the current caption state; position + 1 past the last page is dropped by the bounds
        // check.
        updatePhotoFragment(position, captionsShown, false);
        updatePhotoFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;

        // A settled page gets the caption state without animation.
        updatePhotoFragment(position, captionsShown, false);
    }

    /**
     * instantiateItem from FragmentStatePagerAdapter returns the fragment it already holds for the
     * position or builds one through getItem. Going through the override also refreshes the weak
     * reference in the fragments map. Out-of-range positions are ignored.
     */
    private void updatePhotoFragment(int position, boolean visible,
                                     boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount())
        {
            PhotoViewerFragment photoViewer =
                    (PhotoViewerFragment)this.pagerAdapter.instantiateItem(pager, position);

            if (photoViewer != null) {
                photoViewer.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Inner, non-static so getItem can use the activity's resources, captionsShown and
     * photoHelper. The fragments map holds weak references by position so the caption toggle can
     * reach live fragments without keeping destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public int getCount() {
            // The page count is the length of the file array; getItem indexes the title and
            // caption arrays with the same position, so they must be at least as long.
            return getResources().getStringArray(
                    R.array.Gallery97178_photo_files).length;
        }

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(
                        R.array.Gallery97178_photo_files);
                String[] photoTitles = resources.getStringArray(
                    R.array.Gallery97178_photo_titles);
                String[] photoCaptions = resources.getStringArray(
                    R.array.Gallery97178_photo_captions);
                if (photoFiles != null
                        && photoTitles != null
                        && photoCaptions != null) {
                    // The fragment is built with the caption state at creation time, so later
                    // toggles reach it only through setCaptionVisible.
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery97178/gallery_57/" + photoFiles[position],
                            photoTitles[position],
                            photoCaptions[position],
                            captionsShown,
                            photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The reference is cleared, but the map entry stays; its get() then returns null,
            // which the caption loop treats as no live fragment.
            WeakReference<Fragment> weakReference = fragments.get(position);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoViewerFragment photoFragment = (PhotoViewerFragment)super.instantiateItem(container, position);
            if (photoFragment != null) {
                // Any earlier reference for this position is cleared before being replaced, so the
                // map tracks only the latest fragment.
                WeakReference<Fragment> weakReference = fragments.get(position);
                if (weakReference != null) {
                    weakReference.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return photoFragment;
        }


    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
         // Also used as the toolbar title in onCreate.
         return getString(R.string.Gallery97178_activity_title);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97178_activity_title);

        captionsShown = captionsEnabled;

        if (savedInstanceState != null) {
            // A missing key defaults to true, not to captionsEnabled.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager)findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages, e.g. 32 px at a display density of
        // 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(pagerAdapter);
        // The activity itself receives page events and keeps captions in step through
        // updatePhotoFragment.
        pager.setOnPageChangeListener(this);

        // The "index_position" extra selects the starting page, and -1 means none.
        if (useIndexExtra) {
            int startIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }

            if (startIndex != -1) {
                // false jumps straight to the start page without a scroll animation.
                pager.setCurrentItem(startIndex, false);
            }
        }
        // Content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The same content ad is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The action applies to the page showing now; the position != -1 test guards the switch.
        int position = pager.getCurrentItem();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // set as wallpaper
                    if (canSetWallpaper) {
                        checkPermissionThenApply();
                    }
                    return true;

                // Group 2 is consumed with no action.
                case 2:
                    return true;
                case 3: // share
                    if (canShare) {
                        Intent chooser = createShareChooser(position);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    return true;
            }
        }

        // Items from other groups are left to the superclass.
        return super.onContextItemSelected(item);
    }

    // Photo Options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items from the inflated menu are removed for features that are off, and share is added
        // here with R.id.share so onOptionsItemSelected's case matches it.
        MenuInflater menuInflater = getMenuInflater();
         menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (canShare) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, 0,
                    R.string.options_menu_share);
            if (item != null) {
                // Share is always shown in the action bar with its icon rather than in the
                // overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The current page is updated with animate true and skipped in the loop, so it is not
            // updated twice. Pages without a live fragment pick the state up in getItem.
            case R.id.captions:
                // The new value also feeds getItem, so pages built later start with it.
                captionsShown = !captionsShown;
                int currentPosition = pager.getCurrentItem();
                updatePhotoFragment(currentPosition, captionsShown, true);

                for (int position = 0; position < this.pagerAdapter.getCount(); position++)
                {
                    WeakReference<Fragment> fragmentRef =
                            this.pagerAdapter.fragments.get(position);
                    PhotoViewerFragment photoViewer =
                            (PhotoViewerFragment)((fragmentRef != null) ?
                                    fragmentRef.get() : null);

                    if (position != currentPosition) {
                        if (photoViewer != null) {
                            photoViewer.setCaptionVisible(captionsShown, false);
                        }
                    }
                }
                return true;

            case R.id.share:
                // No canShare check is needed here because createShareChooser returns null when
                // sharing is off.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;

            case R.id.set_as_wallpaper:
                // applyWallpaper checks canSetWallpaper again once permission is settled.
                checkPermissionThenApply();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }


    @Override
    protected int getDetailOverridesResId() {
        int id = super.getDetailOverridesResId();
        if (id ==
                R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id =
                    R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }

        return id;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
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
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current caption state so onCreate and onRestoreInstanceState can restore it
        // after recreation.
        super.onSaveInstanceState(outState);

        if (outState != null) {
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
        setContentView(R.layout.photo_main);
    }
}
