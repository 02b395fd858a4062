package com.ixlerel.dev664634.app1098552;

final class AudioPlayerActivity$17
    implements TrackInfoCallback {
  final AudioPlayerActivity this$0;
  final AudioItem val$item;
  
  AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Removes dialog 3 before the fields are refilled and dialog 2 is shown.
    this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog. Artist, album and genre are blanked so values from a
    // previous item do not remain.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.trackInfoDescription = "";
    this$0.infoUrl = val$item.url;
    AudioPlayerActivity.access$5100(this$0);
    this$0.showingTrackInfo = true;
    AudioPlayerActivity.access$5500(this$0);
    this$0.showDialog(2);
  }
}
