/*
 * Swaps the base screen's track info request for dialog 3 for one that answers through four nested
 * callbacks, each holding this screen and, where it needs it, the item the request began with. A
 * station result goes to showTrackInfo, and a failed station load may record its URL in
 * lastBadHtml. Read tags and unreadable tags both close dialog 3, forget the request, fill the
 * track info fields and open dialog 2. A track that cannot be opened closes dialog 3 and shows a
 * toast instead.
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
public class Audioplayer_1609432883_c2dfba0352 extends Audioplayer_1609370021_1553490387 {

    /**
     * Set only by the two tag callbacks: the tags' genre, or "" when there is no tag info or it is
     * unreadable.
     */
    String trackInfoGenre;
    /**
     * The url of the item whose tags were asked for, set only by the two tag callbacks.
     */
    String trackInfoUrl;

    /**
     * Dialog 3 prepared with pendingTrackItem starts this screen's request, answered through its
     * own callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Read once, so every callback keeps the item that was pending when the request began,
        // even if pendingTrackItem changes later.
        AudioItem item = pendingTrackItem;
        // Any other dialog, or dialog 3 with nothing pending, gets the base screen's preparation.
        if (id != 3 || item == null)
            super.onPrepareDialog(id, dialog);
        else
            requestTrackInfo(dialog, item, new StationCallback(this, item), new TagsCallback(this, item),
                    new UnreadableTags(this, item), new UnopenableTrack(this));
    }

    private static final class StationCallback
        implements PlaybackController.LoadCallback
    {
        final Audioplayer_1609432883_c2dfba0352 screen;
        final AudioItem item;

        StationCallback(Audioplayer_1609432883_c2dfba0352 screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedItem loadedItem)
        {
            // Passes the item the request began with, not whatever is pending now.
            screen.showTrackInfo(item, loadedItem);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only these two codes record the URL. All other codes are ignored.
            if ((code == ShoutcastInfoTask.ERROR_UNREADABLE) || (code == ShoutcastInfoTask.ERROR_UNREACHABLE))
                screen.lastBadHtml = url;
        }
    }

    private static final class TagsCallback
        implements TrackInfoCallback
    {
        final Audioplayer_1609432883_c2dfba0352 screen;
        final AudioItem item;

        TagsCallback(Audioplayer_1609432883_c2dfba0352 screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            // Removing dialog 3 discards it, so the next showDialog(3) builds it again and runs
            // onPrepareDialog, which starts a fresh request.
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();
            screen.trackInfoTitle = item.title;
            // A null trackInfo leaves the same empty artist, album and genre that UnreadableTags
            // sets.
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
            screen.showDialog(2);
        }
    }

    private static final class UnreadableTags
        implements Runnable
    {
        final Audioplayer_1609432883_c2dfba0352 screen;
        final AudioItem item;

        UnreadableTags(Audioplayer_1609432883_c2dfba0352 screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Sets the same fields as a null trackInfo in TagsCallback; only blankStationAndYear
            // runs earlier here.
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
        implements Runnable
    {
        final Audioplayer_1609432883_c2dfba0352 screen;

        UnopenableTrack(Audioplayer_1609432883_c2dfba0352 screen)
        {
            this.screen = screen;
        }

        @Override
        public final void run()
        {
            // Opens no dialog 2, and leaves showingTrackInfo and the track info fields as they
            // were.
            screen.removeDialog(3);
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
