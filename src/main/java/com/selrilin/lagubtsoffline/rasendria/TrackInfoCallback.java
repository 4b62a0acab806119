package com.selrilin.lagubtsoffline.rasendria;

/**
 * The activity listener still shows the info dialog for a null argument.
 */
interface TrackInfoCallback {

    /**
     * Called on the main thread with the track's tags, or null when it has none.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
