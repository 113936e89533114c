/*
 * Holds tasks in a deadline-ordered PriorityQueue and also indexes them by key in a map, with the
 * queue guarded by a single lock. schedule adds to both. cancelKey and startKey change a task's
 * state and remove it from the map but leave it queued, and drain later polls due tasks off the
 * queue, removes them from the map and expires any still SCHEDULED. Nothing runs by itself:
 * callers must call drain with the current time.
 */
package com.velvatra.core.metrics;

import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Deadline-ordered scheduler with bounded capacity and manual draining.
 */
public final class TaskScheduler {

    public static final int DEFAULT_CAPACITY = 512;

    public static final int MAX_DRAIN = 64;

    public final ConcurrentHashMap<String, ScheduledTask> tasksByKey = new ConcurrentHashMap<String, ScheduledTask>();

    public final PriorityQueue<ScheduledTask> queue = new PriorityQueue<ScheduledTask>();

    public final Object lock = new Object();

    public final int capacity;

    public final AtomicLong rejectedCount = new AtomicLong();

    public final AtomicLong drainedCount = new AtomicLong();

    public final AtomicInteger lastDrain = new AtomicInteger();

    public TaskScheduler() {
        this(DEFAULT_CAPACITY);
    }

    public TaskScheduler(int requestedCapacity) {
        // A zero or negative capacity becomes 1.
        this.capacity = Math.max(1, requestedCapacity);
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * mutation
     * ---------------------------------------------------------------------------------------------
     */

    public boolean schedule(ScheduledTask task) {
        if (task == null) {
            return false;
        }

        synchronized (lock) {
            // The capacity check comes first, so a duplicate key on a full queue is also counted
            // as rejected; cancelled or started tasks still waiting in the queue count toward
            // capacity.
            if (queue.size() >= capacity) {
                rejectedCount.incrementAndGet();
                return false;
            }

            // A key that is already mapped makes this return false without counting a rejection.
            if (tasksByKey.putIfAbsent(task.key, task) != null) {
                return false;
            }

            queue.offer(task);
            return true;
        }
    }

    public boolean cancelKey(String key) {
        ScheduledTask task = tasksByKey.get(key);
        if (task != null && task.cancel()) {
            // Removes the mapping only if it still points to this task. The task stays in the
            // queue until drain polls it, so a new task with the same key can be scheduled in the
            // meantime.
            tasksByKey.remove(key, task);
            return true;
        }

        return false;
    }

    public boolean cancel(ScheduledTask task) {
        return task != null && cancelKey(task.key);
    }

    public boolean startKey(String key) {
        ScheduledTask task = tasksByKey.get(key);
        if (task != null && task.start()) {
            tasksByKey.remove(key, task);
            return true;
        }

        return false;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * execution
     * ---------------------------------------------------------------------------------------------
     */

    public int drain(long now) {
        return drain(now, MAX_DRAIN);
    }

    /**
     * Removes due tasks and returns how many of them actually expired, i.e. had
     * not been started or cancelled before.
     */
    public int drain(long now, int maxTasks) {
        // Example: maxTasks 100 gives a limit of 64, and -5 gives 0, so nothing is drained.
        int limit = Math.min(MAX_DRAIN, Math.max(0, maxTasks));
        int executed = 0;
        int expired = 0;
        synchronized (lock) {
            while (executed < limit) {
                ScheduledTask next = queue.peek();
                // The queue head has the earliest deadline, so once it is not yet due no later
                // task is due either; a deadline equal to now counts as due.
                if (next == null || next.deadline > now) {
                    break;
                }

                queue.poll();
                executed++;
                // The two-argument remove leaves in the map any newer task that reuses this key.
                tasksByKey.remove(next.key, next);
                // Started or cancelled tasks count toward executed but not expired; the action
                // runs on the calling thread while the lock is held.
                if (next.expire()) {
                    expired++;
                }
            }
        }

        lastDrain.set(executed);
        drainedCount.addAndGet(executed);
        return expired;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * diagnostics
     * ---------------------------------------------------------------------------------------------
     */

    public int pendingCount() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public int taskCount() {
        return tasksByKey.size();
    }

    public long getRejectedCount() {
        return rejectedCount.get();
    }

    public long getDrainedCount() {
        return drainedCount.get();
    }

}
