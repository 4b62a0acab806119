/*
 * Runnable that shows dialog 2 for one audio item using only its title and path, with artist,
 * album, year and comment empty. It matches the listener's null-metadata case, except that the
 * dialog is reset before the fields are filled rather than after the text update.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class Audioplayer_1609644483_0d8f5a7b3b_TrackInfoUpdater
  implements Runnable
{
  final Audioplayer_1609644483_0d8f5a7b3b outer;
  final AudioItem audioItem;

  Audioplayer_1609644483_0d8f5a7b3b_TrackInfoUpdater(Audioplayer_1609644483_0d8f5a7b3b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1609644483_0d8f5a7b3b.cancelTrackInfoRequest(this.outer);
    Audioplayer_1609644483_0d8f5a7b3b.resetTrackInfoDialog(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.audioItem.path;
    Audioplayer_1609644483_0d8f5a7b3b.updateTrackInfoText(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
