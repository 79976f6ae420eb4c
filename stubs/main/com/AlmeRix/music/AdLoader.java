package com.AlmeRix.music;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service, which is not part of this build: it fills the screen's ad area
 * with a plain placeholder label and loads no ads.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        adLayout.addView(placeholder);
    }

    public static void refresh() {
    }
}
