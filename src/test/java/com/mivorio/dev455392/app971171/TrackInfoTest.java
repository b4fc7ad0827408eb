/*
 * Robolectric tests of the track-info lookup on the Audio545287 and Audio530665 screens. Each test
 * writes a one-item playlist file, opens the screen, long-presses the row and picks the group-6
 * menu item, then checks the progress dialog and the six rows of the info dialog that follows.
 * Asset tracks take their tags from ShadowMediaMetadataRetriever data keyed by the asset's offset.
 * Live tracks read a status page from a local HttpServer, which counts requests and can hold its
 * answer on a latch. The lookup finishes off the main thread, so the helpers idle the main looper
 * in 10 ms steps, up to 500 times.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Long-press a row, pick "Track info": the progress dialog, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected status text joins its lines with the platform separator, so a literal "\n"
     * would not match on every host.
     */
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Counts requests for /7.html in the current test; one test uses it to show the page is
     * fetched only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * The server handler waits on this before it answers. A count of 0 lets every request through
     * at once; only the cancel test sets it to 1 to hold the answer back.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    /**
     * The controller from the latest open, kept so a test can recreate the activity as a rotation
     * would.
     */
    private ActivityController<? extends Activity> opened;

    @After
    public void tearDown() {
        // Counting down first lets a handler still held in await finish. DataSource.reset clears
        // the descriptor transform that the asset test installs.
        answer.countDown();
        if (server != null) server.stop(0);
        DataSource.reset();
    }

    @Test
    public void tagsOfAnAssetShowOnBothScreens() throws Exception {
        // An asset's descriptor is keyed by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Both assets get the same three tags, so both screens should show the same artist, album
        // and year.
        for (String asset : new String[] {"Audio545287/chime.wav", "Audio530665/low.wav"}) {
            AssetFileDescriptor fd = AppHost.app().getAssets().openFd(asset);
            // The key is built the same way as the transform builds it, "asset@" plus the start
            // offset, so the retriever finds these tags when the screen opens that asset.
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            fd.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        // Row order is title, artist, album, year, status, description; the status row stays
        // hidden for an asset.
        Dialog info = lookUp(open(Audio545287.class, "chime.wav", "Chime", "Rings", "ASSET"), "Chime");
        assertRows(info, "Chime", "Ann", "Tones", "1999", null, "Rings");
        info = lookUp(open(Audio530665.class, "low.wav", "Low", "Hums", "ASSET"), "Low");
        assertRows(info, "Low", "Ann", "Tones", "1999", null, "Hums");
    }

    @Test
    public void statusOfALiveStreamShowsOnBothScreens() throws Exception {
        // Going by the expected text: 3 listeners, 7 peak, 100 max, 2 unique and 128 kbps. The
        // last field, Radio Here, joins the title after an empty line.
        String url = serve("<html><body>3,1,7,100,2,128,Radio Here</body></html>");
        String status = "Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 7" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
        // Both screens query the same server and url, so statusRequests counts both lookups.
        for (Class<? extends Activity> type : new Class[] {Audio545287.class, Audio530665.class}) {
            Dialog info = lookUp(open(type, url, "Live", "On air", "LIVE"), "Live");
            assertRows(info, "Live" + NL + NL + "Radio Here", null, null, null, status, "On air");
        }
    }

    @Test
    public void badStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // The body holds no comma list, so no status can be read from it.
        String url = serve("<html><body>not a status</body></html>");
        Activity screen = open(Audio545287.class, url, "Live", "On air", "LIVE");
        Dialog info = lookUp(screen, "Live");
        assertRows(info, "Live", null, null, null, null, "On air");
        // Cancelling the info dialog lets the second lookUp wait for a new one.
        info.cancel();

        assertRows(lookUp(screen, "Live"), "Live", null, null, null, null, "On air");
        // The second lookup showed the same rows without a new request, so the screen keeps the
        // failed result and does not fetch again.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // No metadata is registered for this name, so only title and description can show.
        Dialog info = lookUp(open(Audio530665.class, "missing.wav", "Gone", "Lost", "ASSET"), "Gone");
        assertRows(info, "Gone", null, null, null, null, "Lost");
    }

    @Test
    public void aLookUpRestoredWhileTheListLoadsShowsTitleAndDescriptionOnBothScreens() throws Exception {
        // A rotation while the progress dialog is up: Android prepares the restored dialog before
        // the list has loaded (Robolectric's showDialog keeps no managed dialogs, so the test does).
        pickTrackInfo(open(Audio545287.class, "chime.wav", "Chime", "Rings", "ASSET"), "Chime");
        // recreate rebuilds the activity. Creating and preparing dialog 3 by hand stands in for
        // the restore that Android would do.
        Audio545287 launcher = (Audio545287) opened.recreate().get();
        launcher.onPrepareDialog(3, launcher.onCreateDialog(3));
        // This test registers no tags, so the info dialog that follows shows only title and
        // description.
        assertRows(infoDialog(), "Chime", null, null, null, null, "Rings");

        pickTrackInfo(open(Audio530665.class, "low.wav", "Low", "Hums", "ASSET"), "Low");
        Audio530665 screen = (Audio530665) opened.recreate().get();
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        assertRows(infoDialog(), "Low", null, null, null, null, "Hums");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A count of 1 keeps the server from answering until the progress dialog has been
        // cancelled.
        answer = new CountDownLatch(1);
        String url = serve("<html><body>3,1,7,100,2,128,Radio Here</body></html>");
        Audio530665 screen = open(Audio530665.class, url, "Live", "On air", "LIVE");
        Dialog progress = pickTrackInfo(screen, "Live");
        // Read before the cancel so the loop below can still watch this task.
        AsyncTask<?, ?, ?> task = screen.pendingTask;
        progress.cancel();
        // Lets the cancel's main-thread work run while the request is still held.
        ShadowLooper.idleMainLooper();
        // Releasing the server lets the background work return. The loop then idles until the task
        // is FINISHED or about 5 s pass.
        answer.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        // After the task ends, no new dialog has replaced the progress dialog: it is still the
        // latest, hidden, and id 3 is gone.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resultOfTheHelpersOfAudio530546And530663ReachesTheInfoDialog() {
        new AppHost().bindAll();
        TrackInfo tags = new TrackInfo();
        tags.title = "Tag";
        tags.artist = "Ann";
        tags.album = "Tones";
        tags.genre = "Jazz";
        AudioItem item = new AudioItem("a.wav", "Low", "Hums", TrackType.ASSET);
        // Calls the listener directly, skipping the progress step. The tag title "Tag" and genre
        // "Jazz" appear in no row; the item's title "Low" fills the title row.
        new Audio530546.TrackTagsListener(Robolectric.buildActivity(Audio530546.class).setup().get(), item).onTrackInfo(tags);
        // Each value under its own heading; the helpers have no year.
        assertRows(ShadowDialog.getLatestDialog(), "Low", "Ann", "Tones", null, null, "Hums");
        new Audio530663.TrackTagsListener(Robolectric.buildActivity(Audio530663.class).setup().get(), item).onTrackInfo(tags);
        assertRows(ShadowDialog.getLatestDialog(), "Low", "Ann", "Tones", null, null, "Hums");
    }

    /** Saves the screen's playlist with one item, which the screen loads when it opens. */
    private <T extends Activity> T open(Class<T> type, String url, String title, String description,
            String kind) throws Exception {
        // The simple name serves as playlist id, folder and file-name prefix.
        String name = type.getSimpleName();
        // Built by concatenation, so url, title and description must hold no quotes or
        // backslashes.
        String json = "{\"id\":\"" + name + "\",\"title\":\"T\",\"folder\":\"" + name + "\",\"expandMode\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"timestampMillis\":" + System.currentTimeMillis()
                + ",\"items\":[{\"url\":\"" + url + "\",\"title\":\"" + title + "\",\"description\":\"" + description
                + "\",\"type\":\"" + kind + "\"}]}";
        // Written before setup, so the file is already there when the screen loads it on open.
        OutputStream out = AppHost.app().openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
        AppHost host = new AppHost();
        host.bindAll();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened = controller;
        host.runStartedServices();
        return controller.get();
    }

    /** Long-presses the row and picks "Track info"; returns the progress dialog. */
    private static Dialog pickTrackInfo(Activity screen, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by title text and uses the first, so the title must be unique on screen.
        // The text view's parent, the row, takes the long-press.
        screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performLongClick();
        // The context menu shows as an AlertDialog whose list items are MenuItems; every item in
        // group 6 is clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == 6) shadowOf(menu).clickOnItem(i);
        }
        // After the click, the latest dialog is the progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Picks "Track info" and waits for the dialog that follows the progress dialog. */
    private static Dialog lookUp(Activity screen, String title) throws Exception {
        Dialog progress = pickTrackInfo(screen, title);
        // Checking the message first makes a lookup that skipped the progress dialog fail here.
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // Called only to wait; the dialog it returns is fetched again below.
        infoDialog();
        // One more idle runs any follow-up main-thread work before the check.
        ShadowLooper.idleMainLooper();
        // The screen has removed its progress dialog (Robolectric's removeDialog does not dismiss).
        assertNull(shadowOf(screen).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the info dialog that ends a lookup, or 5 s. */
    private static Dialog infoDialog() throws Exception {
        // Polls every 10 ms for a dialog that has title_text. After 500 tries (about 5 s) it
        // returns whatever is latest, so a timeout surfaces as a failing assert later.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Serves the status page at /7.html of a local server; returns a stream url on that server. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The returned url ends in /stream, but only /7.html is served. The screen must build the
        // status path from the stream url's host and port.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and then answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The text of each row of the info dialog; null for a hidden row. */
    private static void assertRows(Dialog info, String... expected) {
        // Ids are in the order of the expected arguments, so a call must pass at least six values.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
            R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            TextView row = (TextView) info.findViewById(ids[i]);
            // Any row that is not VISIBLE, gone or invisible, counts as null.
            assertEquals(expected[i], row.getVisibility() == View.VISIBLE ? row.getText().toString() : null);
        }
    }
}
