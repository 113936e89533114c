package com.velvatra.core.mediation;

/**
 * SDK 自己的回调接口，让调用方与 lib 解耦；由 {@link MediationUtilsFacade} 转接到 lib。
 */
public interface AnrListener {
    /**
     * Receives the timestamp exactly as the lib reports it; anything thrown here is swallowed by
     * the facade.
     */
    void onAnrDetected(long anrTimestamp);
}
