package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network connection is up, and whether it is Wi-Fi. The services that need it
 * hand it the application context when they are created (init).
 */
public final class NetworkChecker {

    private static volatile Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
