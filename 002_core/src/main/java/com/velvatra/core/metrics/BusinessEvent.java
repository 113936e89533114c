/*
 * An immutable record of one timed event with optional boxed fields. Each factory method fills the
 * subset that one kind of event needs and puts kind-specific values into an ordered extras map.
 * Each constructor copies extras into a new LinkedHashMap wrapped as unmodifiable, so later
 * changes to the caller's map do not reach the event and insertion order is kept. A null map
 * becomes an empty map. Boxed fields left out by a factory stay null, which hasValue checks for
 * value.
 */
package com.velvatra.core.metrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BusinessEvent {
    public final String name;
    public final long startTime;
    public final long endTime;
    public final String category;
    public final String source;
    public final String target;
    public final String detail;
    public final Integer code;
    public final Long value;
    public final Long total;
    public final Boolean critical;
    public final Boolean sampled;
    public final Long duration;
    public final Map<String, Object> extras;

    /**
     * This thirteen-argument form leaves sampled null. The fourteen-argument form below sets it.
     */
    public BusinessEvent(String name, long startTime, long endTime,
                         String category, String source, String target,
                         String detail, Integer code, Long value,
                         Long total, Boolean critical, Long duration,
                         Map<String, Object> extras) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.category = category;
        this.source = source;
        this.target = target;
        this.detail = detail;
        this.code = code;
        this.value = value;
        this.total = total;
        this.critical = critical;
        this.sampled = null;
        this.duration = duration;
        // The copy is shallow: the values inside extras are the same objects the caller passed.
        this.extras = extras == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(extras));
    }

    public BusinessEvent(String name, long startTime, long endTime,
                         String category, String source, String target,
                         String detail, Integer code, Long value,
                         Long total, Boolean critical, Boolean sampled,
                         Long duration, Map<String, Object> extras) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.category = category;
        this.source = source;
        this.target = target;
        this.detail = detail;
        this.code = code;
        this.value = value;
        this.total = total;
        this.critical = critical;
        this.sampled = sampled;
        this.duration = duration;
        this.extras = extras == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(extras));
    }

    /**
     * Passes fourteen arguments, so it resolves to the constructor that takes sampled. value,
     * total, critical, sampled, duration and extras are all null.
     */
    public static BusinessEvent of(String name, long startTime, long endTime,
                                   String category, String source, String target,
                                   String detail, Integer code) {
        return new BusinessEvent(name, startTime, endTime, category, source, target, detail, code,
                null, null, null, null, null, null);
    }

    /**
     * Like of, but it keeps extras. The five nulls are value, total, critical, sampled and
     * duration.
     */
    public static BusinessEvent ofWithExtras(String name, long startTime, long endTime,
                                             String category, String source, String target,
                                             String detail, Integer code, Map<String, Object> extras) {
        return new BusinessEvent(name, startTime, endTime, category, source, target, detail, code,
                null, null, null, null, null, extras);
    }

    /**
     * The primitive arguments are boxed, so every timing field is non-null and hasValue returns
     * true. category, source, target, detail, code and extras are left unset.
     */
    public static BusinessEvent ofTimings(String name, long startTime, long endTime,
                                          long value, long total, boolean critical, boolean sampled, long duration) {
        return new BusinessEvent(name, startTime, endTime, null, null, null, null, null,
                value, total, critical, sampled, duration, null);
    }

    /**
     * Names the event slow_callback and keeps its data only in extras, in the order callback_type,
     * thread, duration_ms. The duration field itself is not set, so getDuration returns null. A
     * null tag or detail is stored as a null value, because LinkedHashMap accepts null values.
     */
    public static BusinessEvent slowCallback(long startTime, long endTime,
                                             String tag, String detail, long duration) {
        final Map<String, Object> extras = new LinkedHashMap<String, Object>();
        extras.put("callback_type", tag);
        extras.put("thread", detail);
        extras.put("duration_ms", duration);
        return new BusinessEvent("slow_callback", startTime, endTime, null, null, null, null, null,
                null, null, null, null, null, extras);
    }

    /**
     * The pool entry is added only for a non-empty source. For example, a null source with backlog
     * 7 and previous 4 gives {backlog=7, previous=4}. The ints are stored as Integer.
     */
    public static BusinessEvent backlogIncrease(long startTime, long endTime,
                                                String source, int backlog, int previous) {
        final Map<String, Object> extras = new LinkedHashMap<String, Object>();
        if (source != null && source.length() != 0) {
            extras.put("pool", source);
        }
        extras.put("backlog", backlog);
        extras.put("previous", previous);
        return new BusinessEvent("backlog_increase", startTime, endTime, null, null, null, null, null,
                null, null, null, null, null, extras);
    }

    /**
     * fallback is always present. pool and target_pool appear only for a non-empty poolType and a
     * non-empty detail. Unlike slowCallback and backlogIncrease, the caller chooses the event
     * name.
     */
    public static BusinessEvent poolFallback(String name, long startTime, long endTime,
                                             String poolType, int reason, String detail) {
        final Map<String, Object> extras = new LinkedHashMap<String, Object>();
        if (poolType != null && poolType.length() != 0) {
            extras.put("pool", poolType);
        }
        extras.put("fallback", reason);
        if (detail != null && detail.length() != 0) {
            extras.put("target_pool", detail);
        }
        return new BusinessEvent(name, startTime, endTime, null, null, null, null, null,
                null, null, null, null, null, extras);
    }

    public String getName() { return name; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public String getCategory() { return category; }
    public String getSource() { return source; }
    public String getTarget() { return target; }
    public String getDetail() { return detail; }
    public Integer getCode() { return code; }
    public Long getValue() { return value; }
    public Long getTotal() { return total; }
    public Boolean isCritical() { return critical; }
    public Boolean isSampled() { return sampled; }
    public Long getDuration() { return duration; }
    public Map<String, Object> getExtras() { return extras; }
    /**
     * True for events built with a value, such as those from ofTimings.
     */
    public boolean hasValue() { return value != null; }
}
