package com.ixlerel.dev664634.app1098552;

import android.app.Activity;

/**
 * Tells whether a screen has a parent screen to go up to.
 */
public class ParentHelper {

    /**
     * In the material navigation style, the parent is reached through the up arrow when the screen
     * names a parent screen class that the app has.
     */
    public boolean isReachable(Activity activity, String navigationStyle) {
        if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity))
            return false;
        for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                // not a screen of this app
            }
        }
        return false;
    }
}
