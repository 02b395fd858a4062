package com.ixlerel.dev664634.app1098552;

final class AudioPlayerActivity$18
    implements Runnable {
  final AudioPlayerActivity this$0;
  final AudioItem val$item;
  
  AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Shows the info dialog with only the item's title and URL, and clears every other field.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this$0);
    AudioPlayerActivity.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.infoGenre = "";
    this$0.trackInfoDescription = "";
    this$0.infoUrl = val$item.url;
    AudioPlayerActivity.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
