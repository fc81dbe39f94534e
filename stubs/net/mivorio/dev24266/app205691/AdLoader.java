/*
 * Stand-in for the ad service that the app's screens call. No ad SDK is part of this build, so
 * it shows nothing: the ad container is left gone.
 */
package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
