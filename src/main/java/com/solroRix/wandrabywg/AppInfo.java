package com.solroRix.wandrabywg;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's name and colour, for the screens' share text.
 */
public class AppInfo {

    /**
     * @return the theme's accent colour (colorAccent), -1 when the theme has none
     */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * @param accentColor the colour the screen keeps with the name; the name does not depend on it
     * @return the app's label as the launcher shows it
     */
    public static String getAppName(Context context, int accentColor) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
