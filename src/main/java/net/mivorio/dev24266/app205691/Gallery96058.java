/*
 * Shows a fixed list of bundled asset photos in a swipeable pager, each with a title and caption,
 * and lets the user toggle captions, share the current photo or set it as wallpaper. The inner
 * pager adapter builds one viewer fragment per entry of the photo file array and keeps weak
 * references to live fragments, so caption visibility can be pushed to every loaded page.
 * Wallpaper requests first pass a storage-permission check, then either export the asset to public
 * picture storage and offer it through an attach-data chooser, or stream it straight into
 * WallpaperManager. A broadcast receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast only while a wallpaper change started here is pending. Sharing copies the
 * asset into private storage and exposes it through a file provider URI, and caption visibility
 * survives recreation under the "CaptionState" bundle key.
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

public class Gallery96058 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * One static helper shared by every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Set to 2 in ensureStoragePermission and passed when the rationale dialog is accepted;
     * onRequestPermissionsResult handles request code 2.
     */
    private int permissionRequestCode;
    PhotoPagerAdapter pagerAdapter;
    int pendingPosition = -1;
    PhotoViewPager viewPager;
    /**
     * Only when true does onCreate jump to the "index_position" extra; otherwise the pager opens
     * at item 0.
     */
    private boolean useIndexPosition = false;
    /**
     * This flag and the next two gate the wallpaper, share and caption menu items and the actions
     * behind them.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared by the receiver or on failure, so
     * wallpaper changes made by other apps produce no toast here.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Takes captionsEnabled at construction; onCreate and onRestoreInstanceState overwrite it from
     * saved state.
     */
    private boolean captionsShown = captionsEnabled;
    /**
     * Obtained in onCreate and handed to each fragment that getItem creates.
     */
    private PhotoHelper photoHelper = null;


    private Uri exportPhotoFile(int position, boolean asWallpaper) {
        String assetPath = getPhotoAssetPath(position);
        File destinationFile = null;
        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, so ".png" is appended directly to the base
                // name.
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                File exportDirectory = null;
                // From Froyo on the public Pictures directory comes from the platform; older
                // builds compose the same layout from the storage root.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    exportDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Himpunan Doa Amalan");
                } else {
                    exportDirectory = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!exportDirectory.exists())
                    exportDirectory.mkdirs();
                String destinationFilePath = exportDirectory.getAbsolutePath();
                if (destinationFilePath != null)
                    destinationFilePath = uniqueFilePath(destinationFilePath, fileName, extension);
                Uri destinationUri = null;
                if (destinationFilePath != null) {
                    destinationUri = Uri.parse(destinationFilePath);
                    if (destinationUri != null)
                        destinationFile = new File(destinationUri.getPath());
                }
                if (destinationFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), destinationFile);
                        // The media scanner broadcast makes the new file visible to gallery apps
                        // and the media store.
                        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
                        sendBroadcast(mediaScannerIntent);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        // A failed copy removes the partial file and returns null, so setAsPicture
                        // skips the media lookup.
                        destinationFile.delete();
                        destinationUri = null;
                    }
                }
                return destinationUri;
            }
        }
        return null;
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content URI. If no row exists but the file does, a new row is inserted with that path;
     * otherwise null is returned.
     */
    private static Uri findOrInsertMediaUri(Context context, File targetFile) {
        String absolutePath = targetFile.getAbsolutePath();
        Cursor mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{absolutePath}, null);
        int mediaId;
        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            // The cursor is closed before the early return so it is not left open on the found
            // path.
            mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
            mediaCursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));

        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        // Inserting is limited to files that exist on disk, so a missing export yields null and no
        // chooser is launched.
        if (targetFile.exists()) {
            ContentValues mediaValues = new ContentValues();
            mediaValues.put(MediaStore.Images.Media.DATA, absolutePath);

            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaValues);
        }
        return null;
    }

    private static String uniqueFilePath(String directory, String fileName, String extension) {
        String outputFileName = fileName + extension;
        File outputFile = new File(directory, outputFileName);
        int n = 0;
        while (outputFile.exists()) {
            n++;
            outputFileName = fileName + n + extension;
            outputFile = new File(directory, outputFileName);
        }
        return "file://" + directory + File.separator + outputFileName;
    }

    /**
     * If write permission is already held, the current page is set as wallpaper at once; otherwise
     * permission is requested and onRequestPermissionsResult continues the same flow on a grant.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        //test whether permission has been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery96058.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            //check if we should show an explanation to the user why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery96058.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so only the positive button
                        // triggers the request and cancel simply drops the action.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery96058.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            } else {
                //storage permission has not been granted. Request it directly.
                ActivityCompat.requestPermissions(Gallery96058.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            //permission is already granted
            int pos = viewPager.getCurrentItem();
            setAsWallpaper(pos);
        }
    }

    /**
     * Positions outside the adapter range are ignored, which lets callers pass position+1 on the
     * last page. instantiateItem returns the fragment for that page and also records it in the
     * adapter's weak-reference map.
     */
    private void refreshFragment(int position, boolean captions, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)
                    pagerAdapter.instantiateItem(viewPager, position);
            if (photoViewerFragment != null)
                photoViewerFragment.setCaptionVisible(captions, animate);
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1; an IOException is logged and rethrown
     * so the caller can delete the partial file. Both streams are closed in finally, input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetSource, File destination) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetSource.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destination));
            int numRead = 0;
            while ((numRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numRead);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            throw exception;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
                throw exception;
            }
        }
    }

    /**
     * One listener serves both buttons, so the callback tells them apart by the button constant it
     * receives.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener callback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .create()
                .show();
    }


    /**
     * Inner class that reads and clears the activity's pending flag when the system reports a
     * wallpaper change.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent broadcast) {
            // Only a change this activity started shows the toast; resetting the flag keeps later
            // changes silent.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a name built from the current
     * time in milliseconds plus the asset's extension, e.g. "<millis>.png". The file is then
     * exposed through the file provider with authority package name + ".provider". Returns null
     * when sharing is off, the path is empty or any step throws.
     */
    private Intent buildShareIntent(int position) {
        if (shareEnabled) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                File outputFile;
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String outputFileName = System.currentTimeMillis() + extension;
                outputFile = new File(getFilesDir(), outputFileName);
                InputStream is = null;
                FileOutputStream fout = null;
                try {
                    is = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    int read;
                    fout = new FileOutputStream(outputFile);
                    // Reading stops on a count of zero or less, which covers the -1 end-of-stream
                    // value.
                    while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                        fout.write(buffer, 0, read);
                    }

                    fout.close();
                    is.close();

                    Uri outputUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                    // The read grant lets the receiving app open the provider URI without its own
                    // storage access.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, outputUri);
                    return share;
                } catch (Exception exception) {
                    return null;
                } finally {
                    // Closing quietly in finally covers the exception path; on success both
                    // streams were already closed above.
                    PhotoHelper.closeQuietly(is);
                    PhotoHelper.closeQuietly(fout);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using, or returns null when no share
     * intent could be built.
     */
    private Intent createShareChooser(int pos) {
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(pos);

            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }


    /**
     * Builds the asset path from the photo file array under the same prefix getItem uses. Returns
     * an empty string for an out-of-range position or a blank entry, which callers test before
     * using the path.
     */
    private String getPhotoAssetPath(int pos) {
        String[] filenames = getResources().getStringArray(R.array.Gallery96058_photo_files);
        if (pos >= 0 && pos < filenames.length && !"".equals(filenames[pos])) {
            return "Gallery96058/gallery_19/" + filenames[pos];
        }
        return "";
    }


    /**
     * On Gingerbread or later, or where CompatHelper reports set-as support, the work goes to
     * setAsPicture. Otherwise the asset is streamed directly into WallpaperManager, and a failure
     * resets the pending flag and shows an error toast.
     */
    private void setAsWallpaper(int pos) {
        if (wallpaperEnabled) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
                    || CompatHelper.isSetAsSupported()) {
                setAsPicture(pos);
            } else {
                String assetPath = getPhotoAssetPath(pos);
                if (assetPath != "") {
                    try {
                        // The flag is raised before setStream so the wallpaper-changed broadcast
                        // this causes finds it set.
                        wallpaperChangePending = true;
                        InputStream inputStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // The returned title is discarded; the call has no effect on the events
                        // below.
                        getActivityTitleForAnalytics();
                        // Two events are logged per action, one carrying the asset path and one
                        // without it.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the photo, resolves its MediaStore URI and offers it through an ACTION_ATTACH_DATA
     * chooser so the user picks an app to apply it. When no activity can handle the chooser,
     * CompatHelper's fallback is shown if available, otherwise the wallpaper is set directly from
     * the asset.
     */
    private void setAsPicture(int pos) {
        boolean asWallpaper = wallpaperEnabled;
        if (asWallpaper) {
            String assetPath = getPhotoAssetPath(pos);
            if (assetPath != "") {
                Uri exportedUri = exportPhotoFile(pos, asWallpaper);
                // The exported Uri's path names the file on disk; a failed export yields null here
                // and nothing is launched.
                Uri mediaContentUri = exportedUri != null ? findOrInsertMediaUri(this, new File(exportedUri.getPath())) : null;
                if (mediaContentUri != null) {

                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                    intent.setDataAndType(mediaContentUri, "image/*");
                    // The MIME type is sent both through setDataAndType and as a "mimeType" extra.
                    intent.putExtra("mimeType", "image/*");
                    // Write and read grants let the chosen app access the media URI.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException exception) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            // no activity can take the picture, so set the wallpaper directly
                            try {
                                if (assetPath != "") {
                                    try {
                                        wallpaperChangePending = true;
                                        InputStream inputStream = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (java.lang.NullPointerException nullPointerException) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag both the current page and the next one are partly visible, so both get the
     * caption state; refreshFragment ignores position+1 past the last page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        refreshFragment(position, captionsShown, false);
        refreshFragment(position+1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the unpinned detail styles for their pinned variants; any other style id from the
     * superclass passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId(){
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed unchanged to the shared helper, which decides whether
        // the parent can be reached.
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

    /**
     * Dispatches on group id, matching onCreateContextMenu: 1 requests the wallpaper flow, 3 opens
     * the share chooser, and 2 is consumed with no action. Any other group, or a position of -1,
     * falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = viewPager.getCurrentItem();
        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: /* Set as wallpaper */
                    if (wallpaperEnabled)
                        ensureStoragePermission();
                    return true;
                case 2:
                    return true;
                case 3: /* Share */
                    if (shareEnabled) {
                        Intent chooser = createShareChooser(pos);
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
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery96058_activity_title);

        // Restored state wins; a saved bundle without the key shows captions, and a fresh start
        // uses captionsEnabled. This runs before the adapter exists so new fragments get the right
        // state.
        captionsShown = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16 dp gap between pages is converted to pixels for the current screen density.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // An index extra of -1 or a missing extra leaves the pager at its first page.
        if (useIndexPosition) {
            Bundle extras = getIntent().getExtras();
            int idx = -1;
            if (extras != null)
                idx = extras.getInt("index_position", -1);
            if (idx != -1)
                viewPager.setCurrentItem(idx, false);
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Every item uses id 0, so onContextItemSelected tells them apart by group id only.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu loses the caption and wallpaper items when those features are off; the
        // share item is added in code with id R.id.share, which onOptionsItemSelected handles.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }
        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.captions:
                // The toggle animates only the current page; every other fragment still held in
                // the weak map is updated without animation.
                captionsShown = !captionsShown;
                int currentPos = viewPager.getCurrentItem();

                refreshFragment(currentPos, captionsShown, true);
                for (int pos = 0; pos < pagerAdapter.getCount(); pos++) {
                    Fragment fragment = null;
                    // The map holds only fragments that instantiateItem has recorded; references
                    // cleared by destroyItem return null and are skipped.
                    WeakReference<Fragment> reference = pagerAdapter.fragments.get(pos);
                    if (reference != null)
                        fragment = reference.get();
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (pos != currentPos && photoViewerFragment != null)
                        photoViewerFragment.setCaptionVisible(captionsShown, false);
                }
                return true;
            case R.id.set_as_wallpaper:
                // The menu wallpaper item goes through the same permission flow as the context
                // menu.
                ensureStoragePermission();
                return true;
            case R.id.share:
                Intent chooser = createShareChooser(viewPager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The page used is the one current when the result arrives, not necessarily
                    // the one shown when the request began.
                    int pos = viewPager.getCurrentItem();
                    setAsWallpaper(pos);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate and onRestoreInstanceState read back.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsShown);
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
        // onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
        // this layout must supply both.
        setContentView(R.layout.photo_main);
    }


    /**
     * State-saving pager adapter whose fragments map position to a weak reference of the fragment
     * last instantiated there, letting the activity reach live pages without holding them in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        /**
         * The map entry is kept but its reference is cleared, so later lookups for this position
         * get null until it is instantiated again.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            Integer key = position;
            WeakReference<Fragment> reference = fragments.get(key);
            if (reference != null)
                reference.clear();
        }

        @Override
        public final int getCount() {
            // The count is the length of the file array; getItem indexes the title and caption
            // arrays by the same position, so they must be at least as long.
            String[] filenames = getResources().getStringArray(R.array.Gallery96058_photo_files);
            return filenames.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();

            if (res != null) {
                String[] filenames = res.getStringArray(R.array.Gallery96058_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery96058_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery96058_photo_captions);

                if (filenames != null && titles != null && captions != null) {
                    // This prefix must match the one in getPhotoAssetPath, since sharing and
                    // wallpaper resolve the same position to an asset path.
                    String filename = "Gallery96058/gallery_19/" + filenames[position];
                    String title = titles[position];
                    String caption = captions[position];

                    // Each fragment starts with the caption state current at creation; later
                    // toggles reach it through the weak map.
                    return PhotoViewerFragment.newInstance(filename, title, caption, captionsShown, photoHelper);
                }
            }

            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;

                Integer key = position;
                WeakReference<Fragment> reference = fragments.get(key);
                // Any older reference for this position is cleared before the new one replaces it
                // in the map.
                if (reference != null)
                    reference.clear();

                reference = new WeakReference<Fragment>(fragment);
                fragments.put(key, reference);
            }

            return object;
        }
    }
}
