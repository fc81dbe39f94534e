/*
 * Shows a grid of photo thumbnails whose asset file names come from a string-array resource, and
 * opens a content activity with the tapped index. onCreate sizes square thumbnails from the
 * display, picks the layout manager and hands that width to PhotoAdapter, whose view holders
 * report taps back through ItemClickListener. Long-press menu items reach onContextItemSelected.
 * Setting a wallpaper first checks storage write permission, parking the position in
 * pendingPosition until onRequestPermissionsResult. It then copies the asset to the public
 * pictures folder, registers it with the media store and offers a "set as" chooser, with a direct
 * WallpaperManager fallback.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery96062 extends MivorioActivity implements ItemClickListener
{
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Static, so every instance and the static nested view holder read the same values. They
     * decide whether holders attach a context menu and which menu items appear, and the action
     * methods check them again.
     */
    private static boolean canSetWallpaper = false;
    private static boolean canShare = false;

    PhotoAdapter photoAdapter;


    private int lastSelectedPosition = -1;
    /**
     * -1 marks "not yet resolved", so onCreate calls ActivityIdResolver only when no id has been
     * assigned.
     */
    int adId = -1;  // initial value is invalid
    /**
     * Set just before a wallpaper is written and cleared on failure or by
     * WallpaperChangedReceiver, so the success toast appears only for changes this activity
     * started.
     */
    private boolean wallpaperInProgress = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    /**
     * thumbWidth and spanCount are filled in by onCreate. layoutType 1 gives a spaced grid, 0 and
     * any other value give a vertical list.
     */
    private int thumbWidth = 0;
    private int spanCount = 0;
    private int layoutType = 1;


    /**
 * Helper class to provide a theme awareness.
 */
private static ActivityHelper parentChecker = new ActivityHelper();

    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        if(adId == -1) {
            adId = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery96062_activity_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        if (recyclerView != null)
        {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Takes a third of the shorter screen side as a first thumbnail size. On a 1080x1920
            // display this gives min(360, 640) = 360, and 1080 / 360 = 3 columns.
            thumbWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbWidth;
            // Integer division truncates, so this comparison against the exact quotient rounds
            // spanCount up, acting as a ceiling. On a 1000-pixel width, 1000 / 333 = 3, but 3 <
            // 3.003, so spanCount becomes 4.
            if(spanCount < (double) display.getWidth() / (double) thumbWidth)
            {
                spanCount++;
            }

            // Shrinks the thumbnail so spanCount columns fit the width. In the 1000-pixel case
            // this gives 1000 / 4 = 250.
            thumbWidth = display.getWidth() / spanCount;
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);
            switch(layoutType)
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
            // The activity is passed as the click listener, so taps on holders arrive at
            // onItemClick with the adapter position.
            photoAdapter = new PhotoAdapter(this, thumbWidth, this);
            if(layoutType == 1)
            {
                // The spacing decoration is added only for the grid layout, matching the case 1
                // layout manager.
                recyclerView.addItemDecoration(
                        new GridSpacingDecoration(
                                this, 4.0f));
            }
            recyclerView.setAdapter(photoAdapter);

        }

        // The banner is loaded here and again in onDelayedAdLoad, into the same layout.
        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery96062_activity_title);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView()
    {
        setContentView(R.layout.photo_index_main);
    }


    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Must pair with the registerReceiver call in onCreate. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int pos)
    {
        Class contentClass = null;
        try
        {
            // The target activity is looked up by name. If it cannot be found, the
            // ClassNotFoundException is caught and the tap does nothing.
            contentClass = Class.forName("net.mivorio.dev24266.app205691.Gallery96062_Content");
            Intent intent = new Intent(this, contentClass);
            // CLEAR_TOP reuses an existing instance of the content activity in the task and drops
            // activities above it. The "index_position" extra carries the tapped position, and the
            // receiver must read the same key.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // pass in the index to show
            intent.putExtra("index_position", pos);
            ActivityLauncher.launch(this, intent);
        }
        catch (ClassNotFoundException cnfex)
        {
            return;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to ActivityHelper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One item per entry in the photo index array. Thumbnails are fetched through PhotoHelper, and
     * each holder gets square thumbnails of columnWidth pixels.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>
    {
        private PhotoHelper photoHelper = null;

        /**
         * This index array feeds the thumbnails, while getPhotoPath reads Gallery96062_photo_files
         * at the same position. Both arrays are therefore indexed by one adapter position.
         */
        int arrayResId = R.array.Gallery96062_photo_index_files;

        private final LayoutInflater inflater;

        // to get photo file names
        Resources resources;

        String[] photoFiles;

        private int columnWidth = 0;

        private ItemClickListener clickListener;

        public PhotoAdapter(Context context, int thumbWidth, ItemClickListener listener)
        {
            this.inflater = LayoutInflater.from(context);
            photoHelper = PhotoHelper.getInstance(context);
            resources = context.getResources();

            // Read once here, so the item count is fixed for the adapter's lifetime.
            photoFiles = resources.getStringArray(arrayResId);

            columnWidth = thumbWidth;
            clickListener = listener;
        }

        @Override
        public final int getItemCount()
        {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(PhotoViewHolder holder, int position)
        {
            if(holder != null && holder.thumbnail != null)
            {
                // Thumbnails use the same asset folder prefix that getPhotoPath uses for full
                // photos.
                String thumbFileName = "Gallery96062/gallery_23/" + photoFiles[position];
                ImageLoadTask task  = new ImageLoadTask(holder.thumbnail, thumbFileName);
                // The tag holds the requested file name while the image is pending. If
                // loadDrawable returns a drawable at once, it is shown and the tag is cleared.
                // Otherwise the tag stays and the image is left to the task.
                holder.thumbnail.setTag(thumbFileName);
                BitmapDrawable thumb = photoHelper.loadDrawable(thumbFileName, task);

                if(thumb != null)
                {
                    holder.thumbnail.setImageDrawable(thumb);
                    holder.thumbnail.setTag(null);
                }

            }
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflates with the parent's context rather than the stored inflater. attachToRoot is
            // false because RecyclerView attaches item views itself.
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(itemView, columnWidth, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;

            private ItemClickListener clickListener;

            /**
             * size sets square LayoutParams on the thumbnail. A context-menu listener is attached
             * only when at least one menu action is enabled.
             */
            public PhotoViewHolder(View itemView, int size, ItemClickListener handler)
            {
                super(itemView);
                clickListener = handler;
                itemView.setOnClickListener(this);
                if(canSetWallpaper || canShare)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if(thumbnail != null)
                {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);
                    thumbnail.setLayoutParams(param);
                }
            }

            @Override
            public final void onClick(View v)
            {
                if(clickListener != null)
                {
                    int pos = getAdapterPosition();
                    clickListener.onItemClick(pos);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The adapter position is stored as the menu item ID, and the group ID encodes the
                // action: 1 for wallpaper, 3 for share. onContextItemSelected decodes both.
                int pos = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if(canSetWallpaper)
                {
                    menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
                }
                if(canShare)
                {
                    menu.add(3, pos, 0, R.string.photo_context_menu_share);
                }

            }
        }
    }

    private Uri savePhotoToFile(int pos, boolean forWallpaper)
    {
        // 1) get source URI, bail if not found
        // 2) get the internal or external files directory to save to
        // 3) pick a file name that is not taken yet
        // 4) copy data from source URI stream to that file
        // 5) return path URI

        String sourcePath = getPhotoPath(pos);
        Uri sourceUri = null;
        // getPhotoPath signals "no file" with an empty string, and in that case no URI is built.
        if(sourcePath != "") {
            sourceUri = Uri.parse(sourcePath);
        }
        if(sourceUri == null)
        {
            return null;
        }

        // The file name is the last path segment, and ext is taken from its last dot onward,
        // including the dot.
        String sourceFileName = sourceUri.getLastPathSegment();
        String ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));
        String filePath = null;
        String fileName = sourceFileName;

        if(forWallpaper)
        {
            if(sourceFileName != null && !"".equals(sourceFileName))
            {
                // keep the extension of the original image
                ext = sourceFileName.substring(sourceFileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
            else
            {
                fileName = "wallpaper";
                ext = ".jpg";
            }
        }
        else if(sourceFileName == null || "".equals(sourceFileName))
        {
            fileName = "image";
            ext = ".jpg";
        }

        // find or create directory to stare wallpaper or other shared image
        File imageFile = null;
        File imageDir = null;

        // create directory to save exported file
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) { // verify getExternalStoragePublicDirectory is available in the SDK
            imageDir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), java.io.File.separator + "Himpunan Doa Amalan");
        }
        else
        {
            imageDir = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "Pictures" + java.io.File.separator + "Himpunan Doa Amalan");
        }
        if(!imageDir.exists())
        {
            imageDir.mkdirs();
        }

        filePath = imageDir.getAbsolutePath();

        if(filePath != null) {
            filePath = uniqueFilePath(filePath, fileName, ext);
        }

        Uri fileUri = null;
        if(filePath != null)
        {
            fileUri = Uri.parse(filePath);
            if(fileUri != null)
            {
                imageFile = new File(fileUri.getPath());
            }
        }

        if(imageFile != null)
        {
            try
            {
                // Any IOException from opening or copying deletes the partly written file and
                // returns null. On success, the scan broadcast lets gallery apps see the new
                // image.
                copyAsset(this.getResources().getAssets().openFd(sourcePath), imageFile);
                // ask the media scanner to index the new file
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                imageFile.delete();
                return null;
            }
        }

        return fileUri; }

    /**
     * Looks up a MediaStore image row whose DATA column equals the file's absolute path and builds
     * its content URI from _ID, so id 42 gives the images URI plus "/42". With no match, it
     * inserts a row holding only DATA if the file exists. It returns null when neither happens.
     * The cursor is closed on both branches.
     */
    private static Uri findOrInsertMediaUri(Context context, File file)
    {
        Uri mediaUri = null;

        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {android.provider.MediaStore.Images.Media._ID},
                android.provider.MediaStore.Images.Media.DATA + "=? ",
                new String[] {path}, null);

        if (cursor != null && cursor.moveToFirst())
        {
            int imageId = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Images.Media._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }
        else
        {
            if(file.exists())
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }

        return mediaUri;
    }

    private static String uniqueFilePath(String dirPath, String base, String ext)
    {
        int count = 0;
        String fileName = base + ext;
        File file = new File(dirPath, fileName);
        while(file.exists())
        {
            fileName = base + ++count + ext;
            file = new File(dirPath, fileName);
        }
        return "file://" + dirPath + java.io.File.separator + fileName;
    }

    private static void copyAsset(AssetFileDescriptor asset, File dest) throws IOException
    {
        // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the bytes
        // actually read.
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            int nDataByte = -1;
            while((nDataByte = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, nDataByte);
            }
        }
        catch(IOException io)
        {
            io.printStackTrace();
            throw io;
        }
        finally
        {
            // Streams are closed whether or not the copy succeeded. A close failure is logged and
            // rethrown to the caller.
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch(IOException io)
            {
                io.printStackTrace();
                throw io;
            }
        }
    }

    /**
     * Maps an adapter position to an asset-relative path, or "" when the array entry is empty. A
     * position outside the array throws ArrayIndexOutOfBoundsException.
     */
    private String getPhotoPath(int pos)
    {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery96062_photo_files);
        if(!"".equals(photoFiles[pos]))
        {
            return "Gallery96062/gallery_23/" + photoFiles[pos];
        }

        return "";
    }

    /**
     * An inner class so it can read and clear the activity's wallpaperInProgress. The toast shows
     * once, and later wallpaper changes by other apps show nothing.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent data)
        {
            if(wallpaperInProgress)
            {
                android.widget.Toast.makeText(context, R.string.wallpaper_set_successfully, android.widget.Toast.LENGTH_LONG).show();
                wallpaperInProgress = false;
            }
        }
    }

    /**
     * On API 9+ or when CompatHelper.isSetAsSupported() is true, this hands off to the system "set as"
     * chooser. The direct WallpaperManager path runs only otherwise.
     */
    private void setAsWallpaper(int pos)
    {
        if(!canSetWallpaper)
        {
            return;
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || CompatHelper.isSetAsSupported())
        {
            setAsPicture(pos);
            return;
        }

        // Direct path: the flag is raised before setStream so the wallpaper-changed broadcast
        // finds it set. An IOException clears the flag and shows the failure toast instead.
        String filePath = getPhotoPath(pos);

        if(filePath == "")
        {
            return;
        }

        try
        {
            wallpaperInProgress = true;
            InputStream ins = this.getResources().getAssets().open(filePath);
            try
            {
                WallpaperManager.getInstance(this).setStream(ins);
            }
            finally
            {
                ins.close();
            }
            // The returned title is discarded. Two events are sent, one labelled with the asset
            // path and one with no label.
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", filePath);
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
        }
        catch (IOException e)
        {
            wallpaperInProgress = false;
            android.widget.Toast.makeText(this, R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the asset to public storage, since a chooser target needs a media-store URI rather
     * than an asset. It then offers ACTION_ATTACH_DATA with read and write grants. If the
     * media-store lookup yields null, nothing further happens. If no activity can handle the
     * chooser, it uses the CompatHelper fallback or writes the wallpaper directly, as
     * setAsWallpaper does.
     */
    private void setAsPicture(int pos)
    {
        if(!canSetWallpaper)
        {
            return;
        }

        String filePath = getPhotoPath(pos);

        if(filePath == "")
        {
            return;
        }

        // canSetWallpaper has already been checked, so this always saves under the "wallpaper"
        // base name.
        Uri fileUri = savePhotoToFile(pos, canSetWallpaper);
        if(fileUri == null)
        {
            android.widget.Toast.makeText(this, R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        Uri setAsImageUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));

        if(setAsImageUri != null)
        {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(setAsImageUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK is added to the chooser intent before it is started from this activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set picture as", filePath);
            AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
            try
            {
                startActivity(chooser);
            }
            catch (ActivityNotFoundException alastResort)
            {
                if(CompatHelper.hasWallpaperFallback())
                {
                    CompatHelper.showWallpaperFallback(this);
                }
                else
                {
                    try
                    {
                        if (filePath != "")
                        {
                            try
                            {
                                wallpaperInProgress = true;
                                InputStream ins = this.getResources().getAssets().open(filePath);
                                try
                                {
                                    WallpaperManager.getInstance(this).setStream(ins);
                                }
                                finally
                                {
                                    ins.close();
                                }
                                getActivityTitleForAnalytics();
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", filePath);
                                AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                            }
                            catch (IOException e)
                            {
                                wallpaperInProgress = false;
                                android.widget.Toast.makeText(this, R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch (NullPointerException npe)
                    {
                        // ignored
                    }
                }
            }
        }
    }

       /**
        * These keep the request code and tapped position across the asynchronous permission
        * prompt. onRequestPermissionsResult resumes with pendingPosition under request code 2.
        */
       private int permissionRequestCode;
    private int pendingPosition;

    public boolean onContextItemSelected(MenuItem item)
    {
       // The item ID is the adapter position stored by onCreateContextMenu. NO_POSITION there
       // means the holder had no position, so the item is passed to the superclass.
       int pos = item.getItemId();

        if(pos == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        // Group 1 sets a wallpaper, 3 shares, 2 does nothing, and any other group goes to the
        // superclass.
        switch(item.getGroupId())
        {
            case 1:
                if(canSetWallpaper)
                {
                    permissionRequestCode = 2;
                    pendingPosition = pos;
                    // Writing to public storage needs WRITE_EXTERNAL_STORAGE. Without it the
                    // wallpaper is deferred to onRequestPermissionsResult, either after a
                    // rationale dialog or directly. With it, the wallpaper is set at once.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)
                    {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {

                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.

                            String warning = getString(R.string.file_save_permission_request);

                            DialogInterface.OnClickListener listener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int button) {
                                            // Both buttons share this listener, but only OK
                                            // requests the permission. Cancel leaves the wallpaper
                                            // unset.
                                            if (button == AlertDialog.BUTTON_POSITIVE) {
                                                ActivityCompat.requestPermissions(Gallery96062.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                            }
                                        }
                                    };

                            new AlertDialog.Builder(this)
                                    .setMessage(warning)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create()
                                    .show();

                        }
                        else
                        {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    }
                    else
                    {
                        setAsWallpaper(pos);
                    }
                }
                break;
            case 2:
                break;
            case 3:
                if(canShare)
                {
                    Intent shareIntent = null;

                    if (canShare)
                    {
                        // Shares the asset through a content URI on the app's FileAssetProvider
                        // authority, with the asset-relative path appended. The chooser is built
                        // only when getPhotoPath returned a non-empty path.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String path = getPhotoPath(pos);

                        if (path != "") {
                            Uri toShare = Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/" + path);
                            intent.putExtra(Intent.EXTRA_STREAM, toShare);
                            shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A cancelled request arrives with empty grantResults, so only an explicit grant resumes the
     * wallpaper at pendingPosition. Other request codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted!
                    setAsWallpaper(pendingPosition);
                 }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
