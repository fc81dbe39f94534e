/*
 * Walks the class names in the home_classes array and keeps the Gallery activities numbered 97162
 * to 97201. For each one it checks the title, that the visible page holds its first photo under a
 * gallery_ folder, and that moving to position 1 shows the second photo in the same folder. Every
 * path is opened as an asset to prove the file exists. The visible page is found through the
 * fragment manager rather than the adapter.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every stand-alone pager Gallery97162 to Gallery97201 opens on its own first photo and swipes to the second. */
@RunWith(RobolectricTestRunner.class)
public class PagersBTest {

    @Test
    public void eachPagerShowsItsOwnPhotosAndSwipes() throws Exception {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        int pagers = 0;
        for (String name : home.getResources().getStringArray(R.array.home_classes)) {
            String simple = name.substring(name.lastIndexOf('.') + 1);
            // Strips the seven letters of "Gallery", so Gallery97170 gives 97170; names that don't
            // match become 0 and fall outside the range.
            int number = simple.matches("Gallery\\d+") ? Integer.parseInt(simple.substring(7)) : 0;
            if (number < 97162 || number > 97201) {
                continue;
            }
            pagers++;
            @SuppressWarnings("unchecked")
            Class<? extends AppCompatActivity> cls = (Class<? extends AppCompatActivity>) Class.forName(name);
            AppCompatActivity screen = Robolectric.buildActivity(cls).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(simple, screen.getString(screen.getResources().getIdentifier(
                    simple + "_activity_title", "string", screen.getPackageName())), screen.getTitle().toString());
            String[] files = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                    simple + "_photo_files", "array", screen.getPackageName()));

            String first = shownPhoto(screen);
            assertTrue(simple + ": " + first, first.startsWith(simple + "/gallery_") && first.endsWith("/" + files[0]));
            // Opening the asset throws IOException if no such file exists, which fails the test.
            screen.getAssets().open(first).close();

            PhotoViewPager pager = screen.findViewById(R.id.pager);
            pager.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            String second = shownPhoto(screen);
            // The second path must share the first one's folder; for Gallery97162/gallery_4/x the
            // expected value is Gallery97162/gallery_4/ followed by files[1].
            assertEquals(simple, first.substring(0, first.lastIndexOf('/') + 1) + files[1], second);
            screen.getAssets().open(second).close();
        }
        // Keeps the loop from passing by matching nothing: the count of pagers found must be
        // exactly 38.
        assertEquals(38, pagers);
    }

    /** The asset path of the page the pager shows (its adapter marks that fragment user-visible). */
    private static String shownPhoto(AppCompatActivity screen) {
        String path = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoViewerFragment && fragment.getUserVisibleHint() && fragment.isAdded()) {
                // Fails if a second visible, added PhotoViewerFragment turns up; when none match,
                // the method returns null.
                assertEquals(null, path);
                path = fragment.getArguments().getString("assetPath");
            }
        }
        return path;
    }
}
