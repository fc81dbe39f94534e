package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** Gives the status bar the theme's dark primary colour. */
    public static void applyTheme(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getAccentColor(activity, R.attr.colorPrimaryDark));
        }
    }

    /** The resource id that a theme attribute points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour a theme attribute holds, such as colorPrimary. */
    public static int getAccentColor(Context context, int attr) {
        return getColor(context, attr, 0xff000000);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
