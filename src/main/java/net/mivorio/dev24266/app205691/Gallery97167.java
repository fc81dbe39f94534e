/*
 * Shows a swipeable photo viewer whose pages come from parallel string-array resources (file
 * names, titles, captions), with each image read from the assets folder
 * "Gallery97167/gallery_46/". PhotoPagerAdapter builds a PhotoViewerFragment per page and keeps a
 * weak reference per position, so the caption toggle can reach live pages without keeping
 * destroyed ones alive. The page-change callbacks and the options menu push the shared
 * captionsVisible flag onto pages through updateFragment. Setting a wallpaper runs
 * checkStoragePermission, then onRequestPermissionsResult when a request is made, then
 * setAsWallpaper and setAsPictureIntent, which copies the asset to public Pictures, registers it
 * with MediaStore and opens an ATTACH_DATA chooser. Sharing copies the asset into internal storage
 * and sends it through a FileProvider URI. A receiver registered in onCreate and unregistered in
 * onDestroy toasts after the wallpaper paths that call setStream.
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

public class Gallery97167 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Pages come from three parallel string arrays indexed by page position. instantiateItem
     * records a weak reference for each position, so onOptionsItemSelected can loop over pages
     * that are still alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. destroyItem and instantiateItem clear references rather than
         * remove entries, so get() on a stored reference can return null and every reader must
         * check for that.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clearing the reference after the fragment is destroyed makes the caption loop in
         * onOptionsItemSelected skip this position until the page is instantiated again.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        public final int getCount() {
            // The page count is the length of the files array alone. The titles and captions
            // arrays must be at least as long, or getItem indexes past their end.
            return getResources().getStringArray(R.array.Gallery97167_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery97167_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery97167_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery97167_photo_captions);
                if (!(files == null || titles == null || captions == null)) {
                    // Each new page gets the current captionsVisible value, so pages created after
                    // a caption toggle already match it. Example: files[2] = "c.jpg" gives
                    // "Gallery97167/gallery_46/c.jpg".
                    return PhotoViewerFragment.newInstance("Gallery97167/gallery_46/" + files[position], titles[position], captions[position], captionsVisible, photoHelper);
                }
            }
            return null;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter returns the fragment already held for this position, or
            // calls getItem to create one. updateFragment relies on this, so it may bring a page
            // into existence.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> fragmentWeakReference = fragmentRefs.get(position);
                if (fragmentWeakReference != null) {
                    fragmentWeakReference.clear();
                }
                // The old reference is cleared and replaced so the map always points at the
                // fragment most recently returned for this position.
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    /**
     * Listens for WALLPAPER_CHANGED. It toasts only while wallpaperPending is set, and the flag is
     * set only by the paths that call WallpaperManager.setStream. It resets the flag, so later
     * wallpaper changes from elsewhere show nothing.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * One static instance is shared by all instances of this activity. It is used only by
     * isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    private boolean allowShare = false;
    private boolean allowWallpaper = false;
    private boolean captionsEnabledByDefault = false;
    /**
     * The caption state applied to every page. It is saved and restored under the key
     * "CaptionState".
     */
    private boolean captionsVisible = false;
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    int selectedPosition = -1;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent.
     */
    private boolean useIntentIndex = false;
    /**
     * Set just before a direct setStream call and cleared on failure or by WallpaperReceiver once
     * it has shown its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * checkStoragePermission sets this to 2, and onRequestPermissionsResult compares against the
     * literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;
    private PhotoHelper photoHelper = null;

    // Page change callbacks of the pager
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // While swiping, both the page at position and the one to its right get the current
        // caption state without animation. updateFragment ignores position + 1 when it is past the
        // last page.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.activeView = null;
        // The newly selected page is synced again in case it was created or changed during the
        // scroll.
        updateFragment(position, captionsVisible, false);
    }


    private Uri copyToPictures(int position, boolean isWallpaper) {
        // Get the file
        String photofile = getPhotoAssetPath(position);
        // getPhotoAssetPath returns the literal "" for a missing entry, so this identity
        // comparison catches that case.
        if (photofile != "") {
            Uri assetUri = Uri.parse(photofile);
            if (assetUri != null) {
                String lastSegment = assetUri.getLastPathSegment();
                // The extension runs from the last dot, so the asset file name is expected to
                // contain a dot.
                String fileExt = lastSegment.substring(lastSegment.lastIndexOf("."));

                String fileBase;
                if (isWallpaper) {
                    fileBase = "wallpaper";
                    if (lastSegment != null && !"".equals(lastSegment)) {
                        fileExt = lastSegment.substring(lastSegment.lastIndexOf("."));
                    } else {
                        fileExt = ".jpg";
                    }
                } else {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        fileBase = "image";
                        fileExt = ".jpg";
                    } else {
                        fileBase = lastSegment;
                    }
                }

                File picturesDir;
                // FROYO and later use the platform's public Pictures directory. Older builds
                // assemble the same path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // The folder and any missing parents are created on first use. The result of
                // mkdirs is not checked here, so a failure shows up later as an IOException during
                // the copy.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String destPath = picturesDir.getAbsolutePath();
                String destNamed = null;
                if (destPath != null) {
                    destNamed = uniqueFileName(destPath, fileBase, fileExt);
                }
                Uri destUri = null;
                File destFile = null;
                if (destNamed != null) {
                    destUri = Uri.parse(destNamed);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // AssetManager.openFd works only on assets stored uncompressed in the
                        // package. For a compressed asset it throws FileNotFoundException, which
                        // the IOException catch handles like any other failure.
                        copyAssetToFile(getResources().getAssets().openFd(photofile), destFile);

                        // MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the new file so
                        // that gallery apps can see it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is removed so a failed attempt leaves no broken image
                        // behind.
                        destFile.delete();
                        return null;
                    }
                }
                return destUri;
            }
        }
        return null;
    }

    /**
     * Turns a file into a MediaStore image URI. It looks for a row whose DATA column equals the
     * absolute path and returns EXTERNAL_CONTENT_URI with that _ID appended. sendBroadcast returns
     * before any scan is done, so a file that was just copied may not have a row yet. In that case
     * an existing file gets a new row holding only DATA, and a missing file returns null.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{absolutePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absolutePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static String uniqueFileName(String path, String filename, String extension) {
        String fileNamed = filename + extension;
        File file = new File(path, fileNamed);

        int unique = 0;
        while (file.exists()) {
            unique++;
            fileNamed = filename + unique + extension;
            file = new File(path, fileNamed);
        }
        return "file://" + path + File.separator + fileNamed;
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted, it goes straight to setAsWallpaper for the
     * current page. Otherwise it requests the permission and the answer arrives in
     * onRequestPermissionsResult. The rationale dialog comes first only when the platform says one
     * should be shown.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            } else {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so Cancel is filtered out
                        // here and only OK triggers the request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97167.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), onClickListener);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Applies caption visibility to the page at position, which is ignored outside
     * 0..getCount()-1. animate is passed through to setCaptionVisible. The caption toggle passes
     * true only for the current page.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into destFile through an 8 KB buffer and closes both streams in finally.
     * Every IOException is logged and rethrown so that copyToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buf = new byte[8192];

            is = new BufferedInputStream(assetFileDescriptor.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            int read;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The one listener is attached to both OK and Cancel. It tells them apart by the which
     * argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
    }

    /**
     * Copies the asset into internal storage, named by the current time in milliseconds plus the
     * asset's extension (for example 1234567890.png). It then shares the copy as a FileProvider
     * content URI. The ".provider" authority suffix must match the provider declared for this
     * package. Any exception yields null.
     */
    private Intent buildShareIntent(int position) {
        if (allowShare) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // An asset path without a dot makes substring throw. The catch below swallows
                // that, and the method returns null.
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    // Copies in 1 KB chunks until read reports no more bytes.
                    while (true) {
                        int count = inputStream.read(buffer, 0, buffer.length);
                        if (count <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, count);
                    }
                    // The streams are closed before the URI is built so the shared file is
                    // complete. The finally block then calls closeQuietly on these already closed
                    // streams.
                    fileOutputStream.close();
                    inputStream.close();
                    Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    // Lets the receiving app read the content URI without holding a storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("android.intent.extra.STREAM", contentUri);
                    return intent;
                } catch (Exception unused) {
                } finally {
                    PhotoHelper.closeQuietly(inputStream);
                    PhotoHelper.closeQuietly(fileOutputStream);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled by share_using. Returns null when sharing is off
     * or no intent could be built, and callers then start nothing.
     */
    private Intent createShareChooser(int position) {
        Intent intent;
        if (allowShare && (intent = buildShareIntent(position)) != null) {
            return Intent.createChooser(intent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns "" for a position out of range or an empty entry in the files array. Callers test
     * the result with != "", which matches only because this method returns that same literal.
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Gallery97167_photo_files);
        if (position >= 0 && position < files.length && !"".equals(files[position])) {
            return "Gallery97167/gallery_46/" + files[position];
        }
        return "";
    }

    private void setAsWallpaper(int position) {
        if (allowWallpaper) {
            // On Gingerbread and later, or when CompatHelper reports support, the picture goes
            // through the "set as" chooser. The direct setStream path below runs only on older
            // builds without that support.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setAsPictureIntent(position);
                return;
            }
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                try {
                    // The flag is set before setStream so the WALLPAPER_CHANGED broadcast that
                    // follows finds it. It is cleared in the catch, so a failed attempt shows only
                    // the error toast.
                    wallpaperPending = true;
                    InputStream inputStream = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    getActivityTitleForAnalytics();
                    // Two events are logged: one labelled with the asset path and one with a null
                    // label.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException unused) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The chooser needs a MediaStore content URI, so the asset is first copied to Pictures and
     * registered. Flags 3 grant read and write URI permission, and the chooser starts in a new
     * task. If no app handles ATTACH_DATA, it falls back to CompatHelper's wallpaper screen, or
     * else to setting the wallpaper directly.
     */
    private void setAsPictureIntent(int position) {
        if (allowWallpaper) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // allowWallpaper is true inside this branch, so the copy is named
                // wallpaper<N><ext>.
                Uri copyUri = copyToPictures(position, allowWallpaper);
                Uri mediaUri = copyUri != null ? findOrInsertMediaUri(this, new File(copyUri.getPath())) : null;
                if (mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(3);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException unused) {
                        // This fallback runs only when no activity can handle the chooser.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        try {
                            if (assetPath != "") {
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
                                } catch (IOException unused2) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException unused3) {
                        }
                    }
                }
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97167_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Maps the two unpinned detail styles to their pinned counterparts and passes every other
        // style through unchanged, so this screen always uses a pinned variant of whatever the
        // base class picks.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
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
        // Delegates to the shared static ActivityHelper, passing the string "material".
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
     * Group 2 is consumed without doing anything. Any other group goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId == 1) {
                if (allowWallpaper) {
                    // The wallpaper action always goes through the permission check, because
                    // setAsPictureIntent writes to external storage.
                    checkStoragePermission();
                }
                return true;
            } else if (groupId == 2) {
                return true;
            } else {
                if (groupId == 3) {
                    if (allowShare) {
                        Intent shareChooser = createShareChooser(currentItem);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery97167_activity_title);
        if (bundle != null) {
            // After a restart the saved caption state wins, and it defaults to true if the key is
            // missing. A fresh start uses captionsEnabledByDefault.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabledByDefault;
        }
        photoHelper = PhotoHelper.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy. The registration must stay paired with
        // that call, or unregisterReceiver throws.
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The unit is COMPLEX_UNIT_DIP, so the margin is 16 dp. At density 2.0 that is 32 px.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        // The adapter must exist before setAdapter. The page-change listener is attached
        // afterwards, so the callbacks can use both viewPager and pagerAdapter.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            int startIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            if (startIndex != -1) {
                // An index of -1, or a missing extra, leaves the pager on its first page. The page
                // is set without the scroll animation.
                viewPager.setCurrentItem(startIndex, false);
            }
        }
        // The ad is loaded into the content area on creation and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // Group ids 1 and 3 are what onContextItemSelected dispatches on.
        if (allowWallpaper) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (allowShare) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Items for captions and wallpaper are removed from the inflated menu when those features are
     * off. The share item is added in code with id R.id.share, which onOptionsItemSelected
     * handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!allowWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (allowShare) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share as a toolbar icon.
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
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * The caption item flips captionsVisible and animates only the current page. Every other page
     * with a live fragment reference is updated without animation. Pages not created yet pick up
     * the new state from getItem.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.captions) {
            if (itemId == R.id.set_as_wallpaper) {
                checkStoragePermission();
                return true;
            }
            if (itemId != R.id.share) {
                return super.onOptionsItemSelected(menuItem);
            }
            // Nothing is started when no share chooser could be built.
            Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
            if (shareChooser != null) {
                startActivity(shareChooser);
            }
            return true;
        }
        captionsVisible = !captionsVisible;
        int currentItem = viewPager.getCurrentItem();
        updateFragment(currentItem, captionsVisible, true);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PhotoViewerFragment photoViewerFragment = null;
            WeakReference<Fragment> weakReference = pagerAdapter.fragmentRefs.get(i);
            if (weakReference != null) {
                photoViewerFragment = (PhotoViewerFragment) weakReference.get();
            }
            if (!(i == currentItem || photoViewerFragment == null)) {
                photoViewerFragment.setCaptionVisible(captionsVisible, false);
            }
        }
        return true;
    }

    public void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the one used by checkStoragePermission, is handled here. All other
        // codes go to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, as happens when the request is interrupted, counts as not
        // granted and does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // The caption state is read before super restores the view state. A missing key
            // defaults to true, the same as in onCreate.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read.
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // Names photo_main as the layout. onCreate casts the view R.id.pager to PhotoViewPager and
        // R.id.contentAdLayout to LinearLayout.
        setContentView(R.layout.photo_main);
    }
}
