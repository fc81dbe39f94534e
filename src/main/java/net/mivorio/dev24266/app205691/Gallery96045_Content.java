/*
 * Shows a swipeable set of bundled photos, one page per entry of the file-name string array, with
 * titles and captions read from two parallel arrays at the same index. The activity owns a pager
 * adapter that builds one viewer fragment per page and keeps weak references to the live ones.
 * Through those references, the shared caption state toggled from the options menu reaches every
 * cached page. Menu actions lead to wallpaper and share: wallpaper checks the external-storage
 * write permission, copies the asset to public storage and offers a set-as chooser, writing
 * through WallpaperManager when the platform calls for it. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast for a wallpaper change that arrives while a
 * direct write is pending.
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
import android.support.v4.view.ViewPager;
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

public class Gallery96045_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
  /**
   * Static and shared by every instance; its only use here is isParentReachable with the
   * "material" argument.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Set to 2 just before prompting; onRequestPermissionsResult matches on the literal 2 and the
   * direct request also passes 2, so all three must stay equal.
   */
  private int storagePermissionRequest;
  /**
   * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
   */
  private boolean useIntentIndex = true;

  /**
   * These three flags are never reassigned in this class, so with their false initial values the
   * caption, wallpaper and share menu entries are removed and the wallpaper and share methods
   * return early.
   */
  private boolean wallpaperEnabled = false;
  private boolean shareEnabled = false;
  private boolean captionsEnabled = false;

  private PhotoHelper photoHelper = null;
  /**
   * Caption visibility shared by all pages: initialized from captionsEnabled, restored from the
   * "CaptionState" key (true when the key is absent) and flipped by the captions menu item.
   */
  private boolean captionState = captionsEnabled;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
  /**
   * Raised just before a direct WallpaperManager write and cleared by the receiver or on an
   * IOException, so only a change this activity started produces the success toast.
   */
  private boolean wallpaperPending = false;
  int lastPosition = -1;

  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;

  /**
   * Listens for ACTION_WALLPAPER_CHANGED; any such broadcast that arrives while wallpaperPending
   * is true is treated as success, and the flag is cleared so later changes stay silent.
   */
  final class WallpaperChangedReceiver extends BroadcastReceiver {

    private WallpaperChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * FragmentStatePagerAdapter whose page count and contents come from the photo string arrays and
   * which also tracks live fragments for caption updates.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Position to last fragment instantiated there. Weak references keep destroyed fragments
     * collectable, and entries are cleared but never removed, so every lookup must handle both a
     * missing entry and a null referent.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    /**
     * Reads the three arrays on each call and indexes all of them by position, so the title and
     * caption arrays need at least as many entries as the file array that sets getCount. The
     * current captionState is passed in, so pages created after a toggle already match it. Returns
     * null when resources are unavailable.
     */
    @Override
    public Fragment getItem(int position) {
      Fragment result = null;

      Resources resources = getResources();
      if (resources != null) {
        String[] photoFileNames = resources.getStringArray(R.array.Gallery96045_photo_files);
        String[] photoTitles = resources.getStringArray(R.array.Gallery96045_photo_titles);
        String[] photoCaptions = resources.getStringArray(R.array.Gallery96045_photo_captions);

        if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
          // Asset-relative path: a file entry "a.jpg" becomes "Gallery96045/gallery_7/a.jpg", the
          // same form getPhotoAssetPath builds.
          String fileName = "Gallery96045/gallery_7/" + photoFileNames[position];
          result = PhotoViewerFragment.newInstance(fileName, photoTitles[position], photoCaptions[position], captionState, photoHelper);
        }
      }

      return result;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the fragment it already holds for this position or creates one
      // through getItem; the cast below relies on every page being a PhotoViewerFragment.
      Object item = super.instantiateItem(container, position);

      if (item != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) item;

        // Clear the previous reference for this slot before replacing it, so that code still
        // holding it does not reach a fragment the adapter no longer tracks.
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null) {
          ref.clear();
        }

        // Save the fragments so that we can modify them directly later:
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }

      return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Once the superclass has removed the fragment, clear its reference so the caption loop in
      // onOptionsItemSelected skips it.
      super.destroyItem(container, position, object);

      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null) {
        ref.clear();
      }
    }

    @Override
    public int getCount() {
      // Only the file-name array decides the page count; titles and captions are not checked here.
      return getResources().getStringArray(R.array.Gallery96045_photo_files).length;
    }
  }

  // Protected Methods:

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery96045_activity_title);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery96045_activity_title);

    // A recreated activity takes the saved value, defaulting to true if the key is missing; a
    // fresh launch starts from captionsEnabled.
    captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
    photoHelper = PhotoHelper.getInstance(this);

    IntentFilter pendingChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registration is paired with the unregisterReceiver call in onDestroy; removing either one
    // unbalances the pair.
    this.registerReceiver(wallpaperReceiver, pendingChangeFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager) findViewById(R.id.pager);

    // 16 dp between pages converted to pixels for the current density, for example 32 px at a
    // density of 2.0.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    // Jumps without animation to the requested page; -1, from a missing extra or missing extras,
    // leaves the pager on its first page.
    if (useIntentIndex) {
      Bundle extras = getIntent().getExtras();
      int target = -1;
      if (extras != null) {
        target = extras.getInt("index_position", -1);
      }
      if (target != -1) {
        pager.setCurrentItem(target, false);
      }
    }

    // Load our ad config for this placement:
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Repeats the read done in onCreate from the same bundle, with the same key and default,
    // before the superclass restores view state.
    if (savedInstanceState != null) {
      captionState = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      // The key must match the two reads in onCreate and onRestoreInstanceState.
      outState.putBoolean("CaptionState", captionState);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Balances the registerReceiver call made in onCreate.
    this.unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Items are told apart by group id: 1 for wallpaper and 3 for share. onContextItemSelected
    // switches on getGroupId, so these numbers must match its cases.
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (wallpaperEnabled) {
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;

    // The action always targets the page currently shown, not the view the menu was opened on.
    int assetIndex = pager.getCurrentItem();

    if (assetIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            checkStoragePermissionThenSet();
          }
          // The item is reported as handled even when the flag is off, so it is never passed to
          // the superclass.
          result = true;
          break;

        // Group 2 is consumed without any action.
        case 2:
          result = true;
          break;

        case 3:
          if (shareEnabled) {
            Intent shareIntent = createShareChooser(assetIndex);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }

          result = true;
          break;
      }
    }

    // Only groups outside 1 to 3, or a current item of -1, reach the superclass handler.
    if (!result) {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates the full menu and then strips the items whose flags are false; the share item is
    // added in code under R.id.share so that onOptionsItemSelected can match it.
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }

      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (shareEnabled) {
      MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.captions:
        // The new state is applied with animation to the visible page and without animation to
        // every other cached page. Pages not yet created pick it up through getItem.
        captionState = !captionState;
        int index = pager.getCurrentItem();
        updateFragmentCaption(index, captionState, true);
        // For the viewer fragments that are not current, ensure the state changes but don't animate when we get to them:
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          // Null when the position has no entry or its fragment was cleared or collected; those
          // pages are skipped.
          Fragment cachedFragment = pagerAdapter.fragmentRefs.get(i) != null ? pagerAdapter.fragmentRefs.get(i).get() : null;
          PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
          if (i != index && fragment != null) {
            fragment.setCaptionVisible(captionState, false);
          }
        }
        result = true;
        break;

      case R.id.set_as_wallpaper:
        // May only prompt for permission; the wallpaper step then happens in
        // onRequestPermissionsResult.
        checkStoragePermissionThenSet();

        result = true;
        break;
      case R.id.share:
        // A null chooser, when sharing is disabled or the copy failed, simply leaves the menu
        // action without effect.
        Intent shareChooser = createShareChooser(pager.getCurrentItem());
        if (shareChooser != null) {
          startActivity(shareChooser);
        }

        result = true;
        break;
    }

    if (!result) {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected int getDetailOverridesResId() {
    // Swaps the two unpinned detail styles for their pinned counterparts; any other style id is
    // returned unchanged.
    int ret = super.getDetailOverridesResId();
    // Use the pinned variants of the detail styles:
    if (ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (ret == R.style.DetailOverrides_UnpinnedNoImage) {
      ret = R.style.DetailOverrides_PinnedNoImage;
    }
    return ret;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the ad into the same layout and placement as onCreate.
    super.onDelayedAdLoad();
    // Load our ad config for this placement:
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Request code 2 is the wallpaper write-permission request; only the first result is checked
      // because exactly one permission is requested. The page used is the one current when the
      // answer arrives, which may differ from the one shown when the user asked.
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(pager.getCurrentItem());
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  // Private Methods:

  private void checkStoragePermissionThenSet() {
    // Three paths: already granted sets the wallpaper at once; if a rationale is due, a dialog is
    // shown and its OK button requests the permission; otherwise the permission is requested
    // directly.
    this.storagePermissionRequest = 2;
    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The same listener handles both dialog buttons, so it requests only on BUTTON_POSITIVE
        // and Cancel does nothing.
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Gallery96045_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
            }
          }
        });

        // We'll get back a response in onRequestPermissionResult, so we return now:
        return;
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    } else {
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * Out-of-range indexes are ignored, which lets onPageScrolled pass position + 1 on the last
   * page. instantiateItem returns the fragment the adapter already holds for that index or creates
   * it through getItem, and refreshes its entry in fragmentRefs.
   */
  private void updateFragmentCaption(int index, boolean bVisible, boolean bAnimate) {
    if (index >= 0 && index < pagerAdapter.getCount()) {
      PhotoViewerFragment viewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
      if (viewerFragment != null) {
        viewerFragment.setCaptionVisible(bVisible, bAnimate);
      }
    }
  }

  /**
   * Returns an empty string for an out-of-range index or an empty array entry; callers test for
   * that value before using the path.
   */
  private String getPhotoAssetPath(int assetIndex) {
    String result = "";

    String[] photoFileNames = getResources().getStringArray(R.array.Gallery96045_photo_files);
    if (assetIndex >= 0 && assetIndex < photoFileNames.length && !"".equals(photoFileNames[assetIndex])) {
      result = "Gallery96045/gallery_7/" + photoFileNames[assetIndex];
    }

    return result;
  }

  /**
   * Copies the asset into a subfolder of the public Pictures directory without overwriting, then
   * asks the media scanner to index it. When wallpaper is true the file is named "wallpaper" plus
   * the asset's extension. If the copy throws, the partial file is deleted and null is returned.
   */
  private Uri exportPhotoFile(int assetIndex, boolean wallpaper) {

    String assetPath = getPhotoAssetPath(assetIndex);
    Uri outPutUri = null;

    if (assetPath != "") {
      Uri uri = Uri.parse(assetPath);
      if (uri != null) {
        // For "Gallery96045/gallery_7/a.jpg" the last segment is "a.jpg" and the extension ".jpg".
        String name = uri.getLastPathSegment();
        String extension = name.substring(name.lastIndexOf("."));

        // With wallpaper true the copy is named "wallpaper" plus the original extension, so
        // "a.jpg" is saved as "wallpaper.jpg" or a numbered variant.
        if (wallpaper) {
          if (name == null || "".equals(name)) {
            name = "wallpaper";
            extension = ".jpg";
          } else {
            extension = name.substring(name.lastIndexOf("."));
            name = "wallpaper";
          }
        } else {
          if (name == null || "".equals(name)) {
            name = "image";
            extension = ".jpg";
          }
        }

        File outPutFile = null;
        File extStorage = null;
        // API 8 and later ask the platform for the public Pictures directory; older builds
        // assemble the same location by hand. Both use the same fixed subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          extStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
        } else {
          extStorage = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
        }

        if (!extStorage.exists()) {
          extStorage.mkdirs();
        }

        String filePath = extStorage.getAbsolutePath();
        if (filePath != null) {
          filePath = uniqueFileName(filePath, name, extension);
        }

        if (filePath != null) {
          outPutUri = Uri.parse(filePath);
          if (outPutUri != null) {
            outPutFile = new File(outPutUri.getPath());
          }
        }

        if (outPutFile != null) {
          AssetFileDescriptor assetDescriptor;
          try {
            // openFd reads the asset directly from the package; any IOException here or during the
            // copy goes to the catch below.
            assetDescriptor = getResources().getAssets().openFd(assetPath);

            copyAssetToFile(assetDescriptor, outPutFile);

            // Asks the media scanner to index the new file so it can appear in the device's image
            // collection.
            Intent scanStorageFile = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outPutUri);
            sendBroadcast(scanStorageFile);
          } catch (IOException e) {
            e.printStackTrace();
            outPutFile.delete();
            outPutUri = null;
          }
        }
      }
    }

    return outPutUri;
  }

  /**
   * Looks up the image row whose DATA column equals the file's absolute path and returns its
   * content URI, for example .../images/media/42 for _ID 42. Without a match it inserts a row
   * holding only that path if the file exists, and otherwise returns null. The cursor is closed on
   * both branches.
   */
  private static Uri findOrInsertMediaUri(final Context context, final File file) {
    int fileId = -1;
    String filePath = file.getAbsolutePath();
    Cursor cursor = context.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID},
            MediaStore.Images.Media.DATA + "=? ",
            new String[]{filePath},
            null);

    if (cursor != null && cursor.moveToFirst()) {
      fileId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
    } else {
      if (cursor != null) {
        cursor.close();
      }
      if (file.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      }
      return null;
    }
  }

  /**
   * Streams the asset into the file through an 8 KB buffer until read returns -1. Errors are
   * printed and rethrown so that exportPhotoFile can delete the output and return null; both
   * streams are closed in the finally block.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File outputFile) throws IOException {
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      byte[] buffer = new byte[8192];
      inputStream = new BufferedInputStream(assetDescriptor.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

      int byteCount = 0;
      while ((byteCount = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, byteCount);
      }
    } catch (IOException error) {
      error.printStackTrace();
      throw error;
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (IOException error) {
        error.printStackTrace();
        throw error;
      }
    }
  }

  /**
   * Positive and negative buttons share one listener, which distinguishes them by the which
   * argument.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .create()
            .show();
  }

  private static String uniqueFileName(String targetPath, String fileName, final String ext) {
    String name = fileName + ext;

    String path = targetPath;
    File file = new File(path, name);
    int count = 0;

    while (file.exists()) {
      count++;
      name = fileName + count + ext;
      file = new File(path, name);
    }

    return "file://" + path + File.separator + name;
  }

  /**
   * Past the guard wallpaperEnabled is true, so the export always uses the "wallpaper" name. The
   * exported file is mapped to a media store URI and offered through an ACTION_ATTACH_DATA chooser
   * with read and write grants. If no activity can handle it, CompatHelper's fallback is used when
   * available, and otherwise the asset is written straight to WallpaperManager.
   */
  private void setAsPicture(int assetIndex) {
    if (!wallpaperEnabled) {
      return;
    }

    String assetPath = getPhotoAssetPath(assetIndex);
    if (assetPath != "") {
      Uri uriOfFile = exportPhotoFile(assetIndex, wallpaperEnabled);
      // Export failure, such as a copy error, ends the action with no message.
      if (uriOfFile == null) {
        return;
      }
      File image = new File(uriOfFile.getPath());

      Uri mediaStoreUri = findOrInsertMediaUri(this, image);
      if (mediaStoreUri != null) {
        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(mediaStoreUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // NEW_TASK lets the chosen handler start in its own task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivityTitleForAnalytics();
        AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
        AnalyticsTracker.trackEvent("Photo", "Set picture as", null);
        try {
          startActivity(chooser);
        } catch (ActivityNotFoundException e) {
          if (CompatHelper.hasWallpaperFallback()) {
            CompatHelper.showWallpaperFallback(this);
          } else {
            try {
              if (assetPath != "") {
                // Falling back to setting the wallpaper directly:
                try {
                  // Raised before setStream so that the resulting wallpaper-changed broadcast
                  // produces the success toast.
                  wallpaperPending = true;
                  InputStream imageStream = getResources().getAssets().open(assetPath);
                  try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(imageStream);
                  } finally {
                    imageStream.close();
                  }
                  getActivityTitleForAnalytics();
                  AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                  AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                } catch (IOException error) {
                  wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              }
            } catch (NullPointerException error) {
            }
          }
        }
      }
    }
  }

  private void setAsWallpaper(int assetIndex) {
    if (!wallpaperEnabled) {
      return;
    }

    // Only before Gingerbread and without set-as support is the asset written straight to
    // WallpaperManager; every other case goes through setAsPicture and its chooser.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported()) {
      String assetPath = getPhotoAssetPath(assetIndex);
      if (assetPath != "") {
        try {
          // We do this here so that if anything triggers WALLPAPER_CHANGED receiving the intent we will correctly respond:
          wallpaperPending = true;
          InputStream imageStream = getResources().getAssets().open(assetPath);
          try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            wallpaperManager.setStream(imageStream);
          } finally {
            imageStream.close();
          }
          getActivityTitleForAnalytics();
          AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
          AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
        } catch (IOException e) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    } else {
      setAsPicture(assetIndex);
    }
  }

  /**
   * Copies the asset into the app's internal files directory under a name made of the current time
   * in milliseconds plus the asset's extension, then exposes it through a FileProvider URI with
   * authority packageName + ".provider" and a read grant. Any exception, including from the
   * provider, returns null.
   */
  private Intent buildShareIntent(int assetIndex) {
    if (shareEnabled) {
      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/*");

      String assetPath = getPhotoAssetPath(assetIndex);
      if (assetPath != "") {
        String extension = assetPath.substring(assetPath.lastIndexOf("."));
        String tempFileName = System.currentTimeMillis() + extension;
        // Caching the asset in a temporary file
        File intentFile = new File(getFilesDir(), tempFileName);

        // Copy file from assets -> intentFile
        try {
          InputStream myInput = getAssets().open(assetPath);
          try {
            byte[] buffer = new byte[1024];
            // Open the output stream:
            FileOutputStream myOutput = new FileOutputStream(intentFile);
            try {
              // Transfer bytes from the input file to the output file
              int size = 0;
              // Copies 1 KB at a time; read returns -1 at end of stream, which ends the loop.
              while ((size = myInput.read(buffer, 0, 1024)) > 0) {
                myOutput.write(buffer, 0, size);
              }
            } finally {
              myOutput.close();
            }
          } finally {
            myInput.close();
          }

          // Preparing the intentFile for sharing
          Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", intentFile);

          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
          return shareIntent;
        } catch (Exception e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Wraps the share intent in a chooser; a null from buildShareIntent is passed on, so callers
   * skip startActivity.
   */
  private Intent createShareChooser(int assetIndex) {
    if (shareEnabled) {
      final Intent shareIntent = buildShareIntent(assetIndex);
      if (shareIntent != null) {
        return Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }

    return null;
  }

  // Implemented for ViewPager.OnPageChangeListener:

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * During a drag both the page being left and the next page get the current caption state without
   * animation; position + 1 beyond the last page is dropped by the range check.
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Keep the captions of the current and the next page in sync while scrolling:
    updateFragmentCaption(position, this.captionState, false);
    updateFragmentCaption(position + 1, this.captionState, false);
  }

  @Override
  public void onPageSelected(int position) {
    // Clears the pager's activeView and then syncs the caption of the newly selected page without
    // animation.
    pager.activeView = null;
    updateFragmentCaption(position, captionState, false);
  }
}
