package com.ixlerel.dev664634.app1098552;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be read.
 */
final class Audioplayer_1609432883_c2dfba0352$19
  implements Runnable
{
  final Audioplayer_1609432883_c2dfba0352 this$0;

  Audioplayer_1609432883_c2dfba0352$19(Audioplayer_1609432883_c2dfba0352 player)
  {
    this$0 = player;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
