package com.selrilin.lagubtsoffline.rasendria;

/**
 * A track of a playlist: path is the URL it is downloaded from.
 */
class AudioItem {

    /**
     * The path is also the key of the track's entry in the audio cache.
     */
    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
