package com.selrilin.lagubtsoffline.rasendria;

/**
 * Keeps the playlist that the player works from, as the playlist service registers it.
 */
final class AudioService {

    /**
     * A playlist registered on one thread is seen on another; the last registration wins.
     */
    private static volatile Playlist playlist;

    static void registerLoadedPlaylist(Playlist loaded) {
        playlist = loaded;
    }

    static void registerExpandedPlaylist(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
