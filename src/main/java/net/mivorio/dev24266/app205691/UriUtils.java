package net.mivorio.dev24266.app205691;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Helpers for the links that the web screens hand to other apps: their display form, the dial
 * URI, the rewrite before launching, and the target of the open-externally mode.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** The link as a reader sees it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a display string: no http(s):// or www. in front and no trailing slash. */
    public static String formatForDisplay(String text) {
        String shown = text.replaceFirst("^(?i)https?://", "").replaceFirst("^(?i)www\\.", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** The tel: URI for the dialer, with the number only: {@code tel://123} becomes {@code tel:123}. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The URI handed to another app under the request code of its link kind (5432 tel, sms and
     * market, 5418 mailto and geo, 5383 vnd.youtube). The link itself is kept: only the scheme is
     * normalised to lower case, so the result keeps its scheme for the about:blank replay, and
     * rewriting it again changes nothing.
     */
    public static Uri rewrite(Uri uri, int requestCode) {
        return uri.normalizeScheme();
    }

    /** True for the app's own pages (bundled files, about:, data: and javascript: URLs), which stay in the WebView. */
    public static boolean isInternalUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /**
     * The URI to open in another app: an intent: URL gives its browser fallback URL, or else its
     * data; any other URI is itself.
     */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        return intent.getData() != null ? intent.getData() : uri;
    }
}
