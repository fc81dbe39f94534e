/*
 * Shows a swipeable photo viewer: a ViewPager shows one fragment per entry of the photo file
 * array, using titles and captions from parallel arrays and asset paths under a fixed folder.
 * Caption visibility is one flag that is saved in the instance state and flipped from the options
 * menu. The flag is pushed to fragments through the adapter's weak references. Wallpaper requests
 * pass a storage permission check, then either stream the asset straight to the WallpaperManager
 * or copy it to the public Pictures folder, register it in the media store and open an ATTACH_DATA
 * chooser. Sharing copies the asset to private storage and sends it as a file provider URI, and a
 * registered receiver shows a toast when a wallpaper change it started is reported.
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

public class Gallery96036_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
   /**
    * Static helper shared by every instance of this activity; it is read only by
    * isParentReachable.
    */
   private static ActivityHelper parentChecker = new ActivityHelper();
   PhotoPagerAdapter adapter;
   PhotoViewPager viewPager;
   int themeId = -1;
   /**
    * When true, onCreate opens the pager at the "index_position" intent extra instead of the first
    * page.
    */
   private boolean useIntentIndex = true;
   /**
    * These three flags gate the wallpaper, share and caption features: menu items are added or
    * removed by them, and the action methods return early when their flag is off.
    */
   private boolean wallpaperEnabled = false;
   private boolean shareEnabled = false;
   private boolean captionsEnabled = false;
   /**
    * One receiver per activity instance; it is registered in onCreate and unregistered in
    * onDestroy.
    */
   private final BroadcastReceiver receiver = new WallpaperChangedReceiver();
   /**
    * Set just before a wallpaper stream is applied and cleared on IOException or by the receiver
    * after its toast, so the toast is only shown for changes this screen started.
    */
   private boolean wallpaperPending = false;
   /**
    * Field initialisers run in order, so this copies captionsEnabled's initial value; onCreate
    * then overwrites it from the saved state or from captionsEnabled.
    */
   private boolean captionsVisible = captionsEnabled;
   private PhotoHelper photoHelper = null;
   /**
    * Set to 2 by ensureStoragePermission; onRequestPermissionsResult compares against the literal
    * 2.
    */
   private int permissionRequestCode;

   /**
    * instantiateItem returns the fragment already attached at that position or creates one, so the
    * caption state reaches the live fragment. Positions outside 0..getCount()-1 are ignored; for
    * example, while scrolling on the last page, position + 1 equals the count and is skipped.
    */
   private void applyCaptionState(int position, boolean show, boolean animate) {
      if(position >= 0 && position < this.adapter.getCount()) {
         PhotoViewerFragment fragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.viewPager, position);
         if(fragment != null) {
            fragment.setCaptionVisible(show, animate);
         }
      }

   }

   /**
    * Copies every byte from the descriptor's stream to the file in 8192-byte chunks; an
    * IOException during copy or close is printed and rethrown, so the caller sees the failure.
    */
   private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
      InputStream input = null;
      OutputStream output = null;
      try {
         byte[] buffer = new byte[8192];
         input = new BufferedInputStream(descriptor.createInputStream());
         output = new BufferedOutputStream(new FileOutputStream(file));
         while(true) {
            int read = input.read(buffer);
            // read returns -1 only at end of stream; a short read of fewer than 8192 bytes writes
            // just that many bytes.
            if(read == -1) {
               break;
            }

            output.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
         throw e;
      } finally {
         try {
            if(input != null) {
               input.close();
            }

            if(output != null) {
               output.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
            throw e;
         }
      }
   }

   // Copies the photo asset into the public Pictures folder and returns the file URI of the copy.
   private Uri copyPhotoToPictures(final int index, final boolean asWallpaper) {
      String assetPath = this.photoPath(index);
      // Skips an index for which photoPath found no asset entry.
      if(assetPath != "") {
         final Uri origUri = Uri.parse(assetPath);
         if(origUri != null) {
            String fileName = origUri.getLastPathSegment();
            // The extension is taken from the last dot, e.g. last segment "photo.png" gives
            // ".png", so a wallpaper copy becomes "wallpaper.png".
            String ext = fileName.substring(fileName.lastIndexOf("."));
            File folder;
            // When asWallpaper is true the copy is named "wallpaper" with the asset's extension.
            // Otherwise the original name is kept.
            if(asWallpaper) {
               if(fileName != null && !"".equals(fileName)) {
                  ext = fileName.substring(fileName.lastIndexOf("."));
                  fileName = "wallpaper";
               } else {
                  fileName = "wallpaper";
                  ext = ".jpg";
               }
            } else if(fileName == null || "".equals(fileName)) {
               fileName = "image";
               ext = ".jpg";
            }

            // Froyo is the first version to offer getExternalStoragePublicDirectory. Older
            // builds assemble the Pictures path by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
               folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
            }else {
               folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
            }
            // mkdirs also creates any missing parent folders of the target.
            if (!folder.exists()) {
               folder.mkdirs();
            }
            
            String path = folder.getAbsolutePath();
            if (path != null) {
            	path = uniqueFileName(path, fileName, ext);
            }
            Uri outputFileUri = null;
            if (path != null) {
            	outputFileUri = Uri.parse(path);
            }
            
            File outputFile = null;
            if (outputFileUri != null) {
               outputFile = new File(outputFileUri.getPath());
            }
            if (outputFile != null) {
               try {
                  // openFd needs the asset to be stored uncompressed in the package. A failed copy
                  // is logged and null is returned.
                  copyAssetToFile(this.getResources().getAssets().openFd(assetPath), outputFile);
                  // The scan request makes the new file show up in gallery apps and lets
                  // findOrInsertMediaUri find its media store row.
                  sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                           outputFileUri));
               } catch (IOException e) {
                  e.printStackTrace();
                  return null;
               }
            }

            // The URI is returned after a successful copy.
            return outputFileUri;
         }
      }

      return null;
   }

   // Looks up the media store entry for the file, inserting one if it is not indexed yet.
   private static Uri findOrInsertMediaUri(Context context, File file) {
      // The media store is searched by its "_data" column for this exact absolute path; a hit with
      // _id 42 yields the images URI with "/42" appended. The cursor is closed in finally, so it
      // is released on every return path, including the insert.
      String path = file.getAbsolutePath();
      Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                           new String[]{"_id"},
                           "_data=? ",
                           new String[]{path},
                           null);
      try {
         if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
         } else if(file.exists()) {
            // A file not yet indexed is inserted with just its path; a missing file gives null,
            // which callers treat as failure.
            ContentValues values = new ContentValues();
            values.put("_data", path);
            return context.getContentResolver()
               .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
         } else {
            return null;
         }
      } finally {
         if(cursor != null) {
            cursor.close();
         }
      }
   }

   // Appends a counter to the name until no file of that name exists in the folder.
   private static String uniqueFileName(String path, String name, String ext){
      String uniqueName = name + ext;
      File destinationFile = new File(path, uniqueName);
      int i = 0;
      while (destinationFile.exists()) {
         i++;
         uniqueName = name + i + ext;
         destinationFile = new File(path, uniqueName);
      }
      return "file://" + path + File.separator + uniqueName;
  }
   
   /**
    * Both routes end in applyWallpaper for the current page: directly when the permission is
    * already held, or from onRequestPermissionsResult when the request with code 2 is granted.
    */
   private void ensureStoragePermission() {
       permissionRequestCode = 2;
       int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
       // Any value other than PERMISSION_GRANTED means the permission must be asked for first.
       if(permission != PackageManager.PERMISSION_GRANTED) {
           // The rationale dialog appears only when the platform reports that an explanation
           // should be shown before asking again.
           if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
               this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                   @Override
                   public final void onClick(DialogInterface dialog, int which) {
                       // The same listener serves Cancel, which does nothing.
                       if(which == DialogInterface.BUTTON_POSITIVE) {
                           ActivityCompat.requestPermissions(Gallery96036_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                       }

                   }
               });
           } else {
               ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
           }
       } else {
           this.applyWallpaper(this.viewPager.getCurrentItem());
       }

   }

   /**
    * The same listener is attached to both buttons, so it has to check which button was pressed.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
       (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
   }

   /**
    * Copies the asset into private storage and wraps it in a SEND intent. Returns null when
    * shareEnabled is off, the path is empty, or any step throws.
    */
   private Intent createShareIntent(int index) {
	   if (shareEnabled) {
		      Intent intent = new Intent("android.intent.action.SEND");
		      intent.setType("image/*");
		      
		      String path = photoPath(index);
		      String tempFileName= null;
		      String ext = "";
		      if (path != "") {
		    	  ext = path.substring(path.lastIndexOf("."));
		    	  tempFileName = (System.currentTimeMillis()+ext);
		      }
		      else {
		    	  return null;
		      }

		      // Each share writes a new file in the app's private files directory, named by the
		      // current millisecond count plus the asset's extension, e.g. a count followed by
		      // ".jpg".
		      File tempFilePath = new File(this.getFilesDir(),tempFileName);
		      
		      InputStream stream = null;
		      FileOutputStream outputStream = null;
		      try {
		          stream = getAssets().open(path);
		       int size = 1024;
		       byte[] buffer = new byte[size];
		       outputStream = new FileOutputStream(tempFilePath);
               int count = 0; 
               // The loop copies up to 1024 bytes per pass and ends when read reports no more
               // data.
               while ((count = stream.read(buffer, 0, size)) > 0) {
            	   outputStream.write(buffer, 0, count);  
               }  
               outputStream.close();  
               stream.close();

		       Uri shareArgument = FileProviderWrapper.getUriForFile(getApplicationContext(),getPackageName()+".provider",tempFilePath);
		       // The read grant lets the receiving app open the content URI without holding
		       // storage permission itself.
		       intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
		       intent.putExtra("android.intent.extra.STREAM", shareArgument);
		       return intent;
		       } catch (Exception e1) {
		          PhotoHelper.closeQuietly(outputStream);
		          PhotoHelper.closeQuietly(stream);
		          return null;
		       }
		   } else {
		      return null;
		   }
    }

   
   /**
    * Wraps the SEND intent in a chooser titled with share_using; a null intent from
    * createShareIntent is passed on as null, and callers check for it.
    */
   private Intent createShareChooser(int index) {
	   if (shareEnabled) {
		      Intent intent = this.createShareIntent(index);
		      return intent != null?Intent.createChooser(intent, this.getString(R.string.share_using)):null;
		   } else {
		      return null;
		   }
   }
   
   /**
    * The file array is read on every call; entry "p1.jpg" gives "Gallery96036/gallery_1/p1.jpg".
    * An index out of range or an empty entry gives "", the same prefix scheme that getItem uses
    * for the fragments.
    */
   private String photoPath(int index) {
      String path = "";
      String[] fileList = this.getResources().getStringArray(R.array.Gallery96036_photo_files);
      if(index >= 0 && index < fileList.length) {
         String filePath = fileList[index];
         if(!"".equals(filePath)) {
             path = "Gallery96036/gallery_1/" + filePath;
         }
      }

      return path;

   }

   /**
    * Nothing happens when wallpaperEnabled is false.
    */
   private void applyWallpaper(int index) {
      if(wallpaperEnabled) {
         // Below Gingerbread and without chooser support, the wallpaper is set straight from
         // the asset. Otherwise the chooser path is used.
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
            String path = photoPath(index);
            if(path != "") {
               InputStream stream = null;
               try {
                  // The pending flag is raised before setStream, so the WALLPAPER_CHANGED
                  // broadcast that may follow is recognised by the receiver.
                  wallpaperPending = true;
                  stream = getResources().getAssets().open(path);
                  WallpaperManager.getInstance(this).setStream(stream);
                  getActivityTitleForAnalytics();
                  // Two events are recorded: one labelled with the asset path and one with no
                  // label.
                  AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                  AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
               } catch (IOException e) {
                  wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
               } finally {
                  PhotoHelper.closeQuietly(stream);
               }
            }
            // Returning here keeps the direct path and the chooser path from both running for one
            // request.
            return;
         }

         showSetAsChooser(index);
      }
   }

   // Saves the photo to the gallery and offers the system "set picture as" chooser for it.
   private void showSetAsChooser(int index) {
      if(wallpaperEnabled) {
         String path = photoPath(index);
         if(path != "") {
            // wallpaperEnabled is true here because of the guard above, so the copy is always
            // named "wallpaper" with the asset's extension.
            Uri fileUri = copyPhotoToPictures(index, wallpaperEnabled);
            if(fileUri == null) {
               Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
               return;
            }
            // ATTACH_DATA is given the media store content URI, not the file URI; if no entry can
            // be found or inserted, nothing is launched.
            Uri contentUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
            if(contentUri != null) {
               Intent intent = new Intent("android.intent.action.ATTACH_DATA");
               intent.setDataAndType(contentUri, "image/*");
               intent.putExtra("mimeType", "image/*");
               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
               // The chooser is started as a new task.
               chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               getActivityTitleForAnalytics();
               AnalyticsTracker.trackEvent("Photo", "Set picture as", path);
               AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
               try {
                  startActivity(chooser);
               } catch (ActivityNotFoundException e) {
                  // When nothing can handle the chooser, the helper's fallback is used if there is
                  // one; otherwise the wallpaper is set straight from the asset as in
                  // applyWallpaper.
                  if(CompatHelper.hasWallpaperFallback()) {
                     CompatHelper.showWallpaperFallback(this);
                     return;
                  }

                  // No chooser available: set the wallpaper directly.
                  try {
                     if(path != "") {
                        InputStream stream = null;
                        try {
                           wallpaperPending = true;
                           stream = getResources().getAssets().open(path);
                           WallpaperManager.getInstance(this).setStream(stream);
                           getActivityTitleForAnalytics();
                           AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", path);
                           AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                        } catch (IOException e2) {
                           wallpaperPending = false;
                           Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        } finally {
                           PhotoHelper.closeQuietly(stream);
                        }
                     }
                  } catch (NullPointerException e2) {
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Required by OnPageChangeListener; scroll state changes need no handling.
    */
   @Override
   public final void onPageScrollStateChanged(int state) {
   }

   /**
    * During a drag both the current page and the page coming in from the right get the current
    * caption state without animation, so the incoming page already matches when it shows.
    */
   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      this.applyCaptionState(position, this.captionsVisible, false);
      this.applyCaptionState(position + 1, this.captionsVisible, false);
   }

   @Override
   public final void onPageSelected(int position) {
      // activeView is reset whenever a new page is selected.
      this.viewPager.activeView = null;
      this.applyCaptionState(position, this.captionsVisible, false);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Gallery96036_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Photo";
   }

   /**
    * The unpinned detail styles are swapped for their pinned versions; any other style id is
    * returned unchanged.
    */
   @Override
   protected int getDetailOverridesResId() {
      int id = super.getDetailOverridesResId();
      if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
         id = R.style.DetailOverrides_PinnedWithBackgroundImage;
      } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
         id = R.style.DetailOverrides_PinnedNoImage;
      }
      return id;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The names of the parent activity classes come from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // The "material" argument is passed to the shared helper.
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
   public boolean onContextItemSelected(MenuItem menuItem) {
	   // Group ids match the items added in onCreateContextMenu: group 1 is wallpaper and group 3
	   // is share. Group 2 is consumed with no action, and any other group goes to the superclass.
	   int current = this.viewPager.getCurrentItem();
	   if(current != -1) {

      switch (menuItem.getGroupId()) {
         case 1:
            if (wallpaperEnabled) {
               ensureStoragePermission();
            }
            break;
         case 2:
            break;
         case 3:
            if (shareEnabled) {
               Intent intent = createShareChooser(current);
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }
         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The order matters: the adapter is set before setCurrentItem so the requested page exists,
      // and the receiver is registered before any wallpaper action can run.
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Gallery96036_activity_title);
      if(savedInstanceState != null) {
         // The "CaptionState" flag defaults to true when the key is absent. A fresh start takes
         // captionsEnabled instead.
         this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
      } else {
         this.captionsVisible = this.captionsEnabled;
      }

      this.photoHelper = PhotoHelper.getInstance(this);
      // Only WALLPAPER_CHANGED broadcasts reach the receiver.
      IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
      this.registerReceiver(this.receiver, filter);
      this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
      this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager);
      // The margin is 16 dp, e.g. 32 px at density 2.0.
      this.viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
      this.viewPager.setAdapter(this.adapter);
      this.viewPager.setOnPageChangeListener(this);
      if(this.useIntentIndex) {
         Bundle extras = this.getIntent().getExtras();
         int position;
         if(extras != null) {
            // A missing extra or a value of -1 leaves the pager on its first page.
            position = extras.getInt("index_position", -1);
         } else {
            position = -1;
         }

         if(position != -1) {
            this.viewPager.setCurrentItem(position, false);
         }
      }

      // The content ad is loaded into the layout's ad container.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   /**
    * Each item uses item id 0, so the group id alone tells onContextItemSelected which action was
    * chosen.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      menu.setHeaderTitle(R.string.photo_context_menu_title);
      if(this.wallpaperEnabled) {
         menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
      }

      if(this.shareEnabled) {
         menu.add(3, 0, 0, R.string.photo_context_menu_share);
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
      if(menu != null) {
         // The captions toggle appears only when captionsEnabled is set, and the wallpaper item
         // only when wallpaperEnabled is set.
         if(!this.captionsEnabled) {
            menu.removeItem(R.id.captions);
         }

         if(!this.wallpaperEnabled) {
            menu.removeItem(R.id.set_as_wallpaper);
         }
      }

      // The share item is added in code, not inflated, and is always shown in the action bar with
      // the share icon.
      if(this.shareEnabled) {
         MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The content ad is loaded again when the delayed load fires.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // This unregistration pairs with the registerReceiver call in onCreate.
      this.unregisterReceiver(this.receiver);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled;
      // The chain compares the item id with captions, then set_as_wallpaper, then share; unmatched
      // ids go to the superclass.
      if(itemId != R.id.captions) {
         if(itemId != R.id.set_as_wallpaper) {
            if(itemId != R.id.share) {
               handled = super.onOptionsItemSelected(item);
            } else {
              Intent intent = this.createShareChooser(this.viewPager.getCurrentItem());
              if(intent != null) {
                 this.startActivity(intent);
              }
               handled = true;
            }
         } else {
            handled = true;
            this.ensureStoragePermission();
         }
      } else {
         // XOR with true flips the flag. The current page animates the change, while every other
         // fragment still held by a weak reference is updated without animation.
         this.captionsVisible ^= true;
         int current = this.viewPager.getCurrentItem();
         this.applyCaptionState(current, this.captionsVisible, true);

         for(int i = 0; i < this.adapter.getCount(); ++i) {
            PhotoViewerFragment fragment = null;
            WeakReference<Fragment> reference = this.adapter.fragments.get(i);
            if(reference != null) {
               fragment = (PhotoViewerFragment)reference.get();
            }

            // A reference whose fragment was collected or cleared gives null and is skipped; such
            // a page picks up captionsVisible from getItem when it is created again.
            if(i != current && fragment != null) {
               fragment.setCaptionVisible(this.captionsVisible, false);
            }
         }

         handled = true;
      }

      return handled;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only code 2, the storage permission request, is handled here. A grant is judged by the
      // first result alone, and a denial does nothing.
      if(requestCode != 2) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         this.applyWallpaper(this.viewPager.getCurrentItem());
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      if(savedInstanceState != null) {
         // The saved caption flag is read again here before the superclass restores the rest of
         // the state; a missing key counts as true.
         this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
      }

      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The flag is stored under "CaptionState", the key read by onCreate and
      // onRestoreInstanceState.
      super.onSaveInstanceState(outState);
      if(outState != null) {
         outState.putBoolean("CaptionState", this.captionsVisible);
      }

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
      this.setContentView(R.layout.photo_main);
   }

   /**
    * A FragmentStatePagerAdapter destroys and recreates fragments as pages scroll away. The map
    * keeps a weak reference per position, so the activity can reach live fragments without keeping
    * destroyed ones in memory.
    */
   public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
      Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

      public PhotoPagerAdapter(FragmentManager manager) {
         super(manager);
      }

      @Override
      public final void destroyItem(ViewGroup container, int position, Object object) {
         super.destroyItem(container, position, object);
         // The reference is cleared but its map entry stays until instantiateItem replaces it.
         WeakReference<Fragment> reference = this.fragments.get(position);
         if(reference != null) {
            reference.clear();
         }

      }

      @Override
      public final int getCount() {
         // The page count is the length of the file array, read from resources on every call.
         return Gallery96036_Content.this.getResources().getStringArray(R.array.Gallery96036_photo_files).length;
      }

      /**
       * The file, title and caption arrays are indexed with the same position, so they need equal
       * lengths; a shorter title or caption array throws ArrayIndexOutOfBoundsException. The
       * fragment starts with the activity's current caption flag and shared PhotoHelper.
       */
      @Override
      public final Fragment getItem(int position) {
         Resources resources = Gallery96036_Content.this.getResources();
         if(resources != null) {
            String[] files = resources.getStringArray(R.array.Gallery96036_photo_files);
            String[] titles = resources.getStringArray(R.array.Gallery96036_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery96036_photo_captions);
            if(files != null && titles != null && captions != null) {
               return PhotoViewerFragment.newInstance("Gallery96036/gallery_1/" + files[position], titles[position], captions[position], Gallery96036_Content.this.captionsVisible, Gallery96036_Content.this.photoHelper);
            }
         }

         return null;
      }

      @Override
      public final Object instantiateItem(ViewGroup container, int position) {
         // super may return a fragment that already exists for this position, so the stored
         // reference is replaced after every call.
         Object item = super.instantiateItem(container, position);
         if(item != null) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)item;
            WeakReference<Fragment> reference = this.fragments.get(position);
            if(reference != null) {
               reference.clear();
            }

            this.fragments.put(position, new WeakReference<Fragment>(fragment));
         }

         return item;
      }
   }

   /**
    * The toast is shown only when wallpaperPending is set, and the flag is then cleared, so
    * wallpaper changes made elsewhere show nothing.
    */
   final class WallpaperChangedReceiver extends BroadcastReceiver {
      private WallpaperChangedReceiver() {
      }

      @Override
      public final void onReceive(Context context, Intent intent) {
         if(wallpaperPending) {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            wallpaperPending = false;
         }

      }
   }
}
