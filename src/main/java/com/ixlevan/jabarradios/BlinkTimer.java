/*
 * Drives a repeating action from the main looper: each tick runs the action and then reposts
 * itself 500 ms later, so ticks keep coming until stop() removes the pending one.
 */
package com.ixlevan.jabarradios;

import android.os.Handler;
import android.os.Looper;

/** Runs its action on the main thread every half second between start() and stop(). */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Clearing first keeps a repeated start() to a single chain of ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
