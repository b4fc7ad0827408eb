/*
 * Re-exports the AspectRatioImageView attribute array from R under a separate holder class.
 */
package com.mivorio.dev455392.app971171;

public final class StyleableIds {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
