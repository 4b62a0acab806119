/*
 * Runnable that opens the track-info dialog for an item with only its title and path filled in,
 * leaving artist, album, year and comment empty.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class Audioplayer_Activity_TrackInfoUpdater
    implements Runnable
{

    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_Activity_TrackInfoUpdater(Audioplayer_Activity audioplayerActivity, AudioItem audioitem)
    {
        audioplayer = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Runs the same steps as the null-info case in Audioplayer_Activity_TrackInfoListener,
        // though it calls resetTrackInfoDialog earlier in the order.
        audioplayer.removeDialog(3);
        Audioplayer_Activity.cancelTrackInfoRequest(audioplayer);
        Audioplayer_Activity.resetTrackInfoDialog(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        Audioplayer_Activity.updateTrackInfoText(audioplayer);
        // trackInfoReady is set before showDialog(2), in the same order as the listener uses.
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
