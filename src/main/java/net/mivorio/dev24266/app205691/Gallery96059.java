/*
 * Shows a swipeable pager of photos bundled as assets, whose file names, titles and captions come
 * from three parallel string arrays, and lets the user toggle captions, share the current photo or
 * set it as wallpaper. Sharing copies the asset into app-private storage and sends it as a file
 * provider URI inside a chooser. Setting as wallpaper goes through a storage permission check,
 * then either streams the asset straight into WallpaperManager or exports it to the public
 * pictures folder, finds its media store entry and offers an attach-data chooser. The fields
 * wallpaperEnabled, shareEnabled, captionsEnabled and useIntentIndex gate menus and actions. The
 * caption state captionVisible is shared by the options menu, page callbacks, saved state and
 * newly built fragments.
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

public class Gallery96059 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
  /**
   * Listens for wallpaper-changed broadcasts. It is registered in onCreate and unregistered in
   * onDestroy, so it is active only while the activity exists.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  int lastPosition=-1;
  /**
   * Request code used when permission is asked from the rationale dialog. requestStoragePermission
   * sets it to 2 on every call, which matches the case handled in onRequestPermissionsResult.
   */
  private int permissionRequestCode;

  /**
   * While a drag is in progress, the page at position and the one to its right can both be
   * visible, so both get the current caption state without animation. updatePageCaption ignores
   * position + 1 when it is past the last page.
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    updatePageCaption(position, captionVisible, false);
    updatePageCaption(position + 1, captionVisible, false);
  }

  /**
   * Shows the success toast only when wallpaperChanging was set by this activity, so wallpaper
   * changes made elsewhere stay silent. Clearing the flag limits the toast to one per attempt.
   */
  final class WallpaperReceiver extends BroadcastReceiver
  {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperChanging)
      {
        Toast.makeText(context, net.mivorio.dev24266.app205691.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperChanging=false;
      }
    }
  }

  private Uri exportPhoto(int position, boolean asWallpaper)
  {
    String photoAssetPath = getPhotoAssetPath(position);
    File file = null;
    if (photoAssetPath!="")
    {
      Uri assetUri = Uri.parse(photoAssetPath);
      if (assetUri != null)
      {
        String fileName = assetUri.getLastPathSegment();
        // The extension keeps its leading dot and is taken from the last dot in the asset's last
        // path segment.
        String extension = fileName.substring(fileName.lastIndexOf("."));
        if (asWallpaper)
        {
          if (fileName != null && !"".equals(fileName))
          {
            extension = fileName.substring(fileName.lastIndexOf("."));
            fileName = "wallpaper";
          }
          else
          {
            fileName = "wallpaper";
            extension = ".jpg";
          }
        }
        else if (fileName == null || "".equals(fileName))
        {
          fileName = "image";
          extension = ".jpg";
        }
        File directory = null;
        // From API 8 the platform's public pictures directory is used. Older builds assemble a
        // Pictures folder under the external storage root instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
          directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
        }
        else
        {
          directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
        }
        // Creates the folder tree on first export, so the existence checks in uniqueFileUri and
        // the output stream below have a parent directory.
        if (!directory.exists())
        {
          directory.mkdirs();
        }
        String destinationPath = directory.getAbsolutePath();
        if (destinationPath != null)
        {
          destinationPath = uniqueFileUri(destinationPath, fileName, extension);
        }
        Uri destinationUri = null;
        if (destinationPath != null)
        {
          destinationUri = Uri.parse(destinationPath);
          if (destinationUri != null)
          {
            file = new File(destinationUri.getPath());
          }
        }
        if (file != null)
        {
          try
          {
            // AssetManager.openFd only works on assets stored uncompressed in the package and
            // throws FileNotFoundException otherwise, which this catch handles. On any IOException
            // the partial file is deleted and null is returned, so callers do not pass on a
            // truncated image.
            copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), file);
            // The scan request makes the new file visible to gallery apps and gives
            // getMediaUriForFile a media store row to find.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
          }
          catch (IOException e)
          {
            e.printStackTrace();
            file.delete();
            destinationUri = null;
          }
        }
        return destinationUri;
      }
    }
    return null;
  }

  /**
   * Looks up the media store image row whose _data column equals the file's absolute path and
   * returns EXTERNAL_CONTENT_URI with the row id appended; for id 42 that is the images URI plus
   * "/42". If no row exists yet, for example because the scanner has not run, it inserts a row
   * holding only the path and returns the insert result. If the file is missing it returns null.
   */
  private static Uri getMediaUriForFile(Context context, File file)
  {
    String absolutePath = file.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, "_data=? ", new String[]{absolutePath}, null);
    if (cursor != null && cursor.moveToFirst())
    {
      int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }
    if (cursor != null)
    {
      cursor.close();
    }
    if (file.exists())
    {
      ContentValues contentValues = new ContentValues();
      contentValues.put("_data", absolutePath);
      return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }
    else
    {
      return null;
    }
  }

  private static String uniqueFileUri(String directory, String baseName, String extension)
  {
    int i = 0;
    String fileName = baseName + extension;
    File file = new File(directory, fileName);
    while (file.exists())
    {
      i++;
      fileName = baseName + i + extension;
      file = new File(directory, fileName);
    }
    return "file://" + directory + File.separator + fileName;
  }

  /**
   * Shared entry point for both wallpaper menu routes. If write permission is already granted, it
   * goes straight to setAsWallpaper for the current page. Otherwise it shows a rationale dialog
   * when the system says one is due, or requests the permission directly. The answer arrives in
   * onRequestPermissionsResult under code 2, which resumes the same action.
   */
  private void requestStoragePermission()
  {
    permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(net.mivorio.dev24266.app205691.R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener(){
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Cancel shares this listener, so only the positive button leads to a permission
            // request.
            if (which==DialogInterface.BUTTON_POSITIVE)
            {
              ActivityCompat.requestPermissions(Gallery96059.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    }
    else
    {
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * Fetches the page's fragment through the adapter's instantiateItem, which also records it in
   * the adapter's weak map. The range check keeps out-of-bounds positions, such as position + 1 on
   * the last page, away from the adapter.
   */
  private void updatePageCaption(int position, boolean visible, boolean animate)
  {
    if (position>= 0 && position< pagerAdapter.getCount())
    {
      PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
      if (fragment != null)
      {
        fragment.setCaptionVisible(visible, animate);
      }
    }
  }

  /**
   * Streams the asset into the file in 8 KiB chunks. On failure it closes whatever was opened and
   * rethrows. The caller owns the file and deletes it when this throws, as exportPhoto does.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException
  {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    boolean copied = false;
    try
    {
      try
      {
        byte[] buffer = new byte[8192];
        inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
        while (true)
        {
          int read = inputStream.read(buffer);
          if (read == -1)
          {
            break;
          }
          outputStream.write(buffer, 0, read);
        }
        // Marks success so the finally block leaves the streams open and the block after it closes
        // them instead.
        copied = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw e;
      }
    }
    finally
    {
      // On failure, close whatever was opened before the error propagates
      if (!copied)
      {
        try
        {
          if (inputStream != null)
          {
            inputStream.close();
          }
          if (outputStream != null)
          {
            outputStream.close();
          }
        }
        catch (IOException e2)
        {
          e2.printStackTrace();
          throw e2;
        }
      }
    }
    // Reached only after a successful copy, so both streams are non-null here. Closing the
    // buffered output flushes its remaining bytes, so an error here propagates and exportPhoto
    // deletes the possibly incomplete file.
    try
    {
      inputStream.close();
      outputStream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * The same listener handles OK and Cancel, so it must tell them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
  }

  /**
   * A single static instance is shared by all instances of this activity and is used by
   * isParentReachable.
   */
  private static ActivityHelper parentChecker = new ActivityHelper();
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;

  /**
   * Copies the asset into the internal files directory under a name made of the current
   * milliseconds and the asset's extension, such as <millis>.jpg. It then exposes the copy as a
   * content URI under the authority package name + ".provider". The read grant flag lets the
   * receiving app open that URI. Any exception yields null, which callers treat as nothing to
   * share.
   */
  private Intent createShareIntent(int position)
  {
    if (shareEnabled)
    {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/*");
      String photoAssetPath = getPhotoAssetPath(position);
      if (photoAssetPath!="")
      {
        String fileName = System.currentTimeMillis() + photoAssetPath.substring(photoAssetPath.lastIndexOf("."));
        File file = new File(getFilesDir(), fileName);
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try
        {
          inputStream = getAssets().open(photoAssetPath);
          byte[] buffer = new byte[1024];
          fileOutputStream = new FileOutputStream(file);
          while (true)
          {
            int read = inputStream.read(buffer, 0, 1024);
            // read returns -1 at end of stream, so the loop stops there.
            if (read <= 0)
            {
              break;
            }
            fileOutputStream.write(buffer, 0, read);
          }
          // The streams are closed before the URI is built so the data is flushed before another
          // app reads it. The finally block's quiet closes cover the exception path.
          fileOutputStream.close();
          inputStream.close();
          Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName()+".provider", file);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.putExtra(Intent.EXTRA_STREAM, contentUri);
          return intent;
        }
        catch (Exception e)
        {
        }
        finally
        {
          PhotoHelper.closeQuietly(inputStream);
          PhotoHelper.closeQuietly(fileOutputStream);
        }
      }
    }
    return null;
  }
  
  /**
   * Wraps the share intent in a system chooser. Both callers check for null before calling
   * startActivity.
   */
  private Intent createShareChooser(int position)
  {
    if (shareEnabled)
    {
      Intent shareIntent = createShareIntent(position);
      if (shareIntent != null)
      {
        return Intent.createChooser(shareIntent, getString(net.mivorio.dev24266.app205691.R.string.share_using));
      }
    }
    return null;
  }

  /**
   * Maps a pager index to an asset path, for example entry "a.jpg" becomes
   * "Gallery96059/gallery_20/a.jpg". It returns "" for an index out of range or a blank entry, and
   * callers test for that.
   */
  private String getPhotoAssetPath(int index)
  {
    Resources resources = getResources();
    String[] photoFiles = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery96059_photo_files);
    if (index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index]))
    {
      return "Gallery96059/gallery_20/" + photoFiles[index];
    }
    return "";
  }

  /**
   * Below API 9, when CompatHelper reports no set-as support, the asset is streamed straight into
   * WallpaperManager; in every other case setAsPicture takes over. wallpaperChanging is raised
   * before setStream so the changed broadcast shows the success toast, and it is reset on
   * IOException along with a failure toast.
   */
  private void setAsWallpaper(int position)
  {
    if (wallpaperEnabled)
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported())
      {
        String photoAssetPath = getPhotoAssetPath(position);
        if (photoAssetPath!="")
        {
          try
          {
            wallpaperChanging=true;
            InputStream inputStream = getResources().getAssets().open(photoAssetPath);
            try
            {
              WallpaperManager.getInstance(this).setStream(inputStream);
            }
            finally
            {
              inputStream.close();
            }
            getActivityTitleForAnalytics();
            // Logs two events, one labelled with the asset path and one without a label.
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
          }
          catch (IOException e)
          {
            wallpaperChanging=false;
            Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
      else
      {
        setAsPicture(position);
      }
    }
  }

  /**
   * Exports the photo, resolves its media store URI and launches an ACTION_ATTACH_DATA chooser so
   * the user picks an app to apply the image. If no activity can handle it, CompatHelper's
   * wallpaper fallback is used when available. Otherwise the wallpaper is set directly from the
   * asset, the same way setAsWallpaper does.
   */
  private void setAsPicture(int position)
  {
    if (wallpaperEnabled)
    {
      String photoAssetPath = getPhotoAssetPath(position);
      if (photoAssetPath != "")
      {
        // Inside this branch wallpaperEnabled is true, so the export is always named wallpaper
        // plus the asset's extension.
        Uri exportUri = exportPhoto(position, wallpaperEnabled);
        Uri mediaUri = exportUri != null ? getMediaUriForFile(this, new File(exportUri.getPath())) : null;
        if (mediaUri != null)
        {
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(mediaUri, "image/*");
          // The type is supplied both through setDataAndType and as a "mimeType" extra.
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          Intent chooser = Intent.createChooser(intent, getString(net.mivorio.dev24266.app205691.R.string.set_as_chooser_title));
          // The chooser is started with NEW_TASK.
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();
          AnalyticsTracker.trackEvent("Photo", "Set picture as", photoAssetPath);
          AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
          try
          {
            startActivity(chooser);
            return;
          }
          catch (ActivityNotFoundException e)
          {
            if (CompatHelper.hasWallpaperFallback())
            {
              CompatHelper.showWallpaperFallback(this);
              return;
            }
            try
            {
              // No app handles the chooser: set the wallpaper directly
              if (photoAssetPath != "")
              {
                try
                {
                  wallpaperChanging=true;
                  InputStream inputStream = getResources().getAssets().open(photoAssetPath);
                  try
                  {
                    WallpaperManager.getInstance(this).setStream(inputStream);
                  }
                  finally
                  {
                    inputStream.close();
                  }
                  getActivityTitleForAnalytics();
                  AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                  AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                }
                catch (IOException e3)
                {
                  wallpaperChanging=false;
                  Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              }
            } catch ( NullPointerException e2){
              return;
            }

          }
        }
      }
    }
  }

  @Override 
  protected String getActivityTitleForAnalytics()
  {
    return getString(net.mivorio.dev24266.app205691.R.string.Gallery96059_activity_title);
  }
  
  @Override 
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  /**
   * Swaps the unpinned detail styles for their pinned counterparts, for example UnpinnedNoImage
   * becomes PinnedNoImage. Any other style passes through unchanged.
   */
  @Override
  protected int getDetailOverridesResId()
  {
    int resId = super.getDetailOverridesResId();
    if (resId == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    {
      return net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    if (resId == net.mivorio.dev24266.app205691.R.style.DetailOverrides_UnpinnedNoImage)
    {
      return net.mivorio.dev24266.app205691.R.style.DetailOverrides_PinnedNoImage;
    }
    return resId;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.activity_000_classes);
  }
  
  @Override protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }
  
  @Override protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override public void onBackPressed()
  {
	  super.onBackPressed();
  }
  
  /**
   * Dispatches on the group ids used in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
   * 2 is consumed without action, and any other group goes to the superclass.
   */
  @Override public boolean onContextItemSelected(MenuItem item)
  {
    int currentItem = pager.getCurrentItem();
    if (currentItem != -1)
    {
      switch (item.getGroupId())
      {
      case 1:
        if (wallpaperEnabled) {
          requestStoragePermission();
        }
        return true;
      case 2:
        return true;
      case 3:
        if (shareEnabled)
        {
          Intent chooser = createShareChooser(currentItem);
          if (chooser != null)
          {
            startActivity(chooser);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
      }
    }
    return super.onContextItemSelected(item);
  }
  
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(net.mivorio.dev24266.app205691.R.string.Gallery96059_activity_title);
    // Caption state comes from the "CaptionState" key when the activity is being recreated, with a
    // default of true. On a fresh start it comes from captionsEnabled.
    captionVisible = savedInstanceState == null ? captionsEnabled : savedInstanceState.getBoolean("CaptionState", true);
    // photoHelper must be set before the adapter builds fragments, because getItem passes it to
    // each one.
    photoHelper = PhotoHelper.getInstance(this);
    registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager)findViewById(net.mivorio.dev24266.app205691.R.id.pager);
    // Converts a 16dp gap between pages into pixels; on a screen with density 2.0 that is 32px.
    pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);
    if (useIntentIndex)
    {
      Bundle extras = getIntent().getExtras();
      int position = -1;
      if (extras!= null)
      {
        // "index_position" selects the page to open on, and -1 means the extra is absent.
        position = extras.getInt("index_position", -1);
      }
      if (position != -1)
      {
        pager.setCurrentItem(position, false);
      }
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    return;
  }

  /**
   * Group ids 1 and 3 tag the wallpaper and share items, and onContextItemSelected switches on
   * them.
   */
  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
  {
    super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    contextMenu.setHeaderTitle(net.mivorio.dev24266.app205691.R.string.photo_context_menu_title);
    if (wallpaperEnabled)
      contextMenu.add(1, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_wallpaper);
    if (shareEnabled)
      contextMenu.add(3, 0, 0, net.mivorio.dev24266.app205691.R.string.photo_context_menu_share);
  }

  /**
   * Removes caption and wallpaper items whose features are off, then adds the share item at
   * runtime, always shown in the toolbar with a share icon.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(net.mivorio.dev24266.app205691.R.menu.photo_viewer_options_menu, menu);
    if (menu != null)
    {
      if (!captionsEnabled)
        menu.removeItem(net.mivorio.dev24266.app205691.R.id.captions);
      if (!wallpaperEnabled)
        menu.removeItem(net.mivorio.dev24266.app205691.R.id.set_as_wallpaper);
    }
    if (shareEnabled)
    {
      MenuItem shareItem = menu.add(0, net.mivorio.dev24266.app205691.R.id.share, 0, net.mivorio.dev24266.app205691.R.string.options_menu_share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(net.mivorio.dev24266.app205691.R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Loads an ad into the same content layout that onCreate uses.
   */
  @Override public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  @Override public void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case net.mivorio.dev24266.app205691.R.id.share:
      Intent shareChooser = createShareChooser(pager.getCurrentItem());
      if (shareChooser != null)
      {
        startActivity(shareChooser);
      }
      return true;
    // Flips the caption state, animates the current page and updates the other pages without
    // animation. Only fragments still alive in the adapter's weak map are touched, so pages that
    // were never built are not created here. Fragments built later pick up the new state through
    // getItem.
    case net.mivorio.dev24266.app205691.R.id.captions:
      captionVisible=!captionVisible;
      int currentPosition=pager.getCurrentItem();
      updatePageCaption(currentPosition, captionVisible, true);
      for(int j=0; j < pagerAdapter.getCount(); j++)
      {
        // Only update fragments that are already alive
        Fragment fragment = null;
        WeakReference<Fragment> weakReference = pagerAdapter.fragments.get(j);
        if (weakReference != null)
        {
          fragment = weakReference.get();
        }
        PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
        if (j != currentPosition && photoViewerFragment!= null)
        {
          photoViewerFragment.setCaptionVisible(captionVisible, false);
        }
      }
      return true;
    case net.mivorio.dev24266.app205691.R.id.set_as_wallpaper:
      requestStoragePermission();
      return true;
    }
  }
  
  @Override public void onPause()
  {
    super.onPause();
  }


  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageSelected(int position)
  {
    pager.activeView=null;
    updatePageCaption(position, captionVisible, false);
  }

  /**
   * Code 2 matches both permission requests. An empty grantResults array, as from an interrupted
   * request, leaves the action unstarted.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsWallpaper(pager.getCurrentItem());
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * Reads the same "CaptionState" key and default that onCreate uses.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState!= null)
    {
      captionVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Saves the caption toggle so it survives recreation, such as a rotation.
   */
  @Override public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (outState!= null)
    {
      outState.putBoolean("CaptionState", captionVisible);
    }
  }
  
  @Override public void onStart()
  {
    super.onStart();
  }
  
  @Override public void onStop()
  {
    super.onStop();
  }

  @Override protected void setContentView()
  {
    setContentView(net.mivorio.dev24266.app205691.R.layout.photo_main);
  }

  private boolean useIntentIndex=false;
  private boolean wallpaperEnabled=false;
  private boolean shareEnabled=false;
  private boolean captionsEnabled=false;
  private boolean wallpaperChanging =false;
  /**
   * Field initializers run in textual order, so this reads captionsEnabled after it has been set
   * to false just above.
   */
  private boolean captionVisible =captionsEnabled;
  private PhotoHelper photoHelper=null;
  
  /**
   * Keeps a weak position-to-fragment map so the options menu can reach live pages without keeping
   * them alive. The page count is the length of the photo files array. getItem indexes the titles
   * and captions arrays by the same position, so both must be at least as long as the photo files
   * array.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    Map<Integer, WeakReference<Fragment>> fragments=new HashMap<Integer, WeakReference<Fragment>>();
    
    public PhotoPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }
    
    /**
     * Clears the weak reference of a destroyed page, so the captions loop skips it. The map entry
     * itself stays.
     */
    @Override public final void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);
      WeakReference<Fragment> weakReference = fragments.get(position);
      if (weakReference!= null)
      {
        weakReference.clear();
      }
    }
    
    @Override public final int getCount()
    {
      return getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery96059_photo_files).length;
    }
    
    /**
     * Builds each page with the current captionVisible and the shared photoHelper, so new pages
     * match the toggle.
     */
    @Override public final Fragment getItem(int position)
    {
      Resources resources = getResources();
      if (resources != null)
      {
        String[] photoFiles = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery96059_photo_files);
        String[] titles = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery96059_photo_titles);
        String[] captions = resources.getStringArray(net.mivorio.dev24266.app205691.R.array.Gallery96059_photo_captions);
        if (photoFiles != null && titles != null && captions != null)
        {
          return PhotoViewerFragment.newInstance("Gallery96059/gallery_20/" + photoFiles[position], titles[position], captions[position], captionVisible, photoHelper);
        }
      }
      return null;
    }
    
    /**
     * Records whichever fragment the base class returns, whether new or restored, and replaces any
     * earlier reference for that position.
     */
    @Override public final Object instantiateItem(ViewGroup container, int position)
    {
      Fragment fragment=null;
      Object item = super.instantiateItem(container, position);
      if (item != null)
      {
        fragment = (Fragment)item;

        WeakReference<Fragment> weakReference = fragments.get(position);
        if (weakReference!= null)
        {
          weakReference.clear();
        }
        fragments.put(position, new WeakReference< >(fragment));
      }
      return fragment;
    }
  }
}
