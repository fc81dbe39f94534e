/*
 * Drives the two Website activities under Robolectric through their WebView and its WebViewClient.
 * It covers the start page each one loads from its asset folder, tel: and mailto: links handed to
 * other apps while http ones stay in the view, a toast when no app takes the link, and back-key
 * handling against the history and after a renderer crash. It also covers a retry dialog after the
 * main page fails to load.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private static WebView webView(MivorioActivity activity) {
        return activity.findViewById(R.id.webView1);
    }

    @Test
    public void loadsItsStartPage() {
        Website791327 first = Robolectric.buildActivity(Website791327.class).setup().get();
        // Each screen loads index.html from an asset folder named after its class.
        assertEquals("file:///android_asset/Website791327/index.html", shadowOf(webView(first)).getLastLoadedUrl());
        Website791332 second = Robolectric.buildActivity(Website791332.class).setup().get();
        assertEquals("file:///android_asset/Website791332/index.html", shadowOf(webView(second)).getLastLoadedUrl());
    }

    @Test
    public void telAndMailtoGoToOtherAppsAndWebLinksStay() {
        Website791327 first = Robolectric.buildActivity(Website791327.class).setup().get();
        WebViewClient client = shadowOf(webView(first)).getWebViewClient();
        // A result of true means the client handled the link itself; the intent it started is then
        // read from the activity's shadow.
        assertTrue(client.shouldOverrideUrlLoading(webView(first), "tel://123"));
        Intent dial = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("123", dial.getData().getSchemeSpecificPart());
        assertFalse(client.shouldOverrideUrlLoading(webView(first), "http://localhost/"));

        Website791332 second = Robolectric.buildActivity(Website791332.class).setup().get();
        client = shadowOf(webView(second)).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView(second), "mailto:info@localhost"));
        Intent mail = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@localhost", mail.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView(second), "http://localhost/"));
    }

    @Test
    public void linkThatNoAppTakesIsLeftToTheWebView() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so starting a mail app fails here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Website791332 second = Robolectric.buildActivity(Website791332.class).setup().get();
        WebViewClient client = shadowOf(webView(second)).getWebViewClient();
        // The client returns false, so the WebView keeps the link, and the toast text must match
        // no_email_clients_configured.
        assertFalse(client.shouldOverrideUrlLoading(webView(second), "mailto:info@localhost"));
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(second.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() {
        Website791327 first = Robolectric.buildActivity(Website791327.class).setup().get();
        // Two history entries let the view go back one step only.
        shadowOf(webView(first)).pushEntryToHistory("file:///android_asset/Website791327/index.html");
        shadowOf(webView(first)).pushEntryToHistory("http://localhost/");
        pressBack(first);
        assertEquals(1, shadowOf(webView(first)).getGoBackInvocations());
        assertFalse(first.isFinishing());
        // With one entry left, back no longer calls goBack (the count stays 1) and the activity
        // finishes instead.
        pressBack(first);
        assertEquals(1, shadowOf(webView(first)).getGoBackInvocations());
        assertTrue(first.isFinishing());
    }

    @Test
    public void backAfterTheRendererCrashedLeaves() {
        for (Class<? extends MivorioActivity> screen : Arrays.asList(Website791327.class, Website791332.class)) {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView view = webView(activity);
            // Returning true tells WebView that the app dealt with the lost renderer; WebView ends
            // the app's process when this returns false.
            assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
                public boolean didCrash() { return true; }
                public int rendererPriorityAtExit() { return 0; }
            }));
            pressBack(activity);
            assertTrue(activity.isFinishing());
        }
    }

    private static void pressBack(MivorioActivity activity) {
        // Both down and up are sent, so the back press registers whichever event the activity acts
        // on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mainPageErrorShowsRetryThatReloadsIt() {
        Website791327 first = Robolectric.buildActivity(Website791327.class).setup().get();
        WebView view = webView(first);
        String start = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The error is reported for the same URL that was just started, the case in which the test
        // expects the view to be blanked with about:blank and a dialog shown.
        client.onPageStarted(view, start, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "error", start);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button click before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start, shadowOf(view).getLastLoadedUrl());
    }
}
