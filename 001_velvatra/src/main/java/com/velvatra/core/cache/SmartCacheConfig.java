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
 * Cache configuration for a single ad format, parsed from remote strategy JSON.
 *
 * <p>Each format's config JSON looks like:</p>
 * <pre>
 * {
 *   "sw":   1,       // 1 = enabled, anything else = disabled
 *   "min":  3,       // minimum cached ads
 *   "max":  8,       // maximum cached ads
 *   "pl_ids": [...]  // list of placement slot ids to use as handlers
 * }
 * </pre>
 */
public class SmartCacheConfig {

    public static final String TAG = "SmartCacheConfig";

    public final int min;
    public final int max;
    public final int switchState;
    public final List<String> placementIds;

    public SmartCacheConfig(int min, int max, int switchState, List<String> placementIds) {
        // Values of zero or less become 1, so min and max are never below 1; min is not checked
        // against max, e.g. min 5, max 2 is kept.
        this.min = min > 0 ? min : 1;
        this.max = max > 0 ? max : 1;
        // Any switch value but 1 is stored as 2, meaning disabled.
        this.switchState = switchState == 1 ? 1 : 2;
        // Copied and wrapped, so later changes to the caller's list do not reach this config.
        this.placementIds = placementIds != null
                ? Collections.unmodifiableList(new ArrayList<String>(placementIds))
                : Collections.<String>emptyList();
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getSwitchState() {
        return switchState;
    }

    public List<String> getPlacementIds() {
        return placementIds;
    }

    /**
     * Whether smart cache is enabled for this format.
     */
    public boolean isEnabled() {
        // After the constructor min and max are always at least 1, so only the switch and a
        // non-empty id list decide this.
        return switchState == 1
                && min > 0
                && max > 0
                && placementIds != null
                && !placementIds.isEmpty();
    }

    @Override
    public String toString() {
        return "SmartCacheConfig{"
                + "min=" + min
                + ", max=" + max
                + ", sw=" + switchState
                + ", plIds=" + placementIds.size()
                + '}';
    }

    /**
     * Parse a single format's sub-JSON object into a SmartCacheConfig.
     *
     * @param formatJson JSONObject for one format
     * @return parsed config, or null if {@code formatJson} is null
     */
    public static SmartCacheConfig fromJson(JSONObject formatJson) {
        if (formatJson == null) {
            return null;
        }

        // A missing sw gives 2, disabled; missing min or max gives 0, which the constructor turns
        // into 1.
        int sw = formatJson.optInt("sw", 2);
        int min = formatJson.optInt("min", 0);
        int max = formatJson.optInt("max", 0);

        JSONArray plIdsArr = formatJson.optJSONArray("pl_ids");
        List<String> plIds = new ArrayList<String>();
        if (plIdsArr != null) {
            for (int i = 0; i < plIdsArr.length(); i++) {
                String id = plIdsArr.optString(i);
                // Empty entries are dropped, so a list of only empty strings leaves the config
                // disabled.
                if (id != null && !id.isEmpty()) {
                    plIds.add(id);
                }
            }
        }

        return new SmartCacheConfig(min, max, sw, plIds);
    }

    /**
     * Parse all format configs from a strategy JSON object.
     *
     * @param smartCacheJson JSONObject keyed by format key
     * @return map of formatKey → SmartCacheConfig.
     *         Never null. Empty map if json is null.
     */
    public static Map<String, SmartCacheConfig> parseAll(JSONObject smartCacheJson) {
        if (smartCacheJson == null) {
            Logger.logInfo(TAG, "parseAll: json is null");
            // This empty map is immutable; the normal result below is a mutable HashMap.
            return Collections.emptyMap();
        }
        Map<String, SmartCacheConfig> result = new HashMap<String, SmartCacheConfig>();
        Iterator<String> keys = smartCacheJson.keys();
        while (keys.hasNext()) {
            String formatKey = keys.next();
            // A key whose value is not an object yields null here and is skipped.
            JSONObject formatObj = smartCacheJson.optJSONObject(formatKey);
            SmartCacheConfig config = SmartCacheConfig.fromJson(formatObj);
            if (config != null) {
                result.put(formatKey, config);
                Logger.logInfo(TAG, "parseAll: formatKey=" + formatKey
                        + ", " + config.toString()
                        + ", enabled=" + config.isEnabled()
                        + ", plIds=" + config.getPlacementIds());
            }
        }
        Logger.logInfo(TAG, "parseAll: total " + result.size() + " format configs parsed");
        return result;
    }
}
