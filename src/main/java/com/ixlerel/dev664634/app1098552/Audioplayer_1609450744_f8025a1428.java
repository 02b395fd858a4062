package com.ixlerel.dev664634.app1098552;

import android.app.Dialog;
import android.widget.Toast;

/**
 * The audio player screen of Audioplayer_1609370021_1553490387 whose track info request also
 * reads a file's tags: artist and album are shown in dialog 2, genre and location are kept in
 * trackInfoGenre and trackInfoUrl.
 * The request's results come back through the callbacks nested in this class.
 */
public class Audioplayer_1609450744_f8025a1428 extends Audioplayer_1609370021_1553490387 {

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

    /**
     * Load callback tied to one AudioItem, which is passed on together with the loaded result.
     */
    private static final class StationCallback
        implements PlaybackController.LoadCallback
    {

        final Audioplayer_1609450744_f8025a1428 screen;
        final AudioItem item;
        StationCallback(Audioplayer_1609450744_f8025a1428 screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedItem loadedItem)
        {
            screen.showTrackInfo(item, loadedItem);
        }

        /**
         * Any other code leaves lastBadHtml as it was, so it may still hold an earlier one.
         */
        @Override
        public final void onError(String url, int code)
        {
            // only these error codes keep their URL
            if (code == ShoutcastInfoTask.ERROR_UNREADABLE || code == ShoutcastInfoTask.ERROR_UNREACHABLE)
                screen.lastBadHtml = url;

        }
    }

    private static final class TagsCallback
        implements TrackInfoCallback
    {

        final Audioplayer_1609450744_f8025a1428 screen;
        final AudioItem item;
        TagsCallback(Audioplayer_1609450744_f8025a1428 screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown, on both the success and fallback paths.
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();
            screen.trackInfoTitle = item.title;
            // A null info blanks these fields so values from a previously shown track do not remain.
            if(trackInfo != null)
            {
                screen.trackInfoArtist = trackInfo.artist;
                screen.trackInfoAlbum = trackInfo.album;
                screen.trackInfoGenre = trackInfo.genre;
            } else
            {
                screen.trackInfoArtist = "";
                screen.trackInfoAlbum = "";
                screen.trackInfoGenre = "";
            }
            // The description is always cleared, even when info is present.
            screen.trackInfoDescription = "";
            screen.trackInfoUrl = item.url;
            screen.scrollTrackInfoToTop();
            // The flag is set before showDialog(2).
            screen.showingTrackInfo = true;
            screen.blankStationAndYear();
            screen.showDialog(2);
        }
    }

    /**
     * Fallback that shows track info from the item alone.
     */
    private static final class UnreadableTags
        implements Runnable
    {

        final Audioplayer_1609450744_f8025a1428 screen;
        final AudioItem item;
        UnreadableTags(Audioplayer_1609450744_f8025a1428 screen, AudioItem item)
        {
            this.screen = screen;
            this.item = item;
        }

        @Override
        public final void run()
        {
            screen.removeDialog(3);
            screen.forgetTrackInfoRequest();
            screen.blankStationAndYear();
            // Only the title and file are known here. Every other field is blanked.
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

    /**
     * Failure path: removes dialog 3 and shows a toast instead of dialog 2.
     */
    private static final class UnopenableTrack
        implements Runnable
    {

        final Audioplayer_1609450744_f8025a1428 screen;
        UnopenableTrack(Audioplayer_1609450744_f8025a1428 screen)
        {
            this.screen = screen;
        }

        @Override
        public final void run()
        {
            screen.removeDialog(3);
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
