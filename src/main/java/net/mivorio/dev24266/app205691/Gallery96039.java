/*
 * Shows swipeable photo assets named in a string array resource, with optional caption toggling,
 * sharing and set-as-wallpaper actions. The pager adapter builds a PhotoViewerFragment per index
 * from three parallel arrays and tracks live fragments by weak reference, so the shared
 * captionState, kept across recreation in the saved bundle, reaches each live page. Setting a
 * wallpaper passes a storage-permission check, copies the asset into the public Pictures folder,
 * registers it with MediaStore and opens a set-as chooser, falling back to WallpaperManager. The
 * wallpaperPending flag ties that fallback to the receiver that confirms the change.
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

public class Gallery96039 extends MivorioActivity implements ViewPager.OnPageChangeListener {
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first photo.
     */
    private boolean useIndexExtra = false;
    /**
     * Feature switches: each gates its menu entries and the code behind them, so with false the
     * matching option is removed from or never added to the menus, and the handlers return early.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * listens for the whole life of the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure or once the
     * success toast is shown, so wallpaper changes that do not come from that call produce no
     * toast here.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility shared by every page: onCreate and onRestoreInstanceState overwrite this
     * initial value from the saved bundle or captionsEnabled, and the captions menu item flips it.
     */
    private boolean captionState = captionsEnabled;
    /**
     * Obtained in onCreate before the adapter exists, then handed to each fragment the adapter
     * creates.
     */
    private PhotoHelper photoHelper = null;

    /**
     * An inner class rather than a static one, so it can read and clear the activity's
     * wallpaperPending flag.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The broadcast arrives for any wallpaper change; only one that follows this
            // activity's own setStream call shows the toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the PhotoViewPager with id pager and the contentAdLayout
        // LinearLayout that onCreate looks up and casts.
        setContentView(R.layout.photo_main);
    }

    // Copies the photo asset into the public Pictures folder and returns the file Uri of the copy.
    private Uri saveImageToGallery(int position, boolean wallpaperImage) {
        String path = getPhotoPath(position);
        String desiredFileName;
        String desiredFileExtension;
        // getPhotoPath returns "" for an out-of-range or blank entry; that case yields no source
        // Uri and the method returns null before touching storage.
        Uri src = (path != "" ? Uri.parse(path) : null);
        File destFile = null;

        if (src == null) return null;

        String fileName = src.getLastPathSegment();
        // The extension keeps its dot, so the asset "rose.jpg" gives ".jpg".
        desiredFileExtension = fileName.substring(fileName.lastIndexOf("."));
        // Wallpaper copies get the fixed base name "wallpaper", so repeated saves become
        // wallpaper.jpg, wallpaper1.jpg and so on through uniqueFilePath; other copies use the
        // asset's file name as the base.
        if (wallpaperImage) {
            desiredFileName = "wallpaper";
            if (fileName == null || "".equals(fileName)) {
                desiredFileExtension = ".jpg";
            } else {
                desiredFileExtension = fileName.substring(fileName.lastIndexOf("."));
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                desiredFileName = "image";
                desiredFileExtension = ".jpg";
            } else {
                desiredFileName = fileName;
            }
        }
        File dest;
        // getExternalStoragePublicDirectory exists from API 8; older systems get the same Pictures
        // subfolder built by hand from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Himpunan Doa Amalan");
        } else {
            dest = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
        }
        // Ensure destination path exists
        if (!dest.exists()) //noinspection ResultOfMethodCallIgnored
            dest.mkdirs();
        String destPath = dest.getAbsolutePath();
        if (destPath != null) destPath = uniqueFilePath(destPath, desiredFileName, desiredFileExtension);
        Uri fileUri = (destPath != null ? Uri.parse(destPath) : null);
        if (fileUri != null) destFile = new File(fileUri.getPath());
        if (destFile != null) {
            try {
                // AssetManager.openFd works only on assets stored uncompressed in the package; any
                // IOException here or while copying makes the method return null.
                AssetFileDescriptor sourceAFD = getResources().getAssets().openFd(path);
                copyAssetToFile(sourceAFD, destFile);
                // Media scanner scan
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                // Asks the media scanner to index the new file so gallery apps and the MediaStore
                // lookup that follows can see it.
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The file Uri, not a content Uri; setPhotoAs converts it with findOrInsertMediaUri before
        // handing it to other apps.
        return fileUri;
    }

    /**
     * Maps a file on disk to a content Uri in the external images table: it queries by the DATA
     * column (the absolute path), returns the matching row's _ID appended to the table Uri, else
     * inserts a row carrying only the path when the file exists, else returns null. Other apps
     * receive this content Uri rather than the file path.
     */
    private static Uri findOrInsertMediaUri(Context context, File targetFile) {
        String filePath = targetFile.getAbsolutePath();
        Cursor cursor;
        ContentResolver cr = context.getContentResolver();
        // Need to determine if the file exists in the MediaStore
        cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] {filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Found the file in the MediaStore
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (targetFile.exists()) {
                // Need to insert a record into MediaStore
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                // insert can itself return null, which setPhotoAs treats like a missing file and
                // stops.
                return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            return null;
        } finally {
            // Runs on every return path, including the two early returns above, so the cursor is
            // never left open.
            if (cursor != null) cursor.close();
        }
    }


    // Appends a counter to the file name until no file with that name exists.
    private static String uniqueFilePath(final String dir, String fileNameInit, String extensionInit) {
        // Tried names restart from fileNameInit each time, so counters never stack: with
        // wallpaper.jpg and wallpaper1.jpg present, serial reaches 2 and the result ends in
        // wallpaper2.jpg.
        int serial = 0;
        String extension = extensionInit;
        String fileName = fileNameInit;
        File check = new File(dir, fileName + extension);
        while (check.exists()) {
            serial++;
            fileName = fileNameInit + serial;
            check = new File(dir, fileName + extension);
        }
        // Returns a URI string with the file scheme, not a plain path, so the caller must parse
        // it.
        return "file://" + dir + File.separator + fileName + extension;
    }

    /**
     * The value 2 is also written as a literal in the direct request below and in
     * onRequestPermissionsResult; all three must stay equal or the result is handed to the
     * superclass and the wallpaper is never set.
     */
    private int permissionRequestCode;

    /**
     * Entry point for both wallpaper menu actions. With WRITE_EXTERNAL_STORAGE granted it sets the
     * current page as wallpaper at once; otherwise it requests the permission, first through a
     * rationale dialog when the system asks for one, and onRequestPermissionsResult resumes the
     * work once granted.
     */
    private void checkStoragePermissionThenSet() {
        int fsPermissionCheck;
        permissionRequestCode = 2;

        fsPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write permission check: do we need to ask for it or can we proceed?
        if (fsPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The dialog uses this handler for both buttons; Cancel falls through here
                        // and nothing is requested or set.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery96039.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), clickHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            // Uses the page on screen when the permission is already held.
            setWallpaperFromAsset(pager.getCurrentItem());
        }
    }

    /**
     * instantiateItem returns the fragment already held for a position or creates one, so this
     * works whether or not the page exists yet. The bounds check matters because onPageScrolled
     * passes position + 1, which on the last page is past the end.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Creates page fragments on demand and, being state-based, saves and drops fragments for pages
     * far from view. fragmentRefs lets the activity reach the fragments still alive by position to
     * push caption changes to them.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep this map from holding destroyed fragments in memory; entries are
         * cleared in destroyItem and replaced in instantiateItem.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // A cleared reference returns null from get, so the captions loop skips this page
            // until it is instantiated again.
            WeakReference<Fragment> oldFragmentRef = fragmentRefs.get(position);
            if (oldFragmentRef != null) {
                oldFragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array; the title and caption arrays are
            // indexed by the same position in getItem, so they must be at least as long.
            return getResources().getStringArray(R.array.Gallery96039_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;

            Resources resources = getResources();
            if (resources == null) return null;

            String[] photoFileNames = resources.getStringArray(R.array.Gallery96039_photo_files);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery96039_photo_titles);
            String[] photoAltTexts = resources.getStringArray(R.array.Gallery96039_photo_captions);

            if (photoFileNames != null && photoCaptions != null && photoAltTexts != null) {
                // The fragment receives the current captionState, so a page created after a toggle
                // already matches the others; the path prefix is the same one getPhotoPath builds.
                fragment = PhotoViewerFragment.newInstance("Gallery96039/gallery_3/" + photoFileNames[position],
                        photoCaptions[position], photoAltTexts[position], captionState, photoHelper);
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return an existing fragment rather than a new one; either way the
            // old reference is cleared and replaced so the map points at the fragment actually in
            // use.
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment fragmentItem = (PhotoViewerFragment) fragment;
                WeakReference<Fragment> oldFragmentRef = fragmentRefs.get(position);
                if (oldFragmentRef != null) {
                    oldFragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragmentItem));
            }
            return fragment;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        return;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe two pages share the screen; between pages 3 and 4 position is 3, so both
        // 3 and 4 are brought to the current caption state as the incoming page appears.
        updateFragment(position, captionState, false);
        updateFragment(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.activeView = null;
        updateFragment(position, captionState, false);
    }

    /**
     * One static helper serves every instance of this activity for the parent check.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Maps each unpinned detail style to its pinned counterpart and returns any other style
     * unchanged, so the toolbar of this screen always uses a pinned style.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The default true applies only when the key is missing; onCreate reads the same key,
            // so a restored bundle gives the same value in both places.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery96039_activity_title);
        if (savedInstanceState != null) {
            // Saved state takes priority; on a fresh start captions follow captionsEnabled.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionState = captionsEnabled;
        }
        // Must run before the adapter is set, because getItem passes photoHelper into every
        // fragment it creates.
        photoHelper = PhotoHelper.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16dp gap between pages to pixels; on a density of 2.0 that is 32 pixels, with
        // the cast truncating any fraction.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (useIndexExtra) {
            Bundle extras = getIntent().getExtras();
            int photoIndex = -1;
            if (extras != null) {
                // -1 serves both as the missing-extra default and as the value that leaves the
                // pager on its first page.
                photoIndex = extras.getInt("index_position", -1);
            }
            if (photoIndex != -1) {
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(photoIndex, false);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the same content ad into the same container as onCreate does.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key must match the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the page on screen when the result arrives, which is the one that was
                    // showing when the request was made unless the user swiped meanwhile.
                    setWallpaperFromAsset(pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Both buttons share clickHandler, which tells them apart by the button constant it receives.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler);
        builder.create().show();
    }

    /**
     * Copies through an 8 KB buffer until read returns -1; an IOException during the copy or while
     * closing is logged and rethrown, so saveImageToGallery returns null.
     */
    private static void copyAssetToFile(AssetFileDescriptor sourceDescriptor, File destination) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buf = new byte[8192];
            inputStream = new BufferedInputStream(sourceDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destination));
            for (int length = inputStream.read(buf); length != -1; length = inputStream.read(buf)) {
                outputStream.write(buf, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's private files folder and returns an ACTION_SEND intent
     * carrying a FileProvider content Uri with a read grant, which lets the receiving app open a
     * file it could not reach by path. Returns null when sharing is off, the path is empty or any
     * step throws.
     */
    private Intent buildShareIntent(int position) {
        if (! shareEnabled) return null;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        String path = getPhotoPath(position);
        if (path != "") {
            String ext = path.substring(path.lastIndexOf("."));
            // A millisecond timestamp plus the asset's extension gives each share its own file,
            // for example 1234567 and ".png" give "1234567.png".
            String filename = System.currentTimeMillis() + ext;
            File shareFile = new File(getFilesDir(), filename);
            InputStream istr = null;
            FileOutputStream ostr = null;
            try {
                istr = getAssets().open(path);
                byte[] buf = new byte[1024];
                int nRead;
                ostr = new FileOutputStream(shareFile);
                // Stops when read returns 0 or -1.
                while ((nRead = istr.read(buf, 0, buf.length)) > 0) {
                    ostr.write(buf, 0, nRead);
                }
                ostr.close();
                istr.close();
                Uri sourceUri;
                sourceUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, sourceUri);
            } catch (Exception e) {
                PhotoHelper.closeQuietly(ostr);
                PhotoHelper.closeQuietly(istr);
                // Streams opened before the failure are closed here, because the normal close
                // calls above were skipped.
                return null;
            }
        } else {
            return null;
        }
        return sendIntent;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using; a null share intent
     * gives a null result, which both callers check before startActivity.
     */
    private Intent createShareChooser(int position) {
        if (! shareEnabled) return null;
        Intent resultIntent = null;
        Intent shareIntent = buildShareIntent(position);
        if (shareIntent != null) {
            resultIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return resultIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        // The inflated menu contains the caption and wallpaper items; each is removed when its
        // feature is off, while the share item is added only in code.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem mi = null;
            // Uses R.id.share so onOptionsItemSelected routes the tap to the share chooser.
            mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    // Shown always as a toolbar action with the share icon rather than in the
                    // overflow.
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // All context items have item id 0, so the group id (1 for wallpaper, 3 for share) is
            // what onContextItemSelected switches on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Builds the asset path for a position, for example entry "a.jpg" at position 0 gives
     * "Gallery96039/gallery_3/a.jpg"; out of range or blank entries give "", which every caller
     * treats as nothing to do.
     */
    private String getPhotoPath(int position) {
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery96039_photo_files);
        return (position >= 0 && position < photoFileNames.length && !"".equals(photoFileNames[position]) ?
                "Gallery96039/gallery_3/" + photoFileNames[position] : "");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            // Groups match those added in onCreateContextMenu; group 2 is consumed with no action.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermissionThenSet();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareChooser(currentItem);
                        if (intent != null) {
                            startActivity(intent);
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


    /**
     * On API 9 and later, or when CompatHelper reports set-as support, it hands off to the
     * gallery-copy and chooser path in setPhotoAs; otherwise it streams the asset straight into
     * WallpaperManager.
     */
    private void setWallpaperFromAsset(int position) {
        if (!wallpaperEnabled) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported()) {
            setPhotoAs(position);
        } else {
            String path = getPhotoPath(position);
            if (path != "") {
                InputStream istr = null;
                try {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast this call
                    // causes finds it true and the receiver shows the success toast.
                    wallpaperPending = true;
                    istr = getResources().getAssets().open(path);
                    WallpaperManager.getInstance(this).setStream(istr);
                    // The returned title is not used.
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                } finally {
                    // Closes the asset stream on success, failure and the early return alike.
                    PhotoHelper.closeQuietly(istr);
                }
            }
        }
    }

    /**
     * Runs three steps, each returning silently on an empty or null result: resolve the asset
     * path, copy the asset to the Pictures folder, then map the copy to a MediaStore content Uri,
     * before offering the "set picture as" chooser.
     */
    private void setPhotoAs(int position) {

        if (!wallpaperEnabled) return;

        String path = getPhotoPath(position);
        if (path == "") return;

        // wallpaperEnabled is always true at this point, so the copy is saved under the
        // "wallpaper" base name.
        Uri sourceUri = saveImageToGallery(position, wallpaperEnabled);
        if (sourceUri == null) return;
        Uri mediaUri = findOrInsertMediaUri(this, new File(sourceUri.getPath()));
        if (mediaUri == null) return;

        // ACTION_ATTACH_DATA with an image type is the "set picture as" request; the mimeType
        // extra repeats the type for receivers that read it from extras.
        Intent chooser = new Intent(Intent.ACTION_ATTACH_DATA);
        chooser.setDataAndType(mediaUri, "image/*");
        chooser.putExtra("mimeType", "image/*");
        // Grants go on the inner intent so the app picked in the chooser can open the content Uri.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        chooser = Intent.createChooser(chooser, getString(R.string.set_as_chooser_title));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getActivityTitleForAnalytics();
        AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
        AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException anfEx) {
            // If the chooser cannot start, a CompatHelper fallback is shown when one exists,
            // otherwise the asset is streamed to WallpaperManager as in setWallpaperFromAsset,
            // with the same pending flag and failure toast.
            if (CompatHelper.hasWallpaperFallback()) {
                CompatHelper.showWallpaperFallback(this);
            } else {
                try {
                    if (path != "") {
                        InputStream istr = null;
                        try {
                            wallpaperPending = true;
                            istr = getResources().getAssets().open(path);
                            WallpaperManager.getInstance(this).setStream(istr);
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                        } catch (IOException e) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            PhotoHelper.closeQuietly(istr);
                        }
                    }
                } catch (NullPointerException npEx) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The share and wallpaper items exist only when their features are on, as set up in
            // onCreateOptionsMenu.
            case R.id.share:
                {
                    Intent intent = createShareChooser(pager.getCurrentItem());
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                {
                    checkStoragePermissionThenSet();
                }
                return true;
            case R.id.captions:
                {
                    // The page on screen changes with animation. Other live pages reached through
                    // the weak references update without animation.
                    captionState = !captionState;
                    int currentPosition = pager.getCurrentItem();
                    updateFragment(currentPosition, captionState, true);
                    // Pages without a live fragment have no map entry or a cleared reference and
                    // are skipped; they pick up captionState when getItem creates them again.
                    for (int page = 0; page < pagerAdapter.getCount(); page++) {
                        Fragment fragment = null;
                        WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(page);
                        if (fragmentRef != null) {
                            fragment = fragmentRef.get();
                        }
                        PhotoViewerFragment pwFragment = (PhotoViewerFragment) fragment;
                        if (page != currentPosition && pwFragment != null)
                            pwFragment.setCaptionVisible(captionState, false);
                    }
                }
                // Falls through to the return true below, the same result the other cases return
                // directly.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The label passed with analytics for this screen.
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called in the wallpaper paths, which do not use the returned title.
        return getString(R.string.Gallery96039_activity_title);
    }
}
