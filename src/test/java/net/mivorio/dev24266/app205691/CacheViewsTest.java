/*
 * Checks four pieces on their own: SlidingPanel's opening and animated slide-out,
 * DetachingRecyclerView dropping its adapter when removed, FileProviderWrapper's content uris, and
 * Glide finding GlideConfiguration through the manifest.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.RelativeLayout;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheViewsTest {

    @Test
    public void slidingPanelOpensAndSlidesOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "100").build());
        panel.addView(new View(activity), 200, 80);
        // Starting hidden means opening has to make the panel visible.
        panel.setVisibility(View.GONE);
        parent.addView(panel);
        activity.setContentView(parent);

        panel.setOpen(true, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        // Opening pins the panel to the parent's bottom edge; a nonzero rule value means the rule
        // is set.
        assertNotEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        panel.setOpen(false, true);
        assertEquals(View.VISIBLE, panel.getVisibility());  // still drawn while it slides out
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // View animations advance as the tree is drawn, so each step of the clock is followed by a
        // draw.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            parent.draw(canvas);
        }
        assertEquals(View.GONE, panel.getVisibility());

        // An instant open, then a slide-out cut short by an instant reopen, must leave the panel
        // visible after the old slide-out would have finished.
        panel.setOpen(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        panel.setOpen(false, true);
        panel.setOpen(true, false);  // reopened before the slide-out ends
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            parent.draw(canvas);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new AudioListAdapter(activity, null, null, null));
        activity.setContentView(recycler);
        // Replacing the content view detaches the recycler, which must then drop its adapter.
        activity.setContentView(new View(activity));
        assertNull(recycler.getAdapter());
    }

    @Test
    public void fileProviderGivesContentUriForFilesDir() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "share_1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The authority is the package name plus .provider; a file in the files dir maps to
        // /files/ plus its name.
        Uri uri = FileProviderWrapper.getUriForFile(app, app.getPackageName() + ".provider", file);
        assertEquals("content", uri.getScheme());
        assertEquals("net.mivorio.dev24266.app205691.provider", uri.getAuthority());
        assertEquals("/files/share_1.png", uri.getPath());
    }

    @Test
    public void glideFindsTheModuleInTheManifest() {
        boolean found = false;
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            // Every module the manifest lists is checked, not only the first.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}
