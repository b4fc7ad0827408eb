/*
 * Drives the cache through the screens' context menus and checks the files, row statuses and the
 * source the player was given. Each test writes a playlist JSON, opens a screen with a fresh
 * AppHost, picks menu entries by long press, then runs the started services. The shadow
 * MediaPlayer's info provider logs every data source, so lastPlayed shows whether a cached file or
 * the server URL was used. restart() ends the services and clears the static cache map, so the
 * records must be read back from storage.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Caching the tracks of the audio screens for offline play, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final Application app = AppHost.app();
    /**
     * Every data source the players are given, oldest first; filled by the info provider set in
     * setUp.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private TrackServer server;
    private AppHost host;
    /**
     * The latest screen opened; tearDown pauses, stops and destroys it, so each test must call
     * open() at least once.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process holds no records
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Logged before the info is returned, so each track the player is given adds one
            // entry.
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    @After
    public void tearDown() {
        // Screen first, then its services, then the server.
        screen.pause().stop().destroy();
        host.destroyAll();
        server.close();
    }

    /** Saves the screen's playlist with a stream track for each path on the server. */
    private void playlist(Class<?> type, String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (String path : paths) {
            // One STREAM item per path, titled by the path itself, so for "/track.mp3" the row
            // title is "/track.mp3".
            items.put(new JSONObject().put("url", server.url(path)).put("title", path).put("type", "STREAM"));
        }
        String name = type.getSimpleName();
        // For Audio545287 the id is the full class name, the key "Audio545287/playlist" and the
        // folder "Audio545287"; the timestamp is the current time.
        JSONObject json = new JSONObject().put("id", type.getName()).put("key", name + "/playlist")
                .put("folder", name).put("expandMode", "AUTOMATIC").put("shuffleMode", "SEQUENTIAL")
                .put("repeatMode", "OFF").put("timestampMillis", System.currentTimeMillis()).put("items", items);
        // Written to Audio545287_playlist.json in the app's files folder for that screen; mode 0
        // is private mode, which replaces any earlier file.
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private void open(Class<? extends Activity> type) throws Exception {
        // A new host each time resets the broadcast manager and holds its own services, so a
        // restarted screen gets fresh ones.
        host = new AppHost();
        host.bindAll();
        screen = Robolectric.buildActivity(type).setup();
        host.runStartedServices();
    }

    /** Closes the screen and ends the app's process, then opens the screen again. */
    private void restart() throws Exception {
        screen.pause().stop().destroy();
        host.destroyAll();
        // Runs whatever the destroyed services started on their way out.
        host.runStartedServices();
        // Forgets the in-memory records, as a new process would, so the next screen must read them
        // from storage.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        open(Audio545287.class);
    }

    private View row(int index) {
        // Idling first lets pending adapter updates reach the row; the index counts the child
        // views on screen.
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(index);
    }

    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.item_status)).getText().toString();
    }

    /** Long-presses the row and picks the entry with this text from its context menu. */
    private void pick(int index, int text) {
        row(index).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long press opens the row's context menu as the latest AlertDialog.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches on the visible text of the string resource; every matching entry is clicked,
            // and none if the text is absent.
            if (entries.getItemAtPosition(i).toString().equals(app.getString(text))) {
                shadowOf(entries).performItemClick(i);
            }
        }
    }

    /** Lets background work and broadcasts run until done, or 10 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, so 10 s; it returns without failing and leaves the next
        // assertion to report a timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private File[] cached() {
        File[] files = new File(app.getFilesDir(), "audio_cache").listFiles();
        // listFiles gives null when the folder doesn't exist yet; the empty array keeps the length
        // checks working.
        return (files != null) ? files : new File[0];
    }

    private DataSource lastPlayed() {
        // Throws if nothing has been played.
        return played.get(played.size() - 1);
    }

    private boolean noNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty();
    }

    @Test
    public void aTrackIsCachedFromItsRowPlaysFromTheFileAndIsDeleted() throws Exception {
        playlist(Audio545287.class, "/track.mp3");
        open(Audio545287.class);

        pick(0, R.string.audio_context_menu_download_and_play);
        // Before the services run, the row only shows the request as queued.
        assertEquals("QUEUED", status(0));
        host.runStartedServices();

        // The only file in the cache folder holds the server's exact bytes.
        File file = cached()[0];
        assertArrayEquals(TrackServer.body(), Files.readAllBytes(file.toPath()));
        // The player was given the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayed());
        assertEquals("Playing", status(0));
        pick(0, R.string.audio_context_menu_stop);
        host.runStartedServices();
        assertEquals("DOWNLOADED", status(0));

        // The user deletes the file and leaves at once: Android then ends the unbound services.
        pick(0, R.string.audio_context_menu_delete_file);
        screen.pause().stop();
        host.destroyAll();
        // The deletion may finish after the screen has left; this waits up to 10 s for it.
        await(() -> !file.exists());
        ShadowLooper.idleMainLooper();
        open(Audio545287.class);
        // An empty status means the record is gone, so a plain click streams from the server.
        assertEquals("", status(0));
        row(0).performClick();
        host.runStartedServices();
        assertEquals(DataSource.toDataSource(server.url("/track.mp3")), lastPlayed());
    }

    @Test
    public void theOtherScreenCachesFromItsRowToo() throws Exception {
        playlist(Audio530665.class, "/track.mp3");
        open(Audio530665.class);

        pick(0, R.string.audio_context_menu_download);
        host.runStartedServices();

        // The downloaded file has the full size of the server's track.
        assertEquals(TrackServer.SIZE, cached()[0].length());
        assertEquals("DOWNLOADED", status(0));
    }

    @Test
    public void switchedOffCancelledAndRefusedDownloadsLeaveNoFile() throws Exception {
        playlist(Audio545287.class, "/slow.mp3", "/page.mp3");
        open(Audio545287.class);

        // With caching switched off the download request is dropped, leaving no status and no
        // notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false).commit();
        pick(0, R.string.audio_context_menu_download);
        host.runStartedServices();
        assertEquals("", status(0));
        assertTrue(noNotification());

        // FileDownloader as Android runs it: each intent through onStartCommand, the download on
        // its worker thread, so the cancel comes during the transfer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", true).commit();
        pick(0, R.string.audio_context_menu_download);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the server has stalled the transfer, so the cancel below arrives
        // mid-download.
        server.stalled.await();
        pick(0, R.string.audio_context_menu_cancel_download);
        // The cancel intent the menu started is delivered with id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        server.release();
        // The service stops itself with id 2 once both intents are handled.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        downloader.destroy();
        host.runStartedServices();
        assertEquals("CANCELLED", status(0));

        pick(1, R.string.audio_context_menu_download);
        host.runStartedServices();
        // The second track's download is refused, leaving ERROR and no file in the cache.
        assertEquals("ERROR", status(1));
        assertEquals(0, cached().length);
        assertTrue(noNotification());
    }

    @Test
    public void recordsSurviveARestartAndAVanishedFileIsStreamed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_cache", true).commit();
        playlist(Audio545287.class, "/track.mp3");
        open(Audio545287.class);

        // The app ends while the download is queued; with auto-cache on, the next start fetches it.
        pick(0, R.string.audio_context_menu_download);
        // Drops the queued start so the download never runs in this process; only the stored
        // record remains.
        shadowOf(app).clearStartedServices();
        restart();
        // Auto-cache should start the download by itself; this waits for that start or for a file.
        await(() -> shadowOf(app).peekNextStartedService() != null || cached().length > 0);
        host.runStartedServices();
        assertEquals("DOWNLOADED", status(0));

        restart();
        // The DOWNLOADED record is read back again after a second restart.
        assertEquals("DOWNLOADED", status(0));
        pick(0, R.string.audio_context_menu_download_and_play);
        host.runStartedServices();
        // Download-and-play of a cached track plays the file directly, with no notification.
        assertEquals(DataSource.toDataSource(cached()[0].getPath()), lastPlayed());
        assertTrue(noNotification());

        // The file is deleted outside the app; after the restart the record drops to an empty
        // status and a click streams the track.
        cached()[0].delete();
        restart();
        await(() -> status(0).isEmpty());
        row(0).performClick();
        host.runStartedServices();
        assertEquals(DataSource.toDataSource(server.url("/track.mp3")), lastPlayed());
    }
}
