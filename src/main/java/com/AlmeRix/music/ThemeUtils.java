package com.AlmeRix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is not set.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour an attribute of the context's theme resolves to, or 0 when it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The primary text colour of the given theme, such as the toolbar's.
     */
    public static int getThemeTextColor(Context context, int theme) {
        TypedArray a = context.obtainStyledAttributes(theme, new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xFFFFFFFF);
        } finally {
            a.recycle();
        }
    }

    /**
     * The text colour at 87% opacity, used for the controls' icons and text.
     */
    public static int toPrimaryColor(int textColor) {
        return (textColor & 0x00FFFFFF) | 0xDF000000;
    }

    /**
     * The primary colour at 38% opacity, used for indicators that are off.
     */
    public static int toSecondaryColor(int textColor, int primaryColor) {
        return (primaryColor & 0x00FFFFFF) | 0x61000000;
    }
}
