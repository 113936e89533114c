package com.velvatra.core.api;

/**
 * Called when a new strategy switches the mediation setup; both values are the strategies as JSON
 * strings.
 */
public interface MCMediationSwitchListener {

    void onMediationSwitch(String oldConfig, String newConfig);
}
