/*
 * Holds the placement enum that AdHelper.loadBanner passes as an ordinal.
 */
package com.mivorio.dev455392.app971171;

public final class AdPosition {
    /**
     * Where a banner goes on a screen.
     */
    public enum AdPlacement {
        CONTENT
    }
}
