/*
 * Reads the two cache switches from the default shared preferences of the application context on
 * every call, so a changed setting is seen at once; caching defaults to on and automatic caching
 * to off while a key has never been saved.
 */
package com.mivorio.dev455392.app971171;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The cache settings of the default preferences, read without a Context of the caller.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext());
    }

    public static boolean isCacheEnabled() {
        return getPreferences().getBoolean("cache_enabled", true);
    }

    public static boolean isAutoCacheEnabled() {
        return getPreferences().getBoolean("auto_cache", false);
    }
}
