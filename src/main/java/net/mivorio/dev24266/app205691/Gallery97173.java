/*
 * Shows a swipeable pager of bundled asset photos. Each page is a PhotoViewerFragment built from
 * three parallel string-array resources: file names, titles and captions. The options and context
 * menus drive three actions. The caption toggle updates every live page. Share copies the current
 * asset into app-private storage and sends it through a FileProvider URI. Set-as-wallpaper first
 * passes a storage permission check, then either exports the asset to the public Pictures folder
 * and offers an attach-data chooser, or streams the asset straight into WallpaperManager. The
 * caption state is shared by the adapter, the page callbacks and the menus, and it survives
 * recreation through the saved-instance Bundle. A receiver registered in onCreate and unregistered
 * in onDestroy reports a wallpaper change only while a write from this activity is pending.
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

public class Gallery97173
        extends MivorioActivity
        implements ViewPager.OnPageChangeListener
{
    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code go to the superclass.
     */
    private final static int FILE_SAVE_PERMISSION_REQUEST_ID = 2;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // When requested, this adapter returns a PhotoViewerFragment,
    // representing an object in the collection.
    PhotoPagerAdapter pagerAdapter;

    // The ViewPager that will host the section contents.
    PhotoViewPager pager;

    int pendingIndex = -1;

    /**
     * Set by checkStoragePermission before the rationale dialog opens, because the dialog's click
     * listener runs later and reads the code from here.
     */
    private int permissionRequestCode;

    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra
     * instead of page 0.
     */
    private boolean openAtIntentIndex = false;
    /**
     * Gates the wallpaper menu items and both wallpaper methods; setAsWallpaper and setAsPicture
     * do nothing while it is false.
     */
    private boolean canSetPicture = false;
    /**
     * Gates the share menu items and both share builders; while false, createShareChooser returns
     * null and the menu handlers start nothing.
     */
    private boolean canShare = false;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle from the inflated menu.
     */
    private boolean captionsAllowed = false;

    // The wallpaper setting broadcast receiver
    final class WallpaperSetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Wallpaper-changed broadcasts also come from other apps, so the success toast appears
            // only while this activity has a write of its own pending, and it appears once per
            // write because the flag is cleared here.
            if (wallpaperChangePending)
            {
                Toast.makeText(
                        context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that is not registered.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before WallpaperManager.setStream and reset to false on IOException, so a
     * failed write shows the error toast and never a later success toast.
     */
    private boolean wallpaperChangePending = false;

    /**
     * Field initializers run in declaration order, so this copies captionsAllowed's initial false;
     * onCreate then replaces it with the saved state or with captionsAllowed.
     */
    private boolean captionsShown = captionsAllowed;

    /**
     * Obtained in onCreate before the adapter is created, and handed to every fragment that
     * getItem builds.
     */
    private PhotoHelper photoHelper = null;

    // Adapter for the paged content, returning fragments of each photo
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps a page position to the fragment last instantiated there. Entries are cleared but
         * never removed, so a lookup can return a reference whose get() is null; the caption
         * toggle loop checks for that.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
            fragmentRefs = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Builds the page for a position from the three parallel arrays, putting the asset
            // directory in front of the file name; for example, position 2 with files[2] = "a.jpg"
            // gives "Gallery97173/gallery_52/a.jpg". Without resources or arrays it returns null.
            Resources res = getResources();
            PhotoViewerFragment fragment = null;
            if (res != null)
            {
                String[] files = res.getStringArray(R.array.Gallery97173_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery97173_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery97173_photo_captions);
                if ((files != null) && (titles != null) && (captions != null))
                {
                    // The titles and captions arrays must be at least as long as the files array,
                    // since getCount uses the files length.
                    fragment = PhotoViewerFragment.newInstance("Gallery97173/gallery_52/" + files[position], titles[position], captions[position], captionsShown, photoHelper);
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass returns the fragment the FragmentManager already holds for this
            // position, or calls getItem to make one. refreshFragment also calls this method only
            // to fetch the current fragment.
            final Object item = super.instantiateItem(container, position);
            if (item != null)
            {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                // Any older reference for the same position is cleared before it is replaced, so
                // the map holds at most one live reference per page.
                final WeakReference<Fragment> old = fragmentRefs.get(position);
                if (old != null)
                {
                    old.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // The weak reference is cleared but its key stays, so later toggles see an empty
            // reference and skip this page until it is instantiated again.
            final WeakReference<Fragment> old = fragmentRefs.get(position);
            if (old != null)
            {
                old.clear();
            }
        }

        @Override
        public int getCount()
        {
            Resources res = getResources();
            // The array is read again on every call; an empty files array means zero pages.
            String[] photos = res.getStringArray(R.array.Gallery97173_photo_files);
            return photos.length;
        }
    }

    /**
     * Fetches the page's fragment through instantiateItem and applies the caption visibility to
     * it. Positions outside 0..count-1 are ignored, which lets onPageScrolled pass position + 1
     * while on the last page.
     */
    private void refreshFragment(int position, boolean visible, boolean animate)
    {
        if ((position >= 0) && (position < pagerAdapter.getCount()))
        {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null)
            {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed to the shared helper unchanged.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery97173_activity_title);

        // A recreated activity restores the saved toggle, defaulting to true if the key is
        // missing; a fresh start uses captionsAllowed. The key matches onSaveInstanceState and
        // onRestoreInstanceState.
        captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;

        photoHelper = PhotoHelper.getInstance(this);

        // Register wallpaper change listener
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        // Set up the ViewPager with the pager adapter.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The 16 dp gap between pages is converted to pixels for the current screen; at density
        // 2.0 it becomes 32 px, and the cast truncates any fraction.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The activity itself receives the page callbacks, so swiped-in pages pick up the current
        // caption state.
        pager.setOnPageChangeListener(this);
        if (openAtIntentIndex)
        {
            Bundle extras = getIntent().getExtras();
            // The pendingIndex field is left at -1 here. An index of -1 means the extra was
            // absent.
            int startIndex = (extras != null) ? extras.getInt("index_position", -1) : -1;
            // Only a real index moves the pager, and it moves without animation; a missing extra,
            // or no extras at all, leaves it on page 0.
            if (startIndex != -1)
            {
                pager.setCurrentItem(startIndex, false);
            }
        }

        // The same banner load runs again in onDelayedAdLoad.
        LinearLayout bannerHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerHolder, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregister wallpaper change listener
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the wallpaper storage request is handled here; every other request code is passed
        // on.
        if (requestCode != FILE_SAVE_PERMISSION_REQUEST_ID)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            // An empty result array, as after a cancelled request, or a denial does nothing. On a
            // grant, the wallpaper is set from the page that is current now, which may differ from
            // the page shown when the request was made.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsWallpaper(pager.getCurrentItem());
            }
        }
    }

    /**
     * If the permission is already granted, the wallpaper is set at once. Otherwise a rationale
     * dialog is shown first when the system asks for one, and the permission is requested directly
     * when it does not. Either way the answer arrives later in onRequestPermissionsResult.
     */
    private void checkStoragePermission()
    {
        permissionRequestCode = FILE_SAVE_PERMISSION_REQUEST_ID;

        // Check if permission has already been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // One listener serves both dialog buttons, so only the OK button
                                // leads to a request; Cancel just closes the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // Request the permission
                                    ActivityCompat.requestPermissions(
                                            Gallery97173.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode
                                    );
                                }
                            }
                        });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        FILE_SAVE_PERMISSION_REQUEST_ID
                );
            }
        }
        else
        {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The same listener is attached to OK and Cancel, and the caller tells them apart by the
     * button value.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, view, info);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Each item's group id carries the meaning, 1 for wallpaper and 3 for share, and
        // onContextItemSelected switches on it; the item ids are all 0.
        if (canSetPicture)
        {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare)
        {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Items the activity does not support are removed from the inflated menu rather than
        // hidden, so they never appear.
        if (menu != null)
        {
            if (!captionsAllowed)
            {
                menu.removeItem(R.id.captions);
            }
            if (!canSetPicture)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare)
        {
            // The share item is added in code under R.id.share, so onOptionsItemSelected handles
            // it like the inflated items.
            MenuItem menuItem = menu.add(0, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        switch (id)
        {
            case R.id.share:
                // The chooser is null when sharing is off or the asset copy failed; the item is
                // consumed either way.
                Intent intent = createShareChooser(pager.getCurrentItem());
                if (intent != null)
                {
                    startActivity(intent);
                }
                return true;
            case R.id.set_as_wallpaper:
                // This goes through the permission check because the export path writes to
                // external storage.
                checkStoragePermission();
                return true;
            case R.id.captions:
                // Toggle shown state
                captionsShown = !captionsShown;
                // Only the visible page animates its caption change.
                refreshFragment(pager.getCurrentItem(), captionsShown, true);

                // Refresh all fragments after captions have been redrawn with new shown state
                final int len = pagerAdapter.getCount();
                final int currentPage = pager.getCurrentItem();
                PhotoViewerFragment fragment;
                for (int idx = 0; idx < len; idx++)
                {
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(idx);
                    fragment = (ref != null) ? (PhotoViewerFragment) ref.get() : null;
                    if ((idx != currentPage) && (fragment != null))
                    {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Copies the asset into app-private storage under a name made of the current millisecond count
     * plus the source extension, so the copy "….png" at count 1234 becomes "1234.png". It then
     * returns an ACTION_SEND intent that carries a FileProvider URI and a read grant.
     */
    private Intent createShareIntent(int position)
    {
        Intent result = null;
        if (canShare)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String source = getPhotoAssetPath(position);
            if (source != "")
            {
                String ext = source.substring(source.lastIndexOf("."));
                String localName = System.currentTimeMillis() + ext;
                File file = new File(getFilesDir(), localName);
                InputStream in = null;
                FileOutputStream out = null;
                final int BUFFSIZE = 1024;
                byte buffer[];
                int len;

                try
                {
                    in = getAssets().open(source);
                    buffer = new byte[BUFFSIZE];
                    out = new FileOutputStream(file);
                    // Copies in 1 KB chunks until read reports no more bytes.
                    while ((len = in.read(buffer, 0, BUFFSIZE)) > 0)
                    {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();

                    Context ctx = getApplicationContext();
                    // The FileProvider authority is built as the package name followed by
                    // ".provider", and the receiving app is granted read access to the URI.
                    Uri fileUri = FileProviderWrapper.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    // result is set only after the copy and URI lookup succeed; any exception
                    // before this point leaves it null, so the caller gets no intent.
                    result = shareIntent;
                }
                catch (Exception e)
                {
                }
                finally
                {
                    // Runs on both success and failure, so a copy that throws midway still hands
                    // both streams to closeQuietly.
                    PhotoHelper.closeQuietly(out);
                    PhotoHelper.closeQuietly(in);
                }
            }
        }

        return result;
    }

    private Intent createShareChooser(int position)
    {
        Intent result = null;
        if (canShare)
        {
            Intent sharingIntent = createShareIntent(position);
            if (sharingIntent != null)
            {
                // Wraps the send intent in a system chooser titled with the share_using string.
                result = Intent.createChooser(sharingIntent, getString(R.string.share_using));
            }
        }

        return result;
    }

    /**
     * Returns "" for a position outside the files array or for an empty entry; for example,
     * position 5 with three files gives "". Callers test for this before they open an asset.
     */
    private String getPhotoAssetPath(int position)
    {
        String result = "";
        Resources res = getResources();
        String[] photos = res.getStringArray(R.array.Gallery97173_photo_files);
        if ((position >= 0) && (position < photos.length) && !"".equals(photos[position]))
        {
            result = "Gallery97173/gallery_52/" + photos[position];
        }
        return result;
    }

    private void setAsWallpaper(int position)
    {
        if (canSetPicture)
        {
            // Use the "set as" chooser where available, else set the wallpaper directly
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || CompatHelper.isSetAsSupported())
            {
                setAsPicture(position);
            }
            else
            {
                String source = getPhotoAssetPath(position);
                if (source != "")
                {
                    try
                    {
                        // Raised before the write so the receiver can recognise the broadcast that
                        // the write triggers.
                        wallpaperChangePending = true;
                        InputStream in = getResources().getAssets().open(source);
                        WallpaperManager wpManager = WallpaperManager.getInstance(this);
                        try
                        {
                            wpManager.setStream(in);
                        }
                        finally
                        {
                            // The asset stream is closed even when setStream throws; the
                            // IOException then reaches the outer catch.
                            in.close();
                        }
                        // Two events are sent, one with the asset path and one without it.
                        String activityType = getActivityTypeForAnalytics();
                        AnalyticsTracker.trackEvent(activityType, "Set as wallpaper", source);
                        AnalyticsTracker.trackEvent(activityType, "Set as wallpaper", null);
                    }
                    catch (IOException e)
                    {
                        wallpaperChangePending = false;
                        Toast.makeText(
                                this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the asset to the public Pictures folder, resolves its MediaStore content URI and
     * offers an ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle
     * the intent, it falls back to CompatHelper or to writing the wallpaper directly.
     */
    private void setAsPicture(int position)
    {
        if (canSetPicture)
        {
            String source = getPhotoAssetPath(position);
            if (source != "")
            {
                // canSetPicture is true inside this branch, so the export is named "wallpaper"
                // plus a number where needed to keep the name unique.
                Uri fileUri = exportPhoto(position, canSetPicture);

                // Scan file and return media URI
                Uri mediaUri = (fileUri != null) ? findOrInsertMediaUri(this, new File(fileUri.getPath())) : null;
                if (mediaUri != null)
                {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // The new-task flag is added to the chooser intent, not to the inner attach
                    // intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", source);
                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set picture as", null);
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // Let the compat helper deal with it where it can,
                        // else set the wallpaper directly.
                        if (CompatHelper.hasWallpaperFallback())
                        {
                            CompatHelper.showWallpaperFallback(this);
                        }
                        else
                        {
                            try
                            {
                                try
                                {
                                    // Same direct-write sequence as in setAsWallpaper, with the
                                    // pending flag raised before the write and reset if it fails.
                                    wallpaperChangePending = true;
                                    InputStream in = getResources().getAssets().open(source);
                                    WallpaperManager wpManager = WallpaperManager.getInstance(this);
                                    try
                                    {
                                        wpManager.setStream(in);
                                    }
                                    finally
                                    {
                                        in.close();
                                    }
                                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", source);
                                    AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", null);
                                }
                                catch (IOException ioe)
                                {
                                    wallpaperChangePending = false;
                                    Toast.makeText(
                                            this,
                                            R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (NullPointerException npe)
                            {
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhoto(int position, boolean forWallpaper)
    {
        Uri result = null;
        String source = getPhotoAssetPath(position);
        if (source != "")
        {
            Uri assetUri = Uri.parse(source);
            String localName;
            String ext;
            if (assetUri != null)
            {
                // Set the asset extension from source file
                localName = assetUri.getLastPathSegment();
                ext = localName.substring(localName.lastIndexOf("."));
                // For wallpaper exports the base name is always "wallpaper" and only the extension
                // comes from the asset.
                if (forWallpaper)
                {
                    if ((localName == null) || ("".equals(localName)))
                    {
                        ext = ".jpg";
                    }
                    else
                    {
                        ext = localName.substring(localName.lastIndexOf("."));
                    }
                    localName = "wallpaper";
                }
                else
                {
                    if ((localName == null) || ("".equals(localName)))
                    {
                        localName = "image";
                        ext = ".jpg";
                    }
                }

                // Find pictures path
                final File dir;
                // FROYO and later use the public Pictures directory API; older releases build the
                // same location from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Himpunan Doa Amalan");
                }
                else
                {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Himpunan Doa Amalan");
                }
                if (!dir.exists())
                {
                    // mkdirs also creates any missing parent folders.
                    dir.mkdirs();
                }

                // Get a unique file URL to avoid overwriting existing downloads
                String fileURL = dir.getAbsolutePath();
                if (fileURL != null)
                {
                    // The directory path is combined with the base name and extension, adding a
                    // number when the plain name is taken.
                    fileURL = buildUniqueFileUrl(fileURL, localName, ext);
                }

                // Return file URI
                result = (fileURL != null) ? Uri.parse(fileURL) : null;

                if (result != null)
                {
                    // Copy the asset to file
                    File file = new File(result.getPath());
                    try
                    {
                        // openFd works only on assets stored uncompressed in the package; for any
                        // other asset it throws, and the catch below reports the failure.
                        copyAssetToFile(getResources().getAssets().openFd(source), file);
                        // The media scanner is told about the new file so gallery apps can find
                        // it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // A null result makes setAsPicture stop before the MediaStore lookup.
                        result = null;
                        Toast.makeText(
                                this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Streams the asset into the destination through 8 KB buffered copies. Any IOException from
     * the copy or from closing is printed and rethrown, and the input is closed before the output.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            final int BUFFSIZE = 8192;
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            byte[] buffer = new byte[BUFFSIZE];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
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

    private static String buildUniqueFileUrl(String suggestedFileDir, String baseName, String ext)
    {
        int i;
        String name = baseName + ext;
        File file = new File(suggestedFileDir, name);
        for (i = 1; file.exists(); i++)
        {
            name = baseName + i + ext;
            file = new File(suggestedFileDir, name);
        }
        return "file://" + suggestedFileDir + File.separator + name;
    }

    /**
     * Finds the MediaStore images row whose DATA column equals the file's absolute path and
     * returns its content URI. If there is no row and the file exists, it inserts one. Otherwise
     * it returns null. The cursor is closed on every path that opens one.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile)
    {
        Uri result = null;
        final String path = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {path}, null);
        if ((cursor != null) && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The row id is appended to the images URI, so id 42 gives that URI followed by "/42".
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (imageFile.exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null)
        {
            cursor.close();
        }

        return result;
    }

    // When a page is selected, refresh its captions.
    @Override
    public void onPageSelected(int position)
    {
        // Resets the pager's activeView before the newly selected page gets its caption state.
        pager.activeView = null;
        refreshFragment(position, captionsShown, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a drag, both the page at position and the one to its right can be on screen, so
        // both get the current caption state without animation.
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected int getDetailOverridesResId()
    {
        // Unpinned style variants are swapped for their pinned equivalents; any other style id is
        // returned unchanged.
        int resId = super.getDetailOverridesResId();
        // Detail view uses the pinned variant of an unpinned style
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
        {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Used as the category of every analytics event in this activity.
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery97173_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        // Position -1 is passed to the superclass; any other position is dispatched on the group
        // ids set in onCreateContextMenu.
        int position = pager.getCurrentItem();
        if (position == -1)
        {
            result = super.onContextItemSelected(item);
        }
        else
        {
            switch (item.getGroupId())
            {
                // Group 1 starts the wallpaper flow through the permission check and is consumed
                // even when wallpaper setting is off.
                case 1:
                    if (canSetPicture)
                    {
                        checkStoragePermission();
                    }
                    result = true;
                    break;
                // Group 2 is consumed without any action.
                case 2:
                    result = true;
                    break;
                // Group 3 shares the current page and is consumed even when sharing is off or
                // building the chooser fails.
                case 3:
                    if (canShare)
                    {
                        // Create and show a share intent filter dialog
                        Intent intent = createShareChooser(position);
                        if (intent != null)
                        {
                            startActivity(intent);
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

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate into the same container.
        LinearLayout bannerHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerHolder, AdConfig.AdPlacement.CONTENT);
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Saved under the same key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Runs after onStart and writes the same saved value over the one onCreate set, with
            // true as the default; this happens before the superclass restores its own state.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        // This layout must hold a PhotoViewPager with id pager and a LinearLayout with id
        // contentAdLayout, because onCreate casts both views to those types.
        setContentView(R.layout.photo_main);
    }
}
