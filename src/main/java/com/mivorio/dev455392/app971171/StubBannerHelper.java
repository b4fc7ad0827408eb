/*
 * Banner helper whose methods all report absence: never enabled, attaches and shows nothing, and
 * reports AdType.NONE.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper that does nothing.
 */
public final class StubBannerHelper extends BannerHelperBase {
    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean attach(Activity activity, View adView) {
        return false;
    }

    /**
     * Ignores the activity, container and ad id, and always returns false.
     */
    @Override
    public boolean showBanner(Activity activity, ViewGroup container, int adId) {
        return false;
    }

    @Override
    protected int getType() {
        return AdType.NONE;
    }
}
