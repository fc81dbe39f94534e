/*
 * Walks from the home list to the About screen and back up, checking the intent each step starts.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeOpensTappedScreenAndUpReturnsHome() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        int about = -1;
        // Finds About by its label, not a fixed position; about stays -1 if it is absent.
        for (int i = 0; i < list.getCount(); i++) {
            if ("About".equals(list.getItemAtPosition(i))) {
                about = i;
            }
        }
        assertTrue("About is listed", about >= 0);
        shadowOf(list).performItemClick(about);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(About74189.class.getName(), opened.getComponent().getClassName());

        ActivityController<About74189> controller = Robolectric.buildActivity(About74189.class, opened).setup();
        About74189 screen = controller.get();
        // Nonzero display options mean the action bar has at least one display flag set.
        assertTrue(screen.getSupportActionBar().getDisplayOptions() > 0);
        // Selecting the home item must start Activity000 with CLEAR_TOP and finish the About
        // screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
