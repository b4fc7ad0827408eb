/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action. LOAD reads a file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from the current one plus tracks listed in string-array resources, then can save
 * it. SAVE writes the current playlist. The static currentPlaylist carries the playlist from one
 * request to the next. Every step records a PlaylistStatus in a field and in a private
 * SharedPreferences file, so static helpers can query progress from other components. CANCEL is
 * handled on the main thread in onStartCommand, which sets a stop flag and cancels the active
 * loader or expander.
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

public class Audio530546_PlaylistManager extends IntentService
{
   /**
    * Request actions. The prefix ends with a dot so each action name is prefix plus suffix.
    */
   static final String ACTION_PREFIX = "com.mivorio.dev455392.app971171.Audio530546.PlaylistManager.";
   static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /**
    * Extras use their own prefix, which lacks the Audio530546 segment, so extra keys never equal
    * action names.
    */
   static final String EXTRA_PREFIX = "com.mivorio.dev455392.app971171.PlaylistManager.";
   static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   /**
    * These two extras travel on outgoing broadcasts, not on incoming requests.
    */
   static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

   /**
    * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
    * them.
    */
   static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   /**
    * The action prefix without its trailing dot, for example "...PlaylistManager." becomes
    * "...PlaylistManager". It names the preferences file that setStatus writes and readStatus
    * reads.
    */
   private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
   private static final String PREFERENCES_KEY_STATUS = "STATUS";

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
    * while onHandleIntent assigns and uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Assigned in onCreate, before any intent is handled.
    */
   private LocalBroadcastManager broadcastManager;

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static so the playlist outlives this service instance, which stops once its queue is empty.
    * LOAD and EXPAND replace it, and SAVE and EXPAND read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Set by CANCEL and not cleared anywhere in this class, so it also affects later intents
    * handled by the same instance.
    */
   private volatile boolean stopRequested;

   /**
    * Creates a LOAD intent with the given filename.
    *
    * @return The intent.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      Intent intent = new Intent(Audio530546_PlaylistManager.ACTION_LOAD, null, context, Audio530546_PlaylistManager.class);
      intent.putExtra(Audio530546_PlaylistManager.EXTRA_FILENAME, filename);
      // A max age of 0 turns off the age check in loadPlaylist, because that check needs
      // maxAgeMillisecs > 0. An intent without this extra falls back to the one-day default in
      // onHandleIntent instead.
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale or is missing. Only a fresh playlist
    * is handed to AudioService. The cancelled branch leaves the status unchanged; a loader failure
    * sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;
      // Kept in a field so onStartCommand and onDestroy can mark it cancelled while open() is
      // blocking.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before open() so the load's own duration doesn't add to the age.
            final long currentTimeMillisecs = System.currentTimeMillis();
            loader.open(this, filename);

            if (loader.isCancelled()) {
               // loader stopped by external request. do nothing.
            }
            else if (loader.hasFailed()) {
               // error while loading playlist
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
               // Example: the clock reads 1000, the file's timestamp is 400, so the age is 600.
               // With a max of 500 the playlist is STALE. A negative age, meaning a timestamp
               // later than now, is also treated as stale.
               final long ageMillisecs = currentTimeMillisecs - loader.timestampMillis;
               if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                  // playlist is too old
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent sends the LOADED broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. It works from any component of the app
    * because it opens the same private preferences file by name. Stored values come from name(),
    * so valueOf maps them back to the same constants.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (sharedPreferences != null) {
         if (sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Replaces the playlist that later SAVE and EXPAND requests act on.
    */
   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(final Playlist playlist, final String filename) {
      // A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
      // broadcast, and nothing is written.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);

      // The loader wraps the playlist to save it. onDestroy leaves it running while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // The success broadcast carries only the filename.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
         }
         catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * commit() writes synchronously, so a readStatus() made right after this returns sees the new
    * value.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;

      // Save the status to a preferences file so it can be read back through readStatus()
      final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (sharedPreferences != null) {
         final SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString(PREFERENCES_KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * EXTRA_STATUS is taken from the status field, so each caller sets the status first. All call
    * sites here do that.
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(final ContextWrapper context) {
      // Reads the persisted status, so it reflects the last setStatus even from outside this
      // service instance.
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus currentStatus = readStatus(context);
      // EXPANDING counts as loading here and as saving in isSavingOrExpanding().
      return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus currentStatus = readStatus(context);
      // EXPANDING counts here because an expansion can end in a save.
      return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
   }

   public Audio530546_PlaylistManager() {
      // The name passed to IntentService names its worker thread.
      super("Audio530546_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is not interrupted by destruction. A running or pending load is
      // cancelled by setting its state directly.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isRunning() || loader.isPending()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }

      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      // The platform can deliver a null intent, and nothing is done then.
      if (intent == null) {
         return;
      }

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         // LOADING is stored before validation so status readers see work in progress right away.
         setStatus(PlaylistStatus.LOADING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // When the extra is absent the max age defaults to 24*60*60*1000 ms, one day.
         final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

         // A cancel, or a cancelled loader or expander, turns the result into CANCELLED_LOADING.
         // The expander may be left over from an earlier EXPAND handled by this instance.
         if (!stopRequested) {
            if (!((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
               // A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING outcomes, and the
               // status extra tells the receiver which one happened.
               if (playlist == null) {
                  final Intent reply = new Intent();
                  reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  reply.addCategory(Intent.CATEGORY_DEFAULT);
                  reply.putExtra(EXTRA_STATUS, status.name());
                  reply.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(reply);
               }
               else {
                  if (playlist != null) {
                     final Intent reply = new Intent();
                     reply.setAction(BROADCAST_PLAYLIST_LOADED);
                     reply.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is updated before the broadcast, so receivers calling
                     // getCurrentPlaylist see the new one.
                     currentPlaylist = playlist;
                     reply.putExtra(EXTRA_FILENAME, filename);
                     reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(reply);
                  }
               }
            }
            else {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         }
         else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         }
      }
      else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);

         Playlist expandedPlaylist = null;
         // Reads the static once, so a setCurrentPlaylist call during this expansion does not
         // change the source.
         final Playlist srcPlaylist = currentPlaylist;
         String sourcePlaylistId = null;

         if (srcPlaylist != null) {
            sourcePlaylistId = srcPlaylist.id;
            // Each ID must name a string-array resource. The four arrays are passed together to
            // withTracks.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // False when the filename is "" or the flag is absent. A null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Cancellation is checked before any resources are read or tracks are built.
            if (stopRequested) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, srcPlaylist.id);
               return;
            }
            else if (srcPlaylist != null) {
               final Resources resources = getResources();
               if (resources != null) {
                  // Assigned to the field so a CANCEL can reach it. It keeps the source's id and
                  // title and copies the other metadata below.
                  expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);

                  if (expander != null) {
                     final String[] fileNames = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descriptionsResId);
                     final String[] mediaTypes = resources.getStringArray(mediaTypesResId);

                     expander.author = srcPlaylist.author;
                     expander.imageUrl = srcPlaylist.imageUrl;
                     expander.description = srcPlaylist.description;
                     expander.category = srcPlaylist.category;

                     expandedPlaylist = expander.withTracks(fileNames, titles, descriptions, mediaTypes).build();
                  }
               }
            }

            // A cancel that arrives during the build discards the result, even when a playlist was
            // produced.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, sourcePlaylistId);
               return;
            }

            if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService gets the expanded playlist before currentPlaylist is replaced and
               // the broadcast is sent.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  final Intent reply = new Intent();
                  reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  reply.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(reply);
               }

               // The save replaces EXPANDED with SAVING, then with SAVED or ERROR_SAVING, so the
               // final status shows the save result.
               if (saveAfterExpanding) {
                  // this will set status, send errors, and broadcast "error saving" message if necessary
                  savePlaylist(expandedPlaylist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, sourcePlaylistId);
            }
         }
         else {
            // With no current playlist there is nothing to expand, so the error carries no
            // playlist ID.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
      }
      else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // A null currentPlaylist is caught by savePlaylist's guard and reported as ERROR_SAVING.
         savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
         // cancelling is handled in onStartCommand()
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
         // effect while the worker is still busy with a long load or expansion.
         if (ACTION_CANCEL.equals(action)) {
            stopRequested = true;

            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            stopSelf();
         }
      }
      // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
