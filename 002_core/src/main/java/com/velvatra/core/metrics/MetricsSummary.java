/*
 * Immutable per-key result row. RequestTracker.KeyStats.toSummary creates one for each key in a
 * window, and RequestStats.buildKeyList collects these rows into the report's probes list. Every
 * field is public final and set once in the constructor, and each getter returns its field
 * unchanged. Only the three String fields are normalised, so readers can use key, lastTag and
 * maxTag without a null check.
 */
package com.velvatra.core.metrics;

/**
 * 单个 Key 的统计结果
 */
public final class MetricsSummary {
    /**
     * Never null: a null key passed to the constructor is stored as the empty string.
     */
    public final String key;
    /**
     * KeyStats.toSummary fills the constructor by position, so attempts through totalFills receive
     * KeyStats.firstSeen, lastSeen, firstPrice, lastPrice, maxPrice and minPrice in that order.
     * After applyValues, those six hold the pool totals completed, submitted, started, rejected,
     * cancelled and cancelledWhileRunning, each clamped at zero.
     */
    public final long attempts;
    public final long startTime;
    public final long windowEnd;
    public final long eventCount;
    public final long uniqueFills;
    public final long totalFills;
    /**
     * lastTimestamp through maxSourceRequests receive the interval group's completed, submitted,
     * started, rejected, cancelled and cancelledWhileRunning, in order. When there is no interval
     * group for the key, they repeat the six values above.
     */
    public final long lastTimestamp;
    public final long placementLoads;
    public final long sourceRequests;
    public final long biddingOpen;
    public final long maxPlacementLoads;
    public final long maxSourceRequests;
    /**
     * maxBiddingOpen, priceSamples and priceSum receive KeyStats.loadTime, maxLoadTime and
     * elapsed, in that order.
     */
    public final long maxBiddingOpen;
    public final long priceSamples;
    public final long priceSum;
    /**
     * loadCount through lastState are copied from the most recent BidDetail seen for the key, not
     * summed.
     */
    public final int loadCount;
    public final int failCount;
    public final int openCount;
    public final int closeCount;
    public final int sourceCount;
    public final int lastState;
    /**
     * retryCount through bytesUsed hold maxWait, totalWait, waitCount, maxRun, totalRun and
     * runCount from the pool totals when applyValues ran, and zero otherwise.
     */
    public final long retryCount;
    public final long timeoutCount;
    public final long dropCount;
    public final long skipCount;
    public final long evictionCount;
    public final long bytesUsed;
    /**
     * When the latest detail had loadState <= 0, lastLoadTime is 0 and loadActive is false.
     */
    public final long lastLoadTime;
    public final boolean loadActive;
    public final long peakLoadTime;
    /**
     * loadTotal saturates at Long.MAX_VALUE through KeyStats.addCapped instead of wrapping.
     */
    public final long loadTotal;
    public final long loadSamples;
    public final long lastDuration;
    /**
     * hasDuration is false when the latest detail had duration <= 0 and an empty tag; lastDuration
     * is then 0 and lastTag is empty. maxTag is the tag that came with maxDuration.
     */
    public final boolean hasDuration;
    public final long maxDuration;
    public final String lastTag;
    public final String maxTag;
    /**
     * loadSpan is KeyStats.loadTime at summary time minus the loadTime of the key's first detail,
     * or 0 if no detail was ever applied.
     */
    public final long loadSpan;
    public final long maxStallMs;

    /**
     * Arguments bind purely by position, and most are long, so a swapped pair still compiles; any
     * caller must keep this exact order.
     */
    public MetricsSummary(String key,
            long attempts, long startTime, long windowEnd,
            long eventCount, long uniqueFills, long totalFills, long lastTimestamp,
            long placementLoads, long sourceRequests, long biddingOpen,
            long maxPlacementLoads, long maxSourceRequests, long maxBiddingOpen,
            long priceSamples, long priceSum,
            int loadCount, int failCount, int openCount, int closeCount,
            int sourceCount, int lastState,
            long retryCount, long timeoutCount, long dropCount, long skipCount,
            long evictionCount, long bytesUsed,
            long lastLoadTime, boolean loadActive, long peakLoadTime,
            long loadTotal, long loadSamples, long lastDuration, boolean hasDuration,
            long maxDuration, String lastTag, String maxTag, long loadSpan, long maxStallMs) {
        this.key = key == null ? "" : key;
        this.attempts = attempts;
        this.startTime = startTime;
        this.windowEnd = windowEnd;
        this.eventCount = eventCount;
        this.uniqueFills = uniqueFills;
        this.totalFills = totalFills;
        this.lastTimestamp = lastTimestamp;
        this.placementLoads = placementLoads;
        this.sourceRequests = sourceRequests;
        this.biddingOpen = biddingOpen;
        this.maxPlacementLoads = maxPlacementLoads;
        this.maxSourceRequests = maxSourceRequests;
        this.maxBiddingOpen = maxBiddingOpen;
        this.priceSamples = priceSamples;
        this.priceSum = priceSum;
        this.loadCount = loadCount;
        this.failCount = failCount;
        this.openCount = openCount;
        this.closeCount = closeCount;
        this.sourceCount = sourceCount;
        this.lastState = lastState;
        this.retryCount = retryCount;
        this.timeoutCount = timeoutCount;
        this.dropCount = dropCount;
        this.skipCount = skipCount;
        this.evictionCount = evictionCount;
        this.bytesUsed = bytesUsed;
        this.lastLoadTime = lastLoadTime;
        this.loadActive = loadActive;
        this.peakLoadTime = peakLoadTime;
        this.loadTotal = loadTotal;
        this.loadSamples = loadSamples;
        this.lastDuration = lastDuration;
        this.hasDuration = hasDuration;
        this.maxDuration = maxDuration;
        // Null tags become the empty string, just like key.
        this.lastTag = lastTag == null ? "" : lastTag;
        this.maxTag = maxTag == null ? "" : maxTag;
        this.loadSpan = loadSpan;
        this.maxStallMs = maxStallMs;
    }

    public String getKey() {
        return key;
    }

    public long getAttempts() {
        return attempts;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    public long getEventCount() {
        return eventCount;
    }

    public long getUniqueFills() {
        return uniqueFills;
    }

    public long getTotalFills() {
        return totalFills;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public long getPlacementLoads() {
        return placementLoads;
    }

    public long getSourceRequests() {
        return sourceRequests;
    }

    public long getBiddingOpen() {
        return biddingOpen;
    }

    public long getMaxPlacementLoads() {
        return maxPlacementLoads;
    }

    public long getMaxSourceRequests() {
        return maxSourceRequests;
    }

    public long getMaxBiddingOpen() {
        return maxBiddingOpen;
    }

    public long getPriceSamples() {
        return priceSamples;
    }

    public long getPriceSum() {
        return priceSum;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getOpenCount() {
        return openCount;
    }

    public int getCloseCount() {
        return closeCount;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public int getLastState() {
        return lastState;
    }

    public long getRetryCount() {
        return retryCount;
    }

    public long getTimeoutCount() {
        return timeoutCount;
    }

    public long getDropCount() {
        return dropCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public long getEvictionCount() {
        return evictionCount;
    }

    public long getBytesUsed() {
        return bytesUsed;
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    public boolean isLoadActive() {
        return loadActive;
    }

    public long getPeakLoadTime() {
        return peakLoadTime;
    }

    public long getLoadTotal() {
        return loadTotal;
    }

    public long getLoadSamples() {
        return loadSamples;
    }

    public long getLastDuration() {
        return lastDuration;
    }

    public boolean hasDuration() {
        return hasDuration;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public String getLastTag() {
        return lastTag;
    }

    public String getMaxTag() {
        return maxTag;
    }

    public long getLoadSpan() {
        return loadSpan;
    }

    public long getMaxStallMs() {
        return maxStallMs;
    }
}
