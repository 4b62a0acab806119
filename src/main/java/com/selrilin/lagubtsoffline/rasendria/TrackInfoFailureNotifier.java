/*
 * A Runnable that closes dialog 3 on the player and shows a long toast saying track info could not
 * be obtained.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.widget.Toast;

final class TrackInfoFailureNotifier
  implements Runnable
{
  final Audioplayer_1609642712_6cd2688173 player;

  TrackInfoFailureNotifier(Audioplayer_1609642712_6cd2688173 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
