package com.mivorio.dev455392.app971171;

/**
 * Ad network types returned by the helpers' getType. NONE is 0, the value the banner helpers
 * return as a literal.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;
}
