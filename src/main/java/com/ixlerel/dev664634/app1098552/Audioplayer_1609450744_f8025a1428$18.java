package com.ixlerel.dev664634.app1098552;

/**
 * Fallback that shows track info from the item alone.
 */
final class Audioplayer_1609450744_f8025a1428$18
    implements Runnable
{

    final Audioplayer_1609450744_f8025a1428 outer;
    final AudioItem item;
    Audioplayer_1609450744_f8025a1428$18(Audioplayer_1609450744_f8025a1428 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1609450744_f8025a1428.access$5300(outer);
        Audioplayer_1609450744_f8025a1428.access$5500(outer);
        // Only the title and file are known here. Every other field is blanked.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.infoGenre = "";
        outer.trackInfoDescription = "";
        outer.infoFile = item.url;
        Audioplayer_1609450744_f8025a1428.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
