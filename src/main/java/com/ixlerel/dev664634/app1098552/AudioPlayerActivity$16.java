package com.ixlerel.dev664634.app1098552;

/**
 * Load callback bound to one item. A successful load is passed on together with the item it was
 * requested for.
 */
final class AudioPlayerActivity$16
    implements PlaybackController.LoadCallback {
  final AudioPlayerActivity this$0;
  final AudioItem val$item;
  
  AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onLoaded(LoadedItem loadedItem)
  {
    AudioPlayerActivity.access$3300(this$0, val$item, loadedItem);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // only the message of these two error codes is kept
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = message;
    }
  }
}
