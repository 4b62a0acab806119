/*
 * Callback that receives metadata for one audio item and fills the activity's info fields, then
 * swaps dialog 3 for dialog 2. It first clears the pending request, takes title and path from the
 * item and artist, album and year from the metadata, and leaves the comment empty.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class Audioplayer_1609644483_0d8f5a7b3b_TrackInfoListener
  implements TrackInfoCallback
{
  final Audioplayer_1609644483_0d8f5a7b3b outer;
  final AudioItem audioItem;

  Audioplayer_1609644483_0d8f5a7b3b_TrackInfoListener(Audioplayer_1609644483_0d8f5a7b3b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1609644483_0d8f5a7b3b.cancelTrackInfoRequest(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // When the metadata is null, artist, album and year become empty strings, while title and
    // path still come from the audio item.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    // The text is rebuilt from the new fields before trackInfoReady is set and the dialog is reset
    // and shown, so dialog 2 opens with the current values.
    Audioplayer_1609644483_0d8f5a7b3b.updateTrackInfoText(this.outer);
    this.outer.trackInfoReady = true;
    Audioplayer_1609644483_0d8f5a7b3b.resetTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
