/*
 * Preparing dialog 3 while a track is pending starts a track info request answered by four static
 * nested callbacks, each holding the screen and, where needed, the item explicitly. Station data
 * goes to showTrackInfo. A tags result, or null, fills the trackInfo fields and shows dialog 2,
 * and unreadable tags do the same with blank fields. A track that cannot be opened only drops
 * dialog 3 and shows a toast.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.Dialog;
import android.widget.Toast;

/**
 * The audio player screen of Audioplayer_1609370021_1553490387 whose track info request also
 * reads a file's tags: artist and album are shown in dialog 2, genre and location are kept in
 * trackInfoGenre and trackInfoUrl.
 * The request's results come back through the callbacks nested in this class.
 */
public class AudioPlayerActivity extends Audioplayer_1609370021_1553490387 {

    /**
     * Genre from the last tags result, or "" when the tags were null or unreadable.
     */
    String trackInfoGenre;
    /**
     * The url of the track whose info was last put into the fields.
     */
    String trackInfoUrl;

    /**
     * Dialog 3 prepared with pendingTrackItem starts this screen's request, answered through its
     * own callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = pendingTrackItem;
        // Any other dialog id, or no pending track, gets the superclass's preparation instead of a
        // new request.
        if (id != 3 || item == null)
            super.onPrepareDialog(id, dialog);
        else
            requestTrackInfo(dialog, item, new StationCallback(this, item), new TagsCallback(this, item),
                    new UnreadableTags(this, item), new UnopenableTrack(this));
    }

    private static final class StationCallback
            implements PlaybackController.LoadCallback {
        final AudioPlayerActivity screen;
        final AudioItem item;

        StationCallback(AudioPlayerActivity screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedItem loadedItem)
        {
            screen.showTrackInfo(item, loadedItem);
        }

        @Override
        public final void onError(String url, int code)
        {
            // only the URL of these two error codes is kept
            if ((code == ShoutcastInfoTask.ERROR_UNREADABLE) || (code == ShoutcastInfoTask.ERROR_UNREACHABLE)) {
                // Only these two codes record the url in lastBadHtml; any other code changes
                // nothing.
                screen.lastBadHtml = url;
            }
        }
    }

    private static final class TagsCallback
            implements TrackInfoCallback {
        final AudioPlayerActivity screen;
        final AudioItem item;

        TagsCallback(AudioPlayerActivity screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            // Dialog 3 and the request are dropped first, then the fields are filled, so dialog 2
            // opens with the new values.
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();
            screen.trackInfoTitle = item.title;
            // A null result blanks artist, album and genre, so values from an earlier track are
            // not shown.
            if (trackInfo != null)
            {
                screen.trackInfoArtist = trackInfo.artist;
                screen.trackInfoAlbum = trackInfo.album;
                screen.trackInfoGenre = trackInfo.genre;
            }
            else
            {
                screen.trackInfoArtist = "";
                screen.trackInfoAlbum = "";
                screen.trackInfoGenre = "";
            }
            screen.trackInfoDescription = "";
            screen.trackInfoUrl = item.url;
            screen.scrollTrackInfoToTop();
            screen.showingTrackInfo = true;
            screen.blankStationAndYear();
            // Shown last, once every field and flag is set.
            screen.showDialog(2);
        }
    }

    private static final class UnreadableTags
            implements Runnable {
        final AudioPlayerActivity screen;
        final AudioItem item;

        UnreadableTags(AudioPlayerActivity screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same outcome as a null tags result, except that blankStationAndYear runs before the
            // fields are set.
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();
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

    private static final class UnopenableTrack
            implements Runnable {
        final AudioPlayerActivity screen;

        UnopenableTrack(AudioPlayerActivity screen)
        {
            this.screen = screen;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is dropped and a toast shown; the trackInfo fields keep their earlier
            // values.
            screen.removeDialog(3);
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
