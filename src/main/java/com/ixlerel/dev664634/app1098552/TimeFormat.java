package com.ixlerel.dev664634.app1098552;

import java.util.Locale;

/**
 * Formats playback times for the player's time texts.
 */
class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds, e.g. 65000 -> "1:05". Minutes are not
     * split into hours: 3725000 -> "62:05".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
