/*
 * An Android screen that shows the photos bundled in the app's assets as a grid of square
 * thumbnails and lets the user open one or, from a long-press menu, set it as wallpaper or share
 * it. onCreate sizes the cells from the display and attaches a PhotoAdapter whose holders send
 * taps to onItemClick and build the context menu read back in onContextItemSelected. Setting a
 * wallpaper first checks the write-storage permission, resuming through onRequestPermissionsResult
 * with the saved selectedPosition. It then either streams the asset straight to WallpaperManager
 * or copies it to Pictures and offers an attach-data chooser. The wallpaperPending flag is shared
 * with WallpaperReceiver, which is registered in onCreate and unregistered in onDestroy, so a
 * success toast appears only after this screen started a change.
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
import android.provider.BaseColumns;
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

public class Gallery97202 extends MivorioActivity implements ItemClickListener{
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter photoAdapter;

	/**
	 * Resolved once in onCreate while still at the -1 sentinel.
	 */
	int activityId = -1;

	private int pendingIndex = -1;
	private boolean wallpaperPending = false;

	/**
	 * Listens for wallpaper-changed broadcasts; see WallpaperReceiver for how wallpaperPending
	 * limits its toast.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * Request code passed to requestPermissions from the rationale dialog; it is set to 2, the
	 * code onRequestPermissionsResult handles.
	 */
	int permissionRequestCode;
	
	/**
	 * Edge length in pixels of one square thumbnail, computed in onCreate and handed to the
	 * adapter.
	 */
	private int itemSize = 0;
	private int spanCount = 0;
	
	/**
	 * 0 selects a vertical list, 1 a grid with spacing decoration; any other value falls back to
	 * the list.
	 */
	private int layoutType = 1;
	

	private Uri exportPhoto(int photoIndex, boolean forWallpaper) {
		final String fileName;
		final String assetPath = getPhotoAssetPath(photoIndex);
		if (assetPath == "") {
			return null;
		}
		final Uri assetUri = Uri.parse(assetPath);
		if (assetUri == null) {
			return null;
		}

		String baseName;

		String extension = assetUri.getLastPathSegment();
		extension = extension.substring(extension.lastIndexOf("."));

		// With forWallpaper the file is always named "wallpaper" plus the asset's extension, so
		// "p1.png" becomes "wallpaper.png" (or "wallpaper1.png" and so on if taken).
		if (forWallpaper) {
			// Use specified name for wallpaper
			baseName = "wallpaper";
			String assetName = assetUri.getLastPathSegment();
			if (assetName == null || "".equals(assetName)) {
				baseName = "wallpaper";
				extension = ".jpg";
			} else {
				baseName = assetName;
				extension = baseName.substring(baseName.lastIndexOf("."));
				baseName = "wallpaper";
			}
		} else {
			String assetName = assetUri.getLastPathSegment();
			if (assetName != null && !"".equals(assetName)) {
				// Here the full asset name stays the base name and its extension is appended
				// again, so "p1.jpg" is written as "p1.jpg.jpg".
				baseName = assetName;
				extension = baseName.substring(baseName.lastIndexOf("."));
			} else {
				baseName = "image";
				extension = ".jpg";
			}
		}

		File exportDir;
		// From API 8 on, the public Pictures directory is asked of the platform; older releases
		// build the same path by hand from the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			final File pictures = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			exportDir = new File(pictures, File.separator
					+ "Himpunan Doa Amalan");
		} else {
			exportDir = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "Pictures" + File.separator
					+ "Himpunan Doa Amalan");
		}
		// mkdirs creates any missing parents; its result is not checked, so a failure shows up
		// later as an IOException from the copy.
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}

		String exportDirPath = exportDir.getAbsolutePath();

		if (exportDirPath != null) {
			fileName = buildUniqueFilePath(exportDirPath, baseName, extension);
		} else {
			fileName = null;
		}

		final Uri destUri = (fileName != null) ? Uri.parse(fileName) : null;

		final File exportedPhoto = (destUri != null) ? new File(destUri
				.getPath()) : null;
		if (exportedPhoto != null) {
			try {
				copyAssetToFile(getResources().getAssets()
						.openFd(assetPath), exportedPhoto);
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file so a failed export leaves nothing behind in the
				// gallery folder.
				exportedPhoto.delete();
				return null;
			}
		}

		return destUri;
	}

	/**
	 * Attempt to find the media store URI for a local pathname, creating it if
	 * necessary.
	 * 
	 * @param context
	 *            Calling context.
	 * @param file
	 *            File to search for or insert.
	 * @return Uri pointing to the media store entry for the file.
	 */
	private static Uri findOrInsertMediaUri(final Context context,
			final File file) {

		// Looks up an image row whose DATA column equals this absolute path; the first match's _ID
		// is appended to the external images URI, otherwise a new row holding only the path is
		// inserted, and null is returned when the file does not exist.
		String pathName = file.getAbsolutePath();
		final Cursor uriCursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID }, MediaStore.MediaColumns.DATA + "=? ",
				new String[] { pathName }, null);
		if (uriCursor != null && uriCursor.moveToFirst()) {
			final int idIndex = uriCursor.getColumnIndex(BaseColumns._ID);
			final int mediaId = uriCursor.getInt(idIndex);
			uriCursor.close();
			return Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(mediaId));
		} else {
			if (uriCursor != null) {
				uriCursor.close();
			}
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,
						pathName);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Build a unique file path based on a base folder, base name, and
	 * extension.
	 * 
	 * @param dir
	 *            Base folder.
	 * @param name
	 *            Base name for file.
	 * @param extension
	 *            File extension
	 * @return A unique file path.
	 */
	private static String buildUniqueFilePath(String dir, String name,
			String extension) {
		String candidate = name + extension;
		int i = 0;
		File file = new File(dir, candidate);
		while (file.exists()) {
			++i;
			candidate = name + i + extension;
			file = new File(dir, candidate);
		}

		return "file://" + dir + File.separator + candidate;
	}

	/**
	 * Copies the contents of input asset to the given file.
	 * 
	 * @param asset
	 *            Input descriptor (must correspond to a file).
	 * @param file
	 *            Output file.
	 * @throws IOException
	 *             on error.
	 */
	private static void copyAssetToFile(AssetFileDescriptor asset, File file)
			throws IOException {

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			// Streams the asset in 8 KB chunks until read returns -1; errors are logged and
			// rethrown so exportPhoto can delete the target.
			byte[] buffer = new byte[8192];

			inputStream = new BufferedInputStream(asset.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));

			int valueRead;
			while ((valueRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, valueRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw(e);
		} finally {
			// Both streams are closed in finally so file handles are released on success and on
			// failure.
			try {
				if (inputStream != null) {
					inputStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw(e);
			}
		}
	}

	/**
	 * Maps a position to an asset path under "Gallery97202/gallery_79/"; an empty entry in the
	 * array returns "" and each caller treats that as nothing to do. The same position also
	 * indexes the adapter's thumbnail array.
	 */
	private String getPhotoAssetPath(int photoIndex) {
		final String[] files = getResources().getStringArray(R.array.Gallery97202_photo_files);
		if ("".equals(files[photoIndex])) {
			return "";
		}

		return "Gallery97202" + '/' + "gallery_79" + '/' + files[photoIndex];
	}

	/**
	 * Does nothing unless wallpaperEnabled. Only below API 9 and when CompatHelper reports no
	 * set-as support is the asset streamed straight to WallpaperManager; otherwise the work goes
	 * to setAsPicture.
	 */
	private void setAsWallpaper(int index) {
		if (!wallpaperEnabled) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
			final String assetPath = getPhotoAssetPath(index);
			if (assetPath == "") {
				return;
			}
			try {
				// Raised before setStream so the wallpaper-changed broadcast that follows triggers
				// the success toast; reset on failure so no stale toast appears later.
				wallpaperPending = true;
				final InputStream inputStream = getResources().getAssets().open(assetPath);
				try {
					WallpaperManager.getInstance(Gallery97202.this).setStream(inputStream);
				} finally {
					inputStream.close();
				}
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo",
						"Set as wallpaper", assetPath);
				AnalyticsTracker.trackEvent("Photo",
						"Set as wallpaper", null);

			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(Gallery97202.this, R.string.failed_to_set_wallpaper,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			setAsPicture(index);
		}
	}

	/**
	 * Exports the photo, finds or creates its media store entry, and offers an ACTION_ATTACH_DATA
	 * chooser so another app can use it as wallpaper or contact photo. Because wallpaperEnabled is
	 * checked first, exportPhoto always receives true here and names the file "wallpaper".
	 */
	private void setAsPicture(int index) {
		if (!wallpaperEnabled) {
			return;
		}

		final String assetPath = getPhotoAssetPath(index);
		if (assetPath == "") {
			return;
		}

		Uri exportedPhotoUri = exportPhoto(index, wallpaperEnabled);
		if (exportedPhotoUri == null) {
			Toast.makeText(Gallery97202.this, R.string.failed_to_set_wallpaper,
					Toast.LENGTH_LONG).show();
			return;
		}
		Uri mediaStoreUri = findOrInsertMediaUri(this, new File(exportedPhotoUri.getPath()));

		// Without a content URI there is nothing to hand to other apps, so the method stops
		// silently.
		if (mediaStoreUri == null) {
			return;
		}

		Intent baseIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		baseIntent.setDataAndType(mediaStoreUri, "image/*");
		baseIntent.putExtra("mimeType", "image/*");
		// The grant flags let the receiving app read the media store entry through the intent's
		// URI.
		baseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		Intent chooserIntent = Intent.createChooser(baseIntent, getString(R.string.set_as_chooser_title));
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Photo",
				"Set picture as", assetPath);
		AnalyticsTracker.trackEvent("Photo",
				"Set picture as", null);
		try {
			startActivity(chooserIntent);
		} catch (ActivityNotFoundException e) {
			// When no activity accepts the chooser and CompatHelper has no fallback screen, the
			// asset is streamed directly to WallpaperManager, the same way as the pre-API 9 path
			// in setAsWallpaper.
			if (!CompatHelper.hasWallpaperFallback()) {
				try {
					if (assetPath == "") {
						return;
					}
					try {
						wallpaperPending = true;
						final InputStream inputStream = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager.getInstance(Gallery97202.this).setStream(inputStream);
						} finally {
							inputStream.close();
						}
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Photo",
								"Set as wallpaper", assetPath);
						AnalyticsTracker.trackEvent("Photo",
								"Set as wallpaper", null);

					} catch (IOException ioe) {
						wallpaperPending = false;
						Toast.makeText(Gallery97202.this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
						return;
					}
				} catch (NullPointerException npe) {
					return;
				}
			} else {
				CompatHelper.showWallpaperFallback(this);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery97202_activity_title);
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 2:
		{
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(selectedPosition);
			}
			return;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Cell sizing example on a 1000x1800 display: itemSize = min(333, 600) = 333, spanCount =
	 * 1000/333 = 3, and since 3 < 3.003 it rises to 4, so itemSize becomes 1000/4 = 250 and four
	 * cells fill the width.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final IntentFilter filter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver is registered before any wallpaper action can run and stays registered
		// until onDestroy.
		registerReceiver(wallpaperReceiver, filter);
		
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Gallery97202_activity_title);

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		if (recyclerView != null) {

			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			itemSize = Math.min(display.getWidth()/3, display.getHeight()/3);
			
			spanCount = display.getWidth()/itemSize;
			
			// Integer division rounds the column count down; adding one when there was a remainder
			// makes cells shrink to fit the width instead of leaving a gap.
			if ((double)spanCount < (double)display.getWidth()/(double)itemSize) {
				++spanCount;
			}
			
			itemSize = display.getWidth()/spanCount;

			// Each cell is a fixed square, so a change in the adapter's contents does not change
			// the RecyclerView's own size.
			recyclerView.setHasFixedSize(true);
				
			
			switch (layoutType) {
			case 0:	
				this.layoutManager = new LinearLayoutManager(this);
				break;

			case 1:
				this.layoutManager = new GridLayoutManager(this, spanCount);				
				break;
			default: 
				layoutManager = new LinearLayoutManager(this);
				break;
			}

			recyclerView.setLayoutManager(this.layoutManager);

			// specify an adapter
			photoAdapter = new PhotoAdapter(this, itemSize, this);

			if (layoutType == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
			}			
			recyclerView.setAdapter(photoAdapter);

		}
		
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The item id is the adapter position stored by PhotoViewHolder.onCreateContextMenu, and the
	 * group id picks the action: 1 is wallpaper, 3 is share, and 2 is consumed without doing
	 * anything.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		// An item id of RecyclerView.NO_POSITION means the row had no adapter position when the
		// menu was built.
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case (1): {
			if (wallpaperEnabled) {
				permissionRequestCode = 2;

				// Saved in a field because the permission result arrives later in
				// onRequestPermissionsResult, which needs to know which photo to use.
				selectedPosition = index;
				
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					
					// When the system says a rationale is due, a dialog explains the need first
					// and its OK button issues the request with permissionRequestCode.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

						new AlertDialog.Builder(this)
									.setMessage(getString(R.string.file_save_permission_request))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions(Gallery97202.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													permissionRequestCode);
										}
									}
								}
							)
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions(Gallery97202.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													permissionRequestCode);
										}
									}
							    }
							)
							.create().show();  
					} else {
						ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
					}
				} else {
					// With the permission already held the wallpaper flow runs right away.
					setAsWallpaper(selectedPosition);
				}
			}
			return true;
		}

		case (2): {
			return true;
		}

		case (3): {
			if (shareEnabled) {
				Intent sendIntent = getShareIntent(index);
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}	
	
    /**
     * Builds a chooser around an ACTION_SEND intent whose stream is a content URI formed by
     * appending the asset path to the app's FileAssetProvider authority; returns null when sharing
     * is disabled or the path is empty.
     */
    private Intent getShareIntent(int index) {
		if (!shareEnabled) {
			return null;

		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");

		final String assetPath = getPhotoAssetPath(index);
		if (assetPath == "") {
			return null;
		}
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/".concat(String.valueOf(assetPath))));

		return Intent.createChooser(intent, getString(R.string.share_using));
	}

	/**
	 * Binds one square thumbnail per entry of the index-files string array; item count equals that
	 * array's length.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		private PhotoHelper photoHelper = null;
		private int itemSize;
		private ItemClickListener clickListener;

		Resources resources;
		
		String [] photoFiles;
		/**
		 * Thumbnails come from this array, while full photos for wallpaper and share come from
		 * Gallery97202_photo_files at the same position.
		 */
		int arrayResId = R.array.Gallery97202_photo_index_files;
		
	    
	    public PhotoAdapter(Context context, int itemSize, ItemClickListener itemClickListener) {
			inflater = LayoutInflater.from(context);
			photoHelper = PhotoHelper.getInstance(context);
			resources = context.getResources();
			
			photoFiles = resources.getStringArray(arrayResId);
			
			this.itemSize = itemSize;
			
			clickListener = itemClickListener;
	    }

		/**
		 * Sends taps to the listener with the adapter position and, when wallpaper or share is
		 * enabled, builds a context menu whose item ids carry that position.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
				View.OnCreateContextMenuListener{
			ImageView thumbnail = null;
			private ItemClickListener clickListener;

			public PhotoViewHolder(View itemView, int itemSize, ItemClickListener anItemClickListener) {
				super(itemView);
				clickListener = anItemClickListener;
				itemView.setOnClickListener(this);
				// The menu listener is attached only when at least one menu action is enabled, so
				// otherwise a long press opens no menu.
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail  = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
		            // Forces the thumbnail to the square size computed by the activity, regardless
		            // of the inflated layout's own size.
		            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
		            thumbnail.setLayoutParams(layoutParams);
				}
            }


			@Override
			public void onClick(View view) {
				if (clickListener != null) {
                    int curPos = getAdapterPosition();
                    // getAdapterPosition can return NO_POSITION while a layout is pending; the
                    // listener receives it unchanged.
                    clickListener.onItemClick(curPos);
                }
			}
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int pos = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					// The position goes in as the item id so onContextItemSelected can tell which
					// photo was long-pressed.
					menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, pos, 0, R.string.photo_context_menu_share);
				}
			}
		}
		
		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
			if ((photoHolder == null) || (photoHolder.thumbnail == null)) {
				return;
			}
			String name = photoFiles[position];
			String photoAssetPath = "Gallery97202" + '/' + "gallery_79" + '/' + name;

			// The tag records the asset path requested for this view. When PhotoHelper returns a
			// drawable at once it is shown directly and the tag is cleared; otherwise the supplied
			// task is left to supply the image.
			ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, photoAssetPath);
			photoHolder.thumbnail.setTag(photoAssetPath);
			BitmapDrawable drawable = photoHelper.loadDrawable(photoAssetPath, task);
			if (drawable != null) {
				photoHolder.thumbnail.setImageDrawable(drawable);
				photoHolder.thumbnail.setTag(null);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(itemView, itemSize, clickListener);
		}
	}

	/**
	 * Loads the detail activity class by name at run time; if it cannot be found the tap does
	 * nothing. The tapped position goes in the "index_position" extra, and CLEAR_TOP reuses an
	 * existing instance in the task.
	 */
	@Override
	public final void onItemClick(int position) {
		Class<?> detailClass = null;
		try {
			detailClass = Class.forName("net.mivorio.dev24266.app205691.Gallery97202_Content");
		} catch (ClassNotFoundException e) {
		}
		
		if (detailClass != null) {
			Intent intent = new Intent(Gallery97202.this,detailClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(Gallery97202.this, intent);
		}
	}

	private int selectedPosition;
	
	/**
	 * Shows the success toast only when this screen set wallpaperPending, so wallpaper changes
	 * made elsewhere stay silent, then clears the flag.
	 */
	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Static flags that decide whether share and wallpaper actions appear in the menu and whether
	 * their handlers run.
	 */
	private static boolean shareEnabled;
	
	private static boolean wallpaperEnabled;
	
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Repeats the same ad load into the content ad layout that onCreate performs.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);
	}
}
