package com.ixlerel.dev664634.app1098552;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
