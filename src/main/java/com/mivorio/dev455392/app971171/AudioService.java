/*
 * Plays one playlist at a time through a single reused MediaPlayer. It is driven by started
 * intents in onStartCommand and by methods that bound screens call through LocalBinder. A play
 * request for a playlist the service does not hold is parked in pendingPlaylistId, startIndex and
 * playAfterLoad while a PendingIntent asks a manager to load it. The managers' worker-thread
 * callbacks are posted to the main thread through the static instance. startItem picks an asset,
 * cached file or stream URL and prepares it asynchronously, and the player listeners start,
 * advance or fail. setState mirrors every state into the playlist and broadcasts it.
 */
package com.mivorio.dev455392.app971171;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it for its state and
 * send it the actions below as started intents. Every change is broadcast locally, so the screens
 * follow it.
 */
public class AudioService extends Service {
    /**
     * Stopped means no item is loaded. Preparing lasts from startItem until onPrepared.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * These constants are private, so screens get the action strings through the get...Action
     * methods below.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev455392.app971171.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev455392.app971171.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev455392.app971171.audio.action.STOP";
    private static final String ACTION_PREV = "com.mivorio.dev455392.app971171.audio.action.PREV";
    private static final String ACTION_NEXT = "com.mivorio.dev455392.app971171.audio.action.NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev455392.app971171.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev455392.app971171.audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev455392.app971171.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app971171.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev455392.app971171.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev455392.app971171.extra.AUDIO_ITEM";

    /**
     * The running service, for the static playlist hooks. Set and cleared on the main thread.
     */
    private static AudioService instance;

    /**
     * Index to play when a playlist is delivered while playAfterLoad is set.
     */
    public int startIndex;
    /**
     * Together with startIndex, these two fields describe a deferred play. playlistDelivered
     * clears both when a playlist with pendingPlaylistId arrives.
     */
    private boolean playAfterLoad;
    private String pendingPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem item;
    private State state = State.Stopped;
    /**
     * This is true only between onPrepared and the next reset. It guards getDuration, getPosition
     * and seekTo, which need a prepared player.
     */
    private boolean prepared;
    /**
     * True when the current item plays from its remote URL rather than a cached copy.
     */
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so the static delivery hooks can reach this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // It clears the reference only if it still points to this object, leaving any instance
        // stored by a later onCreate.
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            // The native player is freed here. A later service creates a new one in startItem.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as an unknown action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // The index is -1 when the extra is missing, and play turns that into 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // A deferred play for a playlist the service does not hold: have the manager load it,
            // and play once onPlaylistLoaded delivers it.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // These stay held until playlistDelivered sees a playlist with this id.
                pendingPlaylistId = playlistId;
                startIndex = index;
                playAfterLoad = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // When the load cannot be sent, the deferred play is dropped.
                    // pendingPlaylistId stays set but is ignored while playAfterLoad is false.
                    playAfterLoad = false;
                }
            } else {
                // This branch is also reached when the playlist is already held or no load intent
                // came with the request. play returns early when there is no playlist.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            // startItem runs only when playPrevious reports a track to move to. Otherwise the
            // current playback goes on unchanged.
            if (playlist != null && playlist.playPrevious()) {
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == State.Playing) {
                pause();
                // The broadcast carries the paused item so that a later PLAY_IF_PAUSED can send it
                // back and resume that same track only.
                Intent paused = new Intent("com.mivorio.dev455392.app971171.broadcast.PAUSED");
                paused.putExtra(EXTRA_AUDIO_ITEM, item);
                broadcast(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem paused = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A stale request, sent after the track changed or playback stopped, finds no match
            // and does nothing.
            if (state == State.Paused && AudioItem.isSame(paused, item)) {
                resume();
            }
        }
        // "...audio.action.START" only starts the service.

        return Service.START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker threads after a playlist was loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by the playlist managers on their worker threads with the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist delivered) {
        // Posting to the main looper keeps every change to playlist, item and state on the thread
        // that runs onStartCommand and the player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the post runs, not when it is made, so a playlist that
                // arrives after onDestroy is dropped.
                if (instance != null && delivered != null) {
                    instance.playlistDelivered(delivered);
                }
            }
        });
    }

    /**
     * A deferred play waiting on this playlist takes it and plays. Otherwise a delivered copy of
     * the playlist the service holds replaces it, keeping the current item; an empty copy is not
     * taken.
     */
    private void playlistDelivered(Playlist delivered) {
        // A deferred play wins even while another playlist is playing. The awaited id replaces
        // that playlist and plays startIndex.
        if (playAfterLoad && delivered.id != null && delivered.id.equals(pendingPlaylistId)) {
            playAfterLoad = false;
            pendingPlaylistId = null;
            playlist = delivered;
            play(startIndex);
        } else if (delivered != playlist && delivered.isSamePlaylist(playlist) && delivered.size() > 0) {
            // The current item's url is looked up in the new copy. For example, with "b.mp3" at
            // position 1 the copy's index becomes 1. When the url is absent, the -1 fails
            // isValidIndex and the copy keeps its own index.
            int index = (item != null) ? delivered.indexOfUrl(item.url) : -1;
            if (delivered.isValidIndex(index)) {
                delivered.setCurrentIndex(index);
            }
            // The state is copied so the replacing object reports the same player state as the one
            // it replaces.
            delivered.playerState = state;
            playlist = delivered;
        }
    }

    /**
     * Plays the track at index (the first one for a negative index), drawing a new shuffle order
     * that starts there. A paused track that is asked for again resumes; one that is already
     * playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        // An index the playlist gives no item for ends the request with the player untouched.
        AudioItem next = playlist.getItem(index);
        if (next == null) {
            return;
        }
        // For example, a PLAY for a paused track 2 resumes it, and a PLAY for a playing or
        // preparing track 2 does nothing. When stopped, the track restarts from the beginning.
        if (state != State.Stopped && next.matches(item)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        startItem(next);
    }

    private void startItem(AudioItem next) {
        if (next == null) {
            stopPlayback();
            return;
        }
        // The player is created once, with listeners that read the service's fields each time they
        // fire. Later tracks reset it to idle so setDataSource can be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // prepared is set before start, so position and duration are readable as soon
                    // as the Playing state is broadcast.
                    prepared = true;
                    mp.start();
                    setState(State.Playing);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When advance reports no next track, playback stops and the item is cleared.
                    if (playlist != null && playlist.advance(Playlist.Advance.TRACK_ENDED)) {
                        startItem(playlist.getCurrentItem());
                    } else {
                        stopPlayback();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail("MediaPlayer error " + what + ", " + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion and advance the playlist.
                    return true;
                }
            });
        } else {
            player.reset();
        }
        // The flag is cleared before the new source is set, so a failing source leaves no stale
        // prepared flag behind.
        prepared = false;
        item = next;
        streaming = false;

        try {
            if (next.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "tour" and url "a.mp3" give "tour/a.mp3". A null or empty
                // folder uses the url alone.
                String path = (folder != null && !"".equals(folder)) ? (folder + "/" + next.url) : next.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The offset and length pick the asset's byte range inside the packaged file. Once
                // setDataSource has returned, the descriptor can be closed.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A downloaded copy in the shared cache is preferred. Only without one does the
                // track stream from its URL and set streaming.
                String cached = cachedPath(next.url);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    player.setDataSource(next.url);
                    streaming = true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            fail(e.getMessage());
            return;
        }

        setState(State.Preparing);
        Intent text = new Intent("com.mivorio.dev455392.app971171.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.mivorio.dev455392.app971171.extra.NOW_PLAYING_TEXT", getCurrentTitle());
        broadcast(text);
        broadcast(new Intent("com.mivorio.dev455392.app971171.broadcast.TRACK_CHANGED"));
        // prepareAsync comes last, so onPrepared, which is delivered later on this thread, always
        // follows the three broadcasts above.
        player.prepareAsync();
    }

    /**
     * The file of a downloaded copy in the shared cache, or null.
     */
    private static String cachedPath(String url) {
        // This always reads the map registered as "audio_cache.dat", and gets null while
        // AudioCacheService has none registered.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        return (map != null && map.isCached(url)) ? map.getPath(url) : null;
    }

    private void pause() {
        // Pause is ignored in Preparing and Stopped.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Both callers check for Paused first.
        player.start();
        setState(State.Playing);
    }

    private void stopPlayback() {
        if (player != null) {
            // reset returns the player to idle but keeps it, with its listeners, for the next
            // startItem.
            player.reset();
        }
        prepared = false;
        item = null;
        streaming = false;
        setState(State.Stopped);
    }

    /**
     * Stops first, so the screens show the message after their stopped state.
     */
    private void fail(String message) {
        stopPlayback();
        Intent error = new Intent("com.mivorio.dev455392.app971171.broadcast.ERROR");
        error.putExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so a copy handed to the screens carries it,
            // and playlistDelivered passes it on to a replacement.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.mivorio.dev455392.app971171.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev455392.app971171.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This swaps the playlist without touching the player, so the current item keeps playing.
        this.playlist = playlist;
    }

    /**
     * true: play startIndex when the awaited playlist is delivered; false cancels that.
     */
    public void setPlayAfterLoad(boolean playAfterLoad) {
        // Cancelling leaves pendingPlaylistId set, but it is ignored while this flag is false.
        this.playAfterLoad = playAfterLoad;
    }

    public State getState() {
        return state;
    }

    /**
     * The item in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return item;
    }

    public String getCurrentTitle() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        // The title falls back to the url when it is null or empty.
        return (item.title != null && item.title.length() > 0) ? item.title : item.url;
    }

    public int getDuration() {
        // Returns -1 until onPrepared and again after any reset.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean hasTrack() {
        return item != null;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True when no track is going, so a requested autoplay may start.
     */
    public boolean isStopped() {
        return state == State.Stopped;
    }

    public void seekTo(int ms) {
        // The call is ignored before prepare. The broadcast carries the requested ms, not the
        // position the player settles on.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent("com.mivorio.dev455392.app971171.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev455392.app971171.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the getters report OFF and SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
