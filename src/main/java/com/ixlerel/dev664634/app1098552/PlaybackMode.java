package com.ixlerel.dev664634.app1098552;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
