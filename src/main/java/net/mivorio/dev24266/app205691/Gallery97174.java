/*
 * Shows a swipeable gallery of images bundled in the app's assets, one page per entry of a
 * string-array resource, with optional captions, sharing and set-as-wallpaper actions. The
 * activity builds a PhotoPagerAdapter that creates PhotoViewerFragment pages from parallel file,
 * title and caption arrays, and keeps weak references to live pages so a caption toggle can be
 * pushed to each of them. Wallpaper requests first pass a storage-permission check, then either
 * stream the asset straight into WallpaperManager or copy it to a public Pictures subfolder,
 * register it with MediaStore and offer an ACTION_ATTACH_DATA chooser. A registered broadcast
 * receiver and the wallpaperPending flag turn the system's wallpaper-changed broadcast into a
 * success toast. Sharing copies the asset into private file storage and hands out a content URI
 * with a read grant.
 */
package net.mivorio.dev24266.app205691;

import android.Manifest;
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

/**
 * Listens to its own pager's scroll and selection events so the pages on screen always match the
 * current captionsVisible state.
 */
public class Gallery97174 extends MivorioActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Shared by every instance of the activity; only isParentReachable uses it.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Created in onCreate; the caption toggle in onOptionsItemSelected reads its fragmentRefs map
     * directly.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;

    int pendingIndex = -1;

    /**
     * Gates whether onCreate reads the "index_position" extra to open at a given page; while false
     * the pager starts at its default first page.
     */
    private boolean hasIndexExtra = false;

    /**
     * Feature switch checked in the menus and again inside setAsWallpaper and setAsPicture, so
     * with false no wallpaper path can run even if called.
     */
    private boolean wallpaperAllowed = false;
    /**
     * Feature switch for sharing; with false no share entry is added and createShareIntent returns
     * null.
     */
    private boolean shareAllowed = false;

    /**
     * Caption visibility on a fresh start; it also decides whether the captions toggle stays in
     * the options menu.
     */
    private boolean captionsDefault = false;

    /**
     * Same instance is registered in onCreate and unregistered in onDestroy; unregistering a
     * different object would throw.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Set to true right before WallpaperManager.setStream and reset on failure or when the
     * receiver reports the change, so the success toast only follows a change this activity
     * started.
     */
    private boolean wallpaperPending = false;

    /**
     * Current caption state; saved under "CaptionState" and passed to every newly created page.
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * Obtained in onCreate and handed to each fragment the adapter creates, so it must be set
     * before the adapter is attached.
     */
    private PhotoHelper photoHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97174_activity_title);

        // A restored bundle without the key falls back to true, while a fresh start uses
        // captionsDefault.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        photoHelper = PhotoHelper.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so a change made through setStream is
        // caught by the receiver.
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current screen density; for example a density of 2.0
        // gives a 32 px gap between pages.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(marginPx);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (hasIndexExtra)
        {
            Bundle extras = getIntent().getExtras();
            // -1 is the sentinel for a missing bundle or missing extra, in which case the pager
            // keeps its default page; a found index is applied without smooth scrolling.
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1)
                pager.setCurrentItem(index, false);
        }


        // Requests the content ad into the layout's ad container; onDelayedAdLoad repeats the same
        // call later.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Reapplies the saved caption state before super restores the fragments; the default
            // of true matches the one used in onCreate.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key must stay identical to the one read in onCreate and onRestoreInstanceState.
        if (outState != null)
            outState.putBoolean("CaptionState", captionsVisible);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the single registration in onCreate; the receiver would otherwise outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    private Uri saveImageToGallery(int index, boolean wallpaper)
    {
        String photoFile = getPhotoPath(index);
        if (photoFile != "")
        {
            Uri photoUri = Uri.parse(photoFile);
            if (photoUri != null)
            {

                String fileName = photoUri.getLastPathSegment();
                // The extension includes the dot and starts at the last one, so "a.b.jpg" gives
                // ".jpg".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (wallpaper)
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else
                    {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File dir;
                // API 8 and later ask the platform for the public Pictures directory; older builds
                // assemble the same location from the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
                    dir = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                else
                {
                    dir = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!dir.exists())
                {
                    // mkdirs also creates any missing parent folders.
                    dir.mkdirs();
                }

                String dirPath = dir.getAbsolutePath();
                String uri = null;
                if (dirPath != null)
                {
                    // Only a name that does not exist yet is returned, so an earlier saved copy is
                    // never overwritten.
                    uri = buildUniqueFileUri(dirPath, fileName, extension);
                }
                Uri outUri = null;
                File outFile = null;
                if (uri != null)
                {
                    outUri = Uri.parse(uri);
                    if (outUri != null)
                    {
                        outFile = new File(outUri.getPath());
                    }
                }
                if (outFile != null)
                {
                    try
                    {
                        // After the bytes are written, the scan broadcast lets MediaStore pick up
                        // the new image so it shows in galleries.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoFile);
                        copyAssetToFile(afd, outFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        // A failed copy returns null so callers such as setAsPicture stop without
                        // starting a chooser.
                        outUri = null;
                    }
                }

                return outUri;
            }
        }
        return null;
    }

    /**
     * Turns a file into a MediaStore content URI by looking up the images row whose DATA column
     * equals the absolute path; a found _ID of 42 yields EXTERNAL_CONTENT_URI with "/42" appended.
     * If no row exists yet (the scan broadcast may not have been processed), a row is inserted for
     * the file when it exists and the inserted URI is returned; a missing file gives null.
     */
    private static Uri getMediaUri(Context context, File file)
    {
        String filePath = file.getAbsolutePath();
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        String where = MediaStore.Images.Media.DATA + "=? ";
        String[] whereArgs = {filePath};
        Cursor cursor = contentResolver.query(baseUri, projection, where, whereArgs, null);

        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            // The cursor is closed on the found path here and on the not-found path below.
            cursor.close();
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        }
        if (cursor != null)
        {
            cursor.close();
        }
        if (file.exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(baseUri, values);
        } else
        {
            return null;
        }
    }

    private static String buildUniqueFileUri(String dirPath, String fileName, String extension)
    {
        String candidate = fileName + extension;
        File file = new File(dirPath, candidate);
        int copyNum = 0;
        while (file.exists())
        {
            copyNum++;
            candidate = fileName + copyNum + extension;
            file = new File(dirPath, candidate);
        }
        return "file://" + dirPath + File.separator + candidate;
    }

    // Asks for permission to write to external storage before setting the wallpaper.
    private void checkStoragePermission()
    {
        // Stored in a field so the anonymous dialog listener requests with the same code; both
        // request paths use 2, which onRequestPermissionsResult matches.
        permissionRequestCode = 2;

        // When permission is already granted the wallpaper is set at once; otherwise it is set
        // only later from onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user denied the permission before without choosing not to be asked
            // again, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to write external storage
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Request the write external storage permission.
                            ActivityCompat.requestPermissions(Gallery97174.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                        }
                    }
                };
                // Only the positive button leads to a request; cancelling dismisses the dialog and
                // the wallpaper is not set.
                showPermissionRationale(message, listener);
            } else
            {
                // Request the write external storage permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }

            // Permission has already been granted
        } else
        {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }


    /**
     * Assigned in checkStoragePermission before any request is made.
     */
    private int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Code 2 is the storage request for the wallpaper; on grant it uses the page current when
        // the result arrives, not when the request started. Any other code goes to the base class.
        switch (requestCode)
        {
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    setAsWallpaper(pager.getCurrentItem());
                }
                return;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void updateFragmentState(int position, boolean captionsVisible, boolean animated)
    {
        // The bounds check is needed because onPageScrolled passes position + 1, which on the last
        // page equals the count; with 5 photos, position 4 sends 5, which is rejected.
        if (position < 0 || position >= pagerAdapter.getCount())
            return;

        // Used as a lookup: the adapter returns the fragment it already holds for that position
        // and creates one through getItem only when none exists, and the override also refreshes
        // fragmentRefs.
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (fragment != null)
            fragment.setCaptionVisible(captionsVisible, animated);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Refresh the current page and the next one while scrolling
        updateFragmentState(position, captionsVisible, false);
        // During a scroll, position is the leftmost visible page and position + 1 the page sliding
        // in, so both visible pages are kept in step without animation.
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        pager.activeView = null;
        updateFragmentState(position, captionsVisible, false);
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1, closing both streams in
     * finally. Any IOException from copying or closing is logged and rethrown, which makes
     * saveImageToGallery return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File file) throws IOException
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFile.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, read);
            }

        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Reuses the toolbar title, so analytics and the screen show the same name.
        return getString(R.string.Gallery97174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null)
        {
            // The captions toggle is kept only when captionsDefault is true; the wallpaper item is
            // removed when wallpaper is disabled.
            if (!captionsDefault)
                menu.removeItem(R.id.captions);
            if (!wallpaperAllowed)
                menu.removeItem(R.id.set_as_wallpaper);
        }
        // The share item is not in the menu resource; it is added at runtime only when sharing is
        // allowed and always shown as an icon in the toolbar.
        if (shareAllowed)
        {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.captions:
            {
                // The current page animates the change; every other page still referenced in
                // fragmentRefs is switched without animation, and pages created later pick up the
                // new value from getItem.
                captionsVisible = !captionsVisible;
                int index = pager.getCurrentItem();
                updateFragmentState(index, captionsVisible, true);
                // Positions never instantiated have no map entry, and references cleared by
                // destroyItem or collected by the garbage collector return null, so both are
                // skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++)
                {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null)
                        fragment = ref.get();
                    PhotoViewerFragment page = (PhotoViewerFragment) fragment;
                    if (i != index && page != null)
                        page.setCaptionVisible(captionsVisible, false);
                }
                break;
            }
            case R.id.set_as_wallpaper:
            {
                // The wallpaper action always passes through the permission check, which continues
                // to setAsWallpaper on the current page.
                checkStoragePermission();
                break;
            }
            case R.id.share:
            {
                // The chooser is null when sharing is disabled or the copy failed, and then
                // nothing is started.
                Intent intent = createShareChooser(pager.getCurrentItem());
                if (intent != null)
                    startActivity(intent);

                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }

        // Every handled case reports the item as consumed.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Items are told apart only by group, since every item id is 0: group 1 sets the wallpaper
        // and group 3 shares, as read in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareAllowed)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Copies the page's asset into the app's private files directory under a name made of the
     * current time in milliseconds plus the original extension, so "photo.png" becomes something
     * like "123456789.png". The copy is exposed as a content URI with a read grant; any failure
     * returns null.
     */
    private Intent createShareIntent(int index)
    {
        if (shareAllowed)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            {
                shareIntent.setType("image/*");

                // Copy the image to internal storage and share it through a content URI with read permission
                String photoFile = getPhotoPath(index);
                if (photoFile != "")
                {
                    String extension = photoFile.substring(photoFile.lastIndexOf("."));
                    String fileName = System.currentTimeMillis() + extension;
                    File copyFile = new File(getFilesDir(), fileName);

                    InputStream inputStream = null;
                    FileOutputStream fos = null;
                    try
                    {
                        inputStream = getAssets().open(photoFile);
                        byte[] readBuffer = new byte[1024];
                        int read = 0;
                        fos = new FileOutputStream(copyFile);
                        while ((read = inputStream.read(readBuffer, 0, 1024)) > 0)
                        {
                            fos.write(readBuffer, 0, read);
                        }
                        fos.close();
                        inputStream.close();

                        // The authority is the package name plus ".provider" and must match the
                        // provider the app declares; the read flag lets the receiving app open the
                        // URI.
                        Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", copyFile);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        return shareIntent;
                    } catch (Exception e)
                    {
                        PhotoHelper.closeQuietly(fos);
                        PhotoHelper.closeQuietly(inputStream);
                        return null;
                    }

                }
            }
        }
        return null;
    }

    private Intent createShareChooser(int index)
    {
        if (shareAllowed)
        {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null)
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    private String getPhotoPath(int index)
    {
        String photoFile;

        // Maps an index to an asset path under "Gallery97174/gallery_53/", so entry "p1.jpg"
        // becomes "Gallery97174/gallery_53/p1.jpg". An index out of range or a blank entry returns
        // "", which callers treat as no photo; getItem builds paths with the same prefix.
        String[] photos = getResources().getStringArray(R.array.Gallery97174_photo_files);
        if (index >= 0 && index < photos.length && !"".equals(photos[index]))
            photoFile = "Gallery97174/gallery_53/" + photos[index];
        else
            photoFile = "";
        return photoFile;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Acts on the page currently shown in the pager, not on the view that was long-pressed.
        int index = pager.getCurrentItem();
        if (index != -1)
        {
            // Group 2 is consumed without action; groups not listed fall through to the base
            // class.
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (wallpaperAllowed)
                        checkStoragePermission();
                    return true;
                }
                case 2:
                {
                    return true;
                }
                case 3:
                {
                    if (shareAllowed)
                    {
                        Intent chooser = createShareChooser(index);
                        if (chooser != null)
                            startActivity(chooser);
                    }

                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets the wallpaper straight from the asset stream only when running below API 9 and
     * CompatHelper reports no set-as support; every other case goes through the chooser in
     * setAsPicture.
     */
    private void setAsWallpaper(int index)
    {
        if (wallpaperAllowed)
        {
            // Below API 9 the wallpaper is set directly; otherwise the "set as" chooser is used.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !CompatHelper.isSetAsSupported())
            {
                String photoFile = getPhotoPath(index);
                if (photoFile != "")
                {
                    try
                    {
                        // The flag is raised before setStream so the receiver sees it when the
                        // wallpaper-changed broadcast arrives.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(photoFile);
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        try
                        {
                            wpm.setStream(inputStream);
                        } finally
                        {
                            // The stream is closed in finally even when setStream throws.
                            inputStream.close();
                        }

                        getActivityTitleForAnalytics();
                        // Two events are recorded, one labelled with the asset path and one
                        // without a label.
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoFile);
                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

                    } catch (IOException e)
                    {
                        // A failure clears the flag so a later unrelated wallpaper change does not
                        // show the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            {
                setAsPicture(index);
            }
        }
    }

    // Offers the image through the "set as" chooser, setting the wallpaper directly if no app handles it
    private void setAsPicture(int index)
    {
        if (wallpaperAllowed)
        {
            String photoFile = getPhotoPath(index);
            if (photoFile != "")
            {
                // Inside this branch wallpaperAllowed is true, so the saved copy is always named
                // from "wallpaper".
                Uri uri = saveImageToGallery(index, wallpaperAllowed);
                if (uri == null)
                    return;
                File file = new File(uri.getPath());
                Uri outUri = getMediaUri(this, file);
                if (outUri != null)
                {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(outUri, "image/*");
                    // The type is also passed as a "mimeType" extra alongside the intent type.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app start in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    getActivityTitleForAnalytics();
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", photoFile);
                    AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                    try
                    {
                        // If no app handles ACTION_ATTACH_DATA, CompatHelper's fallback is shown
                        // when it has one, otherwise the asset is streamed into WallpaperManager
                        // the same way setAsWallpaper does.
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e)
                    {
                        if (CompatHelper.hasWallpaperFallback())
                        {
                            CompatHelper.showWallpaperFallback(this);
                        } else
                        {
                            try
                            {
                                if (photoFile != "")
                                {
                                    try
                                    {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(photoFile);
                                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                                        try
                                        {
                                            wpm.setStream(inputStream);
                                        } finally
                                        {
                                            inputStream.close();
                                        }

                                        getActivityTitleForAnalytics();
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", photoFile);
                                        AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);

                                    } catch (IOException e1)
                                    {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }

                            } catch (NullPointerException ignored)
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner class reading the activity's wallpaperPending flag; the toast appears only for a
     * change this activity started and the flag is then cleared. The chooser path does not raise
     * the flag, so a wallpaper chosen through another app produces no toast here.
     */
    class WallpaperReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // Swaps each unpinned detail style for its pinned counterpart; any other style is returned
        // unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage)
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        return detailOverridesResId;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from a string-array resource instead of being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onDelayedAdLoad()
    {

        super.onDelayedAdLoad();

        // Runs after the base class's own delayed work and reloads the same content ad slot used
        // in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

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

    /**
     * Creates pages on demand and lets the base class destroy off-screen fragments while saving
     * their state; fragmentRefs tracks live pages without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keyed by page position; entries are cleared but never removed, so a key can map to an
         * empty reference.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // The count comes from the file array alone; getItem indexes the title and caption
            // arrays with the same position, so they need at least as many entries.
            return getResources().getStringArray(R.array.Gallery97174_photo_files).length;
        }

        @Override
        public Fragment getItem(int position)
        {
            Resources resources = getResources();
            if (resources == null)
                return null;
            String[] fileArray = resources.getStringArray(R.array.Gallery97174_photo_files);
            String[] titleArray = resources.getStringArray(R.array.Gallery97174_photo_titles);
            String[] captionArray = resources.getStringArray(R.array.Gallery97174_photo_captions);

            if (fileArray == null || titleArray == null || captionArray == null)
                return null;

            // Each new page starts with the current captionsVisible value, so pages created after
            // a toggle already show the right state.
            return PhotoViewerFragment.newInstance("Gallery97174/gallery_53/" + fileArray[position], titleArray[position], captionArray[position], captionsVisible, photoHelper);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the caption loop skip a page that has been destroyed.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null)
                ref.clear();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The reference for the position is replaced both for newly created and for already
            // existing fragments, so the map always points at the fragment currently shown there.
            Object obj = super.instantiateItem(container, position);
            if (obj != null)
            {
                Fragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null)
                    ref.clear();
                fragmentRefs.put(position, new WeakReference<>(fragment));
            }
            return obj;
        }

    }

}
