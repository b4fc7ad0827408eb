/*
 * Keeps an in-memory map of downloaded audio, keyed by source URI with a local path and status,
 * for whichever cache file is current. Saving, loading, downloading and updating other cache files
 * are handed to separate services through intents. Each of those services reports back by local
 * broadcast to one of four inner receivers, which onCreate registers and onDestroy unregisters.
 * The receivers update the map, a static registry of maps by file name, the pending-URI set and a
 * download counter that keeps the service in the foreground. Results go out again as AudioCache
 * local broadcasts, and onCreate must run first because it obtains the broadcast manager.
 */
package com.mivorio.dev455392.app971171;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service can be both started and bound: onStartCommand dispatches action intents, and onBind
 * hands out a LocalBinder around this instance for direct calls to the public methods.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Set in onCreate and used for every broadcast and receiver registration, so all traffic stays
     * inside the process; it is null before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static registry of cache maps keyed by cache file name, shared by all instances and created
     * lazily by putCacheMap. switchCacheFile reuses a registered map instead of starting a load,
     * and startSaver registers the map under the name it sends to the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to, empty until setCurrentFile or a loader
     * result sets it; it is also echoed through the downloader to tell whose result arrives.
     */
    private String currentFile = "";
    /**
     * Checked after each save outcome: when non-empty it is loaded then and cleared; loadFile
     * clears it when that same file is loaded directly.
     */
    private String nextFile = "";
    /**
     * Name of the file with a save or load in flight. A second request for the same name is
     * dropped, and saver and loader broadcasts are acted on only when their FILENAME matches.
     */
    private String savingFile, loadingFile;
    /**
     * Epoch milliseconds. lastChangeTime moves on each status change and each load or merge,
     * lastSaveTime on each confirmed save; both start at 0, so nothing counts as unsaved until the
     * first change.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * URIs handed to the downloader or reported as downloading; the field is set back to null
     * whenever its last entry is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() and not yet finished, cancelled or failed; while
     * above zero the service stays in the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Listener listener;

    /**
     * Built once and reused, so progress updates rewrite the same notification on the
     * "audio_cache" channel that onCreate creates on API 26 and above; setOnlyAlertOnce keeps
     * later updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Null or empty keys are ignored; a null map removes the entry, and a second map under the
     * same key replaces the first.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was ever registered, and for an unknown
     * key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null)
            return cacheMaps.get(key);

        return null;
    }

    /**
     * The set makes repeat calls for one URI harmless; the set is created on first use because the
     * receivers null it when it empties.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * Used by download() to reject a second request for a URI still in flight, and by the
     * receivers to decide whether a result should count the download counter down.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Installed as the callback of every map this service owns or adopts; it turns a map's delete
     * result into a DELETED broadcast or an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * A map exists from construction, so the delegating methods below work even before onCreate;
     * onCreate replaces it only when it is null or the shared EMPTY map, and onDestroy nulls it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Installed as the listener of the active map. Each call stamps lastChangeTime so the next
     * saveCache sees unsaved work, broadcasts STATUS_CHANGE with the status name, then forwards to
     * the external listener if one is set.
     */
    private Listener statusListener = new Listener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.mivorio.dev455392.app971171.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev455392.app971171.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * DOWNLOADED and DELETED both carry the source URI and the local path, so listeners can update
     * either side.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED carries only the cache file name; it is sent after a plain load and after a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations, so the FILENAME extra is the only way to tell
     * which was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error sets FILE to an empty string and has no ERROR_MESSAGE extra, so listeners
     * cannot tie it to one item; broadcastErrorMessage below carries both.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev455392.app971171.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev455392.app971171.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These delegates guard against a null map, which happens after onDestroy; they then do
     * nothing or return "", CacheItem.empty() or false.
     */
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);

        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);

        return false;
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);

        return false;
    }

    /**
     * fileName must not be null, and an empty name is ignored; choosing the current name again
     * does nothing. With a current file, the old map is registered and saved under the old name
     * before switching without merge. Without one, the switch merges the unnamed starting map into
     * the target. Example: currentFile "" with item A tracked, then setCurrentFile("x") where "x"
     * is registered: x's map absorbs A and becomes active.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile))
                    return;

                // The save must start before the switch, because saveFile always sends the active
                // map and the switch replaces it.
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    switchCacheFile(fileName, true);
                    return;
                }
            }

            // Reached with merge false after saving the previous file, or straight away when
            // cacheMap is null.
            switchCacheFile(fileName, false);
        }
    }

    /**
     * Registers a fresh empty map and starts the loader when no map is registered for fileName;
     * its entries then arrive through the loader's broadcasts. Otherwise the registered map is
     * adopted, optionally after absorbing the current map's entries, and no disk load happens.
     */
    private void switchCacheFile(String fileName, boolean merge) {
        AudioCacheMap other = getCacheMap(fileName);

        if (other == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.listener = statusListener;

            putCacheMap(fileName, cacheMap);

            loadFile(fileName);
        } else {
            // onDestroy strips the callback and listener from a map that stays in the static
            // registry, so an adopted map is rewired before use.
            other.callback = mapCallback;
            other.listener = statusListener;

            // The identity check skips merging a map into itself, which happens when the
            // registered map is already the active one.
            if (merge)
                if (cacheMap != null && other != cacheMap)
                    other.merge(cacheMap);

            cacheMap = other;
        }

        // Set last, on both paths, so downloads queued from now on carry the new name to the
        // downloader.
        currentFile = fileName;
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * queued; false when there is no map, the URI is null or empty, or caching is disabled. With
     * overwrite false and the file present, no download runs: the item goes READY,
     * ALREADY_IN_CACHE is broadcast and the autoplay intent fires at once. A map entry whose file
     * is missing falls through and downloads again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String filename = "";

            if (!overwrite) {
                if (cacheMap.isCached(fromUri)) {
                    filename = cacheMap.getPath(fromUri);

                    if (new File(filename).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        Intent intent = new Intent();

                        intent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", filename);

                        broadcastManager.sendBroadcast(intent);

                        if (autoplay && autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }

                        return true;
                    }
                }
            }

            // When caching is off nothing is queued and no status changes, and the method falls
            // through to return false.
            if (CachePreferences.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The directory must exist before the downloader writes into it; the boolean
                // result of mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();

                // The path is stored in the map before the download starts, so getCachePath and
                // deleteCache already see where the file will be.
                String toPath = cacheMap.createPath(fromUri);

                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev455392.app971171.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name in its broadcasts; FileDownloaderReceiver
                // compares it with currentFile to decide whether the result belongs to the active
                // map or must be written into another cache file.
                intent.putExtra("com.mivorio.dev455392.app971171.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev455392.app971171.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.mivorio.dev455392.app971171.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev455392.app971171.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The content text is reset so a file name left from an earlier progress update
                // does not show on a new download.
                Notification downloadNotification = getNotificationBuilder().setContentText("").build();

                // Every download the downloader is started for counts here and puts the service in
                // the foreground. Completion, cancel and error broadcasts count it back down, and
                // the service saves the cache and leaves the foreground when the count reaches zero.
                activeDownloads++;

                // The same notification id is used by the progress updates in
                // FileDownloaderReceiver, so they replace this notification rather than add one.
                startForeground(R.id.audio_download_notification, downloadNotification);

                startService(intent);

                // Added after the downloader is started; from here on, a repeat request for the
                // URI returns true at the first check.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items and only sends the request; status, pending set and
     * counter change when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev455392.app971171.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                downloadIntent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev455392.app971171.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev455392.app971171.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true whenever the map reports the URI as cached, even if the path is empty or the
     * file is already gone. Returns false when caching is off, the URI is empty or the item is not
     * cached. A present file is deleted asynchronously and the outcome arrives through the
     * callback; a missing file is marked not downloaded and READY right away, without a DELETED
     * broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheEnabled() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);

            if (path != null && path.length() > 0) {
                final File file = new File(path);
                // The service may be destroyed before the task ends, which clears cacheMap.
                final AudioCacheMap map = cacheMap;

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);

                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    // The method returns before the deletion finishes, so callers must wait for
                    // DELETED or ERROR to learn the result.
                    task.execute(path);

                    return true;
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * A request for the file already loading is dropped; loadingFile is cleared by the loader
     * receiver on a plain LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Clearing a matching nextFile
     * stops the saver receiver from loading the same file a second time.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);

            loadingFile = fileName;

            startService(intent);

            if (fileName.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Stores a "notfound_" flag for the name in the "AudioCacheService" preferences; apply writes
     * it in the background. mergeCache reads the flag and never asks the loader for that file
     * again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);

                    editor.apply();
                }
            }
        }
    }

    // asks the loader to merge a cache file into the current map and delete it,
    // unless that file was already marked as not found
    public final void mergeCache(String fileName) {
        // fileName must not be null. A flagged file or the current file is skipped; the merge
        // itself happens when the loader's LOADED broadcast arrives with MERGE_AND_DELETE set.
        if (fileName.length() > 0) {
            boolean isNotFound = false;

            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sharedPreferences != null) {
                    isNotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!isNotFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev455392.app971171.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Saves only when a change is newer than the last confirmed save; it runs from onDestroy and
     * when the last active download ends.
     */
    private void saveCache() {
        if (isChangedSinceSave()) {
            saveFile(currentFile);
        }
    }

    /**
     * Always sends the active map, so callers must pass the name that map belongs to;
     * setCurrentFile calls it before switching for this reason.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Only the file name travels in the intent; the map is registered under that name first. A
     * second save of a name while its save is in flight is dropped until the saver receiver clears
     * savingFile. On API 26 and above ContextCompat uses startForegroundService, which obliges the
     * started service to call startForeground.
     */
    private void startSaver(String fileName, AudioCacheMap fileMap) {
        if (fileName != null && fileName.length() > 0)
            if (fileMap != null)
                if (!fileName.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    putCacheMap(fileName, fileMap);

                    intent.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);

                    savingFile = fileName;

                    ContextCompat.startForegroundService(this, intent);
                }
    }

    /**
     * Creates the low-importance channel before any notification can be built, with no badge,
     * lights or vibration and hidden on the lock screen. Each receiver is registered only if its
     * field is still null, and the in-flight save and load names are reset for the new instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioChannel);
        }

        // Replaces the map only when it is missing or the shared EMPTY map, which must not be
        // written to; the status listener is attached in either case.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapCallback);

        cacheMap.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app971171.FileDownloader.broadcast.DOWNLOADED");

            broadcastFilter.addAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast.SAVED");

            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);

                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.LOADED");

            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast.SAVED");

            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }

    /**
     * The receivers go first, so the save that saveCache may start here is never confirmed and
     * lastSaveTime stays as it is. The map is then detached from this service but stays in the
     * static registry for later instances, and cacheMap becomes null so the delegates return
     * defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCache();

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.callback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev455392.app971171.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.mivorio.dev455392.app971171.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

            // With no FILENAME the current file is saved; ONLY_IF_CHANGED true skips the save when
            // nothing changed since the last confirmed one.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(fileName);
        } else if (action.equals("com.mivorio.dev455392.app971171.AudioCache.action.LOAD_CACHE")) {
            // use the currentFile if file name is blank and currentFile is
            // valid, else use given file name.
            String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            loadFile(fileName);
        } else if (!action.equals("com.mivorio.dev455392.app971171.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev455392.app971171.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY_INTENT");

                // The boolean result is not reported back to the sender; callers learn the outcome
                // from the broadcasts.
                download(fromUri, overwrite, autoplay, pendingIntent);
            } else if (action.equals("com.mivorio.dev455392.app971171.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");

                deleteCache(fromUri);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind, wrapping this service so clients can call its methods
        // directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Results are matched against savingFile, so a result for any other file is ignored. SAVED
     * stamps lastSaveTime, which makes isChangedSinceSave false until the next change. All three
     * outcomes clear savingFile and then load any nextFile that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent local = new Intent();

                    local.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);

                    local.putExtra("com.mivorio.dev455392.app971171.extra.FILENAME", fileName);

                    // The service's own SAVED broadcast repeats the file name for listeners.
                    broadcastManager.sendBroadcast(local);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads and merge loads, which set MERGE_AND_DELETE. Plain results are acted on
     * only for the current file or the file in loadingFile. Merge failures update the not-found
     * flag or are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.MERGE_AND_DELETE", false);
                    boolean okay = false;

                    // Merge path: the map registered for the loaded file absorbs the active map's
                    // entries, becomes the active map and is registered under currentFile. The
                    // merged file is then deleted from app storage, flagged not found and dropped
                    // from the registry. Example: current "a", mergeCache("b"): b's map absorbs
                    // a's entries and is kept as "a", file "b" is deleted and "notfound_b" is set.
                    if (merge) {
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap other;

                            other = getCacheMap(fileName);

                            if (other != null) {
                                other.callback = mapCallback;
                                other.listener = statusListener;

                                if (other != cacheMap)
                                    if (cacheMap != null)
                                        other.merge(cacheMap);

                                // Registration under currentFile must follow the reassignment, so
                                // the merged map replaces the old one in the registry.
                                cacheMap = other;

                                putCacheMap(currentFile, cacheMap);

                                // delete the merged cache file
                                File file = getFileStreamPath(fileName);

                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });

                                    task.execute(path);
                                }

                                // The flag makes any later mergeCache for this name a no-op,
                                // whether or not the deletion succeeded.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0)
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);

                                okay = true;
                            }
                        }
                    } else if (fileName.equals(currentFile)) {
                        switchCacheFile(fileName, true);

                        if (fileName.equals(nextFile))
                            nextFile = "";

                        okay = true;
                    }

                    if (okay) {
                        // Loaded or merged content counts as a change, so the next saveCache
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Merge requests never set loadingFile, so only a plain load clears it.
                        if (!merge)
                            loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.MERGE_AND_DELETE", false);

                // A missing merge file is flagged so mergeCache stops asking for it; a missing
                // plain load for the loading file becomes a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.MERGE_AND_DELETE", false);

                // Errors on merge loads are dropped without a broadcast.
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * A result belongs to the active map when its echoed cache file name equals currentFile.
     * Otherwise it is still applied to the active map if that map already tracks the URI.
     * DOWNLOADED results for other cache files are also forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromFileName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.AUDIO_CACHE_FILENAME");
            boolean fromCurrentCache = (fromFileName != null && fromFileName.equals(currentFile));

            if ("com.mivorio.dev455392.app971171.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Marks the URI pending so repeat download() calls return early while it runs.
                    addPending(fromUri);

                    Intent localIntent = new Intent();

                    localIntent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    localIntent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev455392.app971171.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            // A separate if rather than else-if, but the actions are distinct, so at most one
            // branch runs per broadcast.
            if ("com.mivorio.dev455392.app971171.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                        }

                        // Worked out before the URI leaves the pending set, because removing it
                        // changes what isPending returns.
                        boolean decCount = fromCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decCount) {
                            activeDownloads--;

                            // Example: two downloads active; the first completion leaves 1 and the
                            // service stays in the foreground; the second reaches 0, saves the
                            // cache and stopForeground(true) removes the notification. The clamp
                            // keeps the counter from going below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so let the
                    // updater record it in that file
                    if (!fromCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.TO_PATH");

                        if (fromFileName == null || fromFileName.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath == null || toPath.isEmpty())
                            return;

                        Intent updaterIntent = new Intent("com.mivorio.dev455392.app971171.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra("com.mivorio.dev455392.app971171.extra.AUDIO_CACHE_FILENAME", fromFileName);
                        updaterIntent.putExtra("com.mivorio.dev455392.app971171.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev455392.app971171.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev455392.app971171.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app971171.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app971171.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String toPath = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.TO_PATH");

                    // Shows only the last path segment: "/music/a/song.mp3" gives "song.mp3";
                    // backslashes are tried when there is no slash, and a path with neither is
                    // shown whole.
                    if (toPath != null) {
                        filename = toPath;
                        int i = toPath.lastIndexOf('/');

                        if (i < 0)
                            i = toPath.lastIndexOf('\\');

                        if (i >= 0)
                            filename = toPath.substring(i + 1);
                    }

                    // Byte counts are cast to int, so sizes above Integer.MAX_VALUE do not fit;
                    // when the total is missing both extras default to 0.
                    Notification downloadNotification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();

                    // Same id as the foreground notification, so this replaces it rather than
                    // adding one.
                    notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                }
            } else if ("com.mivorio.dev455392.app971171.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCache || cacheMap.hasItem(fromUri))) {
                    // CANCELLED, like ERROR below, counts down only for the current file or a
                    // pending URI, matching what download() counted up.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (fromCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app971171.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (fromCurrentCache || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE");

                    // A downloader message is passed on with the URI; without one the generic
                    // error is sent.
                    if (error != null && error.length() > 0) {
                        Intent mainIntent = new Intent();

                        mainIntent.setAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.ERROR");
                        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        mainIntent.putExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE", error);
                        mainIntent.putExtra("com.mivorio.dev455392.app971171.extra.FILE", fromUri);

                        broadcastManager.sendBroadcast(mainIntent);
                    } else {
                        broadcastError();
                    }

                    if (fromCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into cache files other than the current
     * one. Only a URI still pending counts the download counter down, so a download already
     * counted down by the DOWNLOADED receiver is not counted twice. SAVED broadcasts DOWNLOADED in
     * both cases and fires the autoplay intent when asked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Example: a download started for "a" finishes after switching to "b" and "b"
                    // does not track it; the receiver leaves it pending and forwards it, and this
                    // branch then removes it and decrements the counter.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();

                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.KEY");

                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR only release the pending entry and the counter; no
                    // status or broadcast is produced here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app971171.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
