/*
 * Hosts a single WebView screen that loads either a bundled asset page named by an intent extra, a
 * restored saved state, or a URL from string resources, and animates a refresh menu item while
 * pages load. PageNavigationClient decides for each navigation whether the WebView loads a URL
 * itself or hands it to another app through an intent. It records the last handled URL so that an
 * about:blank load can be redirected back to it. WebChromeHandler answers page geolocation
 * prompts, parking the WebView callback and origin in activity fields until
 * onRequestPermissionsResult completes them. The activity lifecycle pauses and resumes the WebView
 * and cookie syncing, and currentUrl, isLoading and isResumed are shared between the activity and
 * both client classes.
 */
package net.mivorio.dev24266.app205691;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website791332 extends MivorioActivity {

    private int pendingStyle = -1;
    /**
     * -1 marks the value as unresolved, so onCreate resolves it only on the first pass.
     */
    int adStyle = -1;
    /**
     * Both location permissions are requested together with request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds the WebView's geolocation callback and origin between the prompt and the permission
     * result; the result handler answers only when both are non-null, and nulls them afterwards.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * When true, sms and smsto links skip their dedicated branch, and any URL that is not internal
     * is opened outside the WebView instead of loaded in it.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still start the refresh animation.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * WebChromeHandler; while false, every site prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so every instance shares one helper for the isParentReachable check.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods, so a name the platform WebView
                // lacks ends in NoSuchMethodException and is skipped instead of crashing. The null
                // check covers the period after onRenderProcessGone has dropped the view.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website791332_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than being fixed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Package-private and set to null by onRenderProcessGone, which is why the key, menu,
     * save-state and reflection paths all check it for null.
     */
    WebView webView;
    /**
     * Last non-blank URL whose load started; refresh and the retry dialog reload it, and
     * showRetryDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; showRetryDialog uses it so no dialog is shown while
     * the activity is not in the foreground.
     */
    private boolean isResumed;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Remains null until onCreateOptionsMenu runs, so both animation paths check it before use.
     */
    MenuItem refreshItem;

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the item's action view is what shows the loading indicator; onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (-1 == adStyle) {
            adStyle = ActivityIdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website791332_activity_title);

        // The sync manager instance must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // The mixed-content and third-party cookie APIs exist only from Lollipop on. Compatibility
        // mode lets some non-HTTPS subresources load inside HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom stays available while setDisplayZoomControls(false) hides the on-screen zoom
        // buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to another app as ACTION_VIEW with the URL and MIME type. If no
                // activity accepts that pair, the bare URL is passed to UrlLauncher.openUrl
                // instead.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    UrlLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String sourcePageString = "";
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            sourcePageString = callingIntent.getStringExtra("net.mivorio.dev24266.app205691.NAVIGATION_PAGE");
        }
        if (sourcePageString != null && !sourcePageString.equals("")) {
            String sourcePage = "file:///android_asset/Website791332" + sourcePageString;
            webView.loadUrl(sourcePage);
        } else {
            // Saved state is restored only when no extra page was passed, so an extra page
            // overrides the restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String sourceUrl = getString(R.string.Website791332_webview_content);
                webView.loadUrl(sourceUrl);
            }
        }

        // The same content ad container is filled again by onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page load started before the menu existed, onPageStarted had no item to animate, so
        // the animation is started here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // The stored URL is preferred over reload() because after a load error the WebView
                // shows about:blank, and reload() would only reload that blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            // The refresh item is consumed even when the WebView is null.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the code WebChromeHandler uses for its location permission requests.
            case 1: {

                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allow = false;
                    // Access is allowed only if the result array is non-empty and every entry is
                    // granted. For example, [GRANTED, DENIED] gives false, and an empty array from
                    // an interrupted request also denies.
                    if (grantResults.length > 0) {
                        allow = true;
                        for (int permissionResult : grantResults) {
                            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                                break;
                            }
                        }
                    }
                    // The third argument, false, tells the WebView not to remember the decision,
                    // so the site is asked again on its next request.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    // A handled geolocation result returns without calling super; any other code,
                    // or a code-1 result with nothing pending, falls through to super.
                    return;
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's back/forward history in the bundle that onCreate restores when
            // no extra page is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final class PageNavigationClient extends WebViewClient {
        /**
         * The last URL this client handled or let load; it starts empty and drives the about:blank
         * redirect in handleUrlLoading.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload from API N converts the request to a Uri and shares
            // handleUrlLoading with the string overload.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked by returning true, and that same value is recorded as
            // lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * Returns false to let the WebView load the URL and true when the URL was handled
         * elsewhere or blocked. The checks run in order: deep links, tel, sms/smsto, mailto, geo,
         * market, vnd.youtube, the openExternally policy, the webkit asset URL, then about:blank
         * and everything else.
         */
        private boolean handleUrlLoading(WebView view, Uri url) {
            String scheme = url.getScheme();
            String originalUrl = url.toString();

            // A deep link is always consumed here; if UrlLauncher cannot open it, only a toast
            // results, and lastUrl still records it.
            if (UrlLauncher.isDeepLink(url)) {
                if (!UrlLauncher.openUri(Website791332.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call. A false return here, when no dialer exists, lets the WebView try to load
                // the tel URL itself.
                return launchIntentWithFallback(Intent.ACTION_DIAL, UriUtils.rewrite(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // launchUriIntent builds its intent through UrlLauncher using the scheme, unlike
                // the fixed-action branches below.
                return launchUriIntent(UriUtils.rewrite(url, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                return launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(url, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                return launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(url, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                return launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(url, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                return launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(url, 5383), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                // finalUrl and urlString are declared outside the try so the catch can tell how
                // far processing got before the failure.
                Uri finalUrl = null;
                String urlString = null;
                try {
                    // Internal URLs keep loading inside the WebView even in external mode; all
                    // other URLs are resolved and handed to UrlLauncher.
                    if (UriUtils.isInternalUrl(url)) {
                        lastUrl = originalUrl;
                        return false;
                    } else {
                        finalUrl = UriUtils.resolve(url);
                        urlString = finalUrl.toString();
                        try {
                            UrlLauncher.openUrl(view.getContext(), urlString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = urlString;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isInternalUrl(url)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                    } else if (finalUrl != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUrl)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                        lastUrl = originalUrl;
                        return true;
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(originalUrl)) {
                return false;
            } else {
                // A blank page is never shown; lastUrl is replayed instead. If its scheme is one
                // of the listed externally handled schemes, it runs through handleUrlLoading
                // again; otherwise it loads in the WebView. For example, lastUrl tel:123 followed
                // by about:blank opens the dialer again.
                if ("about:blank".equalsIgnoreCase(originalUrl)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean lastSchemeIsExternal = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        lastSchemeIsExternal = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (lastSchemeIsExternal) {
                        handleUrlLoading(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Ordinary URLs load in the WebView and become the new lastUrl.
                lastUrl = originalUrl;
                return false;
            }
            // Only reached after the internal-URL case in the openExternally catch, which blocks
            // the load after showing its toast.
            lastUrl = originalUrl;
            return true;
        }

        /**
         * lastUrl is recorded before the attempt, so a later about:blank replays this URI even if
         * no app was found. Any exception becomes a toast and a false return.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = UrlLauncher.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Passing 0 as fallbackTextId suppresses the toast when no activity can handle the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackTextId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackTextId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackTextId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // On newer platforms this overload also fires for subresource failures; the currentUrl
            // comparison in showRetryDialog limits the reaction to the main page.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String message, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Acts only when the failing URL is the page recorded by onPageStarted. Loading
            // about:blank replaces the error page, and because onPageStarted skips about:blank,
            // currentUrl still holds the failed URL for Retry.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // The dialog is skipped while the activity is paused or finishing, so it is never
                // attached to a window that is not in the foreground.
                if (isResumed && !isFinishing()) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(Website791332.this);
                    errorDialog
                            .setTitle("No Internet connection")
                            .setMessage("Please check your connection and try again.")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // currentUrl is read at click time, so Retry uses
                                            // whatever page started most recently.
                                            if (currentUrl != null) {
                                                view.loadUrl(currentUrl);
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead view is destroyed and dropped. Returning true reports the crash as handled
            // so the app process is not killed, and later code relies on its null checks for
            // webView.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages do not overwrite currentUrl, so refresh and retry keep the real page
            // address.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // isLoading is set here so a menu created later in the load still starts the
            // animation.
            isLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page finishes stops back presses from stepping onto
            // it or onto the pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

    }


    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is doubled from the estimated size, so an estimate of 5 MB is granted 10
            // MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Grants the prompt at once if both permissions are already held and denies it if
         * geolocation is disabled. Otherwise it stores the callback and either shows a rationale
         * dialog or requests the permissions directly, with the answer arriving in
         * onRequestPermissionsResult under code 1.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {

                // Both fine and coarse location must be granted for immediate access; holding only
                // one leads to a new request.
                if (ContextCompat.checkSelfPermission(Website791332.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website791332.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                        ) {
                    // previously granted, allow location access
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, so onRequestPermissionsResult and the
                    // dialog listeners can answer the same prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website791332.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website791332.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            ) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String locationRationale = getString(R.string.location_permission_request);

                        // The positive button goes on to the system permission request, and the
                        // negative button denies the site through the stored callback.
                        final DialogInterface.OnClickListener onDialogClick =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Prompt for location permission
                                                ActivityCompat.requestPermissions(Website791332.this, locationPermissions,
                                                        1);

                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                        }
                                    }
                                };

                        // Dismissing the rationale dialog with back or an outside tap also denies,
                        // so the page is not left waiting for an answer.
                        final DialogInterface.OnCancelListener onCancelDialog =
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                };

                        new AlertDialog.Builder(Website791332.this)
                                .setMessage(locationRationale)
                                .setPositiveButton(android.R.string.ok, onDialogClick)
                                .setNegativeButton(android.R.string.cancel, onDialogClick)
                                .setOnCancelListener(onCancelDialog)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website791332.this, locationPermissions,
                                1);
                    }
                }
            } else {
                // Geolocation is disabled for this screen, so the site is denied without the
                // decision being retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
