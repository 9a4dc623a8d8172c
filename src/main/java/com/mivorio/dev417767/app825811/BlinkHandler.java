/*
 * Runs a given Runnable on the main thread every 500 ms from start until stop; each run re-posts
 * the loop after calling the tick.
 */
package com.mivorio.dev417767.app825811;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkHandler(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first keeps a restart from running two loops; the first tick comes after one
        // interval, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
