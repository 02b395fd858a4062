package com.ixlerel.dev664634.app1098552;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import java.io.IOException;

/**
 * The audio player screen of Audioplayer_1609370021_1553490387 whose track info request also
 * reads a file's tags: artist and album are shown in dialog 2, genre and location are kept in
 * infoGenre and infoUrl.
 * The request's results come back through this class's $16..$19 callbacks.
 */
public class AudioPlayerActivity extends Audioplayer_1609370021_1553490387 {

    private final Handler handler = new Handler();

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
     * Dialog 3 prepared with pendingTrackItem starts the request: a live stream's station data is
     * loaded through PlaybackController ($16), unless it failed before (lastBadHtml); any other
     * track's tags are read in a task ($17, or $18 when they cannot be read), and an asset that
     * cannot be opened ends the request with a toast ($19).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = pendingTrackItem;
        if (id != 3 || item == null) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        // What Activity.onPrepareDialog does; this request replaces the parent's.
        dialog.setOwnerActivity(this);

        if (item.source.isLiveStream()) {
            if (!item.url.equals(lastBadHtml))
                trackInfoTask = PlaybackController.loadStationData(item.url,
                        new AudioPlayerActivity$16(this, item));
            else
                showTrackInfo(item, LoadedItem.empty());
        } else if (item.isAsset()) {
            String url = item.url;
            String assetDirectory = currentPlaylist.folder;
            if (assetDirectory != null && !"".equals(assetDirectory))
                url = assetDirectory + "/" + item.url;
            try {
                AssetFileDescriptor afd = getAssets().openFd(url);
                AssetTrackInfoTask task = new AssetTrackInfoTask(new AudioPlayerActivity$17(this, item),
                        new AudioPlayerActivity$18(this, item));
                trackInfoTask = task;
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                pendingTrackItem = null;
                handler.post(new AudioPlayerActivity$19(this));
            }
        } else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new AudioPlayerActivity$17(this, item),
                    new AudioPlayerActivity$18(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }
}
