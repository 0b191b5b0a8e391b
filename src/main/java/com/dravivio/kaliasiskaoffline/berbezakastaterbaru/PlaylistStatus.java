package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

/**
 * State of a PlaylistManager job. The managers store the constant's name in their preferences, so
 * renaming a constant makes values already stored unreadable.
 */
enum PlaylistStatus {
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
