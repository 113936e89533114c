/*
 * Keeps named repeating tasks that each reschedule themselves through
 * ThreadManager.scheduleScheduler after their callback runs, using a delay derived from per-task
 * backoff state. registerTasks cancels the current tasks, replaces entries with new ScheduledTask
 * objects and arms each one. A generation counter raised by cancel lets a run already in progress
 * see it was superseded and skip rescheduling, so one name never keeps two timer chains. Backoff
 * is raised and reset from outside by name and doubles the delay per step until it would pass 120
 * seconds.
 */
package com.velvatra.core.dispatch2;

import com.velvatra.core.thread.ThreadManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class TaskScheduler {

    public static volatile TaskScheduler instance;
    public Map<String, ScheduledTask> tasks = new ConcurrentHashMap<>();

    /**
     * Per-name state; its own monitor guards future, generation and backoffCount across the
     * scheduler thread and the callers.
     */
    public static class ScheduledTask {
        public String name;
        public long delay;
        public volatile ScheduledFuture<?> future;
        public Runnable runnable;
        public int backoffCount = 0; // 退避次数
        /**
         * Raised by every cancel; a run compares the value it captured with this one to decide
         * whether it may reschedule.
         */
        public int generation = 0;

        public ScheduledTask(String name, long delay) {
            this.name = name;
            this.delay = delay;
            this.backoffCount = 0;
        }

        /**
         * 取消当前任务
         */
        public synchronized void cancel() {
            // Raised even when no future is pending, so a callback running right now will not
            // reschedule itself.
            this.generation++;
            if (this.future != null && !this.future.isCancelled()) {
                // Passing false lets a callback already running finish; the generation check stops
                // it from rescheduling.
                this.future.cancel(false);
                this.future = null;
            }
        }

        /**
         * 设置执行延迟
         */
        public synchronized void setDelay(long delayMillis) {
            this.delay = delayMillis;
        }

        /**
         * 获取退避后的延迟
         */
        public synchronized long getBackoffDelay() {
            // Has a side effect: for a 10000 ms delay, count 3 gives 80000 ms, but count 4 gives
            // 160000 ms, which exceeds 120000, so the count resets to 0 and 10000 ms is returned.
            if (backoffCount == 0) {
                return this.delay; // 默认延迟
            }
            // 指数退避，超过120秒时重置为默认延迟
            long backoffDelay = this.delay * (long) Math.pow(2, backoffCount);
            if (backoffDelay > 2 * 60 * 1000) { // 最大延迟120秒
                this.backoffCount = 0;
                return delay;
            } else {
                return backoffDelay;
            }
        }

        /**
         * 增加退避次数
         */
        public synchronized void increaseBackoff() {
            this.backoffCount++;
        }

        /**
         * 重置退避次数
         */
        public synchronized void resetBackoff() {
            this.backoffCount = 0;
        }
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

    /**
     * 注册多个定时任务
     *
     * @param taskMap key: 任务名（如 "tk"、"da"、"anr"），value: 任务（延迟 + 回调）
     */
    public void registerTasks(Map<String, TaskEntry> taskMap) {
        // Cancelled tasks whose names are absent from the new map stay in tasks, inactive, and
        // restartTask can arm them again.
        cancelAll(); // 取消已有任务
        for (Map.Entry<String, TaskEntry> entry : taskMap.entrySet()) {
            TaskEntry task = entry.getValue();
            // Replaces any task of the same name with a new one, so backoff restarts at zero.
            schedule(entry.getKey(), task.delay, task.callback);
            // schedule only builds the task; this call arms its first run.
            restartTask(entry.getKey());
        }
    }

    /**
     * 启动某任务（含退避机制）
     */
    public void restartTask(String name) {
        // Unknown names are ignored.
        ScheduledTask task = tasks.get(name);
        if (task != null && task.runnable != null) {
            synchronized (task) {
                // Cancelling first raises the generation so the old chain stops; the monitor is
                // the same one cancel takes, and Java monitors are reentrant.
                task.cancel();
                task.future = ThreadManager.getInstance().scheduleScheduler(task.runnable, task.getBackoffDelay());
            }
        }
    }

    /**
     * 暂停某任务
     */
    public void cancelTask(String name) {
        ScheduledTask task = tasks.get(name);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * 取消所有定时任务
     */
    public void cancelAll() {
        for (ScheduledTask task : tasks.values()) {
            task.cancel();
        }
    }

    /**
     * 修改任务间隔
     */
    public void setDelay(String name, long delayMs) {
        ScheduledTask task = tasks.get(name);
        if (task != null) {
            task.setDelay(delayMs);
        }
    }

    /**
     * 增加退避次数
     */
    public void increaseBackoff(String name) {
        ScheduledTask task = tasks.get(name);
        if (task != null) {
            task.increaseBackoff();
        }
    }

    /**
     * 重置退避次数
     */
    public void resetBackoff(String name) {
        ScheduledTask task = tasks.get(name);
        if (task != null) {
            task.resetBackoff();
        }
    }

    public final void schedule(String name, long delay, Callback callback) {
        final ScheduledTask task = new ScheduledTask(name, delay);
        task.runnable = new Runnable() {
            @Override
            public void run() {
                final int armed;
                synchronized (task) {
                    // A future cleared or cancelled by cancel means this run was revoked before it
                    // started.
                    if (task.future == null || task.future.isCancelled()) {
                        return;
                    }
                    // The generation is captured, then the lock is released so the callback runs
                    // unlocked and cancel is not blocked meanwhile.
                    armed = task.generation;
                }
                // 执行任务
                callback.onTrigger();
                // 再次调度自己，按当前退避后的delay执行
                synchronized (task) {
                    // If cancel or restartTask ran during the callback, the generation no longer
                    // matches and this chain ends, leaving only the newer one.
                    if (armed == task.generation) {
                        task.future = ThreadManager.getInstance().scheduleScheduler(this, task.getBackoffDelay());
                    }
                }
            }
        };
        tasks.put(name, task);
    }

    // ----------------------
    // 内部类：TaskEntry
    // ----------------------
    public static class TaskEntry {
        /**
         * Delays at or below this are raised to it; for example 0 becomes 10000 and 15000 stays
         * 15000.
         */
        public final long minDelay = 10 * 1000L; // 最小 10 秒
        public long delay;
        public Callback callback;

        public TaskEntry(long delay, Callback callback) {
            if (delay <= minDelay) {
                delay = minDelay;
            }
            this.delay = delay;
            this.callback = callback;
        }
    }

    // ----------------------
    // 内部接口：Callback
    // ----------------------
    public interface Callback {
        /**
         * Called from the task's runnable on each firing, before the next run is scheduled.
         */
        void onTrigger();
    }
}
