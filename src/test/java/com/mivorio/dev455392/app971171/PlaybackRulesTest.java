/*
 * Drives the launcher screen and the AudioService it binds through PlaybackTest's helpers, letting
 * the main looper's clock run past track ends to check what plays next. start must run first in
 * each test, because it fills screen and service, which the other helpers and assertions read.
 * Waits are a track's length plus 100 ms, so an idle of 7100 ends just after the 7 s Hum.
 */
package com.mivorio.dev455392.app971171;

import static com.mivorio.dev455392.app971171.PlaybackTest.idle;
import static com.mivorio.dev455392.app971171.PlaybackTest.shown;
import static com.mivorio.dev455392.app971171.PlaybackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules playback rests on: what follows a track's end in each repeat and shuffle mode, previous
 * at the first track, and a player error. Tracks: Chime 3 s, Bell 5 s, Hum 7 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * A PlaybackTest used only as a helper: its start, tap, tapRow and host serve these tests.
     */
    final PlaybackTest app = new PlaybackTest();
    Audio545287 screen;
    AudioService service;

    void start() throws Exception {
        screen = app.start(Audio545287.class).get();
        service = app.host.service(AudioService.class);
    }

    /**
     * Sends a menu item carrying only the given id, as if it were picked from the options menu.
     */
    void repeat(int menuId) {
        screen.onOptionsItemSelected(new RoboMenuItem(menuId));
    }

    @Test
    public void repeatOffStopsAfterTheLastTrackOneRepeatsAllWraps() throws Exception {
        start();
        app.tapRow(screen, 2);
        // Row 2 is Hum, 7 s long; 7100 ms passes its end, and with repeat off nothing follows the
        // last row.
        idle(7100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

        repeat(R.id.repeat_mode_all);
        app.tapRow(screen, 2);
        // The same tap and wait with repeat all on: the end of Hum wraps to the first row.
        idle(7100);
        assertEquals("Chime", text(screen, R.id.track_title));

        repeat(R.id.repeat_mode_single);
        // Chime lasts 3 s; after 3100 ms repeat single has started it again, so index 0 and
        // Playing both hold.
        idle(3100);
        assertEquals("Chime", service.getCurrentTitle());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().currentIndex());
    }

    /** Shuffle on after a tap, or a tap on any row with shuffle on, plays each track once. */
    @Test
    public void shuffledListPlaysEachTrackOnceThenStops() throws Exception {
        start();
        app.tapRow(screen, 0);
        // Shuffle is switched on while a track is already playing, the first of the two cases
        // named above.
        app.tap(screen, R.id.indicator_shuffle);
        playsEachOnce(screen, "Chime", "Bell", "Hum");
        Audio530665 other = app.start(Audio530665.class).get();
        // Each row is tapped on both screens in turn; every run must cover all three tracks,
        // whatever row it began on.
        for (int row = 0; row < 3; row++) {
            app.tapRow(screen, row);
            playsEachOnce(screen, "Chime", "Bell", "Hum");
            app.tapRow(other, row);
            playsEachOnce(other, "Low tone", "High tone", "Beep");
        }
    }

    /** Follows the screen's title until playback stops: each title once, all of them played. */
    void playsEachOnce(Activity screen, String... tracks) {
        List<String> titles = Arrays.asList(tracks);
        Set<String> played = new HashSet<>();
        while (service.getState() == AudioService.State.Playing) {
            String title = text(screen, R.id.track_title);
            assertTrue(title + " played twice", played.add(title));
            // Waits out the current track: its length is 3000 + 2000 × its position in tracks,
            // plus 100 ms, so Bell at index 1 gives 5100 ms. This relies on tracks being listed
            // shortest first.
            idle(3000 + 2000 * titles.indexOf(title) + 100);
        }
        // Compared as sets, so the play order is free; the screen's class name labels a failure.
        assertEquals(screen.getClass().getSimpleName(), new HashSet<>(titles), played);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void previousAtTheFirstTrackStaysOrWrapsWithRepeatAll() throws Exception {
        start();
        app.tapRow(screen, 0);
        app.tap(screen, R.id.prev);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());

        repeat(R.id.repeat_mode_all);
        // With repeat all on, previous at the first row wraps to the last row, Hum.
        app.tap(screen, R.id.prev);
        assertEquals("Hum", text(screen, R.id.track_title));
    }

    @Test
    public void playerErrorReachesTheScreen() throws Exception {
        ShadowMediaPlayer.MediaInfo bell = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The error fires 1000 ms into Bell's 5 s.
        bell.scheduleErrorAtOffset(1000, 1, -1004);
        start();
        // Registered after start, because start registers a plain MediaInfo for bell.wav itself,
        // and the error info is the one this test needs.
        PlaybackTest.media("Audio545287/bell.wav", bell);
        app.tapRow(screen, 1);
        idle(1100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("MediaPlayer error 1, -1004", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }
}
