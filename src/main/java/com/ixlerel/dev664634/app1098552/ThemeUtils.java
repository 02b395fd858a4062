package com.ixlerel.dev664634.app1098552;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the theme points at, or 0 when the theme does not set it.
     */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context getThemeWrapper(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return Color.WHITE;
        if (value.resourceId != 0)
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        return value.data;
    }

    /**
     * The primary text color of a (wrapped) theme.
     */
    public static int getTextColor(Context themeWrapper) {
        return getThemeColor(themeWrapper, android.R.attr.textColorPrimary);
    }

    /**
     * Halfway between the color and the theme's secondary text color.
     */
    public static int mixColors(Context themeWrapper, int color) {
        int other = getThemeColor(themeWrapper, android.R.attr.textColorSecondary);
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
                (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2,
                (Color.blue(color) + Color.blue(other)) / 2);
    }
}
