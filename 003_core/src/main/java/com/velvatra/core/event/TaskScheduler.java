/*
 * Runs named, repeating jobs on ServiceHub, and each job reschedules itself after it fires.
 * registerTasks replaces the whole set: it cancels every known task, then builds each spec's
 * RetryTask through scheduleTask and starts it with startTask, whose first delay is the base
 * interval. Delays after each run come from nextDelay, so backoffTask and setTaskInterval take
 * effect at the following reschedule. Each task's own monitor guards its future between the
 * running action, startTask and cancelFuture.
 */
package com.velvatra.core.event;

import com.velvatra.core.thread.ServiceHub;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class TaskScheduler {

    public static volatile TaskScheduler instance;

    /**
     * A plain HashMap; keys left out of a later registerTasks call stay here with their futures
     * cancelled.
     */
    public Map<String, RetryTask> tasks = new HashMap<>();

    public interface TaskCallback {
        void onFire();
    }

    /**
     * Creates the task without starting it and replaces any entry with the same key. After each
     * callback the action schedules itself again using nextDelay(), unless the task was cancelled
     * or restarted meanwhile. If the callback throws, that rescheduling is skipped and the chain
     * ends.
     */
    public final void scheduleTask(String taskKey, long delayMs, final TaskCallback callback) {
        final RetryTask task = new RetryTask(taskKey, delayMs);
        task.action = new Runnable() {
            @Override
            public void run() {
                ScheduledFuture<?> current;
                synchronized (task) {
                    // Captures this run's future before the callback so that a restart or cancel
                    // during onFire can be detected afterwards.
                    current = task.future;
                }
                callback.onFire();
                synchronized (task) {
                    // startTask installs a new future and cancelFuture sets it to null, so either
                    // one during the callback makes this differ and stops the old chain from
                    // scheduling a duplicate.
                    if (current != task.future) {
                        return;
                    }
                    task.future = ServiceHub.getInstance().schedule(this, task.nextDelay());
                }
            }
        };
        tasks.put(taskKey, task);
    }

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

    public void registerTasks(Map<String, TaskSpec> specs) {
        cancelAll();
        for (Map.Entry<String, TaskSpec> entry : specs.entrySet()) {
            TaskSpec spec = entry.getValue();
            scheduleTask(entry.getKey(), spec.delayMs, spec.callback);
            startTask(entry.getKey());
        }
    }

    public void startTask(String taskKey) {
        RetryTask task = tasks.get(taskKey);
        // A key must first be created by scheduleTask; unknown keys are ignored.
        if (task != null && task.action != null) {
            synchronized (task) {
                task.cancelFuture();
                // The first run waits the base interval, not nextDelay, so a pending backoff does
                // not delay the start.
                task.future = ServiceHub.getInstance().schedule(task.action, task.intervalMs);
            }
        }
    }

    public void cancelTask(String taskKey) {
        RetryTask task = tasks.get(taskKey);
        if (task != null) {
            task.cancelFuture();
        }
    }

    public void cancelAll() {
        // Only the futures are cancelled; the entries stay, and startTask can start them again.
        for (RetryTask task : tasks.values()) {
            task.cancelFuture();
        }
    }

    public void setTaskInterval(String taskKey, long intervalMs) {
        RetryTask task = tasks.get(taskKey);
        if (task != null) {
            task.setInterval(intervalMs);
        }
    }

    public void backoffTask(String taskKey) {
        RetryTask task = tasks.get(taskKey);
        if (task != null) {
            task.incrementBackoff();
        }
    }

    public void resetTaskBackoff(String taskKey) {
        RetryTask task = tasks.get(taskKey);
        if (task != null) {
            task.resetBackoff();
        }
    }

    public static class RetryTask {

        static final long MAX_BACKOFF_MS = 120000;

        public String taskKey;

        public long intervalMs;

        public int backoffLevel;

        public volatile ScheduledFuture<?> future;

        public Runnable action;

        public RetryTask(String taskKey, long intervalMs) {
            this.taskKey = taskKey;
            this.intervalMs = intervalMs;
            this.backoffLevel = 0;
        }

        // Doubles the interval per backoff level; falls back to the base interval once the cap is exceeded.
        public long nextDelay() {
            if (backoffLevel == 0) {
                return intervalMs;
            }
            // With a 10000 interval, level 1 gives 20000 and level 3 gives 80000; level 4 would be
            // 160000, so the level resets and 10000 is returned.
            long delay = intervalMs * (long) Math.pow(2, backoffLevel);
            if (delay > MAX_BACKOFF_MS) {
                backoffLevel = 0;
                return intervalMs;
            }
            return delay;
        }

        public void incrementBackoff() {
            backoffLevel++;
        }

        public void resetBackoff() {
            backoffLevel = 0;
        }

        public void setInterval(long intervalMs) {
            this.intervalMs = intervalMs;
        }

        /**
         * Synchronized on the task, the same monitor the action and startTask lock, so a cancel
         * cannot interleave with a reschedule.
         */
        public synchronized void cancelFuture() {
            if (future != null && !future.isCancelled()) {
                future.cancel(false);
                future = null;
            }
        }
    }

    public static class TaskSpec {

        public long delayMs;

        public TaskCallback callback;

        /**
         * Delays at or below this are raised to it, e.g. 0 becomes 10000 while 15000 stays.
         */
        public final long MIN_DELAY = 10000;

        public TaskSpec(long delayMs, TaskCallback callback) {
            this.delayMs = delayMs > MIN_DELAY ? delayMs : MIN_DELAY;
            this.callback = callback;
        }
    }
}
