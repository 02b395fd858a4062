package com.ixlerel.dev664634.app1098552;

final class Audioplayer_1609453685_081ab2c20f$18 implements Runnable {

	final Audioplayer_1609453685_081ab2c20f this$0;
	final AudioItem item;

    Audioplayer_1609453685_081ab2c20f$18(Audioplayer_1609453685_081ab2c20f this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

    @Override
    public final void run() {
        // Fallback that fills only title and path from the item, blanks the other fields and opens
        // the same dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1609453685_081ab2c20f.access$5300(this$0);
        // Called here before the fields are filled, unlike the track info callback, which calls it
        // afterwards.
        Audioplayer_1609453685_081ab2c20f.access$5500(this$0);
        this$0.trackInfoTitle = item.title;

        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.infoGenre = "";

        this$0.trackInfoDescription = "";
        this$0.infoPath = item.url;
        Audioplayer_1609453685_081ab2c20f.access$5100(this$0);

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
 }
