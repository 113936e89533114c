package com.velvatra.core.api;

/**
 * Reports the end of an adapter's SDK initialization.
 */
public interface MCAdapterInitListener {

    void onCompletion(InitializationStatus status, String message);
}
