/*
 * Static fields shared across the whole process; each stays 0 until a size is stored in it.
 */
package com.mivorio.dev455392.app971171;

/**
 * The largest bitmap size the GPU accepts, as read by MaxTextureSizeLinearLayout. 0 means unknown.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
