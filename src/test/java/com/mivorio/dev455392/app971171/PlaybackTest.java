/*
 * Shared harness and end-to-end checks for playback. start gives every asset track a fake duration
 * through Robolectric's ShadowMediaPlayer, binds the AppHost and builds a screen. The tap helpers
 * click a view and then run whatever services that click started. Time moves only through idle,
 * which advances the main looper's clock, so position labels and track ends are checked at exact
 * milliseconds. The static helpers are also used by PlaybackRulesTest, which reaches the host
 * through an instance of this class.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Issue 4: a tapped row plays through AudioService, and the controls follow it on both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared by start, the tap helpers and the tests; host.service gives the AudioService whose
     * state the assertions read.
     */
    final AppHost host = new AppHost();

    /** Gives each asset track its duration (keyed by its offset in the APK) and starts the screen. */
    <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        // Set before any media call, because media builds its keys through toDataSource from a
        // descriptor and offset; an asset then keys as asset@ followed by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] tracks = {"Audio545287/chime.wav", "Audio545287/bell.wav", "Audio545287/hum.wav",
                "Audio530665/low.wav", "Audio530665/high.wav", "Audio530665/beep.wav"};
        for (int i = 0; i < tracks.length; i++) {
            // Durations follow each track's position within its screen's three: i % 3 of 0, 1 and
            // 2 gives 3000, 5000 and 7000 ms. So chime and low are 3 s, bell and high are 5 s, and
            // hum and beep are 7 s.
            media(tracks[i], new ShadowMediaPlayer.MediaInfo(3000 + 2000 * (i % 3), 0));
        }
        // Bound before the activity is set up, with started services run after setup, the same
        // order every helper here keeps.
        host.bindAll();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        host.runStartedServices();
        return controller;
    }

    static void media(String asset, ShadowMediaPlayer.MediaInfo info) throws Exception {
        // The descriptor comes from the asset itself, so its offset and length match what the app
        // opens; it is closed once the key is registered. A later call for the same asset is how a
        // test swaps in different info.
        AssetFileDescriptor afd = AppHost.app().getAssets().openFd(asset);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), info);
        afd.close();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then; idle(0) runs only
     * the tasks already due.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs the services the click started, so service state has settled before the next
        // assertion.
        host.runStartedServices();
    }

    void tapRow(Activity screen, int row) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row's view holder exists only once it is laid out. Scrolling plus 100 ms of idle lets
        // the list lay the row out; without this, findViewHolderForAdapterPosition can return
        // null.
        list.scrollToPosition(row);
        idle(100);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.runStartedServices();
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Audio545287 screen = start(Audio545287.class).get();
        AudioService service = host.service(AudioService.class);

        tapRow(screen, 0);
        assertEquals("Chime", text(screen, R.id.track_title));
        // Chime's 3000 ms shows as 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        idle(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // While playback is paused, the elapsed-time label is hidden within 500 ms.
        idle(500);
        assertFalse(shown(screen, R.id.time_current));
        tap(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(shown(screen, R.id.time_current) && shown(screen, R.id.pause));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a user drag to 2000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(0);
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        tap(screen, R.id.next);
        // Next from Chime is Bell, whose 5 s shows as 0:05.
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        tap(screen, R.id.prev);
        assertEquals("Chime", service.getCurrentTitle());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Chime"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop comes from the options menu, and the services it starts are run before the state is
        // checked; play afterwards starts again from Chime.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runStartedServices();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        tap(screen, R.id.play);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void otherScreenMovesOnAtTrackEndAndComesBackToTheServiceState() throws Exception {
        ActivityController<Audio530665> controller = start(Audio530665.class);
        tapRow(controller.get(), 0);
        // Low tone is 3 s long, so 3100 ms carries playback into High tone.
        idle(3100);
        assertEquals("High tone", text(controller.get(), R.id.track_title));

        tap(controller.get(), R.id.pause);
        // recreate rebuilds the activity; the assertions below show the new one taking its title,
        // length and paused state from the service.
        controller.recreate();
        host.runStartedServices();
        // The controller now returns the recreated activity, so the screen is read only after
        // recreate.
        Activity screen = controller.get();
        assertEquals("High tone", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        idle(500);
        assertFalse(shown(screen, R.id.time_current));

        tap(screen, R.id.play);
        controller.pause().stop();
        // About 100 ms of High tone had played before the pause, so 5000 ms more passes its 5 s
        // end and Beep starts while the screen is stopped.
        idle(5000);
        controller.restart().start().resume();
        host.runStartedServices();
        assertEquals("Beep", text(screen, R.id.track_title));
        assertEquals("0:07", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void rowActionsActOnTheCurrentTrack() throws Exception {
        Audio530665 screen = start(Audio530665.class).get();
        AudioService service = host.service(AudioService.class);
        tapRow(screen, 0);
        idle(1000);
        // The group id picks the action, and the assertion after each call checks its effect on
        // the current track.
        rowAction(screen, 18, 0);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));
        rowAction(screen, 16, 0);
        assertEquals(AudioService.State.Paused, service.getState());
        rowAction(screen, 17, 0);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    /** Picks a row's context menu action: the group is the action, the item id the row. */
    void rowAction(Activity screen, int group, int row) throws Exception {
        // The row goes in as the item id and the action as the item's group id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.runStartedServices();
    }
}
