/*
 * Shows a grid of photo thumbnails taken from the app's assets. A tap opens a detail screen with
 * the item's position, and a long press offers a context menu to set the photo as wallpaper or
 * share it. onCreate sizes square columns from the display, builds the adapter and registers a
 * wallpaper-change receiver, which onDestroy unregisters. A context menu item carries the adapter
 * position as its item id and the action as its group id. A wallpaper request passes a storage
 * permission check, then either streams the asset straight to WallpaperManager or exports it to
 * public pictures and offers an attach-data chooser.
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

public class Gallery96057
        extends MivorioActivity
        implements ItemClickListener
{

    /**
     * Bound in onCreate; when the layout has no R.id.recycler view this stays null and no adapter
     * or layout manager is created.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Request code passed by the rationale dialog's OK button; it is set to 2, the value
     * onRequestPermissionsResult matches, before the dialog is shown.
     */
    int pendingRequestCode;
    private int selectedIndex = -1;
    /**
     * Position kept across the permission request so onRequestPermissionsResult can apply the
     * wallpaper once access is granted.
     */
    private int pendingItemId;
    /**
     * Set just before this activity writes a wallpaper directly and cleared on failure or by the
     * receiver, so only wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Final so the same receiver object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    private int columnWidth = 0;
    private int columnCount = 0;
    /**
     * Selects the list style in onCreate: 0 gives a linear list, 1 a spaced grid, and any other
     * value falls back to a linear list.
     */
    private int layoutStyle = 1;
    /**
     * -1 marks the placement as not yet resolved, so onCreate resolves it only once per instance.
     */
    int adPlacementId = -1;

    /**
     * Static so the static nested ThumbnailHolder can read it; it gates the wallpaper menu entry,
     * its handling, and both setAsWallpaper and setPictureAs.
     */
    private static boolean wallpaperEnabled;
    /**
     * Static for the same reason as wallpaperEnabled; it gates the share menu entry and its
     * handling.
     */
    private static boolean shareEnabled;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery96057_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered in onCreate rather than onStart, so the receiver keeps listening while the
        // activity is in the background until onDestroy.
        registerReceiver(wallpaperReceiver, filter);
		if (adPlacementId == -1) {
			adPlacementId = ActivityIdResolver.resolve(this);
		}
		setToolbarTitle(R.string.Gallery96057_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            // Start from a third of the shorter side, then stretch the columns to fill the width.
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;
            // Columns are rounded up, so the final width never exceeds the first estimate; for a
            // 1000x1600 display: min(333, 533) = 333, 1000/333 = 3 but 1000/333.0 is about 3.003,
            // so the count becomes 4 and the width 1000/4 = 250. A 1080x1920 display divides
            // evenly into 3 columns of 360.
            if (columnCount < display.getWidth() / (double) columnWidth)
            {
                columnCount++;
            }
            columnWidth = display.getWidth() / columnCount;
            // Item changes never resize the RecyclerView itself, which lets it skip a full
            // relayout when the data changes.
            recyclerView.setHasFixedSize(true);

            switch (layoutStyle)
            {
                case 0:
                {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1:
                {
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default:
                {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }

            recyclerView.setLayoutManager(layoutManager);
            // Each thumbnail is made columnWidth pixels square, and this activity receives the
            // taps through ItemClickListener.
            adapter = new PhotoAdapter(this, columnWidth, this);
            if (layoutStyle == 1)
            {
                // Spacing is added only for the grid style; the linear styles get no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded after the grid is set up; onDelayedAdLoad loads into the same container
        // again.
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the single registration in onCreate; the receiver must not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public final void onItemClick(int itemId)
    {
        try
        {
            // The detail class is looked up by name at run time; when it cannot be found the tap
            // does nothing.
            Class<?> detailClass = Class.forName("net.mivorio.dev24266.app205691.Gallery96057_Content");
            Intent intent = new Intent(this, detailClass);
            
			// If the detail activity is already in the back stack, the activities above it are
			// cleared instead of another copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The adapter position is handed to the detail screen under the "index_position" key.
			intent.putExtra("index_position", itemId);
			ActivityLauncher.launch(this, intent);
        }
        catch (ClassNotFoundException e)
        {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the adapter position set in onCreateContextMenu, and the group id chooses
        // the action: 1 is wallpaper and 3 is share.
        int itemId = item.getItemId();
        // NO_POSITION (-1) arrives when the holder was not bound at menu time, so the event goes
        // to the superclass instead.
        if (itemId == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
            {
                if (wallpaperEnabled)
                {
                    // Request code 2 is the one onRequestPermissionsResult checks before applying
                    // the wallpaper.
                    pendingRequestCode = 2;
                    pendingItemId = itemId;
                    // The export path writes into public pictures, so storage write access is
                    // checked before setAsWallpaper runs.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // The rationale dialog is shown first when the system says an explanation
                        // is due; OK requests the permission, and Cancel drops the request.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            ActivityCompat.requestPermissions(Gallery96057.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;
                                        }
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        {
                                            break;
                                        }
                                    }
                                }
                            };
                            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
                        }
                        else
                        {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                        // Without the permission the wallpaper is not applied here; the permission
                        // callback applies it if access is granted.
                        break;
                    }
                    // Permission is already held, so the wallpaper is applied right away.
                    setAsWallpaper(pendingItemId);
                }
                break;
            }

            case 2:
            {
                break;
            }

            case 3:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (shareEnabled)
                    {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");

                        // An empty path means the entry in the photo array is blank; then intent
                        // is set to null and no chooser opens.
                        String imagePath = getPhotoPath(itemId);
                        if (imagePath != "")
                        {
                            Uri uri = Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/" + imagePath);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Wrapping in a chooser titled by share_using asks the user to pick a
                            // target every time.
                            intent = Intent.createChooser(intent, getString(R.string.share_using));
                        }
                        else
                        {
                            intent = null;
                        }
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
            {
                // Only one permission was requested, so only the first result is checked; an empty
                // result array from a cancelled request leaves the wallpaper unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsWallpaper(pendingItemId);
                }
                break;
            }

            default:
            {
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // Copies a gallery asset to the public pictures folder and returns its file URI.
    private Uri exportPhoto(int itemId, boolean isWallpaper)
    {
        // An empty asset path returns null without touching storage.
        String sourcePath = getPhotoPath(itemId);
        if ((sourcePath != "") == true)
        {
            Uri sourceUri = Uri.parse(sourcePath);
            if (sourceUri != null)
            {
                String fileName = sourceUri.getLastPathSegment();
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                String baseName;
                // Wallpaper exports are always named "wallpaper" plus the source extension; other
                // exports use the asset file name as the base name.
                if (isWallpaper)
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        baseName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                    else
                    {
                        baseName = "wallpaper";
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    }
                }
                else
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        baseName = "image";
                        fileExtension = ".jpg";
                    }
                    else
                    {
                        baseName = fileName;
                    }
                }

                File rootDir;
                // The public pictures directory API exists from Froyo on; earlier builds assemble
                // the same location from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                }
                else
                {
                    rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Himpunan Doa Amalan");
                }
                // If the folder cannot be created, the later FileOutputStream throws, and the
                // method returns null after deleting the target.
                if (!rootDir.exists())
                {
                    rootDir.mkdirs();
                }
                String fixedPath = rootDir.getAbsolutePath();
                if (fixedPath != null)
                {
                    fixedPath = uniqueFileName(fixedPath, baseName, fileExtension);
                }

                Uri imageUri = null;
                File destinationFile = null;
                if (fixedPath != null)
                {
                    // Parsing the file URI and taking getPath strips the scheme and gives back the
                    // absolute path of the target file.
                    imageUri = Uri.parse(fixedPath);
                    if (imageUri != null)
                    {
                        destinationFile = new File(imageUri.getPath());
                    }
                }

                if (destinationFile != null)
                {
                    try
                    {
                        // AssetManager.openFd only works for assets stored uncompressed; for any
                        // other asset it throws, and the catch below turns that into a null
                        // result.
                        AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(sourcePath);
                        Intent mediaScanIntent;
                        copyStream(fileDescriptor, destinationFile);
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps can see it.
                        mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        this.sendBroadcast(mediaScanIntent);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Removes any partly written copy so a failed export leaves no file
                        // behind.
                        destinationFile.delete();
                        return null;
                    }
                }
                return imageUri;
            }
        }
        return null;
    }

    /**
     * Looks up the image row whose DATA column equals the file's absolute path and returns its
     * content URI, such as EXTERNAL_CONTENT_URI/42. Otherwise it inserts a new row when the file
     * exists, or returns null when it does not.
     */
    private static Uri findOrInsertMediaUri(Context context, File destinationFile)
    {
        String destinationFilePath = destinationFile.getAbsolutePath();

        // Try the query.
        String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};

        String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
        String[] selectionArgs = new String[]{destinationFilePath};

        Cursor imagesCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (imagesCursor != null && imagesCursor.moveToFirst())
        {
            int id = imagesCursor.getInt(imagesCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            // The cursor is closed before returning so it does not leak on the found path.
            imagesCursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else
        {
            if (imagesCursor != null)
            {
                imagesCursor.close();
            }
            // Not in the media store yet, so add it if the file exists.
            if (destinationFile.exists())
            {
                ContentValues imgContentValues = new ContentValues();
                imgContentValues.put(MediaStore.Images.ImageColumns.DATA, destinationFilePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgContentValues);
            }
            else
            {
                return null;
            }
        }
    }

    // Appends a counter to the name until no file of that name exists.
    private static String uniqueFileName(String dirPath, String baseName, String extension)
    {
        // Numbers are appended with no separator, starting at 1; if wallpaper.jpg exists the next
        // try is wallpaper1.jpg, then wallpaper2.jpg, and so on.
        String fileName = baseName + extension;
        int count = 0;
        File imgFile = new File(dirPath, fileName);
        while (imgFile.exists())
        {
            count++;
            fileName = baseName + count + extension;
            imgFile = new File(dirPath, fileName);
        }
        return "file://" + dirPath + File.separator + fileName;
    }

    /**
     * Copies an asset to a file in 8 KB chunks and closes both streams in finally; an error while
     * copying or closing is printed and rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor source, File dest)
            throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(source.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(dest));
            int len;
            // read returns -1 only at the end of the stream, so every byte read is written before
            // the loop ends.
            while ((len = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, len);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            // Closing the buffered output stream flushes its last buffered bytes into the file.
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * An index outside the photo array throws ArrayIndexOutOfBoundsException. Positions come from
     * the adapter, whose thumbnails use a separate array, so both arrays must list photos in the
     * same order.
     */
    private String getPhotoPath(int photoIndex)
    {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery96057_photo_files);
        if (!"".equals(photoFiles[photoIndex]))
        {
            return "Gallery96057/gallery_18/" + photoFiles[photoIndex];
        }
        return "";
    }

    private void setAsWallpaper(int itemId)
    {
        if (wallpaperEnabled)
        {
            // The asset is streamed straight to WallpaperManager only before Gingerbread and only
            // when set-as is unsupported; every other case goes through setPictureAs and its
            // chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported())
            {
                String photoPath = getPhotoPath(itemId);
                if ((photoPath != "") == true)
                {
                    try
                    {
                        // The flag is raised before setStream so the wallpaper-changed broadcast
                        // that follows finds it true.
                        wallpaperPending = true;
                        InputStream photoFileStream = (getResources().getAssets().open(photoPath));
                        try
                        {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(photoFileStream);
                        }
                        finally
                        {
                            // The asset stream is closed even when setStream throws, and that
                            // IOException still reaches the catch below.
                            photoFileStream.close();
                        }
                        getActivityTitleForAnalytics();
                        // Logs the event twice, once labelled with the asset path and once with no
                        // label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    }
                    catch (IOException e)
                    {
                        // Clearing the flag stops a later unrelated wallpaper change from showing
                        // the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                setPictureAs(itemId);
            }
        }
    }

    private void setPictureAs(int itemId)
    {
        if (wallpaperEnabled)
        {
            String photoPath = getPhotoPath(itemId);
            if ((photoPath != "") == true)
            {
                // wallpaperEnabled is true here, so the export is named "wallpaper".
                Uri imageUri = exportPhoto(itemId, wallpaperEnabled);
                if (imageUri == null)
                {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
                // ACTION_ATTACH_DATA targets are given a MediaStore content URI, not the file URI,
                // so the exported file is looked up or registered first.
                Uri mediaUri = findOrInsertMediaUri(this, new File(imageUri.getPath()));
                if (mediaUri != null)
                {
                    Intent mediaIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    mediaIntent.setDataAndType(mediaUri, "image/*");
                    mediaIntent.putExtra("mimeType", "image/*");
                    // Grants the chosen app access to the content URI it receives.
                    mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(mediaIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK flag is added to the chooser intent before it is started.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoPath);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
                    try
                    {
                        startActivity(chooser);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // When no activity can handle the chooser, the CompatHelper fallback is
                        // shown if one exists; otherwise the asset is written directly, as in
                        // setAsWallpaper.
                        if (CompatHelper.hasWallpaperFallback())
                        {
                            CompatHelper.showWallpaperFallback(this);
                        }
                        else
                        {
                            try
                            {
                                if ((photoPath != "") == true)
                                {
                                    try
                                    {
                                        // Raised before writing so the wallpaper-changed broadcast
                                        // shows the success toast.
                                        wallpaperPending = true;
                                        InputStream photoFileStream = (getResources().getAssets().open(photoPath));
                                        try
                                        {
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(photoFileStream);
                                        }
                                        finally
                                        {
                                            photoFileStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoPath);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    }
                                    catch (IOException ioException)
                                    {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException ex)
                            {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Non-static so it can read and clear the activity's wallpaperPending; a wallpaper change not
     * started by this activity shows no toast.
     */
    final class WallpaperReceiver
            extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Clearing the flag after the toast means one direct write yields at most one success
            // toast.
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // Provides views for the RecyclerView
    public static final class PhotoAdapter
            extends RecyclerView.Adapter
    {
        /**
         * Thumbnail file names; the array length is the item count.
         */
        String[] photoFiles;
        int photoArrayId = R.array.Gallery96057_photo_index_files;
        private final LayoutInflater inflater;
        Resources resources;
        private PhotoHelper photoHelper = null;
        private int columnWidth;
        private ItemClickListener itemClickListener;

        public PhotoAdapter(Context context, int columnWidth, ItemClickListener itemClickListener)
        {
            inflater = LayoutInflater.from(context);
            // PhotoHelper comes from getInstance rather than a constructor, and the adapter uses
            // it to load thumbnail drawables.
            photoHelper = PhotoHelper.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayId);
            this.columnWidth = columnWidth;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public final int getItemCount()
        {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ThumbnailHolder vh = (ThumbnailHolder) holder;
            if (vh != null && vh.thumbnail != null)
            {
                // Thumbnails load from the same asset folder that getPhotoPath uses for the full
                // photos.
                String photoPath = "Gallery96057/gallery_18/" + photoFiles[position];
                ImageLoadTask imageLoadTask = new ImageLoadTask(vh.thumbnail, photoPath);
                // The tag is set to the path before loading; when loadDrawable returns a drawable
                // at once it is shown directly and the tag is cleared.
                vh.thumbnail.setTag(photoPath);
                BitmapDrawable thumbDrawable = photoHelper.loadDrawable(photoPath, imageLoadTask);
                if (thumbDrawable != null)
                {
                    vh.thumbnail.setImageDrawable(thumbDrawable);
                    vh.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
        {
            // Inflating against the parent gives the view correct layout params, and attachToRoot
            // is false because RecyclerView attaches it.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, columnWidth, itemClickListener);
        }

        public static final class ThumbnailHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;
            private ItemClickListener itemClickListener;

            public ThumbnailHolder(View itemView, int columnWidth, ItemClickListener itemClickListener)
            {
                super(itemView);
                this.itemClickListener = itemClickListener;
                itemView.setOnClickListener(this);
                // The context menu listener is registered only when some action is enabled, so
                // otherwise a long press opens no menu.
                if (wallpaperEnabled || shareEnabled)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                {
                    // Square cells of the width computed in onCreate make the grid fill the screen
                    // width exactly.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));
                }
            }

            @Override
            public final void onClick(View view)
            {
                if (itemClickListener != null)
                {
                    // getAdapterPosition can be NO_POSITION (-1) while an item is being removed;
                    // it is passed on unchanged.
                    final int itemPosition = getAdapterPosition();
                    itemClickListener.onItemClick(itemPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position becomes each menu item's id, and groups 1 and 3 match the cases in
                // onContextItemSelected.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled)
                {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
