package com.ixlerel.dev664634.app1098552;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of dialog 2.
 */
final class Audioplayer_1609450744_f8025a1428$19
    implements Runnable
{

    final Audioplayer_1609450744_f8025a1428 outer;
    Audioplayer_1609450744_f8025a1428$19(Audioplayer_1609450744_f8025a1428 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
