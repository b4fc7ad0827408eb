/*
 * Declares only the Listener that AudioCacheMap.setStatus calls after each status change.
 */
package com.mivorio.dev455392.app971171;

/**
 * The public face of the download cache (AudioCacheService). Listener receives every status
 * change of a cached URI.
 */
public interface AudioCacheManager {
    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
