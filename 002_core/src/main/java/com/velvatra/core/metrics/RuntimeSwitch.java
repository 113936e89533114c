/*
 * One volatile flag, on by default and set from AnrMonitorConfig.enabled. A null config turns it
 * off. isEnabled and isActive both return the flag.
 */
package com.velvatra.core.metrics;

import com.velvatra.core.anr.AnrMonitorConfig;

public final class RuntimeSwitch {
    public volatile boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return enabled;
    }

    public boolean isForcedOff() {
        return false;
    }

    public void applyConfig(AnrMonitorConfig sample) {
        enabled = sample != null && sample.enabled;
    }
}
