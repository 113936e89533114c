/*
 * Answers OnAnrInfoProvider requests with the report that PerfMonitor builds for the given time.
 * It falls back to the text {} when no report is wanted, when none is available or when building
 * it throws.
 */
package com.velvatra.core.metrics;

import com.varbto.utils.api.OnAnrInfoProvider;

public final class AnrInfoAdapter implements OnAnrInfoProvider {
    public final EventManager monitor;

    public AnrInfoAdapter() {
        this(EventManager.getInstance());
    }

    public AnrInfoAdapter(EventManager manager) {
        this.monitor = manager;
    }

    @Override
    public String onAnrInfoRequired(long timestampMs, boolean flag) {
        try {
            final EventManager manager = monitor;
            // A false flag returns before any report is built.
            if (manager == null || !flag) {
                return "{}";
            }
            final String report = manager.core.buildReport(timestampMs);
            return report == null || report.length() == 0 ? "{}" : report;
        } catch (Throwable ignored) {
            return "{}";
        }
    }
}
