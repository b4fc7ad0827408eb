/*
 * Keeps the analytics opt-out flag in a static field and mirrors it to a private preferences file.
 * isEnabled reads the file whenever the application context exists and uses the field otherwise.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether analytics is on. It is on until the user opts out. The choice is kept in the app's
 * preferences once the application context exists; before that only the static flag holds it.
 */
public final class AnalyticsConfig {
    private static final String PREFS_NAME = "com.mivorio.dev455392.app971171.Analytics";
    private static final String KEY_ENABLED = "enabled";

    private static boolean enabled = true;

    public static void disable() {
        enabled = false;
        // getAppContext may be null this early; save then writes nothing and only the field
        // changes.
        save(MivorioApplication.getAppContext());
    }

    /**
     * context may be null, when this runs before the application's onCreate.
     */
    public static void enable(Context context) {
        enabled = true;
        save(context);
    }

    public static boolean isEnabled() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return enabled;
        }
        // The field is only the default, so a stored choice wins. For example, enable(null) after
        // a stored false still reads false.
        return getPreferences(context).getBoolean(KEY_ENABLED, enabled);
    }

    private static void save(Context context) {
        if (context != null) {
            getPreferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
