/*
 * Shows a swipeable pager of photos bundled as app assets. The file names, titles and captions
 * come from parallel string-array resources. From the options menu or the context menu the user
 * can toggle captions, share the current photo through a file-provider URI, or set it as
 * wallpaper. The wallpaper path goes through requestStoragePermission and
 * onRequestPermissionsResult to setAsWallpaper. That either exports the asset to public Pictures
 * storage and offers an ACTION_ATTACH_DATA chooser, or streams it straight into WallpaperManager.
 * The captionsVisible flag is saved under "CaptionState" and pushed to live page fragments through
 * the adapter's weak references, while wallpaperPending links direct wallpaper writes to the
 * success toast shown by WallpaperChangedReceiver.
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
 * Listens to its own ViewPager so that caption visibility follows the user while pages scroll and
 * settle.
 */
public class Gallery97180 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared static helper that isParentReachable delegates to.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    int pendingPosition = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra
     * instead of page 0.
     */
    private boolean openAtIndex = false;
    /**
     * Gates every wallpaper entry point: menu items, the context-menu handler, setAsWallpaper and
     * setAsPicture all check it.
     */
    private boolean canSetWallpaper = false;
    /**
     * Gates the share menu items, the share chooser and buildShareIntent.
     */
    private boolean canShare = false;
    private boolean captionsAvailable = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for exactly one
     * create/destroy cycle.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast appears only for changes started here.
     */
    private boolean wallpaperPending = false;
    /**
     * Fields initialise in declaration order, so this copies the already-set captionsAvailable
     * value; onCreate overwrites it from saved state when there is any.
     */
    private boolean captionsVisible = captionsAvailable;
    /**
     * Passed into every PhotoViewerFragment that getItem creates.
     */
    private PhotoHelper photoHelper = null;
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;

    /**
     * Set to 2 before each request; onRequestPermissionsResult handles only case 2 and passes
     * other codes to super.
     */
    private int permissionRequestCode;

    private Uri exportPhoto(int position, boolean isWallpaperRequest) {
        String assetFileName = getPhotoAssetPath(position);
        Uri fileUri = null;
        Uri outputUri = null;
        File outputFile = null;
        do {
            // If there isn't an asset for the requested position, get out now.
            if (assetFileName == "") break;

            // Convert the assets filename to an Android URI. If that fails, get out.
            fileUri = Uri.parse(assetFileName);
            if (fileUri == null) break;

            // Get the filename without directory information.
            String filename = fileUri.getLastPathSegment();
            // The extension is everything from the last dot, so a segment "sunset.png" gives
            // ".png".
            String extension = filename.substring(filename.lastIndexOf("."));
            // Wallpaper exports always use the base name "wallpaper" and keep the asset's
            // extension, giving wallpaper.png, wallpaper1.png and so on; other exports keep the
            // asset's own name, falling back to image.jpg only when the segment is empty.
            if (isWallpaperRequest) {
                if (filename != null && !"".equals(filename)) {
                    extension = filename.substring(filename.lastIndexOf("."));
                    filename = "wallpaper";
                } else {
                    filename = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }
            }

            // Make sure the output directory exists.
            File directory;
            // getExternalStoragePublicDirectory exists from API 8. Older releases build the same
            // Pictures/Himpunan Doa Amalan path by hand under the storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
            } else {
                directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
            }
            // Creates the folder and any missing parents before a unique name is searched for
            // inside it.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Find an unused filename.
            String newFileUri = null;
            String path = directory.getAbsolutePath();
            if (path != null) {
                newFileUri = uniqueFileUri(path, filename, extension);
            }

            // Get a file for the given URI. If that fails, get out...
            if (newFileUri != null) {
                outputUri = Uri.parse(newFileUri);
                if (outputUri != null) {
                    outputFile = new File(outputUri.getPath());
                }
            }
            // Do the copy, then send a broadcast to notify the media store that
            // a new file exists and is ready to be scanned by the Media Scanner.
            if (outputFile != null) {
                try {
                    // openFd works only on assets stored uncompressed; a compressed asset throws
                    // here and lands in the catch, so the method returns null.
                    AssetFileDescriptor asset = getResources().getAssets().openFd(assetFileName);
                    copyAssetToFile(asset, outputFile);
                    // The scan broadcast lets the media provider index the new file; the scan runs
                    // asynchronously.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null result tells setAsPicture to stop without showing anything.
                    outputUri = null;
                }
            }
        } while (false);
        return outputUri;
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * content URI EXTERNAL_CONTENT_URI/<id>, for example .../images/media/42 for id 42. If no row
     * exists yet, for example because the scan has not finished, and the file exists, it inserts a
     * row holding only the path. It returns null when neither applies.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.Images.Media.DATA + "=? ";
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, where,
                new String[] {filePath}, null);
        Uri mediaUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on every path, whether a row was found or an insert was made.
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    private static String uniqueFileUri(String path, String filenamePrefix, String extension) {
        // Find an unused filename.
        String filename = filenamePrefix + extension;
        File testFile = new File(path, filename);
        int i = 0;
        while (testFile.exists()) {
            i++;
            filename = filenamePrefix + i + extension;
            testFile = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

    /**
     * Leads to setAsWallpaper for the current page: directly when storage write is already
     * granted, otherwise after the system grant arrives in onRequestPermissionsResult. When the
     * system says a rationale is due, a dialog is shown first and only its OK button re-issues the
     * request.
     */
    private void requestStoragePermission() {
        permissionRequestCode = 2;
        // Check if we have write permission
        int permission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If we already have permission, just copy the file.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user without blocking; if the user accepts it,
                // request the permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so which button was pressed is
                        // told apart here; cancel falls to default and nothing is requested.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery97180.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Already granted: acts on whatever page is showing at this moment.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Ignores positions outside the adapter range, such as position + 1 on the last page.
     * instantiateItem returns the page's fragment, creating it through getItem if the adapter
     * holds none, and also records it in fragmentRefs.
     */
    private void setFragmentCaptions(int position, boolean show, boolean userInitiated) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(show, userInitiated);
            }
        }
    }

    /**
     * Copies an Android asset file descriptor to a given File.
     * @param src Asset file descriptor to load from
     * @param dst File to save the data to
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
        // Streams the descriptor's bytes into dst in 8 KiB chunks until read returns -1.
        // IOExceptions from copying or closing are logged and rethrown to exportPhoto, which then
        // returns null.
        InputStream  in  = null;
        OutputStream out = null;

        try {
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            in  = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            int read;
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in finally, so the file handle is released even when the
            // copy fails partway.
            try {
                if(in != null) {
                    in.close();
                }
                if(out != null) {
                    out.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds a two-button dialog that hands both buttons to the same listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies the asset into the app's private files directory under a millisecond-timestamp name
     * keeping its extension, for example <millis>.png. It wraps the copy in a content URI from the
     * "<package>.provider" authority and attaches it to an ACTION_SEND intent with read permission
     * granted. Any exception, or a missing asset, yields null.
     */
    private Intent buildShareIntent(int position) {
        Intent shareIntent = null;
        do {
            if (!canShare) break;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");

            // If there isn't an asset for the requested position, get out now.
            String assetFileName = getPhotoAssetPath(position);
            if (assetFileName == "") break;

            // Copy the asset into the app's files directory so it can be shared through the file provider.
            String ext = assetFileName.substring(assetFileName.lastIndexOf("."));
            String fileName = System.currentTimeMillis() + ext;
            File imageFile = new File(this.getFilesDir(), fileName);
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                inputStream = this.getAssets().open(assetFileName);
                byte[] buffer = new byte[1024];
                fos = new FileOutputStream(imageFile);
                int length;
                // The loop stops on the first read that returns 0 or less; the end-of-stream
                // signal is -1.
                while( (length = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    fos.write(buffer, 0, length);
                }
                // Closing before asking for the URI ensures the copied bytes are flushed to disk;
                // the finally block then closes both streams quietly in case an exception skipped
                // this.
                fos.close();
                inputStream.close();
                Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName()
                    + ".provider", imageFile);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent = sendIntent;
            } catch (Exception e) {
                break;
            } finally {
                PhotoHelper.closeQuietly(fos);
                PhotoHelper.closeQuietly(inputStream);
            }
        }
        while (false);

        return shareIntent;
    }

    /**
     * Returns null when sharing is off or the copy failed, so both callers check for null before
     * startActivity.
     */
    private Intent createShareChooser(int position) {
        Intent chooser = null;
        do {
            if (!canShare) break;

            Intent sharingIntent = buildShareIntent(position);
            if (sharingIntent == null) break;

            chooser = Intent.createChooser(
                    sharingIntent, getString(R.string.share_using));
        } while (false);
        return chooser;
    }

    /**
     * Maps a pager position to an asset path, for example entry "a.jpg" gives
     * "Gallery97180/gallery_59/a.jpg". Out-of-range positions and blank entries return the empty
     * literal. Callers test that result with ==, which holds only because they get back this same
     * interned literal, so it must stay a literal.
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = getResources();
        String filenames[] = resources.getStringArray(R.array.Gallery97180_photo_files);
        String assetFileName = "";
        if (position >= 0 && position < filenames.length) {
            String filename = filenames[position];
            if (!"".equals(filename)) {
                assetFileName = "Gallery97180/gallery_59/" + filename;
            }
        }
        return assetFileName;
    }

    /**
     * On API 9 and later, or when CompatHelper.isSetAsSupported() is true, the user picks a
     * handler through the "set as" chooser. Otherwise the asset is streamed straight into
     * WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        // Does nothing unless wallpaper support is enabled, so stray calls from the permission
        // flow are harmless.
        if (!canSetWallpaper) return;

        // From API 9 on, the chooser path is always taken, so the direct stream below runs only on
        // older releases without CompatHelper support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
            setAsPicture(position);
            return;
        }

        String assetFileName = getPhotoAssetPath(position);
        if (assetFileName != "") {
            try {
                // Set before writing so that the ACTION_WALLPAPER_CHANGED broadcast caused by
                // setStream shows the success toast.
                wallpaperPending = true;
                InputStream wallpaperInputStream = getResources().getAssets().open(assetFileName);
                // The inner finally closes the asset stream even when setStream throws; the outer
                // catch then clears the flag and shows the failure toast.
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(wallpaperInputStream);
                } finally {
                    wallpaperInputStream.close();
                }
                getActivityTitleForAnalytics();
                // The event is logged twice, once labelled with the asset path and once
                // unlabelled.
                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFileName);
                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exports the photo as wallpaper*.<ext>, resolves it to a MediaStore content URI, and opens an
     * ACTION_ATTACH_DATA "set as" chooser for it. If either step yields null, the method returns
     * without any message.
     */
    private void setAsPicture(int position) {
        if (!canSetWallpaper) return;

        String assetFileName = getPhotoAssetPath(position);
        if (assetFileName == "") return;

        // canSetWallpaper is already known true here, so the export always takes the "wallpaper"
        // naming branch.
        Uri wallpaperFileUri = exportPhoto(position, canSetWallpaper);
        if (wallpaperFileUri == null) return;
        Uri wallpaperMediaStoreUri = getMediaStoreUri(this, new File(wallpaperFileUri.getPath()));
        if (wallpaperMediaStoreUri != null) {
            final String attachMime = "image/*";
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(wallpaperMediaStoreUri, attachMime);
            intent.putExtra("mimeType", attachMime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK lets the chooser start as its own task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set picture as", assetFileName);
            AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException noActivities) {
                // Reached only when no app handles ACTION_ATTACH_DATA; it uses the CompatHelper
                // fallback if present, otherwise it writes the wallpaper directly as
                // setAsWallpaper does.
                if (CompatHelper.hasWallpaperFallback()) {
                    CompatHelper.showWallpaperFallback(this);
                } else {
                    // No activities found for ACTION_ATTACH_DATA intent. Set the wallpaper directly...
                    try {
                        if (assetFileName != "") {
                            wallpaperPending = true;
                            InputStream wallpaperInputStream = getResources().getAssets().open(assetFileName);
                            try {
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                wallpaperManager.setStream(wallpaperInputStream);
                            } finally {
                                wallpaperInputStream.close();
                            }
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetFileName);
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } catch (NullPointerException npe) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Scroll through the pages
     *
     * @param position The current page position
     * @param positionOffset The offset within the page
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, position is the left page and position + 1 the one coming in; both are
        // visible, so both get the current caption state.
        setFragmentCaptions(position, captionsVisible, false);
        setFragmentCaptions(position + 1, captionsVisible, false);
    }
    @Override
    public void onPageScrollStateChanged(int state) { }
    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        // Covers pages that settle without having passed through onPageScrolled with the same
        // caption state.
        setFragmentCaptions(position, captionsVisible, false);
    }
    /**
     * Get the title of the activity for analytics and other purposes.
     *
     * @return the activity title for the subclass.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97180_activity_title);
    }
    /**
     * Get the "type" of activity for analytics and other purposes.
     *
     * @return the activity type for the subclass.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Photo"; }
    @Override
    protected int getDetailOverridesResId() {
        // Turns the unpinned detail styles into their pinned counterparts and passes every other
        // style through unchanged; for example, UnpinnedNoImage becomes PinnedNoImage.
        int overridesId = super.getDetailOverridesResId();
        if (overridesId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesId;
    }

    /**
     * Get whether this activity should handle the custom color for the activity window.
     *
     * @return true if this activity should set the window color itself, false if that is handled elsewhere.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Get a string array of parent classes in the parent chain (up or back) that can be launched.
     *
     * @return String array of parent classes, as canonical classname strings.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed as class-name strings in a resource array rather than in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Find out whether this is a detail activity. Used to determine how the parent navigation (via up or back) is handled.
     *
     * @return true if it is a detail activity, false otherwise (implying a master activity).
     */
    @Override
    protected boolean isDetailActivity() { return true; }
    /**
     * Find out whether this activity should handle the up navigation of the parent or just
     * pass that on to the super class.
     *
     * @return true if this activity has a parent and it is reachable, false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }
    /**
     * Find out whether this activity should have a toolbar.
     *
     * @return true if this activity should have a toolbar, false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id given in onCreateContextMenu: 1 is wallpaper and 3 is share.
        // Group 2 is consumed without action. Returning true keeps these ids away from super.
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        requestStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent chooser = createShareChooser(position);
                        if (chooser != null) {
                            startActivity(chooser);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The caption state comes from "CaptionState" (default true) when restoring, otherwise
        // from captionsAvailable. The adapter is attached before any setCurrentItem, so the jump
        // lands on a real page.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery97180_activity_title);
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
        photoHelper = PhotoHelper.getInstance(this);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        Resources resources = getResources();
        // 16 dp are converted to pixels for the current density, for example 32 px at density 2.0.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (openAtIndex) {
            int photoPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 means no index was supplied, and the pager then stays on page 0.
                photoPosition = extras.getInt("index_position", -1);
            }
            if (photoPosition != -1) {
                viewPager.setCurrentItem(photoPosition, false);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout's contentAdLayout, which onDelayedAdLoad fills
        // again later.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            // Group ids 1 and 3 are the ones onContextItemSelected switches on, so the two methods
            // must stay in step.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Menu items for disabled features are removed from the inflated menu rather than
            // hidden.
            if (!captionsAvailable) menu.removeItem(R.id.captions);
            if (!canSetWallpaper) menu.removeItem(R.id.set_as_wallpaper);
        }
        if (canShare) {
            // The share item is added in code with id R.id.share, which onOptionsItemSelected
            // handles.
            MenuItem shareItem = menu.add(0, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout slot used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // The current page gets the change as user-initiated, while other live fragments
                // are updated silently. Fragments not alive now read captionsVisible when getItem
                // creates them.
                captionsVisible = !captionsVisible;
                int position = viewPager.getCurrentItem();
                setFragmentCaptions(position, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Only update fragments that currently exist.
                    Fragment fragment = null;
                    // Positions never instantiated have no entry, and destroyed or collected ones
                    // yield null, so only live fragments are touched.
                    WeakReference<Fragment> wr = pagerAdapter.fragmentRefs.get(i);
                    if (wr != null) {
                        fragment = wr.get();
                    }
                    PhotoViewerFragment page = (PhotoViewerFragment)fragment;
                    if (i != position && page != null) page.setCaptionVisible(captionsVisible, false);
                }
                return true;
            case R.id.set_as_wallpaper:
                // The wallpaper option goes through the storage permission check before anything
                // is written.
                requestStoragePermission();
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 matches permissionRequestCode. A denial or a cancelled request with empty
            // arrays does nothing.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle bundle ) {
        if (bundle != null) {
            // Defaults to true when the key is missing, matching the default in onCreate.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState( Bundle bundle ) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Written after super so the key sits alongside the state saved by the base class.
            bundle.putBoolean("CaptionState", captionsVisible);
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
        // The layout must provide the PhotoViewPager R.id.pager and the LinearLayout
        // R.id.contentAdLayout, because onCreate casts both.
        setContentView(R.layout.photo_main);
    }

    /**
     * Keeps a position-to-fragment map of weak references so the activity can reach live pages
     * without keeping destroyed fragments in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference, while leaving the map entry, makes the caption loop skip
            // this page until it is instantiated again.
            WeakReference<Fragment> wr = fragmentRefs.get(position);
            if (wr != null) {
                wr.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the file-name array; the title and caption arrays
            // are indexed with the same position, so they must be at least as long.
            return getResources().getStringArray(R.array.Gallery97180_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String filenames[] = resources.getStringArray(R.array.Gallery97180_photo_files);
                String titles[] = resources.getStringArray(R.array.Gallery97180_photo_titles);
                String captions[] = resources.getStringArray(R.array.Gallery97180_photo_captions);
                // Each new fragment gets the full asset path, its title and caption, and the
                // caption state current at creation time.
                if (filenames != null && titles != null && captions != null)
                    return PhotoViewerFragment.newInstance("Gallery97180/gallery_59/" + filenames[position],
                            titles[position], captions[position], captionsVisible, photoHelper);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> wr = fragmentRefs.get(position);
                // Any earlier reference for this position is cleared and replaced, so the map
                // holds at most one reference per page.
                if (wr != null) wr.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }

    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a change started by this activity triggers the toast. Clearing the flag keeps
            // later wallpaper changes from elsewhere silent.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
