/*
 * Holds an immutable set of ANR monitor settings and builds it either from fixed defaults or from
 * a JSON object. fromJson reads each key through the opt helpers, which fall back to the default
 * on a missing or unusable value. It then clamps every numeric setting into its MIN/MAX bounds and
 * accepts only the two known level strings, so a parsed config always lies within those limits.
 * toJson writes the same keys back, and equals and hashCode cover all thirteen fields, so two
 * configs with the same values compare as equal.
 */
package com.velvatra.core.anr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnrMonitorConfig {

    /**
     * The only two values accepted for the business context and task metric levels; optLevel
     * replaces anything else, including a different letter case, with the default.
     */
    public static final String LEVEL_BASIC = "basic";
    public static final String LEVEL_FULL = "full";

    /**
     * Each default lies inside its MIN/MAX pair below, so clamping a default leaves it unchanged;
     * for example the 3000 ms probe interval sits within 2000 to 10000.
     */
    public static final boolean DEFAULT_ENABLED = true;
    public static final long DEFAULT_PROBE_INTERVAL_MS = 3000L;
    public static final long DEFAULT_PROBE_TIMEOUT_MS = 4000L;
    public static final long DEFAULT_DETAIL_INTERVAL_MS = 5000L;
    public static final String DEFAULT_BUSINESS_LEVEL = LEVEL_FULL;
    public static final String DEFAULT_TASK_LEVEL = LEVEL_FULL;
    public static final long DEFAULT_SLOW_THRESHOLD_MS = 1000L;
    public static final long DEFAULT_WINDOW_DURATION_MS = 60000L;
    public static final long DEFAULT_HISTORY_DURATION_MS = 60000L;
    public static final int DEFAULT_RING_MAX_ENTRIES = 100;
    public static final int DEFAULT_NORMAL_COLLECT_MAX_PER_MIN = 12;
    public static final int DEFAULT_ABNORMAL_COLLECT_MAX_PER_MIN = 4;
    public static final int DEFAULT_SCHEDULED_INDEX_POLL_LIMIT = 64;

    /**
     * Inclusive bounds applied by fromJson through clamp; the int bounds fit in an int, so the
     * casts after clamping are exact.
     */
    public static final long MIN_PROBE_INTERVAL_MS = 2_000L;
    public static final long MAX_PROBE_INTERVAL_MS = 10_000L;
    public static final long MIN_PROBE_TIMEOUT_MS = 2_000L;
    public static final long MAX_PROBE_TIMEOUT_MS = 4_999L;
    public static final long MIN_DETAIL_INTERVAL_MS = 5_000L;
    public static final long MAX_DETAIL_INTERVAL_MS = 30_000L;
    public static final long MIN_SLOW_THRESHOLD_MS = 20L;
    public static final long MAX_SLOW_THRESHOLD_MS = 5_000L;
    public static final long MIN_WINDOW_MS = 30_000L;
    public static final long MAX_WINDOW_MS = 300_000L;
    public static final long MIN_HISTORY_MS = 30_000L;
    public static final long MAX_HISTORY_MS = 300_000L;
    public static final int MIN_RING_ENTRIES = 64;
    public static final int MAX_RING_ENTRIES = 2048;
    public static final int MIN_PER_MIN = 1;
    public static final int MAX_PER_MIN = 12;
    public static final int MIN_POLL_LIMIT = 16;
    public static final int MAX_POLL_LIMIT = 256;

    /**
     * All fields are final and set only in the constructor, so an instance never changes after
     * creation.
     */
    public final boolean enabled;
    public final long probeIntervalMs;
    public final long probeTimeoutMs;
    public final long detailCollectMinIntervalMs;
    public final String businessContextLevel;
    public final String taskMetricLevel;
    public final long slowThresholdMs;
    public final long windowDurationMs;
    public final long historyDurationMs;
    public final int ringMaxEntries;
    public final int normalCollectMaxPerMin;
    public final int abnormalCollectMaxPerMin;
    public final int scheduledIndexPollLimit;

    /**
     * Stores every argument as given, with no range or level checks; only fromJson enforces the
     * bounds, so a config built here can hold values fromJson would never produce.
     */
    public AnrMonitorConfig(
            boolean enabled,
            long probeIntervalMs,
            long probeTimeoutMs,
            long detailCollectMinIntervalMs,
            String businessContextLevel,
            String taskMetricLevel,
            long slowThresholdMs,
            long windowDurationMs,
            long historyDurationMs,
            int ringMaxEntries,
            int normalCollectMaxPerMin,
            int abnormalCollectMaxPerMin,
            int scheduledIndexPollLimit
    ) {
        this.enabled = enabled;
        this.probeIntervalMs = probeIntervalMs;
        this.probeTimeoutMs = probeTimeoutMs;
        this.detailCollectMinIntervalMs = detailCollectMinIntervalMs;
        this.businessContextLevel = businessContextLevel;
        this.taskMetricLevel = taskMetricLevel;
        this.slowThresholdMs = slowThresholdMs;
        this.windowDurationMs = windowDurationMs;
        this.historyDurationMs = historyDurationMs;
        this.ringMaxEntries = ringMaxEntries;
        this.normalCollectMaxPerMin = normalCollectMaxPerMin;
        this.abnormalCollectMaxPerMin = abnormalCollectMaxPerMin;
        this.scheduledIndexPollLimit = scheduledIndexPollLimit;
    }

    /**
     * Builds the config from the DEFAULT constants alone; fromJson also returns this for a null
     * object.
     */
    public static AnrMonitorConfig createDefault() {
        return new AnrMonitorConfig(
                DEFAULT_ENABLED,
                DEFAULT_PROBE_INTERVAL_MS,
                DEFAULT_PROBE_TIMEOUT_MS,
                DEFAULT_DETAIL_INTERVAL_MS,
                DEFAULT_BUSINESS_LEVEL,
                DEFAULT_TASK_LEVEL,
                DEFAULT_SLOW_THRESHOLD_MS,
                DEFAULT_WINDOW_DURATION_MS,
                DEFAULT_HISTORY_DURATION_MS,
                DEFAULT_RING_MAX_ENTRIES,
                DEFAULT_NORMAL_COLLECT_MAX_PER_MIN,
                DEFAULT_ABNORMAL_COLLECT_MAX_PER_MIN,
                DEFAULT_SCHEDULED_INDEX_POLL_LIMIT
        );
    }

    public static AnrMonitorConfig fromJson(JSONObject obj) {
        if (obj == null) {
            return createDefault();
        }
        // Each numeric key is read as a long, falling back to its default, then clamped; for
        // example probe_interval_ms 500 becomes 2000, 20000 becomes 10000, and a missing key gives
        // 3000.
        return new AnrMonitorConfig(
                optBoolean(obj, "enabled", DEFAULT_ENABLED),
                clamp(optLong(obj, "probe_interval_ms", DEFAULT_PROBE_INTERVAL_MS), MIN_PROBE_INTERVAL_MS, MAX_PROBE_INTERVAL_MS),
                clamp(optLong(obj, "probe_timeout_ms", DEFAULT_PROBE_TIMEOUT_MS), MIN_PROBE_TIMEOUT_MS, MAX_PROBE_TIMEOUT_MS),
                clamp(optLong(obj, "detail_collect_min_interval_ms", DEFAULT_DETAIL_INTERVAL_MS), MIN_DETAIL_INTERVAL_MS, MAX_DETAIL_INTERVAL_MS),
                optLevel(obj, "business_context_level", DEFAULT_BUSINESS_LEVEL),
                optLevel(obj, "task_metric_level", DEFAULT_TASK_LEVEL),
                clamp(optLong(obj, "slow_threshold_ms", DEFAULT_SLOW_THRESHOLD_MS), MIN_SLOW_THRESHOLD_MS, MAX_SLOW_THRESHOLD_MS),
                clamp(optLong(obj, "window_duration_ms", DEFAULT_WINDOW_DURATION_MS), MIN_WINDOW_MS, MAX_WINDOW_MS),
                clamp(optLong(obj, "history_duration_ms", DEFAULT_HISTORY_DURATION_MS), MIN_HISTORY_MS, MAX_HISTORY_MS),
                (int) clamp(optLong(obj, "ring_max_entries", DEFAULT_RING_MAX_ENTRIES), MIN_RING_ENTRIES, MAX_RING_ENTRIES),
                (int) clamp(optLong(obj, "normal_collect_max_per_min", DEFAULT_NORMAL_COLLECT_MAX_PER_MIN), MIN_PER_MIN, MAX_PER_MIN),
                (int) clamp(optLong(obj, "abnormal_collect_max_per_min", DEFAULT_ABNORMAL_COLLECT_MAX_PER_MIN), MIN_PER_MIN, MAX_PER_MIN),
                (int) clamp(optLong(obj, "scheduled_index_poll_limit", DEFAULT_SCHEDULED_INDEX_POLL_LIMIT), MIN_POLL_LIMIT, MAX_POLL_LIMIT)
        );
    }

    /**
     * Accepts only a real Boolean value; a string such as "true" or a number yields the fallback.
     */
    public static boolean optBoolean(JSONObject obj, String key, boolean fallback) {
        Object v = obj.opt(key);
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    /**
     * Numbers go through toLongOr; strings must parse as a whole decimal long, so "3000" gives
     * 3000 while "3.5" or "abc" gives the fallback, as does a missing key or any other type.
     */
    public static long optLong(JSONObject obj, String key, long fallback) {
        Object v = obj.opt(key);
        if (v instanceof Number) {
            return toLongOr((Number) v, fallback);
        }
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Integral boxed types convert directly. BigDecimal, BigInteger, Float and Double are first
     * checked against the long range and give the fallback when outside it; any other Number
     * subclass also gives the fallback.
     */
    public static long toLongOr(Number value, long fallback) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            return value.longValue();
        }
        try {
            if (value instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal) value;
                if (bd.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                    return fallback;
                }
                if (bd.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0) {
                    return fallback;
                }
                return bd.longValue();
            }
            if (value instanceof BigInteger) {
                BigInteger bi = (BigInteger) value;
                if (bi.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
                    return fallback;
                }
                if (bi.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) {
                    return fallback;
                }
                return bi.longValue();
            }
            // NaN and infinities have no long value, so they fall back; a finite value is
            // converted through BigDecimal with its fraction dropped, so 2500.7 becomes 2500,
            // while 1e20 exceeds Long.MAX_VALUE and falls back.
            if (value instanceof Float || value instanceof Double) {
                double d = value.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return fallback;
                }
                BigDecimal bd = BigDecimal.valueOf(d);
                if (bd.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                    return fallback;
                }
                if (bd.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0) {
                    return fallback;
                }
                return bd.longValue();
            }
        } catch (ArithmeticException ignored) {
            return fallback;
        }
        return fallback;
    }

    /**
     * optString supplies the fallback for a missing key; the result is kept only if it equals
     * "basic" or "full" exactly, so "FULL" or "none" gives the fallback.
     */
    public static String optLevel(JSONObject obj, String key, String fallback) {
        String value = obj.optString(key, fallback);
        if (LEVEL_BASIC.equals(value) || LEVEL_FULL.equals(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * Limits value to the inclusive range min to max, assuming min is not above max; for example
     * clamp(70, 64, 2048) returns 70 and clamp(5000, 64, 2048) returns 2048.
     */
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Writes the same keys fromJson reads, so for a config from createDefault or fromJson, passing
     * the result back to fromJson gives an equal config. A JSONException from put is swallowed,
     * keeping the keys already written.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("enabled", enabled);
            obj.put("probe_interval_ms", probeIntervalMs);
            obj.put("probe_timeout_ms", probeTimeoutMs);
            obj.put("detail_collect_min_interval_ms", detailCollectMinIntervalMs);
            obj.put("business_context_level", businessContextLevel);
            obj.put("task_metric_level", taskMetricLevel);
            obj.put("slow_threshold_ms", slowThresholdMs);
            obj.put("window_duration_ms", windowDurationMs);
            obj.put("history_duration_ms", historyDurationMs);
            obj.put("ring_max_entries", ringMaxEntries);
            obj.put("normal_collect_max_per_min", normalCollectMaxPerMin);
            obj.put("abnormal_collect_max_per_min", abnormalCollectMaxPerMin);
            obj.put("scheduled_index_poll_limit", scheduledIndexPollLimit);
        } catch (JSONException ignored) {
        }
        return obj;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getProbeIntervalMs() {
        return probeIntervalMs;
    }

    public long getProbeTimeoutMs() {
        return probeTimeoutMs;
    }

    public long getDetailCollectMinIntervalMs() {
        return detailCollectMinIntervalMs;
    }

    public String getBusinessContextLevel() {
        return businessContextLevel;
    }

    public String getTaskMetricLevel() {
        return taskMetricLevel;
    }

    public long getSlowThresholdMs() {
        return slowThresholdMs;
    }

    public long getWindowDurationMs() {
        return windowDurationMs;
    }

    public long getHistoryDurationMs() {
        return historyDurationMs;
    }

    public int getRingMaxEntries() {
        return ringMaxEntries;
    }

    public int getNormalCollectMaxPerMin() {
        return normalCollectMaxPerMin;
    }

    public int getAbnormalCollectMaxPerMin() {
        return abnormalCollectMaxPerMin;
    }

    public int getScheduledIndexPollLimit() {
        return scheduledIndexPollLimit;
    }

    /**
     * Compares every field, the two level strings by value, matching the fields hashed in
     * hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnrMonitorConfig)) {
            return false;
        }
        AnrMonitorConfig that = (AnrMonitorConfig) other;
        return enabled == that.enabled
                && probeIntervalMs == that.probeIntervalMs
                && probeTimeoutMs == that.probeTimeoutMs
                && detailCollectMinIntervalMs == that.detailCollectMinIntervalMs
                && businessContextLevel.equals(that.businessContextLevel)
                && taskMetricLevel.equals(that.taskMetricLevel)
                && slowThresholdMs == that.slowThresholdMs
                && windowDurationMs == that.windowDurationMs
                && historyDurationMs == that.historyDurationMs
                && ringMaxEntries == that.ringMaxEntries
                && normalCollectMaxPerMin == that.normalCollectMaxPerMin
                && abnormalCollectMaxPerMin == that.abnormalCollectMaxPerMin
                && scheduledIndexPollLimit == that.scheduledIndexPollLimit;
    }

    /**
     * Hashes the same thirteen fields that equals compares, so equal configs give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                enabled,
                probeIntervalMs,
                probeTimeoutMs,
                detailCollectMinIntervalMs,
                businessContextLevel,
                taskMetricLevel,
                slowThresholdMs,
                windowDurationMs,
                historyDurationMs,
                ringMaxEntries,
                normalCollectMaxPerMin,
                abnormalCollectMaxPerMin,
                scheduledIndexPollLimit
        );
    }
}
