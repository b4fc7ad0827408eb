/*
 * Interstitial helper that is never enabled or ready. initialize and show return false without
 * using the activity, and its type is AdType.NONE.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {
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

    @Override
    protected boolean isReady() {
        return false;
    }

    /**
     * Empty, because this helper holds no ad or other state.
     */
    @Override
    protected void release() {}
}
