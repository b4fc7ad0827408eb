package com.mivorio.dev455392.app971171;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void a(GlideBuilder builder) {
        // Decodes images at full 32-bit colour with alpha, four bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
