/*
 * fromJson reads the five KEY_ entries into public fields and toJson writes all five back, so a
 * round trip turns every missing key into an explicit 0. The getters only return the fields.
 */
package com.velvatra.core.config;

import org.json.JSONObject;

/**
 * Settings for one thread pool, one entry of the "tpc" object. A missing key reads as 0, which
 * the thread managers take as "keep the default".
 */
public class PoolConfig {

    public static final String KEY_CORE_SIZE = "core_size";
    public static final String KEY_MAX_SIZE = "max_size";
    public static final String KEY_QUEUE_SIZE = "queue_size";
    public static final String KEY_KEEP_ALIVE_SEC = "keep_alive_sec";
    public static final String KEY_PRIORITY = "priority";

    public int coreThreads;
    public int maxThreads;
    public int queueCapacity;
    public long keepAliveSeconds;
    public int priority;

    /** A null object yields null. */
    public static PoolConfig fromJson(JSONObject jsonObject) {
        // Returning null rather than an all-zero config lets a caller tell an absent entry from
        // one whose keys are all missing.
        if (jsonObject == null) return null;
        PoolConfig config = new PoolConfig();
        // optInt gives 0 for a missing or non-numeric value, truncates decimals and parses numeric
        // strings, so "core_size": "4" reads 4 and 2.7 reads 2.
        config.coreThreads = jsonObject.optInt(KEY_CORE_SIZE);
        config.maxThreads = jsonObject.optInt(KEY_MAX_SIZE);
        config.queueCapacity = jsonObject.optInt(KEY_QUEUE_SIZE);
        // Read with optLong, so values beyond the int range are kept.
        config.keepAliveSeconds = jsonObject.optLong(KEY_KEEP_ALIVE_SEC);
        config.priority = jsonObject.optInt(KEY_PRIORITY);
        return config;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_CORE_SIZE, coreThreads);
            json.put(KEY_MAX_SIZE, maxThreads);
            json.put(KEY_QUEUE_SIZE, queueCapacity);
            json.put(KEY_KEEP_ALIVE_SEC, keepAliveSeconds);
            json.put(KEY_PRIORITY, priority);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    public int getCoreThreads() {
        return coreThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public int getPriority() {
        return priority;
    }
}
