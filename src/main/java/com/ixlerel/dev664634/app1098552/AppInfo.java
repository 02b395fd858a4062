package com.ixlerel.dev664634.app1098552;

import android.content.Context;

/**
 * The app's name and artwork.
 */
public class AppInfo {

    /**
     * The app's title. All screens share one artwork, so the id does not change it.
     */
    public static String getTitle(Context context, int artworkId) {
        return context.getString(R.string.app_name);
    }

    /**
     * The app's icon, or 0 when it has none.
     */
    public static int getDefaultArtworkId(Context context) {
        return context.getApplicationInfo().icon;
    }
}
