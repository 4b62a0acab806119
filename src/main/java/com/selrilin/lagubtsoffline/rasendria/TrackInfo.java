/*
 * Holds a track's artist, album and year as final values set once by the constructor.
 */
package com.selrilin.lagubtsoffline.rasendria;

/**
 * The tags of a track.
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
