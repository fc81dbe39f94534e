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

/*
 * Photo gallery index screen showing the gallery's asset photos as a grid of thumbnails.
 */
public class Gallery96036 extends MivorioActivity implements ItemClickListener
{

   /**
     * Save the index position (in this case, the photo index in the asset directory) if a wallpaper or share
     * action is initiated
     */
    private int pendingPosition;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    static private boolean wallpaperSupported;
    static private boolean shareSupported;

    int themeId = -1;
    private int lastPosition = -1;

    private boolean wallpaperPending = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only changes started from this screen produce the toast. Wallpaper changes made by
            // other apps reach this receiver too and are ignored.
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }
        }
    }

    private int columnWidth = 0;
    private int columnCount = 0;
    private int layoutMode = 1;
    protected RecyclerView recyclerView;
    ThumbnailAdapter adapter;

    /**
     * A simple gallery index implementation class for a RecyclerView grid. The photo names are read from the
     * gallery's photo index array resource and the asset path of each photo is passed to a thumbnail view holder.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private PhotoHelper photoHelper = null;
        Resources resources;

        String[] photoFiles;

        int photoIndexFilesId = R.array.Gallery96036_photo_index_files;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public ThumbnailAdapter(final Context context, int thumbSize, ItemClickListener itemClickListener) {
            inflater = LayoutInflater.from(context);
            photoHelper = PhotoHelper.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesId);
            thumbnailSize = thumbSize;
            clickListener = itemClickListener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(view, thumbnailSize, clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder)holder;

            if (thumbnailViewHolder != null && thumbnailViewHolder.thumbnail != null) {
                // Both the adapter and getPhotoPath build paths under the same asset folder, but
                // from different arrays: the photo index files here and the photo files there.
                // Both arrays must list the photos in the same order, because a grid position is
                // passed on unchanged to the wallpaper, share and detail actions.
                String photo = "Gallery96036/gallery_1/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(thumbnailViewHolder.thumbnail, photo);

                // Set a tag on the view for the item that will be bound. This is used to handle the case of an
                // adapter view that is reassigned to another item during bind before the previous lazy drawable load
                // process associated with this view has a chance to complete.
                thumbnailViewHolder.thumbnail.setTag(photo);

                BitmapDrawable drawable =
                        photoHelper.loadDrawable(photo, task);

                if (drawable != null) {
                    thumbnailViewHolder.thumbnail.setImageDrawable(drawable);
                    // A drawable returned at once is shown right away. The tag is cleared so the
                    // view no longer names a load still in progress.
                    thumbnailViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            private ItemClickListener clickListener;

            ImageView thumbnail = null;

            public ThumbnailViewHolder(View view,
                                       int thumbSize,
                                       ItemClickListener itemClickListener) {
                super(view);
                clickListener = itemClickListener;
                view.setOnClickListener(this);

                // Reads the static support flags when the holder is created, so they must be set
                // before the grid binds. Without either action, no context menu is offered.
                if ((wallpaperSupported) || (shareSupported)) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Thumbnails are square, with each side equal to the column width computed in
                    // onCreate.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is
                    // being removed or the adapter is awaiting a layout pass.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperSupported) {
                    // The menu item id carries the adapter position and the group id selects the
                    // action: 1 sets a wallpaper, 3 shares. onContextItemSelected decodes the same
                    // two values.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareSupported) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Make graphic resource copy to publicly available location.   This operation may
     * be initiated by a number of standard system intents.   The file copied is
     * chosen by the application context and the specified position of the photo's index
     * within the context.
     *
     * @param position       - photo's index position in the photo index array
     * @param asWallpaper    - when set, the copy is named "wallpaper" with the
     *                         source photo's extension; otherwise the source
     *                         basename is used.
     *
     * @return Uri - the URI corresponding to the location of the copied photo resources.
     */
    private Uri copyPhotoToPictures(int position, boolean asWallpaper)
    {
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String fileNameBase = photoUri.getLastPathSegment();
                // The extension keeps its dot, e.g. "a.png" gives ".png", because uniqueFileName
                // appends it directly after the base name and any sequence number.
                String fileNameExt = fileNameBase.substring(fileNameBase.lastIndexOf("."));
                if (asWallpaper) {
                    if (fileNameBase != null && !"".equals(fileNameBase)) {
                        fileNameExt = fileNameBase.substring(fileNameBase.lastIndexOf("."));
                        fileNameBase = "wallpaper";
                    } else {
                        fileNameBase = "wallpaper";
                        fileNameExt = ".jpg";
                    }
                } else {
                    // use the associated filename from photoUri
                    if (fileNameBase == null || "".equals(fileNameBase)) {
                        fileNameBase = "image";
                        fileNameExt = ".jpg";
                    }
                }

                File picturesDirectory;
                // getExternalStoragePublicDirectory exists only from API level 8. Older devices
                // get the same Pictures subfolder built by hand under the storage root.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDirectory = new File(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator
                            + "Himpunan Doa Amalan");
                } else {
                    picturesDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }

                if (!picturesDirectory.exists()) {
                    picturesDirectory.mkdirs();
                }

                String absolutePath = picturesDirectory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileName(absolutePath, fileNameBase, fileNameExt);
                }

                Uri copyUri = null;
                File copyFilePath = null;

                if (absolutePath != null) {
                    copyUri = Uri.parse(absolutePath);
                    if (copyUri != null) {
                        copyFilePath = new File(copyUri.getPath());
                    }
                }

                if (copyFilePath != null) {
                    try {
                        // openFd on an asset works only for assets stored uncompressed in the
                        // package; otherwise it throws IOException. The media scan below is then
                        // skipped.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), copyFilePath);

                        // Asks the media scanner to index the new file so gallery apps can see it.
                        // findOrInsertMediaUri looks the file up by this same path.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        copyFilePath.delete();
                        copyUri = null;
                    }
                }

                return copyUri;
            }
        }
        return null;
    }

    /**
     * This method will either find the given file in the Media Provider content store or it will insert a new
     * entry for the file in the store and return a URI for the content store entry of the file,
     * @param context the calling context
     * @param file the file to be inserted into the Media Provider content store (if not already their)
     * @return a URI directed at the file in the content store
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Uri contentUriBase = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = context.getContentResolver().query(
                contentUriBase,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{filePath}, null);

        // The scan requested after the copy runs asynchronously, so the MediaStore row may not
        // exist yet. In that case a row is inserted directly for the path.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int contentUriId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                return Uri.withAppendedPath(contentUriBase, String.valueOf(contentUriId));
            } else if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                return context.getContentResolver().insert(contentUriBase, values);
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
     * @param basePath    the directory in which the file will be created.
     * @param baseName    the base name of the local file.
     * @param fileExt     the file extension, including the dot.
     * @return a file: path string for a file name not yet used in the directory
     */

    private static String uniqueFileName(String basePath, String baseName, String fileExt) {
        String fileName = baseName + fileExt;
        File file = new File(basePath, fileName);
        int sequenceNum = 0;

        while (file.exists()) {
            sequenceNum++;
            fileName = baseName + sequenceNum + fileExt;
            file = new File(basePath, fileName);
        }

        return "file://" + basePath + File.separator + fileName;
    }

    /**
     * Utility method for copying a publicly readable asset to a user visible file path
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File copyFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            int len;
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(copyFile));
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller's catch runs and no media scan is requested for
            // a failed copy.
            throw e;
        } finally {
            // Closing the buffered output stream flushes the last partial buffer into the file, so
            // it must be closed even when reading ended normally.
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
     * Get the resource path for a photo asset based on the current activity and the position given.
     *
     * @param position the position or index where the photo asset is to be found within the context
     *    of the current activity
     *
     * @return A Java string representing the resource path of the photo given the context of the
     *    current activity
     */

    private String getPhotoPath(int position)
    {
        final String [] photoFiles = getResources().getStringArray(R.array.Gallery96036_photo_files);
        String newPhotoFile = photoFiles[position];
        // An empty entry in the photo files array gives "", which callers treat as no photo at
        // that position.
        if (!"".equals(newPhotoFile)) {
            return "Gallery96036/gallery_1/" + newPhotoFile;
        } else {
            return "";
        }
    }
    /**
     * Set the photo at the given index position within the current activity context as wallpaper.
     * @param position -  the photo's index/position
     */
    @SuppressWarnings("deprecation")
    private void setAsWallpaper(int position) {
        if (wallpaperSupported) {
            /*
             * Before Gingerbread (API level 9), unless "set picture as" is supported, the
             * wallpaper is set directly through the WallpaperManager.
             */
            if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !CompatHelper.isSetAsSupported()) {
                String photo = getPhotoPath(position);
                if (photo != "") {
                    try {
                        // Set before setStream because the wallpaper-changed broadcast can arrive
                        // once the stream is applied. It is cleared on failure so that a later
                        // wallpaper change made elsewhere shows no success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photo);
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photo);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else {
                setPictureAs(position);
            }
        }
    }
    /**
     * Use the system ACTION_ATTACH_DATA on the index position if supported.   This is not
     * a guaranteed attribute for attaching to a contact.
     * @param position - the photo's index
     */
    private void setPictureAs(int position)
    {
        if (wallpaperSupported) {

            /*
             * Create a local file for sharing and attach the intent
             */
            String photo = getPhotoPath(position);
            if (photo != "") {
                // wallpaperSupported is true at this point, so the copy is named "wallpaper" with
                // the photo's extension.
                Uri copyUri = copyPhotoToPictures(position, wallpaperSupported);
                Uri attachDataUri = copyUri != null ? findOrInsertMediaUri(this, new File(copyUri.getPath())) : null;
                if (attachDataUri != null) {
                    final Intent attachDataIntent = new Intent(android.content.Intent.ACTION_ATTACH_DATA);
                    attachDataIntent.setDataAndType(attachDataUri, "image/*");
                    attachDataIntent.putExtra("mimeType", "image/*");
                    // The chosen app receives the MediaStore URI and needs these grants to read
                    // it.
                    attachDataIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(attachDataIntent,
                            getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photo);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // Reached when no app handles ACTION_ATTACH_DATA. The wallpaper is then
                        // set directly from the asset stream, as on older devices.
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (photo != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(photo);
                                        try {
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photo);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException ioException) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException missingWallpaperException) {}
                        }
                    }
                }
            }
        }
    }
    @Override
    public final void onItemClick(int position) {
        try {
            // The detail screen is looked up by name. If the class cannot be found, the tap has no
            // effect.
            Class<?> contentPaneClass = Class.forName("net.mivorio.dev24266.app205691.Gallery96036_Content");
            Intent contentPaneIntent = new Intent(this, contentPaneClass);
            contentPaneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The "index_position" extra carries the grid position, and the detail screen must
            // read it under the same key.
            contentPaneIntent.putExtra("index_position", position);
            ActivityLauncher.launch(this, contentPaneIntent);
        } catch (ClassNotFoundException cnfEx) {
        }
    }

    // Request code used when the storage permission is requested from the rationale dialog.
    private int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 2 is the storage permission request made from the context menu. Any other
        // code belongs to the superclass.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            /*
             * Permission granted, set as wallpaper
             */
                setAsWallpaper(this.pendingPosition);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position stored when the menu was built.
        // RecyclerView.NO_POSITION falls through to the superclass.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    /*
                     * Set as wallpaper
                     */
                    if (wallpaperSupported) {
                        /*
                         * Copying the photo to the public Pictures directory needs the storage
                         * write permission, which is requested first if not yet granted.
                         */
                        this.permissionRequestCode = 2;
                        this.pendingPosition = position;

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                String message = this.getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener clickListener =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Both dialog buttons share this listener, and only
                                                // the positive one requests the permission.
                                                // Cancelling leaves pendingPosition set but unused.
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    ActivityCompat.requestPermissions(Gallery96036.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            permissionRequestCode);
                                                }
                                            }
                                        };

                                new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .create()
                                        .show();
                            }
                            else
                            {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        }
                        else
                        {
                            setAsWallpaper(this.pendingPosition);
                        }
                    }
                    return true;
                // Group 2 is consumed without any action. No item in group 2 is added by this
                // screen's context menu.
                case 2:
                    return true;
                case 3:
                    /*
                     * Share photo
                     */
                    if (shareSupported) {
                        Intent shareIntent = null;

                        if (shareSupported) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");

                            String photoPath = getPhotoPath(position);

                            if (photoPath != "") {
                                // Shares through a content URI built from the asset path instead
                                // of a copy on external storage, so this branch makes no storage
                                // permission check.
                                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                                        Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/"
                                                .concat(String.valueOf(photoPath))));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("deprecation")
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Register the WallpaperReceiver so that we know when the wallpaper
		// has been changed
		IntentFilter wallpaperFilter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver( wallpaperReceiver, wallpaperFilter );

        // -1 marks a theme id that has not been resolved yet, so it is resolved only once.
        if (themeId == -1) {
            themeId = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery96036_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Columns are sized from the shorter screen side, so about three fit across in
            // portrait. For example, on a 1080x1920 display the width is min(360, 640) = 360 and
            // the count is 1080 / 360 = 3. On a 1920x1080 display the width is 360 and the count
            // starts at 1920 / 360 = 5.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight()/3);
            columnCount = display.getWidth() / columnWidth;

            // Rounds the column count up when the width does not divide evenly. In the 1920x1080
            // case, 5 < 5.33, so the count becomes 6.
            if (columnCount < display.getWidth() / (double) columnWidth) {
                columnCount++;
            }
            // The width is recomputed so the columns span the display: 1920 / 6 = 320. Integer
            // division can leave up to columnCount - 1 pixels unused. The adapter uses this value
            // as the square thumbnail size.
            columnWidth = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);

            switch (this.layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new ThumbnailAdapter(this, columnWidth, this);

            // Spacing is added only in grid mode, matching the GridLayoutManager chosen above.
            if (layoutMode == 1) {
                GridSpacingDecoration spacingDecoration = new GridSpacingDecoration(this, 4.0F);
                recyclerView.addItemDecoration(spacingDecoration);
            }
            recyclerView.setAdapter(adapter);
        }

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    protected RecyclerView.LayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		return super.onCreateOptionsMenu( menu );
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
    }

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStop(){
        super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Remove the wallpaper receiver that we registered in onCreate
		unregisterReceiver( wallpaperReceiver );
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container as onCreate once the delayed ad load is triggered.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Detect when the user presses the back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
