/*
 * Converts between a JSON object holding up to six named pool sections and a holder with one
 * PoolConfig per section. fromJson reads each section with optJSONObject and hands it to
 * PoolConfig.fromJson. toJson writes back only the non-null sections, each through that
 * PoolConfig's own toJson. The public fields and the getters and setters reach the same values, so
 * a caller can build or edit an instance either way before serializing it.
 */
package com.velvatra.core.anr;

import com.velvatra.core.config.PoolConfig;

import org.json.JSONObject;

/**
 * Holds one PoolConfig per pool key. A field is null when its key is missing, unless
 * PoolConfig.fromJson maps a null object to something else.
 */
public class ThreadPoolConfig {

    public static final String CONFIG_NAME = "ThreadPoolStrategyConfig";

    /**
     * Section keys shared by fromJson and toJson, so a section written by toJson is read back
     * under the same name.
     */
    public static final String CORE_KEY = "core";
    public static final String MEDIATION_KEY = "mediation";
    public static final String NETWORK_KEY = "network";
    public static final String IO_KEY = "io";
    public static final String TRACKING_KEY = "tracking";
    public static final String SCHEDULER_KEY = "scheduler";

    public PoolConfig core;
    public PoolConfig mediation;
    public PoolConfig network;
    public PoolConfig io;
    public PoolConfig scheduler;
    public PoolConfig tracking;

    /**
     * Returns null only for a null input. optJSONObject yields null for a missing key or a
     * non-object value, and that null is passed on to PoolConfig.fromJson.
     */
    public static ThreadPoolConfig fromJson(JSONObject jsonObject) {
        if(jsonObject == null) {
            return null;
        }
        // Every section field is assigned here, possibly to whatever PoolConfig.fromJson returns
        // for null, even when the input object is empty.
        ThreadPoolConfig config = new ThreadPoolConfig();
        // Each section is parsed on its own, so a missing or non-object section does not affect
        // the other five.
        config.setCore(PoolConfig.fromJson(jsonObject.optJSONObject(CORE_KEY)));
        config.setMediation(PoolConfig.fromJson(jsonObject.optJSONObject(MEDIATION_KEY)));
        config.setNetwork(PoolConfig.fromJson(jsonObject.optJSONObject(NETWORK_KEY)));
        config.setIo(PoolConfig.fromJson(jsonObject.optJSONObject(IO_KEY)));
        config.setTracking(PoolConfig.fromJson(jsonObject.optJSONObject(TRACKING_KEY)));
        config.setScheduler(PoolConfig.fromJson(jsonObject.optJSONObject(SCHEDULER_KEY)));

        return config;
    }

    public PoolConfig getCore() {
        return core;
    }

    public void setCore(PoolConfig core) {
        this.core = core;
    }

    public PoolConfig getMediation() {
        return mediation;
    }

    public void setMediation(PoolConfig mediation) {
        this.mediation = mediation;
    }

    public PoolConfig getNetwork() {
        return network;
    }

    public void setNetwork(PoolConfig network) {
        this.network = network;
    }

    public PoolConfig getIo() {
        return io;
    }

    public void setIo(PoolConfig io) {
        this.io = io;
    }

    public PoolConfig getScheduler() {
        return scheduler;
    }

    public void setScheduler(PoolConfig scheduler) {
        this.scheduler = scheduler;
    }

    public PoolConfig getTracking() {
        return tracking;
    }

    public void setTracking(PoolConfig tracking) {
        this.tracking = tracking;
    }

    /**
     * Returns a new object on each call. A null field leaves its key out instead of writing a JSON
     * null, so optJSONObject on that key gives null again when the result is read back.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if(core != null) {
                json.put(CORE_KEY, core.toJson());
            }
            if(mediation != null) {
                json.put(MEDIATION_KEY, mediation.toJson());
            }
            if(network != null) {
                json.put(NETWORK_KEY, network.toJson());
            }
            if(io != null) {
                json.put(IO_KEY, io.toJson());
            }
            if(tracking != null) {
                json.put(TRACKING_KEY, tracking.toJson());
            }
            if(scheduler != null) {
                json.put(SCHEDULER_KEY, scheduler.toJson());
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }
}
