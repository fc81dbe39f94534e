/*
 * Robolectric tests of the About screen. One test builds the screen, checks its title and texts,
 * and clicks the website link to find a VIEW intent for the configured URL. The other makes
 * activity lookups strict so that no app takes a URL, and expects a toast instead of a started
 * activity.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsTextsAndLinkOpensUrlInAnotherApp() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and filled before they are checked.
        About74189 about = Robolectric.buildActivity(About74189.class).setup().get();
        assertEquals("About", about.getTitle().toString());
        TextView name = about.findViewById(R.id.name);
        TextView description = about.findViewById(R.id.description);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(about.getString(R.string.About74189_name), name.getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
        // The description's HTML is rendered: its tags are gone from the text.
        assertEquals("A collection of prayer pages shown as photos, with audio and web pages.", description.getText().toString());
        // Unconfigured links stay gone.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsFacebook).getVisibility());

        View website = about.findViewById(R.id.aboutUsWebsite);
        assertEquals(View.VISIBLE, website.getVisibility());
        // Robolectric records started activities instead of launching them, so the click's intent
        // can be read back below.
        website.performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(about.getString(R.string.About74189_website), intent.getDataString());
    }

    @Test
    public void urlThatNoAppTakesGivesToast() {
        // With activity checking on, startActivity throws ActivityNotFoundException when no
        // installed activity matches the intent, as on a device without a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        About74189 about = Robolectric.buildActivity(About74189.class).setup().get();
        about.openUrl("http://localhost/");
        // Nothing is recorded as started, so the screen must have caught that exception and shown
        // the toast instead.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(about.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }
}
