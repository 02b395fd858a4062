package com.ixlerel.dev664634.app1098552;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main looper from start() until stop().
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    /**
     * The next tick is posted before the task runs, so a task that calls stop() ends the ticks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, INTERVAL_MILLIS);
            task.run();
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again while running restarts the interval instead of adding a second series.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
