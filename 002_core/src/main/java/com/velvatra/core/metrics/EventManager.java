/*
 * A facade over one PerfMonitor: most methods forward to a single PerfMonitor call, and the two
 * start methods fix the event's origin and event name. A RuntimeSwitch is set from the default
 * AnrMonitorConfig at construction, and again by initialize or start. initialize starts the
 * monitor only when that switch is on, while start starts it regardless. getInstance lazily
 * creates one shared instance through the no-argument constructor, and that instance does not
 * start monitoring until initialize or start is called.
 */
package com.velvatra.core.metrics;

import android.content.Context;

import com.velvatra.core.anr.AnrMonitorConfig;

public final class EventManager {
    public volatile boolean initialized;
    public final RuntimeSwitch switches = new RuntimeSwitch();
    public final PerfMonitor core;
    /** Callers reach runWithTracking through tracker and recordMainThreadEvent through eventRecorder. */
    public final EventManager tracker = this;
    public final EventManager eventRecorder = this;
    /**
     * volatile is required for the double-checked locking in getInstance, so no thread can see a
     * partly built instance.
     */
    public static volatile EventManager instance;

    public EventManager() {
        this.core = new PerfMonitor();
        switches.applyConfig(AnrMonitorConfig.createDefault());
    }

    // 单例模式（双重检查锁定）
    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    /**
     * Lets a caller supply its own PerfMonitor and rejects null. The no-argument constructor
     * creates a new PerfMonitor instead.
     */
    public EventManager(PerfMonitor core) {
        if (core == null) {
            throw new IllegalArgumentException("core is required");
        }
        this.core = core;
        switches.applyConfig(AnrMonitorConfig.createDefault());
    }

    // 初始化（只执行一次）
    public synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        // Set before the work below, so a later call returns early even if core.start throws.
        initialized = true;
        // A fresh default config is applied here. It replaces whatever the constructor or an
        // earlier start applied.
        final AnrMonitorConfig config = AnrMonitorConfig.createDefault();
        switches.applyConfig(config);
        if (switches.enabled) {
            core.start(context, config);
        }
    }

    public void logEvent(String eventName, String message) {
        core.recordLifecycle(eventName, message);
    }

    /**
     * The returned Ticket is the value that endTrackedEvent takes.
     */
    public Ticket startPlacementLoad(String tag, String sub, String placementId) {
        return core.startRequest(Ticket.Origin.PLACEMENT_LOAD, "placement_load_start", tag, sub, placementId, null);
    }

    public Ticket startSourceRequest(String tag, String sub, String source, Integer opportunity) {
        return core.startRequest(Ticket.Origin.SOURCE_REQUEST, "source_request_start", tag, sub, source, opportunity);
    }

    public Ticket startEvent(String tag, String sub, String source, String details) {
        return core.startBidding(tag, sub, source, details);
    }

    public void endTrackedEvent(Ticket load, String details) {
        core.endTrackedEvent(load, details);
    }

    /**
     * The fourth PerfMonitor argument is always null here, and code is passed as the fifth.
     */
    public void logError(String tag, String sub, String source, String code, Integer opportunity) {
        core.recordFullEvent(tag, sub, source, null, code, opportunity);
    }

    public void recordMetric(String scope, String tier, int success, String error) {
        core.recordMetric(scope, tier, success, error);
    }

    public void recordCount(String type, int level, int count, String source, String label) {
        core.recordStrategy(type, level, count, source, label);
    }

    public void runWithTracking(String label, Runnable task) {
        core.measureRun(label, task);
    }

    /**
     * Behaves exactly like runWithTracking, since both end in measureRun.
     */
    public void recordMainThreadEvent(String label, Runnable task) {
        runWithTracking(label, task);
    }

    // 手动启动
    public void start(Context context, AnrMonitorConfig config) {
        // Unlike initialize, this applies the caller's config and starts core even when the switch
        // ends up off. It neither checks nor sets initialized.
        switches.applyConfig(config);
        core.start(context, config);
    }

    // 注册对象
    public void register(Object o) {
        core.attachTarget(o);
    }

    // 注销对象
    public void unregister(Object o) {
        core.detachTarget(o);
    }

    public void unregisterSilently(Object obj) {
        core.detachTargetSilently(obj);
    }


    /**
     * Changes only the StateNotifier's enabled flag, not the RuntimeSwitch.
     */
    public void setEnabled(boolean state) {
        core.stateNotifier.setEnabled(state);
    }

    // 获取统计信息
    public String describeStats(long nowMs) {
        return core.buildReport(nowMs);
    }

    // 获取核心
    public PerfMonitor getCore() {
        return core;
    }
}
