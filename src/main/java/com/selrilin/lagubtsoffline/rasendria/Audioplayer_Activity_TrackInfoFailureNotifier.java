/*
 * Runnable that closes dialog 3 on the activity it holds and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoFailureNotifier
    implements Runnable
{

    final Audioplayer_Activity audioplayer;

    Audioplayer_Activity_TrackInfoFailureNotifier(Audioplayer_Activity audioplayerActivity)
    {
        audioplayer = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
