/*
 * Mutable holder of text tags, passed from StreamLoadTask to its MetadataListener.
 */
package com.mivorio.dev455392.app971171;

/**
 * Tags read from a track; a missing tag is null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
