/*
 * Checks how an interstitial shown on the web page screen interacts with the audio player. Each
 * test starts a one-track playlist through AudioService with a PLAY intent, and for one test a
 * PAUSE intent too. It then opens Custompage867362, whose interstitial pauses the track, and
 * closing the ad resumes only a track that was playing before. AppHost delivers the intents those
 * steps start, so every state check follows host.runStartedServices().
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Prefix of the service's actions; PLAY and PAUSE are appended to it.
     */
    private static final String ACTION = "com.mivorio.dev455392.app971171.audio.action.";

    private final AppHost host = new AppHost();

    /** The user plays the launcher's first track, then pauses it when pause is true. */
    private AudioService play(boolean pause) throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, so the player
        // can reach Playing without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created through the host, so the same instance later receives the started intents.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistExpander(Audio545287.class.getName(), "Chimes")
                .withTracks(new String[] {"http://127.0.0.1/chime.mp3"}, new String[] {"Chime"}, new String[] {""},
                        new String[] {"stream"}).build());
        send(ACTION + "PLAY");
        if (pause) {
            send(ACTION + "PAUSE");
        }
        return service;
    }

    private void send(String action) throws Exception {
        // The intent names AudioService explicitly; Robolectric only queues it, and
        // runStartedServices delivers it to the host's instance.
        AppHost.app().startService(new Intent(action, null, AppHost.app(), AudioService.class));
        host.runStartedServices();
    }

    /** The user opens the web page screen, and so an interstitial is prepared. */
    private Custompage867362 openScreen() throws Exception {
        // setup() runs the screen through create, start and resume; the services its ad code
        // starts run only on the next line.
        Custompage867362 screen = Robolectric.buildActivity(Custompage867362.class).setup().get();
        host.runStartedServices();
        return screen;
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndClosingItResumesIt() throws Exception {
        AudioService service = play(false);
        openScreen();
        // The ad showing is what paused the track.
        assertEquals(AudioService.State.Paused, service.getState());

        InterstitialAd.dismissShown();
        // Closing the ad starts service work that must run before the state is checked.
        host.runStartedServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Chime", service.getCurrentTitle());
    }

    @Test
    public void aTrackTheUserPausedStaysPausedAfterTheAd() throws Exception {
        AudioService service = play(true);
        openScreen();

        InterstitialAd.dismissShown();
        host.runStartedServices();
        // Only a track the ad paused is resumed; one the user paused stays paused.
        assertEquals(AudioService.State.Paused, service.getState());
    }

    /** An activity of a build where startService finds no AudioService. */
    public static class NoAudioServiceActivity extends Activity {
        @Override
        public ComponentName startService(Intent service) {
            // Returning null is how startService reports that no matching service exists, so the
            // ad code finds no AudioService.
            return null;
        }
    }

    @Test
    public void withoutAudioServiceTheAdShowsAndClosesAndTheNextOneIsPrepared() throws Exception {
        Activity activity = Robolectric.buildActivity(NoAudioServiceActivity.class).setup().get();
        AdHelper.prepareInterstitial(activity);
        // Lets the ad work posted on the main looper run, so there is an interstitial to close.
        ShadowLooper.idleMainLooper();

        InterstitialAd.dismissShown();

        // The steps below show that the ad code still pauses and resumes normally once the service
        // is found.
        AudioService service = play(false);
        openScreen();
        assertEquals(AudioService.State.Paused, service.getState());
        InterstitialAd.dismissShown();
        host.runStartedServices();
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aFailedLoadShowsNothingAndTheNextScreenPreparesAnotherAd() throws Exception {
        AudioService service = play(false);
        // The next interstitial load fails, so the first screen has nothing to show and the track
        // keeps playing.
        InterstitialAd.failNextLoad = true;
        openScreen();
        assertEquals(AudioService.State.Playing, service.getState());

        // A second screen prepares a new ad, whose load succeeds and pauses the track.
        openScreen();
        assertEquals(AudioService.State.Paused, service.getState());
        // Closes that ad so none stays shown.
        InterstitialAd.dismissShown();
    }
}
