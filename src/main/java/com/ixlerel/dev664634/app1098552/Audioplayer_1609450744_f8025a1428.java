package com.ixlerel.dev664634.app1098552;

import android.app.Dialog;

/**
 * The audio player screen of Audioplayer_1609370021_1553490387 whose track info request also
 * reads a file's tags: artist and album are shown in dialog 2, genre and location are kept in
 * infoGenre and infoFile.
 * The request's results come back through this class's $16..$19 callbacks.
 */
public class Audioplayer_1609450744_f8025a1428 extends Audioplayer_1609370021_1553490387 {

    String infoGenre;
    String infoFile;

    static void access$3300(Audioplayer_1609450744_f8025a1428 screen, AudioItem item, LoadedItem loadedItem) {
        screen.showTrackInfo(item, loadedItem);
    }

    /**
     * Forgets the finished request.
     */
    static void access$5300(Audioplayer_1609450744_f8025a1428 screen) {
        screen.trackInfoTask = null;
        screen.pendingTrackItem = null;
    }

    /**
     * Starts the new dialog 2 at the top.
     */
    static void access$5100(Audioplayer_1609450744_f8025a1428 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Blanks what a file does not have: the station text and the year.
     */
    static void access$5500(Audioplayer_1609450744_f8025a1428 screen) {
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
            requestTrackInfo(dialog, item, new Audioplayer_1609450744_f8025a1428$16(this, item), new Audioplayer_1609450744_f8025a1428$17(this, item),
                    new Audioplayer_1609450744_f8025a1428$18(this, item), new Audioplayer_1609450744_f8025a1428$19(this));
    }
}
