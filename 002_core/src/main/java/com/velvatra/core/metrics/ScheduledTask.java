/*
 * Represents one deadline-bound task whose lifecycle state sits in an AtomicReference, so expire,
 * start and cancel may race across threads and exactly one transition out of SCHEDULED succeeds.
 * expire runs the action only when it moves the task from SCHEDULED to EXPIRED, and start or
 * cancel can still move an EXPIRED task on. The key combines name, tag and priority for lookup by
 * a scheduler, and compareTo orders tasks for a priority queue.
 */
package com.velvatra.core.metrics;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Small deadline task item, ordered by deadline and then by priority.
 */
public final class ScheduledTask implements Comparable<ScheduledTask> {

    public enum TaskState {

        SCHEDULED,

        EXPIRED,

        STARTED,

        CANCELLED

    }

    public final String key;

    public final String name;

    public final String tag;

    public final int priority;

    public final long created;

    public final long deadline;

    public final Runnable action;

    public final AtomicReference<TaskState> state =
            new AtomicReference<TaskState>(TaskState.SCHEDULED);

    public ScheduledTask(String name,
                         String tag,
                         int priority,
                         long created,
                         long deadline,
                         Runnable action) {
        this.name = name;
        // A null tag is stored as an empty string, so tasks with a null tag and an empty tag share
        // a key.
        this.tag = tag == null ? "" : tag;
        this.priority = priority;
        this.created = created;
        this.deadline = deadline;
        this.action = action;
        // Example: name "sync", a null tag and priority 3 give key "sync||3"; a null name appears
        // as "null" through string concatenation.
        this.key = name + "|" + this.tag + "|" + priority;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * lifecycle
     * ---------------------------------------------------------------------------------------------
     */

    public boolean expire() {
        // Only a SCHEDULED task expires; the atomic swap makes the action run at most once even
        // when several threads call this.
        if (!state.compareAndSet(TaskState.SCHEDULED, TaskState.EXPIRED)) {
            return false;
        }

        Runnable toRun = action;
        if (toRun != null) {
            // Runs on the caller's thread; if the action throws, the exception reaches the caller
            // after the state has already become EXPIRED.
            toRun.run();
        }

        return true;
    }

    public boolean start() {
        for (; ; ) {
            TaskState current = state.get();
            // STARTED and CANCELLED are end states here; SCHEDULED and EXPIRED can both move to
            // STARTED, and the loop retries if another thread changes the state between the read
            // and the swap.
            if (current == TaskState.STARTED || current == TaskState.CANCELLED) {
                return false;
            }

            if (state.compareAndSet(current, TaskState.STARTED)) {
                return true;
            }
        }

    }

    public boolean cancel() {
        for (; ; ) {
            TaskState current = state.get();
            // Also accepts EXPIRED, so a task whose action has already run can still be marked
            // cancelled and return true.
            if (current == TaskState.CANCELLED || current == TaskState.STARTED) {
                return false;
            }

            if (state.compareAndSet(current, TaskState.CANCELLED)) {
                return true;
            }
        }
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * ordering
     * ---------------------------------------------------------------------------------------------
     */

    @Override
    public int compareTo(ScheduledTask other) {
        int result = Long.compare(deadline, other.deadline);
        if (result == 0) {
            // Equal deadlines put the lower priority number first; tasks with equal deadline and
            // priority compare as equal and leave a priority queue in no set order.
            result = Integer.compare(priority, other.priority);
        }

        return result;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * getters
     * ---------------------------------------------------------------------------------------------
     */

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public int getPriority() {
        return priority;
    }

    public long getCreated() {
        return created;
    }

    public long getDeadline() {
        return deadline;
    }

    public TaskState getState() {
        return state.get();
    }

}
