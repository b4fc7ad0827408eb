/*
 * Gives the playback mode for a context; it is always STREAM, whatever the context holds.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {}

    /**
     * Streaming is the only playback mode.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
