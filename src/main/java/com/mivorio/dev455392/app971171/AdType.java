/*
 * Integer constants compared with the AD_TYPE meta-data value in AdHelper.
 */
package com.mivorio.dev455392.app971171;

/**
 * Ad network types returned by the helpers' getType.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;
}
