package com.ixlerel.dev664634.app1098552;

import android.content.Context;

/**
 * The grid settings, read from the app's resources.
 */
public class DisplayUtils {

    public static boolean isDynamicGrid(Context context) {
        return context.getResources().getBoolean(R.bool.dynamic_grid);
    }

    /**
     * The width, in pixels, that the target column count is meant to fill.
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
