package com.ixlerel.dev664634.app1098552;

/**
 * Forwards load results for one item to the player.
 */
final class Audioplayer_1609432883_c2dfba0352$16
  implements PlaybackController.LoadCallback
{
  final Audioplayer_1609432883_c2dfba0352 this$0;
  final AudioItem val$item;

  Audioplayer_1609432883_c2dfba0352$16(Audioplayer_1609432883_c2dfba0352 player, AudioItem item)
  {
    this$0 = player;
    val$item = item;
  }

  @Override
  public final void onLoaded(LoadedItem loadedItem)
  {
    Audioplayer_1609432883_c2dfba0352.access$3300(this$0, val$item, loadedItem);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. All other codes are ignored.
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = message;
  }
}
