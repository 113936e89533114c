package com.velvatra.core.metrics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.velvatra.core.anr.AnrMonitorConfig;
import com.velvatra.core.thread.ServiceHub;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Rate-limited performance snapshot collector.
 *
 * <p>Callers submit a request with {@link #submitRequest}; at most one
 * collection is in flight, and further requests are coalesced into a single
 * pending slot where a higher-priority request replaces a lower-priority one.
 * Normal samples are limited per minute and spaced by a minimum interval;
 * stall samples are limited per minute and taken once per kind for each stall.
 * Collection runs on the {@link Dispatcher} and results go to the {@link SnapshotSink}.
 */
public final class PerformanceCollector {

    /** Trigger source; the code order is also the coalescing priority. */
    public enum TriggerKind {
        /**
         * These codes are compared when requests are coalesced. A request replaces the pending one
         * only with a strictly higher code, so an equal code is dropped.
         */
        NORMAL(0),
        STALL_RECOVERED(1),
        STALL_DETECTED(2);

        public final int code;

        TriggerKind(int code) {
            this.code = code;
        }
    }

    /** A submitted request: kind and caller timestamp. */
    public static final class Request {
        public final TriggerKind kind;
        public final long timestampMs;

        public Request(TriggerKind kind, long timestampMs) {
            this.kind = kind;
            this.timestampMs = timestampMs;
        }
    }

    /** In-flight collection task and the uptime it was started at. */
    public static final class Pending {
        public final Request request;
        public final long timestampMs;

        public Pending(Request request, long timestampMs) {
            this.request = request;
            this.timestampMs = timestampMs;
        }
    }

    /** Result of promoting the pending request: a started collection or a request that could not start. */
    public static final class Outcome {
        public final Pending pending;
        public final Request overflow;

        public Outcome(Pending pending, Request overflow) {
            this.pending = pending;
            this.overflow = overflow;
        }

        public static Outcome empty() {
            return new Outcome(null, null);
        }

        public static Outcome none() {
            return new Outcome(null, null);
        }
    }

    /** Notified, outside the lock, about requests that were dropped, rejected or could not start. */
    public interface StallListener {
        void onStall(PerformanceCollector collector, TriggerKind wantStage, long token);
    }

    /** Platform metrics abstraction. */
    public interface MetricsSource {
        long getUsedMemory();

        long getMaxMemory();

        /** May return null when the memory info is unavailable. */
        ActivityManager.MemoryInfo getMemoryInfo2();

        /** Never null. */
        List<BidDetail> getSnapshots();
    }

    /** Time source of the collector: wall time stamps results, uptime drives budgets and CPU deltas. */
    public interface Clock {
        long wallTimeMillis();

        long uptimeMillis();

        /** Whole-process CPU time in milliseconds. */
        long cpuTime();

        int processorCount();
    }

    /** Runs collection tasks. */
    public interface Dispatcher {
        /**
         * @return whether the task was accepted
         */
        boolean post(Runnable task);
    }

    /** Receives collection results. */
    public interface SnapshotSink {
        void accept(AuctionResult snapshot);
    }

    public static final long WINDOW_MS = 60_000L;
    public static final long DEFAULT_MIN_INTERVAL_MS = 5_000L;
    /**
     * With the 5 000 ms default interval, 12 normal samples spaced evenly fill the 60 000 ms
     * window exactly.
     */
    public static final int DEFAULT_MAX_NORMAL = 12;
    public static final int DEFAULT_MAX_STALL = 4;

    /** Marks an unset timestamp. */
    public static final long NO_TIME = Long.MIN_VALUE;

    /** Start time of a stall sample inside the one-minute window. */
    public static final class Mark {
        public final long time;

        public Mark(long time) {
            this.time = time;
        }
    }

    public final MetricsSource metrics;
    public final Dispatcher dispatcher;
    public final Clock clock;
    public final SnapshotSink sink;
    public final long minIntervalMs;
    public final int maxNormal;
    public final int maxStall;
    public final Object lock = new Object();

    /**
     * Uptime start times, oldest first. prune removes entries from the front and releaseRecord
     * from the back.
     */
    public final Deque<Long> normalTimes = new ArrayDeque<Long>();
    public final Deque<Mark> stallTimes = new ArrayDeque<Mark>();
    public long lastNormalTime = NO_TIME;
    public long collectedCount;

    /** Previous CPU usage sample; null until the first sample. */
    public Long lastUptime;
    public Long lastCpuTime;

    /**
     * inFlight, pendingRequest, the budget deques and the stall fields are read and written only
     * under lock.
     */
    public Pending inFlight;
    public Request pendingRequest;
    public volatile StallListener listener;

    /** Timestamp of the stall being sampled and bit flags of the stall kinds already sampled for it. */
    public long stallStartTime = NO_TIME;
    public int stallFlags;

    public PerformanceCollector(
        final Clock clock,
        final MetricsSource metrics,
        final Dispatcher dispatcher,
        final AnrMonitorConfig config,
        final SnapshotSink sink) {
        if (clock == null || metrics == null || dispatcher == null || sink == null) {
            throw new IllegalArgumentException("collector dependencies are required");
        }
        this.clock = clock;
        this.metrics = metrics;
        this.dispatcher = dispatcher;
        this.sink = sink;
        // Config values are used as given. A zero maximum blocks that kind of sample entirely.
        this.minIntervalMs = config != null
            ? config.detailCollectMinIntervalMs : DEFAULT_MIN_INTERVAL_MS;
        this.maxNormal = config != null
            ? config.normalCollectMaxPerMin : DEFAULT_MAX_NORMAL;
        this.maxStall = config != null
            ? config.abnormalCollectMaxPerMin : DEFAULT_MAX_STALL;
    }

    /**
     * Wires the Android platform defaults.
     */
    public PerformanceCollector(
        final Context context,
        final AnrMonitorConfig config,
        final SnapshotSink sink) {
        this(
            new SystemTimeSource(),
            new AndroidMetricsSource(context),
            new Dispatcher() {
                @Override
                public boolean post(Runnable task) {
                    return ServiceHub.getInstance().postMonitorResource(task);
                }
            },
            config,
            sink);
    }

    /**
     * Starts a collection if none is in flight, otherwise coalesces the request
     * into the pending slot. Returns false when the request was dropped or could not start.
     */
    public boolean submitRequest(TriggerKind kind, long timestampMs) {
        if (kind == null) {
            return false;
        }
        boolean coalesced = false;
        Pending started = null;
        Request discarded = null;
        synchronized (lock) {
            Request request = new Request(kind, timestampMs);
            if (inFlight != null) {
                if (pendingRequest != null
                    && request.kind.code <= pendingRequest.kind.code) {
                    // Not stronger than the pending request: dropped.
                    return false;
                }
                // replacePending repeats the strength check. The request it displaces is reported
                // to the listener after the lock is released.
                discarded = replacePending(request);
                coalesced = true;
            } else {
                // The budget is reserved under the lock, before posting. If the post is rejected,
                // dispatch rolls the reservation back.
                started = beginCollection(request, clock.uptimeMillis());
            }
        }
        notifyListener(discarded);
        if (coalesced) {
            return true;
        }
        // When the budget refuses the request, started is null and this returns false without
        // notifying the listener.
        return dispatch(started);
    }

    /** Forgets the previous CPU sample; the per-minute budgets are kept. */
    public void resetSample() {
        // The next collection only sets a new base point, so its CPU usage is null.
        synchronized (lock) {
            lastUptime = null;
            lastCpuTime = null;
        }
    }

    public long getCollectedCount() {
        synchronized (lock) {
            return collectedCount;
        }
    }

    /**
     * Clears the stall state if it belongs to the stall with the given timestamp.
     */
    public void clearStall(long startTimestampMs) {
        synchronized (lock) {
            // A clear for a different stall timestamp is ignored. Stall budget entries are kept.
            if (stallStartTime == startTimestampMs) {
                stallStartTime = NO_TIME;
                stallFlags = 0;
            }
        }
    }

    public void setListener(StallListener listener) {
        this.listener = listener;
    }

    /** Replaces the pending slot with a stronger request and returns the replaced one. */
    public final Request replacePending(Request request) {
        if (pendingRequest != null && request.kind.code <= pendingRequest.kind.code) {
            return null;
        }
        Request old = pendingRequest;
        pendingRequest = request;
        return old;
    }

    /**
     * Reserves the budget and marks the collection in flight; returns null if the
     * request may not start now.
     */
    public final Pending beginCollection(Request request, long now) {
        prune(now);
        if (!canStart(request, now)) {
            return null;
        }
        Pending pending = new Pending(request, now);
        inFlight = pending;
        recordStart(request, now);
        return pending;
    }

    /**
     * Posts the collection outside the lock. On rejection the reservation is
     * rolled back, the rejected request is reported and the pending request is tried next.
     */
    public final boolean dispatch(final Pending pending) {
        if (pending == null) {
            return false;
        }
        Pending next = null;
        Request overflow = null;
        boolean rejected;
        try {
            rejected = !dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    collect(pending);
                }
            });
        } catch (Throwable e) {
            // Any Throwable from post, Errors included, counts as a rejection.
            rejected = true;
        }
        if (rejected) {
            synchronized (lock) {
                // Only roll back while this task still holds the in-flight slot.
                if (inFlight == pending) {
                    inFlight = null;
                    releaseRecord(pending);
                    Outcome out = takeNext();
                    next = out.pending;
                    overflow = out.overflow;
                }
            }
            // The rejected request is reported even when another completion has already taken the
            // slot.
            notifyListener(pending.request);
            notifyListener(overflow);
            // The recursion stops when no pending request is left or a post succeeds.
            dispatch(next);
            return false;
        }
        return true;
    }

    /** Promotes the pending request, if any; must be called with the lock held. */
    public final Outcome takeNext() {
        Request request = pendingRequest;
        if (request == null) {
            return Outcome.none();
        }
        pendingRequest = null;
        Pending next = beginCollection(request, clock.uptimeMillis());
        // A promoted request that the budget refuses is reported as overflow, and the pending slot
        // stays empty.
        return next == null ? new Outcome(null, request) : new Outcome(next, null);
    }

    /** Rolls back the budget reserved for the given collection. */
    public final void releaseRecord(Pending pending) {
        Request request = pending.request;
        if (request.kind == TriggerKind.NORMAL) {
            if (!normalTimes.isEmpty()) {
                normalTimes.removeLast();
            }
            // After the rollback, the minimum interval is measured from the most recent start that
            // kept its budget.
            lastNormalTime = normalTimes.isEmpty() ? NO_TIME : normalTimes.peekLast();
            return;
        }
        if (!stallTimes.isEmpty()) {
            stallTimes.removeLast();
        }
        int flag = (request.kind == TriggerKind.STALL_DETECTED) ? 0x1 : 0x2;
        // Flags are cleared only while the stall state still belongs to this request's stall.
        if (stallStartTime == request.timestampMs) {
            stallFlags &= ~flag;
            if (stallFlags == 0) {
                stallStartTime = NO_TIME;
            }
        }
    }

    public final boolean canStart(Request request, long now) {
        if (request.kind == TriggerKind.NORMAL) {
            return normalTimes.size() < maxNormal
                && (lastNormalTime == NO_TIME || now - lastNormalTime >= minIntervalMs);
        }
        // Stall samples have no interval, but each kind is taken once per stall.
        if (stallTimes.size() >= maxStall) {
            return false;
        }
        int flag = (request.kind == TriggerKind.STALL_DETECTED) ? 0x1 : 0x2;
        // Stalls are told apart by the caller's timestamp, not by uptime.
        if (stallStartTime != NO_TIME && stallStartTime != request.timestampMs) {
            // A different stall is already being sampled.
            return false;
        }
        // STALL_DETECTED uses bit 0x1 and STALL_RECOVERED uses 0x2. Once both have run, stallFlags
        // is 3 and that stall takes no more samples until clearStall.
        return (stallFlags & flag) == 0;
    }

    public final void recordStart(Request request, long now) {
        if (request.kind == TriggerKind.NORMAL) {
            normalTimes.addLast(now);
            lastNormalTime = now;
            return;
        }
        stallTimes.addLast(new Mark(now));
        // The first stall sample fixes which stall is being tracked.
        if (stallStartTime == NO_TIME) {
            stallStartTime = request.timestampMs;
        }
        int flag = (request.kind == TriggerKind.STALL_DETECTED) ? 0x1 : 0x2;
        stallFlags |= flag;
    }

    /** Drops budget entries older than the one-minute window. */
    public final void prune(long now) {
        // Entries exactly one window old stay. For example, at now 70 000 the cutoff is 10 000,
        // and an entry at 10 000 is kept.
        long min = now - WINDOW_MS;
        while (!normalTimes.isEmpty() && normalTimes.peekFirst() < min) {
            normalTimes.removeFirst();
        }
        while (!stallTimes.isEmpty() && stallTimes.peekFirst().time < min) {
            stallTimes.removeFirst();
        }
    }

    /** Runs on the dispatcher. */
    public final void collect(Pending pending) {
        Request request = pending.request;
        try {
            // Wall time is used to stamp the result. Uptime is used for the CPU delta and the
            // budgets.
            long now = clock.wallTimeMillis();
            long upTime = clock.uptimeMillis();
            AuctionResult.Usage cpuUsage =
                computeCpuUsage(upTime, clock.cpuTime(), clock.processorCount());
            AuctionResult.Span memory =
                new AuctionResult.Span(metrics.getUsedMemory(), metrics.getMaxMemory());
            ActivityManager.MemoryInfo info = metrics.getMemoryInfo2();
            AuctionResult.Status systemMemory;
            if (info == null) {
                systemMemory = null;
            } else {
                systemMemory = new AuctionResult.Status(
                    readTotalMemory(info), info.availMem, info.threshold, info.lowMemory);
            }
            List<BidDetail> snapshots = metrics.getSnapshots();
            sink.accept(new AuctionResult(
                now,
                upTime,
                describe(request.kind),
                cpuUsage,
                memory,
                systemMemory,
                snapshots));
            synchronized (lock) {
                collectedCount++;
            }
        } finally {
            // A sink exception must not leave the in-flight slot held.
            onCollectDone(pending);
        }
    }

    public final AuctionResult.Usage computeCpuUsage(long upTime, long cpuTime, int processors) {
        synchronized (this.lock) {
            Long lastUptime = this.lastUptime;
            Long lastCpuTime = this.lastCpuTime;
            // The base point moves even when the result is null, so the next delta is measured
            // from this sample.
            this.lastUptime = upTime;
            this.lastCpuTime = cpuTime;
            if (lastUptime == null || lastCpuTime == null) {
                // The first sample only sets the base point.
                return null;
            }
            long wallDelta = upTime - lastUptime;
            long cpuDelta = cpuTime - lastCpuTime;
            // A zero wall delta would divide by zero. A negative CPU delta or no processors also
            // yields null.
            if (wallDelta <= 0 || cpuDelta < 0 || processors <= 0) {
                return null;
            }
            // Gives the percentage of all cores together. For example, 400 ms of CPU over 1 000 ms
            // on 4 processors gives 10.0.
            return new AuctionResult.Usage(
                cpuDelta * 100.0 / wallDelta / processors,
                lastUptime,
                upTime);
        }
    }

    public static String describe(TriggerKind kind) {
        if (kind == TriggerKind.STALL_DETECTED) {
            return "stall_detected";
        }
        if (kind == TriggerKind.STALL_RECOVERED) {
            return "stall_recovered";
        }
        return "normal";
    }

    public final void onCollectDone(Pending pending) {
        Pending next;
        Request overflow;
        synchronized (lock) {
            // A collection whose slot was already cleared by a rollback must not promote the
            // pending request a second time.
            if (inFlight != pending) {
                return;
            }
            inFlight = null;
            Outcome out = takeNext();
            next = out.pending;
            overflow = out.overflow;
        }
        notifyListener(overflow);
        dispatch(next);
    }

    /** Calls the listener outside the lock; ignores a null request. */
    public final void notifyListener(Request request) {
        if (request == null) {
            return;
        }
        // The volatile field is read once, so a concurrent setListener cannot swap the listener
        // between the check and the call.
        StallListener current = listener;
        if (current != null) {
            current.onStall(this, request.kind, request.timestampMs);
        }
    }

    public static Long readTotalMemory(ActivityManager.MemoryInfo outInfo) {
        // totalMem exists only from API 16; on older versions the total is null.
        if (Build.VERSION.SDK_INT >= 16) {
            return outInfo.totalMem;
        }
        return null;
    }

    /** Clock backed by the system clocks. */
    public static final class SystemTimeSource implements Clock {
        public SystemTimeSource() {
        }

        @Override
        public long wallTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long uptimeMillis() {
            return SystemClock.uptimeMillis();
        }

        @Override
        public long cpuTime() {
            // Whole-process CPU time in milliseconds.
            return android.os.Process.getElapsedCpuTime();
        }

        @Override
        public int processorCount() {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /** Metrics read from the Android runtime and ActivityManager. */
    public static final class AndroidMetricsSource implements MetricsSource {
        public final Context appContext;

        public AndroidMetricsSource(Context context) {
            // Holding the application context avoids retaining an Activity that was passed in.
            this.appContext = context == null ? null : context.getApplicationContext();
        }

        @Override
        public long getUsedMemory() {
            Runtime runtime = Runtime.getRuntime();
            // Used heap is the memory the runtime has allocated minus what is still free in it.
            return runtime.totalMemory() - runtime.freeMemory();
        }

        @Override
        public long getMaxMemory() {
            return Runtime.getRuntime().maxMemory();
        }

        @Override
        public ActivityManager.MemoryInfo getMemoryInfo2() {
            if (appContext == null) {
                return null;
            }
            Object service = appContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (!(service instanceof ActivityManager)) {
                return null;
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) service).getMemoryInfo(info);
            return info;
        }

        @Override
        public List<BidDetail> getSnapshots() {
            List<BidDetail> snapshots = ServiceHub.getInstance().getPoolStats();
            // A null list from the hub is turned into an empty list to keep the never-null
            // contract.
            return snapshots == null ? Collections.<BidDetail>emptyList() : snapshots;
        }
    }
}
