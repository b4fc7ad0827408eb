/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService and track caching through a bound AudioCacheService. The playlist either comes from
 * Audio530665_PlaylistManager, which loads, expands and saves it in the background, or is built
 * straight from resource arrays. Results come back as local broadcasts to four receivers. onStart
 * binds both services and registers the receivers, and onStop undoes all of it. Player buttons and
 * context menu actions mostly become intents to the services. The context menu also sets a track
 * as a ringtone, notification or alarm sound once permissions allow, shares it, or runs a
 * background lookup whose result fills a managed info dialog.
 */
package com.mivorio.dev455392.app971171;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player controls and as the item-click and context-menu
 * listener that PlaylistAdapter calls for each row. Playback and cache state lives in the
 * services; this class keeps its own playlist reference in step with the service's copy.
 */
public class Audio530665 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    /**
     * -1 means the app label resource has not been looked up yet; onCreate resolves it through
     * AppInfo, and share actions use it to name the app in their fallback text.
     */
    int appLabelRes = -1;
    /**
     * Set only when onToolbarSwatchReady gets a primary colour other than -1, and then painted
     * behind the music controls.
     */
    private int toolbarColor;

    //region Playback state
    private int permissionRequestType = -1;
    /**
     * permissionRequestType and this index hold a pending "set as sound" request while permission
     * dialogs or the system settings screen are open. -1 in either means nothing is pending. Type
     * 1 is ringtone, 2 is notification and 3 is alarm, and the type doubles as the
     * requestPermissions request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private int permissionTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyToolbarColors derives one from the toolbar theme or swatch; it
     * colours play, pause, previous, next, the time texts, the title and the enabled shuffle and
     * repeat indicators.
     */
    private int activeColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding becomes true as soon as
     * bindService is called. onStart binds only while both are false, so a bind still in progress
     * is not repeated, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most callers check it
     * for null because it can be missing before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Null until the cache connection arrives. Context menu cache actions then fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * These four flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them. shareActionEnabled does the same for the toolbar share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the playlist is managed by Audio530665_PlaylistManager (loaded, expanded and saved
     * as a file); false when onCreate builds it from resource arrays. It is kept across recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the service and the playlist are present.
     * onServiceConnected and refreshPlaylistView clear it once they act on it.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    //endregion

    //region Receivers, broadcasts, Async tasks
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered. onStart creates and registers it when
     * null, and onStop unregisters it and nulls it, so a repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one cache check runs; syncCache cancels the previous task before it starts a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    //endregion

    //region Misc UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null when the menu is not built yet or the item was
     * removed because no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for while refreshMenuItem was still null.
     * onCreateOptionsMenu starts it once the item exists, and the flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK button and cancel
     * clear it. When restored true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * also reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is saved with the state and applied after layout
     * in onPrepareDialog, so a rotated dialog reopens where it was.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog, filled by showTrackInfo and carried across
     * recreation as "TrackInfo..." extras. showTrackInfo sets artist, album and year to empty
     * strings, so their sections are then hidden.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Flips on each blink tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it. Lookup results use it to
     * change dialogs.
     */
    private final Handler uiHandler = new Handler();
    //endregion

    //region Data
    private Playlist playlist;
    private AudioCacheManager cacheSession;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once, as soon as both the service and the playlist are there.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose info lookup is in progress. It is saved as "GettingTrackInfo", so after
     * recreation onCreate knows a lookup was pending and re-showing dialog 3 restarts it.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup (station, asset or stream task). The progress dialog's cancel and
     * onDestroy cancel it; showTrackInfoDialog drops it once it has delivered.
     */
    BackgroundTask pendingTask;
    private int displayRotation = -1;
    /**
     * When an item's uri equals this value, isNewUrl is false and the info dialog shows empty
     * station info instead of querying the stream. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadUrl;
    //endregion

    //region Player UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi compares it with the "no track" string, and it is restored as
     * "StatusText".
     */
    private String statusText;

    //endregion

    //region Service connection
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            LocalBinder localBinder = (LocalBinder) binder;
            // The binder exposes the service through serviceRef.get(), so audioService may still
            // be null afterwards; the checks below allow for that.
            audioService = (AudioService) localBinder.serviceRef.get();

            serviceBound = true;

            // Updates seek bar, times, title and buttons from the service before any playlist
            // change below.
            refreshPlaybackUi();

            // A connection to a service that is paused on this playlist starts the blinking time
            // at once, without waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, adopts this activity's list with
                // start index 0 and without playing after load.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayAfterLoad(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayAfterLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A track index from the launching intent wins over the generic "start at the
                // beginning" request, and both are consumed here so neither fires twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

           // Indicators come from the saved preferences, which may differ from the modes stored in
           // the playlist that was just adopted.
           updateShuffleIndicator(getShuffleMode());
           updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference, so code that
            // checks just for null can still reach it.
            serviceBound = false;
        }
    };
    //endregion

    //region Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            LocalBinder localBinder = (LocalBinder) binder;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();

            cacheBound = true;

            // The file is selected and merged before syncCache runs, so the background check
            // compares the merged records with the files on disk.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio530665_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService is left as it was; the menu actions that fall back to intents only do
            // so while it is null.
            cacheSession = null;
        }
    };
    //endregion

    //region Blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //endregion

    //region Progress updater runnable
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();

            // -1 means the service has no position; the bar is set to that value and the time
            // shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    //endregion

    //region Helper functions
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String titleAlbum = title;

                // The parenthesis is opened only when at least one of artist, album and year is
                // present, and each later part gets its own ", " separator.
                if (hasArtist || hasAlbum || hasYear) {
                    titleAlbum = titleAlbum + " (";
                    if (hasArtist) {
                        titleAlbum = titleAlbum + artist;
                        if (hasAlbum) {
                            titleAlbum = titleAlbum + ", " + album;
                        }
                        if (hasYear) {
                            titleAlbum = titleAlbum + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleAlbum = titleAlbum + album;
                        if (hasYear) {
                            titleAlbum = titleAlbum + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleAlbum = titleAlbum + year;
                    }
                    titleAlbum = titleAlbum + ")";
                }

                nowPlayingText = titleAlbum;
                if (item.hasWebUrl())
                {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.url;
                }
            }
            else
            {
                nowPlayingText = item.url;
                if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = "";
            }
        }

        // Never returns an empty string: even an empty inner text is still formatted into the
        // listening_to resource.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, after the write-settings check. The type and index are
     * stored first, because the permission result arrives later in another callback. With storage
     * permission already granted it calls setRingtone for type 1, 2 or 3 at once and clears the
     * pending state. Otherwise it asks for the permission, showing an explanation first when the
     * system advises one.
     */
    private void ensureStoragePermissionThenSet(int type, int trackIndex) {

        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            // The explanation dialog uses one listener for both buttons. OK asks for the
            // permission; Cancel, any other button and dismissal clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the type (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to the sound type.
                                        ActivityCompat.requestPermissions(Audio530665.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
            }
        } else {
            // A type other than 1, 2 or 3 sets nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks Audio530665_PlaylistManager to load the saved playlist file unless it is older than
     * maxAge milliseconds. The outcome arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge){
        Intent intent = new Intent("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.LOAD", null, this, com.mivorio.dev455392.app971171.Audio530665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME", "Audio530665_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. ShoutcastInfo.empty() is matched by identity, so only
     * that exact object, or null, counts as no station data. Otherwise the station description is
     * added under the title after a blank line, and the status, listener counts, peak, maximum and
     * bitrate become one line each.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {

        if (info == null || info == ShoutcastInfo.empty())
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
            trackShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
            getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackDescription = item.description;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
    }

    /**
     * Final step of an info lookup. It clears pendingTask and pendingItem so a later recreation
     * does not start the lookup again. The dialog work is then posted to the UI handler: drop the
     * progress dialog (id 3), fill the fields, reset the scroll and show the info dialog (id 2).
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog instead of just hiding it,
                    // so it is not recreated when the activity is restored.
                    removeDialog(3);

                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    // Brings the newly loaded playlist in line with the one the service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matchesPlaylist(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                // The service's index is trusted only while it points at the item the service is
                // playing in the new list too. Otherwise the playing item is looked up in the new
                // list, first as an item and then by uri.
                int index = servicePlaylist.currentIndex();
                // Example: the service reports index 4, but in the new list row 4 holds another
                // item. The playing item is then found by indexOf, or by its uri, for instance at
                // 2, and the new list's current index becomes 2. An index of -1 or out of range
                // leaves the current index alone.
                if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) index = newPlaylist.indexOfUrl(currentItem.url);
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The new list inherits the service's player state, so rows drawn from it show the
            // real playing or paused state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it active; SEQUENTIAL and any
     * other value reset the drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then redraws the
     * indicator, stores the mode in preferences and shows the optional message. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastDisplayText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance, or a list already in the same order,
                // the shuffle above has done the work; shuffling again here would make the two
                // orders differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        if (toastDisplayText != null && toastDisplayText.length() > 0) {
            showToast(toastDisplayText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
     * tinted active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sends the repeat mode to the service and the local list, redraws the indicator and stores
     * the mode under REPEAT_MODE. Like setPlaylistMode, it shows a toast only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK/Cancel dialog that gives both buttons the same listener, so each listener must switch on
     * the button it receives; dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String message, Dialog.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller says playback is on and the service is also
     * playing this activity's playlist. In every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean audioActive = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioActive) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (audioActive) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null url is never new, so an item without a url never triggers a station query.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of setting a sound when the system does not let the app change settings. After
     * the user confirms, it opens the system screen for this package with request code 50, and
     * onActivityResult continues with the storage step. Declining or dismissing clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev455392.app971171"));
                            Audio530665.this.startActivityForResult(intent, 50);
                        } break;
                        case Dialog.BUTTON_NEGATIVE: {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        } break;
                        default: {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Empty or null messages are ignored, so callers can pass an optional text straight through.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A highlight of -1 means the swatch gave none; the primary text colour of the toolbar theme
     * is used instead, and activeColor is left unchanged when no toolbar theme resolves.
     * inactiveColor starts equal to activeColor and is replaced by the toolbar theme's secondary
     * text colour when that theme resolves. Both colours are then painted on the controls.
     */
    private void applyToolbarColors(int highlightColor) {

        if (highlightColor == -1) {

            int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                highlightColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainStyledContext(this, toolbarThemeResId));
                activeColor = highlightColor;
            }
        }
        else {
            activeColor = highlightColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyledContext(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone request has phone service. Each failed
     * check shows its own long toast. The item, the playlist folder and the sound type then go to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {

                    if (item.trackType.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();

                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app971171.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app971171.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app971171.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String total) {

        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView == null) return;
        totalTimeView.setText(total);
    }

    /**
     * Marks the track as current, gives the service this playlist and asks it to play the index.
     * The item is read from the adapter, so an index the adapter cannot serve does nothing beyond
     * the index change. Without a bound service nothing is sent either.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayAfterLoad(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio530665.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app971171.extra.TRACK_INDEX", index);

                startService(intent);

                // Nulled so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // When not bound yet, the play intent is also used to bind; the connection
                // callback then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                    // refreshPlaybackUi is called from onServiceConnected()
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {

        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView == null) return;
        currentTimeView.setText(currentTime);
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * no title view exists.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView == null) return;
        trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio530665_PlaylistManager. An
     * expander with this activity's key, current modes and class name is registered as the
     * manager's current playlist. The EXPAND intent then names the files, titles, descriptions and
     * types arrays and asks for the result to be saved. PLAYLIST_EXPANDED, or an ERROR_EXPANDING
     * status, ends the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530665_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio530665/playlist_971171_455392_530665";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio530665_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530665_track_files);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530665_track_titles);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530665_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530665_track_types);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME", "Audio530665_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: a cache check is started, an adapter is created the first time
     * and updated after that, and the list scrolls to the saved "listIndex". With both the
     * playlist and the service present it then handles any pending auto-play.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;
        syncCache();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio530665));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int positionToSelect = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(positionToSelect);
        }

        if (playlist == null || audioService == null) return;

        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // track already paused on this list is not restarted. The index is consumed either way.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            // Without auto-play, track 0 starts under the same service-state condition, and only
            // when a start was requested.
            if (!startPlaybackPending) return;
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        }

        // Reached only with both playlist and service present; earlier returns leave the request
        // pending for onServiceConnected.
        startPlaybackPending = false;
    }

    /**
     * Checks the cache records of the list against the files on disk and the playback state, in
     * the background.
     */
    private void syncCache() {
        // cancel(true) lets the old loop stop at its next isCancelled check and keeps the old
        // task's onPostExecute from refreshing the list.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    //region Preferences
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app971171.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. The playlist and service fallbacks are used only when
     * no preferences object is returned, because a stored name always yields a mode and valueOf
     * throws on an unknown one.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    //endregion

    private void savePlaybackState() {

        if (layoutManager == null) return;

        int position = 0;
        position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;

        ed.putInt("listIndex", position);
        if (playlist != null) {
            ed.putString("playerState", playlist.playerState.name());
            ed.putInt("currentTrack", playlist.currentIndex());
        }
        ed.commit();
    }

    /**
     * Compares with isSamePlaylist, so an equivalent list counts even when it is a different instance.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    //endregion

    //region System utilities

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio530665.this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as a phone; only a reported type of PHONE_TYPE_NONE
     * disables ringtone setting.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present the animation starts by expanding its action view. Without it,
     * refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also looks the seek bar up when it was cleared, so the reset works right after onStop nulled
     * it.
     */
    private void resetProgress() {

        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Collapsing a missing item is skipped, but the pending flag is always cleared.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }
    //endregion

//region UI updaters
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

            seekBar.setMax(audioService.getDuration());

            // The service title replaces the shown text only when nothing real is shown yet, so a
            // newer text from a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getCurrentTitle());
            }

            // -1 from getPosition or getDuration means unknown and is shown as 0:00.
            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int total = audioService.getDuration();
            if (total != -1) {
                setTotalTimeText(TimeFormat.format(total));
            }
            else {
                setTotalTimeText("0:00");
            }

            // Start updating progress bar
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only while it plays this playlist; the time text follows
        // the drag either way. Changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (!fromUser || audioService == null) return;

                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
}
//endregion

    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.SAVE", null, this, com.mivorio.dev455392.app971171.Audio530665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME", "Audio530665_playlist.json");
        Audio530665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing while currentTimeView has not been looked up; otherwise stops the timer and
     * forces the time visible, since blinking may have left it hidden.
     */
    void stopBlinking() {

        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE); // Be sure that time is shown
        }
    }

    /**
     * The lookup has delivered its result, so it is no longer pending: a rotation must not start
     * it again.
     */
    void clearPendingLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A newly shown item opens at the top of the info dialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    //region Interfaces
    @Override
    public void onItemClick(int index){

        if (index < 0) return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index){

        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {

            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with phone service, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermissionThenSet(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Biz logic
    @Override
    public void onClick(View view) {

        if (view == null) return;

        Intent intent;

        switch (view.getId()) {

            case R.id.play:

                // The service is given this playlist before play, so the button always plays this
                // list at its current track, or at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, Audio530665.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app971171.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio530665.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio530665.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:

                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null, Audio530665.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without the service on this list, only the highlighted row moves; nothing
                    // starts playing.
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, Audio530665.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:

                // Toggle based on the stored mode, not on the playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:

                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;
        AudioItem item;

        // The menu item id carries the track index and the group id selects the action, matching
        // what onCreateContextMenu adds.
        int index = menuItem.getItemId();
        // An item id of -1 carries no row index and is left to the base class.
        if (index == -1) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {

            case 1: // Ringtone
                // The sound entries check permissions first. Without write-settings permission the
                // dialog path runs, otherwise the storage step runs directly. Each returns true
                // once started even if a dialog still has to be answered.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // lookup. Returns true even without a playlist or item.
            case 6: // Track info
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        item.trackType.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            case 4: // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            // buildNowPlayingText never returns empty, so this fallback to the app
                            // name only guards against a null.
                            if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Groups 11 to 19 are per-row playback and cache actions. The case always returns
            // true, whether or not the action found what it needed.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:

                switch (menuItem.getGroupId()) {
                    case 14:
                    case 15: // Play

                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16: // Pause

                        // Pause and stop reach the service only when it is playing this playlist
                        // and the row is its current track; otherwise the menu action does nothing.
                        if (audioService != null) {
                            // Pause only reaches the service when the row is the current track of
                            // the playlist the service is playing.
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {

                                audioService.startIndex = 0;
                                audioService.setPlayAfterLoad(false);
                                intent = new Intent(audioService.getPauseAction(), null, Audio530665.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17: // Stop

                        if (audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {

                                audioService.startIndex = 0;
                                audioService.setPlayAfterLoad(false);
                                intent = new Intent(audioService.getStopAction(), null, Audio530665.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // For the current track of the service's playlist, the player seeks to 0 and,
                    // when the cache is bound, the stored progress for that uri is reset. Any
                    // other row only has its stored progress reset, which needs the cache service.
                    // The rows are redrawn only when something was done.
                    case 18: // Go to start
                        boolean handled = false;

                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {

                                    audioService.startIndex = 0;
                                    audioService.setPlayAfterLoad(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) cacheService.setProgress(playlist.urlAt(index), 0);

                                    handled = true;
                                }
                                else {

                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.urlAt(index), 0);
                                        handled = true;
                                    }
                                }
                                if (handled) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 12: // Download

                        if (playlist != null) {
                            item = playlist.getItem(index);
                            // Live streams and items that are not cacheable are never downloaded.
                            // Without a bound cache service the download request is sent as an
                            // intent with autoplay off.
                            if (item != null && item.isCacheable() && !item.trackType.isLive()) {

                                if (cacheService != null) {
                                    cacheService.downloadFile(item.url);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev455392.app971171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback here.
                    case 13: // Cancel download

                        if (playlist != null) {
                            if (cacheService != null) {
                                item = playlist.getItem(index);
                                if (item != null) {
                                    cacheService.cancelDownload(item.url);
                                }
                            }
                        }
                        break;

                    case 19: // Delete file

                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(item.url);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev455392.app971171.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", item.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 11: // Download and play

                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                                // Each PendingIntent gets its own request code from
                                // UniqueIds. PendingIntents that differ only in
                                // extras are treated as the same, so a shared code would make them
                                // replace one another.
                                final int requestCode = UniqueIds.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = item.title;

                                intent = new Intent("com.mivorio.dev455392.app971171.audio.action.PLAY", null, Audio530665.this, AudioService.class);
                                intent.putExtra("com.mivorio.dev455392.app971171.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYLIST_MANAGER_PREFIX", Audio530665_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev455392.app971171.extra.TITLE", title);
                                }

                                // A second PendingIntent carries a load request for the playlist
                                // file, so a player started from the finished download can reload
                                // this list.
                                Intent playlistLoadIntent = Audio530665_PlaylistManager.createLoadIntent(Audio530665.this, "Audio530665_playlist.json");
                                intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, 0));

                                // The play intent is wrapped so the cache service can fire it once
                                // the download is done. Without a bound cache service the same
                                // PendingIntent travels in a DOWNLOAD intent with autoplay on. If
                                // no PendingIntent is returned, an error toast is shown instead.
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(item.url, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        intent = new Intent("com.mivorio.dev455392.app971171.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", item.url);
                                        intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio530665.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                }

                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    //endregion

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and wires the controls, restores saved state, reads the auto-play
        // request and starts the playlist. The playlist comes from the manager when it is
        // expandable, or is built from resources at once. Then ads, display rotation and the
        // default control colours are set up.
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530665_activity_title);

        // The music controls are inflated into the stub; if inflation gives no view, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) appLabelRes = AppInfo.getAppNameResId(this);

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored: dialog state, lookup state, status text,
        // refresh flags and whether the list is expandable. A stored pendingItem means a lookup
        // was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starting is never requested at creation; only autoPlayTrack can start playback here.
        startPlaybackPending = false;

        // When the manager is already loading or expanding, no new request is sent and the result
        // arrives as a broadcast. On a fresh start the expandable flag is still computed, and a
        // running expansion resumes the refresh animation.
        if (Audio530665_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530665_track_types, R.array.Audio530665_track_files);
                needRefreshAction = playlistExpandable;

            }

            if (Audio530665_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530665_track_types, R.array.Audio530665_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while the info dialog is shown or a lookup is pending, and
                // otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms. A saved file older than that is
                // not loaded.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
            else {
                // A list that is not expandable is built directly from the four resource arrays
                // with the saved modes and shown at once; there are no load or expand broadcasts
                // for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio530665/playlist_971171_455392_530665";
                expander = expander.fromResources(this, R.array.Audio530665_track_files, R.array.Audio530665_track_titles, R.array.Audio530665_track_descriptions, R.array.Audio530665_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout, AdPosition.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet; onToolbarSwatchReady repaints with the real colours
        // later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch(id) {

            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3: // Getting info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout, AdPosition.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = true;

        switch (menuItem.getItemId()) {

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            // Shares the service's current title when it has a track and the title is not the "no
            // track" text, plus the item's web url. Without such a track it falls back to the
            // current playlist item, and with nothing at all to a text naming the app.
            case R.id.share:

                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasWebUrl()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += item.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it after the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio530665.this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:

                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {

            case 2: // Track Info
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its text;
                            // scrolling earlier could land short of the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3: // Getting info
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // The stream is queried unless its uri matches the one stored in
                        // lastBadUrl; a match shows the dialog with empty station info.
                        if (isNewUrl(item.url)) {

                            pendingItem = item;
                            Audio530665_StationInfoCallback callbacks = new Audio530665_StationInfoCallback(this, item);

                            pendingTask = new ShoutcastInfoTask(callbacks);
                            ((ShoutcastInfoTask)pendingTask).execute(new String[]{item.url});
                        }
                        else {

                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // Non-live items read tags from the bundled asset or from the stream,
                        // reporting to the same listener.
                        Audio530665_TrackTagsListener callbacks = new Audio530665_TrackTagsListener(this, item);

                        if (item.isAsset()) {
                            pendingTask = new AssetInfoTask(callbacks);
                            try {
                                // Asset path example: folder audio and uri a.mp3 give audio/a.mp3;
                                // an empty or null folder, or no playlist yet (a dialog restored
                                // while the list loads), gives a.mp3.
                                String itemUri = item.url;
                                String path = (playlist != null) ? playlist.folder : null;
                                if (path == null || "".equals(path)) path = itemUri;
                                else path += "/" + itemUri;

                                ((AssetInfoTask) pendingTask).execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened ends the lookup at once, and a
                                // fallback runnable is posted for the item instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio530665_ItemInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            pendingTask = new StreamLoadTask(callbacks);
                            ((StreamLoadTask)pendingTask).execute(new String[]{item.url});
                        }
                    }
                }
                else {

                    if (uiHandler != null) {
                        uiHandler.post(new Audio530665_TrackInfoFailure(this));
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem submenuItem;

        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio530665_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept across a configuration change before returning the
        // base value.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app971171.audio.action.START", null, Audio530665.this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev455392.app971171.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app971171.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app971171.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app971171.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app971171.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app971171.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app971171.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app971171.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app971171.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio530665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again; with seekBar null, any pending
        // progress tick ends its chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int highlightColor) {

        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    //region Misc
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev455392.app971171.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
                // valueOf requires the state extra to be a State name.
                AudioService.State playbackState = AudioService.State.valueOf(state);

                switch (playbackState) {
                // Stopped resets progress and buttons and blanks the title, unless the title
                // already shows "no track".
                case Stopped:

                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the new track's title and the pause button while the position is
                // reset to 0:00.
                case Preparing:

                    if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Playing:

                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts blinking the current time.
                case Paused:

                    updatePlayPauseButtons(false);

                    // Start blinking the progress text
                    if (blinkTimer != null) blinkTimer.start();
                    break;
                }

                // Every state change redraws the rows so the playing or paused marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio530665.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev455392.app971171.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". With the service stopped while a real title is
                // shown, the title is blanked instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A cache record changed, or the records were loaded and are then checked against the
         * files on disk: the rows show the new cache state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev455392.app971171.AudioCache.broadcast.LOADED".equals(intent.getAction())) syncCache();
            if (recyclerView != null && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Both ringtone broadcasts are received, but neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev455392.app971171.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app971171.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists delivered by Audio530665_PlaylistManager. A loaded or expanded list takes
     * the stored modes, is synced with the service and shown. PLAYLIST_NOT_LOADED falls back to
     * expanding. Expansion results and expansion errors end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist newPlaylist;
            boolean playingOriginalPlaylist;

            if ("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the activity, so the service can be moved to the new
                // list.
                playingOriginalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio530665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back at once; expanded lists are not saved here,
                    // since the expand request asked the manager to save.
                    savePlaylist();

                    if (playingOriginalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                playingOriginalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio530665_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingOriginalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the status extra to be a PlaylistStatus name. Only
                    // ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist row with the files on disk and with the
     * service's state, off the UI thread. It reads the owner's fields directly and checks
     * isCancelled before each row. The result tells whether any record was written, so
     * onPostExecute knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio530665 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updatePlaylist = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {

                final boolean cacheEnabled = CachePreferences.isCacheEnabled();

                final boolean autoDownload = CachePreferences.isAutoCacheEnabled();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isSameTrack = item.matches(nowPlayingItem);
                            if (owner.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUrl);
                                // A local record whose file is missing, or any local record while
                                // caching is disabled, is marked as not downloaded.
                                if (cacheItem.isLocal) {
                                    boolean missing =
                                            !cacheEnabled || owner.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(owner.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (missing) {
                                        owner.cacheService.setDownloaded(itemUrl, false);
                                        updatePlaylist = true;
                                    }
                                } else {
                                    // A DOWNLOADED record is confirmed when its file exists and
                                    // reset to NONE when not. Either way the row counts as
                                    // changed.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists =
                                                cacheEnabled && owner.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.path)).exists();
                                        if (exists) {
                                            owner.cacheService.setDownloaded(itemUrl, true);
                                        } else {
                                            owner.cacheService.setStatus(itemUrl, CacheItem.Status.NONE);
                                        }
                                        updatePlaylist = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        owner.cacheService.downloadFile(item.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isSamePlaylist || !isSameTrack) {
                                        owner.cacheService.setStatus(itemUrl, CacheItem.Status.STOPPED);
                                        updatePlaylist = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state. When the service is neither playing nor paused,
                            // the loop moves to the next row and the record is left as it is.
                            if (isSamePlaylist && isSameTrack) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    service = owner.cacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setStatus(itemUrl, newStatus);
                                updatePlaylist = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run. Records that are
                    // already consistent, or not DOWNLOADED, are skipped, so updatePlaylist turns
                    // true only when a record is written.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (owner.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.isLocal) {
                                    boolean missing =
                                            !cacheEnabled || owner.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !new File(owner.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (missing) {
                                        owner.cacheService.setDownloaded(itemUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists =
                                            cacheEnabled && owner.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.path)).exists();
                                    if (exists) {
                                        owner.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        owner.cacheService.setStatus(itemUrl, CacheItem.Status.NONE);
                                    }
                                }
                                updatePlaylist = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updatePlaylist);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            final Boolean updatePlaylist = (Boolean) result;
            if (!isCancelled() && updatePlaylist) {

                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion
}
