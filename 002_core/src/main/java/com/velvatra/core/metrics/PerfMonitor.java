package com.velvatra.core.metrics;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velvatra.core.anr.AnrMonitorConfig;
import com.velvatra.core.thread.ServiceHub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * Core of the ANR diagnostics behind EventManager. It ties the parts of this package together:
 * <ul>
 * <li>a TaskProbe posts a task to the main thread every probeIntervalMs and reports rounds that do
 * not run within probeTimeoutMs; it runs while the StateNotifier is active (the application context
 * registered at start counts as a client);</li>
 * <li>a PerformanceCollector samples CPU, heap, system memory and the ServiceHub pools, normally
 * after on-time rounds and once more when a stall starts and ends;</li>
 * <li>a RequestTracker counts probe outcomes, resource samples and open load requests per window;
 * a MetricsCollector times the callbacks run through measureRun; a HistoryBuffer keeps the recent
 * business events, resource samples and probe outcomes;</li>
 * <li>every windowDurationMs the window is closed; a window that saw a main-thread timeout is sent
 * as summary Json to the SummarySink. buildReport closes the window at once and returns the full
 * Json, which the ANR info provider attaches to an ANR report.</li>
 * </ul>
 * Events are recorded on the caller's thread only as far as building the event; storing them runs
 * on the monitor-probe pool through a TaskQueue.
 *
 * <p>Events use startTime for wall time and endTime for uptime. Probe outcomes are timing events
 * (value set): value holds the stall sequence, critical marks a round past its timeout, sampled
 * marks the timeout itself and duration holds the round's response delay.
 */
public final class PerfMonitor implements TaskProbe.TaskListener, StateNotifier.StateListener {

    public static final String EVENT_PROBE = "probe";
    public static final String EVENT_PROBE_TIMEOUT = "probe_timeout";
    public static final String EVENT_PROBE_RECOVERED = "probe_recovered";
    public static final String EVENT_BIDDING_START = "bidding_start";
    public static final String EVENT_METRIC = "metric";
    public static final String EVENT_STRATEGY = "anr_strategy";

    /** History weight budget per entry: a resource sample weighs one plus its pool samples. */
    public static final int WEIGHT_PER_ENTRY = 8;

    public static final HistoryBuffer.Sizer SIZER = new HistoryBuffer.Sizer() {
        @Override
        public int measure(Object payload) {
            if (payload instanceof AuctionResult) {
                return 1 + ((AuctionResult) payload).samples.size();
            }
            if (payload instanceof BusinessEvent) {
                return 1 + ((BusinessEvent) payload).extras.size();
            }
            return 1;
        }
    };

    public final Object lock = new Object();
    public final StateNotifier stateNotifier = new StateNotifier(this);
    public final MetricsCollector callbacks = new MetricsCollector();
    public final StatsJsonBuilder jsonBuilder = new StatsJsonBuilder();
    public final SummarySink summarySink;
    public final long sessionId = System.currentTimeMillis();
    public final ProbeClock clock = new ProbeClock();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile AnrMonitorConfig config = AnrMonitorConfig.createDefault();
    /** Built by the first start; null before it, so recording does nothing until then. */
    public volatile TaskProbe probe;
    public volatile PerformanceCollector collector;
    public volatile RequestTracker tracker;
    public volatile HistoryBuffer history;
    public volatile TaskQueue events;
    /** Guarded by lock. */
    public ScheduledFuture<?> windowFuture;
    /** Sequence of the stall whose samples the collector holds; read and written on the probe's threads. */
    public volatile long lastStallSequence = PerformanceCollector.NO_TIME;

    public PerfMonitor() {
        this(new AnrSummaryReporter());
    }

    public PerfMonitor(SummarySink summarySink) {
        this.summarySink = summarySink;
    }

    /**
     * The first call builds the parts with this config; later calls only apply the new config to
     * the probe, the window length and the pool stats (budgets of the first call are kept).
     */
    public void start(Context context, AnrMonitorConfig config) {
        final AnrMonitorConfig cfg = config != null ? config : AnrMonitorConfig.createDefault();
        final Context appContext = context == null ? null : context.getApplicationContext();
        final boolean first;
        synchronized (lock) {
            this.config = cfg;
            first = probe == null;
            if (first) {
                long now = SystemClock.uptimeMillis();
                events = new TaskQueue(new TaskQueue.Submitter() {
                    @Override
                    public boolean submit(Runnable task) {
                        return ServiceHub.getInstance().postMonitorProbe(task);
                    }
                }, new TaskQueue.Consumer() {
                    @Override
                    public void consume(BusinessEvent event) {
                        store(event);
                    }
                });
                history = new HistoryBuffer(cfg.historyDurationMs, cfg.ringMaxEntries,
                        cfg.ringMaxEntries * WEIGHT_PER_ENTRY, SIZER);
                tracker = new RequestTracker(String.valueOf(sessionId), sessionId + "-0", now,
                        now + cfg.windowDurationMs, cfg, sessionId);
                collector = new PerformanceCollector(appContext, cfg, new PerformanceCollector.SnapshotSink() {
                    @Override
                    public void accept(AuctionResult snapshot) {
                        onSnapshot(snapshot);
                    }
                });
                probe = new TaskProbe(clock, new TaskProbe.Poster() {
                    @Override
                    public boolean post(Runnable task) {
                        return mainHandler.post(task);
                    }
                }, new TaskProbe.DelayedPoster() {
                    @Override
                    public boolean postDelayed(Runnable task, long delayMs) {
                        return ServiceHub.getInstance().scheduleMonitor(task, delayMs) != null;
                    }
                }, this);
            }
            TaskScheduler2.getInstance().setConcurrency(cfg.scheduledIndexPollLimit);
            scheduleWindow(cfg.windowDurationMs);
        }
        if (appContext != null) {
            // A first activation starts the probe through onActiveChanged.
            stateNotifier.register(appContext);
        }
        if (!first && stateNotifier.isActive()) {
            probe.onSample(cfg, SystemClock.uptimeMillis());
        }
    }

    // ==================== clients ====================

    public void attachTarget(Object target) {
        stateNotifier.register(target);
    }

    public void detachTarget(Object target) {
        stateNotifier.unregister(target);
    }

    public void detachTargetSilently(Object target) {
        stateNotifier.detach(target);
    }

    @Override
    public void onActiveChanged(boolean active) {
        TaskProbe current = probe;
        if (current == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (active) {
            current.onSample(config, now);
        } else {
            current.skipTo(now);
        }
    }

    // ==================== business events ====================

    public void recordLifecycle(String eventName, String message) {
        offer(BusinessEvent.of(eventName, System.currentTimeMillis(), SystemClock.uptimeMillis(),
                null, null, null, message, null));
    }

    /**
     * Opens a request of the given origin and records its start event: placement id, format, the
     * request's source and its opportunity (e.g. ad type). The ticket closes it in endTrackedEvent.
     */
    public Ticket startRequest(Ticket.Origin origin, String eventName, String placementId, String format,
                               String source, Integer opportunity) {
        RequestTracker current = tracker;
        if (current == null) {
            return Ticket.SPENT;
        }
        Ticket ticket = current.startLoad(origin);
        offer(BusinessEvent.of(eventName, System.currentTimeMillis(), SystemClock.uptimeMillis(),
                placementId, format, source, null, opportunity));
        return ticket;
    }

    public Ticket startBidding(String placementId, String format, String source, String details) {
        RequestTracker current = tracker;
        if (current == null) {
            return Ticket.SPENT;
        }
        Ticket ticket = current.startLoad(Ticket.Origin.BIDDING);
        offer(BusinessEvent.of(EVENT_BIDDING_START, System.currentTimeMillis(), SystemClock.uptimeMillis(),
                placementId, format, source, details, null));
        return ticket;
    }

    /** Closes the ticket's request once; a spent or already closed ticket records nothing. */
    public void endTrackedEvent(Ticket ticket, String details) {
        RequestTracker current = tracker;
        if (current == null || ticket == null || !current.finishLoad(ticket)) {
            return;
        }
        offer(BusinessEvent.of(endEventName(ticket.origin), System.currentTimeMillis(),
                SystemClock.uptimeMillis(), null, null, null, details, null));
    }

    public static String endEventName(Ticket.Origin origin) {
        if (origin == Ticket.Origin.PLACEMENT_LOAD) {
            return "placement_load_end";
        }
        if (origin == Ticket.Origin.SOURCE_REQUEST) {
            return "source_request_end";
        }
        return "bidding_end";
    }

    /** One business event: its type, placement, format, target, show id and network firm id. */
    public void recordFullEvent(String eventType, String placementId, String format, String target,
                                String showId, Integer networkFirmId) {
        offer(BusinessEvent.of(eventType, System.currentTimeMillis(), SystemClock.uptimeMillis(),
                placementId, format, target, showId, networkFirmId));
    }

    public void recordMetric(String scope, String tier, int success, String error) {
        offer(BusinessEvent.of(EVENT_METRIC, System.currentTimeMillis(), SystemClock.uptimeMillis(),
                scope, tier, null, error, success));
    }

    /**
     * The ANR strategy state of a placement (see anr.AnrDynamicManager.reportStats): its key, the
     * dynamic score, the total score, the range key and the strategy name.
     */
    public void recordStrategy(String type, int level, int count, String source, String label) {
        Map<String, Object> extras = new LinkedHashMap<String, Object>();
        extras.put("count", count);
        offer(BusinessEvent.ofWithExtras(EVENT_STRATEGY, System.currentTimeMillis(), SystemClock.uptimeMillis(),
                type, source, label, null, level, extras));
    }

    /**
     * Runs the task on the calling thread and times it. Its duration counts in the window's
     * callback stats when above slowThresholdMs, and is then also kept as a slow_callback event.
     * Exceptions from the task reach the caller.
     */
    public void measureRun(String label, Runnable task) {
        if (task == null) {
            return;
        }
        final long startWall = System.currentTimeMillis();
        final long start = SystemClock.uptimeMillis();
        try {
            task.run();
        } finally {
            final long end = SystemClock.uptimeMillis();
            final long duration = Math.max(0L, end - start);
            final long slowThreshold = config.slowThresholdMs;
            final String thread = Thread.currentThread().getName();
            callbacks.record(label, thread, duration, slowThreshold);
            if (duration > slowThreshold) {
                offer(BusinessEvent.slowCallback(startWall, end, label, thread, duration));
            }
        }
    }

    public final void offer(BusinessEvent event) {
        TaskQueue queue = events;
        if (queue != null && event != null) {
            queue.offer(event);
        }
    }

    /** Runs on the monitor-probe pool, one event at a time. */
    public final void store(BusinessEvent event) {
        RequestTracker currentTracker = tracker;
        HistoryBuffer currentHistory = history;
        if (currentTracker == null || currentHistory == null) {
            return;
        }
        if (event.hasValue()) {
            currentTracker.recordAttempt(event);
            currentTracker.recordEvent(event);
            currentHistory.addProbe(event);
        } else {
            currentHistory.addEvent(event);
        }
    }

    // ==================== probe and collector ====================

    @Override
    public void onCompleted(TaskProbe.TaskSample sample) {
        offer(BusinessEvent.ofTimings(EVENT_PROBE, sample.wallTime, SystemClock.uptimeMillis(),
                0L, sample.requestedAt, false, false, sample.elapsed));
        PerformanceCollector current = collector;
        if (current != null) {
            current.submitRequest(PerformanceCollector.TriggerKind.NORMAL, sample.wallTime);
        }
    }

    @Override
    public void onDelayed(TaskProbe.TaskSample sample, long sequence) {
        offer(BusinessEvent.ofTimings(EVENT_PROBE_TIMEOUT, sample.wallTime, SystemClock.uptimeMillis(),
                sequence, sample.requestedAt, true, true, sample.elapsed));
        PerformanceCollector current = collector;
        if (current != null) {
            // The previous stall's samples are done; this stall gets its own.
            current.clearStall(lastStallSequence);
            lastStallSequence = sequence;
            current.submitRequest(PerformanceCollector.TriggerKind.STALL_DETECTED, sequence);
        }
    }

    @Override
    public void onOverdue(TaskProbe.TaskSample sample, long sequence) {
        offer(BusinessEvent.ofTimings(EVENT_PROBE_RECOVERED, sample.wallTime, SystemClock.uptimeMillis(),
                sequence, sample.requestedAt, true, false, sample.elapsed));
        PerformanceCollector current = collector;
        if (current != null) {
            current.submitRequest(PerformanceCollector.TriggerKind.STALL_RECOVERED, sequence);
        }
    }

    public final void onSnapshot(AuctionResult snapshot) {
        RequestTracker currentTracker = tracker;
        HistoryBuffer currentHistory = history;
        if (snapshot == null || currentTracker == null || currentHistory == null) {
            return;
        }
        currentTracker.recordAuction(snapshot);
        currentHistory.addResource(snapshot);
    }

    // ==================== windows and reports ====================

    /** Caller holds lock. Replaces the pending window end. */
    public final void scheduleWindow(long windowMs) {
        ServiceHub hub = ServiceHub.getInstance();
        hub.cancelFuture(windowFuture);
        windowFuture = hub.scheduleMonitor(new Runnable() {
            @Override
            public void run() {
                onWindowEnd();
            }
        }, windowMs);
    }

    public final void onWindowEnd() {
        try {
            MetricsReport report = closeWindow(SystemClock.uptimeMillis());
            // Only a window that saw a main-thread timeout is sent.
            if (report != null && report.interval != null && report.interval.start > 0) {
                summarySink.reportSummary(jsonBuilder.toSummaryJson(report));
            }
        } catch (Throwable ignored) {
        }
        synchronized (lock) {
            scheduleWindow(config.windowDurationMs);
        }
    }

    /**
     * Ends the current window at uptime now and returns its report; null before start. The
     * tracker's report is completed with the callback stats, the in-flight gauges and the history.
     */
    public MetricsReport closeWindow(long now) {
        RequestTracker currentTracker = tracker;
        HistoryBuffer currentHistory = history;
        if (currentTracker == null || currentHistory == null) {
            return null;
        }
        AnrMonitorConfig cfg = config;
        RequestTracker.StatsSnapshot inflight = currentTracker.snapshot();
        TaskScheduler2 pools = TaskScheduler2.getInstance();
        MetricsReport base = currentTracker.rotateReport(now, now + cfg.windowDurationMs, now,
                pools.snapshot(), pools.snapshotDelta());
        MetricsReport.Quota callbackStats;
        synchronized (callbacks.lock) {
            callbackStats = callbacks.snapshot(cfg.slowThresholdMs);
            callbacks.reset();
        }
        HistoryBuffer.Snapshot past = currentHistory.snapshot(now);
        MetricsReport.Dimensions dimensions = new MetricsReport.Dimensions(
                inflight.placementLoads, inflight.maxPlacementLoads,
                inflight.biddingOpen, inflight.maxBiddingOpen,
                inflight.sourceRequests, inflight.maxSourceRequests);
        return MetricsReport.builder()
                .setLabel(base.label)
                .setStats(base.tag, base.sum, base.sumSq, base.minValue, base.maxValue, base.lastValue)
                .setSource(base.source)
                .setWindow(new MetricsReport.Window(base.window.start, base.window.end, null, dimensions))
                .setInterval(base.interval)
                .setProbes(base.probes)
                .setSubsystems(base.subsystems)
                .setQuota(callbackStats)
                .setTiming(new MetricsReport.Timing(currentHistory.getDropped(), dimensions))
                .setAggregate(new MetricsReport.Aggregate(null, null, past.events.size(), past.probes.size(),
                        past.events, past.resources, past.probes))
                .build();
    }

    /**
     * Full Json of the window that ends now ("{}" before start). nowMs is the caller's wall time
     * of the request (e.g. the ANR time); the window itself is cut at the current uptime.
     */
    public String buildReport(long nowMs) {
        MetricsReport report = closeWindow(SystemClock.uptimeMillis());
        return report == null ? "{}" : jsonBuilder.toFullJson(report);
    }

    /** Clock of the probe: wall and monotonic time, thread CPU time and the event backlog. */
    public final class ProbeClock implements Clock {
        @Override
        public long wallTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long monotonicNanos() {
            return System.nanoTime();
        }

        @Override
        public long getThreadNanos() {
            return Debug.threadCpuTimeNanos();
        }

        @Override
        public int getQueueDepth() {
            TaskQueue queue = events;
            return queue == null ? 0 : queue.getSize();
        }
    }
}
