package com.alratia.lagusunda.terlengkap;

/**
 * Status of the playlist manager's last load, expand or save; stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant leaves earlier stored names unmatched.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
