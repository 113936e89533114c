/*
 * Keeps a keyed set of self-rearming timers on the shared ServiceHub executor. scheduleAll cancels
 * and drops every existing task, then builds each new one with addTask and starts it with restart.
 * After each callback, a task's runnable schedules itself again with nextDelay, unless it was
 * paused, replaced under its key, or superseded by a newer future. Every mutating method locks the
 * scheduler instance, and the runnable takes the same lock around reading and re-arming its
 * future. The callback itself runs outside that lock.
 */
package com.velvatra.core.track;

import com.velvatra.core.thread.ServiceHub;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class TaskScheduler {
    public final Map<String, ScheduledTask> tasks = new HashMap<>();
    /**
     * Lazily created with double-checked locking; volatile lets other threads see a fully built
     * instance.
     */
    public static volatile TaskScheduler instance;

    public static TaskScheduler getInstance() {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * 底层封装任务类，管理定时器状态、重试和挂起
     */
    public static class ScheduledTask {
        public String name;
        public long interval;
        public Runnable runnable;
        public volatile ScheduledFuture<?> future;
        /**
         * Exponent for the backoff in nextDelay. Only increaseRetry, resetRetry or nextDelay's own
         * reset change it; nothing here increments it automatically.
         */
        public int retryCount;
        public boolean paused;

        public ScheduledTask(String name, long interval) {
            this.name = name;
            this.interval = interval;
            this.retryCount = 0;
        }

        /**
         * 根据重试次数计算下次延迟
         */
        public long nextDelay() {
            if (retryCount == 0) {
                return interval;
            } else {
                // With interval 10000: retryCount 3 gives 80000. retryCount 4 gives 160000, which
                // exceeds 120000, so the count drops back to 0 and 10000 is returned.
                long delay = interval * (long) Math.pow(2, retryCount);
                if (delay > 120000) {
                    retryCount = 0;
                    return interval;
                }
                return delay;
            }
        }

        public void increaseRetry() {
            retryCount++;
        }

        public void resetRetry() {
            retryCount = 0;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public void cancel() {
            // cancel(false) lets a run already in progress finish. Setting future to null then
            // makes that run see a changed future and skip re-arming.
            if (future != null && !future.isCancelled()) {
                future.cancel(false);
            }
            future = null;
        }
    }

    /**
     * 使用 TaskConfig 批量启动或替换任务
     */
    public synchronized void scheduleAll(Map<String, TaskConfig> configs) {
        // cancelAll marks the old tasks paused and clear removes them, so any old runnable still
        // in flight fails both the paused and the tasks.get(key) checks.
        cancelAll();
        tasks.clear();

        for (Map.Entry<String, TaskConfig> entry : configs.entrySet()) {
            TaskConfig cfg = entry.getValue();
            addTask(entry.getKey(), cfg.delay, cfg.callback);
            restart(entry.getKey());
        }
    }

    /**
     * 对外重启一个任务（通过 key）
     */
    public synchronized void restart(String key) {
        ScheduledTask task = tasks.get(key);
        if (task != null && task.runnable != null) {
            task.paused = false;
            task.cancel();
            // The first run fires after the full interval; only later runs use nextDelay.
            task.future = ServiceHub.getInstance().schedule(task.runnable, task.interval);
        }
    }

    /**
     * 暂停指定任务
     */
    public synchronized void pause(String key) {
        ScheduledTask task = tasks.get(key);
        if (task != null) {
            task.paused = true;
            task.cancel();
        }
    }

    /**
     * 取消所有任务
     */
    public synchronized void cancelAll() {
        for (ScheduledTask task : tasks.values()) {
            task.paused = true;
            task.cancel();
        }
    }

    /**
     * 外部配置调整某个任务的间隔
     */
    public synchronized void setDelay(String key, long newDelay) {
        ScheduledTask task = tasks.get(key);
        if (task != null) {
            // The pending future keeps its old delay; the new value applies at the next re-arm or
            // restart.
            task.setInterval(newDelay);
        }
    }

    /**
     * 手动增加某个任务的重试次数
     */
    public synchronized void incrementRetry(String key) {
        ScheduledTask task = tasks.get(key);
        if (task != null) {
            task.increaseRetry();
        }
    }

    /**
     * 手动重置重试次数
     */
    public synchronized void resetRetry(String key) {
        ScheduledTask task = tasks.get(key);
        if (task != null) {
            task.resetRetry();
        }
    }

    /**
     * 添加任务并指定初始间隔和执行逻辑
     */
    public final void addTask(final String key, long initialDelay, final Callback callback) {
        // Not synchronized itself; scheduleAll calls it under the lock. put replaces any task
        // under the same key without cancelling its future, but that old runnable then stops
        // re-arming because tasks.get(key) no longer returns it.
        final ScheduledTask task = new ScheduledTask(key, initialDelay);
        task.runnable = new Runnable() {
            @Override
            public void run() {
                // Capturing the future before the callback lets the later check detect a restart,
                // pause or cancel that happened while the callback ran.
                final ScheduledFuture<?> current;
                synchronized (TaskScheduler.this) {
                    current = task.future;
                }
                callback.onTrigger();
                synchronized (TaskScheduler.this) {
                    // Any one of these means another path now owns the task, so this run must not
                    // schedule a second chain.
                    if (task.paused || tasks.get(key) != task || task.future != current) return;
                    long delay = task.nextDelay();
                    task.future = ServiceHub.getInstance().schedule(this, delay);
                }
            }
        };
        tasks.put(key, task);
    }

    /**
     * 任务配置：执行间隔与回调，间隔不小于 minDelay
     */
    public static class TaskConfig {
        public long delay;
        public Callback callback;
        public final long minDelay = 10000;

        public TaskConfig(long delay, Callback callback) {
            // Clamps the interval: a delay of 0 becomes 10000, while 30000 stays 30000.
            this.delay = Math.max(delay, minDelay);
            this.callback = callback;
        }
    }

    /**
     * 给外部用于定义每个任务的执行体
     */
    public interface Callback {
        void onTrigger();
    }
}
