/*
 * Screens are opened by handing the intent unchanged to the calling activity's startActivity.
 */
package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen of this app.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
