package com.ixlerel.dev664634.app1098552;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's hook. The ad service is not part of this app, so this shows no ad:
 * the ad area stays empty.
 */
public class AdManager {

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
