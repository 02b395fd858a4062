package com.ixlerel.dev664634.app1098552;

import android.app.Dialog;

/**
 * The audio player screen of Audioplayer_1609370021_1553490387 whose track info request also
 * reads a file's tags: artist and album are shown in dialog 2, genre and location are kept in
 * infoGenre and infoUrl.
 * The request's results come back through this class's $16..$19 callbacks.
 */
public class AudioPlayerActivity extends Audioplayer_1609370021_1553490387 {

    String infoGenre;
    String infoUrl;

    static void access$3300(AudioPlayerActivity screen, AudioItem item, LoadedItem loadedItem) {
        screen.showTrackInfo(item, loadedItem);
    }

    /**
     * Forgets the finished request.
     */
    static void access$5300(AudioPlayerActivity screen) {
        screen.trackInfoTask = null;
        screen.pendingTrackItem = null;
    }

    /**
     * Starts the new dialog 2 at the top.
     */
    static void access$5100(AudioPlayerActivity screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Blanks what a file does not have: the station text and the year.
     */
    static void access$5500(AudioPlayerActivity screen) {
        screen.trackInfoShoutcast = "";
        screen.trackInfoYear = "";
    }

    /**
     * Dialog 3 prepared with pendingTrackItem starts this screen's request, answered through its
     * own callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = pendingTrackItem;
        if (id != 3 || item == null)
            super.onPrepareDialog(id, dialog);
        else
            requestTrackInfo(dialog, item, new AudioPlayerActivity$16(this, item), new AudioPlayerActivity$17(this, item),
                    new AudioPlayerActivity$18(this, item), new AudioPlayerActivity$19(this));
    }
}
