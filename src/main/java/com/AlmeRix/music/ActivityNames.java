package com.AlmeRix.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label when the
     * index names no activity.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            String pkg = context.getPackageName();
            try {
                return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + classNames[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
