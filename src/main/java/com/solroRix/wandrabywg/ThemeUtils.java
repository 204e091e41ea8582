package com.solroRix.wandrabywg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the current theme and of the toolbar theme it names.
 */
public class ThemeUtils {

    /**
     * @return the resource id the theme attribute attr points at, 0 when the theme lacks it
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a context that uses the theme style on top of the context's theme
     */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * @return the primary text colour of the context's theme
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return the secondary text colour of the context's theme, or fallback when it has none
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return the colour of the theme attribute attr, black when the theme has none
     */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
