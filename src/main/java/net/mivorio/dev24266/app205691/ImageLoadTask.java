/*
 * On a PhotoHelper loader thread, decode() samples the asset down to about the screen's longer
 * side. run() then caches the drawable under its asset path and posts to the main thread, where
 * the view is filled only if its tag equals that path.
 */
package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one asset photo on a loader thread (run by {@link PhotoHelper}), no larger than the
 * screen needs, stores it in the helper's cache and sets it into the view if the view's tag still
 * names that asset; a view rebound to another photo meanwhile is left alone.
 */
public class ImageLoadTask implements Runnable {
    private static final String TAG = "ImageLoadTask";

    private final ImageView target;
    private final String assetPath;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
    }

    @Override
    public void run() {
        Context context = target.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The longer screen side bounds the image in either orientation.
        Bitmap bitmap = decode(context.getAssets(), Math.max(metrics.widthPixels, metrics.heightPixels));
        if (bitmap == null) {
            return;
        }
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        PhotoHelper.getInstance(context).putDrawable(assetPath, drawable);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The tag is cleared once the image is set, so a later result posted for the same
                // path does not set it again.
                if (assetPath.equals(target.getTag())) {
                    target.setImageDrawable(drawable);
                    target.setTag(null);
                }
            }
        });
    }

    private Bitmap decode(AssetManager assets, int maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A first pass reads only the size, and the stream is then reopened for the real
            // decode because the first pass has consumed it.
            options.inJustDecodeBounds = true;
            InputStream in = assets.open(assetPath);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            int sampleSize = 1;
            // The sample size doubles while half of the longer image side, divided again by the
            // current sample size, still reaches maxSide. A 4000x3000 photo with maxSide 1920 gets
            // 2 (4000/2=2000 ≥ 1920, 4000/4=1000 < 1920) and decodes at 2000x1500. A maxSide of 0,
            // or bounds that could not be read, keep 1.
            while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = assets.open(assetPath);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + assetPath, e);
            return null;
        }
    }
}
