/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts that carry filename, playlist id or status
 * extras. A load reads a saved playlist through Playlist.PlaylistLoader, can reject it by age, and
 * stores it as the shared static current playlist. An expand rebuilds that current playlist with
 * tracks from four string-array resources through Playlist.PlaylistExpander and may then save it;
 * a save writes the current playlist to a named file. Each status change is also written to
 * private SharedPreferences, so static helpers can query progress from other components. Cancel
 * requests are handled in onStartCommand on the main thread and flag the active loader and
 * expander.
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
 * Loads, saves and expands playlists on a background thread.  This background
 * thread is implemented as an IntentService.
 */
public class Audio545287_PlaylistManager extends IntentService 
{
	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is also intercepted in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent when a request finishes; each begins with the prefix returned by
	 * getActionPrefix.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and broadcasts; EXTRA_FILENAME is used both as the file
	 * to load and as the file to save to.
	 */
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
	 * Private preferences file whose only key written here is "STATUS", set by setStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager";
	/**
	 * Used when a load intent has no max-age extra; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_EXPIRATION = 86400000L;

	/**
	 * Static, so it outlives service instances; the next expand or save works on whatever the last
	 * load or expand stored here.
	 */
	private static Playlist currentPlaylist = null;           // the currently loaded playlist

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and not cleared anywhere in this class, so it also affects later
	 * requests handled by the same instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The most recent loader and expander, held in fields so the main-thread cancel and destroy
	 * paths can reach the job the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcaster;
	
	public Audio545287_PlaylistManager() 
	{
		super("Audio545287_PlaylistManager");
	}
	
	/**
	 * Convenience methods for creating well-formed intents
	 */
	
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service; a max age of 0 turns off the staleness check
        // in loadPlaylist, so this load accepts a saved playlist of any age.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio545287_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }
    
	/**
	 * Loads the named playlist.  Returns null if the playlist cannot be read,
	 * if loading was cancelled or failed, or if maxAgeMillis is positive and
	 * the saved playlist is older than that.
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in the field rather than a local so that a cancel on the main thread can flag it
		// while open or readPlaylist runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader !=  null) {
			PlaylistStatus pStat = PlaylistStatus.UNKNOWN;

			try {
				long now = System.currentTimeMillis();

				// Cancellation and failure show up as loader flags, not exceptions; a cancelled
				// open returns null without changing status, and onHandleIntent then records
				// CANCELLED_LOADING.
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// The age is measured from the time taken just before open to the timestamp the
				// loader read from the saved playlist.
				long ageOfLoadedPlaylist = now -  loader.timestampMillis;
				
				// Example: with maxAgeMillis 86400000 and a playlist saved 90000000 ms earlier,
				// the result is STALE. A negative age, from a timestamp in the future, is also
				// stale. When maxAgeMillis is 0 or less, age is ignored. A stale playlist is not
				// read, and null is returned.
				if ((maxAgeMillis > 0) && ((ageOfLoadedPlaylist < 0) || (ageOfLoadedPlaylist > maxAgeMillis))) {
					pStat = PlaylistStatus.STALE;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// 
					// inform the AudioService that a new Playlist has been loaded
					//
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass; a missing
				// file gets NOT_FOUND instead of ERROR_LOADING.
				pStat = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				e.printStackTrace();
				pStat = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only on STALE or after an exception; the status saved here becomes
			// EXTRA_STATUS in the not-loaded broadcast.
			setStatus(pStat);
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the status that setStatus persists, so any component with a ContextWrapper can check
	 * progress without binding to the service. It returns UNKNOWN when nothing is stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	/**
	 * Every request and broadcast action string in this class begins with this prefix, so
	 * receivers can match on it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.";
	}
	
	
	/**
	 * Replaces the shared playlist that the next expand or save acts on; no broadcast is sent.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		Audio545287_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with an
	 * error broadcast. Otherwise the playlist is written through a new loader, and success
	 * broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		boolean saved = true;
		
		if ((playlist == null) || (saveFilename == null) || ("".equals(saveFilename))) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Storing this loader in the field matters to onDestroy, which does not flag the
			// loader while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader ==  null) {
				return;
			} else {
				try {
					loader.save(this, saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}		
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, saveFilename);
			broadcaster.sendBroadcast(intent);
		
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}
	
	
	/**
	 * Updates the field, which feeds broadcast extras, and commits the preference synchronously,
	 * so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Sends the current status field, so callers set the status first; filename and id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * Reads the persisted status, not the field, so the answer reflects the last status written
	 * even after the service instance is gone.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);      
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);      
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	// ---------------------------------------------------------------------------
	// MARK: - Lifecycle Methods
	// ---------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any request is handled, because every result path broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override	
	public void onDestroy()
	{
		// A save in progress is left to finish; otherwise a pending or running loader is flagged
		// cancelled, and so is a pending or running expander.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	/**
	 * This method is invoked on a worker thread with a request to process.  
	 * Requests are processed in the order they are received.
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Each branch first saves a working status, so isLoadingOrExpanding and
		// isSavingOrExpanding report it while the request runs.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always supplies 0, which
				// disables the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRATION);
				
				Playlist playlist = null;
				
				if ((filename != null) && (!("".equals(filename)))) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Success is reported only if no cancel flag is set on the service, the loader or
				// any expander left from an earlier expand. A null playlist then broadcasts
				// PLAYLIST_NOT_LOADED with the status loadPlaylist saved. Otherwise the request is
				// recorded as CANCELLED_LOADING.
				if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
					if (playlist ==  null) {
						Intent notLoadedIntent = new Intent();
						
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
						return;
					}
	
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						
						loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever was last loaded or expanded; with none, the request ends as
				// ERROR_EXPANDING with an error broadcast that has no id.
				final Playlist sourcePlaylist = currentPlaylist;
				String destPlaylistId = null;
				Playlist destPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String saveAsFilename = null;
				boolean saveAfterExpanding = false;
				
				if (sourcePlaylist != null) {
					destPlaylistId = sourcePlaylist.id;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving even if the extra asks for it; a null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (("".equals(saveAsFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						destPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist == null) {
							destPlaylist = null;
						} else {
							Resources res = getResources();
							destPlaylist = null;

							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								
								if (expander != null) { 
									// Each id must name a string-array resource, including the
									// default 0 used when an extra is missing; otherwise
									// getStringArray throws Resources.NotFoundException.
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// Copies the source metadata so the expanded playlist keeps
									// it; the id and title were already passed to the constructor.
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									
									destPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Checked after building because a cancel from the main thread can arrive while
				// withTracks runs.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, destPlaylistId);
					return;						
				}
				
				if (destPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// 
					// inform the AudioService that a previous playlist has been expanded
					//
					AudioService.onPlaylistExpanded(destPlaylist);

					if (destPlaylist != null) {
						Intent expandedIntent = new Intent();

						expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = destPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(destPlaylist, saveAsFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, destPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist, not one carried in the intent.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	
	/**
	 * Method that gets invoked when an the IntentService is started.
	 * This listens for a request to cancel the background thread
	 * that loads, expands, or saves playlists.
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so it reaches a request the worker is already running;
				// the worker checks these flags after open, after expanding and before reporting a
				// load.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the service to stop, after which onDestroy runs its own cancellation
				// checks.
				stopSelf();
			}
		}

		// Passing the intent to super is what queues requests for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
