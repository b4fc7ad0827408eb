/*
 * Interstitial helper that is never enabled or ready. initialize and show always return false, its
 * type is AdType.NONE, and release has nothing to free.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;

/**
 * Interstitial helper that does nothing.
 */
public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected int getType() {
        return AdType.NONE;
    }

    @Override
    protected boolean show(Activity activity) {
        return false;
    }

    /**
     * Always false, so this helper never reports an ad waiting to be shown.
     */
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void release() {}
}
