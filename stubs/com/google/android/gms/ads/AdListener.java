// Stand-in for the Google Mobile Ads SDK classes the app calls (the SDK is not served to this
// build). There is no ad server: a load gives a blank ad at once.
package com.google.android.gms.ads;

/**
 * Only four callbacks; the SDK's class has more, such as onAdClicked.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
