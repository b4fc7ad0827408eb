/*
 * Chooses the ad helpers once at application start and routes banner and interstitial requests to
 * them. initialize must run first, because every other method uses the static helper fields.
 * prepareInterstitial, onInterstitialGone and reset share the interstitialInitialized flag, so at
 * most one interstitial load is started until the current ad is gone.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * The app's entry to ads. There is no banner network, so the banner helper never shows anything.
 * The interstitial network is AdMob only when the application meta-data asks for it.
 */
public final class AdHelper {
    /**
     * Null until initialize runs, so loadBanner needs initialize to have run first.
     */
    private static BannerHelperBase bannerHelper;
    private static InterstitialHelperBase interstitialHelper;
    /** Whether the interstitial helper has started loading an ad that is not gone yet. */
    private static boolean interstitialInitialized;

    /**
     * Picks the helpers. Runs in Application.onCreate, before any activity exists, so the
     * interstitial is loaded later by prepareInterstitial.
     */
    public static void initialize() {
        Context context = MivorioApplication.getAppContext();
        bannerHelper = new NullBannerHelper();
        // Only the value 1 (AdType.ADMOB) selects AdMob; missing meta-data gives NONE and so the
        // null helper.
        if (AppInfo.getAdType(context) == AdType.ADMOB) {
            interstitialHelper = new AdMobInterstitialHelper(getInterstitialUnitId(context));
        } else {
            interstitialHelper = new NullInterstitialHelper();
        }
        // Cleared so that a repeated initialize starts a fresh load on the next
        // prepareInterstitial.
        interstitialInitialized = false;
    }

    /**
     * The unit id from the meta-data "com.google.android.gms.ads.INTERSTITIAL_UNIT_ID", or the
     * pool placeholder.
     */
    private static String getInterstitialUnitId(Context context) {
        Bundle metaData = AppInfo.getMetaData(context);
        // Bundle.getString returns null for a missing key or a non-string value, and both fall
        // back.
        String unitId = metaData != null ? metaData.getString("com.google.android.gms.ads.INTERSTITIAL_UNIT_ID") : null;
        return unitId != null ? unitId : "${mivorio.ads.interstitial.mivorio.admob.pool.id}";
    }

    /**
     * Starts loading an interstitial with the activity, unless one is already loading or loaded.
     */
    static void prepareInterstitial(Activity activity) {
        if (!interstitialInitialized) {
            // The flag takes the helper's return value, so a helper that reports false is tried
            // again on the next call.
            interstitialInitialized = interstitialHelper.initialize(activity);
        }
    }

    /**
     * The last ad failed or was closed; the next prepareInterstitial loads a new one.
     */
    static void onInterstitialGone() {
        interstitialInitialized = false;
    }

    /**
     * There is no consent SDK, so only non-personalised ads are requested.
     */
    public static boolean hasPersonalizedAdsConsent() {
        return false;
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdPosition.AdPlacement placement) {
        if (container != null && bannerHelper.isEnabled()) {
            // The placement is passed as its ordinal; CONTENT gives 0.
            bannerHelper.showBanner(activity, container, placement.ordinal());
        }
    }

    /**
     * Drops the interstitial; the next prepareInterstitial loads a new one.
     */
    public static void reset() {
        interstitialHelper.reset();
        interstitialInitialized = false;
    }
}
