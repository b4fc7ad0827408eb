/*
 * Reads single theme attributes through obtainStyledAttributes on the given context's theme,
 * returning a default when an attribute is absent. Each lookup recycles its TypedArray.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public final class ThemeAttrs {
    /**
     * The colour a theme attribute holds (the default colour of a colour state list), or 0 when it
     * is missing.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource a theme attribute refers to, or 0 when it is missing.
     */
    public static int resolveResourceId(Context context, int attr) {
        // A one-element array is requested, so index 0 holds the value of attr.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * A context whose theme is the given theme laid over the theme of context.
     */
    public static Context obtainStyledContext(Context context, int themeRes) {
        // The wrapper keeps context as its base, so resources and system services still come from
        // it.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Unlike getPrimaryTextColor, the caller chooses the value returned when the theme lacks the
     * attribute.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int defValue) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defValue);
        // Recycled at once, because a TypedArray is pooled and must not be used after recycle.
        a.recycle();
        return color;
    }
}
