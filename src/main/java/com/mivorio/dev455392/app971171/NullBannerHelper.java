/*
 * Banner helper that never enables, attaches or shows anything, and reports AdType.NONE as its
 * type.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelper extends BannerHelperBase {
    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean attach(Activity activity, View adView) {
        return false;
    }

    /**
     * The container and ad id are ignored, and no view is added.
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
