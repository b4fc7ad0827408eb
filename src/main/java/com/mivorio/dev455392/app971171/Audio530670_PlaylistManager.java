/*
 * Runs playlist requests in the background as an IntentService: load a playlist from a file,
 * expand the current playlist with tracks from string-array resources, save it, or cancel the work
 * in progress. The worker thread takes LOAD, EXPAND and SAVE intents one at a time. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can query it through the static helpers. Results go out as local broadcasts. The static
 * currentPlaylist is the playlist that load and expand publish and that save writes out. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks between
 * steps.
 */
package com.mivorio.dev455392.app971171;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530670_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these four actions; CANCEL takes effect earlier, in
     * onStartCommand, before its intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.action.CANCEL";

    /**
     * Results are sent with LocalBroadcastManager, so only receivers registered in this process
     * get them; each result carries CATEGORY_DEFAULT.
     */
    private static final String DEF_ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String DEF_ACTION_BROADCAST_ERROR = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.broadcast.ERROR";
    private static final String DEF_ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String DEF_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String DEF_ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app971171.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app971171.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app971171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The SharedPreferences file and key that hold the status as its enum constant name.
     */
    private static final String PREF_MANAGER = "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEF_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success and
     * SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, nothing clears it in this instance, so a LOAD or EXPAND this instance handles
     * afterwards also reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio530670_PlaylistManager() {
        super("Audio530670_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in load, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio530670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. On cancel the status stays
     * LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist load(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        // The loader goes into the field before open so that a cancel arriving during the read can
        // mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                long now  = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                // The time is taken before open, so slow I/O does not add to the age. Example: now
                // 10000, file timestamp 4000 gives age 6000; with a max age of 5000 the result is
                // STALE. A negative age (timestamp ahead of the clock) is also treated as stale.
                long age = now - loader.timestampMillis;
                // a non-positive max age disables the staleness check
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                loadedPlaylist = loader.readPlaylist(this);
                // AudioService is told about the playlist here, but currentPlaylist is only
                // replaced afterwards in onHandleIntent, and only if no cancel was seen.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works without the service instance and reflects the last
     * committed value. UNKNOWN if nothing has been stored; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_MANAGER, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Same prefix as the action and broadcast strings, so callers can build or match them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app971171.Audio530670.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty file name, or no playlist, gives ERROR_SAVING and an error broadcast; a null
     * name leaves out the filename extra. On success the loader field now holds the save loader,
     * and onDestroy does not cancel it while the status is SAVING.
     */
    private void save(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(DEF_ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first; every call in this
     * class does so.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(DEF_ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These query the persisted status, not the instance field. A status such as LOADING therefore
     * stays visible if the process dies before a final status is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress runs to completion; the
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so even a rejected request passes through
                // it.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = load(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded. A cancelled load leaves the status at LOADING, and it
                    // becomes CANCELLED_LOADING here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent out = new Intent();
                            out.setAction(DEF_ACTION_BROADCAST_PLAYLIST_LOADED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            out.putExtra(EXTRA_FILENAME, fileName);
                            out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(out);
                        }
                    } else {
                        Intent out = new Intent();
                        out.setAction(DEF_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra(EXTRA_STATUS, status.name());
                        out.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(out);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot, so a concurrent setCurrentPlaylist does not change the
                // source mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String sourcePlaylistId = sourcePlaylist.id;
                    // A missing extra gives id 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables saving. A null name passes this test, but save
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                // The new playlist keeps the source playlist's id, title, author,
                                // description, category and image, and adds the tracks from the four
                                // resource arrays.
                                expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after the build, in case onStartCommand cancelled the expander
                    // while it was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent out = new Intent();
                            out.setAction(DEF_ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            out.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(out);
                        }
                        // Runs after the EXPANDED broadcast, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            save(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again; with a null currentPlaylist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so cancel acts on the running
        // job at once instead of waiting in the queue. The intent is still passed to super, which
        // queues it, and onHandleIntent later ignores it. stopSelf() then ends the service, and
        // onDestroy cancels whatever is still pending.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
