/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. A load reads a
 * file through a PlaylistLoader and rejects it if it is too old. An expand rebuilds the static
 * current playlist with tracks taken from resource string arrays, and can then save it. A save
 * writes the current playlist back to a file. Every step records a PlaylistStatus through
 * setStatus, both in a field and in shared preferences, so the static is… helpers can query
 * progress from other components. A cancel action is intercepted in onStartCommand, which flags
 * the running loader and expander.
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

public class Audio530663_PlaylistManager extends IntentService
{
    /**
     * Shared by the action and broadcast names; getActionPrefix hands it out so receivers can
     * build matching filters.
     */
    public static final String PREFIX = "com.mivorio.dev455392.app971171.Audio530663.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app971171.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app971171.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app971171.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app971171.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by the cancel action and never cleared, so any later load or expand handled by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. Successful loads and expands replace it, as
     * does setCurrentPlaylist; expand and save read from it.
     */
    private static Playlist currentPlaylist;
    /**
     * The same field serves loads and saves and is replaced on each, so onDestroy and cancel act
     * on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio530663_PlaylistManager()
    {
        super("Audio530663_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, unlike the one-day default
     * applied when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio530663_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the file opened without being cancelled or failing and is not
     * stale; otherwise it returns null and the status records why. A cancelled open leaves the
     * status at LOADING, and the caller detects the cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        if (null == loader)
        {
            return null;
        }
        try
        {
            // Taken before open, so the age is measured from the start of this request rather than
            // after the file was read.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long age = now - loader.timestampMillis;
                // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age
                // exceeds the limit and the result is STALE. A negative age, from a timestamp in
                // the future, is treated as stale too.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Validates the input, marks SAVING, wraps the playlist in a loader and writes it. It then
     * broadcasts SAVED with the filename, or ERROR with status ERROR_SAVING when the input is null
     * or empty or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (null == playlist || null == filename || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Storing the saving loader in the shared field means a cancel action can still flag it,
        // whereas onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader)
        {
            return;
        }
        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent broadIntent = new Intent();
            broadIntent.setAction(Audio530663_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadIntent.putExtra(Audio530663_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadIntent);

        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Writes the field first and then the preferences. commit is synchronous, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // This preferences name and the "STATUS" key must match readStatus, or the static queries
        // fall back to UNKNOWN.
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev455392.app971171.Audio530663.PlaylistManager", Context.MODE_PRIVATE);
        if (null == preferences)
        {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (null == editor)
        {
            return;
        }

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and how. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadIntent = new Intent();
        broadIntent.setAction(BROADCAST_ERROR);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
        {
            broadIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadIntent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio530663_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the name written by
     * setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev455392.app971171.Audio530663.PlaylistManager", Context.MODE_PRIVATE);
        if (null == preferences || !preferences.contains("STATUS"))
        {
            return status;
        }
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus of any instance,
     * even after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Set before validation, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (null == filename || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so cancellation wins over success: a playlist read before
                // the cancel arrived is discarded and CANCELLED_LOADING is broadcast. The expander
                // may still be held from an earlier expand request.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist)
                {
                    if (null != playlist)
                    {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction(Audio530663_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load keeps
                        // the previous one available for expand and save.
                        currentPlaylist = playlist;
                        broadIntent.putExtra(Audio530663_PlaylistManager.EXTRA_FILENAME, filename);
                        broadIntent.putExtra(Audio530663_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadIntent);
                    }
                    return;
                }
                // Sent with the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can decide whether to rebuild the playlist.
                Intent broadIntent = new Intent();
                broadIntent.setAction(Audio530663_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadIntent.putExtra(Audio530663_PlaylistManager.EXTRA_STATUS, status.name());
                broadIntent.putExtra(Audio530663_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadIntent);
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source
                // halfway through the expansion.
                final Playlist lastPlaylist = currentPlaylist;
                if (null == lastPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = lastPlaylist.id;
                // A missing extra yields resource id 0, which is passed straight to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename still enables saving when the
                // flag is set, and savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                }
                else if (null != lastPlaylist)
                {
                    final Resources resources = getResources();
                    if (null != resources)
                    {
                        // The expander takes the id and title, then the metadata copied below, and
                        // appends tracks built from the four arrays, which are read from resources
                        // in parallel.
                        expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                        if (null != expander)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] desc = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = lastPlaylist.description;
                            expander.imageUrl = lastPlaylist.imageUrl;
                            expander.author = lastPlaylist.author;
                            expander.category = lastPlaylist.category;
                            expandedPlaylist = expander.withTracks(files, titles, desc, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while building still wins here: even a fully built
                // playlist is dropped and CANCELLED_EXPANDING is broadcast below.
                if (null == expander || !expander.isCancelled())
                {
                    if (null != expandedPlaylist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is AudioService notification, then the shared playlist and
                        // EXPANDED broadcast, then the optional save. Receivers therefore see
                        // EXPANDED before SAVED, and the save writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist)
                        {
                            Intent broadIntent = new Intent();
                            broadIntent.setAction(Audio530663_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadIntent.putExtra(Audio530663_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadIntent);
                        }
                        if (save)
                        {
                            // Save playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // SAVING is also set inside savePlaylist; the save uses whatever currentPlaylist
                // holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (Audio530663_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here, on the main thread, because onHandleIntent processes queued
        // intents one at a time and would only reach the cancel after the running work finished.
        // The intent still goes to super, so it is also queued and arrives in onHandleIntent as a
        // no-op.
        if ((null != intent) && (Audio530663_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (null != loader)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
