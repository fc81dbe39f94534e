/*
 * Shows a swipeable pager of photos. The asset file names, titles and captions come from three
 * parallel string arrays, and the adapter builds one viewer fragment per page. The adapter keeps
 * weak references to live pages so a caption toggle can reach them. One caption-visibility flag is
 * saved under "CaptionState" and pushed to each page as it is scrolled to or selected. Options and
 * context menu items lead to sharing or setting a wallpaper. Sharing copies the asset into app
 * storage and sends a provider URI. Setting a wallpaper checks the storage permission, then either
 * streams the asset to WallpaperManager or exports it to public Pictures and opens a "set as"
 * chooser.
 */
package net.mivorio.dev24266.app205691;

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
import android.support.v4.view.ViewPager;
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

public class Gallery97187 extends MivorioActivity implements ViewPager.OnPageChangeListener {

  /**
   * Pager adapter that creates a viewer fragment per position and tracks created fragments by
   * position in fragmentRefs, so the activity can reach pages that are still alive.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position. Entries are cleared but never removed, so a key can hold a reference
     * whose get() returns null; readers must check for that.
     */
    Map<Integer,WeakReference<Fragment>> fragmentRefs=new HashMap<Integer, WeakReference<Fragment>>();
    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // The count comes from the files array only; getItem indexes titles and captions with the
      // same position, so those arrays must be at least as long.
      return Gallery97187.this.getResources().getStringArray(R.array.Gallery97187_photo_files).length;
    }

    @Override
    public Fragment getItem(int position) {
      Resources resources=Gallery97187.this.getResources();
      if (resources!=null) {                // Should never be null
        String[] files= resources.getStringArray(R.array.Gallery97187_photo_files);
        String[] titles= resources.getStringArray(R.array.Gallery97187_photo_titles);
        String[] captions= resources.getStringArray(R.array.Gallery97187_photo_captions);
        if (files!=null && titles!=null && captions!=null) {      // Should never be null
          // The asset prefix matches getPhotoAssetPath. captionsShown and photoHelper are read at
          // creation time, so later toggles must be pushed to live fragments separately.
          return PhotoViewerFragment.newInstance("Gallery97187/gallery_66/"+files[position], titles[position], captions[position], captionsShown, photoHelper);
        }
      }
      // Should never get here
      return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass can return a fragment already created for this position, which lets
      // refreshFragment call this without building a second page.
      Object object= super.instantiateItem(container, position);
      if (object!=null) {
        // Keep a weak reference so that live fragments can be found later
        PhotoViewerFragment fragment= (PhotoViewerFragment)object;
        // Clear any older reference for this position before replacing it, so a stale fragment is
        // no longer reachable through the map.
        WeakReference<Fragment> ref= fragmentRefs.get(position);
        if (ref!=null) {
          ref.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }
      return object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Only the reference is cleared; the key stays, and a later instantiateItem overwrites it.
      WeakReference<Fragment> ref= fragmentRefs.get(position);
      if (ref!=null) {
        ref.clear();
      }
    }
  };

  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;
  int startPosition= -1;
  /**
   * Feature flags that gate the intent start index, wallpaper and share actions, and the captions
   * menu item. Each starts false, and nothing in this class assigns them again.
   */
  private boolean useIntentIndex= false;
  private boolean wallpaperEnabled= false;
  private boolean shareEnabled= false;
  private boolean defaultCaptions= false;
  private Uri exportPhoto(int index, boolean isWallpaper) {
    String assetPath= getPhotoAssetPath(index);
    File destinationFile= null;
    if (assetPath != "") {
      Uri srcUri= Uri.parse(assetPath);
      if (srcUri != null) {
        String ext, base;
        String filename= srcUri.getLastPathSegment();
        // Expects the last path segment to contain a dot, since the extension is taken from the
        // last '.' onward.
        ext= filename.substring(filename.lastIndexOf("."));
        if (isWallpaper) {
          if (filename != null && !"".equals(filename)) {
            // Use "wallpaper" with the original extension (numbered if necessary to ensure uniqueness)
            base= "wallpaper";
            ext= filename.substring(filename.lastIndexOf("."));
          } else {
            // Use default filename: wallpaper.jpg (numbered if necessary to ensure uniqueness)
            base= "wallpaper";
            ext= ".jpg";
          }
        } else {
          if (filename != null && !"".equals(filename)) {
            // Use original filename (numbered if necessary to ensure uniqueness)
            base= filename;
          } else {
            // Use default filename: image.jpg (numbered if necessary to ensure uniqueness)
            base= "image";
            ext= ".jpg";
          }
        }
        File photoDir;
        // Below API 8 the public Pictures directory call is unavailable, so the path is built by
        // hand from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          photoDir= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
        } else {
          photoDir= new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"Himpunan Doa Amalan");
        }
        if (!photoDir.exists()) {
          photoDir.mkdirs();
        }
        String dir= photoDir.getAbsolutePath();
        if (dir!=null) {
          dir= buildUniqueFileUri(dir, base, ext);
        }
        Uri destinationUri= null;
        if (dir!=null) {
          destinationUri= Uri.parse(dir);
          if (destinationUri!=null) {
            destinationFile= new File(destinationUri.getPath());
          }
        }
        if (destinationFile!=null) {
          // Copy the file
          try {
            // AssetManager.openFd throws for compressed assets; that lands in the catch below like
            // any other IOException.
            copyAsset(this.getResources().getAssets().openFd(assetPath), destinationFile);
            // Notify the media scanner of the new file
            Intent scan= new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
            sendBroadcast(scan);
          } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is deleted and null is returned, so setAsPicture stops instead of
            // offering an incomplete file.
            destinationFile.delete();
            return null;
          }
        }
        return destinationUri;
      }
    }
    return null;
  }
  /**
   * Turns a file path into a MediaStore content URI. It first queries by DATA path; if there is no
   * row and the file exists, it inserts one. Row id 42 yields EXTERNAL_CONTENT_URI with "/42"
   * appended. Returns null when neither applies.
   */
  private static Uri getMediaStoreUri(Context context, File imageFile) {
    String filePath= imageFile.getAbsolutePath();
    ContentResolver resolver= context.getContentResolver();
    Cursor cursor= resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[]{ filePath }, null);
    Uri fileUri= null;
    if (cursor != null && cursor.moveToFirst()) {
      int id= cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      fileUri= Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    } else if (imageFile.exists()) {
      ContentValues values= new ContentValues();
      values.put(MediaStore.Images.Media.DATA, filePath);
      fileUri= context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    // The cursor is closed on every path, including when it was empty.
    if (cursor != null) {
      cursor.close();
    }
    return fileUri;
  }
  private static String buildUniqueFileUri(String dir, String base, String ext) {
    String name= base+ext;

    File file= new File(dir, name);
    for (int i= 1; file.exists(); i++) {
      name= base+i+ext;
      file= new File(dir, name);
    }
    return "file://"+dir+File.separator+name;
  }

  private int permissionRequestCode;

  private void ensureStoragePermission() {
    // Request code 2 is the one onRequestPermissionsResult handles as "set as wallpaper"; the
    // direct request below passes the same literal.
    permissionRequestCode= 2;       // "Set as wallpaper"
    // If permission is already granted, the wallpaper is set at once for the page currently shown.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The same listener is used for OK and Cancel, so only the positive button leads
                // to a request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Gallery97187.this,
                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequestCode);
                }
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
        // The callback method gets the result of the request.
      }
    } else {
      setAsWallpaper(pager.getCurrentItem());
    }
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // set as wallpaper
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(pager.getCurrentItem());
        }
        return;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * Set to true just before a direct WallpaperManager write and back to false on failure or by the
   * receiver. It links a wallpaper change to an action started here.
   */
  private boolean wallpaperPending= false;

  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Wallpaper changes that this activity did not start leave the flag false, so no toast is
      // shown for them.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending= false;
      }
    }
  }
  private final BroadcastReceiver wallpaperReceiver= new WallpaperChangeReceiver();

  /**
   * defaultCaptions is declared above, so this field initializer sees it already assigned.
   */
  private boolean captionsShown= defaultCaptions;

  /**
   * Pushes the caption state to one page. The bounds check lets callers pass position+1 on the
   * last page safely; instantiateItem may create the fragment if it does not exist yet.
   */
  private void refreshFragment(int index, boolean showCaptions, boolean animate) {
    if (index>=0 && index<pagerAdapter.getCount()) {
      PhotoViewerFragment frag= (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index);
      if (frag != null) {
        frag.setCaptionVisible(showCaptions, animate);
      }
    }
  }

  private PhotoHelper photoHelper=null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery97187_activity_title);
    // captionsShown and photoHelper must be set before setAdapter, because getItem passes both into
    // every new fragment. A missing "CaptionState" key counts as true.
    if (savedInstanceState != null) {
      captionsShown= savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsShown= defaultCaptions;
    }
    photoHelper= PhotoHelper.getInstance(this);
    // Registered here and unregistered in onDestroy. The two calls must stay paired, or
    // unregistering fails or the receiver leaks.
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, filter);
    pagerAdapter= new PhotoPagerAdapter(getSupportFragmentManager());
    pager= (PhotoViewPager)findViewById(R.id.pager);
    // 16 dp converted to pixels for this screen; at density 2.0 this gives 32 px between pages.
    int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    pager.setPageMargin(pageMarginPx);
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);
    // Check intent data for the photo index
    if (useIntentIndex) {
      Bundle bundle= getIntent().getExtras();
      int index= -1;
      if (bundle != null) {
        index= bundle.getInt("index_position", -1);
      }
      if (index != -1) {
        pager.setCurrentItem(index, false);
      }
    }
    // Load Ad
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  @Override
  public void onPageSelected(int position) {
    // Clears the pager's activeView, then gives the page at this position the current caption
    // state.
    pager.activeView=null;
    refreshFragment(position, captionsShown, false);
  }
  @Override
  public void onPageScrollStateChanged(int state) {
  }
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a drag, position is the left-hand page and position+1 the page coming in, so both get
    // the current caption state before they settle.
    refreshFragment(position, captionsShown, false);
    refreshFragment(position+1, captionsShown, false);
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery97187_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Returns "" for an index out of range or an empty array entry; every caller checks for ""
   * before using the path.
   */
  private String getPhotoAssetPath(int index) {
    String[] files= this.getResources().getStringArray(R.array.Gallery97187_photo_files);
    if (index>=0 && index<files.length && !"".equals(files[index])) {
      return "Gallery97187/gallery_66/"+files[index];
    }
    return "";
  }

  /**
   * Static, so every instance of this activity shares one helper for parent reachability checks.
   */
  private static MivorioActivity.ActivityHelper parentChecker= new MivorioActivity.ActivityHelper();

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      // The captions item is removed while defaultCaptions is false, so toggling captions is then
      // reachable only if that flag is set.
      if (!defaultCaptions) {
        menu.removeItem(R.id.captions);
      }
      // Remove the menu item if wallpaper's not enabled
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    // Add the 'share' menu item if enabled
    if (shareEnabled) {
      // The share item is added in code rather than in the menu resource, always shown on the
      // toolbar with a share icon.
      MenuItem item= menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (item!=null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.captions:
        captionsShown= !captionsShown;                                                      // Toggle the state variable for use by later items
        int pos= pager.getCurrentItem();
        refreshFragment(pos, captionsShown, true);                                          // Force a refresh on the current item
        // The current page was already refreshed with animation, so this loop updates only the
        // other live pages, without animation. Cleared references give null and are skipped.
        for (int i=0; i<pagerAdapter.getCount(); i++) {
          // Update the other fragments that are still alive
          Fragment fragment= null;
          WeakReference<Fragment> ref= pagerAdapter.fragmentRefs.get(i);
          if (ref!=null) {
            fragment= ref.get();
          }
          PhotoViewerFragment page= (PhotoViewerFragment)fragment;
          if (i!=pos && page!=null) {
            page.setCaptionVisible(captionsShown, false);
          }
        }
        return true;
      case R.id.share:
        Intent shareChooser= createShareChooser(pager.getCurrentItem());
        if (shareChooser != null) {
          startActivity(shareChooser);
        }
        return true;
      case R.id.set_as_wallpaper:
        // Check permissions (which only become relevant for API >= 23)
        ensureStoragePermission();  // will --> setAsWallpaper() if permission already granted
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      // Context items are told apart by group id (1 wallpaper, 3 share); both use item id 0, which
      // is why onContextItemSelected switches on the group.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position= pager.getCurrentItem();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:       // set as wallpaper
          // Check permissions (which only become relevant for API >= 23)
          if (wallpaperEnabled) {
            ensureStoragePermission();  // will --> setAsWallpaper() if permission already granted
          }
          return true;
        case 3:       // share
          if (shareEnabled) {
            Intent shareIntent= createShareChooser(position);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          return true;
        // Group 2 is not added by this menu; it is consumed with no action.
        case 2:       // no action
          return true;
        default:
          return super.onContextItemSelected(item);
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Wraps the share intent in a system chooser. Returns null when sharing is off or the copy
   * failed, and callers then start nothing.
   */
  private Intent createShareChooser(int index) {
    if (shareEnabled) {
      Intent intent = createShareIntent(index);
      if (intent != null) {
        // Let the user pick the app to share with
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    return null;
  }
  private Intent createShareIntent(int position) {
    if (shareEnabled) {
      Intent share= new Intent(Intent.ACTION_SEND);
      share.setType("image/*");
      String assetFilename= getPhotoAssetPath(position);
      if (assetFilename != "") {
        // The copy is named by the current time in milliseconds plus the asset extension, for
        // example "12345.jpg", so repeated shares do not overwrite each other.
        String shareFilename= System.currentTimeMillis() + assetFilename.substring( assetFilename.lastIndexOf(".") );
        File file= new File(this.getFilesDir(), shareFilename);
        InputStream is= null;
        FileOutputStream fos= null;
        try {
          is= this.getAssets().open(assetFilename);
          // Copies in 1 KB chunks; the loop stops when read returns -1 at end of stream.
          byte[] buffer= new byte[1024];
          int size;
          fos= new FileOutputStream(file);
          while ((size=is.read(buffer, 0, buffer.length)) > 0) {
            fos.write(buffer,0,size);
          }
          // Streams are closed here on success; the finally block closes them again quietly, which
          // also covers the failure path.
          fos.close();
          is.close();
          // The provider authority is the package name plus ".provider" and must match the
          // provider declared for this app.
          Uri uri= FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName()+".provider", file);
          // The receiving app needs this grant to read the content URI.
          share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          share.putExtra(Intent.EXTRA_STREAM, uri);
          return share;
        } catch (Exception e) {
          // Sharing is not possible
        } finally {
          PhotoHelper.closeQuietly(is);
          PhotoHelper.closeQuietly(fos);
        }
      }
    }
    return null;
  }
  private void setAsWallpaper(int index) {
    if (wallpaperEnabled) {
      // Direct setting is used only below API 9 and when CompatHelper reports no "set as" support;
      // all other cases go through the chooser in setAsPicture.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
        // Set it directly
        String assetPath= getPhotoAssetPath(index);
        if (assetPath != "") {
          try {
            // Marked pending before writing so the change broadcast that follows shows the success
            // toast.
            wallpaperPending= true;
            InputStream is= this.getResources().getAssets().open(assetPath);
            try {
              WallpaperManager.getInstance(this).setStream(is);
            } finally {
              is.close();
            }
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
            AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
          }
          catch (IOException e) {
            wallpaperPending= false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      } else {
        // Use the 'Set as' intent
        setAsPicture(index);
      }
    }
  }
  private void setAsPicture(int index) {
    if (wallpaperEnabled) {
      String assetPath= getPhotoAssetPath(index);
      if (assetPath != "") {
        // wallpaperEnabled is true on this path, so the export uses the "wallpaper" file name.
        Uri uri= exportPhoto(index, wallpaperEnabled);
        if (uri == null) {
          return;
        }
        // Other apps get a MediaStore content URI instead of a file path; if none can be found or
        // made, nothing is started.
        uri= getMediaStoreUri(this, new File(uri.getPath()));
        if (uri != null) {
          Intent intent= new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(uri, "image/*");
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          intent= Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
          // The chooser is started as a new task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();
          AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
          AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // Fall back to another handler or to direct setting
            if (CompatHelper.hasWallpaperFallback()) {
              CompatHelper.showWallpaperFallback(this);
            } else {
              // Set as wallpaper directly
              try {
                if (assetPath != "") {
                  try {
                    wallpaperPending= true;
                    InputStream is= this.getResources().getAssets().open(assetPath);
                    try {
                      WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                      is.close();
                    }
                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                  } catch (IOException x) {
                    wallpaperPending= false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
                }
              } catch (NullPointerException y) {
                // Should never get here
              }
            }
          }
        }
      }
    }
  }
  /**
   * Shows the rationale dialog. Both buttons call the same listener, so the listener must check
   * which button was pressed.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
    android.support.v7.app.AlertDialog.Builder builder= new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener);
    builder.create().show();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  // Theme and override features
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  // Parent navigation
  @Override
  protected boolean isDetailActivity() {
    return true;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  // Use the pinned variants of the detail overrides
  @Override
  protected int getDetailOverridesResId() {
    // Maps each unpinned detail style to its pinned variant; any other style id is returned
    // unchanged.
    int resid= super.getDetailOverridesResId();
    if (resid == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      resid= R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (resid == R.style.DetailOverrides_UnpinnedNoImage) {
      resid= R.style.DetailOverrides_PinnedNoImage;
    }
    return resid;
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    if (state != null) {
      // Uses the same key and the same default of true as onCreate, so a bundle without the key
      // shows captions.
      captionsShown= state.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(state);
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
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }


  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (state != null) {
      // This key is read back in onCreate and onRestoreInstanceState.
      state.putBoolean("CaptionState", captionsShown);
    }
  }

  /**
   * Streams an asset descriptor into a file through 8 KB buffers until read returns -1. Both
   * streams are closed in finally. Any IOException is printed and rethrown, so the caller can
   * delete the partial file.
   */
  private static void copyAsset(AssetFileDescriptor afd, File dst) throws IOException {
    InputStream is= null;
    OutputStream os=null;
    try {
      byte[] buffer= new byte[8*1024];
      is= new BufferedInputStream(afd.createInputStream());
      os= new BufferedOutputStream(new FileOutputStream(dst));
      int count;
      while ((count= is.read(buffer)) != -1) {
        os.write(buffer, 0, count);
      }
    } catch(IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch(IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

}
