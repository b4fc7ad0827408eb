/*
 * Installs MultiDex while the base context is attached, before onCreate runs. onCreate then caches
 * the resources and the application context in static fields and initializes ads.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Enabling uses the cached context, so it relies on onCreate having run first.
     */
    static void setAnalyticsOptOut(boolean optOut) {
        if (optOut) {
            AnalyticsConfig.disable();
        } else {
            AnalyticsConfig.enable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();

        AdHelper.initialize();
    }
}
