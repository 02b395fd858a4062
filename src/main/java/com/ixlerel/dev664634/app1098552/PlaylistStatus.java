package com.ixlerel.dev664634.app1098552;

/**
 * The state of a playlist manager's last LOAD, SAVE or EXPAND request. The managers store it by
 * name in their shared preferences and send it by name in their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
