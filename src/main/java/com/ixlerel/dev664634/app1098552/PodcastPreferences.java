/*
 * Reads the playback mode stored by constant name under "playback_mode", falling back to STREAM
 * when none is stored.
 */
package com.ixlerel.dev664634.app1098552;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public class PodcastPreferences {

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlaybackMode.valueOf(mode);
    }
}
