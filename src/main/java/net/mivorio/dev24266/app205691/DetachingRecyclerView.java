/*
 * RecyclerView that drops its adapter each time it is detached from the window, using the three
 * standard view constructors unchanged.
 */
package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super so the normal detach work finishes first; passing true to swapAdapter
        // also removes and recycles the views the old adapter had bound.
        swapAdapter(null, true);
    }
}
