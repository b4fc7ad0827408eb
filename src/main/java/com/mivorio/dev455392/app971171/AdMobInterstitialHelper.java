/*
 * Loads one AdMob interstitial with the Google Mobile Ads SDK and shows it as soon as loading
 * finishes. initialize builds a request with test devices and, without personalized-ads consent,
 * the "npa" extra, then sets a listener whose onAdLoaded calls show with the same activity. show
 * asks AudioService to pause playback and records the activity and flags in static fields of
 * InterstitialHelperBase. onAdClosed reads those fields to resume paused audio, then clears them
 * and reports the close. A failed load or a close drops the ad reference, so isReady stays false
 * until initialize runs again.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Null until initialize creates it, and set back to null on failed load, close, release and
     * reset; show and isReady treat null as no ad.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;

    public AdMobInterstitialHelper(String unitId) {
        adUnitId = unitId;
    }

    /**
     * Adds each id to the builder in list order and returns the same builder. A null builder gives
     * null, an empty list leaves the builder unchanged, and devices must not be null because
     * isEmpty is called on it.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adBuilder, List<String> devices) {
        if (adBuilder == null) {
            return null;
        }

        if (!devices.isEmpty()) {
            for (int i = 0; i < devices.size(); i++) {
                adBuilder.addTestDevice(devices.get(i));
            }
        }

        return adBuilder;
    }

    // Compares the ad unit with the pool ad unit placeholder; the result is not used.
    private void checkPoolAdUnit() {
        "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
    }

    /**
     * A fresh builder is made for every load, so test devices and the consent extra are set again
     * each time rather than carried over.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5",
                "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"));

        String testDeviceIdArray = "";
        if (!testDeviceIdArray.isEmpty()) {
            List<String> testDeviceIds = testDeviceIdArray.isEmpty() ? new ArrayList<String>() :
                    Arrays.asList(testDeviceIdArray.split("\\s*,\\s*"));
            builder = addTestDevices(builder, testDeviceIds);
        }

        // Request non-personalized ads when personalized ads are not allowed.
        if (!AdHelper.hasPersonalizedAdsConsent()) {
            // The bundle is keyed to AdMobAdapter so that the "npa" value travels with the AdMob
            // network's part of the request.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Each call replaces any earlier ad with a new one built on the application context and starts
     * loading it. Returns false only for a null activity. The activity is captured by the listener
     * and later passed to show.
     */
    @Override
    protected boolean initialize(final Activity activity) {
        if (activity == null) {
            return false;
        }

        StringBuilder s = new StringBuilder();
        s.append("initializeInterstitial: AdMob unitID - ").append(adUnitId);

        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);
        if (interstitialAd == null) {
            return false;
        }

        if (!interstitialAd.isLoaded()) {
            final AdRequest adRequest = buildAdRequest();

            // The listener is set before loadAd below so that the load result reaches it.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    AdMobInterstitialHelper.this.checkPoolAdUnit();
                    // Shown as soon as it is ready, with the activity that prepared it.
                    AdMobInterstitialHelper.this.show(activity);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdMobInterstitialHelper.this.checkPoolAdUnit();
                    // Clearing the reference makes isReady false before onInterstitialFailed runs.
                    AdMobInterstitialHelper.this.interstitialAd = null;
                    AdMobInterstitialHelper.this.onInterstitialFailed();
                }

                @Override
                public void onAdOpened() {
                    AdMobInterstitialHelper.this.checkPoolAdUnit();
                }

                @Override
                public void onAdClosed() {
                    // The ad is cleared first, so isReady is already false while audio is resumed
                    // and onInterstitialClosed runs.
                    interstitialAd = null;
                    Context context = InterstitialHelperBase.audioContext;
                    // show sets these fields. When show found no service, it already cleared
                    // audioContext, so this block is skipped.
                    if (context != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.stopListening();
                        // A recorded paused item is sent back to AudioService with PLAY_IF_PAUSED.
                        // The field is then cleared so the item is not resumed on a later close.
                        // Without one, pause listening is simply switched off.
                        if (InterstitialHelperBase.pausedAudioItem != null) {
                            // Resume the audio that was paused while the interstitial was shown
                            Intent intent = new Intent("com.mivorio.dev455392.app971171.audio.action.PLAY_IF_PAUSED",
                                    null, context, AudioService.class);
                            intent.putExtra("com.mivorio.dev455392.app971171.extra.AUDIO_ITEM",
                                    InterstitialHelperBase.pausedAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pausedAudioItem = null;
                        } else {
                            InterstitialHelperBase.listeningForPause = false;
                        }
                    }
                    // Cleared in every case so the activity is not held after the ad closes.
                    InterstitialHelperBase.audioContext = null;
                    AdMobInterstitialHelper.this.onInterstitialClosed();
                }
            });

            interstitialAd.loadAd(adRequest);
        }

        return true;
    }

    @Override
    protected int getType() {
        return AdType.ADMOB;
    }


    /**
     * Returns false unless an ad is loaded. Otherwise it stores the activity as audioContext,
     * calls adOpened and asks AudioService to pause playback before calling the SDK's show.
     */
    @Override
    protected boolean show(Activity activity) {
        StringBuilder s = new StringBuilder();
        s.append("showInterstitial - AdMob unitID").append(adUnitId);

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
            audioContext = activity;
            adOpened();

            listeningForPause = true;
            // startService returns null when no matching service is found, so this comparison
            // records whether AudioService exists.
            audioServiceExists = activity.startService(
                    new Intent(
                            "com.mivorio.dev455392.app971171.audio.action.PAUSE_IF_PLAYING",
                            null,
                            activity,
                            AudioService.class)) != null;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Audio service exists: ").append(audioServiceExists);

            // With no service there is nothing to resume on close, so the audio state is rolled
            // back and listening stopped. The ad is still shown.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                audioContext = null;
                listeningForPause = false;
                stopListening();
            }

            interstitialAd.show();
            return true;
        }

        return false;
    }

    @Override
    protected boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Only drops the reference; nothing is called on the ad object itself.
     */
    @Override
    protected void release() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
