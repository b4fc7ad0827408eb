// Stand-in for the Google Mobile Ads SDK classes the app calls (the SDK is not served to this
// build). There is no ad server: a load gives a blank ad at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd loads a blank ad (onAdLoaded is posted on the main looper), or fails when failNextLoad
 * is set (onAdFailedToLoad). show opens it (onAdOpened),
 * and it stays open until dismissShown closes it (onAdClosed), as a user would.
 */
public class InterstitialAd {
    private static InterstitialAd shownAd;
    /** Set by a test: the next load fails with ERROR_CODE_NO_FILL (3) instead. */
    public static boolean failNextLoad;

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The ID is dropped and never checked, while the SDK requires it before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Ignores the request and contacts no server, while the SDK fetches an ad over the network.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failNextLoad) {
                    failNextLoad = false;
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(3);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Opens the loaded ad; an ad is shown once.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shownAd = this;
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    /**
     * Closes the ad that is open, if any.
     */
    public static void dismissShown() {
        InterstitialAd ad = shownAd;
        shownAd = null;
        if (ad != null && ad.adListener != null) {
            ad.adListener.onAdClosed();
        }
    }
}
