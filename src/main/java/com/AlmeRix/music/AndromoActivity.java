/*
 * Sets up the app's screens in a fixed order through subclass hooks whose defaults turn every
 * feature off. onCreate calls super, then the subclass's setContentView hook, then, when the
 * toolbar is enabled, finds R.id.toolbar, installs it as the support action bar and sets the up
 * button from isParentReachable. The colour report is posted to the toolbar, so it runs after
 * onCreate returns. A single runnable, posted one second after onCreate, calls onDelayedAdLoad
 * unless onDestroy removes it first.
 */
package com.AlmeRix.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the subclass's hook, sets up the
 * toolbar and its title, hands the toolbar's colours to the subclass once they are known, and
 * schedules the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Milliseconds between onCreate and the call to onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * onDelayedAdLoad runs on that thread.
     */
    private final Handler adHandler = new Handler();
    /**
     * Kept as one instance so that onDestroy can remove the same runnable that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Tells whether the app's theme is of a given family.
     */
    public static class ThemeChecker {
        /**
         * False when the application declares no theme (id 0) or no family is given; otherwise a
         * case-insensitive substring test on the theme's entry name, so "Theme_Dark_Blue" with
         * "dark" gives true.
         */
        public boolean hasTheme(Context context, String family) {
            int theme = context.getApplicationInfo().theme;
            if (theme == 0 || family == null) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(theme);
            return name.toLowerCase().contains(family.toLowerCase());
        }
    }

    /**
     * Must call one of the platform setContentView overloads; it runs before the toolbar lookup,
     * so R.id.toolbar has to be in the layout it sets.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Called once the toolbar's colours are known: a darker shade of its background and its text
     * colour.
     */
    protected void onToolbarSwatchReady(int swatchDarkColor, int swatchColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate and before findViewById, or the toolbar lookup finds no
        // view.
        setContentView();

        if (isToolbarEnabled()) {
            // Stays null when the layout has no toolbar; reportToolbarSwatch then returns without
            // calling onToolbarSwatchReady.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    // The up arrow shows only for screens with a reachable parent;
                    // onOptionsItemSelected handles its press.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
                // Deferred to a later pass of the UI thread's queue, so the background is read
                // after onCreate has finished.
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        reportToolbarSwatch();
                    }
                });
            }
        }
        // Posted whether or not a toolbar exists.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    private void reportToolbarSwatch() {
        // The posted runnable can run after the activity has started finishing; nothing is
        // reported then.
        if (isFinishing() || toolbar == null) {
            return;
        }
        Drawable background = toolbar.getBackground();
        // Stays -1 when the background is not a plain ColorDrawable.
        int swatchDarkColor = -1;
        if (background instanceof ColorDrawable) {
            float[] hsv = new float[3];
            Color.colorToHSV(((ColorDrawable) background).getColor(), hsv);
            // Scales the HSV value (brightness) to 70% and keeps hue and saturation, so a value of
            // 1.0 becomes 0.7.
            hsv[2] *= 0.7f;
            swatchDarkColor = Color.HSVToColor(hsv);
        }
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 means the attribute did not resolve, and the text colour falls back to
        // white.
        int textColor = theme != 0 ? ThemeUtils.getThemeTextColor(this, theme) : Color.WHITE;
        onToolbarSwatchReady(swatchDarkColor, ThemeUtils.toPrimaryColor(textColor));
    }

    /**
     * The support action bar exists only when a toolbar was installed; otherwise the window title
     * is set.
     */
    protected void setToolbarTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The inflater and flag are not used; this only delegates to the one-argument platform method.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home press is taken only when the up arrow was enabled; the screen finishes rather
        // than starting its parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending ad load before teardown, so onDelayedAdLoad never runs on a
        // destroyed activity.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
