package net.mivorio.dev24266.app205691;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content through the {@link #setContentView()} hook, sets up
 * the toolbar (the AppCompat action bar) with its title and Up button, applies the detail style to
 * detail screens and fires {@link #onDelayedAdLoad()} once after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay before {@link #onDelayedAdLoad()} runs, in milliseconds. */
    private static final long DELAYED_AD_LOAD_MS = 1000;

    private final Handler delayedAdHandler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent is reachable through Up, for the named template theme.
     */
    public static class ActivityHelper {

        public boolean isParentReachable(Activity activity, String themeName) {
            // Up is offered with the material template, which every AppCompat theme of this app is.
            return "material".equals(themeName);
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** The detail style applied as a theme overlay on detail screens; 0 applies none. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Lays out the screen; called from {@link #onCreate(Bundle)} before any view is looked up. */
    protected void setContentView() {
    }

    /** Called once the toolbar colours are known; -1 means the colour comes from the theme. */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /** Called once, some time after creation, when delayed ads may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            int overrides = getDetailOverridesResId();
            if (overrides != 0) {
                getTheme().applyStyle(overrides, true);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        delayedAdHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colours are handed over once the screen's own onCreate has built all its views.
        if (getSupportActionBar() != null && isToolbarEnabled()) {
            TypedValue primary = new TypedValue();
            boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
            onToolbarSwatchReady(found ? primary.data : -1, -1);
        }
    }

    @Override
    protected void onDestroy() {
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up goes to the first class of the parent chain that can be launched.
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // Try the next class of the chain.
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
