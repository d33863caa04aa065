/*
 * Runs the given task on the main thread every 500 ms, rescheduling itself after each run, from
 * start() until stop() removes the pending run.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped.
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task has run keeps the gap between runs at about 500 ms and
                // keeps the chain going until stop() removes it.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing any pending tick first means a second start() does not begin a second chain
        // running beside the first.
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
