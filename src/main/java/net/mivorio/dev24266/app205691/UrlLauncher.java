package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: ordinary URLs in the app that takes them, and the app's own {@code mivorio:} links
 * (such as {@code mivorio://About74189}) on the screen that they name.
 */
public final class UrlLauncher {

    static final String DEEP_LINK_SCHEME = "mivorio";

    private UrlLauncher() {
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isDeepLink(Uri uri) {
        return uri != null && DEEP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The intent that hands the URI to the apps of its scheme: sms and smsto go to a messaging app
     * (ACTION_SENDTO), any other scheme is viewed (ACTION_VIEW).
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the screen that a deep link names; false when there is none. */
    public static boolean openUri(Activity activity, Uri uri) {
        String screen = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
        try {
            Class<?> cls = Class.forName(activity.getPackageName() + "." + screen);
            activity.startActivity(new Intent(activity, cls).setData(uri));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
