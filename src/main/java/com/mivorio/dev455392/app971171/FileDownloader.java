/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onStartCommand
 * runs on the main thread before the request is queued, so a CANCEL request can flag the running
 * download at once. It does this through the shared volatile cancelled flags on the service and on
 * its progress listener. onHandleIntent then reads the request extras and calls downloadFile,
 * which holds a Wi-Fi lock around DownloadManager.download and feeds progress back through
 * DownloadProgressListener.
 */
package com.mivorio.dev455392.app971171;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These fields hold the request currently being downloaded; they are written on the worker
     * thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    volatile DownloadProgressListener progressListener;

    private final class DownloadProgressListener implements DownloadManager.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Progress is only broadcast while not cancelled, and the cancel flag is returned so the
         * download loop can see it.
         */
        @Override
        public final boolean onProgress(long progress) {
            if (! cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getUpdateThreshold() {
            // 2 << 20 is 2,097,152 bytes; for a 100,000,000-byte file, 5% gives 5,000,000, which
            // wins, while an unknown total of 0 falls back to 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2 << 20); // 5% or 2MB, whichever is larger
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live listener, so a download in progress sees the cancel
        // through onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev455392.app971171.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev455392.app971171.extra.TIMESTAMP", 0);

                boolean applies = true;
                // A cancel stamped earlier than the running request is stale and ignored; e.g.
                // cancel 150 against running 200 does nothing, while a 0 on either side always
                // applies.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    applies = false;

                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // match the current one. A non-matching cancel changes nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && applies)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents are still queued here, so onHandleIntent must skip them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the cancelled download reports CANCELLED itself.
        if ("com.mivorio.dev455392.app971171.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Clears any cancel left over from an earlier request, such as a null-URI cancel sent
        // while idle.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app971171.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app971171.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel takes priority over success, so a cancelled request never reports
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL and appended.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned untouched and still reported as
        // DOWNLOADED.
        if (! overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // Not reference counted, so the single release in the finally block frees it. A failed
            // acquire is only logged and the download goes ahead.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        try {
            String toAbsolutePath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toAbsolutePath, originalIntent);

            // The listener gets its own copy of the request intent for the extras it echoes in
            // each progress broadcast.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadManager.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            // On I/O failure the error is broadcast and null is returned, so no DOWNLOADED
            // follows. CANCELLED may still follow if a cancel was flagged.
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            // isHeld guards the release, since the lock may never have been acquired.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast first copies all the request's extras so receivers can match replies to
        // requests; the named extras written afterwards override any copied values.
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(intent);
    }
}
