/*
 * Lists the loading, expanding and saving phases of a playlist job, each with its outcome states,
 * plus UNKNOWN.
 */
package com.mivorio.dev455392.app971171;

/**
 * State of a playlist manager's job. Stored by name() in the managers' preferences, so the names
 * must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
