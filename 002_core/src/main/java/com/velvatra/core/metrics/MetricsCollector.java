/*
 * Adds call durations above a threshold to overall stats and to per-placement stats, all under one
 * lock. snapshot copies the current figures into a MetricsReport.Quota without clearing them.
 * reset replaces the totals.
 */
package com.velvatra.core.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MetricsCollector {
    /**
     * 延迟统计
     */
    public static final class LatencyStats {
        public long count;
        public long windowCount;
        public double total;
        public Double maximum;

        /**
         * maximum stays null until the first add, so summarize reports no maximum for empty stats.
         */
        public void add(long value) {
            count++;
            windowCount++;
            total += value;
            maximum = (maximum == null) ? (double) value : Math.max(maximum, (double) value);
        }

        public MetricsReport.Metric summarize() {
            // The average is total divided by count: durations of 100 and 300 give 200.0. With no
            // samples the average is null, which avoids dividing by zero.
            return new MetricsReport.Metric(count, windowCount, count == 0 ? null : total / count, maximum);
        }
    }

    public final Object lock = new Object();
    public final Map<String, LatencyStats> statsByKey;
    public LatencyStats overall;

    public MetricsCollector() {
        this.overall = new LatencyStats();
        this.statsByKey = new LinkedHashMap<>();
    }

    // 记录耗时
    public void record(String placementId, String sourceId, long durationMs, long minLatencyMs) {
        if (durationMs <= minLatencyMs) {
            return;
        }
        synchronized (lock) {
            overall.add(durationMs);
            if (!isBlank(placementId)) {
                LatencyStats stats = statsByKey.get(placementId);
                if (stats == null) {
                    stats = new LatencyStats();
                    statsByKey.put(placementId, stats);
                }
                stats.add(durationMs);
            }
        }
    }

    // 重置
    public void reset() {
        synchronized (lock) {
            overall = new LatencyStats();
            statsByKey.clear();
        }
    }

    // 生成报告
    public MetricsReport.Quota snapshot(long windowMs) {
        // Holding the lock makes overall and per-placement figures come from the same moment. Each
        // entry is summarized from its values at call time, and insertion order is kept.
        synchronized (lock) {
            Map<String, MetricsReport.Metric> statsCopy = new LinkedHashMap<>();
            for (Map.Entry<String, LatencyStats> entry : statsByKey.entrySet()) {
                statsCopy.put(entry.getKey(), entry.getValue().summarize());
            }
            return new MetricsReport.Quota(windowMs, overall.summarize(), statsCopy);
        }
    }

    // 工具方法：判断空字符串
    public static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }
}
