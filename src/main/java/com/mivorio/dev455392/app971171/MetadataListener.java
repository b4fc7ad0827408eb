/*
 * One-method callback through which a track's tags, or null, are delivered.
 */
package com.mivorio.dev455392.app971171;

/**
 * Receives the tags of a track on the main thread; null when none were found.
 */
interface MetadataListener {
    void onTrackInfo(TrackInfo info);
}
