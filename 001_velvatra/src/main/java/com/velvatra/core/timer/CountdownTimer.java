package com.velvatra.core.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once the interval has passed; with repeating set, again after
 * every further interval until cancelled. start() restarts the countdown.
 */
public class CountdownTimer {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final long intervalMillis;
    public final Runnable task;
    public volatile boolean repeating = true;
    private volatile boolean cancelled;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (repeating) {
                MAIN.postDelayed(this, intervalMillis);
            }
            task.run();
        }
    };

    public CountdownTimer(long intervalMillis, Runnable task) {
        this.intervalMillis = intervalMillis;
        this.task = task;
    }

    public void start() {
        cancelled = false;
        MAIN.removeCallbacks(tick);
        MAIN.postDelayed(tick, intervalMillis);
    }

    public void cancel() {
        cancelled = true;
        MAIN.removeCallbacks(tick);
    }
}
