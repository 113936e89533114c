package com.velvatra.core.api;

/**
 * Result of the SDK initialization.
 */
public interface MCInitListener {

    void onMediationInitFinished(MCInitResult initResult);
}
