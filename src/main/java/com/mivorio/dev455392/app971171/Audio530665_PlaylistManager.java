/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status persisted to shared preferences. A load reads
 * a file through a loader, rejects it if it is older than a maximum age, hands it to AudioService
 * and stores it as the static current playlist. An expand rebuilds that current playlist with
 * tracks taken from four string-array resources and can then save it, so it needs a prior load or
 * setCurrentPlaylist call. A save writes the current playlist to a file. Cancel intents act in
 * onStartCommand as soon as they arrive, flagging the loader and expander that the worker checks
 * after each step.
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

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists in the background. Calling {@link #createLoadIntent} creates
 * an {@link Intent} which in turn calls {@link #onHandleIntent} which does the actual loading, saving, and expanding.
 * <p/>
 * Progress of loading, saving and expanding is broadcast locally at various stages so that the UI may respond accordingly.
 * <p/>
 * After playlists are loaded and expanded, they are sent to the {@link AudioService}.
 * <p/>
 * If a save operation is in progress, onDestroy() does not cancel the running loader.
 */
public class Audio530665_PlaylistManager extends IntentService {

    /**
     * Incoming request actions; onHandleIntent compares intent.getAction() against these full
     * strings, and any other action is ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast suffixes; each is appended to getActionPrefix(), so receivers must
     * register for the combined string, e.g. the prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "broadcast.ERROR";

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
     * Shared-preferences file holding the persisted status under PREF_STATUS, which readStatus and
     * setStatus both use.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager";

/**
 * Most recent loaded playlist.
 */
    private static Playlist currentPlaylist = null;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio530665_PlaylistManager() {
        super("Audio530665_PlaylistManager");
    }

/**
 * Creates an intent to launch this service to perform the LOAD action with the provided parameters. If the service is already performing an
 * action, this action will be queued.
 *
 * @param context  Context used to address this service.
 * @param filename Name of the playlist file to load.
 */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Sets a max age of 0, which makes loadPlaylist skip the staleness check entirely. An
        // intent with no such extra falls back to 86400000 ms (24 hours) in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio530665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long) 0));
        return intent;
    }

/**
 * Loads the playlist stored in the given file and hands it to the {@link AudioService}.
 *
 * @param filename              Name of the playlist file.
 * @param maxPlaylistAgeMillies Max age of playlist. If greater than zero and the playlist is older than this, return null.
 */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillies) {
        // Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread,
        // can flag it as cancelled while open or readPlaylist is running.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before open, so the time spent opening the file is not counted
                // in the playlist's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // For example, timestampMillis 1000, now 5000 and max age 3000 give an age of
                        // 4000, which is stale.
                        final long playlistAgeMillis = now - loader.timestampMillis;
                        if ((maxPlaylistAgeMillies > 0)) {
                            // A negative age, meaning a timestamp later than now, is also treated
                            // as stale.
                            if ((playlistAgeMillis < 0) || (playlistAgeMillis > maxPlaylistAgeMillies)) {
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        Playlist playlist = null;

                        // The FRESH status and the AudioService hand-off happen here, before the
                        // PLAYLIST_LOADED broadcast, which onHandleIntent sends only after it has
                        // checked for cancellation.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    // Reached when the loader reports failure without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null is returned on cancel, loader error, staleness or exception. A cancel sets no status
        // here; onHandleIntent then reports CANCELLED_LOADING.
        return null;
    }

    /**
     * Reads the persisted copy rather than the instance field, so callers without a reference to
     * the running service still see the last status. If nothing is stored it returns UNKNOWN; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private static final String PREF_STATUS = "STATUS";
    /**
     * Prefix for every broadcast action sent here, but not for the incoming request actions, which
     * are matched as full strings.
     */
    public static String getActionPrefix() { return "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager."; }

    /**
     * Lets other code set the playlist that a later expand or save request will use; the LOADED
     * and EXPANDED paths overwrite it too.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename skips straight to the ERROR_SAVING path below. In that case
        // broadcastError leaves out the filename extra when the filename is null.
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wrap the playlist in a loader so that it can be written out.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                // On IOException control falls out of the if block, so the status becomes
                // ERROR_SAVING and an error broadcast follows.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Volatile so onDestroy, on the main thread, sees the value written by the worker thread. The
     * persisted copy written by setStatus mirrors it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates both copies of the status. commit writes synchronously, so readStatus, called
     * anywhere in the app, sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor edit = settings.edit();
            if (null != edit) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so callers must call setStatus before
     * this. For example, savePlaylist sets ERROR_SAVING first, and receivers then read
     * "ERROR_SAVING" from EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        // Any errors/status that the client might need to know about are broadcast.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the persisted status, so EXPANDING or LOADING stays reported until a later
     * setStatus in this class replaces it.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Assigned in onCreate, which the platform runs before onStartCommand and onHandleIntent, so
     * every broadcast here has an instance to use.
     */
    private LocalBroadcastManager broadcaster = null;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy;
     * volatile makes each new reference visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so once set it stays true for the
     * life of this service instance.
     */
    private volatile boolean cancelled = false;

    @Override
    public void onDestroy() {
        // Stop a running load and a running expansion, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly, while the expander below uses
            // its own cancel() method.
            if (null != loader) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // This check does not look at status, so a running expansion is cancelled even while the
        // status is SAVING.
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            final boolean isLoadAction = ACTION_LOAD.equals(action);
            final boolean isSaveAction = ACTION_SAVE.equals(action);
            final boolean isExpandAction = ACTION_EXPAND.equals(action);
            final boolean isCancelAction = ACTION_CANCEL.equals(action);
            if ((!isLoadAction) && (!isSaveAction) && (!isExpandAction) && (!isCancelAction)) {
                return;
            }

            // Expansion is marked before the branches so that isExpanding and isSavingOrExpanding
            // report it right away.
            final boolean isExpanding = isExpandAction;
            if (isExpandAction) {
                setStatus(PlaylistStatus.EXPANDING);
            }

            if (isLoadAction) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default applies only when the intent carries no max-age extra at
                // all.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // A cancel can come from onStartCommand's flag, from the loader's state or
                    // from the expander, so each is checked. Cancellation takes priority over a
                    // playlist that was loaded anyway.
                    if ((cancelled) || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The static current playlist is replaced only after a successful, uncancelled
                    // load, so a failed load leaves the previous one in place for expand and save.
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent intentL = new Intent();
                            intentL.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                            intentL.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentL.putExtra(EXTRA_FILENAME, filename);
                            intentL.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentL);
                        }
                    } else {
                        Intent intentN = new Intent();
                        intentN.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                        intentN.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentN.putExtra(EXTRA_STATUS, status.name());
                        intentN.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentN);
                    }
                }
                return;
            } else if (isExpanding) {
                // Read once into a local so the rest of this branch works from one playlist even
                // if the static field is reassigned meanwhile.
                final Playlist current = currentPlaylist;
                if (null != current) {
                    final String playlistId = current.id;
                    // A missing extra yields 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so callers need to supply
                    // all four resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the save flag set still
                    // leads to savePlaylist, which rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist playlist = null;
                    // A cancel already received stops expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null , current.id);
                        return;
                    } else if (null != current) {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field before the work starts so that a cancel arriving
                            // while withTracks or build runs can reach it.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                // The expander is seeded with the current playlist's details; the
                                // resource arrays give the tracks to withTracks.
                                expander.author = current.author;
                                expander.category = current.category;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                playlist = expander.withTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after the build because onStartCommand or onDestroy may have
                    // cancelled the expander while it ran on this thread.
                    if ((null != expander) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null , playlistId);
                        return;
                    }
                    if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the newly built playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            Intent intentE = new Intent();
                            intentE.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                            intentE.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentE.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentE);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // receivers get PLAYLIST_EXPANDED before they get PLAYLIST_SAVED or an
                        // error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null , playlistId); }
                    return;
                }
                // Reached when no playlist has been loaded or set, so the error broadcast carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (isSaveAction) {
                // With no current playlist or no filename, savePlaylist turns this SAVING status
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (isCancelAction) {
                // The cancel itself was already carried out in onStartCommand; the queued intent
                // only has to be consumed here.
                return;
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The platform calls onStartCommand on the main thread as each start arrives, before the
        // intent waits in the queue behind work in progress. That is why a cancel is acted on here
        // rather than in onHandleIntent. The intent is still passed to super, so it is queued and
        // later reaches the no-op cancel branch.
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            Audio530665_PlaylistManager.this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
