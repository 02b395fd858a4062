package com.ixlerel.dev664634.app1098552;

/**
 * Shows the track info dialog for one item once metadata arrives.
 */
final class Audioplayer_1609432883_c2dfba0352$17
  implements TrackInfoCallback
{
  final Audioplayer_1609432883_c2dfba0352 this$0;
  final AudioItem val$item;

  Audioplayer_1609432883_c2dfba0352$17(Audioplayer_1609432883_c2dfba0352 player, AudioItem item)
  {
    this$0 = player;
    val$item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1609432883_c2dfba0352.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    // With null track info the dialog still opens, showing the title and path with blank artist,
    // album and genre.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    this$0.trackInfoDescription = "";
    this$0.trackInfoPath = val$item.url;
    Audioplayer_1609432883_c2dfba0352.access$5100(this$0);
    // Fields and flag are set before showDialog(2), so the dialog is built from this item's
    // values.
    this$0.showingTrackInfo = true;
    Audioplayer_1609432883_c2dfba0352.access$5500(this$0);
    this$0.showDialog(2);
  }
}
