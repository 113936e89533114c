/*
 * Supplies wall, monotonic and thread time readings and a queue depth, so TaskProbe can run
 * against any time source.
 */
package com.velvatra.core.metrics;

public interface Clock {
    long wallTimeMillis();

    long monotonicNanos();

    long getThreadNanos();

    int getQueueDepth();
}
