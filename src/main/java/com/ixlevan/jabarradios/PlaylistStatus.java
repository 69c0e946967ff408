/*
 * The constants are grouped by job in declaration order: LOADING to CANCELLED_LOADING, EXPANDING
 * to CANCELLED_EXPANDING, then SAVING to ERROR_SAVING, with UNKNOWN first.
 */
package com.ixlevan.jabarradios;

/**
 * The state of a playlist manager's last or running job (LOAD, EXPAND, SAVE), kept in its
 * preferences and sent as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
