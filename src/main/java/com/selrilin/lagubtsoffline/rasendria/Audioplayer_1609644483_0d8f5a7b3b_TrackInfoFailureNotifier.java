/*
 * Runnable that, when run, removes dialog 3 from the activity it holds and shows a long toast
 * saying the track info could not be obtained.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.widget.Toast;

final class Audioplayer_1609644483_0d8f5a7b3b_TrackInfoFailureNotifier
  implements Runnable
{
  final Audioplayer_1609644483_0d8f5a7b3b outer;

  Audioplayer_1609644483_0d8f5a7b3b_TrackInfoFailureNotifier(Audioplayer_1609644483_0d8f5a7b3b activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
