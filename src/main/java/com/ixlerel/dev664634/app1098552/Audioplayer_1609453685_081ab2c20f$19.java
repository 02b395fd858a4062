package com.ixlerel.dev664634.app1098552;

import android.widget.Toast;

final class Audioplayer_1609453685_081ab2c20f$19 implements Runnable {

	final Audioplayer_1609453685_081ab2c20f this$0;

    Audioplayer_1609453685_081ab2c20f$19(Audioplayer_1609453685_081ab2c20f this$0) {
		this.this$0 = this$0;
	}

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast; dialog 2 is not opened and showingTrackInfo is not
        // set.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 }
