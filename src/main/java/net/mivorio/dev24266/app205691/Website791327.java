/*
 * Shows one web page inside an activity built around a WebView: onCreate configures JavaScript,
 * storage, cookies, zoom and downloads, then loads an asset page named by an intent extra,
 * restored state or a configured start URL. ChromeClient answers database quota and geolocation
 * prompts, parking a pending geolocation callback and origin in fields until
 * onRequestPermissionsResult with request code 1 resolves them. PageClient routes links by scheme
 * to external apps, remembers lastUrl so an about:blank navigation can replay the previous target,
 * and keeps currentUrl and pageLoading in step with the refresh menu item. On a load error for the
 * current page it shows about:blank and offers a retry dialog.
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Website791327 extends MivorioActivity
{
    /**
     * Requested together under request code 1; onRequestPermissionsResult grants location only if
     * every entry comes back granted.
     */
    private static String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Pending WebView geolocation callback, set while a permission request or rationale dialog is
     * open and cleared once the system result is delivered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    /**
     * Origin paired with locationCallback; both must be non-null for onRequestPermissionsResult to
     * treat code 1 as its own.
     */
    private String locationOrigin = null;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;

    /**
     * URL of the last page whose load started, about:blank excluded; refresh reloads it and
     * handleLoadError compares failing URLs against it.
     */
    private String currentUrl;

    /**
     * -1 means not yet resolved; onCreate fills it only while it is still -1.
     */
    int themeId = -1;
    private int unusedCode = -1;

	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while this is
	 * set.
	 */
	private boolean resumed;
    /**
     * When true, sms and smsto links skip their own branch and every other non-special link goes
     * through the branch that opens a fallback URI outside the app.
     */
    private boolean externalHandlerEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Both the settings flag in onCreate and the prompt handler read this; while false, every
     * geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method, an
     * access failure or an exception thrown inside it is ignored, and nothing happens while
     * webView is null, as after onRenderProcessGone.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException exception) {
            }
            catch (IllegalAccessException exception) {
            }
            catch (InvocationTargetException exception) {
            }
        }
    }


    /**
     * Expands the refresh item's action view to mark a load in progress; onPageFinished collapses
     * it. Before the menu is inflated refreshItem is null and this does nothing.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website791327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Resolving only when still -1 keeps a value already set on this instance.
        if (themeId == -1) themeId = ActivityIdResolver.resolve(this);

        setToolbarTitle(R.string.Website791327_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);

        // The layout set in setContentView() must contain webView1, since every following step
        // dereferences webView.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path inside the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and the third-party cookie setting exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and wide
        // viewport plus overview mode fit pages to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with its MIME type; if no such activity
        // exists, UrlLauncher.openUrl is tried with the same URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e) {
                    UrlLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();

        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the check below covers null
            // as well as empty.
            navigationPage = intent.getStringExtra("net.mivorio.dev24266.app205691.NAVIGATION_PAGE");
        }

        // Without a navigation page, a fresh start loads the configured URL, while a recreated
        // activity restores the back/forward list written by onSaveInstanceState.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState == null) {
                webView.loadUrl(getString(R.string.Website791327_webview_content));
            }
            else {
                webView.restoreState(savedInstanceState);
            }
        }
        else {
            String webviewPage = "file:///android_asset/Website791327" + navigationPage;
            webView.loadUrl(webviewPage);
        }

        // Fills the content ad slot; onDelayedAdLoad requests the same placement again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem stays null until this point, so updateRefreshItem calls made earlier had no
        // effect.
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up on a load that started before the menu existed.
        if (pageLoading) {
            updateRefreshItem();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                if (webView != null) {
                    // Loading currentUrl, not reload(), matters after a load error: the WebView
                    // then shows about:blank and reload() would only reload the blank page, while
                    // currentUrl still names the failed page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only when there is none does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is not in the foreground.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (webView != null) {
            // Stores the WebView's back/forward list, which onCreate restores when no navigation
            // extra is given.
            webView.saveState(savedInstanceState);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Handles only code 1 with a pending prompt; any other result goes to the superclass.
        if (code == 1 && locationCallback != null && locationOrigin != null) {
            boolean allow = true;
            // An empty results array counts as denial, and one non-granted entry is enough to
            // deny.
            if (results.length > 0) {
                for (int result : results) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            else {
                allow = false;
            }

            // Answers the page with retain false, so WebView asks again next time; clearing both
            // fields stops a later result from matching a stale prompt.
            locationCallback.invoke(locationOrigin, allow, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(code, permissions, results);
        }
    }


    /**
     * Supplies WebView's browser-level callbacks: storage quota growth and geolocation prompts,
     * sharing the location fields with onRequestPermissionsResult.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the site's estimate: an estimated 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The prompt is answered at once only when both fine and coarse location are already
            // granted; otherwise permission is requested first.
            if (geolocationEnabled) {
                if (
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website791327.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED ||
                                android.support.v4.content.ContextCompat.checkSelfPermission(Website791327.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED
                        ) {
                    // we need to ask for permission to access location


                    locationCallback = callback;
                    // Stored before asking, so the permission result or the dialog below can
                    // answer the page later.
                    locationOrigin = origin;

                    // When the system wants no rationale for either permission, the request is
                    // made directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website791327.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website791327.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // no explanation needed right now, just go ahead

                        ActivityCompat.requestPermissions(Website791327.this, locationPermissions, 1);
                    } else {
                        // need to explain the permission request before asking
                        String message = getString(R.string.location_permission_request);

                        // OK issues the permission request with code 1, and Cancel denies the page
                        // directly; in that case the callback fields stay set.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Website791327.this, locationPermissions, 1);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // tell the web page that permission has been denied

                                        locationCallback.invoke(locationOrigin, false, false);
                                        return;

                                    default:
                                        return;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or an outside touch also denies the
                        // page.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // tell the web page that permission has been denied

                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        // The rationale is shown before any system permission prompt, so the
                        // request happens only after the user presses OK.
                        new android.support.v7.app.AlertDialog.Builder(Website791327.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                } else {
                    // user has previously granted permission to the app

                    callback.invoke(origin, true, false);
                }
            }
            else {
                // geolocation not enabled, so permission denied

                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides per navigation whether the WebView loads a URL or it is handed to another app, and
     * tracks page-load state for the activity's refresh item and error handling.
     */
    final class PageClient extends WebViewClient
    {
        /**
         * Last navigation target seen, including ones sent to other apps; starts empty and is
         * replayed when the page navigates to about:blank.
         */
        String lastUrl = "";

        /**
         * Returns true only when the intent from UrlLauncher started; on any exception it shows a
         * toast and returns false, so the WebView goes on to load the URL itself.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            boolean result = false;

            // Recorded before the launch attempt, so a later about:blank replay sees it even when
            // the launch fails.
            lastUrl = uri.toString();
            try {
                Intent intent = UrlLauncher.buildIntent(uri, scheme);
                startActivity(intent);
                result = true;
            }
            catch (Exception ex) {
                String message = getString(R.string.no_app_found_to_open_url);

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Returns true when the URL is consumed and the WebView must not load it, false to let it
         * load. Branch order matters: deep links first, then tel, sms/smsto (only with the
         * external handler off), mailto, geo, market, vnd.youtube, the external-handler catch-all,
         * and finally ordinary in-WebView links.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            boolean loaded = false;

            String scheme = uri.getScheme();
            String url = uri.toString();

            // A deep link is consumed even when opening it fails; the toast reports the failure
            // instead.
            if (UrlLauncher.isDeepLink(uri)) {
                if (!UrlLauncher.openUri(Website791327.this, uri)) {

                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                loaded = true;
            }
            else if ("tel".equals(scheme)) {
                // launch the dialer
                Uri intentUri = UriUtils.rewrite(UriUtils.toDialUri(uri), 5432);
                // The tel URI is turned into a dial URI before the rewrite, then sent to the
                // dialer; on failure the toast names the missing dialer.
                loaded = launchIntentWithFallback(Intent.ACTION_DIAL, intentUri,
                        R.string.dialer_not_available);
            }
            else if (externalHandlerEnabled == false &&
                    ("sms".equals(scheme) ||
                            "smsto".equals(scheme))) {

                // Reached only with the external handler off; with it on, sms links fall to the
                // catch-all branch below.
                loaded = startExternalIntent(UriUtils.rewrite(uri, 5432), scheme);
            }
            else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each launch a view intent and show their own
                // toast when nothing can handle it.
                loaded = launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5418), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme)) {
                // show map location in external app
                loaded = launchIntentWithFallback(Intent.ACTION_VIEW,
			UriUtils.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme)) {
                // launch app in market
                loaded = launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme)) {
                // open the video in an external app
                loaded = launchIntentWithFallback(Intent.ACTION_VIEW, UriUtils.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            }
            else if (externalHandlerEnabled == true) {
                // open the link outside the app through its fallback URI
                Uri fallbackUri = null;
                try {
                    // Internal URLs are only recorded and stay in the WebView (loaded stays
                    // false); any other URL is resolved to a fallback that is opened outside.
                    if (!UriUtils.isInternalUrl(uri)) {
                        fallbackUri = UriUtils.resolve(uri);
                        url = fallbackUri.toString();

                        try {
                            UrlLauncher.openUrl(view.getContext(), url);
                        }
                        catch (ActivityNotFoundException e) {
                            // A missing handler only shows a toast; the URL still counts as
                            // consumed.
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = url;

                        loaded = true;
                    }
                    else {
                        lastUrl = url;
                    }
                }
                catch (Exception ex) {
                    // Covers exceptions from resolving or opening; the message uses the most
                    // specific name available: a formatted internal name, the fallback URI, or the
                    // original URI.
                    boolean blocked = UriUtils.isInternalUrl(uri);

                    String message;
                    if (blocked) {
                        String formattedName = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                        message = getString(R.string.failed_to_open_url, formattedName);
                    }
                    else if (fallbackUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri));
                    }
                    else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;

                    // The failed URL is consumed as well, so the WebView never loads it.
                    loaded = true;
                }
            }
            else {
                // The webkit asset URL is neither recorded nor overridden and loads normally.
                if (!"file:///android_asset/webkit/".equals(url)) {
                    // A navigation to about:blank is replaced by the previous target: one of the
                    // listed special schemes is run through this method again, and anything else
                    // is loaded into the WebView.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        Uri lastUriOverridden = null;
                        boolean overrideUri = false;

                        lastUriOverridden = Uri.parse(lastUrl);

                        if (lastUriOverridden != null) {
                            scheme = lastUriOverridden.getScheme();
                            overrideUri =
                                "mivorio".equals(scheme) ||
                                    "tel".equals(scheme) ||
                                    "mailto".equals(scheme) ||
                                    "geo".equals(scheme) ||
                                    "market".equals(scheme) ||
                                    "vnd.youtube".equals(scheme) ||
                                    "sms".equals(scheme) ||
                                    "smsto".equals(scheme);
                        }

                        if (overrideUri) {
                            // The recursive result is ignored; the blank navigation is consumed
                            // either way.
                            handleUrlOverride(view, lastUriOverridden);
                        }
                        else {
                            view.loadUrl(lastUrl);
                        }

                        loaded = true;
                    }
                    else {
                        // remember the last URL so it can be restored after about:blank
                        lastUrl = url;
                    }
                }
            }

            return loaded;
        }

        /**
         * Records the target, then starts an activity for the action and URI; on any failure it
         * shows the message unless the id is 0, and returns whether the launch succeeded.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri intentUri, int errorMessageId) {
            boolean ok = false;

            lastUrl = intentUri.toString();

            try {
                Intent intent = new Intent(intentAction, intentUri);
                startActivity(intent);
                ok = true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return ok;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view,
                                                           String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh indicator and flushes cookies to
            // storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank page shows makes canGoBack false, so Back in
            // onKeyDown leaves the activity instead of returning to the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
            // about:blank is skipped so currentUrl keeps the failed page for Retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads funnel into handleLoadError with the failing URL.
            handleLoadError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {

            // Destroys and drops the WebView after its renderer is gone; returning true reports
            // the loss as handled, and later uses of webView check for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Uses the request URL, so errors for subresources carry their own URL and are usually
            // ignored by handleLoadError.
            String failingUrl = request.getUrl().toString();

            handleLoadError(view, failingUrl);
		}

        private void handleLoadError(WebView view, String url) {
            // Reacts only when the failing URL is the current page: the error page is replaced by
            // about:blank, and the dialog appears only while the activity is resumed and not
            // finishing.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website791327.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still names the failed page because
                            // onPageStarted ignores about:blank.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Request-based variant for newer platforms; it shares all routing with the string
            // variant.
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView webview, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url != null && !url.equals("")) {

                Uri uri = Uri.parse(url);
                return handleUrlOverride(webview, uri);

            }
            else {
                lastUrl = url;
                return true;
            }
        }
    }
}
