package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo pager of the detail screens (R.id.pager in photo_main).
 */
public class PhotoViewPager extends ViewPager {

    /**
     * The active view of the current page. The screens clear it when another page is selected.
     */
    public View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
