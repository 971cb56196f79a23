package com.sydeZa;

/**
 * The last step a playlist manager took, stored by name in its shared preferences under "STATUS"
 * and sent as the STATUS extra of its broadcasts. The names are read back with valueOf, so they
 * must not be renamed.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /** Reading the file. Stays when the reader failed or was cancelled on its own. */
    LOADING,
    /** Loaded, and not older than the max age. */
    FRESH,
    /** Older than the max age, or stamped in the future. */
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
