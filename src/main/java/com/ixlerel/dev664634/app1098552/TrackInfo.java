package com.ixlerel.dev664634.app1098552;

/**
 * The tags read from a track file. A tag the file does not have is null.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
