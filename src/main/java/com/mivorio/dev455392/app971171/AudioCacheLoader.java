/*
 * IntentService that loads one cache file per request on its worker thread. It answers with a
 * local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Requests are
 * handled one at a time in arrival order.
 */
package com.mivorio.dev455392.app971171;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file on a worker thread. The map read is registered with
 * AudioCacheService.putCacheMap under the file name before LOADED is broadcast, which is where the
 * service picks it up. Every reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");
        String result;

        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, fileName);

            // A map read after onDestroy is not registered with AudioCacheService, and the reply
            // says CANCELLED instead.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            // A malformed file also lands here, because readFile wraps JSON errors in IOException.
            result = "ERROR";
        }

        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
