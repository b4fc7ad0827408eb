/*
 * Repeats a callback from a tick Runnable that posts itself again on a main-looper Handler. start
 * schedules the first tick one interval later, each tick runs the callback and schedules the next,
 * and stop removes the pending tick.
 */
package com.mivorio.dev455392.app971171;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every 500 ms on the main thread between start() and stop(). Starting while
 * running and stopping while stopped do nothing.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            // The next tick is posted after the callback returns, so each 500 ms gap is measured
            // from the end of the previous run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes after one full interval, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
