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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Gallery96061 extends MivorioActivity implements ItemClickListener {
	/**
	 * ID of this activity, resolved in onCreate when not yet set.
	 */
	int activityId = -1;

	private static boolean wallpaperEnabled;
	private static boolean shareEnabled;


	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	GalleryAdapter adapter;
	int requestCode;
	private int unusedId = -1;

	private int pendingPosition;
	private boolean wallpaperPending = false;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	private int thumbnailSize = 0;
	private int columnCount = 0;
	private int layoutMode = 1;

	/**
	 * Creates a unique file in the given directory by appending a number to the given filename
	 *
	 * @param dir       - directory into which the file would be created
	 * @param fileName  - base name of the file
	 * @param extension - extension of the file
	 * @return String - file URI string for the new target file
	 */
	private static String buildUniqueFileName(String dir, String fileName, String extension) {
		String name = fileName + extension;
		File file = new File(dir, name);
		int i = 0;
		while (file.exists()) {
			i++;
			name = fileName + i + extension;
			file = new File(dir, name);
		}
		return "file://" + dir + File.separator + name;
	}

	/**
	 * Writes Asset to given absolute file destination.
	 *
	 * @param uniqueTarget - absolute file path for writing source
	 * @param source       - Asset to be written to target
	 */
	private static void copyAssetToFile(final AssetFileDescriptor source, final File uniqueTarget) throws IOException {
		// Failures are logged and rethrown so the caller's catch sees them. Closing the buffered
		// output stream writes any bytes still held in its buffer.
		InputStream input = null;
		OutputStream output = null;
		try {
			byte[] data = new byte[8192];
			int length;

			input = new BufferedInputStream(source.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(uniqueTarget));

			while ((length = input.read(data)) != -1) {
				output.write(data, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Get Uri for Android MediaStore URI for given image file
	 *
	 * @param context - a Context
	 * @param file    - image to get the MediaStore uri for
	 * @return Uri - MediaStore URI
	 */
	private static Uri getMediaStoreUri(Context context, File file) {
		String filePath = file.getAbsolutePath();
		// Looks up an existing MediaStore row by absolute path. If there is none and the file
		// exists, a row is inserted for it. The result is null when neither applies.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
		Uri targetUri = null;
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			targetUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) cursor.close();
		return targetUri;
	}

	/**
	 * Copies the image for the given index position to a place in the external storage accessible by other applications,
	 * so that it can be handed over with ACTION_ATTACH_DATA ("Set As" application).
	 *
	 * @param position    - index position of the image in the photo index array resource
	 * @param forWallpaper - if set, name the file "wallpaper"
	 * @return Uri - absolute external URI of the saved image
	 */
	private Uri saveImageFile(int position, boolean forWallpaper) {
		String imageFile = getPhotoPath(position);
		if ("" == imageFile) return null;

		Uri sourceUri = Uri.parse(imageFile);
		if (sourceUri == null) return null;

		// Get base filename and extension from sourceUri
		String filename = sourceUri.getLastPathSegment();
		// The extension keeps its dot, for example "photo.png" gives ".png".
		String extension = filename.substring(filename.lastIndexOf("."));
		// Wallpaper copies are named "wallpaper" but keep the source extension, so repeated
		// requests produce numbered copies.
		if (forWallpaper) {
			if (null != filename && !"".equals(filename)) {
				extension = filename.substring(filename.lastIndexOf("."));
				filename = "wallpaper";
			} else {
				filename = "wallpaper";
				extension = ".jpg";
			}
		} else if (filename == null || "".equals(filename)) {
			filename = "image";
			extension = ".jpg";
		}
		Uri outUri = null;
		File uriFile = null;
		File dir;
		// getExternalStoragePublicDirectory exists from API 8; older devices build the same
		// Pictures path by hand.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			final File imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir = new File(imgDir, File.separator + "Himpunan Doa Amalan");
		} else {
			dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
		}

		// If dir doesn't exist, create it
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Build a unique file name in the target directory, numbered if the name is already taken
		String path = dir.getAbsolutePath();
		if (path != null) {
			path = buildUniqueFileName(path, filename, extension);
		}
		if (path != null) {
			outUri = Uri.parse(path);
			if (outUri != null) {
				uriFile = new File(outUri.getPath());
			}
		}
		if (uriFile != null) {
			try {
				// Copy the file
				AssetManager am = getResources().getAssets();
				AssetFileDescriptor afd = am.openFd(imageFile);
				copyAssetToFile(afd, uriFile);

				// Let Android know about our new file so it picks it up into MediaStore and can read URI
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						outUri));
			} catch (IOException e) {
				e.printStackTrace();
				outUri = null;
			}
		}
		return outUri;
	}

	private String getPhotoPath(final int index) {
		String[] photoAssetFiles = getResources().getStringArray(R.array.Gallery96061_photo_files);
		String photoAssetFile = photoAssetFiles[index];
		String imageFile = "";
		if (!"".equals(photoAssetFile)) {
			// This prefix must match the path built in onBindViewHolder. Indexes in
			// Gallery96061_photo_files must line up with Gallery96061_photo_index_files, or a tap
			// acts on a different image than the one shown.
			imageFile = "Gallery96061/gallery_22/" + photoAssetFile;
		}
		return imageFile;
	}

	/**
	 * Sets the image at the given index position as wallpaper.
	 * Below API level 9, unless CompatHelper prefers "Set As", the wallpaper is set directly with setWallpaper;
	 * otherwise setPictureAs is used.
	 *
	 * @param index - index position of the image in the photo index array resource
	 */
	private void setAsWallpaper(int index) {
		if (!wallpaperEnabled) {
			return;
		}
		// Below API 9 the wallpaper is set directly unless CompatHelper asks for the "Set As"
		// route.
		boolean useLegacyWallpaper = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported();
		if (useLegacyWallpaper) {
			setWallpaper(index);
		} else {
			setPictureAs(index);
		}
	}

	/**
	 * Sets the image at the given index position as wallpaper, using the "Set As" chooser.
	 * Falls back to setWallpaper if no activity can handle the chooser.
	 *
	 * @param index - index position of the image in the photo index array resource
	 */
	private void setPictureAs(final int index) {
		if (!wallpaperEnabled) {
			return;
		}
		String imagePath = getPhotoPath(index);
		if ("" == imagePath) return;
		// wallpaperEnabled is true here because of the check above, so the copy is saved under the
		// wallpaper name.
		Uri outUri = saveImageFile(index, wallpaperEnabled);
		if (null == outUri) return;
		Uri mediaUri = getMediaStoreUri(this, new File(outUri.getPath()));
		if (null != mediaUri) {
			Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
			attachIntent.setDataAndType(mediaUri, "image/*");
			attachIntent.putExtra("mimeType", "image/*");
			// These flags let the app picked from the chooser read and write the MediaStore URI.
			attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			final Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
			// NEW_TASK is set on the chooser so it starts in its own task.
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivityTitleForAnalytics();
			AnalyticsTracker.trackEvent("Photo", "Set picture as", imagePath);
			AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
			try {
				startActivity(chooserIntent);
			} catch (ActivityNotFoundException e) {
				// No activity could show the chooser: let CompatHelper handle it if it wants to,
				// otherwise fall back to a regular wallpaper setting operation
				if (CompatHelper.hasWallpaperFallback()) {
					CompatHelper.showWallpaperFallback(this);
					return;
				}
				try {
					setWallpaper(index);
				} catch (NullPointerException npe) {
					// The wallpaper cannot be set in this case; ignore
				}
			}
		}
	}

	/**
	 * Sets the image at the given index position as wallpaper.
	 *
	 * @param index  - index position of the image in the photo index array resource
	 */
	private void setWallpaper(final int index) {
		if (!wallpaperEnabled)
			return;
		String imagePath = getPhotoPath(index);
		if ("" != imagePath) {
			try {
				// The flag is set before setStream so that the WALLPAPER_CHANGED broadcast it
				// causes finds it set. It is cleared on IOException so no success toast follows a
				// failure.
				wallpaperPending = true;
				InputStream is = getResources().getAssets().open(imagePath);
				WallpaperManager wpm = WallpaperManager.getInstance(this);
				try {
					wpm.setStream(is);
				} finally {
					is.close();
				}
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", imagePath);
				AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public final void onItemClick(final int pos) {
		try {
			// The detail activity is looked up by name; if the class cannot be loaded, the tap
			// does nothing.
			Class<?> activityClass = Class.forName("net.mivorio.dev24266.app205691.Gallery96061_Content");
			final Intent pageIntent = new Intent(this, activityClass);
			// CLEAR_TOP reuses an existing instance of the detail activity instead of stacking
			// another one.
			pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pageIntent.putExtra("index_position", pos);
			ActivityLauncher.launch(this, pageIntent);
			return;
		} catch (ClassNotFoundException e) {
			return;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery96061_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the adapter position and the group id carries the action, as added
		// in onCreateContextMenu. -1 is the position a holder reports when it is detached from the
		// adapter.
		final int pos = item.getItemId();
		if (pos != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case GalleryAdapter.PhotoViewHolder.CONTEXT_MENU_GROUP_ITEM_SET_WALLPAPER:
					if (wallpaperEnabled) {
						// The request code and position are kept in fields so that
						// onRequestPermissionsResult (case 2) and the rationale dialog can resume
						// with the same image.
						requestCode = 2;
						pendingPosition = pos;
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String rationale = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the positive button asks for the permission; cancel
										// leaves the wallpaper unset.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions(Gallery96061.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													requestCode);
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder(this)
										.setMessage(rationale)
										.setPositiveButton(android.R.string.ok, listener)
										.setNegativeButton(android.R.string.cancel, listener)
										.create()
										.show();
							} else {
								ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										2);
							}
						} else {
							setAsWallpaper(pos);
						}
					}
					break;
				// No menu item here uses group 2; it is consumed without action.
				case 2:
					break;
				case GalleryAdapter.PhotoViewHolder.CONTEXT_MENU_GROUP_ITEM_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (shareEnabled) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String filename = getPhotoPath(pos);
							if ("" != filename) {
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/".concat(String.valueOf(filename))));
								shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							} else {
								shareIntent = null;
							}
						}
						if (null != shareIntent) {
							startActivity(shareIntent);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listen for wallpaper changes to confirm a pending wallpaper update
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, filter);
		// The ID is resolved only when it has not been set.
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}

		setToolbarTitle(R.string.Gallery96061_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			final WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display display = mgr.getDefaultDisplay();

			// Thumbnails are sized from a third of the shorter side, then the column count is
			// rounded up and the size recomputed so the columns fill the width. For example,
			// 1920x1080 gives min(640, 360) = 360, then 1920/360 = 5 (5.33) rounded up to 6
			// columns, and 1920/6 = 320 px thumbnails. At 1080x1920 it is 360 px, 3 columns,
			// unchanged.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < (double) display.getWidth() / (double) thumbnailSize) {
				columnCount += 1;
			}
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);
			// Any mode other than 1 falls through to a linear list; layoutMode starts as 1, so a
			// grid with columnCount columns is used.
			switch (layoutMode) {
				default:
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);

			adapter = new GalleryAdapter(this, thumbnailSize, this);
			if (layoutMode == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
			recyclerView.setAdapter(adapter);
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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

	/**
	 * Handle callback when a permission request has been approved or denied
	 *
	 * @param requestCode  - request code indicating the permission dialog
	 * @param permissions  - array of permission strings
	 * @param grantResults - array of results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 2:
				// proceed only if the permission was granted
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pendingPosition);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	public static final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.PhotoViewHolder> {
		private int thumbnailSize;
		private PhotoHelper photoHelper = null;
		private final LayoutInflater inflater;
		Resources resources;
		String[] photoFiles;
		private ItemClickListener clickListener;
		int arrayResId = R.array.Gallery96061_photo_index_files;

		public GalleryAdapter(final Context context, int thumbnailSize, final ItemClickListener itemClickListener) {
			this.inflater = LayoutInflater.from(context);
			this.photoHelper = PhotoHelper.getInstance(context);
			this.resources = context.getResources();
			this.photoFiles = resources.getStringArray(arrayResId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = itemClickListener;
		}

		@Override
		public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
			return new PhotoViewHolder(view, thumbnailSize, clickListener);
		}

		@Override
		public void onBindViewHolder(PhotoViewHolder viewHolder, int position) {
			if (viewHolder != null && viewHolder.imageView != null) {
				String imagePath = "Gallery96061/";
				imagePath = imagePath + "gallery_22" + "/" + photoFiles[position];
				ImageLoadTask task = new ImageLoadTask(viewHolder.imageView, imagePath);
				// The tag marks the view as waiting for this path. It is cleared when the drawable
				// is available at once and set directly.
				viewHolder.imageView.setTag(imagePath);
				BitmapDrawable drawable = photoHelper.loadDrawable(imagePath, task);
				if (drawable != null) {
					viewHolder.imageView.setImageDrawable(drawable);
					viewHolder.imageView.setTag(null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView imageView = null;
			private ItemClickListener clickListener;

			public PhotoViewHolder(final View view, int thumbnailSize, final ItemClickListener itemClickListener) {
				super(view);
				this.clickListener = itemClickListener;
				view.setOnClickListener(this);
				// The context menu is attached only when at least one of its actions is enabled,
				// so no empty menu appears.
				if (wallpaperEnabled || shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}
				imageView = (ImageView) view.findViewById(R.id.thumbnail);
				if (imageView != null) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					imageView.setLayoutParams(layoutParams);
				}
			}

			@Override
			public void onClick(final View view) {
				if (null != clickListener) {
					// The adapter position, not the bind-time index, is passed on, so it follows
					// inserts and moves.
					int pos = getAdapterPosition();
					clickListener.onItemClick(pos);
				}
			}

			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
				int pos = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(PhotoViewHolder.CONTEXT_MENU_GROUP_ITEM_SET_WALLPAPER, pos, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(PhotoViewHolder.CONTEXT_MENU_GROUP_ITEM_SHARE, pos, Menu.NONE, R.string.photo_context_menu_share);
				}
			}

			/**
			 * Group ids 1 and 3 are the ones onContextItemSelected acts on; it treats 2 as a
			 * no-op.
			 */
			private static final int CONTEXT_MENU_GROUP_ITEM_SET_WALLPAPER = 1;
			private static final int CONTEXT_MENU_GROUP_ITEM_SHARE = 3;
		}
	}

	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only wallpaper changes started by this activity produce the success toast; changes
			// made elsewhere are ignored.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG)
						.show();
				wallpaperPending = false;
			}
		}
	}
}
