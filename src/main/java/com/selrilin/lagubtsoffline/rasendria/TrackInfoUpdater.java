/*
 * A Runnable that shows dialog 2 using only the item's title and path, blanking artist, album,
 * year and comment.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class TrackInfoUpdater
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1609642712_6cd2688173 player;

  TrackInfoUpdater(Audioplayer_1609642712_6cd2688173 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1609642712_6cd2688173.cancelTrackInfoRequest(this.player);
    // Unlike TrackInfoListener, this resets the dialog before the text is updated rather than
    // after.
    Audioplayer_1609642712_6cd2688173.resetTrackInfoDialog(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    Audioplayer_1609642712_6cd2688173.updateTrackInfoText(this.player);
    this.player.trackInfoReady = true;
    this.player.showDialog(2);
  }
}
