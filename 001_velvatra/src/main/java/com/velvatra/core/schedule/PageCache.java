/*
 * Keeps one repeating job per string key in a concurrent map, and each job drives its own
 * repetition. A job's Runnable calls runLoop, which runs the callback. If the same entry is still
 * registered and its generation has not moved, runLoop then schedules the next run after the
 * entry's delay. cancel and clearEntries stop a loop by cancelling the pending future and removing
 * entries. reschedule bumps the generation so an in-flight run will not re-arm, then starts a
 * fresh run through ThreadManager.
 */
package com.velvatra.core.schedule;

import com.velvatra.core.thread.ThreadManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * 按 key 管理循环定时任务的调度器。
 */
public class PageCache {

    public Map<String, Entry> entries = new ConcurrentHashMap<>();

    public interface Callback {
        void run();
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * release sets it back to null so the next getInstance call builds a fresh one.
     */
    public static volatile PageCache instance = null;

    public static class Entry {
        public final String key;

        public long delay;

        public final Runnable task;

        public volatile ScheduledFuture<?> future;

        /**
         * Counter that runLoop uses to tell whether the entry was rescheduled while a run was in
         * progress; it starts at 0 and only increases.
         */
        public volatile long generation;

        public Entry(String key, long delay, Runnable task) {
            this.key = key;
            this.delay = delay;
            this.task = task;
        }

        /**
         * Uses cancel(false), so a run already executing is not interrupted; clearing the field
         * lets later calls treat the entry as having nothing pending.
         */
        public void cancelFuture() {
            if (null != future && !future.isCancelled()) {
                future.cancel(false);
                future = null;
            }
        }
    }

    public static PageCache getInstance() {
        if (null == instance) {
            synchronized (PageCache.class) {
                if (null == instance) {
                    instance = new PageCache();
                }
            }
        }
        return instance;
    }

    /**
     * 立即执行任务，之后按间隔循环执行。
     */
    public void schedule(String key, long delay, Callback callback) {
        cancel(key);
        // Inside the anonymous class, this is entry.task, which runLoop compares by identity to
        // detect that the key was replaced by a newer schedule call.
        Entry entry = new Entry(key, delay, new Runnable() {
            @Override
            public void run() {
                runLoop(key, this, callback);
            }
        });
        entries.put(key, entry);

        // 立即执行首次任务
        ThreadManager.getInstance().executeIo(entry.task);
    }

    /**
     * 首次延时执行任务，之后按间隔循环执行。
     */
    public void scheduleWithDelay(String key, long initialDelay, long delay, Callback callback) {
        cancel(key);
        Entry entry = new Entry(key, delay, new Runnable() {
            @Override
            public void run() {
                runLoop(key, this, callback);
            }
        });
        entries.put(key, entry);

        entry.future = ThreadManager.getInstance().scheduleScheduler(entry.task, initialDelay);
    }

    /**
     * 取消计划任务。
     */
    public void cancel(String key) {
        Entry entry = entries.get(key);
        if (null != entry) {
            entry.cancelFuture();
            entries.remove(key);
        }
    }

    /**
     * 更新循环间隔并立即重新执行任务。
     */
    public void reschedule(String key, long delay) {
        Entry entry = entries.get(key);
        if (null != entry) {
            synchronized (entry) {
                entry.cancelFuture();
                entry.delay = delay;
                // A run that took its generation snapshot before this point now sees a mismatch
                // and does not schedule a follow-up, while the run started below snapshots the new
                // value and keeps the loop going. Example: a run snapshots 1, reschedule moves it
                // to 2, the old run skips re-arming and the new run re-arms.
                entry.generation++;
            }

            ThreadManager.getInstance().executeIo(entry.task);
        }
    }

    /**
     * Snapshots the generation before calling back so changes made during the callback can be
     * detected; a missing entry gives -1, which never matches because generations start at 0.
     */
    private void runLoop(String key, Runnable task, Callback callback) {
        Entry current = entries.get(key);
        long generation = null != current ? current.generation : -1;
        callback.run();
        Entry existsEntry = entries.get(key);
        // Ends the loop when the key was cancelled or re-registered with a different task.
        if (null != existsEntry && existsEntry.task == task) {
            synchronized (existsEntry) {
                if (existsEntry.generation == generation) {
                    // Bumping the generation before arming the next run means only the run that
                    // takes this new snapshot will pass the check.
                    existsEntry.generation++;
                    existsEntry.future = ThreadManager.getInstance().scheduleScheduler(task,
                            existsEntry.delay);
                }
            }
        }
    }

    /**
     * 清理列表内的所有任务。
     */
    public void clearEntries() {
        Collection<Entry> list = entries.values();
        for (Entry entry : list) {
            entry.cancelFuture();
        }
        entries.clear();
    }

    /**
     * 释放并销毁调度实例。
     */
    public void release() {
        clearEntries();
        instance = null;
    }

    /**
     * 判断是否包含指定任务。
     */
    public boolean contains(String key) {
        return this.entries.containsKey(key);
    }
}
