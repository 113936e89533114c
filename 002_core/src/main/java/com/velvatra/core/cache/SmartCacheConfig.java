/*
 * Holds one ad format's smart-cache settings: a min count, a max count, an on/off mode and an
 * ordered list of placement ids, taken from the per-format JSON shown below. parseAll walks a
 * top-level object whose keys are format keys and hands each nested object to fromJson. fromJson
 * fills in defaults and calls the constructor, which clamps the values. An instance is therefore
 * enabled only when mode is 1 and at least one id survives parsing.
 */
package com.velvatra.core.cache;

import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能缓存配置（每种广告格式独立）
 *
 * JSON 格式:
 * {
 *   "sw": 1,
 *   "min": 1,
 *   "max": 1,
 *   "pl_ids": ["id1", "id2", "id3", "id4"]
 * }
 */
public class SmartCacheConfig {

    public static final String LOG_TAG = "SmartCacheConfig";

    /**
     * Both counts are at least 1 after construction; zero or negative input, including the 0 that
     * fromJson uses for a missing key, becomes 1.
     */
    public final int minCount;
    public final int maxCount;
    /**
     * Only 1 is stored as-is. Any other value, such as 0, 3 or the fromJson default of 2, is
     * stored as 2, which isEnabled treats as off.
     */
    public final int mode;
    /**
     * This is a read-only copy that is never null, so later changes to the caller's list do not
     * reach the config.
     */
    public final List<String> plIds;

    public SmartCacheConfig(int minCount, int maxCount, int mode, List<String> plIds) {
        this.minCount = minCount > 0 ? minCount : 1;
        this.maxCount = maxCount > 0 ? maxCount : 1;
        this.mode = (mode == 1) ? 1 : 2;
        this.plIds = (plIds != null) ? Collections.unmodifiableList(new ArrayList<>(plIds)) : Collections.<String>emptyList();
    }

    public int getMinCount() { return minCount; }

    public int getMaxCount() { return maxCount; }

    public int getMode() { return mode; }

    public List<String> getPlIds() { return plIds; }

    /** 是否启用智能缓存（mode=1 且 min/max 有效、plIds 非空） */
    public boolean isEnabled() {
        // Because the constructor forces both counts to at least 1 and plIds to non-null, in
        // practice this reduces to mode == 1 with at least one id.
        return mode == 1 && minCount > 0 && maxCount > 0 && plIds != null && !plIds.isEmpty();
    }

    /**
     * Parse SmartCacheConfig from JSON (single format)
     */
    public static SmartCacheConfig fromJson(JSONObject json) {
        if (json == null) return null;

        int sw = json.optInt("sw", 2);
        int min = json.optInt("min", 0);
        int max = json.optInt("max", 0);
        JSONArray plIdsArray = json.optJSONArray("pl_ids");

        // Empty id strings are dropped and order is kept, so ["a", "", "b"] yields the two ids a
        // and b.
        List<String> plIds = new ArrayList<>();
        if (plIdsArray != null) {
            for (int i = 0; i < plIdsArray.length(); i++) {
                String plId = plIdsArray.optString(i);
                if (plId != null && !plId.isEmpty()) {
                    plIds.add(plId);
                }
            }
        }

        return new SmartCacheConfig(min, max, sw, plIds);
    }

    /**
     * Parse all format configs from JSON.
     * Returns a map: formatKey -> SmartCacheConfig
     */
    public static Map<String, SmartCacheConfig> parseAll(JSONObject json) {
        if (json == null) {
            Logger.debug(LOG_TAG, "parseAll: json is null");
            // This is an immutable empty map, unlike the mutable HashMap returned on the normal
            // path.
            return Collections.emptyMap();
        }

        Map<String, SmartCacheConfig> result = new HashMap<>();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String formatKey = keys.next();
            // A key whose value is not a JSON object gives null here; fromJson then returns null
            // and the key is left out of the result.
            JSONObject formatJson = json.optJSONObject(formatKey);
            SmartCacheConfig config = fromJson(formatJson);
            if (config != null) {
                result.put(formatKey, config);
                Logger.debug(LOG_TAG, "parseAll: formatKey=" + formatKey
                        + ", " + config.toString()
                        + ", enabled=" + config.isEnabled()
                        + ", plIds=" + config.getPlIds());
            }
        }

        Logger.debug(LOG_TAG, "parseAll: total " + result.size() + " format configs parsed");
        return result;
    }

    @Override
    public String toString() {
        return "SmartCacheConfig{"
                + "min=" + minCount
                + ", max=" + maxCount
                + ", sw=" + mode
                + ", plIds=" + plIds.size()
                + '}';
    }
}
