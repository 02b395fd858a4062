package com.ixlerel.dev664634.app1098552;

/**
 * Load callback tied to one AudioItem, which is passed on together with the loaded result.
 */
final class Audioplayer_1609450744_f8025a1428$16
    implements PlaybackController.LoadCallback
{

    final Audioplayer_1609450744_f8025a1428 outer;
    final AudioItem item;
    Audioplayer_1609450744_f8025a1428$16(Audioplayer_1609450744_f8025a1428 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedItem loadeditem)
    {
        Audioplayer_1609450744_f8025a1428.access$3300(outer, item, loadeditem);
    }

    /**
     * Any other code leaves lastBadHtml as it was, so it may still hold an earlier one.
     */
    @Override
    public final void onError(String s, int i1)
    {
    	// only these error codes keep their message
    	if (i1 == -3 || i1 == -1) 
    		outer.lastBadHtml = s;
    	
    }
}
