/*
 * Shows a swipeable pager of bundled photos whose file names, titles and captions come from three
 * parallel string-array resources, and lets the user toggle captions, share a photo or set it as
 * wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per asset path and keeps weak
 * references to live fragments so caption toggles and page callbacks can reach them. A wallpaper
 * request goes through ensureStoragePermission and then setAsWallpaper, which either streams the
 * asset into WallpaperManager or exports it to the public pictures folder and opens an
 * ACTION_ATTACH_DATA chooser. Sharing copies the asset into internal storage and sends it as a
 * content URI. Caption visibility is kept across recreation under the "CaptionState" bundle key.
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
import android.os.Bundle;
import android.os.Environment;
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

public class Gallery96062_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance; only isParentReachable uses it, with the "material" key.
     */
    private final static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int initialIndex = -1;
    /**
     * Gates whether onCreate reads the "index_position" extra to pick the first page.
     */
    private boolean useIntentIndex = true;
    /**
     * Together with canShare and captionsAvailable this flag gates both the menu entries and the
     * bodies of their handlers; while it is false the wallpaper item is removed from the options
     * menu and the wallpaper paths return without acting.
     */
    private boolean canSetWallpaper = false;
    private boolean canShare = false;
    private boolean captionsAvailable = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before this activity writes the wallpaper itself and reset on failure or
     * after the toast, so the receiver only reports changes that this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * This initializer copies captionsAvailable when the instance is built; onCreate then
     * overwrites it from the saved state or from captionsAvailable again.
     */
    private boolean captionsVisible = captionsAvailable;
    private PhotoHelper photoHelper = null;

    /**
     * Inner class so onReceive can read and clear the outer wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, so without this check a
            // change made by another app would also show the success toast.
            if (wallpaperPending) {
                Toast.makeText(context,
                               R.string.wallpaper_set_successfully,
                               Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Both this page and the next are refreshed without animation, so each follows the
        // current captionsVisible.
        updateFragmentCaptions(position, captionsVisible, false);
        // position + 1 can equal getCount() on the last page; updateFragmentCaptions range-checks
        // it and does nothing in that case.
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96062_activity_title);
    }

    @Override
    public final void onPageSelected(final int position) {
        viewPager.activeView = null;
        // Syncs the newly selected page with the current caption state without animation.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by page position; values are weak so the adapter itself never keeps a fragment
         * alive. Entries are cleared rather than removed, so a key can map to a reference whose
         * get() returns null, and callers check for that.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache
                = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {

            // The base class removes the fragment first; clearing the weak reference afterwards
            // drops this cache's link to it as well.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentWeakReference = fragmentCache.get(position);
            if (fragmentWeakReference != null) {
                fragmentWeakReference.clear();
            }

        }

        @Override
        public final int getCount() {

            // Re-read from resources on each call; the same array bounds getItem and
            // getPhotoAssetPath.
            return getResources().getStringArray(R.array.Gallery96062_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {

            Fragment result = null;
            Resources res = getResources();
            if(res != null) {
            String[] files = res.getStringArray(R.array.Gallery96062_photo_files);
            String[] titles = res.getStringArray(R.array.Gallery96062_photo_titles);
            String[] captions = res.getStringArray(R.array.Gallery96062_photo_captions);
            if (files != null && titles != null && captions != null) {
                // The asset path is the "Gallery96062/gallery_23/" prefix plus the file entry,
                // matching getPhotoAssetPath; for example a file entry "x.jpg" gives
                // "Gallery96062/gallery_23/x.jpg". The titles and captions arrays must be at least
                // as long as the files array, or indexing throws. The fragment is created with the
                // current captionsVisible.
                result = PhotoViewerFragment.newInstance("Gallery96062" + "/" +
                                               "gallery_23" + "/" + files[position],
                                                titles[position],
                                                captions[position],
                                                captionsVisible,
                                                photoHelper);
            }
            }
            return result;
        }


        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            // The base class returns the fragment already attached for this position if there is
            // one, and otherwise calls getItem; either way the result is re-registered in the
            // cache below.
            Object result = super.instantiateItem(container, position);

            if (result != null) {
                // Create a weak reference to the fragment. The "destroyItem" method will
                // then clear this when the fragment is destroyed. This prevents a strong
                // reference being held from this adapter for the fragment.
                Fragment fragment = (PhotoViewerFragment) result;
                // Any older reference for the same position is cleared before being replaced, so
                // the map holds at most one entry per position.
                WeakReference<Fragment> fragmentWeakReference = fragmentCache.get(position);
                if (fragmentWeakReference != null) {
                    fragmentWeakReference.clear();
                }

                fragmentCache.put(position, new WeakReference<>(fragment));
            }

            return result;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The chosen action always applies to the page currently on screen.
        int currentPosition = viewPager.getCurrentItem();
        if (currentPosition != -1) {
            // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share;
            // group 2 is consumed without any action.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (canShare) {
                        Intent shareIntent = createShareChooser(currentPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    private static Uri getMediaStoreUri(Context ctx, File file){
        String filePath = file.getAbsolutePath();
        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor cursor = contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {android.provider.MediaStore.Images.Media._ID },
                android.provider.MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        Uri mediaUri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int fileId = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Images.Media._ID));
            mediaUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + fileId);
        }
        else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(android.provider.MediaStore.Images.Media.DATA, filePath);
            mediaUri = contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaUri;
    }

    /**
     * Copies the asset's bytes into outputFile in 8 KB chunks until read returns -1. An
     * IOException is printed and rethrown to the caller, and the finally block closes whichever
     * streams were opened.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetSource, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];

            in = new BufferedInputStream(assetSource.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static String uniqueFileName(String baseDir, String baseName, String fileExtension) {
        String name = baseName + fileExtension;
        File file = new File(baseDir, name);

        int duplicateCount = 0;
        while (file.exists()) {
            name = baseName + String.valueOf(++duplicateCount) + fileExtension;
            file = new File(baseDir, name);
        }
        return "file://" + baseDir + File.separator + name;
    }


    private Uri exportPhoto(int currentPosition, boolean asWallpaper) {
        Uri result = null;

        String assetPath = getPhotoAssetPath(currentPosition);
        if (assetPath != "") {

            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {

                String baseName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png".
                String fileExtension = baseName.substring(baseName.lastIndexOf("."));

                // A wallpaper export keeps the asset's extension but is renamed "wallpaper", so
                // repeated exports become wallpaper.png, wallpaper1.png and so on through
                // uniqueFileName.
                if (asWallpaper) {
                    if(baseName != null && !"".equals(baseName)) {
                        fileExtension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    }
                    else {
                        baseName = "wallpaper";
                        fileExtension = ".jpg";

                    }

                }
                else if(baseName == null || "".equals(baseName)) {
                    baseName = "image";
                    fileExtension = ".jpg";
                }

                File picturesDir = null;
                // From API 8 the public Pictures directory is used; older builds assemble the
                // equivalent path under the external storage root. Both append the same app
                // subfolder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + File.separator + "Himpunan Doa Amalan");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!picturesDir.exists()) {
                    // Creates the folder tree on the first export.
                    picturesDir.mkdirs();
                }

                String dirPath = picturesDir.getAbsolutePath();
                if (dirPath != null) {
                    String imagePath = uniqueFileName(dirPath, baseName, fileExtension);
                    if (imagePath != null) {
                        result = Uri.parse(imagePath);
                    }
                }
                File imageFile = null;
                if (result != null) {
                    imageFile = new File(result.getPath());
                }
                if (imageFile != null) {
                    try {
                        // openFd throws an IOException for an asset stored compressed in the
                        // package, which lands in the catch below and makes the export return
                        // null.
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(assetFd, imageFile);
                        // Asks the media scanner to index the new file so gallery apps and
                        // getMediaStoreUri can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy yields null so callers stop instead of using the file.
                        result = null;
                    }
                }

            }
        }
        return result;
    }

    /**
     * Set to 2 before the rationale dialog can fire, so the dialog's request uses the same code
     * that onRequestPermissionsResult matches as a literal.
     */
    private int permissionRequestCode;

    /**
     * Entry point for setting the wallpaper. With storage write permission already granted it
     * continues straight to setAsWallpaper; otherwise it either shows a rationale dialog first,
     * when the system says one is due, or requests the permission at once. In both request paths
     * the flow resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission () {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; only OK issues the
                                // request, and Cancel leaves the wallpaper unset.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(
                                            Gallery96062_Content.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults can be empty when the request is interrupted; a denial also ends
                // here without setting anything.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
            }
            // This break ends case 2 so its result is not passed on to the superclass.
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        dialog.show();
    }

    private void setAsWallpaper(int currentPosition) {
        if (canSetWallpaper) {
            // The direct WallpaperManager path is taken only below Gingerbread when CompatHelper
            // reports no set-as support; every other case goes to the chooser.
            if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) &&
                    !CompatHelper.isSetAsSupported()) {

                String assetPath = getPhotoAssetPath(currentPosition);
                if (assetPath != "") {
                    try {
                        // Raised before the write so the change broadcast that follows is
                        // recognised as this activity's own.
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(assetPath);
                        // The finally closes the asset stream even if setStream throws.
                        try {
                            WallpaperManager.getInstance(this).setStream(in);
                        } finally {
                            in.close();
                        }
                        getActivityTitleForAnalytics();
                        // Two events are sent for one action: the first labelled with the asset
                        // path, the second with no label.
                        AnalyticsTracker
                                .trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", assetPath);
                        AnalyticsTracker.trackEvent(
                                getActivityTypeForAnalytics(),
                                "Set as wallpaper",
                                null
                        );
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                                       R.string.failed_to_set_wallpaper,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                openSetAsChooser(currentPosition);
            }
        }
    }

    /**
     * Exports the photo, resolves it to a MediaStore URI and offers an ACTION_ATTACH_DATA chooser
     * so another app can use it, for example as wallpaper. canSetWallpaper is true inside this
     * block, so exportPhoto receives asWallpaper true and the file is named "wallpaper" plus the
     * asset's extension.
     */
    private void openSetAsChooser(int currentPosition) {
        if (canSetWallpaper) {
            String assetPath = getPhotoAssetPath(currentPosition);
            if (assetPath != "") {
                Uri imageUri = exportPhoto(currentPosition, canSetWallpaper);
                if (imageUri == null) {
                    return;
                }
                // A content URI from MediaStore is handed to other apps instead of the raw file
                // URI.
                Uri mediaUri = getMediaStoreUri(this, new File(imageUri.getPath()));
                if (mediaUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(mediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // The receiving app gets read and write access to the URI through these grant
                    // flags.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker
                            .trackEvent(getActivityTypeForAnalytics(), "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent(
                            getActivityTypeForAnalytics(), "Set picture as",
                            null
                    );
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException ex) {
                        if(CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        // No activity can handle the chooser, so set the wallpaper directly.
                        try {
                            if (assetPath != "") {
                                wallpaperPending = true;
                                InputStream in = getResources().getAssets().open(assetPath);
                                try {
                                    WallpaperManager.getInstance(this).setStream(in);
                                } finally {
                                    in.close();
                                }
                                getActivityTitleForAnalytics();
                                AnalyticsTracker
                                        .trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", assetPath);
                                AnalyticsTracker.trackEvent(
                                        getActivityTypeForAnalytics(),
                                        "Set as wallpaper",
                                        null
                                );
                            }
                        } catch (IOException e1) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        } catch (NullPointerException e2) {

                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: captionsVisible is settled before the adapter exists so the first
        // fragments start with it, and the adapter is attached before setCurrentItem so the
        // requested page can be shown.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery96062_activity_title);

        // On recreation the saved value wins, defaulting to true if the key is absent; a fresh
        // start takes captionsAvailable.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(
        "CaptionState", true) : captionsAvailable;

        // The same helper instance is passed to every fragment that getItem creates.
        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // 16 dp converted to pixels for the current density; at density 2.0 the margin is 32 px.
        viewPager.setPageMargin((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // -1 marks a missing extra; in that case the pager stays on its first page.
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig
                .AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are added only for enabled features; their group ids 1 and 3 are what
        // onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Wraps the share intent in a system chooser; returns null when sharing is disabled or the
     * copy in createShareIntent failed.
     */
    private Intent createShareChooser(int currentPosition) {
        if (canShare) {
            Intent shareIntent = createShareIntent(currentPosition);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Copies the asset into the app's internal files directory under a name built from the current
     * milliseconds plus the asset extension, for example 12345.jpg, then exposes it as a content
     * URI and grants read access. Any exception closes both streams quietly and returns null.
     */
    private Intent createShareIntent(int currentPosition) {
        if (canShare) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String assetPath = getPhotoAssetPath(currentPosition);
            if (assetPath != "") {

                String fileExtension = assetPath.substring(assetPath.lastIndexOf("."));
                String baseName = String.valueOf(System.currentTimeMillis());
                String imageFileName = baseName + fileExtension;
                File fileLocation = new File(getFilesDir(), imageFileName);
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    is = getAssets().open(assetPath);
                    byte[] data = new byte[1024];
                    int count;
                    fos = new FileOutputStream(fileLocation);
                    // read returns -1 at end of stream, so the > 0 test ends the loop there.
                    while ((count = is.read(data, 0, 1024)) > 0){
                        fos.write(data, 0, count);
                    }
                    // Both streams are closed before the URI is built, so the shared file is
                    // complete when handed out.
                    fos.close();
                    is.close();

                    // The authority is the package name plus ".provider"; package a.b gives
                    // "a.b.provider".
                    String authority = getPackageName() + ".provider";

                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, fileLocation);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    return shareIntent;
                }
                catch (Exception e) {
                    PhotoHelper.closeQuietly(is);
                    PhotoHelper.closeQuietly(fos);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds every item; items for disabled features are removed, and share
        // is added in code only when canShare is set.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig
                .AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Same entry as the context menu's wallpaper action, so the permission check also
                // runs here.
                ensureStoragePermission();
                return true;
            case R.id.captions:
                // Only the current page animates. Other pages are reached only through cached
                // weak references, so pages already collected are skipped and pick up
                // captionsVisible when getItem recreates them.
                captionsVisible = !captionsVisible;
                int currentPosition = viewPager.getCurrentItem();
                updateFragmentCaptions(currentPosition, captionsVisible, true);
                // Walks every position, but only fragments still reachable through the weak cache
                // are touched.
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    // Only update fragments that are still alive in the adapter's cache.
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragmentReference = pagerAdapter.fragmentCache.get(i);
                    if (fragmentReference != null) {
                        cachedFragment = fragmentReference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentPosition && fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                // Uses the page on screen; a null chooser means the copy failed or sharing is off,
                // and nothing is started.
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key must match the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * Returns "" for an index outside the files array or an empty entry, so index -1 gives "";
     * callers test for that value before opening the asset.
     */
    private String getPhotoAssetPath(final int index) {
        final String[] photos = getResources().getStringArray(R.array.Gallery96062_photo_files);
        String result = "";
        if (index >= 0 && index < photos.length) {
            if (!"".equals(photos[index])) {
                result = "Gallery96062" + "/" + "gallery_23" + "/" + photos[index];
            }
        }
        return result;
    }

    /**
     * Range-checks the position, then uses instantiateItem, which returns the existing fragment or
     * creates one through getItem, and applies the caption state to it.
     */
    private void updateFragmentCaptions(final int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager,position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names that count as parents for up-navigation come from this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed "material" key.
        return parentChecker.isParentReachable(
                this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Each unpinned variant is swapped for its pinned counterpart; any other style id is
        // returned unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected void setContentView() {
        // Every instance uses the photo_main layout, which must contain the pager and
        // contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

}
