/*
 * Parses one ANR range entry into three optional parts: the range pair, the st strategy block and
 * the tpc thread pool block. Each part stays null when its key is missing or holds the wrong JSON
 * type. Callers such as AnrDynaResolver therefore have to check getStrategy for null.
 */
package com.velvatra.core.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ANR区间配置
 *
 * 格式: {"range":[min,max],"st":{...},"tpc":{...}}
 */
public class AnrRangeConfig {

    public static final String NAME = "c";

    // =========================================================================
    // range: [min, max]
    // =========================================================================
    public int[] range;

    // =========================================================================
    // st: 策略配置
    // =========================================================================
    public AnrStrategyConfig strategy;

    // =========================================================================
    // tpc: 线程池配置
    // =========================================================================
    public ThreadPoolStrategyConfig tpcConfig;

    // =========================================================================
    // fromJson
    // =========================================================================
    public static AnrRangeConfig fromJson(JSONObject json) {
        if (json == null) return null;

        AnrRangeConfig c = new AnrRangeConfig();

        // Parse range array
        JSONArray rangeArray = json.optJSONArray("range");
        // Needs at least two elements and ignores the rest, so [100, 500, 900] gives {100, 500}.
        // Non-numeric entries become 0, and min is not checked against max.
        if (rangeArray != null && rangeArray.length() >= 2) {
            int min = rangeArray.optInt(0, 0);
            int max = rangeArray.optInt(1, 0);
            c.range = new int[]{min, max};
        }

        // Parse strategy config
        JSONObject stJson = json.optJSONObject("st");
        if (stJson != null) {
            // A st value that is not an object, such as a string or an array, is skipped by
            // optJSONObject and leaves strategy null.
            c.strategy = AnrStrategyConfig.fromJson(stJson);
        }

        // Parse thread pool config
        JSONObject tpcJson = json.optJSONObject("tpc");
        if (tpcJson != null) {
            // Same handling for tpc: a non-object value leaves tpcConfig null.
            c.tpcConfig = ThreadPoolStrategyConfig.fromJson(tpcJson);
        }

        return c;
    }

    // =========================================================================
    // Getters and Setters
    // =========================================================================
    public int[] getRange() { return range; }
    /**
     * Stores the array as given, with no length or order check.
     */
    public void setRange(int[] range) { this.range = range; }

    public AnrStrategyConfig getStrategy() { return strategy; }
    public void setStrategy(AnrStrategyConfig strategy) { this.strategy = strategy; }

    public ThreadPoolStrategyConfig getTpcConfig() { return tpcConfig; }
    public void setTpcConfig(ThreadPoolStrategyConfig tpcConfig) { this.tpcConfig = tpcConfig; }
}
