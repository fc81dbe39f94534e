package net.mivorio.dev24266.app205691;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #interval} milliseconds while {@link #running}.
 * {@link #runnable} is the timer's own runnable, which runs the tick and posts itself again, so a
 * caller starts the timer by posting it once and setting running.
 */
public class BlinkTimer {

    volatile boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500;
    final Runnable runnable;

    public BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
