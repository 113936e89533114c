/*
 * Pairs an upload timing switch with an AnrMonitorConfig, built either from defaults or from a
 * JSON object whose nested monitor block is parsed by AnrMonitorConfig.fromJson.
 */
package com.velvatra.core.anr;

import org.json.JSONObject;

public class AnrOptimizeConfig {
    public static final String TAG = "AnrOptimize";

    public static final String KEY_UPLOAD_TIMING_SW = "anr_upload_timing_sw";
    public static final String KEY_ANR_MONITOR = "anr_monitor";

    // anr_upload_timing_sw, defaults to 1
    public int uploadTimingSwitch = 1;
    public AnrMonitorConfig monitorConfig;

    public AnrOptimizeConfig() {
    }

    public static AnrOptimizeConfig createDefault() {
        AnrOptimizeConfig cfg = new AnrOptimizeConfig();
        cfg.uploadTimingSwitch = 1;
        cfg.monitorConfig = AnrMonitorConfig.createDefault();
        return cfg;
    }

    public static AnrOptimizeConfig fromJson(JSONObject obj) {
        if (obj == null) {
            // A null object gives null here, unlike createDefault, so callers get no config rather
            // than defaults.
            return null;
        }
        AnrOptimizeConfig config = new AnrOptimizeConfig();
        config.uploadTimingSwitch = obj.optInt(KEY_UPLOAD_TIMING_SW, 1);

        JSONObject monitor = obj.optJSONObject(KEY_ANR_MONITOR);
        // A missing or non-object anr_monitor value still yields a full default monitor config, so
        // monitorConfig is never null after this method.
        config.monitorConfig = monitor != null ? AnrMonitorConfig.fromJson(monitor) : AnrMonitorConfig.createDefault();
        return config;
    }

    public int getUploadTimingSwitch() {
        return uploadTimingSwitch;
    }

    public void setUploadTimingSwitch(int uploadTimingSwitch) {
        this.uploadTimingSwitch = uploadTimingSwitch;
    }

    public AnrMonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    public void setMonitorConfig(AnrMonitorConfig monitorConfig) {
        this.monitorConfig = monitorConfig;
    }
}
