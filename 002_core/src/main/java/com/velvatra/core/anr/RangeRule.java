/*
 * Holds one range rule parsed from JSON: a two-element range, an optional strategy under "st" and
 * an optional thread-pool config under "tpc", each left null when its key is absent.
 */
package com.velvatra.core.anr;

import com.velvatra.core.config.AnrStrategyConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class RangeRule {
    /** ANR range min/max (maps "range"). */
    public int[] range;
     /** AnrStrategyConfig configuration (maps "st"). */
    public AnrStrategyConfig status;
    /** Topic configuration (maps "tpc"). */
    public ThreadPoolConfig topicConfig; // "tpc"

    public static final String TAG = "c";

    public static RangeRule fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        RangeRule rangeRule = new RangeRule();
        JSONArray r = json.optJSONArray("range");
        // The range is set only when the array has at least two entries. Extra entries are ignored
        // and a non-numeric entry becomes 0, so [5, "x", 9] gives {5, 0}, while a one-element
        // array leaves range null. Nothing checks that min does not exceed max.
        if (r != null && r.length() >= 2) {
            int rMin = r.optInt(0, 0);
            int rMax = r.optInt(1, 0);
            rangeRule.setRange(new int[]{rMin, rMax});
        }

        JSONObject uiConfigJson = json.optJSONObject("st");
        if (uiConfigJson != null) {
            AnrStrategyConfig UiConfig = AnrStrategyConfig.fromJson(uiConfigJson);
            rangeRule.setStatus(UiConfig);
        }
        JSONObject topicConfigJson = json.optJSONObject("tpc"); // topicConfig
        if (topicConfigJson != null) {
            ThreadPoolConfig topicConfig1 = ThreadPoolConfig.fromJson(topicConfigJson);
            rangeRule.setTopicConfig(topicConfig1);
        }
        return rangeRule;
    }

    public int[] getRange() {
        return range;
    }

    public void setRange(int[] range) {
        this.range = range;
    }

    public AnrStrategyConfig getStatus() {
        return status;
    }

    public void setStatus(AnrStrategyConfig status) {
        this.status = status;
    }

    public ThreadPoolConfig getTopicConfig() {
        return topicConfig;
    }

    public void setTopicConfig(ThreadPoolConfig topicConfig) {
        this.topicConfig = topicConfig;
    }
}
