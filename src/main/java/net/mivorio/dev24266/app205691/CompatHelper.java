package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/**
 * Platform checks for the "set picture as" / wallpaper flow. Before API 5 (Eclair) there is no
 * WallpaperManager, so the wallpaper cannot be written from a stream there: the ACTION_ATTACH_DATA
 * chooser is preferred, and when nothing handles it the system wallpaper picker is opened.
 */
public final class CompatHelper {

    private CompatHelper() {
    }

    /** True below API 5 (Eclair), where the "set picture as" chooser is used (no WallpaperManager). */
    public static boolean isSetAsSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    /**
     * True when, with no app taking the "set picture as" chooser, {@link #showWallpaperFallback}
     * is used instead of writing the wallpaper directly (no WallpaperManager).
     */
    public static boolean hasWallpaperFallback() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    /** Opens the system wallpaper picker; the photo was copied to the pictures folder before. */
    public static void showWallpaperFallback(Activity activity) {
        try {
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                    activity.getString(R.string.set_as_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }
}
