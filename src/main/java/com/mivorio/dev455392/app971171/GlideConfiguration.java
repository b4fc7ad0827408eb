/*
 * Glide module that sets the global bitmap decode format when Glide is built. It registers no
 * extra components.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps full colour and alpha at 4 bytes per pixel, versus 2 for RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
