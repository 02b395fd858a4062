package com.ixlerel.dev664634.app1098552;

/**
 * Opens the track info dialog for one item without metadata. Only the title and path are filled
 * in.
 */
final class Audioplayer_1609432883_c2dfba0352$18
  implements Runnable
{
  final Audioplayer_1609432883_c2dfba0352 this$0;
  final AudioItem val$item;

  Audioplayer_1609432883_c2dfba0352$18(Audioplayer_1609432883_c2dfba0352 player, AudioItem item)
  {
    this$0 = player;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1609432883_c2dfba0352.access$5300(this$0);
    Audioplayer_1609432883_c2dfba0352.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoDescription = "";
    this$0.trackInfoPath = val$item.url;
    Audioplayer_1609432883_c2dfba0352.access$5100(this$0);
    this$0.showingTrackInfo = true;
    // All fields are assigned before showDialog(2), so the dialog never shows values from an
    // earlier track.
    this$0.showDialog(2);
  }
}
