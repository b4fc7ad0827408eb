/*
 * In-memory table from URI to CacheItem, with JSON persistence to app-private files and helpers
 * that map URIs to paths in the cache folder. Setters create records on demand through obtain,
 * readers return copies or defaults, and merge folds another map in. readFile and writeFile share
 * a static lock, so file reads and writes from this class never overlap, and neither holds the
 * map's own lock during disk access.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache records by URI. The service changes it on the main thread while the loader,
 * saver and updater read or write it on their worker threads, so every access is synchronized.
 * A setter on an unknown URI creates its record.
 */
public class AudioCacheMap {
    public interface Callback {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Shared placeholder; never to be changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // serializes reading and writing of the cache files
    private static final Object FILE_LOCK = new Object();

    /**
     * Guarded by this, so obtain must only be called with that lock held.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile so a listener set on one thread is seen by setStatus on another; setStatus reads it
     * once into a local.
     */
    volatile AudioCacheManager.Listener listener;
    volatile Callback callback;

    public AudioCacheMap(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns the stored record itself, not a copy, so callers change the map through it.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).isLocal = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = (path != null) ? path : "";
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }

        // The listener is notified after the lock is released, so listener code never runs while
        // other threads wait on the map.
        AudioCacheManager.Listener listener = this.listener;

        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);

        // An unknown URI reports NONE without creating a record.
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * A known URI gives its stored path. Anything else is taken as a path: an absolute one is
     * returned as it is, a relative one is resolved against the cache directory.
     */
    public String getPath(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);

            if (item != null)
                return item.path;
        }

        // A null or empty uri that is not a key gives an empty path.
        if (uri == null || uri.length() == 0)
            return "";

        // For example, "song.mp3" becomes the absolute path of audio_cache/song.mp3 under the
        // files dir, while "/sdcard/a.mp3" is returned unchanged.
        if (new File(uri).isAbsolute())
            return uri;

        return new File(getDirectory(), uri).getAbsolutePath();
    }

    /**
     * A copy of the record, or an empty one for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        // The copy keeps callers from changing the record outside the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);

        // Only isLocal decides; status and path are not checked.
        return item != null && item.isLocal;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Copies every record of other into this map; on a clash the record of other wins.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this lock, never holding both, so
        // two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }

        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * The cache folder in app-private storage. It may not exist yet.
     */
    public String getDirectory() {
        // Needs MivorioApplication.getAppContext to return a context.
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the last path segment of uri, prefixed with a hash of
     * the whole uri so that equal names from different URIs do not collide.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();

        if (name == null || name.length() == 0)
            name = "audio";

        // Anything other than letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "my song?.mp3" becomes "my_song_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        // Keeping the last 100 characters preserves the extension of a long name.
        if (name.length() > 100)
            name = name.substring(name.length() - 100);

        // A negative hash gives eight hex digits, so a hash of -1 gives "ffffffff".
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Reads an app-private cache file written by writeFile. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        String text;

        // The whole file is read into memory under FILE_LOCK and parsed afterwards, so the lock is
        // held only for disk access.
        synchronized (FILE_LOCK) {
            InputStream in = context.openFileInput(fileName);

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);

                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        AudioCacheMap map = new AudioCacheMap(null);

        try {
            // A file without an "items" object, or with any record that is not an object, fails
            // the whole read.
            JSONObject json = new JSONObject(text).getJSONObject("items");
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String uri = keys.next();
                JSONObject record = json.getJSONObject(uri);
                CacheItem item = new CacheItem();

                item.path = record.optString("path", "");
                item.isLocal = record.optBoolean("local", false);
                item.progress = record.optInt("progress", 0);

                // An unknown status name falls back to NONE instead of failing the read.
                try {
                    item.status = CacheItem.Status.valueOf(record.optString("status", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }

                map.items.put(uri, item);
            }
        } catch (JSONException e) {
            // JSON errors become IOException, so callers such as AudioCacheLoader handle them with
            // the other read failures.
            throw new IOException(e.getMessage());
        }

        return map;
    }

    /**
     * Writes a snapshot of this map to the app-private file fileName as JSON:
     * {"items": {uri: {"path", "status", "local", "progress"}}}.
     */
    void writeFile(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();

        try {
            JSONObject records = new JSONObject();

            // Only building the JSON holds the map's lock; the disk write happens after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject record = new JSONObject();

                    record.put("path", item.path);
                    record.put("status", item.status.name());
                    record.put("local", item.isLocal);
                    record.put("progress", item.progress);

                    records.put(entry.getKey(), record);
                }
            }

            json.put("items", records);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }

        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces any existing file instead of appending to it.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
