/*
 * Forwards load results for one audio item to the activity: a loaded track goes to
 * handleLoadedTrack together with that item.
 */
package com.selrilin.lagubtsoffline.rasendria;

final class Audioplayer_1609644483_0d8f5a7b3b_TrackLoadListener
  implements DownloadListener.TrackLoadCallback
{
  final Audioplayer_1609644483_0d8f5a7b3b outer;
  final AudioItem audioItem;

  Audioplayer_1609644483_0d8f5a7b3b_TrackLoadListener(Audioplayer_1609644483_0d8f5a7b3b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack loadedTrack)
  {
    Audioplayer_1609644483_0d8f5a7b3b.handleLoadedTrack(this.outer, this.audioItem, loadedTrack);
  }

  @Override
  public final void onTrackError(String message, int code)
  {
    // Only codes -3 and -1 store the message on the activity; any other error code is dropped.
    if ((code == -3) || (code == -1))
      this.outer.trackErrorMessage = message;
  }
}
