/*
 * Sends download requests straight to FileDownloader and checks the local broadcasts it sends, the
 * files it writes and the Accept headers the test server saw. run() starts one intent through
 * AppHost and returns the final broadcast, while take() gives the action suffixes received so far,
 * so a test can check the whole sequence. The cancel test instead drives the service by start id,
 * to send a cancel that lands mid-transfer and to check that a queued request still runs after it.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** FileDownloader as AudioCacheService starts it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared by the downloader's extras, actions and broadcasts.
     */
    private static final String P = "com.mivorio.dev455392.app971171.";
    private final Application app = AppHost.app();
    private final AppHost host = new AppHost();
    /**
     * Broadcasts in order of arrival; run() and take() clear it.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TrackServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        // Target folder for the downloads, created so requests naming it find it.
        dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();
        IntentFilter filter = new IntentFilter();
        // Listens for all five outcomes the downloader reports.
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so adding the default one lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the manager that this test's AppHost constructor just reset, so no earlier
        // test's receivers remain.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    private Intent request(String path, String toPath) {
        // A full request: source URL on the test server, destination path (a folder or a file),
        // the Accept header to send and the MIME types to refuse.
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", server.url(path))
                .putExtra(P + "extra.TO_PATH", toPath)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /** The broadcasts so far, by the last part of their action, then forgets them. */
    private List<String> take() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so an action ending in ".broadcast.PROGRESS"
            // becomes PROGRESS.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return names;
    }

    private Intent run(Intent request) throws Exception {
        broadcasts.clear();
        app.startService(request);
        host.runStartedServices();
        // The outcome is the last broadcast; throws if none arrived.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsIntoAFolderFollowingARedirectWithProgress() throws Exception {
        // With a folder as the destination, the file takes its name from the requested path.
        Intent done = run(request("/old.mp3", dir.getPath()));

        File file = new File(dir, "old.mp3");
        // One start, two progress reports and the result for this track.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), take());
        // The result broadcast carries the full path of the written file.
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(TrackServer.body(), Files.readAllBytes(file.toPath()));
        // Two requests reached the server, the redirect and its target, each with the Accept
        // header passed in.
        assertEquals(Arrays.asList("audio/*", "audio/*"), server.accepts);
    }

    @Test
    public void eachErrorEndsInItsOwnBroadcast() throws Exception {
        File page = new File(dir, "page.mp3");
        // The server answers with an HTML type that the request refuses.
        Intent refused = run(request("/page.mp3", page.getPath()));
        assertEquals(P + "FileDownloader.broadcast.ERROR", refused.getAction());
        assertTrue(refused.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // Neither the target nor its .part file is left.
        assertFalse(page.exists() || new File(page.getPath() + ".part").exists());

        Intent missing = run(request("/gone.mp3", new File(dir, "gone.mp3").getPath()));
        // A missing file gives an error that names the HTTP status.
        assertTrue(missing.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        File existing = new File(dir, "kept.mp3");
        Files.write(existing.toPath(), "kept".getBytes());
        server.accepts.clear();
        // With overwrite off, an existing file is reported as downloaded and left untouched, and
        // the server sees no request.
        Intent kept = run(request("/track.mp3", existing.getPath()).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", kept.getAction());
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath())));
        assertTrue(server.accepts.isEmpty());

        // Without a destination path the request is rejected before any transfer.
        Intent invalid = run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", server.url("/track.mp3")));
        assertEquals(app.getString(R.string.error_invalid_parameters), invalid.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aCancelStopsTheTransferOnceAndTheQueuedDownloadStillRuns() throws Exception {
        // Started the way Android starts it: each intent through onStartCommand, the downloads on
        // the service's worker thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        File slow = new File(dir, "slow.mp3");
        File next = new File(dir, "next.mp3");
        // Two requests queued with start ids 1 and 2; the first stalls on the server.
        downloader.withIntent(request("/slow.mp3", slow.getPath())).startCommand(0, 1);
        downloader.withIntent(request("/track.mp3", next.getPath())).startCommand(0, 2);
        // Waits for the first download's DOWNLOADING and PROGRESS broadcasts.
        await(() -> broadcasts.size() == 2);

        // The cancel names the transfer by its source URL and gets id 3.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", server.url("/slow.mp3"))).startCommand(0, 3);
        if (shadowOf(downloader.get()).isStoppedBySelf()) {
            downloader.destroy(); // Android ends a service that calls stopSelf()
        }
        // Lets the stalled transfer go on, so the cancelled download can end and the queued one
        // can run.
        server.release();
        // IntentService stops itself with the start id of each request it has handled.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        downloader.destroy();

        // The slow track ends cancelled after one progress report; the next track then downloads
        // in full.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), take());
        // A cancelled download leaves no file behind.
        assertFalse(slow.exists() || new File(slow.getPath() + ".part").exists());
        assertEquals(TrackServer.SIZE, next.length());
    }

    /** Lets the broadcasts arrive until done, or 10 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give at most 10 s; on timeout it simply returns.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
