package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.content.Context;
import java.util.Arrays;

/**
 * Identifies a screen by its place in the home screen's list ({@code R.array.home_classes}).
 */
public final class ActivityIdResolver {

    private ActivityIdResolver() {
    }

    /** The screen's id, or -1 when the home screen does not list it. */
    public static int resolve(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.home_classes))
                .indexOf(activity.getClass().getName());
    }

    /** The title of the screen with that id ({@code <Class>_activity_title}), or the app's name. */
    public static String resolve(Context context, int activityId) {
        String[] classes = context.getResources().getStringArray(R.array.home_classes);
        if (activityId >= 0 && activityId < classes.length) {
            String simpleName = classes[activityId].substring(classes[activityId].lastIndexOf('.') + 1);
            int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
