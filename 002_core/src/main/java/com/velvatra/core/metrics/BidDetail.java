package com.velvatra.core.metrics;

/**
 * One pool's state at a moment: the executor figures, the group's counters from TaskScheduler2
 * and its active/pending snapshot. Built by TaskScheduler2.poolStats, carried in
 * AuctionResult.samples and merged per key by RequestTracker.KeyStats.update.
 */
public final class BidDetail {

    /** Pool (group) name, e.g. "core" or "network". */
    public final String key;

    /** Executor core size. */
    public final int loadCount;

    /** Executor maximum size (the core size for a scheduled pool). */
    public final int failCount;

    /** Threads running a task. */
    public final int openCount;

    /** Threads in the pool. */
    public final int closeCount;

    /** Tasks waiting in the executor queue. */
    public final int sourceCount;

    /** Queue capacity for bounded pools, -1 otherwise. */
    public final int state;

    /** Tasks completed. */
    public final long firstSeen;

    /** Tasks submitted. */
    public final long lastSeen;

    /** Tasks started. */
    public final long firstPrice;

    /** Tasks rejected. */
    public final long lastPrice;

    /** Tasks cancelled. */
    public final long maxPrice;

    /** Tasks moved away while running. */
    public final long minPrice;

    /** Tasks due but not started (executable backlog). */
    public final long loadTime;

    /** Peak of the executable backlog. */
    public final long maxLoadTime;

    /** Delayed tasks that came due before they started. */
    public final long elapsed;

    /** Age of the oldest due task that has not started. */
    public final long loadDuration;

    /** Number of due tasks that have not started. */
    public final int loadState;

    /** Age of the longest running task. */
    public final long duration;

    /** Name of the longest running task. */
    public final String tag;

    public BidDetail(String key,
                     int loadCount, int failCount, int openCount, int closeCount,
                     int sourceCount, int state,
                     long firstSeen, long lastSeen, long firstPrice, long lastPrice,
                     long maxPrice, long minPrice,
                     long loadTime, long maxLoadTime, long elapsed,
                     long loadDuration, int loadState,
                     long duration, String tag) {
        this.key = key;
        this.loadCount = loadCount;
        this.failCount = failCount;
        this.openCount = openCount;
        this.closeCount = closeCount;
        this.sourceCount = sourceCount;
        this.state = state;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.firstPrice = firstPrice;
        this.lastPrice = lastPrice;
        this.maxPrice = maxPrice;
        this.minPrice = minPrice;
        this.loadTime = loadTime;
        this.maxLoadTime = maxLoadTime;
        this.elapsed = elapsed;
        this.loadDuration = loadDuration;
        this.loadState = loadState;
        this.duration = duration;
        this.tag = tag;
    }
}
