package com.ixlerel.dev664634.app1098552;

final class Audioplayer_1609453685_081ab2c20f$16 implements PlaybackController.LoadCallback {
	final Audioplayer_1609453685_081ab2c20f this$0;
   	final AudioItem item;

	Audioplayer_1609453685_081ab2c20f$16(Audioplayer_1609453685_081ab2c20f this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedItem li) {
		Audioplayer_1609453685_081ab2c20f.access$3300(this$0, item, li);
	}

	@Override
	public final void onError(String filename, int errorCode) {
		// Only these two codes record the failed filename; any other error code is ignored here.
		if ( errorCode == -3 || errorCode == -1 ) { 
			this$0.lastBadHtml = filename;
		}
	}
}
