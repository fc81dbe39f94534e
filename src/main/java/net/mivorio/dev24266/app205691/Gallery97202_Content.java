/*
 * Shows a swipeable gallery of photos stored as app assets, each with a title and caption, and
 * lets the user share a photo or set it as wallpaper. GalleryPagerAdapter builds one
 * PhotoViewerFragment per index from three index-aligned string arrays and keeps weak references
 * to live pages, so the shared captionsShown flag can be pushed to them on scroll, page selection
 * and the captions toggle. A wallpaper request first passes a storage-permission check, then
 * either exports the photo to the public Pictures folder for a "set as" chooser or streams it
 * straight to WallpaperManager. onCreate registers the wallpaper receiver, and onDestroy must
 * unregister it.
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
import android.content.res.AssetManager;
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

public class Gallery97202_Content extends MivorioActivity
                                  implements ViewPager.OnPageChangeListener {
//---------------------------------------------------------------------------
// Subclasses
//---------------------------------------------------------------------------

final class WallpaperChangeReceiver extends BroadcastReceiver
{
    /**
     * The system sends ACTION_WALLPAPER_CHANGED for any wallpaper change, so the toast is shown
     * only when this activity has just started one.
     */
    @Override public final void onReceive(Context context, Intent intent)
    {
        if (wallpaperPending)
        {
            // Clearing the flag after the toast means a second wallpaper change from elsewhere
            // shows nothing.
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

            wallpaperPending = false;
        }
    }
}

/**
 * Pages come from three parallel resource arrays (files, titles, captions) read at the same index.
 * fragmentCache maps each page position to its fragment, so the captions toggle can reach pages
 * that are not on screen.
 */
public final class GalleryPagerAdapter extends FragmentStatePagerAdapter
{
    public GalleryPagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public final Fragment getItem(int position)
    {
        // Stays null if resources or any array are unavailable; otherwise one fragment is built
        // for the position.
        Fragment result = null;

        final Resources res = getResources();

        if (res != null)
        {
            final String [] photoFiles    = res.getStringArray(R.array.Gallery97202_photo_files);
            final String [] photoTitles   = res.getStringArray(R.array.Gallery97202_photo_titles);
            final String [] photoCaptions = res.getStringArray(R.array.Gallery97202_photo_captions);

            if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
            {
                // Uses the same asset folder prefix as getPhotoAssetPath, so both must change
                // together; captionsShown is the visibility the new page starts with.
                result = PhotoViewerFragment.newInstance("Gallery97202/gallery_79/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, photoHelper);
            }
        }

        return result;
    }

    @Override
    public final int getCount()
    {
        // The count comes from the files array alone, so the titles and captions arrays must be at
        // least as long, or getItem throws ArrayIndexOutOfBoundsException on the extra positions.
        return getResources().getStringArray(R.array.Gallery97202_photo_files).length;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // FragmentStatePagerAdapter returns the fragment it already holds for this position, or
        // creates one through getItem, so setFragmentCaptions can also call this as a lookup.
        Object result = super.instantiateItem(container, position);

        if (result != null) {
            PhotoViewerFragment photo = (PhotoViewerFragment) result;

            // A position can be instantiated again after being destroyed, so any old reference is
            // cleared before the entry is replaced.
            WeakReference<Fragment> weakRef = fragmentCache.get(position);

            if (weakRef != null) {
                weakRef.clear();
            }

            fragmentCache.put(position, new WeakReference<Fragment>(photo));
        }
        return result;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // The map entry stays in place but its reference is emptied, so later lookups get null
        // from get() and skip the page.
        WeakReference<Fragment> weakReference = fragmentCache.get(position);

        if (weakReference != null) {
            weakReference.clear();
        }
    }

    /**
     * Keyed by page position. Weak references let fragments the adapter has dropped be collected
     * without this map keeping them alive.
     */
    Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();
}

//---------------------------------------------------------------------------
// Private data
//---------------------------------------------------------------------------

private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

/**
 * Created in onCreate; its count and cache are used when showing captions and in the captions
 * toggle loop.
 */
GalleryPagerAdapter pagerAdapter;
PhotoViewPager pager;                // Main pager control

/**
 * Set to 2 by checkStoragePermission; onRequestPermissionsResult reacts only to that same code.
 */
private int permissionRequestCode;   // For tracking permission requests
int initialIndex = -1;

/**
 * When true, onCreate opens the page named by the "index_position" intent extra.
 */
private boolean useIntentIndex       // Use intent index?
                    = true;

/**
 * Gates the wallpaper menu items and both wallpaper methods; while it is false, those methods
 * return without doing anything.
 */
private boolean wallpaperEnabled     // Wallpaper menu item enabled for this activity?
                    = false;

/**
 * Gates the share menu items and both share-intent builders, which return null while it is false.
 */
private boolean shareEnabled         // Share menu item enabled for this activity?
                    = false;

private boolean captionsAvailable    // Captions menu item available
                    = false;

/**
 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, or
 * unregisterReceiver throws.
 */
private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

/**
 * Set just before WallpaperManager.setStream and cleared either when setting fails or after the
 * receiver shows its success toast.
 */
private boolean wallpaperPending     // Wallpaper change event pending
                    = false;

/**
 * Starts from captionsAvailable, which is already set because that field is declared above.
 * onCreate then replaces the value with the saved "CaptionState", or with captionsAvailable on a
 * fresh start.
 */
private boolean captionsShown        // Captions toggle state
                    = captionsAvailable;

/**
 * Obtained in onCreate and passed to every fragment the adapter creates, so getItem must not run
 * before onCreate.
 */
private PhotoHelper photoHelper
                    = null;

//---------------------------------------------------------------------------
// Creates a copy of the photo file in the public Pictures folder on the device
//---------------------------------------------------------------------------

private Uri exportPhoto(int aPhotoIndex, boolean aForWallpaper)
{
    Uri resultUri = null;
    
    File outputFile = null;
    
    // Empty when the index is out of range or its file entry is blank; then nothing is exported
    // and null is returned.
    String inputFilePath = getPhotoAssetPath(aPhotoIndex);
    
    if (inputFilePath != "")
    {
        Uri inputFileUri = Uri.parse(inputFilePath);
    
        if (inputFileUri != null)
        {
            // Last segment of the asset path, e.g. "Gallery97202/gallery_79/sunset.png" gives
            // "sunset.png".
            String fileName = inputFileUri.getLastPathSegment();
            
            String baseName;
            // The extension keeps its dot, e.g. ".png" for "sunset.png".
            String extension = fileName.substring(fileName.lastIndexOf("."));
            
            if (aForWallpaper)
            {
                // Wallpaper exports are always named "wallpaper" plus the source extension, so
                // "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken.
                baseName = "wallpaper";
                
                if ((fileName != null) && ! "".equals(fileName))
                {
                    extension = fileName.substring(fileName.lastIndexOf("."));
                }
                else
                {
                    extension = ".jpg";
                }
            }
            else
            {
                if ((fileName != null) && ! "".equals(fileName))
                {
                     baseName = fileName;
                }
                else
                {
                    baseName = "image";

                    extension = ".jpg";
                }
            }
            
            // Attempt to create a folder in the "Pictures" folder in the external storage

            File outputFolder;

            // getExternalStoragePublicDirectory exists only from FROYO (API 8); the photo goes
            // into a fixed subfolder of the shared Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                outputFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
            }
            else
            {
                // Older builds reach the same place by joining the storage root, "Pictures" and
                // the subfolder by hand.
                outputFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +  File.separator + "Himpunan Doa Amalan");
            }

            // The mkdirs result is not checked. If the folder cannot be made, opening the output
            // stream throws an IOException, which the catch below turns into a null result.
            if (! outputFolder.exists())
            {
                outputFolder.mkdirs();
            }
            
            // Generate a path to the output file

            String outputFilePath = outputFolder.getAbsolutePath();

            if (outputFilePath != null)
            {
                outputFilePath = buildUniqueFilePath(outputFilePath, baseName, extension);
            }
    
            // Try to create an output file in the folder

            Uri outputUri = null;
    
            if (outputFilePath != null)
            {
                outputUri = Uri.parse(outputFilePath);
    
                if (outputUri != null)
                {
                    outputFile = new File(outputUri.getPath());
                }
            }
        
            // Copy the input file to the output file
            
            if (outputFile != null)
            {
                try
                {
                    // AssetManager.openFd works only for assets stored uncompressed in the APK; a
                    // compressed asset throws here, and the export returns null.
                    copyAssetToFile(getResources().getAssets().openFd(inputFilePath), outputFile);

                    // Asks the media scanner to index the new file so gallery apps can see it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A failed copy returns null, so setAsPicture skips the MediaStore lookup and
                    // the chooser.
                    outputUri = null;
                }
            }

            resultUri = outputUri;
        }
    }

    return resultUri;
}

//---------------------------------------------------------------------------
// Find or create a MediaStore URI for the file by looking up its database entry
//---------------------------------------------------------------------------

private static Uri findOrInsertMediaUri(Context aContext, File aFile)
{
    Uri result = null;

    String filePath = aFile.getAbsolutePath();

    // Look the file up in the media database.

    ContentResolver contentResolver = aContext.getContentResolver();

    // Matches rows whose DATA column equals the file's absolute path exactly, so the same path
    // must be used as when the file was scanned or inserted.
    Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Images.Media._ID },
            MediaStore.Images.Media.DATA + "=? ",
            new String[] {filePath},
            null);

    // If we found the media at the file path, return the URI.

    if ((cursor != null) && cursor.moveToFirst())
    {
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int mediaId = cursor.getInt(columnIndex);
        // Builds the item URI from the row id, e.g. id 42 gives EXTERNAL_CONTENT_URI followed by
        // "/42".
        result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
    }
    else
    {
        // The media URI was not found, so try to insert the file into the database
        // and return the appropriate URI.

        if (aFile.exists())
        {
            ContentValues values = new ContentValues();

            // Only the DATA path is supplied; the insert returns the new row's URI, or null if the
            // provider refuses it.
            values.put(MediaStore.Images.Media.DATA, filePath);

            result = aContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    // Closes the cursor on both branches, including when the query found no row.
    if (cursor != null)
    {
        cursor.close();
    }

    return result;
}

//---------------------------------------------------------------------------
// Find a unique file path for a new file given the folder, base file name,
// and extension, but ensure that it is a file in the folder that does not
// already exist. This prevents overwriting other files in the folder.
//---------------------------------------------------------------------------

private static String buildUniqueFilePath(String aFolder, String aBaseName, String aExtension)
{
    // Build a file name (should be unique, but not always)

    String outputFileName = aBaseName + aExtension;

    // Tries the plain name first, e.g. "wallpaper.jpg".
    File testFile = new File(aFolder, outputFileName);

    // Check whether the file name is already in use, if it is then increment a
    // counter and try again until a valid file name is found

    for (int n = 1; testFile.exists(); n++)
    {
        // Appends an increasing counter until a name is free: "wallpaper1.jpg", then
        // "wallpaper2.jpg", and so on.
        outputFileName = aBaseName + n + aExtension;

        testFile = new File(aFolder, outputFileName);
    }

    return "file://" + aFolder + File.separator + outputFileName;
}

//---------------------------------------------------------------------------
// Check whether permission to write to the gallery folder is granted, and if
// not then try to obtain it.
//---------------------------------------------------------------------------

private void checkStoragePermission() {
    // Stores the request code the dialog callback will reuse; onRequestPermissionsResult matches
    // this same value.
    permissionRequestCode = 2;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
        // True when the user has denied the permission before, so an explanation is shown before
        // asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and Cancel share this listener, so only the positive button goes
                            // on to request the permission.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                ActivityCompat.requestPermissions(Gallery97202_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        }
                    });
        }
        else
        {
            // Uses the literal 2, matching permissionRequestCode and the check in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }
    else
    {
        // With the permission already granted, the wallpaper flow runs at once for the page on
        // screen.
        setAsWallpaper(pager.getCurrentItem());
    }
}

//---------------------------------------------------------------------------
// Show/hide captions for a pager fragment - index position is specified.
// The index is range checked before use, so an invalid value is ignored.
//---------------------------------------------------------------------------

private void setFragmentCaptions(int aIndex, boolean aCaptionsVisible, boolean anAnimated)
{
    // The range check matters because onPageScrolled passes position + 1, which equals the count
    // while on the last page.
    if ((aIndex >= 0) && (aIndex < pagerAdapter.getCount()))
    {
        // Goes through the overridden instantiateItem, which returns the page's existing fragment
        // and refreshes its fragmentCache entry.
        PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, aIndex);

        if (pageFragment != null)
        {
            // anAnimated is true only for the menu toggle; scroll and selection updates change
            // visibility without animation.
            pageFragment.setCaptionVisible(aCaptionsVisible, anAnimated);
        }
    }
}

//---------------------------------------------------------------------------
// Copy the source (asset) item to a file
//---------------------------------------------------------------------------

private static void copyAssetToFile(AssetFileDescriptor aSrcFile, File aDestFile) throws IOException
{
    InputStream in = null;
    OutputStream out = null;

    // The IOException is logged and rethrown, so exportPhoto can catch it and return null.
    try
    {
        in = new BufferedInputStream(aSrcFile.createInputStream());
        out = new BufferedOutputStream(new FileOutputStream(aDestFile));

        // Transfer image one chunk at a time

        byte[] buf = new byte[8192];

        int len;

        // read returns -1 at end of stream; each pass writes only the len bytes actually read.
        while ((len = in.read(buf)) != -1)
        {
            out.write(buf, 0, len);
        }
    }   
    catch (IOException e)
    {
        e.printStackTrace();
           
        throw e;
    }
    finally
    {
        // Closes the input first, then the output; closing the output also flushes its buffered
        // bytes to the file.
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
        catch (IOException e)
        {
            e.printStackTrace();

            throw e;
        }
    }
}

//---------------------------------------------------------------------------
// Show a permission request rationale dialog to the user.
//---------------------------------------------------------------------------

private void showPermissionRationale(String aMessage, DialogInterface.OnClickListener anOnClickListener)
{
    // The same listener is attached to both buttons, so it must check which button was pressed, as
    // the storage-permission listener does.
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(aMessage)
            .setPositiveButton(android.R.string.ok, anOnClickListener)
            .setNegativeButton(android.R.string.cancel, anOnClickListener)
            .create()
            .show();
}

//---------------------------------------------------------------------------
// Create a share intent for the photo of the specified index position.
//---------------------------------------------------------------------------

private Intent createShareIntent(int anIndex)
{
    // Copies the asset into the app's private files folder and shares it through a FileProvider
    // content URI. Returns null when sharing is disabled, the index has no photo, or any step
    // throws.
    Intent result = null;

    if (shareEnabled)
    {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // A wildcard image type lets any image-capable app appear in the chooser.
        shareIntent.setType("image/*");

        // Get the image asset for the specified index

        String assetName = getPhotoAssetPath(anIndex);

        if (assetName != "")
        {
            String extension = assetName.substring(assetName.lastIndexOf("."));

            // The name is a millisecond count plus the source extension, e.g. ".jpg", so repeated
            // shares do not overwrite each other's files.
            final String destFileName = System.currentTimeMillis() + extension;

            // getFilesDir is private to the app, which is why a content URI is needed instead of a
            // file path.
            final File destFile = new File(getFilesDir(), destFileName);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try
            {
                // Unlike openFd in exportPhoto, open also works for compressed assets.
                inputStream = getAssets().open(assetName);
                byte[] buffer = new byte[1024];

                outputStream = new FileOutputStream(destFile);

                int length = 0;

                // Copies in 1 KB chunks until read returns -1, which ends the loop.
                while ((length = inputStream.read(buffer, 0, 1024)) > 0)
                {
                    outputStream.write(buffer, 0, length);
                }

                // Closing here flushes the file before its URI is built; the closes in finally
                // cover the paths where an exception is thrown first.
                outputStream.close();
                inputStream.close();

                // This authority must match the FileProvider declared for the app, or no URI is
                // produced and the share fails.
                String authority = getPackageName() + ".provider";

                Uri destUri = FileProviderWrapper.getUriForFile(getApplicationContext(), authority, destFile);

                // Grants the receiving app read access to the content URI for this intent only.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, destUri);

                // Assigned only after every step has succeeded, so any exception leaves the result
                // null.
                result = shareIntent;
            }
            catch (Exception e)
            {
                // Sharing is not possible, so no intent is returned
            }
            finally
            {
                PhotoHelper.closeQuietly(outputStream);
                PhotoHelper.closeQuietly(inputStream);
            }
        }
    }

    return result;
}

//---------------------------------------------------------------------------
// Show a chooser for a send/share intent for the photo at the specified
// index position.
//---------------------------------------------------------------------------

private Intent createShareChooser(int anIndex)
{
    // Wraps the share intent in a chooser titled with share_using; a null intent stays null, and
    // callers check for that before starting an activity.
    Intent result = null;

    if (shareEnabled)
    {
        Intent shareIntent = createShareIntent(anIndex);

        if (shareIntent != null)
        {
            result = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
    }

    return result;
}

//---------------------------------------------------------------------------
// Convert a photo index position to an asset path for that photo.
//---------------------------------------------------------------------------

private String getPhotoAssetPath(int anIndex)
{
    String result = "";

    Resources resources = getResources();
    String [] photoFiles = resources.getStringArray(R.array.Gallery97202_photo_files);

    if ((anIndex >= 0) && (anIndex < photoFiles.length))
    {
        String photoFile = photoFiles[anIndex];

        if (!"".equals(photoFile))
        {
            result = "Gallery97202/gallery_79/" + photoFile;
        }
    }

    return result;
}

//---------------------------------------------------------------------------
// Set the current photo as the wallpaper.
//---------------------------------------------------------------------------

private void setAsWallpaper(int anIndex)
{
    // Entry point after the storage permission is granted.
    if (wallpaperEnabled)
    {
        // From GINGERBREAD (API 9), or whenever CompatHelper reports support, the photo goes
        // through the export and "set as" chooser path; otherwise it is streamed straight to
        // WallpaperManager.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) || CompatHelper.isSetAsSupported())
        {
            setAsPicture(anIndex);
        }
        else
        {
            // Get the asset for the current index position

            String assetPath = getPhotoAssetPath(anIndex);
    
            if (assetPath != "")
            {
                try
                {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that follows
                    // shows the success toast.
                    wallpaperPending = true;
    
                    Resources resources = getResources();
                    AssetManager assets = resources.getAssets();
    
                    InputStream assetInputStream = assets.open(assetPath);
    
                    try
                    {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(assetInputStream);
                    }
                    finally
                    {
                        // Closes the asset stream in finally, whether setStream succeeds or
                        // throws.
                        assetInputStream.close();
                    }
    
                    getActivityTitleForAnalytics();
                    // Records one event with the asset path and one without it.
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                }
                catch (IOException e)
                {
                    // Reset on failure so that a later, unrelated wallpaper change does not show a
                    // success toast.
                    wallpaperPending = false;
    
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}

//---------------------------------------------------------------------------
// Set the current photo as a picture.
//---------------------------------------------------------------------------

private void setAsPicture(int anIndex)
{
    // Exports the photo, gets a MediaStore URI for the copy, and offers an ACTION_ATTACH_DATA
    // chooser; if no app can handle that, it falls back to CompatHelper or to setting the
    // wallpaper directly.
    if (wallpaperEnabled)
    {
        // Get the asset for the current index position

        String assetPath = getPhotoAssetPath(anIndex);

        if (assetPath != "")
        {
            // wallpaperEnabled is true inside this branch, so the export is always named
            // "wallpaper" plus the source extension.
            Uri fileUri = exportPhoto(anIndex, wallpaperEnabled);

            Uri mediaUri = (fileUri != null) ? findOrInsertMediaUri(this, new File(fileUri.getPath())) : null;

            if (mediaUri != null)
            {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                intent.setDataAndType(mediaUri, "image/*");

                // Repeats the MIME type as a "mimeType" extra as well as in the intent's type.
                intent.putExtra("mimeType", "image/*");

                // Tell the chooser to give permission to apps it chooses so that
                // they can read and write the data.

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Write access is granted together with read access to every app picked from the
                // chooser.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                // Starts the chosen app in a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Photo", "Set picture as", assetPath);
                AnalyticsTracker.trackEvent("Photo", "Set picture as", null);

                // If an exception was thrown then there was no 'set as'
                // option, so try to set the photo as a wallpaper instead.

                try
                {
                    // Throws ActivityNotFoundException when no installed app handles
                    // ACTION_ATTACH_DATA.
                    startActivity(chooser);
                }
                catch (ActivityNotFoundException e)
                {
                    // CompatHelper may offer its own wallpaper UI; without it, the asset is
                    // streamed to WallpaperManager the same way setAsWallpaper does.
                    if (CompatHelper.hasWallpaperFallback())
                    {
                        CompatHelper.showWallpaperFallback(this);
                    }
                    else
                    {
                        try
                        {
                            if (assetPath != "")
                            {
                                try
                                {
                                    // Set before setStream so the broadcast receiver shows the
                                    // success toast.
                                    wallpaperPending = true;

                                    InputStream assetInputStream = getResources().getAssets().open(assetPath);

                                    try
                                    {
                                        WallpaperManager.getInstance(this).setStream(assetInputStream);
                                    }
                                    finally
                                    {
                                        assetInputStream.close();
                                    }

                                    getActivityTitleForAnalytics();
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", assetPath);
                                    AnalyticsTracker.trackEvent("Photo", "Set as wallpaper", null);
                                }
                                catch (IOException ioException)
                                {
                                    // Cleared on failure, and the user is told the wallpaper could
                                    // not be set.
                                    wallpaperPending = false;

                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (NullPointerException nullPointerException)
                        {
                            // No photo to set, so don't do anything
                        }
                    }
                }
            }
        }
    }
}

//---------------------------------------------------------------------------
// The next three methods are required by the ViewPager.OnPageChangeListener
//---------------------------------------------------------------------------

@Override public final void onPageScrollStateChanged(int state)
{
    // Do nothing
}

/**
 * Called repeatedly during a drag, while the current page and the one to its right can both be
 * visible.
 */
@Override public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
{
    // Update the caption visibility for both pages on screen while the
    // scroll is underway.

    setFragmentCaptions(position,     captionsShown, false);
    // On the last page position + 1 equals the count, and setFragmentCaptions ignores it.
    setFragmentCaptions(position + 1, captionsShown, false);
}

@Override public final void onPageSelected(int position)
{
    pager.activeView = null;

    // Brings the newly selected page in line with the current caption setting without animation.
    setFragmentCaptions(position,     captionsShown, false);
}

//---------------------------------------------------------------------------
// Get the activity title and type for analytics tracking.
//---------------------------------------------------------------------------

@Override
protected String getActivityTitleForAnalytics()
{
    // Used as the activity title for analytics; setToolbarTitle in onCreate uses the same string
    // resource.
    return getString(R.string.Gallery97202_activity_title);
}

@Override
protected String getActivityTypeForAnalytics()
{
    return "Photo";
}

//---------------------------------------------------------------------------
// Use the pinned variants of the detail override styles.
//---------------------------------------------------------------------------

@Override
protected int getDetailOverridesResId()
{
    // Swaps either unpinned detail style for its pinned counterpart; any other style id is
    // returned unchanged.
    int result = super.getDetailOverridesResId();

    if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    {
        result = R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    else
    if (result == R.style.DetailOverrides_UnpinnedNoImage)
    {
        result = R.style.DetailOverrides_PinnedNoImage;
    }

    return result;
}

//---------------------------------------------------------------------------
// Handle custom page color (overrides template).
//---------------------------------------------------------------------------

@Override
protected boolean getHandleCustomWindowColor()
{
    // Returning false leaves the window color to the superclass.
    return false;
}

//---------------------------------------------------------------------------
// Get the class names of the parent activities.
//---------------------------------------------------------------------------

@Override
public String[] getParentClassNamesArray()
{
    // Class names of the parent activities come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
}

//---------------------------------------------------------------------------
// Check whether this is a detail activity.
//---------------------------------------------------------------------------

@Override
protected boolean isDetailActivity()
{
    return true;
}

//---------------------------------------------------------------------------
// Check whether the parent activity in the app is reachable.
//---------------------------------------------------------------------------

@Override protected boolean isParentReachable()
{
    // parentChecker is static, so one helper is shared by every instance of this activity.
    return parentChecker.isParentReachable(this, "material");
}

//---------------------------------------------------------------------------
// Turn the custom toolbar on or off.
//---------------------------------------------------------------------------

@Override
protected boolean isToolbarEnabled()
{
    return true;
}

//---------------------------------------------------------------------------
// Handle the back button.
//---------------------------------------------------------------------------

@Override
public void onBackPressed() {
    super.onBackPressed();
}

//---------------------------------------------------------------------------
// Handle context menu item selections.
//---------------------------------------------------------------------------

@Override
public boolean onContextItemSelected(MenuItem item)
{
    boolean result;

    // The item is always applied to the page on screen at the moment of selection.
    int index = pager.getCurrentItem();

    if (index == -1)
    {
        result = super.onContextItemSelected(item);
    }
    else
    {
        // Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share;
        // group 2 is consumed without any action.
        switch (item.getGroupId())
        {
            case 1:
                if (wallpaperEnabled)
                {
                    // Wallpaper goes through the permission check, which then calls setAsWallpaper
                    // for the current page.
                    checkStoragePermission();
                }

                result = true;
                break;
            case 2:
                result = true;
                break;
            case 3:
                if (shareEnabled)
                {
                    // A null chooser means the share file could not be prepared, so nothing is
                    // launched.
                    Intent shareIntent = createShareChooser(index);

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
    }

    return result;
}

//---------------------------------------------------------------------------
// Setup the activity
//---------------------------------------------------------------------------

@Override
public void onCreate(Bundle aSavedInstanceState)
{
    // Calls super.onCreate first because it sets up the toolbar and content view that the calls
    // below depend on.
    super.onCreate(aSavedInstanceState);

    setToolbarTitle(R.string.Gallery97202_activity_title);

    // A saved state takes priority, with true when the key is missing; a fresh start uses
    // captionsAvailable.
    captionsShown = (aSavedInstanceState != null) ? aSavedInstanceState.getBoolean("CaptionState", true)
                                                  : captionsAvailable;

    // Get the photo helper
    photoHelper = PhotoHelper.getInstance(this);

    // Listens for every wallpaper change; the receiver uses wallpaperPending to show a toast only
    // for changes this activity started.
    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

    // Must stay paired with unregisterReceiver in onDestroy.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());

    // Requires the photo_main layout loaded by setContentView() to contain R.id.pager; otherwise
    // pager is null and the calls below fail.
    pager = (PhotoViewPager)findViewById(R.id.pager);

    // Converts a 16 dp gap between pages to pixels, e.g. 32 px on a screen with density 2.0.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            getResources().getDisplayMetrics()));

    // The adapter is attached before setCurrentItem below, so the requested index can be selected.
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    if (useIntentIndex)
    {
        Bundle extras = getIntent().getExtras();

        int selectedIndex = -1;

        if (extras != null)
        {
            // The caller passes the starting photo as "index_position"; -1 means none was given.
            selectedIndex = extras.getInt("index_position", -1);
        }

        if (selectedIndex != -1)
        {
            // Jumps straight to the requested page without a scroll animation.
            pager.setCurrentItem(selectedIndex, false);
        }
    }

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad loads into the same container
        // again.
        AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
}

//---------------------------------------------------------------------------
// Create context menus for the activity
//---------------------------------------------------------------------------

@Override
public void onCreateContextMenu(ContextMenu menu,
								View v,
								ContextMenu.ContextMenuInfo menuInfo)
{
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (wallpaperEnabled)
    {
        // Group id 1 is the wallpaper item that onContextItemSelected looks for.
        menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (shareEnabled)
    {
        // Group id 3 is the share item that onContextItemSelected looks for.
        menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
}

//---------------------------------------------------------------------------
// Create options menu for the activity
//---------------------------------------------------------------------------

@Override public boolean onCreateOptionsMenu(Menu menu)
{
    MenuInflater inflater = getMenuInflater();

    // Inflates first, then removes the captions and wallpaper items this activity does not offer.
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null)
    {
        if (!captionsAvailable)
        {
            menu.removeItem(R.id.captions);
        }

        if (!wallpaperEnabled)
        {
            menu.removeItem(R.id.set_as_wallpaper);
        }
    }

    if (shareEnabled)
    {
        // The share item is added in code with id R.id.share, which onOptionsItemSelected handles.
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);

        if (shareItem != null)
        {
            // Keeps share visible in the toolbar instead of moving it to the overflow menu.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }

    // The superclass may add its own items and decides whether the menu is shown.
    return super.onCreateOptionsMenu(menu);
}

//---------------------------------------------------------------------------
// Handle delayed ad loading.
//---------------------------------------------------------------------------

@Override
public void onDelayedAdLoad()
{
    super.onDelayedAdLoad();

    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

    // Uses the same container and placement as the initial load in onCreate.
    AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
}

//---------------------------------------------------------------------------
// Destroy activity
//---------------------------------------------------------------------------

@Override
public void onDestroy()
{
    super.onDestroy();

    // Pairs with registerReceiver in onCreate; without it the activity's receiver leaks.
    unregisterReceiver(wallpaperReceiver);
}

//---------------------------------------------------------------------------
// Handle options menu item selections
//---------------------------------------------------------------------------

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
        case R.id.captions:
            // The flag is shared by every page and is saved under "CaptionState" for restores.
            captionsShown = !captionsShown;

            // The current page is animated; the others change without animation in the loop below.
            int index = pager.getCurrentItem();

            // Update active fragment for the current item

            setFragmentCaptions(index, captionsShown, true);

            // Update cached fragments for all other items

            for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                Fragment cachedFragment = null;

                // An entry can be missing or already cleared by destroyItem or garbage collection;
                // such pages get the new setting from captionsShown when they are rebuilt.
                WeakReference<Fragment> weakRef = pagerAdapter.fragmentCache.get(i);

                if (weakRef != null) {
                    cachedFragment = weakRef.get();
                }

                PhotoViewerFragment pageFragment = (PhotoViewerFragment) cachedFragment;

                // Skips the current page because it was already updated with animation above.
                if ((i != index) && (pageFragment != null)) {
                    pageFragment.setCaptionVisible(captionsShown, false);
                }
            }

            result = true;
            break;
        case R.id.set_as_wallpaper:
            // The item is removed from the menu when wallpaper is disabled, and setAsWallpaper
            // checks wallpaperEnabled again.
            checkStoragePermission();

            result = true;
            break;
        case R.id.share:
            // Builds the chooser for the page on screen; a null result means the share could not
            // be prepared.
            Intent shareChooser = createShareChooser(pager.getCurrentItem());
            if (shareChooser != null) {
                startActivity(shareChooser);
            }

            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
    }

    return result;
}

//---------------------------------------------------------------------------
// Pause activity
//---------------------------------------------------------------------------

@Override
public void onPause()
{
    super.onPause();
}

//---------------------------------------------------------------------------
// Handle permission request results.
//---------------------------------------------------------------------------

@Override
public void onRequestPermissionsResult(int aRequestCode, String [] somePermissions, int [] someGrantResults)
{
    // Code 2 is the one used by checkStoragePermission; any other code goes to the superclass.
    if (aRequestCode == 2)
    {
        // Results arrive empty when the request is interrupted, so the length check comes before
        // the index.
        if ((someGrantResults.length > 0) && (someGrantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            // Uses the page on screen when the result arrives, which may differ from the one shown
            // when the request started.
            setAsWallpaper(pager.getCurrentItem());
        }
    }
    else
    {
        super.onRequestPermissionsResult(aRequestCode, somePermissions, someGrantResults);
    }
}

//---------------------------------------------------------------------------
// Restore activity state information
//---------------------------------------------------------------------------

@Override
protected void onRestoreInstanceState(Bundle savedState)
{
    if (savedState != null)
    {
        // Restores the flag before super, defaulting to true when the key is absent, the same as
        // in onCreate.
        captionsShown = savedState.getBoolean("CaptionState", true);
    }

    super.onRestoreInstanceState(savedState);
}

//---------------------------------------------------------------------------
// Resume activity
//---------------------------------------------------------------------------

@Override
public void onResume()
{
    super.onResume();
}

//---------------------------------------------------------------------------
// Save activity state information
//---------------------------------------------------------------------------

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);

    if (outState != null)
    {
        // Written under the same "CaptionState" key that onCreate and onRestoreInstanceState read.
        outState.putBoolean("CaptionState", captionsShown);
    }
}

//---------------------------------------------------------------------------
// Start activity
//---------------------------------------------------------------------------

@Override
public void onStart()
{
    super.onStart();
}

//---------------------------------------------------------------------------
// Stop activity
//---------------------------------------------------------------------------

@Override
public void onStop()
{
    super.onStop();
}

//---------------------------------------------------------------------------
// Set the activity's content view
//---------------------------------------------------------------------------

@Override
protected void setContentView()
{
    // This layout must contain R.id.pager and R.id.contentAdLayout, which onCreate and the ad
    // loading look up.
    setContentView(R.layout.photo_main);
}

}
