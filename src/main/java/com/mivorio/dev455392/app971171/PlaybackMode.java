/*
 * Playback modes of the app; STREAM is the only value.
 */
package com.mivorio.dev455392.app971171;

public enum PlaybackMode {
    STREAM
}
