/*
 * Collects statistics for one reporting window behind a single lock and turns each finished window
 * into a MetricsReport. The record, load, snapshot and rotate methods of RequestTracker each take
 * lock before touching the current RequestStats. rotateReport swaps in a fresh RequestStats that
 * carries over the three open-request counts, then builds the report from the old object after
 * releasing the lock. RequestStats holds window-wide counters, auction price, bid and fill
 * aggregates, and one KeyStats per BidDetail key; buildKeyList merges those with scheduler pool
 * totals into MetricsSummary rows. startLoad and finishLoad pair up through a Ticket.
 */
package com.velvatra.core.metrics;

import com.velvatra.core.anr.AnrMonitorConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 请求级统计追踪器
 */
public final class RequestTracker {
    /**
     * Within this class, every read or write of stats and sequence happens inside
     * synchronized(lock).
     */
    public final Object lock = new Object();
    public final String key;
    public final AnrMonitorConfig source;
    public final long sessionId;
    /**
     * Counts rotations and names each new window. With key "home", the first rotation names the
     * new window "home-1".
     */
    public long sequence;
    /**
     * Replaced by rotateReport at each rotation, so readers must hold lock to see a consistent
     * object.
     */
    public RequestStats stats;

    public RequestTracker(String key, String statsId, long startTime, long windowEnd,
            AnrMonitorConfig source, long sessionId) {
        this.key = key;
        this.source = source;
        this.sessionId = sessionId;
        // The first window starts with zero open requests; later windows come from the
        // six-argument constructor.
        stats = new RequestStats(statsId, startTime, windowEnd);
    }

    public void recordAttempt(BusinessEvent event) {
        if (event == null) return;
        synchronized (lock) {
            stats.attempts++;
        }
    }

    public void recordEvent(BusinessEvent event) {
        // Events without a value are ignored entirely. Sampled events count as fills; all other
        // events count as plain events.
        if (event == null || !event.hasValue()) return;
        synchronized (lock) {
            // Boolean.TRUE.equals treats a null sampled flag as false, so such events take the
            // plain-event path.
            if (Boolean.TRUE.equals(event.sampled)) {
                Long id = event.value;
                // Set.add returns false for an id already seen in this window, so a repeated
                // fillId is counted once in uniqueFills. A fill with a null id is dropped entirely.
                if (id != null) {
                    stats.totalFills++;
                    if (stats.seenIds.add(id)) {
                        stats.uniqueFills++;
                    }
                }
                return;
            }
            // lastTimestamp keeps the largest event.duration seen; a null duration counts the
            // event but leaves lastTimestamp alone. Durations 40, 25 and 90 leave 90.
            stats.events++;
            Long time = event.duration;
            if (time != null && (stats.lastTimestamp == null || time > stats.lastTimestamp)) {
                stats.lastTimestamp = time;
            }
        }
    }

    public void recordAuction(AuctionResult result) {
        if (result == null) return;
        synchronized (lock) {
            stats.absorb(result);
        }
    }

    /**
     * A null type returns Ticket.SPENT without touching any counter. Otherwise the open count
     * for the type rises before the token is handed out.
     */
    public Ticket startLoad(Ticket.Origin type) {
        if (type == null) return Ticket.SPENT;
        synchronized (lock) {
            stats.openRequest(type);
        }
        // The counter has already been raised, so this ticket must reach finishLoad for the open
        // count to fall again.
        return new Ticket(type, false);
    }

    public boolean finishLoad(Ticket token) {
        // A null token, or one whose tryClaim returns false, leaves the counters alone and returns
        // false; the decrement happens only after a successful claim.
        if (token == null || !token.tryClaim()) return false;
        synchronized (lock) {
            stats.closeRequest(token.origin);
        }
        return true;
    }

    public StatsSnapshot snapshot() {
        synchronized (lock) {
            // Copies the counters while holding the lock, so the seven values in the snapshot
            // belong to the same moment.
            return stats.snapshot();
        }
    }

    public MetricsReport rotateReport(long endAt, long nextEnd, long nextStart,
            TaskScheduler2.PoolReport totals,
            TaskScheduler2.PoolReport interval) {
        RequestStats finished;
        // Only the swap needs the lock. Once it is released, new records go to the fresh stats,
        // and finished can be turned into a report without blocking recorders.
        synchronized (lock) {
            finished = stats;
            sequence++;
            // The new window runs from endAt to nextEnd. Open placement, source and bidding counts
            // carry over, so a load started before rotation can still be closed afterwards without
            // hitting the zero floor in closeRequest.
            stats = new RequestStats(key + "-" + sequence, endAt, nextEnd,
                    finished.placementLoads,
                    finished.sourceRequests,
                    finished.biddingOpen);
        }
        return finished.toReport(key, source, sessionId,
                endAt, nextEnd, nextStart,
                totals, interval);
    }

    public static boolean isBlank(String value) {
        // Only null or zero length counts as blank; a string of spaces is not blank.
        return value == null || value.length() == 0;
    }

    public static boolean isEmptyString(String value) {
        return isBlank(value);
    }

    /**
     * Point-in-time copy of the attempt count and the open-request counts. The max values cover
     * the window so far, including any counts carried in at rotation.
     */
    public static final class StatsSnapshot {
        public final long attempts;
        public final int placementLoads;
        public final int sourceRequests;
        public final int biddingOpen;
        public final int maxPlacementLoads;
        public final int maxSourceRequests;
        public final int maxBiddingOpen;

        public StatsSnapshot(RequestStats stats) {
            attempts = stats.attempts;
            placementLoads = stats.placementLoads;
            sourceRequests = stats.sourceRequests;
            biddingOpen = stats.biddingOpen;
            maxPlacementLoads = stats.maxPlacementLoads;
            maxSourceRequests = stats.maxSourceRequests;
            maxBiddingOpen = stats.maxBiddingOpen;
        }

        public long attemptCount() {
            return attempts;
        }

        public int placementLoadCount() {
            return placementLoads;
        }

        public int sourceRequestCount() {
            return sourceRequests;
        }

        public int biddingOpenCount() {
            return biddingOpen;
        }

        public int maxPlacementCount() {
            return maxPlacementLoads;
        }

        public int maxSourceCount() {
            return maxSourceRequests;
        }

        public int maxBiddingCount() {
            return maxBiddingOpen;
        }
    }

    /**
     * Per-key state for one window. update folds in each BidDetail, applyValues overwrites the
     * counter block with pool totals just before summarising, and toSummary produces the
     * MetricsSummary.
     */
    public static final class KeyStats {
        public int loadCount;
        public int failCount;
        public int openCount;
        public int closeCount;
        public int sourceCount;
        /**
         * Stays -1 only until the first update, which always copies detail.state.
         */
        public int lastState = -1;
        public long retryCount;
        public long timeoutCount;
        public long dropCount;
        public long skipCount;
        public long evictionCount;
        public long bytesUsed;
        public long firstSeen;
        public long lastSeen;
        public long firstPrice;
        public long lastPrice;
        public long maxPrice;
        public long minPrice;
        public long loadTime;
        public long maxLoadTime;
        public long elapsed;
        public long lastLoadTime;
        public boolean loadActive;
        public long peakLoadTime;
        public long loadTotal;
        public long loadSamples;
        public long lastDuration;
        public boolean hasDuration;
        public long maxDuration;
        public String lastTag = "";
        public String maxTag = "";
        /**
         * initialized and baseCount hold the loadTime of the key's first detail, which is the
         * baseline for loadSpan in toSummary.
         */
        public boolean initialized;
        public long baseCount;
        public long lastCount;
        /**
         * lastCount and lastTime remember the previous update's loadTime and clock value; stallMs
         * and maxStallMs are built from them.
         */
        public long lastTime;
        public long stallMs;
        public long maxStallMs;
        /**
         * Once applyValues has run, update stops overwriting the six fields from firstSeen to
         * minPrice with detail values.
         */
        public boolean applied;

        /**
         * absorb calls this once per BidDetail, passing the auction's timestamp as now.
         */
        public void update(BidDetail detail, long now) {
            loadCount = detail.loadCount;
            failCount = detail.failCount;
            openCount = detail.openCount;
            closeCount = detail.closeCount;
            sourceCount = detail.sourceCount;
            lastState = detail.state;
            if (!applied) {
                firstSeen = detail.firstSeen;
                lastSeen = detail.lastSeen;
                firstPrice = detail.firstPrice;
                lastPrice = detail.lastPrice;
                maxPrice = detail.maxPrice;
                minPrice = detail.minPrice;
            }
            loadTime = detail.loadTime;
            // maxLoadTime keeps the highest of its old value, the detail's loadTime and the
            // detail's maxLoadTime. An old value of 50 with a detail of 30 and 70 gives 70.
            long measured = Math.max(detail.loadTime, detail.maxLoadTime);
            maxLoadTime = Math.max(maxLoadTime, measured);
            elapsed = detail.elapsed;

            if (detail.loadState > 0) {
                loadActive = true;
                lastLoadTime = detail.loadDuration;
                peakLoadTime = Math.max(peakLoadTime, lastLoadTime);
                loadTotal = addCapped(loadTotal, lastLoadTime);
                loadSamples++;
            } else {
                loadActive = false;
                lastLoadTime = 0L;
            }

            String tag = detail.tag == null ? "" : detail.tag;
            long duration = detail.duration;
            // A detail with duration <= 0 and an empty tag clears the last values but keeps
            // maxDuration and maxTag. Because the test is >=, a later equal duration replaces
            // maxTag. Since maxDuration starts at 0, a first detail with duration 0 and tag "x"
            // sets maxTag to "x".
            if (duration > 0 || tag.length() > 0) {
                hasDuration = true;
                lastDuration = duration;
                lastTag = tag;
                if (duration >= maxDuration) {
                    maxDuration = duration;
                    maxTag = tag;
                }
            } else {
                hasDuration = false;
                lastDuration = 0L;
                lastTag = "";
            }

            // The first call only records the baseline. After that, each call where loadTime grows
            // past the previous one adds the time since the previous call to stallMs, and a call
            // without growth resets stallMs to 0. Example: now 1000 with loadTime 5 initialises;
            // now 1300 with 8 gives 300; now 1500 with 9 gives 500 and maxStallMs 500; now 1600
            // with 9 resets to 0.
            if (!initialized) {
                baseCount = detail.loadTime;
                initialized = true;
            } else if (detail.loadTime > lastCount) {
                stallMs = addCapped(stallMs, Math.max(0L, now - lastTime));
                maxStallMs = Math.max(maxStallMs, stallMs);
            } else {
                stallMs = 0L;
            }
            // Updated on every call, including the first, so the next call measures from here.
            lastCount = detail.loadTime;
            lastTime = now;
        }

        /**
         * Each total is clamped at zero before it is stored, and applied is set first so that
         * later updates keep these values.
         */
        public void applyValues(TaskScheduler2.Totals values) {
            applied = true;
            firstSeen = Math.max(0L, values.completed);
            lastSeen = Math.max(0L, values.submitted);
            firstPrice = Math.max(0L, values.started);
            lastPrice = Math.max(0L, values.rejected);
            maxPrice = Math.max(0L, values.cancelled);
            minPrice = Math.max(0L, values.cancelledWhileRunning);
            loadTime = Math.max(0L, values.running);
            maxLoadTime = Math.max(0L, values.peakRunning);
            elapsed = Math.max(0L, values.waiting);
            retryCount = Math.max(0L, values.maxWait);
            timeoutCount = Math.max(0L, values.totalWait);
            dropCount = Math.max(0L, values.waitCount);
            skipCount = Math.max(0L, values.maxRun);
            evictionCount = Math.max(0L, values.totalRun);
            bytesUsed = Math.max(0L, values.runCount);
        }

        public MetricsSummary toSummary(String key, TaskScheduler2.Totals current) {
            long firstEvent = firstSeen;
            long lastEvent = lastSeen;
            long firstPrintTime = firstPrice;
            long lastPrintTime = lastPrice;
            long maxPrintTimeValue = maxPrice;
            long minPrintTimeValue = minPrice;
            // current is this key's interval group. When it is null, the six interval slots repeat
            // the window's own firstSeen through minPrice values.
            long logicalVersion = current == null ? firstEvent : current.completed;
            long physicalVersion = current == null ? lastEvent : current.submitted;
            long sampledRange = current == null ? firstPrintTime : current.started;
            long startIndex = current == null ? lastPrintTime : current.rejected;
            long endIndex = current == null ? maxPrintTimeValue : current.cancelled;
            long minPrintTime = current == null ? minPrintTimeValue : current.cancelledWhileRunning;
            return new MetricsSummary(
                    key,
                    firstEvent,
                    lastEvent,
                    firstPrintTime,
                    lastPrintTime,
                    maxPrintTimeValue,
                    minPrintTimeValue,
                    logicalVersion,
                    physicalVersion,
                    sampledRange,
                    startIndex,
                    endIndex,
                    minPrintTime,
                    loadTime,
                    maxLoadTime,
                    elapsed,
                    loadCount,
                    failCount,
                    openCount,
                    closeCount,
                    sourceCount,
                    lastState,
                    retryCount,
                    timeoutCount,
                    dropCount,
                    skipCount,
                    evictionCount,
                    bytesUsed,
                    lastLoadTime,
                    loadActive,
                    peakLoadTime,
                    loadTotal,
                    loadSamples,
                    lastDuration,
                    hasDuration,
                    maxDuration,
                    lastTag,
                    maxTag,
                    initialized ? loadTime - baseCount : 0L,
                    maxStallMs);
        }

        /**
         * Adds add, treating a negative add as 0, and saturates at Long.MAX_VALUE.
         * addCapped(Long.MAX_VALUE - 5, 10) returns Long.MAX_VALUE, and addCapped(7, -3) returns
         * 7. Both callers start from 0 and only grow through this method, so base is never
         * negative.
         */
        public static long addCapped(long base, long add) {
            long value = Math.max(0L, add);
            if (Long.MAX_VALUE - base < value) {
                return Long.MAX_VALUE;
            }
            return base + value;
        }
    }

    /**
     * Mutable statistics for one window. Callers in RequestTracker touch it only while holding the
     * tracker's lock.
     */
    public static final class RequestStats {
        public final String key;
        public final long startTime;
        public final long windowEnd;
        public long attempts;
        public long events;
        public long uniqueFills;
        public long totalFills;
        /**
         * Null until the first non-sampled event with a duration arrives.
         */
        public Long lastTimestamp;
        /**
         * Holds every distinct fill id seen in this window; it is dropped with the window at
         * rotation, so uniqueFills is per window.
         */
        public final Set<Long> seenIds = new HashSet<>();
        public int placementLoads;
        public int sourceRequests;
        public int biddingOpen;
        public int maxPlacementLoads;
        public int maxSourceRequests;
        public int maxBiddingOpen;
        public long priceSamples;
        public double priceSum;
        /**
         * priceSum is weighted by sample weight, and priceWeight is the matching denominator, so
         * priceSum / priceWeight is a weighted mean.
         */
        public long priceWeight;
        public Double maxPrice;
        public Double lastPrice;
        public long bidSamples;
        public double bidSum;
        public Long maxBid;
        public Long maxBidLimit;
        public double percentSum;
        public Double maxPercent;
        public Long lastBid;
        public Long lastBidLimit;
        public long fillSamples;
        public Long lastFillPrice;
        public Long lastFillCost;
        public double fillCostSum;
        public Long minFillCost;
        public Long lastFillTime;
        /**
         * State for trackWindow: whether any fill sample has arrived yet, whether the current run
         * is ok, where that run started, the last ok timestamp, the number of runs and the closed
         * run time.
         */
        public boolean windowOpen;
        public boolean windowFlag;
        public long windowStart;
        public long windowLast;
        public long windowCount;
        public long windowTotal;
        /**
         * LinkedHashMap keeps keys in first-seen order, so the probes list follows the order in
         * which keys first appeared.
         */
        public final LinkedHashMap<String, KeyStats> keyStats = new LinkedHashMap<>();

        public RequestStats(String key, long startTime, long windowEnd) {
            this(key, startTime, windowEnd, 0, 0, 0);
        }

        /**
         * Each max value starts at its carried-over open count, so the new window's maximum is
         * never below what was already open.
         */
        public RequestStats(String key, long startTime, long windowEnd, int placement,
                int source, int bidding) {
            this.key = key;
            this.startTime = startTime;
            this.windowEnd = windowEnd;
            this.placementLoads = placement;
            this.sourceRequests = source;
            this.biddingOpen = bidding;
            this.maxPlacementLoads = placement;
            this.maxSourceRequests = source;
            this.maxBiddingOpen = bidding;
        }

        /**
         * A type other than the three listed origins changes nothing.
         */
        public final void openRequest(Ticket.Origin type) {
            if (type == Ticket.Origin.PLACEMENT_LOAD) {
                placementLoads++;
                maxPlacementLoads = Math.max(maxPlacementLoads, placementLoads);
            } else if (type == Ticket.Origin.SOURCE_REQUEST) {
                sourceRequests++;
                maxSourceRequests = Math.max(maxSourceRequests, sourceRequests);
            } else if (type == Ticket.Origin.BIDDING) {
                biddingOpen++;
                maxBiddingOpen = Math.max(maxBiddingOpen, biddingOpen);
            }
        }

        public final void closeRequest(Ticket.Origin type) {
            // Each count stops at zero, so a close without a matching open in this window is
            // ignored.
            if (type == Ticket.Origin.PLACEMENT_LOAD && placementLoads > 0) {
                placementLoads--;
            } else if (type == Ticket.Origin.SOURCE_REQUEST && sourceRequests > 0) {
                sourceRequests--;
            } else if (type == Ticket.Origin.BIDDING && biddingOpen > 0) {
                biddingOpen--;
            }
        }

        /**
         * Price, bid and fill aggregates are updated before the per-key details, and every detail
         * uses the auction's timestamp as its clock.
         */
        public final void absorb(AuctionResult result) {
            addPrice(result.usage);
            addBid(result.span);
            addFill(result.status, result.timestamp);
            List<BidDetail> details = result.samples;
            if (details != null && !details.isEmpty()) {
                for (BidDetail detail : details) {
                    // Details with a null or empty key are skipped rather than stored under an
                    // empty key.
                    if (detail == null || isBlank(detail.key)) continue;
                    KeyStats stats = statsFor(detail.key);
                    stats.update(detail, result.timestamp);
                }
            }
        }

        /**
         * Creates the KeyStats on the first lookup for a key and returns the same instance
         * afterwards.
         */
        public final KeyStats statsFor(String key) {
            KeyStats stats = keyStats.get(key);
            if (stats != null) return stats;
            KeyStats next = new KeyStats();
            keyStats.put(key, next);
            return next;
        }

        public final void addPrice(AuctionResult.Usage sample) {
            if (sample == null
                    || sample.load == null || !isFinite(sample.load)
                    || sample.bytes == null || sample.handles == null) {
                return;
            }
            // weight is handles minus bytes, and samples with a weight of 0 or less are ignored.
            // Loads of 2.0 with weight 3 and 4.0 with weight 1 give priceSum 10 and priceWeight 4,
            // so the mean is 2.5.
            long weight = sample.handles - sample.bytes;
            if (weight <= 0) return;
            priceSamples++;
            priceSum += sample.load * weight;
            priceWeight += weight;
            maxPrice = maxPrice == null ? sample.load : Math.max(maxPrice, sample.load);
            lastPrice = sample.load;
        }

        public final void addBid(AuctionResult.Span sample) {
            // A null or negative start drops the whole sample. Samples without a positive limit
            // still count toward the bid average and maxBid, but not toward the percent fields or
            // lastBid.
            if (sample == null || sample.start == null || sample.start < 0) {
                return;
            }
            long bid = sample.start;
            Long limit = sample.end;
            bidSamples++;
            bidSum += bid;
            maxBid = maxBid == null ? bid : Math.max(maxBid, bid);
            if (limit != null && limit > 0) {
                maxBidLimit = maxBidLimit == null ? limit : Math.max(maxBidLimit, limit);
                // Bid as a percentage of its limit: a bid of 30 against a limit of 120 gives 25.0.
                double percent = bid * 100.0 / limit;
                percentSum += percent;
                maxPercent = maxPercent == null ? percent : Math.max(maxPercent, percent);
                lastBid = sample.start;
                lastBidLimit = sample.end;
            }
        }

        public final void addFill(AuctionResult.Status sample, long timestamp) {
            // A fill is counted only when all four fields are present and code, attempts and
            // latency are non-negative. Only counted fills feed trackWindow.
            if (sample == null
                    || sample.code == null
                    || sample.attempts == null
                    || sample.latency == null
                    || sample.ok == null
                    || sample.code < 0
                    || sample.attempts < 0
                    || sample.latency < 0) {
                return;
            }
            fillSamples++;
            lastFillPrice = sample.code;
            lastFillCost = sample.attempts;
            fillCostSum += sample.attempts;
            minFillCost = minFillCost == null ? sample.attempts : Math.min(minFillCost, sample.attempts);
            lastFillTime = sample.latency;
            trackWindow(sample.ok, timestamp);
        }

        /**
         * Tracks runs of consecutive ok fills. The first sample only opens tracking; if it is ok,
         * it also starts a run without raising windowCount. Example: ok at 100, ok at 150, fail at
         * 200 adds 100 to windowTotal; a later ok at 300 raises windowCount to 1 and starts a new
         * run at 300.
         */
        public final void trackWindow(boolean flag, long timestamp) {
            if (!windowOpen) {
                windowOpen = true;
                windowFlag = flag;
                if (flag) {
                    windowStart = timestamp;
                    windowLast = timestamp;
                }
                return;
            }
            if (flag) {
                if (!windowFlag) {
                    windowFlag = true;
                    windowStart = timestamp;
                    windowCount++;
                }
                windowLast = timestamp;
            } else if (windowFlag) {
                // A closed run is measured up to the failing sample's timestamp, not up to
                // windowLast.
                windowTotal += Math.max(0L, timestamp - windowStart);
                windowFlag = false;
            }
        }

        public final StatsSnapshot snapshot() {
            return new StatsSnapshot(this);
        }

        /**
         * Produces the report for this finished window. Everything after setStats is set on the
         * ConfigBuilder that setStats returns, with modified raised before each assignment.
         */
        public final MetricsReport toReport(String label,
                AnrMonitorConfig source, long sessionId, long endAt, long nextEnd,
                long nextStart, TaskScheduler2.PoolReport totals,
                TaskScheduler2.PoolReport interval) {
            MetricsReport.ConfigBuilder builder = MetricsReport.builder();
            builder.modified = true;
            builder.label = label;
            MetricsReport.ConfigBuilder report = builder.setStats(key, startTime, endAt, windowEnd, nextEnd, nextStart);
            report.modified = true;
            report.source = source;
            MetricsReport.Window session = new MetricsReport.Window(events, attempts, null, null);
            report.modified = true;
            report.window = session;
            MetricsReport.Interval counts = new MetricsReport.Interval(uniqueFills, totalFills, lastTimestamp);
            report.modified = true;
            report.interval = counts;
            // buildKeyList calls applyValues on the KeyStats, so building the report also changes
            // those per-key objects.
            List<MetricsSummary> probes = buildKeyList(totals, interval);
            report.modified = true;
            report.probes = MetricsReport.copyOf(probes);
            MetricsReport.SubsystemSettings summary = buildSummary();
            report.modified = true;
            report.subsystems = summary;
            MetricsReport.Quota window = MetricsReport.Quota.ofLimit(sessionId);
            report.modified = true;
            report.quota = window;
            MetricsReport.Timing timing = new MetricsReport.Timing(0L);
            report.modified = true;
            report.timing = timing;
            return new MetricsReport(report);
        }

        /**
         * Matches each key by name against the total and interval pool groups. A missing group, or
         * a null report, leaves that side null; only a found total is applied. With no keys, this
         * returns the shared empty list.
         */
        public final List<MetricsSummary> buildKeyList(
                TaskScheduler2.PoolReport total,
                TaskScheduler2.PoolReport inter) {
            if (keyStats.isEmpty()) {
                return Collections.emptyList();
            }
            List<MetricsSummary> summaries = new ArrayList<>(keyStats.size());
            for (Map.Entry<String, KeyStats> entry : keyStats.entrySet()) {
                KeyStats ks = entry.getValue();
                TaskScheduler2.Totals totalValue = total == null
                        ? null
                        : total.groups.get(entry.getKey());
                TaskScheduler2.Totals intervalValue = inter == null
                        ? null
                        : inter.groups.get(entry.getKey());
                if (totalValue != null) {
                    ks.applyValues(totalValue);
                }
                MetricsSummary summary = ks.toSummary(entry.getKey(), intervalValue);
                summaries.add(summary);
            }
            return summaries;
        }

        public final MetricsReport.SubsystemSettings buildSummary() {
            // Each section is empty when it has no samples, which also keeps every average from
            // dividing by zero.
            MetricsReport.Moments priceInfo = priceSamples == 0
                    ? MetricsReport.Moments.empty()
                    : new MetricsReport.Moments(priceSamples,
                    priceSum / priceWeight, maxPrice, lastPrice);
            // The bid average is truncated to long: a bidSum of 101 over 2 samples gives 50. The
            // last percent is null until a sample with a positive limit has arrived.
            MetricsReport.Statistics bidInfo = bidSamples == 0
                    ? MetricsReport.Statistics.empty()
                    : new MetricsReport.Statistics(bidSamples,
                    (long) (bidSum / bidSamples), maxBid, maxBidLimit,
                    percentSum / bidSamples, maxPercent,
                    lastBid == null || lastBidLimit == null
                            || lastBidLimit <= 0
                            ? null
                            : lastBid * 100.0 / lastBidLimit);
            MetricsReport.Counters fillInfo;
            if (fillSamples == 0) {
                fillInfo = MetricsReport.Counters.empty();
            } else {
                // an open window counts up to its last timestamp
                long fillWindow = windowTotal;
                if (windowFlag) {
                    fillWindow += Math.max(0L, windowLast - windowStart);
                }
                fillInfo = new MetricsReport.Counters(fillSamples,
                        lastFillPrice, lastFillCost,
                        Long.valueOf((long) (fillCostSum / fillSamples)), minFillCost,
                        lastFillTime, windowCount,
                        Long.valueOf(fillWindow));
            }
            return new MetricsReport.SubsystemSettings(priceInfo, bidInfo, fillInfo);
        }

        /**
         * Boxed Double arguments are unboxed on the way in, so callers must check them for null
         * first, as addPrice does.
         */
        public static boolean isFinite(double value) {
            return !Double.isNaN(value) && !Double.isInfinite(value);
        }
    }
}
