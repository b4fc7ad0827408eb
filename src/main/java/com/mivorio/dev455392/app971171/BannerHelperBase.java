/*
 * Defines a banner ad network: subclasses report whether they are enabled and their type, attach
 * an ad view to an activity, and place a banner for one spot into a container.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad network as AdHelper uses it.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean attach(Activity activity, View adView);

    /**
     * Puts a banner for the spot adId into the container; false when none is shown.
     */
    public abstract boolean showBanner(Activity activity, ViewGroup container, int adId);

    protected abstract int getType();
}
