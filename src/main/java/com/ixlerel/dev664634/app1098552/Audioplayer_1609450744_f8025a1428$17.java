package com.ixlerel.dev664634.app1098552;

final class Audioplayer_1609450744_f8025a1428$17
    implements TrackInfoCallback
{

    final Audioplayer_1609450744_f8025a1428 outer;
    final AudioItem item;
    Audioplayer_1609450744_f8025a1428$17(Audioplayer_1609450744_f8025a1428 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, on both the success and fallback paths.
        outer.removeDialog(3);
        Audioplayer_1609450744_f8025a1428.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null info blanks these fields so values from a previously shown track do not remain.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.infoGenre = "";
        }
        // The description is always cleared, even when info is present.
        outer.trackInfoDescription = "";
        outer.infoFile = item.url;
        Audioplayer_1609450744_f8025a1428.access$5100(outer);
        // The flag is set before showDialog(2).
        outer.showingTrackInfo = true;
        Audioplayer_1609450744_f8025a1428.access$5500(outer);
        outer.showDialog(2);
    }
}
