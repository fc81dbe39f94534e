/*
 * Covers the grid-and-pager galleries. Each listed index screen shows two thumbnails, the second
 * of which loads, and tapping it starts the matching _Content activity at index 1, which then
 * shows Photo 2. A second test drags each content pager one page forward. A third reads an asset
 * through FileAssetProvider, compares it byte for byte with a direct asset read, and checks its
 * MIME type.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.InputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoIndexTest {
    private static final String[] GALLERIES = {
        "Gallery96036", "Gallery96045", "Gallery96057", "Gallery96061", "Gallery96062", "Gallery96063", "Gallery97202"};

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screen(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("net.mivorio.dev24266.app205691." + name);
    }

    /** The title shown on the pager's current page. */
    private static String currentTitle(PhotoViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        // instantiateItem returns the page's fragment for the current position, and finishUpdate
        // lets the adapter complete any fragment work it began, so the fragment's view can be
        // read.
        Fragment page = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        adapter.finishUpdate(pager);
        return ((TextView) page.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void gridShowsThumbnailsAndTapOpensPagerAtThatPhoto() throws Exception {
        for (String gallery : GALLERIES) {
            Activity index = Robolectric.buildActivity(screen(gallery)).setup().get();
            RecyclerView grid = index.findViewById(R.id.recycler);
            ImageView second = grid.getChildAt(1).findViewById(R.id.thumbnail);
            // Waits up to 200 × 10 ms for the thumbnail to load, draining the main looper between
            // sleeps.
            for (int i = 0; i < 200 && second.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(gallery, 2, grid.getChildCount());
            assertNotNull(gallery + " thumbnail loaded", second.getDrawable());

            grid.getChildAt(1).performClick();
            Intent opened = shadowOf(index).getNextStartedActivity();
            // getShortClassName gives a leading dot for classes in the app package, such as
            // .Gallery96036_Content, which substring(1) drops.
            assertEquals(gallery + "_Content", opened.getComponent().getShortClassName().substring(1));
            // The default of -1 makes a missing index_position extra fail the check.
            assertEquals(1, opened.getIntExtra("index_position", -1));

            // Building with the captured intent carries its extras over, so the pager must open at
            // position 1.
            Activity content = Robolectric.buildActivity(screen(gallery + "_Content"), opened).setup().get();
            PhotoViewPager pager = content.findViewById(R.id.pager);
            assertEquals(gallery, 1, pager.getCurrentItem());
            assertEquals("Photo 2", currentTitle(pager));
        }
    }

    @Test
    public void pagerSwipesToNextPhoto() throws Exception {
        for (String gallery : GALLERIES) {
            Activity content = Robolectric.buildActivity(screen(gallery + "_Content")).setup().get();
            PhotoViewPager pager = content.findViewById(R.id.pager);
            assertEquals("Photo 1", currentTitle(pager));
            // Set to a non-null value before the drag; the final assert expects the swipe to have
            // cleared it to null.
            pager.activeView = pager;
            pager.beginFakeDrag();
            // A negative drag of 80% of the width pulls toward the next page, and idleFor then
            // gives the settle a second to finish.
            pager.fakeDragBy(-0.8f * pager.getWidth());
            pager.endFakeDrag();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(gallery, 1, pager.getCurrentItem());
            assertEquals(gallery, null, pager.activeView);
            assertEquals("Photo 2", currentTitle(pager));
        }
    }

    @Test
    public void fileAssetProviderOpensAssetByUri() throws Exception {
        String asset = "Gallery96045/gallery_7/photo_2.png";
        // Registers the provider under its authority so the content resolver can reach it; the URI
        // path after the authority is the asset path.
        Robolectric.setupContentProvider(FileAssetProvider.class, "net.mivorio.dev24266.app205691.provider.FileAssetProvider");
        Uri uri = Uri.parse("content://net.mivorio.dev24266.app205691.provider.FileAssetProvider/" + asset);
        try (InputStream shared = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
             InputStream original = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            assertArrayEquals(original.readAllBytes(), shared.readAllBytes());
        }
        assertEquals("image/png", RuntimeEnvironment.getApplication().getContentResolver().getType(uri));
    }
}
