package com.velvatra.core.api;

/**
 * Outcome of an adapter's SDK initialization.
 */
public enum InitializationStatus {
    INITIALIZED_SUCCESS,
    INITIALIZED_FAILURE
}
