/*
 * Shows a scrollable grid of photo thumbnails bundled as app assets, and opens a detail screen for
 * the tapped photo. PhotoAdapter reads the thumbnail names from a string array and binds each one
 * through PhotoHelper. Its holders report taps back to the activity through ItemClickListener. A
 * long press can offer wallpaper or share actions, gated by two static flags. The wallpaper path
 * first asks for external storage write permission and remembers the chosen position in
 * pendingPosition; it then either copies the asset into the public pictures folder and hands it to
 * a system chooser, or writes it straight to WallpaperManager, with wallpaperPending linking that
 * request to WallpaperReceiver, which is registered in onCreate and unregistered in onDestroy.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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

public class Gallery96063 extends MivorioActivity implements ItemClickListener {
	
	/**
	 * Request code passed to requestPermissions. It is set to 2 before asking, matching the only
	 * case onRequestPermissionsResult handles itself.
	 */
	int permissionRequestCode;
	/**
	 * Adapter position of the photo chosen for wallpaper, kept across the permission dialog so the
	 * result callback can resume with the same photo.
	 */
	private int pendingPosition;
	
    /**
     * Static, so the static nested holder can read these flags when deciding whether to attach a
     * context menu and which entries to add. Both start false.
     */
    private static boolean wallpaperEnabled = false;
    private static boolean shareEnabled = false;

    /**
     * One helper shared by every instance of this activity, used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * -1 means not yet resolved; onCreate fills it in on creation of this instance.
     */
    int adId = -1;
    private int lastPosition = -1;
    /**
     * Set just before a wallpaper is written and cleared on failure or when the change broadcast
     * arrives, so the success toast appears only for changes this screen started.
     */
    private boolean wallpaperPending = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Both are derived from the display size in onCreate. spanCount is the grid column count and
     * thumbSize is the edge of each square cell in pixels.
     */
    private int thumbSize = 0;
    private int spanCount = 0;
    
    /**
     * Any value other than 0 or 1 falls back to a linear list in onCreate.
     */
    private int layoutStyle = 1; //0 = linear, 1=grid

    /**
     * Supplies one square thumbnail per name in the index array, which is read once in the
     * constructor.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private int thumbSize;
        private PhotoHelper photoHelper = null;
        
        Resources resources;
        /**
         * Thumbnails come from this array, while getPhotoPath in the activity reads a separate
         * array at the same position. The two arrays must match in length and order for a tap or
         * menu action to refer to the picture that is shown.
         */
        int photoIndexRes = R.array.Gallery96063_photo_index_files;
        String[] photoFiles;
        
        private ItemClickListener listener;
        
        // Provide a suitable constructor (depends on the kind of dataset)
        public PhotoAdapter(Context context, int theThumbSize, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            // Used on each bind to look up a cached drawable for the thumbnail path.
            photoHelper = PhotoHelper.getInstance(context);
            
    		resources = context.getResources();
    		photoFiles = resources.getStringArray(photoIndexRes);
    		
        	// The size is fixed at construction and handed to each new holder, so changing it
        	// later needs a new adapter.
        	thumbSize = theThumbSize;
        	this.listener = listener;
        }
        
        /**
         * Holds one thumbnail cell and turns clicks and long presses into calls that carry the
         * holder's current adapter position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
        	private ItemClickListener listener;
            
            /**
             * constructor
             *
             * @param itemView a View that will be displayed (the Thumbnail)
             * @param thumbSize - we set the thumbnail size on the view at this stage
             * @param listener - notified when the thumbnail is clicked
             */
            public ThumbnailHolder(View itemView, int thumbSize, ItemClickListener listener) {
                super(itemView);
                this.listener = listener;
                
                // Every cell gets a click listener. The context menu listener is registered only
                // when at least one menu action is enabled, so with both flags false a long press
                // shows no menu.
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                	// Forces the image to a square of thumbSize pixels. With a 1080-pixel-wide
                	// display and three columns, each cell is 360 by 360.
                	thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View v) {
            	if (listener != null) {
            		// The position is read at click time rather than stored at bind time, so it
            		// reflects the current adapter order. It is forwarded as is, including
            		// RecyclerView.NO_POSITION if the holder is not bound at that moment.
            		int pos = getAdapterPosition();
            		listener.onItemClick(pos);
            	}
            }
            
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            	
                // The position goes into each menu item's id and the action into its group id (1
                // for wallpaper, 3 for share). onContextItemSelected decodes both.
                int pos = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, pos, 0, R.string.photo_context_menu_share);
                }
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public final int getItemCount() {
            // One cell per entry in the index array, so an empty array gives an empty grid.
            return photoFiles.length;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Inflates with the RecyclerView's own context rather than the inflater stored in the
            // constructor.
            LayoutInflater inflater = LayoutInflater.from(context);
            // create a new view
            View v = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, thumbSize, listener);
        }
        
        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            
        	// Holders come only from onCreateViewHolder, so the cast matches. The null checks
        	// cover a layout that has no thumbnail view.
        	ThumbnailHolder vh =  (ThumbnailHolder)viewHolder;
        	
        	if (vh == null || vh.thumbnail == null)
        		return;

			// Asset-relative path under the gallery folder, built from the index name at this
			// position.
			String imageFile = "Gallery96063/gallery_24/" + photoFiles[pos];

			ImageLoadTask task = new ImageLoadTask(vh.thumbnail, imageFile);
			
			// The path is stored as the tag before the lookup and cleared only on a cache hit.
			// After this method, a non-null tag therefore means no cached bitmap was returned, and
			// the image is left to the ImageLoadTask passed to loadDrawable.
			vh.thumbnail.setTag(imageFile);
            
            // A non-null result means the bitmap was already cached and can be shown immediately.
            BitmapDrawable drawable = photoHelper.loadDrawable(imageFile, task);
            if (drawable != null) { //valid bitmap found in cache
            	vh.thumbnail.setImageDrawable(drawable);
            	vh.thumbnail.setTag(null);
            }
        }
    }

    /**
     * Listens for ACTION_WALLPAPER_CHANGED. As an inner class it reads and clears the activity's
     * wallpaperPending flag, so a wallpaper change not started here shows no toast.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                wallpaperPending = false;
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            }
        }
    }

    
    /**
     * attempts to copy a photo to the pictures directory
     *
     * @param pos - index of the photo
     * @param isWallpaper - whether to use the wallpaper filename
     *
     * @return the new photo Uri
     */
    private Uri copyPhotoToPictures(int pos, boolean isWallpaper) {

        // Stays null if the photo path is empty, no destination can be built or the copy fails.
        // Callers treat null as failure.
        Uri result = null;
        
        String src = getPhotoPath(pos);

        if (src != "") {
            Uri fileUri = Uri.parse(src);
            if (fileUri != null) {

                // For an asset path such as Gallery96063/gallery_24/x.jpg, the last segment is
                // x.jpg.
                String fileName = fileUri.getLastPathSegment();

                String outName = fileName;
                String outExt = outName.substring(outName.lastIndexOf("."));

                // For a wallpaper copy the name becomes "wallpaper" with the source's extension.
                // x.png is therefore saved as wallpaper.png, or as wallpaper1.png if that file
                // already exists.
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        outName = "wallpaper";
                        outExt = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        outName = "wallpaper";
                        outExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    outName = "image";
                    outExt = ".jpg";
                }
                
                File dir = null;
                // FROYO and later expose the public pictures directory directly, while older
                // versions build the same location from the storage root. A subfolder is appended
                // in both cases and created if missing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                	dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                } else {
                	dir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Himpunan Doa Amalan");
                }
                if (!dir.exists()) {
                	dir.mkdirs();
                }

                String dest = dir.getAbsolutePath();
				if (dest != null) {
					dest = buildUniqueFileUri(dest, outName, outExt);
				}

				File outFile = null;
				if (dest != null) {
					Uri destUri = Uri.parse(dest);
					if (destUri != null) {
						result = destUri;
						outFile = new File(destUri.getPath());
					}
				}

				if (outFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the package.
						// Otherwise it raises an IOException, which is handled below.
						copyStream(getResources().getAssets().openFd(src), outFile);

			            // Asks the media scanner to index the new file so other apps can find it.
			            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
			    	    sendBroadcast(scanIntent);
			    		
					} catch (IOException e) {
						// On a failed copy the partial file is removed and null is returned, which
						// makes setPictureAs stop without launching anything.
						e.printStackTrace();
						outFile.delete();
						result = null;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
            }
        }

        return result;
    }

    /**
     * Resolves a file on external storage to a MediaStore content Uri. An existing row matched on
     * the DATA column is used first; otherwise a new row is inserted if the file exists, and null
     * is returned when neither applies.
     */
    private static Uri findMediaUri(final Context context, File file) {

        String fileAbsPath = file.getAbsolutePath();

        /* try to find photo from the MediaStore */
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID } /* columns */,
                MediaStore.Images.Media.DATA + "=? " /* selection */,
                new String[] { fileAbsPath } /* args */, null /* order */);

        if ((cursor != null) && cursor.moveToFirst()) {
            // The row id is appended to the external images collection Uri to form the item's
            // content Uri.
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }
        // Closes the cursor on the no-match path too, because the match path closes it only before
        // its own return.
        if (cursor != null) {
            cursor.close();
        }

        /* we need the MediaStore to index the photo, otherwise ACTION_ATTACH_DATA will fail */
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, fileAbsPath);
            // Inserting a row with just the DATA path registers the file without waiting for the
            // scan broadcast sent by copyPhotoToPictures.
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    private static String buildUniqueFileUri(String dir, String filename, String ext) {

        String path = filename + ext;

        File dest = new File(dir, path);

        int count = 0;
        while (dest.exists()) {
            count += 1;
            path = filename + count + ext;
            dest = new File(dir, path);
        }

        return "file://" + dir + File.separator + path;
    }

    /**
     * Copies all bytes of an asset into a file, closes the streams in finally and passes any
     * IOException on to the caller.
     */
    private static void copyStream(AssetFileDescriptor asset, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {

            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            // Reads in 8 KB chunks. The loop ends when read returns -1 at the end of the asset.
            byte[] buffer = new byte[8192];

            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The input is closed before the output, and a failure while closing is also rethrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Maps an adapter position to an asset path using the full-size photo array. An empty entry
     * yields an empty string, which callers treat as "no photo". The position must lie within the
     * array.
     */
    private String getPhotoPath(int pos) {
        
    	String[] photoFiles = getResources().getStringArray(R.array.Gallery96063_photo_files);
        if (!"".equals(photoFiles[pos])) {
            return "Gallery96063/gallery_24/" + photoFiles[pos];
        }

        return "";
    }

    /**
     * Chooses between handing the photo to a system chooser and writing it directly as wallpaper.
     * Nothing happens unless wallpaperEnabled is set.
     */
    private void setAsWallpaper(int pos) {
        if (wallpaperEnabled) {

            // On GINGERBREAD and later, or wherever CompatHelper reports support, the chooser
            // route in setPictureAs is used.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) || CompatHelper.isSetAsSupported()) {
                setPictureAs(pos);
            } else {
                String imageFile = getPhotoPath(pos);

                InputStream inputStream = null;

                if (imageFile != "") {
                    try {
                        // Set before the write so that WallpaperReceiver recognises the
                        // ACTION_WALLPAPER_CHANGED broadcast that follows.
                        wallpaperPending = true;
                        inputStream = getResources().getAssets().open(imageFile);
                        // setStream reads the asset as the new wallpaper. The stream is closed in
                        // finally whether or not this succeeds.
                        WallpaperManager.getInstance(this).setStream(inputStream);

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", imageFile);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                    } catch (IOException e) {
                        // Cleared on failure so that a later, unrelated wallpaper change does not
                        // show the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    } finally {
                        PhotoHelper.closeQuietly(inputStream);
                    }
                }
            }
        }
    }

    /**
     * Copies the photo into the public pictures folder under a wallpaper name, resolves it to a
     * MediaStore Uri and offers it through a chooser for ACTION_ATTACH_DATA.
     */
    private void setPictureAs(int pos) {
        if (wallpaperEnabled) {

            String imageFile = getPhotoPath(pos);

            if (imageFile != "") {
                // Passes wallpaperEnabled, which is true here, so the copy is named as a
                // wallpaper.
                Uri destUri = copyPhotoToPictures(pos, wallpaperEnabled);
                // A null Uri means the copy failed and a message has already been shown.
                if (destUri == null) {
                    return;
                }
                File mediaFile = new File(destUri.getPath());
                // The receiving app gets a MediaStore content Uri rather than a file path.
                Uri mediaUri = findMediaUri(this, mediaFile);

                if (mediaUri != null) {

                    // Read and write grants let the receiving app open the content Uri. The type
                    // is given both as the intent type and in a "mimeType" extra.
                    final Intent cropAndSetWallpaperIntent =
                            new Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(mediaUri, "image/*")
                                    .putExtra("mimeType", "image/*").addFlags(
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    final Intent chooserIntent = Intent.createChooser(cropAndSetWallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chosen app in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", imageFile);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException activityNotFoundEx) {
                        if (CompatHelper.hasWallpaperFallback()) {
                            CompatHelper.showWallpaperFallback(this);
                        } else {
                            try {
                                if (imageFile != "") {
                                    InputStream inputStream = null;
                                    try {
                                        wallpaperPending = true;
                                        inputStream = getResources().getAssets().open(imageFile);
                                        WallpaperManager.getInstance(this).setStream(inputStream);

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", imageFile);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } finally {
                                        PhotoHelper.closeQuietly(inputStream);
                                    }
                                }
                            } catch (NullPointerException npex) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position put there by onCreateContextMenu, and the group
        // id selects the action.
        int pos = item.getItemId();

        // A NO_POSITION id means the cell was not bound when the menu opened. Such items go to the
        // superclass.
        if (pos != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // This must equal the case handled in onRequestPermissionsResult. The
                        // position is stored before asking because the permission result arrives
                        // in a later callback.
                        permissionRequestCode = 2; 
                        pendingPosition = pos;

                        // Writing to the public pictures folder needs WRITE_EXTERNAL_STORAGE. If
                        // the permission is already granted, the wallpaper is set at once.
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.

                                String message = getString(R.string.file_save_permission_request);
                                // Only the OK button requests the permission. Cancel drops the
                                // request and leaves the stored position unused.
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick (DialogInterface dialog,
                                            int which) {
                                        switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery96063.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);

                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked - no-op
                                            break;
                                        }
                                    }
                                };

                                AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .create();

                                alertDialog.show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        } else {
                            // The permission is already held, so no result callback will come, and
                            // the action proceeds directly.
                            setAsWallpaper(pendingPosition);
                        }
                    }

                    return true;

                // Group 2 is not added by onCreateContextMenu here, and it is consumed without any
                // action.
                case 2:
                    return true;

                case 3:

                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (shareEnabled) {

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);

                            sendIntent.setType("image/jpeg");

                            String imageFile = getPhotoPath(pos);

                            if (imageFile != "") {

                                // The photo is shared as a content Uri whose path is the asset
                                // path, under the authority written in the string.
                                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/" + imageFile));

                                shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            }
                        }

                        // shareIntent stays null when the photo entry is empty, and then nothing
                        // is started.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    

	@Override
	public final void onItemClick(int position) {
		try {
            // The detail activity is looked up by name at runtime. If the class cannot be loaded,
            // the tap does nothing.
            Class<?> detailClass = Class.forName("net.mivorio.dev24266.app205691.Gallery96063_Content");
			Intent intent = new Intent(this, detailClass);
			// CLEAR_TOP removes activities above an existing detail screen in the task instead of
			// stacking another copy. index_position tells the detail screen which photo to show.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);

			ActivityLauncher.launch(this, intent);
			
		} catch (ClassNotFoundException e) {
			
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery96063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the "material" key.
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

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
    	// this activity instance.
    	IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        if (adId == -1) {
            adId = ActivityIdResolver.resolve(this);
        }

        // setup ui
        setToolbarTitle(R.string.Gallery96063_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        if (recyclerView != null) {
    		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    		// The cell edge starts at one third of the shorter side. The column count is width
    		// divided by edge, rounded up, and the edge is then recomputed so the columns span the
    		// width. For a 1000 by 1920 display: min(333, 640) = 333, and 1000 / 333 = 3 while
    		// 1000 / 333.0 ≈ 3.003, giving 4 columns of 250 pixels. For 1080 by 1920 the result is
    		// exactly 3 columns of 360.
    		thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
    		
    		spanCount = display.getWidth() / thumbSize;
            
    		// Compares the integer quotient with the exact quotient. Any remainder adds a column,
    		// so cells shrink rather than leave a wide gap.
    		if (spanCount < (double) display.getWidth() / thumbSize) {
    			spanCount ++;
    		}
    		
    		// Integer division can leave a few pixels at the right edge that no column covers.
    		thumbSize = display.getWidth() / spanCount;

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // choose the layout manager for the layout style
            switch(layoutStyle) {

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

            // specify an adapter
            adapter = new PhotoAdapter(this, thumbSize, this);

            // Spacing between cells is added only in grid mode.
            if(layoutStyle == 1) {
            	recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            // Set after the layout manager and decoration, so the first layout uses both.
            recyclerView.setAdapter(adapter);
            
        }

        // load the content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed event, the ad is loaded into the same container
        // again.
        super.onDelayedAdLoad();

        // load the content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        // Matches permissionRequestCode. A cancelled request gives empty arrays, so only an
	        // explicit grant resumes the wallpaper for the stored position, and a denial does
	        // nothing.
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                // permission was granted, set the pending wallpaper
	            	setAsWallpaper(pendingPosition);

	            } 
	            return;
	        }

	        default: {
	            // Any other request code is handled by the superclass.
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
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
 }
