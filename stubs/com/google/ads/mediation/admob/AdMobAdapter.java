// Stand-in for the Google Mobile Ads SDK classes the app calls (the SDK is not served to this
// build). There is no ad server: a load gives a blank ad at once.
package com.google.ads.mediation.admob;

/**
 * Only its class is used, as the key of the AdMob network extras.
 */
public final class AdMobAdapter {
}
