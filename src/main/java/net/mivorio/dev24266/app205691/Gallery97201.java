/*
 * Shows photos bundled as app assets in a swipeable pager, one PhotoViewerFragment per entry of
 * the photo file string array, with optional captions, sharing and set-as-wallpaper actions. The
 * wallpaperEnabled, shareEnabled and captionsEnabled flags decide which menu entries are added and
 * whether the matching actions run. Caption visibility lives in captionsShown; it is saved under
 * "CaptionState", and refreshPhotoFragment and the adapter's weak reference map push it to the
 * fragments. Setting a wallpaper goes from requestStorageAndSetWallpaper through the storage
 * permission check to setAsWallpaper, which either exports a copy and offers it to other apps or
 * writes the asset straight to WallpaperManager. A receiver registered in onCreate and removed in
 * onDestroy confirms the direct route with a toast.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as both the activity and its pager's page listener, so page changes call back into this
 * class.
 */
public class Gallery97201 extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    /**
     * Set to 2 before any permission request so the rationale dialog's listener, which runs later,
     * sends the same code that onRequestPermissionsResult checks.
     */
    private int permissionRequestCode;
    int initialPosition = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of page 0.
     */
    private boolean useIntentIndex = false;
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Built with the activity so the very instance registered in onCreate is the one unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * True only between a direct WallpaperManager write and the resulting WALLPAPER_CHANGED
     * broadcast, so wallpaper changes made by other apps show no toast here.
     */
    private boolean wallpaperPending = false;
    /**
     * Takes captionsEnabled at construction; onCreate then replaces it with the saved state or
     * with captionsEnabled again.
     */
    private boolean captionsShown = captionsEnabled;
    /**
     * Null until onCreate; getItem hands it to every fragment it builds, so the adapter must not
     * build pages before onCreate sets it.
     */
    private PhotoHelper photoHelper = null;

    /**
     * Inner class that reads and clears the outer wallpaperPending flag, so one direct wallpaper
     * set gives at most one toast.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery97201.this.wallpaperPending) {
                Toast.makeText(context, net.mivorio.dev24266.app205691.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery97201.this.wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to a weak reference to the last fragment instantiated there. Weak
         * references let the state adapter drop off-screen fragments while the caption toggle can
         * still reach the ones still alive. Entries are cleared, never removed, so the map holds
         * at most one entry per position.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // After the superclass removes the fragment, clearing its reference makes the caption
            // loop in onOptionsItemSelected skip that position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = this.fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // Reads the array again on each call; the page count is always the length of the file
            // name array.
            return Gallery97201.this.getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97201_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = Gallery97201.this.getResources();
            if (resources != null) {
                String[] fileNames = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97201_photo_files);
                String[] photoTitles = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97201_photo_titles);
                String[] photoCaptions = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97201_photo_captions);
                // The three arrays are read as parallel: the titles and captions arrays must have
                // an entry at every position the file array has, or indexing here throws.
                if (!(fileNames == null || photoTitles == null || photoCaptions == null)) {
                    // The fragment takes the current captionsShown, so a page rebuilt after a
                    // toggle starts in the toggled state.
                    fragment = PhotoViewerFragment.newInstance("Gallery97201/gallery_78/" + fileNames[position], photoTitles[position], photoCaptions[position], Gallery97201.this.captionsShown, Gallery97201.this.photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for this position, or builds
            // one through getItem.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                // The cast assumes getItem produced a PhotoViewerFragment for every position.
                PhotoViewerFragment frag = (PhotoViewerFragment) item;
                WeakReference<Fragment> ref = this.fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                // Replaces any earlier reference for the position, so the map tracks only the
                // newest fragment.
                this.fragmentRefs.put(position, new WeakReference<>(frag));
            }
            return item;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev24266.app205691.R.string.Gallery97201_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned twin; any other style id passes through
        // unchanged.
        int themeResid = super.getDetailOverridesResId();
        if (themeResid == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            themeResid = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (themeResid == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedNoImage) {
            themeResid = net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedNoImage;
        }
        return themeResid;
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev24266.app205691.R.layout.photo_main);
    }

    @Override
    public final void onPageSelected(int position) {
        // Resets the pager's activeView before the newly selected page gets the current caption
        // state.
        this.pager.activeView = null;
        refreshPhotoFragment(position, this.captionsShown, false);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag the current page and the one to its right can both be on screen, so both
        // get the caption state. For the last page, position + 1 equals the count and
        // refreshPhotoFragment ignores it.
        refreshPhotoFragment(position, this.captionsShown, false);
        refreshPhotoFragment(position + 1, this.captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    private void refreshPhotoFragment(int position, boolean showCaptions, boolean animate) {
        // Range guard: with 5 pages, position 5 from onPageScrolled on the last page is skipped.
        if (position >= 0 && position < this.adapter.getCount()) {
            // instantiateItem is used as a lookup: it returns the fragment already held, or
            // creates one through getItem.
            PhotoViewerFragment frag = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, position);
            if (frag != null) {
                frag.setCaptionVisible(showCaptions, animate);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(net.mivorio.dev24266.app205691.R.string.Gallery97201_activity_title);
        if (savedInstanceState != null) {
            // A bundle without the key falls back to true, not to captionsEnabled.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsShown = this.captionsEnabled;
        }
        // Must run before the adapter is created, since getItem passes photoHelper to each
        // fragment.
        this.photoHelper = PhotoHelper.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered here and unregistered in onDestroy; both lifecycle calls must stay paired.
        registerReceiver(this.wallpaperReceiver, filter);
        this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(net.mivorio.dev24266.app205691.R.id.pager);
        // For example, 16 dp at density 2.0 gives 32 px, and the cast truncates any fraction.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);
        if (this.useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            // A missing extras bundle or missing key gives -1, which leaves the pager on page 0.
            int position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(this.wallpaperReceiver);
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
            // Restores the same key as onCreate, which has already run by now, so both paths agree
            // on the value.
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key must match the reads in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", this.captionsShown);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(net.mivorio.dev24266.app205691.R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // The group id tags the action: onContextItemSelected sends group 1 to the wallpaper
            // path and group 3 to sharing. Every item uses item id 0.
            menu.add(1, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = this.pager.getCurrentItem();
        // Guards the -1 case; otherwise the group id chooses the action and the method returns
        // true.
        if (currentPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        requestStorageAndSetWallpaper();
                    }
                    break;
                // Group 2 is consumed with no action and still returns true.
                case 2:
                    break;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareChooser = createShareChooser(currentPosition);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(net.mivorio.dev24266.app205691.R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items are inflated first and then removed when their feature is off; removeItem does
            // nothing for an id not in the menu.
            if (!this.captionsEnabled) {
                menu.removeItem(net.mivorio.dev24266.app205691.R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(net.mivorio.dev24266.app205691.R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // Added with the R.id.share id so that onOptionsItemSelected routes it.
            // SHOW_AS_ACTION_ALWAYS keeps it always on the toolbar.
            MenuItem item = menu.add(Menu.NONE, net.mivorio.dev24266.app205691.R.id.share, 0, net.mivorio.dev24266.app205691.R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.mivorio.dev24266.app205691.R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case net.mivorio.dev24266.app205691.R.id.share:
                Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case net.mivorio.dev24266.app205691.R.id.captions:
                // Flips the shared state first, so fragments built later through getItem also read
                // the new value.
                this.captionsShown = !this.captionsShown;
                int currentPosition = this.pager.getCurrentItem();
                // The visible page animates the change. Other pages still held are updated without
                // animation.
                // Pages whose fragments were collected pick up captionsShown when getItem rebuilds
                // them.
                refreshPhotoFragment(currentPosition, this.captionsShown, true);
                int count = this.adapter.getCount();
                // Walks every position up to the page count; positions with no map entry, or whose
                // fragment was collected, give null and are skipped.
                for (int i = 0; i < count; i++) {
                    PhotoViewerFragment fragment = null;
                    WeakReference<Fragment> ref = this.adapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = (PhotoViewerFragment) ref.get();
                    }
                    if (i != currentPosition && fragment != null) {
                        fragment.setCaptionVisible(this.captionsShown, false);
                    }
                }
                return true;
            case net.mivorio.dev24266.app205691.R.id.set_as_wallpaper:
                requestStorageAndSetWallpaper();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2 is the request code used by requestStorageAndSetWallpaper. An empty result array means
        // the request was cancelled.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the page that is current when the result arrives, which may differ from the
            // page shown when the request was made.
            setAsWallpaper(this.pager.getCurrentItem());
        }
    }

    private void requestStorageAndSetWallpaper() {
        this.permissionRequestCode = 2;
        // Without the permission this asks first, with a rationale if the system says one should
        // be shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // No permission yet: shows the rationale dialog when the system asks for one, and
            // otherwise requests the permission at once with code 2.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(net.mivorio.dev24266.app205691.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel shares this listener and does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery97201.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery97201.this.permissionRequestCode);
                        }
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        // Permission already held, so the wallpaper is set straight away.
        setAsWallpaper(this.pager.getCurrentItem());
    }

    private Uri exportPhoto(int photoPosition, boolean forWallpaper) {
        String path = getPhotoPath(photoPosition);
        Uri exportUri = null;
        if (path != "" && (exportUri = Uri.parse(path)) != null) {
            String name = exportUri.getLastPathSegment();
            // The extension keeps its dot. For example, "gallery/sunset.png" gives name
            // "sunset.png" and extension ".png", so a wallpaper export is saved as
            // "wallpaper.png", or "wallpaper1.png" if that name is taken.
            String extension = name.substring(name.lastIndexOf("."));
            String baseName = name;
            if (forWallpaper) {
                if (name == null || "".equals(name)) {
                    baseName = "wallpaper";
                    extension = ".jpg";
                } else {
                    extension = name.substring(name.lastIndexOf("."));
                    baseName = "wallpaper";
                }
            } else if (name == null || "".equals(name)) {
                baseName = "image";
                extension = ".jpg";
            }
            // On API 8 and newer the public Pictures directory comes from the platform; older
            // builds join the same path by hand under external storage.
            File saveLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
            // The folder is created on the first export; later exports reuse it.
            if (!saveLocation.exists()) {
                saveLocation.mkdirs();
            }
            String saveDir = saveLocation.getAbsolutePath();
            String filePath = null;
            if (saveDir != null) {
                filePath = uniqueFileUrl(saveDir, baseName, extension);
            }
            if (filePath != null) {
                exportUri = Uri.parse(filePath);
            } else {
                exportUri = null;
            }
            File outFile = null;
            if (exportUri != null) {
                outFile = new File(exportUri.getPath());
            }
            if (outFile != null) {
                try {
                    // openFd works only on assets stored uncompressed in the package; a compressed
                    // asset throws an IOException here, which takes the delete branch below.
                    copyAssetToFile(getResources().getAssets().openFd(path), outFile);
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", exportUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    outFile.delete();
                }
            }
        }
        return exportUri;
    }

    private static String uniqueFileUrl(String saveDirPath, String baseName, String extension) {
        String newName = baseName + extension;
        File saveToFile = new File(saveDirPath, newName);
        for (int i = 1; saveToFile.exists(); i++) {
            newName = baseName + i + extension;
            saveToFile = new File(saveDirPath, newName);
        }
        return "file://" + saveDirPath + File.separator + newName;
    }

    /**
     * Resolves a file to a MediaStore content URI. An existing row whose _data column equals the
     * absolute path is reused; otherwise, if the file exists, a new row is inserted with that
     * path. Returns null when the file does not exist.
     */
    private static Uri findMediaUri(Context ctx, File mediaFile) {
        String mediaPath = mediaFile.getAbsolutePath();
        String[] projection = {"_id"};
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data=? ", new String[]{mediaPath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The row id is appended to the images URI; for example, id 42 gives
            // .../images/media/42.
            Uri existingUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            cursor.close();
            return existingUri;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (!mediaFile.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", mediaPath);
        return ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File toFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] bytes = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            // FileOutputStream creates toFile or truncates it if present.
            outputStream = new BufferedOutputStream(new FileOutputStream(toFile));
            while (true) {
                int read = inputStream.read(bytes);
                if (read == -1) {
                    break;
                }
                outputStream.write(bytes, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so that exportPhoto's catch deletes the partial file.
            throw e;
        } finally {
            // A failure while closing replaces any earlier exception
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory and returns an ACTION_SEND intent
     * carrying a content URI for the copy. Returns null when sharing is off, the path is empty, or
     * any step throws. Each call writes a new file, and this method never deletes it.
     */
    private Intent buildShareIntent(int photoPosition) {
        if (this.shareEnabled) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            String path = getPhotoPath(photoPosition);
            if (path != "") {
                String extension = path.substring(path.lastIndexOf("."));
                // The copy is named by the current time in milliseconds plus the asset's
                // extension; for example, 1234567 and ".jpg" give "1234567.jpg".
                String localName = System.currentTimeMillis() + "";
                File localFile = new File(getFilesDir(), localName + extension);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = getAssets().open(path);
                    byte[] buffer = new byte[1024];
                    fos = new FileOutputStream(localFile);
                    while (true) {
                        int read = is.read(buffer, 0, buffer.length);
                        // Stops on end of stream (-1) and also on a zero-length read.
                        if (read <= 0) {
                            break;
                        }
                        fos.write(buffer, 0, read);
                    }
                    fos.close();
                    is.close();
                    // The authority is the package name plus ".provider"; getUriForFile needs a
                    // provider registered under exactly that authority.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", localFile);
                    // Grants the receiving app read access to the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", uri);
                    return shareIntent;
                } catch (Exception e) {
                    return null;
                } finally {
                    // Also closes the streams on the exception path, where the explicit close
                    // calls above were skipped.
                    PhotoHelper.closeQuietly(fos);
                    PhotoHelper.closeQuietly(is);
                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int photoPosition) {
        Intent shareIntent;
        // buildShareIntent is called only when sharing is on, and a null result gives no chooser.
        if (this.shareEnabled && (shareIntent = buildShareIntent(photoPosition)) != null) {
            return Intent.createChooser(shareIntent, getString(net.mivorio.dev24266.app205691.R.string.share_using));
        }
        return null;
    }

    private String getPhotoPath(int photoIndex) {
        String photoPath = "";
        String[] fileNames = getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery97201_photo_files);
        // Gives "" for a negative or out-of-range index and for an empty array entry; callers
        // treat "" as no photo.
        if (photoIndex >= 0 && photoIndex < fileNames.length && !"".equals(fileNames[photoIndex])) {
            photoPath = "Gallery97201/gallery_78/" + fileNames[photoIndex];
        }
        return photoPath;
    }

    private void setAsWallpaper(int photoIndex) {
        if (this.wallpaperEnabled) {
            // On API 9 and newer, or when CompatHelper reports support, the photo goes to
            // setAsPicture; the direct stream write below runs only on other builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
                setAsPicture(photoIndex);
                return;
            }
            String path = getPhotoPath(photoIndex);
            if (path != "") {
                try {
                    // Set before setStream so that the WALLPAPER_CHANGED broadcast the write
                    // causes finds the flag already true.
                    this.wallpaperPending = true;
                    InputStream ins = getResources().getAssets().open(path);
                    try {
                        WallpaperManager.getInstance(this).setStream(ins);
                    } finally {
                        ins.close();
                    }
                    getActivityTitleForAnalytics();
                    // Records two analytics events with the same category and action, the first
                    // labelled with the asset path and the second with no label.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    // Cleared on failure so that a later wallpaper change by another app does not
                    // show the success toast.
                    this.wallpaperPending = false;
                    Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exports a copy of the photo, resolves it to a MediaStore URI and offers it through an
     * ATTACH_DATA chooser so the user picks the app that applies it. When no activity can take the
     * chooser, it uses the CompatHelper fallback if there is one, and otherwise writes the asset
     * to WallpaperManager.
     */
    private void setAsPicture(int photoIndex) {
        if (this.wallpaperEnabled) {
            String path = getPhotoPath(photoIndex);
            if (path != "") {
                // wallpaperEnabled is true inside this branch, so the export is always named
                // "wallpaper" plus the asset's extension.
                Uri sourceUri = exportPhoto(photoIndex, this.wallpaperEnabled);
                Uri uri = findMediaUri(this, new File(sourceUri.getPath()));
                if (uri != null) {
                    Intent wallpaperAttachIntent = new Intent("android.intent.action.ATTACH_DATA");
                    wallpaperAttachIntent.setDataAndType(uri, "image/*");
                    wallpaperAttachIntent.putExtra("mimeType", "image/*");
                    wallpaperAttachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The two flags grant the chosen app read and write access to the media URI.
                    wallpaperAttachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(wallpaperAttachIntent, getString(net.mivorio.dev24266.app205691.R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in a task of its own.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // The CompatHelper fallback, when present, takes priority over the direct
                        // WallpaperManager write.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                            return;
                        }
                        // No app handles the chooser: set the wallpaper directly
                        try {
                            if (path != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream ins = getResources().getAssets().open(path);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(ins);
                                    } finally {
                                        ins.close();
                                    }
                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException ioe) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                            // leave the wallpaper unchanged
                        }
                    }
                }
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // One listener serves both buttons; it acts only on BUTTON_POSITIVE, so cancel simply
        // closes the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }
}
