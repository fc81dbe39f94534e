/*
 * Shows a swipeable pager of photos packaged as app assets. Their file names come from a string
 * array resource, with matching title and caption arrays. The user can toggle captions, share the
 * current photo or set it as wallpaper. The adapter builds one viewer fragment per asset and keeps
 * weak references to them, so a caption toggle can reach pages that are already built. Sharing
 * copies the asset into private storage and hands it out through a file provider, while wallpaper
 * runs a storage permission check and then either writes the asset to the wallpaper manager or
 * exports it and offers a set-as chooser. Caption visibility survives recreation through one
 * instance-state key.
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

@SuppressWarnings("Convert2Lambda")
public class Gallery96063_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable passes it
     * this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate. It toasts only while wallpaperPending
     * is true, which only the direct wallpaper writes set, and then clears the flag so a later
     * change made elsewhere shows no toast.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state, so
     * fragmentCache is the only way to reach pages that are still alive without building new ones.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep the cache from holding fragments alive after the pager drops them.
         * Entries stay in the map after being cleared, so a lookup must also check ref.get() for
         * null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference after super has removed the fragment makes the caption-toggle
            // loop in onOptionsItemSelected skip this position; the map key itself remains.
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if(ref != null) {
                ref.clear();
            }
        }

		@Override
        public final int getCount() {
            // Photo file names come from a string array resource
            return getResources().getStringArray(R.array.Gallery96063_photo_files).length;
        }

		/**
		 * Uses the same position in all three arrays, so the file, title and caption arrays must
		 * have the same length; getCount counts only the file array.
		 */
		@Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            if (res != null) {
                String[] files = res.getStringArray(R.array.Gallery96063_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery96063_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery96063_photo_captions);

                if (files != null && titles != null && captions != null) {
                    // The asset prefix matches the one in getPhotoPath, and both must stay the
                    // same because share and wallpaper use getPhotoPath for the page shown here.
                    // For example, file "a.jpg" at position 0 gives
                    // "Gallery96063/gallery_24/a.jpg".
                    return PhotoViewerFragment.newInstance("Gallery96063/gallery_24" + "/" + files[position], titles[position],
                            captions[position], captionsVisible, photoHelper);
                }
            }

            // Reached only when resources or one of the arrays is unavailable.
            return null;
        }

		@Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Super returns the fragment already attached for this position if there is one, and
            // otherwise calls getItem. The cast below relies on every page being a
            // PhotoViewerFragment.
            Object obj = super.instantiateItem(container, position);

            if(obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)obj;
                // Any older reference for this position is cleared and replaced, so the cache
                // points at the fragment the pager is actually showing.
                WeakReference<Fragment> ref = fragmentCache.get(position);
                if(ref != null) {
                    ref.clear();
                }

                fragmentCache.put(position, new WeakReference<>(fragment));
            }

            return obj;
        }
    }

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int selectedIndex = -1;
    /**
     * Controls whether onCreate reads the starting page from the launching intent.
     */
    private boolean restoreIndexFromIntent = true;
    /**
     * Gates the wallpaper entries in both menus and the work in setAsWallpaper and setAsPicture.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share entries in both menus as well as buildShareIntent and createShareChooser.
     */
    private boolean shareEnabled = false;

    /**
     * Decides whether the caption menu item is kept, and gives the caption state for a fresh
     * launch.
     */
    private boolean captionsEnabled = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before a direct wallpaper write and reset on IOException, so the receiver
     * toasts success only for a write this activity started.
     */
    private boolean wallpaperPending = false;

    /**
     * onCreate assigns this again, from the saved state or from captionsEnabled, before any
     * fragment is built.
     */
    private boolean captionsVisible = captionsEnabled;

    /**
     * Assigned in onCreate before the adapter is created, because getItem passes it to every new
     * fragment.
     */
    private PhotoHelper photoHelper = null;

    private Uri exportPhotoToGallery(int index, boolean isWallpaper) {
        String photoPath = getPhotoPath(index);
        File destinationFile = null;
        Uri destination = null;

        if(photoPath != "") {
            // The asset path is parsed as a Uri only to take its last path segment as the file
            // name.
            Uri res = Uri.parse(photoPath);

            if(res != null) {
                // get the file name and extension from the photo
                String baseFileName = res.getLastPathSegment();
                String destinationFolder = File.separator + "Himpunan Doa Amalan";
                // The substring from the last dot keeps the dot, so "sunset.png" gives ".png".
                String extension = baseFileName.substring(baseFileName.lastIndexOf("."));

                // In wallpaper mode the base name becomes "wallpaper" and the extension is kept,
                // so repeated exports differ only by the counter that uniqueFilePath adds.
                if (isWallpaper) {
                    if (baseFileName != null && !"".equals(baseFileName)) {
                        extension = baseFileName.substring(baseFileName.lastIndexOf("."));
                        baseFileName = "wallpaper";
                    }
                    else {
                        baseFileName = "wallpaper";
                        extension = ".jpg";
                    }
                }
				else if (baseFileName == null || "".equals(baseFileName)) {
                    baseFileName = "image";
                    extension = ".jpg";
                }

                String storageFolder = "";
                // getExternalStoragePublicDirectory exists only from API 8, so older builds join a
                // "Pictures" folder to the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + destinationFolder;
                }
				else {
                    storageFolder = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + destinationFolder;
                }

                File file = new File(storageFolder);
                if (!file.exists()) {
                    // The result of mkdirs is not checked; if the folder can't be created, the
                    // FileOutputStream in copyAssetToFile throws and the IOException branch below
                    // handles it.
                    file.mkdirs();
                }

                String filePath = file.getAbsolutePath();
                if (filePath != null) {
                    filePath = uniqueFilePath(filePath, baseFileName, extension);
                }

                if(filePath != null) {
                    destination = Uri.parse(filePath);
                    if(destination != null) {
                        destinationFile = new File(destination.getPath());
                    }
                }
            }
        }

        if(destinationFile != null) {
            // Copy the source file to the destination
            try {
                // openFd works only on assets stored uncompressed in the package; otherwise it
                // throws an IOException. On any IOException the partial file is deleted and null
                // is returned.
                copyAssetToFile(getResources().getAssets().openFd(photoPath), destinationFile);
                // Asks the media scanner to index the new file so that gallery apps show it and
                // findMediaUri can find its MediaStore row.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destination));
            } catch (IOException e) {
                e.printStackTrace();
                // Removes the partly written file so the folder holds no truncated image.
                destinationFile.delete();
                return null;
            }
        }

        // Null when the asset path was empty, or when no destination could be built.
        return destination;
    }

    @SuppressWarnings("SameParameterValue")
    private static Uri findMediaUri(Context context, File mediaFile) {
        String path = mediaFile.getAbsolutePath();
        Uri uri = null;
        String[] projection = {MediaStore.Images.Media._ID};

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[] { path },null);

        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int id = cursor.getInt(index);
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else if (mediaFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on both branches, including after an insert.
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    private static String uniqueFilePath(String folder, String baseName, String extension) {
        String fileName = baseName + extension;
        File destinationFile = new File(folder, fileName);
        int fileCount = 0;

        while(destinationFile.exists()) {
            fileCount++;
            fileName = baseName + fileCount + extension;
            destinationFile = new File(folder, fileName);
        }

        return "file://" + folder + File.separator + fileName;
    }

    /**
     * Streams the asset through an 8 KB buffer into the destination.
     * AssetFileDescriptor.createInputStream reads only the asset's own byte range inside the
     * package file. Exceptions from reading, writing or closing are logged and rethrown, so the
     * caller can delete the output.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File destination) throws IOException {
        InputStream sourceInputStream = null;
        OutputStream destinationOutputStream = null;

        try {
            byte[] buffer = new byte[8192];

            sourceInputStream = new BufferedInputStream(source.createInputStream());
            destinationOutputStream = new BufferedOutputStream(new FileOutputStream(destination));

            while (true) {
                int bytesRead = sourceInputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                destinationOutputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try	{
                if(sourceInputStream != null) {
                    sourceInputStream.close();
                }

                if(destinationOutputStream != null) {
                    // Closing the BufferedOutputStream flushes its last buffer, so a failure here
                    // also reaches the caller as an IOException.
                    destinationOutputStream.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The value 2 must match the literal 2 in the direct request below and case 2 in
     * onRequestPermissionsResult; changing one means changing all three.
     */
    private int permissionRequestCode;
    /**
     * With the permission already granted, the current page is set right away. Otherwise a
     * permission request is made, after a rationale dialog if Android asks for one. The grant
     * result comes back through onRequestPermissionsResult, which then sets the page that is
     * current at that moment.
     */
    private void requestStoragePermissionAndSet() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The dialog uses this listener for both buttons, so only OK leads to a
                        // request and Cancel does nothing.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Request the permission after the user accepted the rationale.
                            ActivityCompat.requestPermissions(Gallery96063_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            }
			else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
		else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    // Update the caption state of the fragment at the given position
    private void refreshPhotoFragment(int index, boolean displayCaption, boolean animate) {
        // The bounds check makes onPageScrolled's position + 1 on the last page, or an empty
        // array, a no-op.
        if(index >= 0 && index < pagerAdapter.getCount()) {
            // instantiateItem returns the attached fragment or builds one, and it also refreshes
            // the weak cache entry for this position.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

            if(fragment != null) {
                fragment.setCaptionVisible(displayCaption, animate);
            }
        }
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        // Reapplies the shared caption state to the newly selected page without animation, in case
        // it was built before the last toggle.
        refreshPhotoFragment(position, captionsVisible, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe the page at position and the one after it are both partly visible, so
        // both get the current caption state before the incoming page settles.
        refreshPhotoFragment(position, captionsVisible, false);
        refreshPhotoFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // NOP
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96063_activity_title);
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .create()
        .show();
    }

    protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
	@Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart and returns any other style
        // unchanged. For example, UnpinnedNoImage becomes PinnedNoImage.
        int id = super.getDetailOverridesResId();

        if(id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
		else if(id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }

        return id;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate also fills.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // A missing key defaults to true. onCreate has already read the same key, so this
            // repeats that value before the base class restores view state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    protected boolean isDetailActivity() {
        return true;
    }

	@Override
    public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Super runs first because findViewById below needs the layout that the base class sets.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96063_activity_title);

        if(savedInstanceState != null) {
            // The key is the one written by onSaveInstanceState; a fresh launch takes
            // captionsEnabled instead.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
		else {
            captionsVisible = captionsEnabled;
        }

        // Both the caption state and photoHelper are set before the adapter exists, because the
        // first fragments built read them.
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter wallpaperSetFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperSetFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp page gap to pixels; on a screen with density 2.0 it is 32 px.
        pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // The caller may pass "index_position"; a missing extra or -1 leaves the pager on page 0.
        if(restoreIndexFromIntent) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if(extras !=null){
                // get the starting position passed by the caller
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                // Passing false jumps straight to the page, so opening the screen shows no swipe
                // animation.
                pager.setCurrentItem(index, false);
            }
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate; without it the destroyed activity would
        // leak the receiver.
        unregisterReceiver(wallpaperReceiver);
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

    /**
     * Exports the asset to the public gallery, looks up its MediaStore content Uri and offers an
     * ACTION_ATTACH_DATA chooser so the user picks which app sets it. If no activity can take the
     * chooser, it uses the compat fallback when one exists, and otherwise writes the asset to
     * WallpaperManager directly. A failed export shows the failure toast and stops.
     */
    private void setAsPicture(int index) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(index);
            // only set the photo if the path isn't empty
            if(photoPath != "") {
                // wallpaperEnabled is true here because of the check above, so the export is named
                // "wallpaper".
                Uri uri = exportPhotoToGallery(index, wallpaperEnabled);
                if (uri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }

                File file = new File(uri.getPath());
                Uri fileUri = findMediaUri(this, file);
                if (fileUri != null) {
                    final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(fileUri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // The grant flags let the chosen app open the content Uri even though it
                    // doesn't hold storage permission for it.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    // Two events are sent: one labelled with the asset path and one with no label.
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);

                    try {
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException ignored) {
                        if(CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        }
                        else {
                            // No app handles the chooser, so set the wallpaper directly
                            try {
                                if(photoPath != "") {
                                    try {
                                        // Set before writing, so the WALLPAPER_CHANGED broadcast
                                        // caused by setStream finds it true and shows the success
                                        // toast.
                                        wallpaperPending = true;

                                        InputStream inputStream = getResources().getAssets().open(photoPath);
                                        WallpaperManager wpMgr = WallpaperManager.getInstance(this);
                                        try {
                                            wpMgr.setStream(inputStream);
                                        } finally {
                                            // The asset stream is closed whether setStream
                                            // succeeds or throws.
                                            inputStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                                    } catch (IOException err) {
                                        // Reset so that a later wallpaper change made outside this
                                        // activity shows no success toast.
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException ignoredNull) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the asset-relative path for index, or returns "" when index is outside the file array
     * or the entry is empty. For example, index 3 with two files gives "", and callers treat "" as
     * nothing to do.
     */
    private String getPhotoPath(int index) {
        String photoPath = "";
        String[] arrPhotos = getResources().getStringArray(R.array.Gallery96063_photo_files);
        if(index >= 0 && index < arrPhotos.length) {
            if(!"".equals(arrPhotos[index])) {
                photoPath = "Gallery96063/gallery_24/" + arrPhotos[index];
            }
        }
        return photoPath;
    }

    /**
     * Copies the asset into the app's private files folder, under a name made of the current
     * milliseconds plus the asset's extension such as "123456789.jpg". It returns an ACTION_SEND
     * intent carrying a file-provider Uri for that copy. It returns null when sharing is off, the
     * path is empty or any step throws.
     */
    private Intent buildShareIntent(int index) {
        if(shareEnabled) {
            final Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/*");

            String photoPath = getPhotoPath(index);
            // only share the photo if the path isn't empty
            if(photoPath != "") {
                // Create a temp file
                File appFilesDir = getFilesDir();
                String extension = photoPath.substring(photoPath.lastIndexOf("."));
                String newFileName = System.currentTimeMillis() + extension;
                File fileToBeShared = new File(appFilesDir, newFileName);

                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    // Read source file
                    inputStream = getAssets().open(photoPath);
                    byte[] buffer = new byte[1024];
                    int length;

                    // Write the source file to the temp file
                    fileOutputStream = new FileOutputStream(fileToBeShared);
                    // Copies in 1024-byte chunks and stops when read returns -1 at the end of the
                    // asset, or 0.
                    while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, length);
                    }


                    // The streams are closed before the Uri is handed out so the receiver sees the
                    // complete file; closeQuietly in the finally block covers exits through an
                    // exception.
                    fileOutputStream.close();
                    inputStream.close();

                    Uri fileUri;
                    // getUriForFile resolves the file against the provider registered under the
                    // package name plus ".provider".
                    final String authority = getPackageName() + ".provider";

                    fileUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, fileToBeShared);

                    // The read grant lets the receiving app open the content Uri.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);

                    return share;
                }
                catch (Exception ignored) {
                }
                finally {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                }
            }
        }

        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using. Null means sharing is off or
     * the copy failed, and both callers then skip startActivity.
     */
    private Intent createShareChooser(int index) {
        if (shareEnabled) {
            Intent share = buildShareIntent(index);
            if(share != null) {
                return Intent.createChooser(share, this.getString(R.string.share_using));
            }
        }
        return null;
    }


    /**
     * Writes the asset straight to WallpaperManager only on releases before Gingerbread where
     * CompatHelper reports no set-as support; every other case goes through the chooser in
     * setAsPicture.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
                String photoPath = getPhotoPath(index);
                // only set the photo if the path isn't empty
                if(photoPath != "") {
                    try {
                        wallpaperPending = true;

                        InputStream inputStream = getResources().getAssets().open(photoPath);
                        WallpaperManager wpMgr = WallpaperManager.getInstance(this);
                        try {
                            wpMgr.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                    } catch (IOException err) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                setAsPicture(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();

        switch(itemId)
        {
			case R.id.set_as_wallpaper:
                // Goes through the permission check because setAsPicture writes the export to
                // public storage.
                requestStoragePermissionAndSet();
				break;
            case R.id.captions:
                // Flipped first so that refreshPhotoFragment, the loop and onSaveInstanceState all
                // see the new value.
                captionsVisible = !captionsVisible;
                int visiblePage = pager.getCurrentItem();
                // Only the visible page animates the change. The loop below updates the other
                // cached pages without animation, and skips pages whose weak reference has been
                // cleared.
                refreshPhotoFragment(visiblePage, captionsVisible, true);
                // Positions never built have no map entry, and cleared entries give null, so only
                // live fragments change.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentCache.get(i);
                    if(ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if(i != visiblePage && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                break;
            case R.id.share:
                // Null from createShareChooser means there is nothing to share, so no activity
                // starts.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if(wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedImage = pager.getCurrentItem();

        if(selectedImage != -1) {
            switch(item.getGroupId())
            {
                case 1: // Set as wallpaper
                    if(wallpaperEnabled) {
                        requestStoragePermissionAndSet();
                    }
                    break;
                // Group 2 is consumed with no action and returns true.
                case 2:
                    break;
                case 3: // Share
                    if(shareEnabled) {
                        final Intent share = createShareChooser(selectedImage);
                        if(share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                default:
                    // Unknown groups fall back to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Removes the caption and wallpaper items from the inflated menu when those features are off,
     * and adds share as an always-visible icon action when sharing is on. The share item uses
     * R.id.share, so onOptionsItemSelected handles it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu != null) {
            if(!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if(!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(shareEnabled) {
            MenuItem it = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if(it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(it != null)
                {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, which Android delivers when a request is interrupted,
                // counts as not granted, so a denial or cancel does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
            }
            break;

            default:
                // Request codes other than 2 go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

	@SuppressWarnings({"TryFinallyCanBeTryWithResources", "WeakerAccess"})
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(savedInstanceState != null) {
            // Read back under the same key by onCreate and onRestoreInstanceState.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

}
