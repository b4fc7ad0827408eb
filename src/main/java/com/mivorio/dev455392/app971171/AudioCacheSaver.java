/*
 * Each save request is handled on the IntentService worker thread. onStartCommand first puts the
 * service in the foreground on the main thread. onHandleIntent then takes the map registered under
 * the file name, writes it, and reports the outcome as a local broadcast that names the file. A
 * volatile flag set in onDestroy lets a request handled after destruction report CANCELLED without
 * writing.
 */
package com.mivorio.dev455392.app971171;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private
 * file and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    // not the id of AudioCacheService's notification, so stopForeground here leaves that one alone
    private static final int NOTIFICATION_ID = 971171001;

    /**
     * onDestroy writes this on the main thread and onHandleIntent reads it on the worker thread,
     * so it is volatile to make that write visible.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shown while a cache file is written, on the "audio_cache" channel AudioCacheService creates.
     */
    static Notification buildNotification(IntentService service) {
        return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService must be answered quickly, before the request waits in the
        // queue.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // This is set before super.onDestroy, so a request still waiting on the worker thread
        // skips the write.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;

        // The flag is checked only before the write, so a cancel that arrives during writeFile
        // still ends as SAVED or ERROR.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent reply = new Intent();
        // The result becomes the action suffix, so receivers filter on the ...broadcast.SAVED,
        // CANCELLED or ERROR action.
        reply.setAction("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast." + result);
        // IntentFilter matching needs every category of the intent, so a receiver's filter must
        // list CATEGORY_DEFAULT too.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

        // The notification is removed after each request. The next onStartCommand posts it again.
        stopForeground(true);
    }
}
