/*
 * Forwards each loaded track to the player's handleLoadedTrack together with the playlist item it
 * was requested for, and keeps error messages for two codes only.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class TrackLoadListener implements DownloadListener.TrackLoadCallback
{
  final AudioItem item;
  final Audioplayer_1609642712_6cd2688173 player;

  TrackLoadListener(Audioplayer_1609642712_6cd2688173 player, AudioItem playlistItem)
  {
    this.player = player;
    this.item = playlistItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
	  Audioplayer_1609642712_6cd2688173.handleLoadedTrack(this.player, this.item, track);
  }

  @Override
  public final void onTrackError(String message, int code)
  {
    // Only error codes -3 and -1 record the message; all other codes are ignored.
    if ((code != -3) && (code != -1))
      return;
    // For every other code the previously stored message stays as it was.
    this.player.trackErrorMessage = message;
  }
}
