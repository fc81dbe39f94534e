/*
 * Opens each numbered stand-alone pager activity in turn under Robolectric and checks three
 * things: its first page points at its own first photo file, moving to position 1 lands there with
 * the second file, and the second page's image view ends up with a drawable. Expected file names
 * come from the activity's <name>_photo_files string array, and the folder comes from the
 * activity's asset listing.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stand-alone pagers Gallery96038 … Gallery97161: each opens on its own photos and swipes. */
@RunWith(RobolectricTestRunner.class)
public class PagersATest {

    /**
     * Numeric suffixes, each appended to "Gallery" and resolved as a class in this test's package,
     * so an entry with no matching activity fails with ClassNotFoundException.
     */
    private static final String[] PAGERS = {
        "96038", "96039", "96040", "96041", "96044", "96046", "96047", "96048", "96050", "96051", "96052",
        "96053", "96054", "96055", "96056", "96058", "96059", "96060", "97141", "97143", "97144", "97145",
        "97146", "97151", "97152", "97153", "97154", "97155", "97156", "97157", "97158", "97159", "97160",
        "97161"};

    @Test
    public void everyPagerShowsItsOwnPhotosAndSwipes() throws Exception {
        for (String number : PAGERS) {
            String name = "Gallery" + number;
            Class<? extends Activity> cls =
                    Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            String[] files = activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(name + "_photo_files", "array", activity.getPackageName()));
            // The folder is the first path segment of the first entry listed under the activity's
            // asset directory; for example, a listing that starts with gallery_2 gives
            // Gallery96038/gallery_2/.
            String folder = name + "/" + activity.getAssets().list(name)[0].split("/")[0] + "/";

            PhotoViewPager pager = activity.findViewById(R.id.pager);
            assertEquals(name, folder + files[0], assetPathAt(pager, 0));

            pager.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, pager.getCurrentItem());
            assertEquals(name, folder + files[1], assetPathAt(pager, 1));
            ImageView image = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.image);
            // Polls up to 100 times, 20 ms apart (about two seconds), draining the main looper
            // each time, because the drawable may be set by work that reaches the main thread
            // later.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(name + " shows the second photo", image.getDrawable());
        }
    }

    private static String assetPathAt(PhotoViewPager pager, int position) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return page.getArguments().getString("assetPath");
    }
}
