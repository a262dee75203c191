/*
 * Lists the stages of loading, expanding and saving, each with its own error outcome, and with a
 * cancelled outcome for loading and expanding.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Status of the playlist managers' work. It travels in broadcasts and preferences as name() and
 * comes back through valueOf, so constants must not be renamed.
 */
public enum LoadStatus {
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
