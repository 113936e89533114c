package com.velvatra.core.task;

import com.velvatra.core.thread.ThreadManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * One-shot timers on ThreadManager's scheduler pool, kept by request so they can be cancelled.
 * A request has at most one pending run: scheduling it again drops the earlier one. A request
 * runs on a scheduler thread, or on the main thread when scheduled with runOnMain.
 */
public class AdManager {

    private static volatile AdManager instance;

    private final Map<AdRequest, Pending> pending = new ConcurrentHashMap<>();

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public void schedule(AdRequest request, long delayMillis) {
        schedule(request, delayMillis, false);
    }

    public void schedule(AdRequest request, long delayMillis, boolean runOnMain) {
        if (request == null) {
            return;
        }
        Pending entry = new Pending(request, runOnMain);
        Pending old = pending.put(request, entry);
        if (old != null) {
            old.cancel();
        }
        entry.future = ThreadManager.getInstance().scheduleScheduler(entry, delayMillis);
        if (entry.future == null) {
            // Rejected by the pool: nothing will run, so nothing stays pending.
            pending.remove(request, entry);
        }
    }

    /** A request that already ran or was never scheduled is ignored. */
    public void cancel(AdRequest request) {
        if (request == null) {
            return;
        }
        Pending entry = pending.remove(request);
        if (entry != null) {
            entry.cancel();
        }
    }

    private final class Pending implements Runnable {
        final AdRequest request;
        final boolean runOnMain;
        volatile ScheduledFuture<?> future;

        Pending(AdRequest request, boolean runOnMain) {
            this.request = request;
            this.runOnMain = runOnMain;
        }

        void cancel() {
            ThreadManager.getInstance().cancelScheduled(future);
        }

        @Override
        public void run() {
            // Only the entry still registered may run, so a cancel that comes before the future
            // is known still stops it.
            if (!pending.remove(request, this)) {
                return;
            }
            if (runOnMain) {
                ThreadManager.getInstance().postToMain(request);
            } else {
                request.run();
            }
        }
    }
}
