package net.mivorio.dev24266.app205691;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the gallery photos from the assets off the main thread and keeps the decoded drawables in
 * one memory cache shared by the grids and the pagers.
 */
public final class PhotoHelper {
    private static PhotoHelper instance;

    private final LruCache<String, BitmapDrawable> cache;
    private final ExecutorService loader = Executors.newFixedThreadPool(2);

    private PhotoHelper(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = activityManager != null ? activityManager.getMemoryClass() : 16;
        // An eighth of the app's memory class, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>(memoryClassMb * 1024 / 8) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public static synchronized PhotoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached drawable of the asset at once, or returns null and runs the task, which
     * decodes the asset, caches it and shows it in its view.
     */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null && task != null) {
            loader.execute(task);
        }
        return drawable;
    }

    void putDrawable(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }

    /** Closes a photo's stream, if any, after copying or setting it; a failing close is only logged. */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
