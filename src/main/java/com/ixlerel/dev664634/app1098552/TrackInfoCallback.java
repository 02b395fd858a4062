package com.ixlerel.dev664634.app1098552;

/**
 * Receives a track's tags on the main thread.
 */
interface TrackInfoCallback {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
