package com.velvatra.core.api;

import java.util.Map;

/**
 * Error reported to the app for a failed load or show.
 */
public interface MCError {

    int getCode();

    String getMessage();

    /**
     * Errors of the mediated networks, keyed by their placement id; null when there are none.
     */
    Map<String, MCAdapterError> getAdapterErrorMap();
}
