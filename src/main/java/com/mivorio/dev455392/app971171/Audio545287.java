/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService
 * and a bound AudioCacheService for downloads. The list reaches the screen in one of two ways: it
 * is built at once from resource arrays, or Audio545287_PlaylistManager loads or expands it and
 * announces the result by local broadcast. Each new list goes through syncPlaylist, so it picks up
 * the service's position, and then through refreshList, which hands it to the adapter. Broadcasts
 * from the services update the seek bar, title, buttons and row states. onStart binds and
 * registers the receivers and onStop undoes both, so the screen reacts only while it is started.
 * The row context menus set sounds, share a track, show track info or manage the cache.
 */
package com.mivorio.dev455392.app971171;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.dev455392.app971171.Playlist.RepeatMode;
import com.mivorio.dev455392.app971171.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's listener for row
 * clicks and row context menus, so every user action on the screen comes through the methods
 * below.
 */
public class Audio545287 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Reacts to the playback broadcasts that onStart registers: state changes, position ticks,
     * now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false while the service is unbound, while there is no
            // list, or while the service plays another list. In each of those cases the broadcast
            // is dropped, so playback started from elsewhere never touches these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev455392.app971171.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.State constant.
                // Enum.valueOf throws IllegalArgumentException for any other name, and
                // NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                case Stopped:
                    resetProgress(Audio545287.this);
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stop blanks the title unless it already shows the no-track placeholder, so
                    // that placeholder survives the stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Rereads the duration, position and title from the service. It also schedules
                    // progressUpdater again while the service plays.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Preparing:
                    // Preparing means a new track has been requested, so the title is shown now.
                    // The progress resets to zero before the new duration is known.
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // While paused, the blinker keeps toggling the visibility of the current time
                    // view. Every other state calls stopBlinking, which makes the view visible
                    // again.
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // The rows are redrawn after every state change, so the row states follow the new
                // playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.POSITION_CHANGED".equals(action))
            {
                int pos;
                if (seekBar != null)
                {
                    // The position is applied only while the seek bar exists. Its unit is the same
                    // as the maximum that updatePlaybackUi takes from getDuration, and TimeFormat
                    // turns it into the text beside the bar.
                    pos = intent.getIntExtra("com.mivorio.dev455392.app971171.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track placeholder. Text that arrives while
                // the service is stopped is blanked, unless the title still shows the placeholder.
                // For example, after a stop with the title "Song A", a new text "Song B" becomes
                // "", and nothing is shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev455392.app971171.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE");
                // The error message replaces the title. A broadcast with no message leaves the
                // title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService for the time from onStart to onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app971171.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev455392.app971171.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * A cache record changed, or the records were loaded and are then checked against the
         * files on disk: the rows show the new cache state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only LOADED starts a full check of the records against the disk. A plain status
            // change just redraws the rows, because the adapter reads the state afresh.
            if ("com.mivorio.dev455392.app971171.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                syncCache();
            }
            if (playlistView != null && playlistView.getAdapter() != null)
            {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager, and
     * its error report.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before the playlist field is replaced, because isSamePlaylist
                // has to compare against the list that is shown now. It is true when the service
                // has no list yet, or holds the one being replaced. In that case the new list is
                // handed to the service below.
                boolean playing = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and copied onto the loaded list.
                // getRepeatMode and getShuffleMode read the preferences first, so the mode stored
                // in a saved list never overrides the user's last choice.
                RepeatMode oldRepeat = getRepeatMode();
                ShuffleMode oldPlaylistShuffle = getShuffleMode();
                // The manager passes the list back through a static slot rather than in the
                // intent. A null list leaves the current one in place.
                Playlist newPlaylist = Audio545287_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldPlaylistShuffle;
                    // syncPlaylist runs before refreshList, so the adapter receives a list whose
                    // current index already follows the service.
                    syncPlaylist(Audio545287.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager's SAVE action.
                    // savePlaylist publishes the list in the same static slot first.
                    savePlaylist();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 at every point where this screen hands a list
                        // to the service.
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker, so a paused playback of this
                    // list gets its blinking time restored here.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is expanded from the resources
                // instead. That expansion ends in PLAYLIST_EXPANDED or in ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This branch matches the LOADED branch, except that it does not save.
                // expandPlaylist asks the manager to save after expanding. The refresh animation
                // stops even when no list came back.
                boolean playing = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeat = getRepeatMode();
                ShuffleMode oldPlaylistShuffle = getShuffleMode();
                Playlist newPlaylist = Audio545287_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldPlaylistShuffle;
                    syncPlaylist(Audio545287.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
                    // other value. Only ERROR_EXPANDING changes the screen, by ending the
                    // animation that expandPlaylist started.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread over every item of the list. It reconciles each tracked cache
     * record with the file on disk and, while the service is bound, with the playback state. It
     * returns whether any record changed, and onPostExecute then redraws the rows. The activity
     * field must be set before execute, and the task reads the activity's fields through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean listChanged = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
            {
                // Both preferences are read once for each run. With the cache turned off,
                // available is always false, so local records are marked as not downloaded and
                // DOWNLOADED records are reset to NONE.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoCacheEnabled = CachePreferences.isAutoCacheEnabled();
                if (this.activity.audioService != null)
                {
                    // Here, playing means the service holds this same list. Otherwise an empty
                    // item stands in for the current one, so that matches can be compared against
                    // it.
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked before each item, so a cancel(true) from syncCache or
                    // onStop ends the scan between items.
                    for (int i = 0, n = this.activity.playlist.size();
                         (i < n) && !this.isCancelled();
                         ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentTrack = item.matches(current);
                            if (this.activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A local record whose file is gone is marked as not downloaded.
                                // One whose file is still present is left as it is and does not
                                // count as a change.
                                if (cacheItem.isLocal)
                                {
                                    //
                                    //  Check if file still exists
                                    //
                                    boolean available = (cacheEnabled && Audio545287.isTrackCached(this.activity, cacheItem.path));
                                    if (!available)
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        listChanged = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED record is checked again. If the file exists it
                                    // is confirmed with setDownloaded(true), and if it is missing
                                    // it drops to NONE. Both outcomes count as a change.
                                    if ((cacheItem.status == CacheItem.Status.DOWNLOADED))
                                    {
                                        //
                                        //  Get updated file availability again
                                        //
                                        boolean available = (cacheEnabled && Audio545287.isTrackCached(this.activity, cacheItem.path));
                                        if (available)
                                        {
                                            this.activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                                //
                                //  If auto caching is enabled, see if we need to start a download
                                //
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // A QUEUED item starts downloading only when auto caching is on
                                // and the item can be cached and is not a live stream.
                                if (autoCacheEnabled && (cacheStatus == CacheItem.Status.QUEUED))
                                {
                                    if (item.isCacheable() && !item.trackType.isLive())
                                    {
                                        this.activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) &&
                                    (!playing || !isCurrentTrack))
                                {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is set to STOPPED. For example,
                                    // once the service moves from track 2 to track 3, track 2
                                    // changes from PLAYING to STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The row of the current item takes its status from the service:
                            // STREAMING or PLAYING while it plays, and PAUSED while it is paused.
                            // A stopped service leaves the row as it is. This also runs for URLs
                            // the cache does not track.
                            if (playing && isCurrentTrack)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the checks against the disk run. Statuses that
                    // depend on playback are left untouched.
                    for (int i = 0, n = this.activity.playlist.size();
                         (i < n) && !this.isCancelled();
                         ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (this.activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.isLocal)
                                {
                                    boolean available = (cacheEnabled && Audio545287.isTrackCached(this.activity, cacheItem.path));
                                    if (!available)
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean available = (cacheEnabled && Audio545287.isTrackCached(this.activity, cacheItem.path));
                                    if (available)
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the task is not generic. onPostExecute unboxes it again.
            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean listChanged = ((Boolean)result).booleanValue();
            // A cancelled run never redraws, even after changing records. The task that replaced
            // it reports its own result.
            if (!this.isCancelled() && listChanged)
            {
                if (this.activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * The screen whose list and services this run checks. syncCache sets it before execute.
         */
        Audio545287 activity;
    }

    /**
     * Builds the share text for one track. With a title, the tags are "title (artist, album,
     * year)" using only the fields that are present, for example "Song (Band, 1999)", or just
     * "Song" when all three are missing. For an item that has a web URL, the URL follows after a
     * space. With no title, the URL alone is used. The tags then fill the listening_to format
     * string.
     */
    private String buildShareText(AudioItem track)
    {
        String tags = "";
        if (track != null)
        {
            String title = track.title;
            if (title == null || title.length() == 0)
            {
                String url = track.url;
                if (url != null && url.length() > 0)
                {
                    // An untitled track shares its URL in place of a title, and the web URL is not
                    // added a second time.
                    tags = track.url;
                }
            }
            else
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The part in brackets lists whichever of artist, album and year are present, in
                // that order and separated by commas. For example, album "Live" and year "2001"
                // with no artist give " (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    tags = title + " (";
                    if (hasArtist)
                    {
                        tags += artist;
                        if (hasAlbum)
                        {
                            tags += ", " + album;
                        }
                        if (hasYear)
                        {
                            tags += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        tags += album;
                        if (hasYear)
                        {
                            tags += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        tags += year;
                    }
                    tags += ")";
                }
                else
                {
                    tags = title;
                }
                if (track.hasWebUrl())
                {
                    if (tags.length() > 0)
                    {
                        tags += " ";
                    }
                    tags += track.url;
                }
            }
        }
        // The tags are always passed through the listening_to resource, even when they are empty.
        return this.getString(R.string.listening_to, tags);
    }


    /**
     * Sets a track as a ringtone (typeInt 1), notification sound (2) or alarm sound (3). The same
     * number serves as the permission request code, so onRequestPermissionsResult can tell the
     * three apart. The pending fields keep the request alive through the dialog and the system
     * prompt, and -1 in both means that no request is pending.
     */
    private void requestSaveToStorage(int typeInt, int index)
    {
        pendingRequestCode = typeInt;
        pendingRequestTrack = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is due after an earlier refusal. The confirm dialog explains the
            // request first, and only its OK button asks the system, using the remembered code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545287.this,
                                    new String []{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //
                                //  Cancel the action
                                //
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;

                            // showConfirmDialog adds no neutral button. This case also catches any
                            // other value, and cancels the same way as the negative button.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                //
                                //  Cancel the action
                                //
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            }
            else
            {
                //
                //  We can ask for this one directly.
                //
                ActivityCompat.requestPermissions(this,
                    new String []{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    typeInt);
            }
        }
        else
        {
            // The permission is already granted, so the sound is set at once. The pending fields
            // are cleared because no permission callback will follow.
            switch (typeInt)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAgeMillis as the age limit. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.LOAD", null, this, Audio545287_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME", "Audio545287_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }


    /**
     * Sets this activity's track info strings
     */
    private static void setTrackInfo(Audio545287 activity, AudioItem item, ShoutcastInfo streamInfo)
    {
        StringBuilder sb = null;
        String endl = System.getProperty("line.separator");
        // Station info other than the shared empty value adds its description after a blank line.
        // For example, title "Radio" and description "Jazz" give "Radio", an empty line, then
        // "Jazz". Five status lines are built for the info dialog.
        if (streamInfo != null && streamInfo != ShoutcastInfo.empty())
        {
            if (streamInfo.getDescription().length() > 0)
            {
                activity.trackTitle = item.title + endl + endl + streamInfo.getDescription();
            }
            else
            {
                activity.trackTitle = item.title;
            }
            sb = new StringBuilder();
            sb.append(activity.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(endl)
              .append(activity.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners))
              .append(endl)
              .append(activity.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
              .append(endl)
              .append(activity.getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
              .append(endl)
              .append(activity.getString(R.string.metadata_bitrate, streamInfo.bitrate));
        }
        else
        {
            activity.trackTitle = item.title;
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        // Only the title, the station block and the description can show.
        activity.trackShoutcast = (sb != null) ? sb.toString() : "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.description;
    }

    /**
     * Ends the pending lookup and posts the work that swaps the progress dialog for the info
     * dialog. Posting to the handler makes that work run on the handler's thread, whichever thread
     * calls this method.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo)
    {
        infoItem = null;
        infoTask = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(ID_TRACK_INFO_PROGRESS);
                        Audio545287.setTrackInfo(Audio545287.this, item, streamInfo);
                        // A new item opens its dialog at the top. onPrepareDialog scrolls to this
                        // offset.
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(ID_TRACK_INFO_DIALOG);
                        isNewUrl(item.url);
                    }
                }
            );
        }
    }

    /**
     * Stores the shuffle mode on both the screen's list and the service's list, shuffling them
     * when the mode is SHUFFLE. The service's list is shuffled only when there is no screen list
     * or when hasSameOrder reports that the two orders differ. The mode is also written to the
     * preferences, which getShuffleMode reads first, so the stored value is what the menus and
     * indicator show next.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        Playlist list;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null)
        {
            list.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !list.hasSameOrder(playlist))
                {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the change before it returns, so a getShuffleMode call right after
                // this already sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Stores the repeat mode in the service, in the screen's list and in the preferences that
     * getRepeatMode reads first. It then updates the indicator and shows the message when there is
     * one.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Retints the repeat icon: OFF uses activeColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS shows the plain icon in normalColor.
     */
    private void updateRepeatIndicator(RepeatMode repeat)
    {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeat)
            {
            case OFF:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeColor. SHUFFLE keeps the current drawable and
     * only changes its tint to normalColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffle)
    {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffle)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The same listener serves both the OK and the cancel button, and tells them apart by the
     * which argument. Dismissing the dialog with back goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener)
                     .setOnCancelListener(cancelListener)
                     .create().show();
    }

    /**
     * Shows pause only when playing is true and the service plays this screen's list. In every
     * other case play is shown. Exactly one of the two is visible, and each button is looked up
     * the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean active = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the stored relative path through the cache service and checks whether that file
     * exists. The result is false when the service is unbound or the path is null or empty.
     */
    private static boolean isTrackCached(Audio545287 activity, String cacheItemPath)
    {
        boolean isCached = false;
        if (activity.audioCacheService != null && cacheItemPath != null && cacheItemPath.length() > 0)
        {
            String cacheFullPath = activity.audioCacheService.getCachePath(cacheItemPath);
            isCached = new File(cacheFullPath).exists();
        }
        return isCached;
    }

    /**
     * lastBadUrl holds a single URL. Any non-null URL other than that one counts as new; a null
     * URL never does.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Asks the user to let the app change system settings. On OK, the system screen for this
     * package opens, and its result comes back to onActivityResult with REQUEST_WRITE_SETTINGS,
     * which then continues the request remembered in the pending fields. Any other answer clears
     * those fields.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app971171"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            }
        );
    }

    /**
     * Hands newPlaylist to the service. When the service holds another version of the same list,
     * its position and player state are first copied into newPlaylist. When the service holds a
     * different playlist altogether, the method returns early and the service keeps its own list.
     */
    private static void syncPlaylist(Audio545287 activity, Playlist newPlaylist)
    {
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.matchesPlaylist(activity.playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is tried first. It is used only if the item at that
                    // position in the new list is the service's current item. Otherwise the item
                    // is searched for in the new list, first by item and then by URL. For example,
                    // if the service is at index 4 and the reloaded list gained a track at the
                    // top, the check fails and indexOf finds the track at 5.
                    int serviceIndex = serviceList.currentIndex();
                    //
                    //  Try the index from the service, this should always
                    //  be right unless the list has changed.
                    //  Try that track first, but make sure it's the right
                    //  track.
                    //
                    if ((serviceIndex == -1) ||
                        !AudioItem.isSame(newPlaylist.getItem(serviceIndex),
                                          activity.audioService.getCurrentItem()))
                    {
                        //
                        //  Fall back to searching the list.
                        //
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null)
                        {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // When no valid index is found, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The copied player state is what savePlaylistState later stores under
                // PREF_PLAYER_STATE.
                newPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and then reused, so quick messages replace each other's text instead of
     * queuing. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar. A titleColor of -1 takes normalColor from the toolbar theme's
     * primary text colour, and keeps the earlier value when there is no toolbar theme. activeColor
     * is the theme's secondary text colour, with normalColor as its fallback. Buttons, times and
     * title use normalColor, and the shuffle and repeat indicators use activeColor until their
     * update methods retint them.
     */
    private void applyColorTheme(int titleColor)
    {
        if (titleColor == -1)
        {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                normalColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainStyledContext(this, toolbarTheme));
            }
        }
        else
        {
            normalColor = titleColor;
        }
        activeColor = normalColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyledContext(this, toolbarTheme), normalColor);
        }
        ImageView image;
        image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }
    }

    private void setAsSound(int index, int typeInt)
    {
        // The order of checks is: storage mounted, a list, a valid index, not live, and a phone
        // radio for a ringtone. Each failure shows a long toast naming the problem. When all pass,
        // SetRingtoneService receives the item, the list's folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Playlist list = playlist;
            if (list != null)
            {
                AudioItem item = null;
                if (list.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        // soundTypeName throws for types other than the three RingtoneManager
                        // constants. Every caller passes one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(typeInt)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (typeInt == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app971171.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev455392.app971171.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app971171.SetRingtoneService.RINGTONE_TYPE", typeInt);
                    this.startService(intent);
                }
                else
                {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(typeInt)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Makes index the current track, hands the list to the service and starts its play action with
     * TRACK_INDEX. The item is read through the adapter, so nothing happens before the adapter
     * exists.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (currentItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayAfterLoad(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app971171.extra.TRACK_INDEX", index);
                startService(intent);
                // titleView is cleared, so the next setTrackTitle looks up the view again.
                titleView = null;
                // While the service is not bound, the play intent is also used to bind it, and the
                // screen is refreshed when onServiceConnected runs. Otherwise the screen is
                // refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }



    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    private static String getAnalyticsEvent()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int nameRes;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Sets the status text shown as the track title
     */
    private void setTrackTitle(String status)
    {
        // The text is kept even when the view is missing. It is saved across rotation and compared
        // with the no-track placeholder in several places.
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    /**
     * Start, or continue a playlist expansion
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio545287_PlaylistManager.class);
        // A seed list with the key, the current modes and this class's name as id is placed in the
        // manager's static slot. The EXPAND intent itself carries only the ids of the four
        // resource arrays.
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.key = "Audio545287/playlist_971171_455392_545287";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Playlist inputList = builder.build();
        Audio545287_PlaylistManager.setCurrentPlaylist(inputList);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio545287_track_files);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio545287_track_titles);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio545287_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio545287_track_types);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME", "Audio545287_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    /**
     * Checks the cache records of the list against the files on disk and the playback state, in
     * the background.
     */
    private void syncCache()
    {
        // Only one check runs at a time: the earlier task is cancelled and skips its redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Layout/attach the playlist recycler view.
     */
    private void refreshList()
    {
        // Nothing happens before onCreate has found the recycler.
        if (playlistView == null)
        {
            return;
        }
        // The check starts before the adapter gets the new list. Its redraw happens later, on the
        // main thread, in onPostExecute.
        syncCache();

        PlaylistAdapter adapter;
        if (playlistView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                                          playlist,
                                          R.layout.audio_list_row_audio545287);
            playlistView.setAdapter(adapter);
        }
        else
        {
            //
            //  The adapter is already created. Just update its list now.
            //
            adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is stored in this activity's own preferences, written by
        // savePlaylistState. The shuffle and repeat modes are stored in the named file that
        // getPrefs opens.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            // A track requested by the launching intent plays only when the service is stopped, or
            // paused on another list, so running playback is not interrupted. The request is
            // cleared after this first chance either way. For example, AutoPlayTrack 3 with a
            // stopped service calls playTrackAt(3).
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                {
                    //
                    //  Autoplay the selected track
                    //
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                reloadPending = false;
            }
            else if (reloadPending)
            {
                // A pending reload starts at the first track under the same condition, and is then
                // cleared.
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The named file that holds the shuffle and repeat modes.
        return this.getSharedPreferences("com.mivorio.dev455392.app971171.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, which defaults to OFF. valueOf throws if the stored text is
     * not a RepeatMode name. The list and service values are used only when no preferences object
     * is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Works the same way for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
           mode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState()
    {
        //
        //    Get the index of the first item
        //    visible in the list and save that
        //    so we can restore the view to the
        //    same place again if we can.
        //
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means that no row is fully visible, for example while the list is empty. In that
            // case the list reopens at the top.
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        // The player state and current index are stored with the scroll position,
                        // in the same activity-private preferences.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a list exists, and isSamePlaylist matches the service's
     * list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) &&  (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True means requestSaveToStorage may go ahead without sending the user to the system settings
     * screen first.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            //
            //  Android M is required for runtime
            //  WRITE_SETTINGS permission.
            //
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE. Those devices get no ringtone menu
     * entry and refuse to set a ringtone. A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before onCreateOptionsMenu has made the refresh item, the request is only remembered in
     * refreshAnimating, which that method acts on later. The flag is also saved across rotation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Finds the seek bar if needed, and sets the bar and the time text back to zero.
     */
    private static void resetProgress(Audio545287 activity)
    {
        if (activity.seekBar == null)
        {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item when it exists, and always clears the remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar works only while the service plays this list. Otherwise every part of the
            // controls shows the idle state.
            if (audioService != null &&
                isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is known yet or the
                    // placeholder is showing, so an error message or other text already shown
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means the position is unknown, which is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater takes over from here and updates the bar every 1000 ms while
                    // playback lasts.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // fromUser leaves out calls to setProgress made by the broadcasts and
                            // the updater, so only a drag by the user makes the service seek.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.SAVE",
            null, this,
            Audio545287_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.FILENAME", "Audio545287_playlist.json");
        Audio545287_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    void stopBlinking()
    {
        // Nothing happens until the time view has been looked up. The view is made visible again
        // because the blinker may have left it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The lookup has delivered its result, so it is no longer pending: a rotation must not start
     * it again.
     */
    void clearPendingLookup()
    {
        infoItem = null;
        infoTask = null;
    }

    /**
     * A newly shown item opens at the top of the info dialog.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }


    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id chooses the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info), and the item id carries the row position, which onContextItemSelected reads
     * back. The ringtone entry appears only on devices with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545287_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. The result code is ignored
     * and the permission is checked directly. If it is now granted, the remembered request
     * continues into the storage step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingRequestTrack != -1)
                {
                    this.requestSaveToStorage(pendingRequestCode, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the list to the service and plays the list's current
     * index, or index 0 without a list. Pause and stop go to the service. Prev and next go to the
     * service only while it plays this list. Otherwise they just move this list's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.mivorio.dev455392.app971171.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            ShuffleMode shuffle = getShuffleMode();
            // Shuffle toggles between its two modes, and each change shows a short message.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeat = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeat)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }

    }

    /**
     * The group id selects the action and the item id is the row index. Groups 1 to 3 go through
     * the write-settings check and then the storage permission. Groups 11 to 19 act on the row's
     * cache or playback. Only the cases that break out of the switch reach the analytics calls at
     * the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
        case 1:
            if (ringtoneEnabled)
            {
                if (this.canWriteSettings())
                {
                    this.requestSaveToStorage(1, index);
                }
                else
                {
                    this.requestWriteSettingsPermission(1, index);
                }
                return true;
            }
            return true;

        case 2:
            if (notificationEnabled)
            {
                if (this.canWriteSettings())
                {
                    this.requestSaveToStorage(2, index);
                }
                else
                {
                    this.requestWriteSettingsPermission(2, index);
                }
                return true;
            }
            return true;

        case 3:
            if (alarmEnabled)
            {
                if (this.canWriteSettings())
                {
                    this.requestSaveToStorage(3, index);
                }
                else
                {
                    this.requestWriteSettingsPermission(3, index);
                }
                return true;
            }
            return true;

        case 4:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        String tags = buildShareText(track);
                        // An empty share text falls back to "listening to" followed by the app
                        // name.
                        if (tags.length() == 0)
                        {
                            tags = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, tags);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            return true;

        case 6:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    item.trackType.isLive();
                    infoItem = item;
                    // Showing the progress dialog leads to onPrepareDialog, which starts the
                    // lookup for infoItem.
                    showDialog(ID_TRACK_INFO_PROGRESS);
                }
            }
            return true;

        // Downloads the row without playing it. The bound cache service is used when there is one.
        // Otherwise a DOWNLOAD intent starts the service, with AUTOPLAY set to false.
        case 12:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isCacheable() && !item.trackType.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(item.url);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev455392.app971171.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                    return true;
                }
            }
            return true;

        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.url);
                    return true;
                }
            }
            return true;

        // Downloads the row, then plays it. The PLAY intent for the service carries the index, the
        // list id, the manager's action prefix, the title and a pending intent that reloads the
        // saved list. It is wrapped in a PendingIntent that the cache service fires once the
        // download ends.
        case 11:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isCacheable() && !item.trackType.isLive())
                {
                    int requestCode = UniqueIds.next();
                    Playlist list = playlist;
                    String title = item.title;
                    Intent serviceIntent = new Intent("com.mivorio.dev455392.app971171.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
                    if (list != null)
                    {
                        serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYLIST_ID", list.id);
                    }
                    serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYLIST_MANAGER_PREFIX", Audio545287_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio545287_PlaylistManager.createLoadIntent(this, "Audio545287_playlist.json");
                    // Each PendingIntent gets its own request code from UniqueIds.next. Android
                    // treats pending intents with an equal intent and request code as the same
                    // one, so the codes keep them apart.
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0);
                    serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent onCompletePendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                    if (onCompletePendingIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.url, false, true, onCompletePendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev455392.app971171.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app971171.extra.AUTOPLAY_INTENT", onCompletePendingIntent);
                            this.startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                }
            }
            return true;

        case 14:
        case 15:
            playTrackAt(index);
            break;

        case 16:
            // Pause acts only on the row that is the current track of the list the service plays.
            if (audioService != null && playlist != null)
            {
                boolean isPlayingCurrentTrack =
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentTrack(index));
                if (isPlayingCurrentTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;

        case 17:
            // Stop follows the same rule as pause.
            if (audioService != null && playlist != null)
            {
                boolean isPlayingCurrentTrack =
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentTrack(index));
                if (isPlayingCurrentTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;

        case 18:
            // On the current track, the service seeks back to 0 and the row's saved cache position
            // is cleared. On any other row, only the cache position is cleared, which needs the
            // cache service.
            if (audioService != null && playlist != null)
            {
                boolean handled = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentTrack(index))
                {
                    //
                    //  This is the current track; set the service to start
                    //  at the beginning again.
                    //
                    audioService.startIndex = 0;
                    audioService.setPlayAfterLoad(false);
                    audioService.seekTo(0);
                    handled = true;
                    //
                    //  Also, reset the saved cache position.
                    //
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                    }
                }
                //
                //  For non-current tracks, just reset the cache position.
                //
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.urlAt(index), 0);
                    handled = true;
                }
                if (handled)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            }
            return true;

        case 19:
            // Deletes the row's cached file, through the bound service or with a DELETE intent.
            if (playlist != null)
            {
                AudioItem curItem = playlist.getItem(index);
                if (curItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(curItem.url);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev455392.app971171.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455392.app971171.extra.FROM_URI", curItem.url);
                        this.startService(intent);
                    }
                    return true;
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuItem);
        }
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        return true;
    }


    /**
     * Sets up the screen: inflates the control bar, wires the buttons, creates the recycler and,
     * after a rotation, restores the track info and refresh state. It then gets the list. If the
     * manager is idle, an expandable list is loaded from its saved file and any other list is
     * built from the resource arrays at once. If the manager is busy, the screen waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio545287_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub, so the layout keeps no empty slot.
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelRes == -1)
        {
            appLabelRes = AppInfo.getAppNameResId(this);
        }
        // A saved state means the activity is being recreated, for example after a rotation. The
        // Bundle keys below must match the ones that onSaveInstanceState writes.
        boolean fromConfigurationChange = (savedInstanceState != null);
        boolean getInfo = false;
        if (fromConfigurationChange)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            getInfo = trackInfoShowing;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was still running when the state was saved. getInfo then
            // treats the load as fresh.
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
            {
                getInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                this.setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. Whichever of refreshList and onServiceConnected
            // first runs with both a list and a service acts on this value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        if (!Audio545287_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio545287_track_types,
                R.array.Audio545287_track_files);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The limit drops to 0 while track info
            // is being restored. refreshNeeded keeps the refresh menu item.
            if (playlistExpandable)
            {
                //
                //  Try to load the playlist
                //
                refreshNeeded = true;
                //
                //  If the Track Info dialog is showing, treat this
                //  as a fresh load for the purposes of the refresh
                //  interval.
                //
                loadPlaylist((trackInfoShowing || getInfo) ? 0 : (24 * 60 * 60 * 1000));
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio545287/playlist_971171_455392_545287";
                builder = builder
                    .fromResources(this,
                        R.array.Audio545287_track_files,
                        R.array.Audio545287_track_titles,
                        R.array.Audio545287_track_descriptions,
                        R.array.Audio545287_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();
                // A list that cannot be expanded is built here and shown at once, without a round
                // trip through the manager.
                playlist = builder.build();
                this.refreshList();
            }
        }
        else
        {
            if (!fromConfigurationChange)
            {
                // A fresh launch works out again whether the list can be expanded. A recreated
                // activity keeps the flag it saved.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545287_track_types,
                    R.array.Audio545287_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio545287_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (android.widget.LinearLayout)this.findViewById(R.id.contentAdLayout), AdPosition.AdPlacement.CONTENT);
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme. onToolbarSwatchReady calls this again when
        // its colours arrive.
        this.applyColorTheme(-1);
    }

    /**
     * Builds the managed dialogs, once for each id. onPrepareDialog fills them every time they
     * show. Closing the info dialog clears trackInfoShowing, so it does not return after a
     * rotation. Cancelling the progress dialog cancels the lookup and removes the dialog, so the
     * next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case ID_TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title)
                                   .setView(trackInfoView)
                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                               {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which)
                                                   {
                                                       trackInfoShowing = false;
                                                   }
                                               })
                                   .setOnCancelListener(new DialogInterface.OnCancelListener()
                                               {
                                                   @Override
                                                   public void onCancel(DialogInterface dialog)
                                                   {
                                                       trackInfoShowing = false;
                                                   }
                                               })
                                   .create();
            break;

        case ID_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                infoItem = null;
                                removeDialog(ID_TRACK_INFO_PROGRESS);
                            }
                        }
                    });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar, or removed when disabled. The refresh item is kept only
     * when the list can be expanded, and a refresh requested before the item existed starts now.
     * refreshItem is null otherwise, so the refresh animation methods only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (android.widget.LinearLayout)this.findViewById(R.id.contentAdLayout), AdPosition.AdPlacement.CONTENT);
    }

    /**
     * Cancels a running lookup and drops the service reference. The binding itself is released in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and its submenus. Refresh saves the scroll position, then expands the
     * list again. Share describes the service's current track, or else the list's current item, or
     * else the app. The repeat choices count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;

                break;
            }
        case R.id.refresh:
            {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            {
                String tags = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    // The service's title is used unless it is the placeholder. A web URL is then
                    // appended after a space.
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            tags = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUrl()) {
                            if (tags.length() > 0) {
                                tags += " ";
                            }
                            tags += currentItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    tags = buildShareText(playlist.getCurrentItem());
                }
                if (tags.length() == 0)
                {
                    tags = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, tags);
                startActivity(intent);
                handled = true;
            }
            break;

        //
        //    Sub-menu items
        //
        case R.id.shuffle_mode_off:
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        default:
            break;
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The scroll position, player state and current track are saved each time the screen is left.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        configChanging = false;
    }

    /**
     * Fills a dialog before it shows. In the info dialog, each section has a heading, divider and
     * text, which are shown with the text when it is non-empty and hidden when it is not. For the
     * progress dialog, the lookup that suits the item is started, and its callback later shows the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == ID_TRACK_INFO_DIALOG)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText((trackTitle != null && trackTitle.length() > 0)
                                          ? trackTitle
                                          : getString(R.string.track_has_no_title));
                }
                //
                //  Artist
                //
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                //
                //  Album
                //
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                //
                //  Year
                //
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                //
                //  Shoutcast/Icecast info
                //
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                //
                //  Description
                //
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted, so it is applied after the new text
                        // has been laid out. It is applied only in this branch.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    scroll.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
             }
        }
        else if (id == ID_TRACK_INFO_PROGRESS)
        {
            final AudioItem item = this.infoItem;
            if (item != null)
            {
                if (item.trackType.isLive())
                {
                    // A URL equal to lastBadUrl skips the network lookup and shows the dialog
                    // straight away with the empty station info.
                    if (isNewUrl(item.url))
                    {
                        this.infoItem = item;
                        //
                        //  Start the AsyncTask now
                        //
                        Audio545287_StationInfoCallback infoCallback = new Audio545287_StationInfoCallback(this, item);
                        // The task's result reaches the callback, which gets the screen and the
                        // item.
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(infoCallback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {item.url});
                    }
                    else
                    {
                        //
                        //  Just display an empty info dialog immediately
                        //
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.infoItem = item;
                    Audio545287_TrackTagsListener callback = new Audio545287_TrackTagsListener(this, item);
                    // A bundled asset is read through a file descriptor. Any other item is read
                    // from its URL by StreamLoadTask below.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try
                        {
                            String from = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset path example: folder "sounds" and url "a.mp3" give
                            // "sounds/a.mp3". With a null or empty folder, or no playlist yet (a
                            // dialog restored while the list loads), the url is used as it is.
                            String assetPath = (folder != null && !"".equals(folder)) ? (folder + "/" + from) : from;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing. The return keeps the
                            // stream task below from starting as well.
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            this.infoItem = null;
                            if (handler != null)
                            {
                                // When the asset cannot be opened, the lookup ends and the
                                // fallback built from the item itself is posted.
                                handler.post(new Audio545287_ItemInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    //
                    //  Try to read the audio file headers (as well
                    //  as ID3 tags if this is an mp3 file)
                    //
                    StreamLoadTask streamTask = new StreamLoadTask(callback);
                    infoTask = streamTask;
                    streamTask.execute(new String[] {item.url});
                }
            }
            else
            {
                // With no item, for example when a progress dialog is restored without a saved
                // item, the failure runnable is posted.
                if (handler != null)
                {
                    handler.post(new Audio545287_TrackInfoFailure(this));
                }
            }
        }
    }


    /**
     * Checks the radio items of the shuffle and repeat submenus from the stored modes every time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                ShuffleMode mode = this.getShuffleMode();
                int radioButton = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                      ? R.id.shuffle_mode_off
                                      : R.id.shuffle_mode_on;
                item = sub.findItem(radioButton);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                RepeatMode mode = getRepeatMode();
                int radioButton;
                switch (mode)
                {
                case ALL_TRACKS:
                    radioButton = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    radioButton = R.id.repeat_mode_single;
                    break;

                case OFF:
                default:
                    radioButton = R.id.repeat_mode_off;
                    break;
                }
                item = sub.findItem(radioButton);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 are the sound types that requestSaveToStorage used. A granted
     * permission sets the sound for the remembered row. The pending request is cleared whatever
     * the outcome, and for other codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.setAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.setAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.setAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }


    /**
     * When an expandable list's screen comes back into view, the manager's last status decides
     * what happens: EXPANDED expands again, SAVED loads with the one-day limit (86,400,000 ms),
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio545287_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // max age
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset comes from the live view only
     * while the dialog shows. Otherwise the key is left out, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio service unless it is bound or a bind is already pending. serviceBinding
     * stops a second bind while the first is pending. The cache service is bound on every start,
     * and onStop unbinds it on every stop. Each receiver is registered once, because onStop sets
     * it back to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev455392.app971171.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev455392.app971171.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev455392.app971171.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilters = new IntentFilter("com.mivorio.dev455392.app971171.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilters.addAction("com.mivorio.dev455392.app971171.AudioCache.broadcast.LOADED");
            cacheFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilters);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilters = new IntentFilter("com.mivorio.dev455392.app971171.broadcast.STATE_CHANGED");
            serviceFilters.addAction("com.mivorio.dev455392.app971171.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilters.addAction("com.mivorio.dev455392.app971171.broadcast.POSITION_CHANGED");
            serviceFilters.addAction("com.mivorio.dev455392.app971171.broadcast.TRACK_CHANGED");
            serviceFilters.addAction("com.mivorio.dev455392.app971171.broadcast.ERROR");
            serviceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilters);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter resultFilters = new IntentFilter("com.mivorio.dev455392.app971171.SetRingtoneService.RINGTONE_SET");
            resultFilters.addAction("com.mivorio.dev455392.app971171.SetRingtoneService.ERROR");
            resultFilters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, resultFilters);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilters = new IntentFilter("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilters.addAction("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilters.addAction("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilters.addAction("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilters.addAction("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.ERROR");
            playlistFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilters);
            }
        }
        // Until onServiceConnected runs, this shows the idle controls.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache check, unbinds both services and unregisters all four receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
            !Audio545287_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // This unbind matches the bind that onStart makes on every start.
        this.unbindService(cacheConnection);
        if (audioCacheServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so setTrackTitle and updatePlaybackUi look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour other than -1 also colours the control bar's background. applyColorTheme
     * receives the toolbarColor parameter, which hides the field of the same name. A value of -1
     * makes it use the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The text last set as the title. Other methods compare it with the no-track placeholder, and
     * it is saved across rotation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache check. syncCache replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private android.view.View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across rotation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. setTrackInfo fills them and the saved state restores them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info lookup is pending. A non-null value is saved, so onPrepareDialog can
     * restart the lookup after a rotation.
     */
    AudioItem infoItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    BackgroundTask infoTask;
    /**
     * A single URL compared by isNewUrl. As a volatile field, a write to it on one thread is
     * visible to reads on other threads.
     */
    volatile String lastBadUrl;
    /**
     * Whether the list comes from the playlist manager rather than straight from the resource
     * arrays. It is saved across rotation.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when there is none or the menu is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation that was asked for before refreshItem existed.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Whether the info dialog is open. It is saved so a rotation reopens it.
     */
    boolean trackInfoShowing;
    /**
     * The list shown. It is replaced by loaded or expanded lists, and by the service's own
     * instance when both are the same list.
     */
    private Playlist playlist;
    private AudioCacheManager cacheConnectionRef;
    private SeekBar seekBar;
    private TextView currentTimeView;           // format mm:ss
    private TextView totalTimeView;             // format mm:ss
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 until onCreate looks up the app name resource.
     */
    int appLabelRes = -1;
    /**
     * The pending sound request: type 1 to 3 and a row index. -1 in both fields means there is
     * none.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    private Toast toast = null;

    /**
     * The starting colours used until applyColorTheme replaces them.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * serviceBound is true between connect and disconnect. serviceBinding is true from bindService
     * until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Which sound and share entries the menus offer.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the blinker gives the time view on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so the work posted through it runs on the main thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Row to play once list and service are both ready, or -1.
     */
    private int autoPlayTrack = -1;

    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * PLAYLIST_MODE and REPEAT_MODE are kept in the named file from getPrefs. The other keys are
     * kept in the activity's own preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids of the two managed dialogs.
     */
    static final int ID_TRACK_INFO_DIALOG = 2;
    static final int ID_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. It is checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();


    /**
     * When the service connects, the controls are refreshed, and blinking restarts if this list is
     * paused. If the service already holds a non-empty copy of the same list, the screen adopts
     * that instance, so both share one list. Otherwise this screen's list is handed over. Any
     * pending autoplay or reload then starts, and the indicators are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)(((LocalBinder)binder).serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.State.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance lets changes it makes to the current index
                    // show in the rows without any copying.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayAfterLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayAfterLoad(false);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last value, and onStart binds again
            // only after onStop has reset serviceBinding.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the current data file is set before the screen's own cache
     * file is merged into it. The records are then checked against the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) (((LocalBinder) binder).serviceRef.get());
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio545287_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The bound flag and the manager reference are cleared. The audioCacheService field
            // stays set.
            cacheConnectionRef = null;
        }
    };


    // Toggles the current time view to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible, while the view exists.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every 1000 ms while the service plays. It ends once playback
            // stops or onStop drops the seek bar.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // An unknown position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
