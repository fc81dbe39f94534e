/*
 * Stand-in for the analytics service that the app reports events to. It only logs each event.
 */
package net.mivorio.dev24266.app205691;

import android.util.Log;

public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
