/*
 * A RecyclerView that drops its adapter when it leaves the window. This stops a detached list from
 * keeping its adapter, and whatever that adapter references, alive.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views while the adapter is set to
        // null.
        swapAdapter(null, true);
    }
}
