package com.selrilin.lagubtsoffline.rasendria;

/**
 * A track that is in the audio cache: the URI it came from and its local file.
 */
class LoadedTrack {

    final String uri;
    /**
     * Taken from TO_PATH in the broadcast that ended the download.
     */
    final String path;

    LoadedTrack(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
