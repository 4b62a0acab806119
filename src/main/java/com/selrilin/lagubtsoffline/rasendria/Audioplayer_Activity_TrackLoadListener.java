/*
 * Load callback for one item. On success it passes the item and the loaded track to the activity's
 * handleLoadedTrack; on error it keeps only some messages.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class Audioplayer_Activity_TrackLoadListener
    implements DownloadListener.TrackLoadCallback
{

    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_Activity_TrackLoadListener(Audioplayer_Activity audioplayerActivity, AudioItem audioitem)
    {
        audioplayer = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackError(String message, int code)
    {
        // Only codes -3 and -1 store the message in trackErrorMessage; any other code is ignored.
        if (code == -3 || code == -1)
        {
            audioplayer.trackErrorMessage = message;
        }
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        Audioplayer_Activity.handleLoadedTrack(audioplayer, item, loadedtrack);
    }
}
