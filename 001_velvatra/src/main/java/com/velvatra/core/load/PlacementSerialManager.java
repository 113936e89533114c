/*
 * Orders ad loads across placements. When dynamic mode is on, a placement's first load can wait
 * until no other load is running, up to a timeout set per placement. collectAdRequest wraps each
 * load in a task that raises runningTasks. App-open requests, load types 9 to 12, and every
 * request while dynamic mode is off run at once. runPlacement queues a first load only when its
 * resolved mode and timeout allow it. Otherwise a new load runs at once, whether the placement ran
 * before or its config disables waiting. handleAdTaskCompletion lowers the counter and starts the
 * waiting task with the earliest deadline, PlacementTimeoutTask starts one when its deadline
 * passes, and tryExecute lets only the first of the two run it.
 */
package com.velvatra.core.load;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 占位符串行化管理器
 */
public class PlacementSerialManager {
    public static final String TAG = "MCPlacementSerialManager";
    public static volatile PlacementSerialManager instance;

    public static PlacementSerialManager getInstance() {
        if (instance == null) {
            synchronized (PlacementSerialManager.class) {
                if (instance == null) {
                    instance = new PlacementSerialManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set while an app-open load runs, and cleared only by a completion that reports the APP_OPEN
     * format.
     */
    public volatile boolean appOpenInProgress = false;
    /**
     * Holds at most one entry per placement. Queuing the same placement again replaces the entry,
     * but the earlier task's timer still fires and runs that earlier task.
     */
    public final ConcurrentHashMap<String, PlacementTask> waitingTasks = new ConcurrentHashMap<>();
    /**
     * Placements that have run once; later loads for them skip the queue in runPlacement.
     */
    public final Set<String> executedPlacements = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Loads that have started and not yet completed.
     */
    public final AtomicInteger runningTasks = new AtomicInteger();

    public static class PlacementTask {
        public String placementId;
        public Runnable task;
        public long deadline;
        public volatile boolean executed;

        public PlacementTask(String placementId, Runnable task, long deadline) {
            this.placementId = placementId;
            this.task = task;
            this.deadline = deadline;
            this.executed = false;
        }

        /**
         * A synchronized check-and-set: when a completion and a timeout race for the same task,
         * only the first caller gets true.
         */
        public synchronized boolean tryExecute() {
            if (executed) {
                return false;
            }
            executed = true;
            return true;
        }
    }

    public void collectAdRequest(final AdLoader adLoader, final int loadType, MCAdFormat mcAdFormat) {
        final String placementId = adLoader.getPlacementId();
        Logger.logInfo(TAG, "collectAdRequest placementId=" + placementId);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // The counter rises when the load actually starts, not when it is queued. A load
                // that never reports completion keeps it raised, so later new placements wait out
                // their full timeout.
                runningTasks.incrementAndGet();
                adLoader.loadAd(loadType);
            }
        };
        // AppOpen 请求直接执行
        Logger.logInfo(TAG, "mcAdFormat = " + mcAdFormat);
        // App-open requests and load types 9 to 12 bypass the queue. They still count as running,
        // which makes other new placements wait.
        if (mcAdFormat == MCAdFormat.APP_OPEN) {
            appOpenInProgress = true;
            executedPlacements.add(placementId);
            task.run();
            return;
        }
        if (loadType == 9
                || loadType == 10
                || loadType == 11
                || loadType == 12) {
            executedPlacements.add(placementId);
            task.run();
            return;
        }
        if (!AnrDynamicManager.getInstance().isDynamicEnabled()) {
            task.run();
            return;
        }
        runPlacement(placementId, task);
    }

    public void handleAdTaskCompletion(final MCAdFormat format, final String placementId) {
        Logger.logInfo(TAG, "handleAdTaskCompletion mcAdFormat=" + format + " placementId=" + placementId);
        // Decrements even when dynamic mode is off, which keeps it matched with the increment made
        // by every started task.
        runningTasks.decrementAndGet();
        if (format == MCAdFormat.APP_OPEN) {
            appOpenInProgress = false;
        }
        if (!AnrDynamicManager.getInstance().isDynamicEnabled()) {
            return;
        }
        // Starts one waiter without checking the counter, so each completion releases one queued
        // placement even if other loads are still running.
        notifyNextWaitingTask();
    }

    public void handleAdTaskCompletion(final MCAdFormat format) {
        handleAdTaskCompletion(format, null);
    }

    public final void runPlacement(String placementId, final Runnable task) {
        if (executedPlacements.contains(placementId)) {
            task.run();
            return;
        }
        // Waiting applies only when the resolved mode is 1. Any other mode, or a non-positive
        // timeout below, runs the task and marks the placement as run.
        int csWriteMode = AnrDynaResolver.getCsWriteMode(placementId, 2);
        if (csWriteMode != 1) {
            executedPlacements.add(placementId);
            task.run();
            return;
        }
        long csWaitTime = AnrDynaResolver.getCsWriteTimeout(placementId, 8 * 1000L);
        if (csWaitTime <= 0) {
            executedPlacements.add(placementId);
            task.run();
            return;
        }
        // Queues whenever a load is running or anything is waiting.
        if (appOpenInProgress || !waitingTasks.isEmpty() || runningTasks.get() > 0) {
            // A wait of 8000 ms queued at time T gets deadline T + 8000. Its timer fires after
            // 8000 ms even if a completion started the task earlier, and tryExecute then turns the
            // timer into a no-op.
            long deadline = System.currentTimeMillis() + csWaitTime;
            PlacementTask runnable = new PlacementTask(placementId, task, deadline);
            waitingTasks.put(placementId, runnable);
            Logger.logInfo(TAG, "placement " + placementId + " waiting, csWaitTime=" + csWaitTime + "ms");
            scheduleTimeout(placementId, runnable, csWaitTime);
        } else {
            executedPlacements.add(placementId);
            task.run();
        }
    }

    public final void scheduleTimeout(final String placementId, final PlacementTask task, long delayMs) {
        ThreadManager.getInstance().scheduleMediation(
                new PlacementTimeoutTask(this, placementId, task), delayMs);
    }

    public final void executeTask(PlacementTask pending) {
        if (pending.tryExecute()) {
            waitingTasks.remove(pending.placementId, pending);
            executedPlacements.add(pending.placementId);
            Logger.logInfo(TAG, "executing placement " + pending.placementId);
            pending.task.run();
        }
    }

    /**
     * 通知下一个等待占位符
     */
    public final void notifyNextWaitingTask() {
        // Linear scan for the unexecuted entry with the smallest deadline. When deadlines are
        // equal, the first one met in map iteration order wins.
        if (waitingTasks.isEmpty()) {
            return;
        }
        PlacementTask next = null;
        for (PlacementTask item : waitingTasks.values()) {
            if (!item.executed) {
                if (next == null || item.deadline < next.deadline) {
                    next = item;
                }
            }
        }
        if (next != null) {
            Logger.logInfo(TAG, "notify nearest waiting task: " + next.placementId);
            executeTask(next);
        }
    }
}
