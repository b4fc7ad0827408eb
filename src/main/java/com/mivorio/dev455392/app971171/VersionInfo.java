/*
 * Looks up this app's own package info with no flags and returns its versionName, giving an empty
 * string when the lookup fails.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionInfo {
    /**
     * The versionName of this package, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
