package com.ixlerel.dev664634.app1098552;

import android.app.Dialog;
import android.widget.Toast;

/**
 * The audio player screen of Audioplayer_1609370021_1553490387 whose track info request also
 * reads a file's tags: artist and album are shown in dialog 2, genre and location are kept in
 * trackInfoGenre and trackInfoUrl.
 * The request's results come back through the callbacks nested in this class.
 */
public class Audioplayer_1609453685_081ab2c20f extends Audioplayer_1609370021_1553490387 {

    String trackInfoGenre;
    String trackInfoUrl;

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
            requestTrackInfo(dialog, item, new StationCallback(this, item), new TagsCallback(this, item),
                    new UnreadableTags(this, item), new UnopenableTrack(this));
    }

    private static final class StationCallback implements PlaybackController.LoadCallback {
        final Audioplayer_1609453685_081ab2c20f screen;
        final AudioItem item;

        StationCallback(Audioplayer_1609453685_081ab2c20f screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedItem loadedItem) {
            screen.showTrackInfo(item, loadedItem);
        }

        @Override
        public final void onError(String url, int code) {
            // Only these two codes record the failed URL; any other error code is ignored here.
            if ( code == ShoutcastInfoTask.ERROR_UNREADABLE || code == ShoutcastInfoTask.ERROR_UNREACHABLE ) {
                screen.lastBadHtml = url;
            }
        }
    }

    private static final class TagsCallback implements TrackInfoCallback {

        final Audioplayer_1609453685_081ab2c20f screen;
        final AudioItem item;

        TagsCallback(Audioplayer_1609453685_081ab2c20f screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();

            screen.trackInfoTitle = item.title;

            // A null track info still opens the dialog, with artist, album and genre blank.
            if (trackInfo != null) {
                screen.trackInfoArtist = trackInfo.artist;
                screen.trackInfoAlbum = trackInfo.album;
                screen.trackInfoGenre = trackInfo.genre;
            } else {
                screen.trackInfoArtist = "";
                screen.trackInfoAlbum = "";
                screen.trackInfoGenre = "";
            }

            screen.trackInfoDescription = "";
            screen.trackInfoUrl = item.url;

            screen.scrollTrackInfoToTop();
            // The flag is set before dialog 2 is shown.
            screen.showingTrackInfo = true;

            screen.blankStationAndYear();

            screen.showDialog(2);
        }
    }

    private static final class UnreadableTags implements Runnable {

        final Audioplayer_1609453685_081ab2c20f screen;
        final AudioItem item;

        UnreadableTags(Audioplayer_1609453685_081ab2c20f screen, AudioItem item) {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback that fills only title and path from the item, blanks the other fields and opens
            // the same dialog 2.
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();
            // Called here before the fields are filled, unlike the track info callback, which calls it
            // afterwards.
            screen.blankStationAndYear();
            screen.trackInfoTitle = item.title;

            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoGenre = "";

            screen.trackInfoDescription = "";
            screen.trackInfoUrl = item.url;
            screen.scrollTrackInfoToTop();

            screen.showingTrackInfo = true;
            screen.showDialog(2);
        }
    }

    private static final class UnopenableTrack implements Runnable {

        final Audioplayer_1609453685_081ab2c20f screen;

        UnopenableTrack(Audioplayer_1609453685_081ab2c20f screen) {
            this.screen = screen;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a toast; dialog 2 is not opened and showingTrackInfo is not
            // set.
            screen.removeDialog(3);
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
