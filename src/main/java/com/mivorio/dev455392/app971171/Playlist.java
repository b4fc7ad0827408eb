/*
 * Holds an ordered track list with a current index and plays it through advance and playPrevious,
 * following either list order or a shuffled play order kept beside the list. PlaylistExpander
 * builds a playlist on a worker thread from parallel resource arrays, reading M3U entries from
 * assets or the network. PlaylistLoader stores a playlist as JSON in an app-private file and
 * restores it. The nested classes fill the private item list directly, and each keeps volatile
 * state so another thread can cancel it; loading takes open() and then readPlaylist().
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index and the play modes. Playlists are built by
 * PlaylistExpander and read from and written to app-private JSON files by PlaylistLoader.
 */
public class Playlist
{
    /**
     * OFF stops at either end, ONE_TRACK repeats a track that ended but not a manual skip, and
     * ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why advance() is called: a MANUAL step past the last track wraps in every repeat mode, a
     * TRACK_ENDED step only with ALL_TRACKS.
     */
    public enum Advance { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String key;
    /**
     * Asset folder: key up to its last '/'. An asset path is folder + "/" + item.url.
     */
    public String folder;
    public String author;
    public String category;
    public String description;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Defaults to Stopped and is not written by PlaylistLoader.save, so a loaded playlist always
     * starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * When the list was expanded; kept unchanged when it is saved again.
     */
    public long timestampMillis;

    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; it stays so until build or readPlaylist selects a valid index,
     * and setCurrentIndex cannot set it back.
     */
    private int currentIndex = -1;
    /**
     * Item indexes in the order they play while shuffleMode is SHUFFLE; the rows keep list order.
     */
    private ArrayList<Integer> playOrder;

    /**
     * Nothing has to be set up before playlists are compared.
     */
    public static void prepare()
    {
    }

    /**
     * True when some entry of the resource lists is a playlist to expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Both arrays come from resources; types may be shorter than files, in which case typeAt
        // takes the type from the file entry.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
        {
            if (PlaylistExpander.typeAt(types, files, i) == TrackType.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    static String folderOf(String key)
    {
        // For example, "music/jazz/list" gives "music/jazz"; a key with no '/' is returned whole,
        // and null stays null.
        return (key == null || key.lastIndexOf('/') < 0) ? key : key.substring(0, key.lastIndexOf('/'));
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // Compared by id only; two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean matchesPlaylist(Playlist other)
    {
        // Also requires equal tracks in list order and the same current index, so a playlist
        // restored at another track does not match.
        return isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /**
     * Same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            // Compares list order, not the shuffled play order; AudioItem.isSame decides for each
            // pair.
            if (!AudioItem.isSame(getItem(i), other.getItem(i)))
            {
                return false;
            }
        }
        return true;
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range values, -1 included, are ignored and the old index is kept.
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String urlAt(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * Index of the track with the same url, title and description, -1 if none.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            AudioItem other = items.get(i);
            // Identity matches first; otherwise AudioItem.matches is needed plus equal title and
            // description, where TextUtils.equals treats two nulls as equal.
            if (other == item || (other.matches(item) && TextUtils.equals(other.title, item.title) &&
                TextUtils.equals(other.description, item.description)))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (TextUtils.equals(items.get(i).url, url))
            {
                return i;
            }
        }
        return -1;
    }

    public boolean isCurrentTrack(int index)
    {
        // -1 is never the current track, even while currentIndex is -1.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves back one track in play order. At the first track it wraps to the last with ALL_TRACKS,
     * otherwise it stays there and returns false.
     */
    public boolean playPrevious()
    {
        // position() also draws a shuffle order when SHUFFLE has none of the right size.
        int position = position();
        if (position > 0)
        {
            currentIndex = indexAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            // indexAt maps the last position, so in SHUFFLE this is the last track of the play
            // order, not of the list.
            currentIndex = indexAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track in play order. A track that ended repeats with ONE_TRACK; after the
     * last track the list wraps, to a new shuffle order, with ALL_TRACKS or a manual step, otherwise
     * the index stays and false is returned.
     */
    public boolean advance(Advance reason)
    {
        // An empty list never moves and returns false.
        if (items.isEmpty())
        {
            return false;
        }
        // The index is left as it is, so the same track plays again; a MANUAL step skips this
        // branch.
        if (reason == Advance.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        int position = position();
        // With no current track, position is -1, so this selects position 0: index 0, or the head
        // of the play order in SHUFFLE.
        if (position + 1 < items.size())
        {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // After the last track: with size 3 and currentIndex 2, MANUAL gives index 0 and true,
        // while TRACK_ENDED with OFF returns false and keeps index 2.
        if (reason == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
        {
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // Clearing the index first keeps shuffle() from pinning the finished track at the
                // head of the new order, which would replay it at once; the new order is fully
                // random.
                currentIndex = -1;
                shuffle();
            }
            // Position 0 of the new order, or index 0 without shuffle.
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Draws a new random play order that starts with the current track. The list order, and so
     * the rows and their indexes, stay as they are; the order is followed while shuffleMode is
     * SHUFFLE.
     */
    public void shuffle()
    {
        // Every index from 0 to size-1 appears once, so the order always has the list's size.
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        // Example: five tracks with current index 2 and a drawn order of [4, 0, 2, 3, 1] give [2,
        // 4, 0, 3, 1], so the next advance goes to index 4. Without a valid current index the
        // drawn order is used as it is.
        if (isValidIndex(currentIndex))
        {
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    /**
     * The current track's place in play order. A SHUFFLE mode set without shuffle(), as when it
     * is restored from the preferences, draws the order here.
     */
    private int position()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return currentIndex;
        }
        // A list that grew or shrank since the last draw gets a new order; an order of the same
        // size is kept.
        if (playOrder == null || playOrder.size() != items.size())
        {
            shuffle();
        }
        // -1 when there is no current track, which advance turns into position 0.
        return playOrder.indexOf(currentIndex);
    }

    private int indexAt(int position)
    {
        // Callers reach this only after position(), which makes sure playOrder exists in SHUFFLE;
        // position has to lie in 0..size-1.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the parallel track arrays, expanding the entries of type "playlist"
     * (M3U files) into their tracks. Expansion reads assets or the network, so it runs on a worker
     * thread and can be cancelled from another thread.
     */
    public static class PlaylistExpander
    {
        public String key;
        public String playlistId;
        public String author;
        public String category;
        public String description;
        public String imageUrl;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Written by the building thread and read from other threads through isPending and
         * isRunning, hence volatile.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set by cancel() from any thread and polled before each file and each M3U line.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context)
        {
            this.context = context;
        }

        /**
         * For a playlist known only by id, the activity class name: its key, and so its asset
         * folder, is the simple class name.
         */
        public PlaylistExpander(String id, String title)
        {
            this.context = MivorioApplication.getAppContext();
            this.playlistId = id;
            this.title = title;
            // For example, id "a.b.MainActivity" gives key "MainActivity" and, since that has no
            // '/', folder "MainActivity"; an id without '.' is used whole.
            this.key = (id != null) ? id.substring(id.lastIndexOf('.') + 1) : null;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types)
        {
            return withTracks(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
                context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types));
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when an M3U list could not be read or the expander was cancelled. Without
         * tracks it gives the trackless seed playlist.
         */
        public Playlist build()
        {
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.key = key;
            // The folder is derived here so that asset lists opened during expansion below resolve
            // against it.
            playlist.folder = folderOf(key);
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Stamped at expansion time; PlaylistLoader saves this value and restores it
            // unchanged.
            playlist.timestampMillis = System.currentTimeMillis();
            try
            {
                // A null files array adds no tracks and gives the trackless playlist; the cancel
                // flag is checked before each entry.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++)
                {
                    TrackType type = typeAt(types, files, i);
                    if (type == TrackType.PLAYLIST)
                    {
                        // A playlist entry contributes its M3U tracks, each with this entry's
                        // description; the entry's title from titles is not used.
                        expand(playlist, files[i], entry(descriptions, i));
                    }
                    else
                    {
                        // Titles or descriptions missing from shorter arrays become null.
                        playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            }
            catch (IOException e)
            {
                // An IOException from any one list discards all the tracks gathered so far.
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // DONE is set also when cancelled; a caller tells the two cases apart by the null
            // result or by isCancelled().
            state = PlaylistLoader.LoaderState.DONE;
            if (isCancelled())
            {
                return null;
            }
            // Selects the first track; with no tracks the index stays -1.
            playlist.setCurrentIndex(0);
            return playlist;
        }

        /**
         * Adds the entries of an M3U list (an asset of the playlist folder or an http(s) URL).
         * "#EXTINF:<duration>,<title>" names the next entry; other '#' lines are skipped. Relative
         * entries are assets of the list's folder, http(s) entries are streams.
         */
        private void expand(Playlist playlist, String file, String description) throws IOException
        {
            boolean remote = TrackType.isWebUrl(file);
            // The directory part of the list's path, so that relative entries stay relative to the
            // playlist folder: "lists/a.m3u" gives "lists/", and "a.m3u" gives "".
            String dir = remote ? "" : file.substring(0, file.lastIndexOf('/') + 1);
            InputStream in;
            if (remote)
            {
                // Remote lists get connect and read timeouts of 15 seconds.
                URLConnection connection = new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            else
            {
                in = context.getAssets().open(TextUtils.isEmpty(playlist.folder) ? file : playlist.folder + "/" + file);
            }
            // Read as UTF-8; closing the reader in finally also closes the asset or network
            // stream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try
            {
                String entryTitle = null;
                String line;
                // The cancel flag is checked before each line, so a cancel takes effect once the
                // current read returns.
                while (!isCancelled() && (line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        // "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; without a
                        // comma the title is null and the entry's own text is used instead.
                        entryTitle = (line.indexOf(',') >= 0) ? line.substring(line.indexOf(',') + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        boolean web = TrackType.isWebUrl(line);
                        // In "lists/a.m3u" the line "x.mp3" becomes the asset "lists/x.mp3" of the
                        // playlist folder, while an http(s) line is kept as it is and typed
                        // STREAM.
                        playlist.items.add(new AudioItem(web ? line : dir + line,
                            (entryTitle != null) ? entryTitle : line, description, web ? TrackType.STREAM : TrackType.ASSET));
                        // An #EXTINF title applies only to the next entry.
                        entryTitle = null;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }

        static TrackType typeAt(String[] types, String[] files, int i)
        {
            String type = entry(types, i);
            // Without a type at i, the file string itself is handed to TrackType.parse.
            return TrackType.parse((type != null) ? type : files[i]);
        }

        private static String entry(String[] values, int i)
        {
            // A null array, or an index past its end, gives null, so the parallel arrays may
            // differ in length.
            return (values != null && i < values.length) ? values[i] : null;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. open() reads the file and its
     * time stamp, readPlaylist() then builds the Playlist. Setting state to CANCELLED from another
     * thread stops reading and writing.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel set by another thread is seen by the reading or writing
         * thread; fail() never replaces CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Taken from the file by open() before readPlaylist builds the playlist, so a caller can
         * compare ages first.
         */
        public long timestampMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        /**
         * save() needs this constructor; the no-argument one leaves playlist null and serves open
         * and readPlaylist.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing, IOException when it cannot be
         * read. Returns early, with isCancelled() true, when cancelled.
         */
        public void open(Context context, String file) throws IOException
        {
            // Setting RUNNING replaces any earlier state, CANCELLED included, so only a cancel
            // made after this point stops the read.
            state = LoaderState.RUNNING;
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (isCancelled())
                    {
                        // Returns without an exception, leaving json as it was before this call.
                        return;
                    }
                    text.append(line).append('\n');
                }
                // The whole text is parsed at once; a syntax error becomes an IOException after
                // fail().
                json = new JSONObject(text.toString());
                // timestampMillis is required: a file without it fails here with a JSONException.
                // After success the state stays RUNNING until readPlaylist sets DONE.
                timestampMillis = json.getLong("timestampMillis");
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
        }

        /**
         * Needs a successful open() first, since it reads the json that open parsed; the context
         * is not used.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            try
            {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.title = string(json, "title");
                p.key = string(json, "key");
                p.folder = string(json, "folder");
                p.author = string(json, "author");
                p.category = string(json, "category");
                p.description = string(json, "description");
                p.imageUrl = string(json, "imageUrl");
                // The mode names have to match enum constants exactly; an unknown name throws
                // IllegalArgumentException, which is reported as an IOException below.
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.timestampMillis = timestampMillis;
                // items and each track's type are required; the string fields fall back to null.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
                        TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                // A missing or out-of-range index leaves the playlist with no current track (-1).
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // A cancelled load still returns the playlist but keeps the state CANCELLED.
                if (!isCancelled())
                {
                    state = LoaderState.DONE;
                }
                return p;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                fail();
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, keeping its expansion time stamp. A cancelled save throws.
         */
        public void save(Context context, String file) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // org.json drops a key whose value is null, and string() reads an absent key back
                // as null, so null fields survive the round trip.
                String text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("key", playlist.key).put("folder", playlist.folder).put("author", playlist.author)
                    .put("category", playlist.category).put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl).put("expandMode", playlist.expandMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("timestampMillis", playlist.timestampMillis)
                    .put("items", items).toString();
                // Checked before openFileOutput, which in MODE_PRIVATE replaces the file's
                // content, so a cancelled save leaves the old file as it was; the exception passes
                // through the IOException catch, where fail() keeps CANCELLED.
                if (isCancelled())
                {
                    throw new InterruptedIOException("Saving " + file + " was cancelled");
                }
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try
                {
                    out.write(text.getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                // A cancel that arrives during the write is overwritten by DONE.
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        private void fail()
        {
            // Keeps CANCELLED, so a cancelled run never reports hasFailed().
            if (!isCancelled())
            {
                state = LoaderState.FAILED;
            }
        }

        private static String string(JSONObject o, String name)
        {
            // isNull is true for an absent key and for JSON null; otherwise optString gives the
            // value as text, so a number 5 reads as "5".
            return o.isNull(name) ? null : o.optString(name);
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}
