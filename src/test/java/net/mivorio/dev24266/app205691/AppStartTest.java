/*
 * Builds the first screen, either from the package's launch intent or from a class named in the
 * screen property. It wires the audio service's binder before the activity can bind to it. It then
 * drains the recorded service starts, feeds those meant for the playlist manager to one manager
 * instance by hand, and idles the main looper after each so posted work runs. Finally it draws the
 * decor view into a bitmap and saves it as a PNG; the only check is that the file is not empty.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as the launcher does (or the screen named by -Dscreen=Class),
 * taps nothing, and writes what the screen shows to -Dpng (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startsAndWritesScreenPng() throws Exception {
        // An empty or absent property means the launcher's start intent is used.
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            // The name is resolved in this test's package, so -Dscreen=About74189 opens About74189
            // of the app.
            intent = new Intent(RuntimeEnvironment.getApplication(),
                    Class.forName(getClass().getPackage().getName() + "." + screen));
        }
        // The class is read from the intent's component in both cases, so a launch intent without
        // a component cannot be used here.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // A bind to the audio player's service gets that service's binder, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs what setup posted to the main thread before the started services are collected.
        shadowOf(Looper.getMainLooper()).idle();
        // The audio player's playlist manager gets the intents started for it, as on a device.
        Audio34727_PlaylistManager manager = Robolectric.buildService(Audio34727_PlaylistManager.class).create().get();
        // Takes the recorded service starts one at a time until none is left. Intents for other
        // services are dropped, and any start caused by handling one is picked up by the same
        // loop.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(Audio34727_PlaylistManager.class.getName())) {
                // Called directly and synchronously on the test thread, so the manager's work is
                // done before the looper is idled.
                manager.onHandleIntent(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The qualifiers give a 360 by 640 dp
        // screen at xhdpi, which is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
