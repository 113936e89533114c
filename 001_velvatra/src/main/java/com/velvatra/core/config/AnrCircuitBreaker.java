/*
 * Holds the ANR circuit breaker settings, a period in days and a maximum count, read from JSON or
 * taken as the defaults 7 and 2.
 */
package com.velvatra.core.config;

import org.json.JSONObject;

/**
 * ANR熔断配置
 */
public class AnrCircuitBreaker {

    public static final String NAME = "AnrDynaCircuitBreaker";

    // period_days
    public int periodDays = 7;

    // max_count
    public int maxCount = 2;

    public static AnrCircuitBreaker fromJson(JSONObject json) {
        // A null object gives null, not defaults; defaults() is the way to get those.
        if (json == null) return null;

        AnrCircuitBreaker b = new AnrCircuitBreaker();
        // Missing or non-numeric keys fall back to the same 7 and 2 that defaults() uses.
        b.periodDays = json.optInt("period_days", 7);
        b.maxCount = json.optInt("max_count", 2);
        return b;
    }

    public static AnrCircuitBreaker defaults() {
        AnrCircuitBreaker b = new AnrCircuitBreaker();
        b.periodDays = 7;
        b.maxCount = 2;
        return b;
    }

    public int getPeriodDays() { return periodDays; }
    public void setPeriodDays(int periodDays) { this.periodDays = periodDays; }
    public int getMaxCount() { return maxCount; }
    public void setMaxCount(int maxCount) { this.maxCount = maxCount; }
}
