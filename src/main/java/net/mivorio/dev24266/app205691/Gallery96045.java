/*
 * Shows a grid of photo thumbnails taken from the app's assets, and a tap opens a detail screen at
 * the chosen position; optional context-menu actions set a photo as wallpaper or share it.
 * onCreate sizes square cells from the display and attaches GalleryAdapter, whose ThumbnailHolder
 * reports taps through ItemClickListener and builds the context menu with the adapter position as
 * the item id. The wallpaper action checks write-storage permission first, holding the position in
 * pendingItemId until onRequestPermissionsResult. It then either streams the asset straight to
 * WallpaperManager, or copies it to the public Pictures folder, registers it with MediaStore and
 * offers it through an ACTION_ATTACH_DATA chooser.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery96045 extends MivorioActivity implements ItemClickListener {

    /**
     * Resolved through ActivityIdResolver only while it still holds -1, so onCreate fills it once
     * per instance.
     */
    int cachedSourceId = -1;
    private int unusedIndex = -1;

    /**
     * Static so the nested static ThumbnailHolder can read it; it gates the wallpaper menu entry,
     * context-menu registration and both wallpaper code paths.
     */
    private static boolean wallpaperEnabled = false;
    /**
     * Static for the same reason as wallpaperEnabled; it gates the share menu entry and the share
     * intent in onContextItemSelected.
     */
    private static boolean shareEnabled = false;
    /**
     * Set just before a wallpaper stream is written and cleared on failure or by
     * WallpaperReceiver, so only wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Request code used by the rationale dialog's requestPermissions call; it is set to 2 so
     * onRequestPermissionsResult matches it the same way as the direct request.
     */
    int permissionRequestCode;
    /**
     * Adapter position of the photo picked from the context menu, kept across the asynchronous
     * permission request so onRequestPermissionsResult knows which photo to use.
     */
    private int pendingItemId;

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Square thumbnail size in pixels, derived from the display in onCreate and handed to
     * GalleryAdapter.
     */
    private int columnWidth = 0;
    /**
     * Number of grid columns, computed together with columnWidth in onCreate.
     */
    private int spanCount = 0;

    /**
     * 1 selects a GridLayoutManager with spacing decoration; 0 or any other value falls back to a
     * single vertical list.
     */
    private int layoutMode = 1;
    /**
     * Shared across instances and used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    GalleryAdapter adapter;

    /**
     * Shows the success toast once per change this activity started, then clears the pending flag
     * so later wallpaper changes made elsewhere stay silent.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri copyPhotoToPictures(int position, boolean asWallpaper) {
        String assetName = getPhotoPath(position), uriString, fileName = null, fileExtension = null;
        Uri pictureUri = null;
        File pictureFile = null;
        if (assetName != "") {
            Uri uri = Uri.parse(assetName);
            if (uri != null) {
                fileName = uri.getLastPathSegment();
                // Takes everything from the last dot, so "photo01.png" yields ".png".
                fileExtension = fileName.substring(fileName.lastIndexOf("."));
                if (asWallpaper) {
                    // just force it to always be "wallpaper"
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                    else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
                // API 8 and later use the public Pictures directory; older versions build the same
                // Pictures path by hand under the external storage root.
                File picturesDir = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                // The folder may not exist on the first save, so the whole directory tree is
                // created before a file name is chosen.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String savePath = picturesDir.getAbsolutePath();
                if (savePath != null) {
                    // Picks a name that does not collide with an existing file, so earlier copies
                    // are not overwritten.
                    uriString = uniqueFileUri(savePath, fileName, fileExtension);
                    if (uriString != null) {
                        pictureUri = Uri.parse(uriString);
                    }
                    if (pictureUri != null) {
                        pictureFile = new File(pictureUri.getPath());
                    }
                }
                if (pictureFile != null) {
                    try {
                        // openFd reads the asset through a file descriptor.
                        copyStream(getResources().getAssets().openFd(assetName), pictureFile);
                        // now we have to tell the Gallery to rescan and make the image show up
                        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri);
                        sendBroadcast(broadcastIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written file and returns null, so callers do not
                        // register a broken image with MediaStore.
                        pictureFile.delete();
                        pictureUri = null;
                    }
                }
            }
        }
        return pictureUri;
    }

    /**
     * Returns the MediaStore content Uri for a file, looking it up by its absolute path in the
     * DATA column first. If no row matches and the file exists, a new row holding just that path
     * is inserted; otherwise null is returned. For an existing row with id 42 the result is
     * EXTERNAL_CONTENT_URI with "/42" appended.
     */
    private static Uri findOrInsertMediaUri(Context context, File pictureFile) {
        Uri mediaUri = null;
        String path = null;
        ContentValues values = null;

        path = pictureFile.getAbsolutePath();
        String[] projection = new String[] { MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query (
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { path },
                null
        );
        // moveToFirst is false for an empty result, which sends an unregistered file to the insert
        // branch.
        if ((cursor != null) && (cursor.moveToFirst())) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else {
            if (pictureFile.exists()) {
                values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        // Closed after either branch, once the id has been read.
        if (cursor != null)
            cursor.close();
        return mediaUri;
    }

    /**
     * Appends an increasing counter to the base name until no file with that name exists in dir.
     * Example: with "image.jpg" and "image1.jpg" present, the loop tries "image.jpg", then
     * "image1.jpg", then returns the path for "image2.jpg".
     */
    private static String uniqueFileUri(String dir, String baseName, String extension) {
        String newName = baseName + extension;
        File newFile = new File(dir, newName);
        int i = 0;
        while (newFile.exists()) {
            i++;
            newName = baseName + i + extension;
            newFile = new File(dir, newName);
        }
        return "file://" + dir + File.separator + newName;
    }

    /**
     * Copies the asset bytes into the target file through buffered streams in 8 KB chunks. Read or
     * write errors are logged and rethrown so the caller can delete the partial file.
     */
    private static void copyStream(AssetFileDescriptor afd, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in  = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed in finally whether or not the copy succeeded; a close error
            // is also rethrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid position to an asset path under "Gallery96045/gallery_7/" using the photo_files
     * array; an empty entry yields "", which callers treat as no photo. Example: entry "a.jpg"
     * gives "Gallery96045/gallery_7/a.jpg".
     */
    private String getPhotoPath(int position) {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery96045_photo_files);
        String path = "";
        if (!"".equals(photoFiles[position]))
            path = "Gallery96045/" + "gallery_7" + "/" + photoFiles[position];
        return path;
    }

    /*
        Below API 9 (unless the helper asks for the chooser) the wallpaper is set directly
        through the WallpaperManager; otherwise the picture is copied out and handed to
        another app with Intent.ACTION_ATTACH_DATA.
        Prior to API 8 the android.os.Environment.getExternalStoragePublicDirectory() doesn't exist
        so we need a whole different approach
     */
    private void setAsWallpaper(int position) {
        // Does nothing unless wallpaperEnabled is set; API 9 and later, or a device where
        // CompatHelper reports set-as support, go through setPictureAs.
        if (wallpaperEnabled)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported())
                setPictureAs(position);
            else {
                String assetName = getPhotoPath(position);
                if (assetName != "") {
                    try {
                        // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast caused by
                        // the change finds the flag set and shows the toast.
                        wallpaperPending = true;
                        InputStream stream = getResources().getAssets().open(assetName);
                        try {
                            WallpaperManager.getInstance(this).setStream(stream);
                        } finally {
                            // Closed in finally so the asset stream is released even if setStream
                            // throws.
                            stream.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetName);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        // The flag is cleared on failure so a later unrelated wallpaper change
                        // does not report success.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
    }

    /**
     * Copies the photo out as a "wallpaper" file, resolves its MediaStore Uri and offers it to
     * other apps through an ACTION_ATTACH_DATA chooser. If no activity can handle the intent, it
     * uses the CompatHelper fallback or sets the wallpaper directly. Nothing happens when the copy
     * or the MediaStore lookup gives null.
     */
    private void setPictureAs(int position) {
        if (wallpaperEnabled) {
            Uri pictureUri = null;
            String assetName = getPhotoPath(position);
            if (assetName != "") {
                // wallpaperEnabled is true inside this block, so the copy is always named in
                // wallpaper mode here.
                pictureUri = copyPhotoToPictures(position, wallpaperEnabled);
                Uri mediaUri = (pictureUri == null) ? null : findOrInsertMediaUri(this, new File(pictureUri.getPath()));

                if (mediaUri != null) {
                    Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setIntent.setDataAndType(mediaUri, "image/*");
                    setIntent.putExtra("mimeType", "image/*");
                    // The grant flags let the receiving app open the content Uri.
                    setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    setIntent = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK is added to the chooser intent itself, after wrapping.
                    setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", assetName);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try {
                        startActivity(setIntent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // for devices with no apps to handle the intent we fall back on
                        // setting the wallpaper directly
                        if (CompatHelper.hasWallpaperFallback())
                            CompatHelper.showWallpaperFallback(this);
                        else {
                            try {
                                if (assetName != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(assetName);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        } finally {
                                            stream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetName);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ex) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ex) {
                                // silently fail
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Opens the detail activity, loaded by class name, at the tapped position passed as
     * "index_position"; CLEAR_TOP reuses an instance already in the back stack. If the class
     * cannot be loaded the tap is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        try {
            Class<?> targetClass = Class.forName("net.mivorio.dev24266.app205691.Gallery96045_Content");
            Intent intent = new Intent(this, targetClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return (parentChecker.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity can navigate back to, taken from the activity_000_classes
        // resource array.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the grid is built; onDestroy unregisters the same receiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);
        if (cachedSourceId == -1)
            cachedSourceId = ActivityIdResolver.resolve(this);
        setToolbarTitle(R.string.Gallery96045_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            // figure out how many photos to show per row and set the width appropriately since
            // we need to have everything sized relative to the screen width
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Cells are a third of the shorter display side. Portrait 1080x1920 gives min(360,
            // 640) = 360, 3 columns and a final width of 360. Landscape 1920x1080 gives 360, then
            // 1920/360 = 5 columns.
            columnWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
            spanCount = display.getWidth()/columnWidth;
            // Rounds the column count up when the width does not divide evenly: in the landscape
            // example 5 < 5.33, so spanCount becomes 6 and the recomputed columnWidth is 1920/6 =
            // 320.
            if (spanCount < display.getWidth()/(double)columnWidth)
                ++spanCount;
            // rejigger the widths after possibly adjusting the spanCount above
            columnWidth = display.getWidth()/spanCount;
            // Fixed size is allowed because cell size depends only on columnWidth, not on the
            // content.
            recyclerView.setHasFixedSize(true);
            switch (layoutMode)
            {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new GalleryAdapter(this, columnWidth, this);
            // Spacing is added only in grid mode; the list layout gets no decoration.
            if (layoutMode == 1)
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            recyclerView.setAdapter(adapter);
        }
        // Loads the ad into the content ad layout as soon as the view exists; onDelayedAdLoad
        // repeats this for later loads.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; unregistering after the activity is gone
        // would leak the receiver otherwise.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the menu group set in ThumbnailHolder.onCreateContextMenu: group 1
     * (Menu.FIRST) is wallpaper and group 3 (Menu.FIRST + 2) is share, with the item id carrying
     * the adapter position. Unhandled groups and items without a position go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = -1;
        boolean superdone = false;
        selectedItem = item.getItemId();
        // RecyclerView.NO_POSITION is -1, which holders report for views no longer bound to a
        // position.
        if (item.getItemId() == RecyclerView.NO_POSITION)
            superdone = super.onContextItemSelected(item);
        else
            switch (item.getGroupId()) {
            case 1:{
                if (wallpaperEnabled) {
                    // Stores the request code and position before any permission prompt, because
                    // the result arrives later in onRequestPermissionsResult.
                    permissionRequestCode = 2;
                    pendingItemId = selectedItem;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            // Only the positive button requests the permission; cancel just closes
                            // the dialog.
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery96045.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                    }
                                }
                            };
                            new AlertDialog.Builder(this).setMessage(message)
                                    .setPositiveButton(android.R.string.ok, clickListener)
                                    .setNegativeButton(android.R.string.cancel, clickListener)
                                    .create().show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    } else {
                        // The user has already allowed this before...just do our thing
                        setAsWallpaper(pendingItemId);
                    }
                }
            }
            // fall-through
            case 2: {
                // Reached directly for group 2 and by fall-through from group 1, marking the item
                // as handled.
                superdone = true;
                break;
            }
            // Shares the photo at the item's position as image/jpeg through a chooser, using a
            // content Uri built from the app's FileAssetProvider authority plus the asset path.
            case 3: {
                Intent intent = null;
                if (shareEnabled) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    String assetName = getPhotoPath(selectedItem);
                    if (assetName != "") {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/" + assetName));
                        intent = Intent.createChooser(intent, getString(R.string.share_using));
                    } else {
                        intent = null;
                    }
                }
                // intent stays null when sharing is off or the asset path is empty, and then
                // nothing is started.
                if (intent != null)
                    startActivity(intent);
                superdone = true;
            }
            }
        // Anything not marked handled above is passed on to the superclass.
        if (!superdone)
            superdone = super.onContextItemSelected(item);
        return superdone;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                // The result arrays can be empty when the request is interrupted, so the length is
                // checked before reading the first result.
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED))
                    // Yay...successful permission request!
                    setAsWallpaper(pendingItemId);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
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
     * Supplies one square thumbnail per entry of the photo_index_files array. Positions line up
     * with the photo_files array that getPhotoPath uses for wallpaper and share actions.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private PhotoHelper   photoHelper = null;
        Resources resources;
        int photoIndexArray = R.array.Gallery96045_photo_index_files;
        String []photoFiles;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public GalleryAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            photoHelper = PhotoHelper.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArray);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Loads the thumbnail through PhotoHelper. The ImageView is tagged with the asset path
         * before the lookup; if a cached drawable comes back it is shown at once and the tag is
         * cleared. Otherwise the ImageLoadTask built here is given to loadDrawable along with the
         * tagged view.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GalleryAdapter.ThumbnailHolder thumbnailHolder = (GalleryAdapter.ThumbnailHolder)holder;
            if ((thumbnailHolder != null) && (thumbnailHolder.thumbnail != null)) {
                // Same folder prefix as getPhotoPath, but the file name comes from the index
                // array.
                String imageFileName = "Gallery96045/" + "gallery_7" + "/" + photoFiles[position];
                ImageLoadTask loadImageTask = new ImageLoadTask(thumbnailHolder.thumbnail, imageFileName);
                thumbnailHolder.thumbnail.setTag(imageFileName);
                BitmapDrawable cachedImage = photoHelper.loadDrawable(imageFileName, loadImageTask);
                if (cachedImage != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(cachedImage);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        /**
         * Inflates one grid entry and wraps it with the thumbnail size and click listener given to
         * the adapter.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View thumbnailHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return (new ThumbnailHolder(thumbnailHolderView, thumbnailSize, clickListener));
        }

        /**
         * Holds one thumbnail view; it forwards taps to the ItemClickListener and builds the
         * context menu for its position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private ItemClickListener itemListener;

            public ThumbnailHolder(View itemView, int size, ItemClickListener listener) {
                super(itemView);
                itemListener = listener;
                itemView.setOnClickListener(this);
                // The context menu is attached only when at least one of the wallpaper or share
                // actions is enabled.
                if (wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);
                thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                // Forces the thumbnail to a size by size square so every cell matches the computed
                // column width.
                if (thumbnail != null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            }

            @Override
            public final void onClick(View v) {
                if (itemListener != null) {
                    // This can be RecyclerView.NO_POSITION (-1) if the view has been detached from
                    // the adapter.
                    int position = getAdapterPosition();
                    itemListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // Group ids here must match the switch in onContextItemSelected: Menu.FIRST is 1
                // for wallpaper, and Menu.FIRST + 2 is 3 for share.
                if (wallpaperEnabled)
                    menu.add(Menu.FIRST, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(Menu.FIRST + 2, position, 0, R.string.photo_context_menu_share);
            }
        }
    }
}
