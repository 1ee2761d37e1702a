/*
 * Fourteen constants: LOADING, EXPANDING and SAVING each have an ERROR_ form, and only LOADING and
 * EXPANDING have a CANCELLED_ form.
 */
package com.mivorio.dev245803.app667319;

/**
 * The state of a PlaylistManager, stored by name in its preferences and sent by name in its
 * broadcasts.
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
