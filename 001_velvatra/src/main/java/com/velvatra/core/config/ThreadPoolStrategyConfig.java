/*
 * Holds optional settings for six named thread pools (core, mediation, network, io, tracking and
 * scheduler) and converts them to and from JSON under matching keys. fromJson fills each slot from
 * the nested object with the same key, and toJson writes only the slots that are set, so an unset
 * slot is left out rather than written as null. AnrDynamicManager.applyStrategy hands an instance
 * to ThreadManager only when at least one slot is non-null.
 */
package com.velvatra.core.config;

import org.json.JSONObject;

public class ThreadPoolStrategyConfig {

    public static final String CONFIG_NAME = "ThreadPoolStrategyConfig";

    /**
     * fromJson and toJson share these keys, so renaming one changes both the format that is read
     * and the format that is written.
     */
    public static final String KEY_CORE = "core";
    public static final String KEY_MEDIATION = "mediation";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_IO = "io";
    public static final String KEY_TRACKING = "tracking";
    public static final String KEY_SCHEDULER = "scheduler";

    /**
     * Any slot may be null, and consumers check each one before using it.
     */
    public PoolConfig coreConfig;

    public PoolConfig mediationConfig;

    public PoolConfig networkConfig;

    public PoolConfig ioConfig;

    public PoolConfig trackingConfig;

    public PoolConfig schedulerConfig;

    /**
     * A null input yields null. optJSONObject returns null for a key that is missing or not an
     * object, and that null is passed on to PoolConfig.fromJson for the slot.
     */
    public static ThreadPoolStrategyConfig fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        ThreadPoolStrategyConfig config = new ThreadPoolStrategyConfig();
        config.coreConfig = PoolConfig.fromJson(jsonObject.optJSONObject(KEY_CORE));
        config.mediationConfig = PoolConfig.fromJson(jsonObject.optJSONObject(KEY_MEDIATION));
        config.networkConfig = PoolConfig.fromJson(jsonObject.optJSONObject(KEY_NETWORK));
        config.ioConfig = PoolConfig.fromJson(jsonObject.optJSONObject(KEY_IO));
        config.trackingConfig = PoolConfig.fromJson(jsonObject.optJSONObject(KEY_TRACKING));
        config.schedulerConfig = PoolConfig.fromJson(jsonObject.optJSONObject(KEY_SCHEDULER));
        return config;
    }

    public PoolConfig getCoreConfig() {
        return coreConfig;
    }

    public void setCoreConfig(PoolConfig coreConfig) {
        this.coreConfig = coreConfig;
    }

    public PoolConfig getMediationConfig() {
        return mediationConfig;
    }

    public void setMediationConfig(PoolConfig mediationConfig) {
        this.mediationConfig = mediationConfig;
    }

    public PoolConfig getNetworkConfig() {
        return networkConfig;
    }

    public void setNetworkConfig(PoolConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    public PoolConfig getIoConfig() {
        return ioConfig;
    }

    public void setIoConfig(PoolConfig ioConfig) {
        this.ioConfig = ioConfig;
    }

    public PoolConfig getTrackingConfig() {
        return trackingConfig;
    }

    public void setTrackingConfig(PoolConfig trackingConfig) {
        this.trackingConfig = trackingConfig;
    }

    public PoolConfig getSchedulerConfig() {
        return schedulerConfig;
    }

    public void setSchedulerConfig(PoolConfig schedulerConfig) {
        this.schedulerConfig = schedulerConfig;
    }

    /**
     * Returns null instead of throwing if building any nested object fails, and an instance with
     * no slots set produces an empty object.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if (coreConfig != null) {
                json.put(KEY_CORE, coreConfig.toJson());
            }
            if (mediationConfig != null) {
                json.put(KEY_MEDIATION, mediationConfig.toJson());
            }
            if (networkConfig != null) {
                json.put(KEY_NETWORK, networkConfig.toJson());
            }
            if (ioConfig != null) {
                json.put(KEY_IO, ioConfig.toJson());
            }
            if (trackingConfig != null) {
                json.put(KEY_TRACKING, trackingConfig.toJson());
            }
            if (schedulerConfig != null) {
                json.put(KEY_SCHEDULER, schedulerConfig.toJson());
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }
}
