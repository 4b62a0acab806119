/*
 * Callback for a track info request that closes dialog 3, cancels the pending request, and fills
 * the player's info fields before marking them ready and showing dialog 2.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audioplayer_1609642712_6cd2688173 player;

  TrackInfoListener(Audioplayer_1609642712_6cd2688173 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track)
  {
    this.player.removeDialog(3);
    Audioplayer_1609642712_6cd2688173.cancelTrackInfoRequest(this.player);
    // The title and path always come from the playlist item. Only artist, album and year come from
    // the result, and all three are blanked when the result is null.
    this.player.infoTitle = this.item.title;
    if (track != null)
    {
      this.player.infoArtist = track.artist;
      this.player.infoAlbum = track.album;
      this.player.infoYear = track.year;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    // The comment field is always cleared, because the lookup result does not supply one.
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    
    Audioplayer_1609642712_6cd2688173.updateTrackInfoText(this.player);
    this.player.trackInfoReady = true;
    Audioplayer_1609642712_6cd2688173.resetTrackInfoDialog(this.player);
    this.player.showDialog(2);
  }
}
