/*
 * Decides whether an ad load starts now or waits while other loads are in flight. A load starts at
 * once for APP_OPEN, for from values 9 to 12, when AnrDynamicManager is disabled, for a placement
 * already released, when its config does not request waiting, or when nothing is running or
 * waiting. Otherwise it waits in waitingTasks until a completion releases the entry with the
 * earliest deadline or its own timer fires. runningTasks counts loads that have started, so each
 * started load needs exactly one handleAdTaskCompletion call.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.anr.AnrDynamicManager;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlacementSerialManager {
    
    public static final String TAG = "MCPlacementSerialManager";

    /**
     * Because the field is volatile, the double-checked locking in getInstance hands other threads
     * a fully built manager.
     */
    public volatile static PlacementSerialManager instance;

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

    // APP_OPEN 广告位任务是否进行中
    public volatile boolean appOpenActive = false;
    // 等待队列
    public final ConcurrentHashMap<String, WaitingPlacement> waitingTasks = new ConcurrentHashMap<>();
    // 已放行的广告位，不再等待
    public final Set<String> runningPlacements = Collections.synchronizedSet(new HashSet<String>());
    // Loads that have started and not yet completed.
    public final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * 提交加载请求
     */
    public void collectAdRequest(final AdLoader2 loader, final int from, MCAdFormat mcAdFormat) {
        String placementId = loader.getPlacement();
        Logger.debug(TAG, "collectAdRequest placementId=" + placementId);

        // The counter goes up inside the task, so a waiting load is counted only when it actually
        // starts, not when it is queued.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                runningTasks.incrementAndGet();
                loader.loadAd(from);
            }
        };

        Logger.debug(TAG, "mcAdFormat = " + mcAdFormat);
        // Setting appOpenActive makes later serial-mode requests wait until the app-open
        // completion clears the flag.
        if (mcAdFormat == MCAdFormat.APP_OPEN) {
            appOpenActive = true;
            runningPlacements.add(placementId);
            task.run();
        } else if (from == 9 || from == 10 || from == 11 || from == 12) {
            // These from values skip waiting and also mark the placement as released, so later
            // requests for it run at once in runOrWait.
            runningPlacements.add(placementId);
            task.run();
        } else {
            // With the switch disabled, the load runs without being added to runningPlacements.
            if (!AnrDynamicManager.getInstance().isEnabled()) {
                task.run();
            } else {
                runOrWait(placementId, task);
            }
        }
    }

    /**
     * 每当一个任务真正“完成”并且你想通知下一个
     *
     * @param mcAdFormat 要通知 Placement 的 AdFormat
     * @param placementId 完成的广告位 ID，仅用于日志
     *
     */
    public void handleAdTaskCompletion(MCAdFormat mcAdFormat, String placementId) {
        Logger.debug(TAG, "handleAdTaskCompletion mcAdFormat=" + mcAdFormat + " placementId=" + placementId);
        // The count goes down before the switch is checked, so it follows every completion whether
        // or not serial mode is enabled.
        runningTasks.decrementAndGet();
        if (mcAdFormat == MCAdFormat.APP_OPEN) {
            appOpenActive = false;
        }
        if (!AnrDynamicManager.getInstance().isEnabled()) {
            return;
        }
        // Each completion releases at most one waiting load.
        notifyNearestWaiting();
    }

    public void handleAdTaskFinished(MCAdFormat mcAdFormat) {
        // The placement id is only logged, so passing null is accepted.
        handleAdTaskCompletion(mcAdFormat, null);
    }

    public final void runOrWait(String placementId, Runnable task) {
        // Once a placement has been released it never waits again, because no method here removes
        // it from runningPlacements.
        if (runningPlacements.contains(placementId)) {
            task.run();
            return;
        }
        // 判断请求是否串行
        int abSwitch = AnrDynaResolver.getCsWriteMode(placementId, 2);
        if (abSwitch != 1) {
            // 没开启串行功能
            runningPlacements.add(placementId);
            task.run();
            return;
        }
        long waitMs = AnrDynaResolver.getCsWriteTimeout(placementId, 8000L);
        // 等待时间不大于 0
        if (waitMs <= 0) {
            runningPlacements.add(placementId);
            task.run();
            return;
        }
        // 没有任务在运行
        if (!appOpenActive && waitingTasks.isEmpty() && runningTasks.get() == 0) {
            runningPlacements.add(placementId);
            task.run();
            return;
        }
        // 放入等待队列
        final long deadline = System.currentTimeMillis() + waitMs;
        WaitingPlacement wp = new WaitingPlacement(placementId, task, deadline);
        waitingTasks.put(placementId, wp);
        Logger.debug(TAG, "placement " + placementId + " waiting, csWaitTime=" + waitMs + "ms");
        // The timer releases this entry after waitMs unless a completion has released it first.
        scheduleTimeout(placementId, wp, waitMs);
    }

    public final void scheduleTimeout(String placementId, WaitingPlacement wp, long waitMs) {
        PlacementTimeoutTask timeoutTask = new PlacementTimeoutTask(this, placementId, wp);
        ServiceHub.getInstance().scheduleMediation(timeoutTask, waitMs);
    }

    public final void runWaitingTask(WaitingPlacement wp) {
        // Whichever comes first, the timer or a completion, runs the task, and the later caller
        // finds the entry claimed and does nothing.
        if (wp.claimExecution()) {
            // 移除
            waitingTasks.remove(wp.placementId, wp);
            runningPlacements.add(wp.placementId);
            Logger.debug(TAG, "executing placement " + wp.placementId);
            // The load runs on the calling thread: either the thread that reported completion or
            // the one ServiceHub runs the timer on.
            wp.task.run();
        }
    }

    public final void notifyNearestWaiting() {
            if (waitingTasks.isEmpty()) return;

            // 找到最近的未执行任务
            WaitingPlacement target = null;
            // Entries already claimed are skipped, and the earliest absolute deadline wins. With
            // deadlines of 5000 and 3000, the 3000 entry is chosen, and a tie keeps whichever the
            // map iteration reached first.
            for (WaitingPlacement wp : waitingTasks.values()) {
                if (wp.executed) continue;
                if (target == null || wp.deadline < target.deadline) {
                    target = wp;
                }
            }
            if (target != null) {
                Logger.debug(TAG, "notify nearest waiting task: " + target.placementId);
                runWaitingTask(target);
            }
        }

    /**
     * One queued load, holding its placement, the load task, and an absolute deadline in
     * System.currentTimeMillis time.
     */
    public static class WaitingPlacement {
        public String placementId;
        public Runnable task;
        public long deadline;
        public volatile boolean executed;
        public WaitingPlacement(String placementId, Runnable task, long deadline) {
            this.placementId = placementId;
            this.task = task;
            this.deadline = deadline;
            this.executed = false;
        }
        // 只允许执行一次
        public synchronized boolean claimExecution() {
            // The test and the set happen under the entry's own lock, so only one caller can get
            // true.
            if (executed) return false;
            executed = true;
            return true;
        }
    }
}
