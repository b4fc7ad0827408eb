/*
 * A LinearLayout that, on its first draw, records the canvas's maximum bitmap size into the static
 * TextureLimits fields. It then turns drawing back off, so later frames skip onDraw.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    @SuppressWarnings("UnusedDeclaration")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw without a background; enabling drawing guarantees the
        // first call.
        setWillNotDraw(false);
    }

    @SuppressWarnings("UnusedDeclaration")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Limits are taken only from a hardware-accelerated canvas on API 14 or later. Otherwise
        // the fields stay unchanged, and the line below still stops further attempts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);   // We need onDraw to be called at least once
    }
}
