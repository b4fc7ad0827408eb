/*
 * Checks each screen's playlist job from outside by recording the job's local broadcasts, reading
 * the saved JSON file and comparing the rows the screen lays out. Each broadcast is recorded as
 * its action suffix plus its status. Every test opens and closes screens through open and close,
 * which bind the host first and run started services after each lifecycle step, so the job's work
 * has finished before the assertions. The same flows run for both audio screens, whose files,
 * actions and preferences are told apart by the screen's simple name.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens' playlist job: expand and save on first open, load on the next, refresh, modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaylistJobTest {
    private final AppHost host = new AppHost();
    /**
     * Filled by the receiver registered in recordManagerBroadcasts; tests clear it between phases
     * so that each assertion sees one phase only.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void launcherExpandsOnFirstOpenLoadsOnTheNextAndRefreshes() throws Exception {
        opensTwiceAndRefreshes(Audio545287.class,
                "Chime: A short chime", "Bell: A short bell", "Hum: A low hum");
    }

    @Test
    public void secondScreenExpandsOnFirstOpenLoadsOnTheNextAndRefreshes() throws Exception {
        opensTwiceAndRefreshes(Audio530665.class,
                "Low tone: A low tone", "High tone: A high tone", "Beep: A short beep");
    }

    private void opensTwiceAndRefreshes(Class<? extends Activity> type, String... rows) throws Exception {
        String name = type.getSimpleName();
        ActivityController<? extends Activity> screen = open(type);
        // First open: there is no file yet, so NOT_FOUND, after which the job expands the list and
        // saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList(rows), rows(screen.get()));
        // Kept to show below that loading and saving again leaves the saved timestamp alone.
        long expandedAt = saved(name).getLong("timestampMillis");
        close(screen);

        broadcasts.clear();
        screen = open(type);
        // The second open finds the file and loads it, then saves it again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList(rows), rows(screen.get()));
        assertEquals("a re-save keeps the expansion time", expandedAt, saved(name).getLong("timestampMillis"));

        broadcasts.clear();
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh action view stays expanded while the job is pending and collapses once the
        // started services have run, leaving the same rows as before.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList(rows), rows(screen.get()));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        close(open(Audio545287.class));
        // Two days before now: a file carrying this timestamp reads as STALE on the next open.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites only timestampMillis in the saved JSON and leaves the items as they were saved.
        Files.write(file("Audio545287"), saved("Audio545287").put("timestampMillis", old).toString().getBytes(StandardCharsets.UTF_8));

        broadcasts.clear();
        ActivityController<Audio545287> screen = open(Audio545287.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(3, rows(screen.get()).size());
        // The new expansion writes a fresh timestamp.
        assertTrue(saved("Audio545287").getLong("timestampMillis") > old);
    }

    @Test
    public void expandWithoutResourceIdsThrowsNotFound() throws Exception {
        close(open(Audio545287.class));
        // Sends EXPAND with no extras straight to the launcher's manager service; the exception
        // surfaces when the started service is run.
        AppHost.app().startService(new Intent("com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.EXPAND",
                null, AppHost.app(), Audio545287_PlaylistManager.class));
        // The manager needs all four array ids; 0 is no resource, as its comment says.
        assertThrows(Resources.NotFoundException.class, host::runStartedServices);
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
        close(open(Audio545287.class));
        close(open(Audio530665.class));
        broadcasts.clear();
        // The EXPAND queued behind the CANCEL reaches the same manager.
        String action = "com.mivorio.dev455392.app971171.Audio545287.PlaylistManager.action.";
        // startCommand delivers CANCEL, then onHandleIntent is called directly with EXPAND on the
        // same instance, so the expand runs after the cancel.
        Robolectric.buildService(Audio545287_PlaylistManager.class, new Intent(action + "CANCEL"))
                .create().startCommand(0, 1).get().onHandleIntent(new Intent(action + "EXPAND"));
        action = "com.mivorio.dev455392.app971171.Audio530665.PlaylistManager.action.";
        Robolectric.buildService(Audio530665_PlaylistManager.class, new Intent(action + "CANCEL"))
                .create().startCommand(0, 1).get().onHandleIntent(new Intent(action + "EXPAND"));
        // LocalBroadcastManager delivers on the main looper, so the recorded list is complete only
        // after the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), broadcasts);
    }

    @Test
    public void anExpansionEndingAfterTheScreenLeftReachesPlayback() throws Exception {
        // The saved list of an older version holds only the first track.
        close(open(Audio545287.class));
        // Cuts the saved items down to the first one, so the screen loads a single row while the
        // refresh below expands all three.
        JSONObject old = saved("Audio545287");
        old.put("items", new JSONArray().put(old.getJSONArray("items").get(0)));
        Files.write(file("Audio545287"), old.toString().getBytes(StandardCharsets.UTF_8));
        ActivityController<Audio545287> screen = open(Audio545287.class);
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.runStartedServices();

        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // The screen stops before the refresh's services run, so the expansion finishes with no
        // screen in front.
        screen.pause().stop();
        host.runStartedServices();
        AudioService service = host.service(AudioService.class);
        // NEXT is sent straight to the service: with the expanded list it reaches Bell, which the
        // one-track list did not hold.
        service.onStartCommand(new Intent("com.mivorio.dev455392.app971171.audio.action.NEXT"), 0, 1);
        assertEquals("Bell", service.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void launcherShuffleAndRepeatSurviveARestart() throws Exception {
        modesSurviveARestart(Audio545287.class, "Bell");
    }

    @Test
    public void secondScreenShuffleAndRepeatSurviveARestart() throws Exception {
        modesSurviveARestart(Audio530665.class, "High tone");
    }

    private void modesSurviveARestart(Class<? extends Activity> type, String secondRow) throws Exception {
        ActivityController<? extends Activity> screen = open(type);
        ImageView shuffle = screen.get().findViewById(R.id.indicator_shuffle);
        // The filter before any click, kept to show that the shuffle indicator changes and that a
        // reopened screen shows the changed filter.
        Object sequential = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(screen.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.get().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        Object shuffled = shuffle.getColorFilter();
        assertNotEquals(sequential, shuffled);

        // Shuffling changes the play order, not the rows: a tapped row plays its own track.
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Row 1 is Bell on the launcher and High tone on the second screen, whatever the shuffled
        // order.
        assertEquals(secondRow, host.service(AudioService.class).getPlaylist().getCurrentItem().title);
        close(screen);

        screen = open(type);
        // After a reopen, the indicators show shuffle on and repeat one, restored from the saved
        // modes.
        assertEquals(shuffled, ((ImageView) screen.get().findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) screen.get().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // Changing both modes through the menu writes them to the preferences file that the
        // expected map is read from.
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("{REPEAT_MODE=ALL_TRACKS, PLAYLIST_MODE=SEQUENTIAL}", AppHost.app().getSharedPreferences(
                "com.mivorio.dev455392.app971171.AudioActivity", Context.MODE_PRIVATE).getAll().toString());
    }

    @Test
    public void shuffledPlayOrderVisitsEveryTrackOnceThenSequentialFollowsTheRows() {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        // The same array fills the first three fields, so each track's url is its file name, and
        // all four types are asset.
        Playlist playlist = new Playlist.PlaylistExpander(AppHost.app())
                .withTracks(files, files, files, new String[] {"asset", "asset", "asset", "asset"}).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // as restored from the preferences
        List<String> played = new ArrayList<>(Arrays.asList(playlist.getCurrentItem().url));
        // Loops until advance returns false, collecting the starting track and each track after
        // it.
        while (playlist.advance(Playlist.Advance.TRACK_ENDED)) {
            played.add(playlist.getCurrentItem().url);
        }
        // Sorting undoes the shuffle, so equality with the four names proves each track played
        // exactly once; a repeat would push the count past four.
        played.sort(null);
        assertEquals(Arrays.asList(files), played);

        playlist.shuffle(); // shuffle on, then off, as the screens do
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Index 1 is b.wav; a manual advance in SEQUENTIAL mode must give c.wav, the next row, not
        // the next entry of the old shuffled order.
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.Advance.MANUAL);
        assertEquals("c.wav", playlist.getCurrentItem().url);
    }

    @Before
    public void recordManagerBroadcasts() throws Exception {
        // Ten actions, five per screen, go into one filter; the default category is added so
        // intents sent with that category still match.
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio545287", "Audio530665"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev455392.app971171." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev455392.app971171.PlaylistManager.extra.STATUS");
                // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with status
                // NOT_FOUND is recorded as PLAYLIST_NOT_LOADED NOT_FOUND.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        host.bindAll();
        // setup takes the activity through create, start and resume; started services run
        // afterwards, so the playlist job is done when this returns.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        host.runStartedServices();
        return screen;
    }

    private void close(ActivityController<? extends Activity> screen) throws Exception {
        // A full teardown, after which the services that any of these steps started are run.
        screen.pause().stop().destroy();
        host.runStartedServices();
    }

    /**
     * Counts laid-out children only; the class's h800dp qualifier gives the list room for every
     * row.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        return rows;
    }

    private static Path file(String screen) {
        // Each screen saves to its simple name plus _playlist.json in the app's files directory.
        return AppHost.app().getFileStreamPath(screen + "_playlist.json").toPath();
    }

    private static JSONObject saved(String screen) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(screen)), StandardCharsets.UTF_8));
    }
}
