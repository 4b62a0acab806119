/*
 * Callback for a track-info result on one item. It closes dialog 3 and cancels the pending request
 * on the activity. It then copies the item's title and path and the result's artist, album and
 * year into the activity's fields. Finally it refreshes the text, marks the info ready and shows
 * dialog 2.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class Audioplayer_Activity_TrackInfoListener
    implements TrackInfoCallback
{

    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_Activity_TrackInfoListener(Audioplayer_Activity audioplayerActivity, AudioItem audioitem)
    {
        audioplayer = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.cancelTrackInfoRequest(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackinfo == null)
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        } else
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoYear = trackinfo.year;
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        Audioplayer_Activity.updateTrackInfoText(audioplayer);
        audioplayer.trackInfoReady = true;
        Audioplayer_Activity.resetTrackInfoDialog(audioplayer);
        audioplayer.showDialog(2);
    }
}
