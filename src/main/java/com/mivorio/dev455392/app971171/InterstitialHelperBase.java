/*
 * Base for interstitial ad helpers: subclasses load, show, check and release their ad, and report
 * a failed load or a closed ad, both of which end in AdHelper.onInterstitialGone. The audio state
 * around an ad lives in static fields shared by every helper, so it describes at most one open ad.
 * adOpened registers pausedReceiver on broadcastManager for the PAUSED broadcast. While
 * listeningForPause is true, the first such broadcast stores its audio item and clears the flag,
 * and stopListening removes the receiver.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad network as AdHelper uses it. While an ad is shown the audio is paused, and
 * the statics hold what is needed to resume it when the ad closes.
 */
public abstract class InterstitialHelperBase {
    /** The activity that showed the ad; null when no ad is open. */
    protected static Context audioContext;
    /** Whether the audio service could be asked to pause for the open ad. */
    protected static boolean audioServiceExists;
    /** The item AudioService paused for the ad, to be resumed when it closes. */
    protected static AudioItem pausedAudioItem;
    /** While true, the next PAUSED broadcast is taken as the pause asked for by the ad. */
    protected static boolean listeningForPause;
    /**
     * Has to be set before adOpened, which registers on it directly; stopListening does nothing
     * while it is null.
     */
    protected static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses made by the user while no ad asked for one are ignored.
            if (listeningForPause) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev455392.app971171.extra.AUDIO_ITEM");
                // Only the first PAUSED broadcast after the flag is set is stored; later ones
                // leave pausedAudioItem as it is.
                listeningForPause = false;
            }
        }
    };

    protected abstract boolean isEnabled();

    /**
     * Starts loading an ad; false when none will be loaded.
     */
    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    /**
     * Shows the loaded ad; false when there is none.
     */
    protected abstract boolean show(Activity activity);

    protected abstract boolean isReady();

    protected abstract void release();

    protected void reset() {}

    /**
     * Starts listening for the PAUSED broadcast of AudioService on broadcastManager.
     */
    protected static void adOpened() {
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app971171.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pausedReceiver, filter);
    }

    protected static void stopListening() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(pausedReceiver);
        }
    }

    /**
     * The ad failed to load and is gone; the next activity loads another one.
     */
    protected void onInterstitialFailed() {
        AdHelper.onInterstitialGone();
    }

    /**
     * The ad was closed and is gone; the next activity loads another one.
     */
    protected void onInterstitialClosed() {
        AdHelper.onInterstitialGone();
    }
}
