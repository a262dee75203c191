/*
 * Repeats a task on the main looper: start() schedules the first run one interval later, each run
 * posts itself again, and stop() removes the pending run, which ends the chain.
 */
package com.fenvevio.ostkokikokicilik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posted only after the task returns, so runs are 500 ms plus the task's own
                // running time apart.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Restarts the cycle, so calling it while running does not add a second one.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
