package com.selrilin.lagubtsoffline.rasendria;

/**
 * Passes resolved tracks for one audio item back to the activity.
 */
final class Audioplayer_1609644483_0d8f5a7b3b_TrackLoadListener
  implements DownloadListener.TrackLoadCallback
{
  final Audioplayer_1609644483_0d8f5a7b3b outer;
  final AudioItem audioItem;

  Audioplayer_1609644483_0d8f5a7b3b_TrackLoadListener(Audioplayer_1609644483_0d8f5a7b3b paramActivity, AudioItem paramAudioItem)
  {
    this.outer = paramActivity;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack paramLoadedTrack)
  {
    Audioplayer_1609644483_0d8f5a7b3b.handleLoadedTrack(this.outer, this.audioItem, paramLoadedTrack);
  }

  @Override
  public final void onTrackError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep their message; every other code is dropped without a message
    // being stored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.trackErrorMessage = paramString;
  }
}
