package com.ixlerel.dev664634.app1098552;

final class Audioplayer_1609453685_081ab2c20f$17 implements TrackInfoCallback {
	 
	final Audioplayer_1609453685_081ab2c20f this$0;
	final AudioItem item;

    Audioplayer_1609453685_081ab2c20f$17(Audioplayer_1609453685_081ab2c20f this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1609453685_081ab2c20f.access$5300(this$0);

        this$0.trackInfoTitle = item.title;

        // A null track info still opens the dialog, with artist, album and genre blank.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.infoGenre = ti.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.infoGenre = "";
        }

        this$0.trackInfoDescription = "";
        this$0.infoPath = item.url;

        Audioplayer_1609453685_081ab2c20f.access$5100(this$0);
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;

        Audioplayer_1609453685_081ab2c20f.access$5500(this$0);

        this$0.showDialog(2);
    }
 }
