/*
 * Handles SET_DOWNLOADED requests on the worker thread. The map comes from AudioCacheService's
 * registry, or is read from the file, or starts empty when the file is missing. The key then gets
 * its path, downloaded flag and DOWNLOADED status, and the map is written back. The outcome goes
 * out as a local broadcast that copies every extra of the request, so the sender gets its own data
 * back. Any other action is ignored, apart from leaving the foreground.
 */
package com.mivorio.dev455392.app971171;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map of
 * AUDIO_CACHE_FILENAME (registered, else read from the file, else new) gets KEY marked downloaded
 * at PATH with status DOWNLOADED, and is saved. The reply (SAVED, CANCELLED or ERROR) carries all
 * the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...
 */
public class AudioCacheUpdater extends IntentService {
    // not the id of AudioCacheService's notification, so stopForeground here leaves that one alone
    private static final int NOTIFICATION_ID = 971171002;

    /**
     * onDestroy sets this on the main thread and the worker thread reads it, as in
     * AudioCacheSaver.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // It reuses AudioCacheSaver's notification but under its own id, so each service removes
        // only its own notification.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev455392.app971171.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.KEY");
            String path = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.PATH");
            String result;

            try {
                // A registered map is the shared instance, so the three changes below show in it
                // even when the write is cancelled or fails.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }

                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                // This is checked after the in-memory changes, so a cancelled request still alters
                // a registered map but leaves the file untouched.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.writeFile(this, fileName);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }

            Intent reply = new Intent();
            reply.setAction("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Every extra of the request is copied, including AUDIO_CACHE_FILENAME, so receivers
            // can match the reply to their request.
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }

        // This runs for every intent, including ones with another action, so the foreground state
        // from onStartCommand always ends.
        stopForeground(true);
    }
}
