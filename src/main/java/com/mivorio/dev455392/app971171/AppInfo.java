/*
 * Reads the application's manifest entries through PackageManager: its meta-data bundle and its
 * label resource. AdHelper uses getMetaData for both the ad type and the interstitial unit id.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AppInfo {
    /**
     * The ad type from the application meta-data "com.mivorio.dev455392.app971171.AD_TYPE", or
     * AdType.NONE when it is not set.
     */
    public static int getAdType(Context context) {
        Bundle metaData = getMetaData(context);
        if (metaData == null) {
            return AdType.NONE;
        }
        // getInt also returns the default when the key holds a non-integer, such as a string, so
        // that case gives NONE too.
        return metaData.getInt("com.mivorio.dev455392.app971171.AD_TYPE", AdType.NONE);
    }

    /**
     * The string resource of the app's label, or R.string.app_name when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal string.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * The application's meta-data, or null when it has none.
     */
    static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning null lets callers fall back as if no meta-data were set.
            return null;
        }
    }
}
