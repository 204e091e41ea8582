package com.solroRix.wandrabywg;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. The managers store it in their shared
 * preferences by name(), so the constants must keep their names.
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
