package net.mivorio.dev24266.app205691;

import android.widget.Toast;

/**
 * Closes the progress dialog of a track info request that had no track, and says so.
 */
public class ErrorRunnable implements Runnable {

    private final Audio34727 activity;

    public ErrorRunnable(Audio34727 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
