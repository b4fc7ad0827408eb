/*
 * A mutable cache record whose public fields callers read and set directly; copy() returns a new
 * record holding the same four values, so later changes to the copy's fields leave the original as
 * it was.
 */
package com.mivorio.dev455392.app971171;

/**
 * One record of the download cache. isLocal is the downloaded flag: the file at path holds the
 * whole download. progress is the saved playback position.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String path = "";
    public Status status = Status.NONE;
    public boolean isLocal;
    public int progress;

    /**
     * A neutral record: no path, status NONE, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a field added to the class has to be added here too or copies will
     * lack it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();

        item.path = path;
        item.status = status;
        item.isLocal = isLocal;
        item.progress = progress;

        return item;
    }
}
