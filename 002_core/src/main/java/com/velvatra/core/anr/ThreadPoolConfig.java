package com.velvatra.core.anr;

import org.json.JSONObject;

/**
 * Holds one PoolStrategy per pool key. A field is null when its key is missing, unless
 * PoolStrategy.fromJson maps a null object to something else.
 */
public class ThreadPoolConfig {

    public static final String CONFIG_NAME = "ThreadPoolStrategyConfig";

    public static final String CORE_KEY = "core";
    public static final String MEDIATION_KEY = "mediation";
    public static final String NETWORK_KEY = "network";
    public static final String IO_KEY = "io";
    public static final String TRACKING_KEY = "tracking";
    public static final String SCHEDULER_KEY = "scheduler";

    public PoolStrategy core;
    public PoolStrategy mediation;
    public PoolStrategy network;
    public PoolStrategy io;
    public PoolStrategy scheduler;
    public PoolStrategy tracking;

    /**
     * Returns null only for a null input. optJSONObject yields null for a missing key or a
     * non-object value, and that null is passed on to PoolStrategy.fromJson.
     */
    public static ThreadPoolConfig fromJson(JSONObject jsonObject) {
        if(jsonObject == null) {
            return null;
        }
        ThreadPoolConfig config = new ThreadPoolConfig();
        config.setCore(PoolStrategy.fromJson(jsonObject.optJSONObject(CORE_KEY)));
        config.setMediation(PoolStrategy.fromJson(jsonObject.optJSONObject(MEDIATION_KEY)));
        config.setNetwork(PoolStrategy.fromJson(jsonObject.optJSONObject(NETWORK_KEY)));
        config.setIo(PoolStrategy.fromJson(jsonObject.optJSONObject(IO_KEY)));
        config.setTracking(PoolStrategy.fromJson(jsonObject.optJSONObject(TRACKING_KEY)));
        config.setScheduler(PoolStrategy.fromJson(jsonObject.optJSONObject(SCHEDULER_KEY)));

        return config;
    }

    public PoolStrategy getCore() {
        return core;
    }

    public void setCore(PoolStrategy core) {
        this.core = core;
    }

    public PoolStrategy getMediation() {
        return mediation;
    }

    public void setMediation(PoolStrategy mediation) {
        this.mediation = mediation;
    }

    public PoolStrategy getNetwork() {
        return network;
    }

    public void setNetwork(PoolStrategy network) {
        this.network = network;
    }

    public PoolStrategy getIo() {
        return io;
    }

    public void setIo(PoolStrategy io) {
        this.io = io;
    }

    public PoolStrategy getScheduler() {
        return scheduler;
    }

    public void setScheduler(PoolStrategy scheduler) {
        this.scheduler = scheduler;
    }

    public PoolStrategy getTracking() {
        return tracking;
    }

    public void setTracking(PoolStrategy tracking) {
        this.tracking = tracking;
    }

    /**
     * Writes only the non-null pools, so absent pools are left out rather than written as explicit
     * nulls.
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
