/*
 * Tracks task lifecycles for a fixed set of groups and keeps per-group counters and timings for
 * reports. createTask, reached through scheduleAfter, submitAt and submit, registers a Task in its
 * group's GroupStats. For a due time in the future, it also hands the TaskScheduler queue a
 * ScheduledTask whose callback marks the task started. Task methods then move the task from
 * SUBMITTED to STARTED or an end state, updating the same GroupStats under its lock. Gauges such
 * as running and waiting rise on submission or start marking and are lowered through each task's
 * startFlag and doneFlag. snapshot reads totals, while snapshotDelta reports counters as
 * differences since its previous call.
 */
package com.velvatra.core.metrics;

import android.os.SystemClock;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lightweight in-memory scheduler with optional concurrency control and stats.
 * <p>
 * Tasks can be scheduled, submitted, started, completed, cancelled or
 * rejected, all grouped by string identifiers. Per-group counters can be
 * read as totals or as deltas since the previous read.
 */
public final class TaskScheduler2 {
    /**
     * Group names: the constructor builds one GroupStats per entry in this order, and createTask
     * and poolStats ignore any other group string. This must stay declared before INSTANCE,
     * because static fields initialise in order and the constructor loops over this array.
     */
    public static final String[] modules = {"core", "mediation", "network", "io", "tracking", "scheduler"};

    /**
     * Process-wide instance returned by getInstance, using UptimeClock and the default queue from
     * the one-argument constructor.
     */
    public static final TaskScheduler2 INSTANCE = new TaskScheduler2(new UptimeClock());

    public static TaskScheduler2 getInstance() { return INSTANCE; }

    public final Clock clock;
    public final TaskScheduler queue;

    public TaskScheduler2(Clock clock) {
        this(clock, new TaskScheduler(512));
    }

    /**
     * Null arguments fall back to UptimeClock and TaskScheduler(512). The groups map keeps the
     * order of modules for reports and is unmodifiable, so the set of groups is fixed for the life
     * of the instance while each GroupStats stays mutable.
     */
    public TaskScheduler2(Clock clock, TaskScheduler queue) {
        this.clock = clock == null ? new UptimeClock() : clock;
        this.queue = queue == null ? new TaskScheduler(512) : queue;
        Map<String, GroupStats> source = new LinkedHashMap<>();
        for (String module : modules) source.put(module, new GroupStats());
        this.groups = Collections.unmodifiableMap(source);
    }

    /**
     * Limit passed to queue.drain by Task.start and computeDelayDefault. setConcurrency keeps
     * updates within 16 to 256, and volatile makes a new value visible to threads that start
     * tasks.
     */
    public volatile int concurrency = 64;
    /**
     * Source of ScheduledTask sequence ids, handed out by nextSequence.
     */
    public final AtomicInteger sequence = new AtomicInteger();
    /**
     * Number of tasks created for known groups, across all groups; snapshot reports it as a total
     * and snapshotDelta as the change since its last call.
     */
    public final AtomicLong counter = new AtomicLong();
    /**
     * Counter value seen by the previous snapshotDelta; read and written only inside that
     * synchronized method.
     */
    public long lastCounter;

    public final Map<String, GroupStats> groups;

    /**
     * A positive delay creates a tracked, non-immediate task due at now plus delayMs, capped at
     * Long.MAX_VALUE, and queues its start; for example, now 1000 and delayMs 250 give a due time
     * of 1250. Zero or a negative delay creates an immediate task due now, which is not queued
     * because createTask only queues when the due time is later than the creation time.
     */
    public Task scheduleAfter(String groupRaw, String label, long delayMs) {
        long now = clock.now();
        if (delayMs  > 0) {
            long timeout = saturatingAdd(now, delayMs);
            return createTask(groupRaw, label, now, timeout, false);
        }
        return createTask(groupRaw, label, now, now, true);
    }

    /**
     * Negative due times are clamped to 0. When the due time has already passed, no queue job is
     * made and the task is marked started at once; the owner check skips this for the empty task
     * returned for an unknown group.
     */
    public Task submitAt(String groupRaw, String label, long timeoutAt) {
        long now = clock.now();
        Task task = createTask(groupRaw, label, now, Math.max(0, timeoutAt), false);
        if (timeoutAt <= now && task.owner != null) markStarted(task);
        return task;
    }

    /**
     * Creates an untracked task: it counts as a submission but never enters the active set or the
     * queue.
     */
    public Task submit(String groupRaw, String label) {
        long now = clock.now();
        return createTask(groupRaw, label, now, now, false, true);
    }

    /**
     * Passes the given time and limit straight to queue.drain and returns its result;
     * computeDelayDefault does the same with the current concurrency.
     */
    public int computeDelay(long now, int neighbors) {
        return queue.drain(now, neighbors);
    }

    public int computeDelayDefault(long now) {
        return queue.drain(now, concurrency);
    }

    /**
     * Clamps to 16..256: 8 becomes 16, 300 becomes 256 and 100 is kept.
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = Math.max(16, Math.min(256, concurrency));
    }

    public int getConcurrency() { return concurrency; }

    public long now() {
        return clock.now();
    }

    /**
     * Reads each group's totals under that group's own lock, one group after another, so groups in
     * one report need not share a single instant. elapsedMs carries the task counter, not a time.
     */
    public PoolReport snapshot() {
        long now = clock.now();
        Map<String, Totals> groups = new LinkedHashMap<>();
        for (Map.Entry<String, GroupStats> entry : this.groups.entrySet())
            groups.put(entry.getKey(), entry.getValue().snapshotAt(now));
        return new PoolReport(counter.get(), Collections.unmodifiableMap(groups));
    }

    /**
     * Synchronized so two callers cannot read the same lastCounter and report the same window.
     * elapsedMs is the number of tasks created since the previous call, clamped at 0; for example,
     * counter 40 after 25 gives 15. Each group's snapshotDelta also moves that group's baseline.
     */
    public synchronized PoolReport snapshotDelta() {
        long current = counter.get();
        long elapsed = Math.max(0, current - lastCounter);
        lastCounter = current;
        Map<String, Totals> groups = new LinkedHashMap<>();
        for (Map.Entry<String, GroupStats> entry : this.groups.entrySet())
            groups.put(entry.getKey(), entry.getValue().snapshotDelta());
        return new PoolReport(elapsed, Collections.unmodifiableMap(groups));
    }

    /**
     * Returns null for an unknown group. Group counters and active/pending ages come from two
     * separate locked reads at the same now, and every executor figure is 0 when executor is null.
     */
    public BidDetail poolStats(String groupRaw, ThreadPoolExecutor executor, int healthSize) {
        GroupStats stats = this.groups.get(groupRaw);
        if (stats == null) return null;

        long now = clock.now();
        Totals snapshot = stats.snapshotAt(now);
        GroupStats.Snapshot active = stats.computeSnapshot(now);

        int core    = executor == null ? 0 : executor.getCorePoolSize();
        // ScheduledThreadPoolExecutor runs as a fixed pool of its core size, so the core size is
        // reported as its maximum.
        int max     = executor == null ? 0 :
                      (executor instanceof ScheduledThreadPoolExecutor ? core : executor.getMaximumPoolSize());
        int running = executor == null ? 0 : executor.getActiveCount();
        int threads = executor == null ? 0 : executor.getPoolSize();
        int queued  = executor == null ? 0 : executor.getQueue().size();

        return new BidDetail(
                groupRaw, core, max, running, threads, queued, healthSize,
                snapshot.completed, snapshot.submitted, snapshot.started, snapshot.rejected,
                snapshot.cancelled, snapshot.cancelledWhileRunning, snapshot.running,
                snapshot.peakRunning, snapshot.waiting,
                active.maxActiveAge, active.activeCount,
                active.oldestPendingAge, active.oldestPendingName);
    }

    public final Task createTask(String groupRaw, String label, long timeout, long timeoutAt, boolean isImmediate) {
        return createTask(groupRaw, label, timeout, timeoutAt, isImmediate, false);
    }

    // Untracked tasks are neither listed as active nor queued for a delayed start.
    public final Task createTask(String groupRaw, String label, long timeout, long timeoutAt, boolean isImmediate,
            boolean untracked) {
        // An unknown group yields the shared empty task, whose null owner makes every lifecycle
        // call a no-op; nothing is counted in that case.
        GroupStats stats = groups.get(groupRaw);
        if (stats == null) return Task.empty();

        counter.incrementAndGet();
        // An immediate submission also raises the group's running gauge through tick.
        stats.recordSubmit(isImmediate);
        Task task = new Task(this, groupRaw, label, timeout, timeoutAt, isImmediate, untracked);
        // active is a plain IdentityHashMap, so it is changed only while holding the GroupStats
        // monitor, the same lock its synchronized methods use.
        if (!untracked) synchronized (stats) {
            stats.active.put(task, Boolean.TRUE);
        }
        // Here timeout is the creation time and timeoutAt the due time; only a future due time
        // gets a queue job, whose callback marks the task started. The handle is kept only when
        // queue.schedule accepts the job, so later calls reach the queue only for accepted jobs.
        if (!untracked && timeoutAt > timeout) {
            ScheduledTask job = new ScheduledTask(groupRaw, label, nextSequence(), timeout, timeoutAt, () -> markStarted(task));
            if (queue.schedule(job)) task.handle = job;
        }
        return task;
    }

    /**
     * Hands out non-negative ids. When value MAX_VALUE is returned, the next call gets MIN_VALUE.
     * The loop then resets MIN_VALUE+1 to 0, which succeeds only if no other thread drew
     * meanwhile, and draws again, returning 0.
     */
    public final int nextSequence() {
        int sequenceId = sequence.getAndIncrement();
        while (sequenceId < 0) {
            sequence.compareAndSet(sequenceId + 1, 0);
            sequenceId = sequence.getAndIncrement();
        }
        return sequenceId;
    }

    /**
     * Only a SUBMITTED task in a known group is marked. recordStart raises both waiting and
     * running, and the two flags record that these raises are still to be undone when the task
     * leaves SUBMITTED.
     */
    public final void markStarted(Task task) {
        if (task.state.get() != TaskState.SUBMITTED) return;
        GroupStats stats = groups.get(task.group.get());
        if (stats == null) return;
        stats.recordStart();
        task.doneFlag.set(true);
        task.startFlag.set(true);
        // If another thread moved the task out of SUBMITTED before the flags were set, its own
        // undo found them clear, so the raises are undone here; getAndSet(false) keeps each flag
        // from being consumed twice.
        if (task.state.get() != TaskState.SUBMITTED)
            stats.recordDone(task.startFlag.getAndSet(false), task.doneFlag.getAndSet(false));
    }

    /* ======================================================================================
     *  Task
     * ==================================================================================== */
    public static final class Task {

        public static Task empty() { return EMPTY; }
        /**
         * One shared instance with a null owner and group "", returned for unknown groups; every
         * state-changing method returns early for it.
         */
        public static final Task EMPTY = new Task();

        /**
         * SUBMITTED moves to STARTED, CANCELLED or REJECTED, and STARTED moves to COMPLETED; each
         * move is a compareAndSet, so only one competing caller wins.
         */
        public final AtomicReference<TaskState> state;
        /**
         * Atomic because reassign can move the task to another group; the other methods read it to
         * find which GroupStats to update.
         */
        public final AtomicReference<String> group;
        /**
         * submittedAt is the creation time and scheduledAt the due time; reassign resets both to
         * its own now. computeSnapshot ages active tasks from scheduledAt, and start measures the
         * wait from it.
         */
        public final AtomicLong submittedAt, scheduledAt;
        /**
         * startFlag and doneFlag mark running and waiting raises still to undo and are cleared
         * when consumed. cancelFlag makes cancelling a started task count once, and with changed,
         * whichever of reassign and reject sets it first wins.
         */
        public final AtomicBoolean startFlag, doneFlag, cancelFlag, changed;
        public final TaskScheduler2 owner;
        public final String label;
        public final long timeout;
        public final boolean immediate;

        /**
         * Set by start; read by complete for the run duration and by computeSnapshot for the
         * pending age.
         */
        public volatile long startTime;
        /**
         * Queue job of a delayed task, set only when the queue accepted it; reassign clears it
         * after cancelling the job.
         */
        public volatile ScheduledTask handle;

        public Task() {
            state = new AtomicReference<>(TaskState.SUBMITTED);
            startFlag = new AtomicBoolean();
            doneFlag = new AtomicBoolean();
            cancelFlag = new AtomicBoolean();
            changed = new AtomicBoolean();
            owner = null; group = new AtomicReference<>("");
            submittedAt = new AtomicLong(); scheduledAt = new AtomicLong();
            label = ""; timeout = 0;
            immediate = true;
        }

        /**
         * The timeout parameter is the due time stored in scheduledAt, while the timeout field
         * holds submitTime. counted seeds startFlag, and createTask passes isImmediate there,
         * matching the running raise recordSubmit makes for an immediate submission.
         */
        public Task(TaskScheduler2 self, String groupName, String label, long submitTime, long timeout,
                boolean counted, boolean immediate) {
            this.state = new AtomicReference<>(TaskState.SUBMITTED);
            this.startFlag = new AtomicBoolean();
            this.doneFlag = new AtomicBoolean();
            this.cancelFlag = new AtomicBoolean();
            this.changed = new AtomicBoolean();
            this.owner = self;
            this.group = new AtomicReference<>(groupName);
            this.label = label == null ? "" : label;
            this.timeout = submitTime;
            this.submittedAt = new AtomicLong(submitTime);
            this.scheduledAt = new AtomicLong(timeout);
            this.startFlag.set(counted);
            this.immediate = immediate;
        }

        /**
         * The compareAndSet from SUBMITTED lets only the first caller proceed, including a queue
         * callback racing a direct call. The task leaves the active set for pending and its
         * outstanding gauge raises are undone. The recorded wait is 0 for a task started before
         * its due time; scheduledAt 1000 with a start at 1250 gives 250.
         */
        public void start() {
            if (owner == null) return;
            if (!state.compareAndSet(TaskState.SUBMITTED, TaskState.STARTED)) return;
            ScheduledTask handle = this.handle;
            if (handle != null) owner.queue.startKey(handle.key);
            long startTime = owner.clock.now();
            this.startTime = startTime;
            GroupStats stats = owner.groups.get(group.get());
            if (stats != null) {
                stats.moveToPending(this);
                boolean shouldStart = startFlag.getAndSet(false);
                boolean shouldDone = doneFlag.getAndSet(false);
                long wait = immediate ? 0 : Math.max(0, startTime - scheduledAt.get());
                stats.recordCompleted(shouldStart, shouldDone, wait);
            }
            // Drains the queue after every start, with the start time as now and the current
            // concurrency as limit.
            owner.queue.drain(startTime, owner.concurrency);
        }

        /**
         * Only a STARTED task completes, and only once. Run time is measured from startTime and
         * clamped at 0; a start at 1000 and an end at 1420 record 420.
         */
        public void complete() {
            if (owner == null) return;
            if (!state.compareAndSet(TaskState.STARTED, TaskState.COMPLETED)) return;
            GroupStats stats = owner.groups.get(group.get());
            if (stats != null) {
                synchronized (stats) {
                    stats.pending.remove(this);
                }
                long endTime = owner.clock.now();
                long duration = Math.max(0L, endTime - startTime);
                stats.recordFinished(duration);
            }
        }

        /**
         * A SUBMITTED task becomes CANCELLED: its queue job is cancelled, it leaves the active
         * set, and the group's rejected counter rises while its gauge raises are undone. A STARTED
         * task keeps its state and can still complete; it leaves pending and raises rejected once,
         * guarded by cancelFlag.
         */
        public void cancel() {
            if (owner == null) return;
            TaskState taskState = state.get();
            if (taskState == TaskState.SUBMITTED && state.compareAndSet(TaskState.SUBMITTED, TaskState.CANCELLED)) {
                ScheduledTask handle = this.handle;
                if (handle != null) owner.queue.cancelKey(handle.key);
                GroupStats stats = owner.groups.get(group.get());
                if (stats != null) {
                    synchronized (stats) {
                        stats.active.remove(this);
                    }
                    stats.recordRejected(this.startFlag.getAndSet(false), doneFlag.getAndSet(false));
                }
                cancelFlag.set(true);
                return;
            }
            if (taskState == TaskState.STARTED && cancelFlag.compareAndSet(false, true)) {
                GroupStats stats = owner.groups.get(group.get());
                if (stats != null) {
                    stats.removePending(this);
                    stats.recordRetry();
                }
            }
        }

        /**
         * Moves a still-SUBMITTED task to another known group, at most once and only if reject has
         * not run first. The origin group counts it as cancelled and cancelledWhileRunning and
         * drops its gauge raises, and any queued start is cancelled. The target group counts a new
         * immediate submission due now, and startFlag matches the running raise made there.
         */
        public void reassign(String targetGroupRaw) {
            TaskScheduler2 self = this.owner;
            if (self == null || !self.groups.containsKey(targetGroupRaw)) return;
            if (state.get() != TaskState.SUBMITTED) return;
            if (!changed.compareAndSet(false, true)) return;

            String originGroupRaw = group.get();
            if (originGroupRaw.equals(targetGroupRaw)) return;

            GroupStats stats = owner.groups.get(originGroupRaw);
            if (stats != null) {
                synchronized (stats) {
                    stats.active.remove(this);
                }
                stats.recordScheduled(true, startFlag.getAndSet(false), doneFlag.getAndSet(false));
            }

            ScheduledTask handle = this.handle;
            if (handle != null) {
                owner.queue.cancelKey(handle.key);
                this.handle = null;
            }

            long now = owner.clock.now();
            group.set(targetGroupRaw);
            submittedAt.set(now);
            scheduledAt.set(now);
            startFlag.set(true);

            // Cannot be null: the key was checked above and the groups map cannot change.
            GroupStats targetStats = owner.groups.get(targetGroupRaw);
            targetStats.recordSubmit(true);
            targetStats.addActive(this);
        }

        /**
         * Ends a SUBMITTED task as REJECTED. changed is set before the state check, so a task
         * already reassigned is left alone. The task leaves the active set and is counted in
         * cancelledCount, not cancelledWhileRunning, with its gauge raises undone.
         */
        public void reject() {
            if (owner == null) return;
            if (!changed.compareAndSet(false, true)) return;
            if (!state.compareAndSet(TaskState.SUBMITTED, TaskState.REJECTED)) return;
            ScheduledTask handle = this.handle;
            if (handle != null) owner.queue.cancelKey(handle.key);
            GroupStats stats = owner.groups.get(group.get());
            if (stats != null) {
                synchronized (stats) {
                    stats.active.remove(this);
                }
                stats.recordScheduled(false, startFlag.getAndSet(false), doneFlag.getAndSet(false));
            }
        }

        public String getGroupName() {
            return group.get();
        }

        public String getLabel() {
            return label;
        }
    }

    /**
        * Tracks counters, timings, and pending tasks for a single group.
        */
    public static final class GroupStats {
        /**
         * Lifetime counters that only ever rise; snapshotDelta reports them as differences from
         * the prev fields.
         */
        public long submittedCount;
        public long startedCount;
        public long completedCount;
        public long rejectedCount;
        public long cancelledCount;
        public long cancelledWhileRunning;
        /**
         * Gauges: running and waiting rise on submission or start marking and fall through decay.
         * peakRunning is the highest running since the last snapshotDelta.
         */
        public long running;
        public long peakRunning;
        public long waiting;

        /**
         * queued counts started tasks not yet finished; the wait and run fields hold maxima, sums
         * capped at Long.MAX_VALUE, and sample counts.
         */
        public long queued;
        public long maxWait;
        public long totalWait;
        public long waitCount;
        public long maxRun;
        public long totalRun;
        public long runCount;

        /**
         * Values of the lifetime counters and sums at the previous snapshotDelta.
         */
        public long prevSubmitted;
        public long prevStarted;
        public long prevCompleted;
        public long prevRejected;
        public long prevCancelled;
        public long prevCancelledWhileRunning;
        public long prevTotalWait;
        public long prevWaitCount;
        public long prevTotalRun;
        public long prevRunCount;

        /**
         * Identity sets guarded by this object's monitor: active holds tracked tasks not yet
         * started, and pending holds started tasks not yet completed or cancelled.
         */
        public final IdentityHashMap<Task,Boolean> active = new IdentityHashMap<>();
        public final IdentityHashMap<Task,Boolean> pending = new IdentityHashMap<>();

        /**
         * Decrement floored at 0, so extra undos cannot drive a gauge negative: decay(3) is 2 and
         * decay(0) is 0.
         */
        public static long decay(long count) { return count == 0 ? 0 : count - 1; }

        public synchronized void addActive(Task task) {
            active.put(task, Boolean.TRUE);
        }

        public synchronized void removeActive(Task task) {
            active.remove(task);
        }

        public synchronized void removePending(Task task) {
            pending.remove(task);
        }

        /**
         * Done in one locked step, so a snapshot never sees the task in both sets or in neither.
         */
        public synchronized void moveToPending(Task task) {
            active.remove(task);
            pending.put(task, Boolean.TRUE);
        }

        /**
         * Counts only active tasks already due; at now 5000, tasks due at 4000 and 6000 give a
         * count of 1 and a max age of 1000. The oldest pending task wins, ties going to the one
         * met later; with no pending tasks, the name is empty and the age 0.
         */
        public synchronized Snapshot computeSnapshot(long now) {
            int activeCount = 0;
            long maxAge = 0;

            for (Task task : active.keySet()) {
                long scheduled = task.scheduledAt.get();
                if (scheduled > now) continue;
                activeCount++;
                maxAge = Math.max(maxAge, now - scheduled);
            }

            String oldestName = "";
            long oldestPendingAge = 0;
            for (Task task : pending.keySet()) {
                long age = now - task.startTime;
                if (age >= oldestPendingAge) {
                    oldestName = task.label;
                    oldestPendingAge = age;
                }
            }

            return new Snapshot(activeCount, maxAge, oldestPendingAge, oldestName);
        }

        /**
         * Every submission is counted; only immediate ones raise running.
         */
        public synchronized void recordSubmit(boolean immediate) {
            submittedCount++;
            if (immediate) tick();
        }

        /**
         * Called when a task is marked started; raises both waiting and running.
         */
        public synchronized void recordStart() {
            waiting++;
            tick();
        }

        /**
         * Undoes only the gauges whose flags were still set.
         */
        public synchronized void recordDone(boolean shouldStart, boolean shouldDone) {
            if (shouldStart) running = decay(running);
            if (shouldDone) waiting = decay(waiting);
        }

        /**
         * Called from Task.start. It counts the start, adds the task to queued until
         * recordFinished, undoes flagged gauges, and adds the wait to the max, sum and count.
         */
        public synchronized void recordCompleted(boolean hadStart, boolean hadDone, long wait) {
            startedCount++;
            queued++;
            if (hadStart) running = decay(running);
            if (hadDone) waiting = decay(waiting);
            maxWait = Math.max(maxWait, wait);
            totalWait = saturatingAdd(totalWait, wait);
            waitCount++;
        }

        /**
         * Ends a run: queued drops by one, floored at 0, and the duration joins the run
         * statistics.
         */
        public synchronized void recordFinished(long duration) {
            completedCount++;
            queued = decay(queued);
            maxRun = Math.max(maxRun, duration);
            totalRun = saturatingAdd(totalRun, duration);
            runCount++;
        }

        /**
         * Used when cancel ends a SUBMITTED task.
         */
        public synchronized void recordRejected(boolean hadStart, boolean hadDone) {
            rejectedCount++;
            if (hadStart) running = decay(running);
            if (hadDone)  waiting = decay(waiting);
        }

        /**
         * Used when cancel hits a STARTED task; only the rejected counter changes, and gauges are
         * untouched.
         */
        public synchronized void recordRetry() {
            rejectedCount++;
        }

        /**
         * reassign calls this with shouldCount true and reject with false.
         */
        public synchronized void recordScheduled(boolean shouldCount, boolean hadStart, boolean hadDone) {
            cancelledCount++;
            if (shouldCount) cancelledWhileRunning++;
            if (hadStart) running = decay(running);
            if (hadDone)  waiting = decay(waiting);
        }

        /**
         * Not synchronized itself; the shown callers, recordSubmit and recordStart, already hold
         * this monitor.
         */
        public void tick() {
            running++;
            peakRunning = Math.max(peakRunning, running);
        }

        /**
         * Copies every field in one locked read, so the totals agree with each other.
         */
        public synchronized Totals snapshotAt(long now) {
            return new Totals(
                    submittedCount, startedCount, completedCount, rejectedCount,
                    cancelledCount, cancelledWhileRunning,
                    running, peakRunning, waiting,
                    queued, maxWait, totalWait, waitCount,
                    maxRun, totalRun, runCount);
        }

        /**
         * Counters and sums are reported as the change since the previous call, floored at 0;
         * submittedCount 12 after 9 reports 3. Gauges are reported as they stand. Then the
         * baselines advance, peakRunning restarts from the current running level and both maxima
         * reset, so each call covers one window.
         */
        public synchronized Totals snapshotDelta() {
            Totals report = new Totals(
                    saturatingSub(submittedCount, prevSubmitted),
                    saturatingSub(startedCount, prevStarted),
                    saturatingSub(completedCount, prevCompleted),
                    saturatingSub(rejectedCount, prevRejected),
                    saturatingSub(cancelledCount, prevCancelled),
                    saturatingSub(cancelledWhileRunning, prevCancelledWhileRunning),
                    running, peakRunning, waiting,
                    queued, maxWait, saturatingSub(totalWait, prevTotalWait), saturatingSub(waitCount, prevWaitCount),
                    maxRun, saturatingSub(totalRun, prevTotalRun), saturatingSub(runCount, prevRunCount));
            prevSubmitted = submittedCount;
            prevStarted   = startedCount;
            prevCompleted = completedCount;
            prevRejected  = rejectedCount;
            prevCancelled = cancelledCount;
            prevCancelledWhileRunning = cancelledWhileRunning;
            prevTotalWait = totalWait;
            prevWaitCount = waitCount;
            prevTotalRun  = totalRun;
            prevRunCount  = runCount;

            peakRunning = running;
            maxWait  = 0;
            maxRun = 0;
            return report;
        }

        /**
         * Figures from computeSnapshot; ages are in the clock's units.
         */
        public static final class Snapshot {
            public final int activeCount;
            public final long maxActiveAge;
            public final long oldestPendingAge;
            public final String oldestPendingName;

            public Snapshot(int activeCount, long maxActiveAge, long oldestPendingAge, String oldestPendingName) {
                this.activeCount = activeCount;
                this.maxActiveAge = maxActiveAge;
                this.oldestPendingAge = oldestPendingAge;
                this.oldestPendingName = oldestPendingName;
            }
        }
    }

    /**
     * Lifecycle states reported by {@link Task} instances.
     */
    public enum TaskState {
        SUBMITTED, STARTED, COMPLETED, CANCELLED, REJECTED;

        /**
         * Returns a new array on each call, so callers may change it freely.
         */
        public static TaskState[] all() { return new TaskState[]{SUBMITTED, STARTED, COMPLETED, CANCELLED, REJECTED}; }
    }

    /**
     * Immutable counters describing scheduler activity for a specific group.
     */
    public static final class Totals {
        /**
         * In a delta report, counters, sums, maxima and peakRunning cover the window since the
         * previous snapshotDelta, while running, waiting and queued are current values.
         */
        public final long submitted, started, completed, rejected;
        public final long cancelled;
        public final long cancelledWhileRunning;
        public final long running, peakRunning, waiting;
        public final long queued;
        public final long maxWait;
        public final long totalWait;
        public final long waitCount;
        public final long maxRun;
        public final long totalRun;
        public final long runCount;

        public Totals(
                long submitted, long started, long completed, long rejected,
                long cancelled, long cancelledWhileRunning,
                long running, long peakRunning, long waiting,
                long queued, long maxWait, long totalWait, long waitCount,
                long maxRun, long totalRun, long runCount) {
            this.submitted = submitted;
            this.started   = started;
            this.completed = completed;
            this.rejected = rejected;
            this.cancelled = cancelled;
            this.cancelledWhileRunning = cancelledWhileRunning;
            this.running = running;
            this.peakRunning = peakRunning;
            this.waiting = waiting;
            this.queued = queued;
            this.maxWait = maxWait;
            this.totalWait = totalWait;
            this.waitCount = waitCount;
            this.maxRun = maxRun;
            this.totalRun = totalRun;
            this.runCount = runCount;
        }
    }

    /**
     * Aggregated stats for every tracked group.
     */
    public static final class PoolReport {
        /**
         * Holds the task-creation counter, not a duration: the total from snapshot, or the change
         * since the last call from snapshotDelta.
         */
        public final long elapsedMs;
        public final Map<String, Totals> groups;

        public PoolReport(long elapsedMs, Map<String, Totals> groups) {
            this.elapsedMs = elapsedMs;
            // Stored as given; both snapshot methods pass an unmodifiable map in module order.
            this.groups = groups;
        }
    }

    /**
     * Source of the current time.
     */
    public interface Clock { long now(); }

    /**
     * SystemClock.uptimeMillis counts milliseconds since boot, excluding deep sleep. If that call
     * throws, for example where Android classes are unavailable, a monotonic millisecond count
     * from System.nanoTime is used instead.
     */
    public static final class UptimeClock implements Clock {
        @Override public long now() {
            try { return SystemClock.uptimeMillis(); }
            catch (Throwable ignore) { return System.nanoTime()/1_000_000L; }
        }
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping: left MAX_VALUE-5 plus 10 returns MAX_VALUE,
     * since 5 < 10.
     */
    public static long saturatingAdd(long left, long right) {
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Difference floored at 0: 7 minus 10 gives 0 rather than -3.
     */
    public static long saturatingSub(long left, long right) {
        return Math.max(0, left - right);
    }
}
