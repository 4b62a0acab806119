package com.selrilin.lagubtsoffline.rasendria;

import android.widget.Toast;

/**
 * Failure path for track info: it closes the progress dialog and shows a toast in place of the
 * info dialog.
 */
final class Audioplayer_Activity$19
    implements Runnable
{

    final Audioplayer_Activity audioplayer;

    Audioplayer_Activity$19(Audioplayer_Activity audioplayerActivity)
    {
        audioplayer = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
