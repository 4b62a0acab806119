package com.selrilin.lagubtsoffline.rasendria;

/**
 * Fills the activity's track-info fields from the received metadata, then shows the info dialog.
 */
final class Audioplayer_1609644483_0d8f5a7b3b_TrackInfoListener
  implements TrackInfoCallback
{
  final Audioplayer_1609644483_0d8f5a7b3b outer;
  final AudioItem audioItem;

  Audioplayer_1609644483_0d8f5a7b3b_TrackInfoListener(Audioplayer_1609644483_0d8f5a7b3b paramActivity, AudioItem paramAudioItem)
  {
    this.outer = paramActivity;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Removes dialog 3 first so it doesn't stay on screen under dialog 2.
    this.outer.removeDialog(3);
    Audioplayer_1609644483_0d8f5a7b3b.cancelTrackInfoRequest(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // When the metadata is null, artist, album and year become empty strings, while title and
    // path still come from the audio item.
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    Audioplayer_1609644483_0d8f5a7b3b.updateTrackInfoText(this.outer);
    // Set before dialog 2 is shown, so the dialog sees the fields as filled in.
    this.outer.trackInfoReady = true;
    Audioplayer_1609644483_0d8f5a7b3b.resetTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
