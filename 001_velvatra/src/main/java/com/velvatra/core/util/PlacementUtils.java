/*
 * Returns "placement_id" from the JSON, or "slot_id" when that is missing or empty; a null object
 * yields an empty string.
 */
package com.velvatra.core.util;

import android.text.TextUtils;

import org.json.JSONObject;

public class PlacementUtils {
    public static String getPlacementId(JSONObject json) {
        if (json == null) {
            return "";
        }

        String placementId = json.optString("placement_id");

        if (TextUtils.isEmpty(placementId)) {
            placementId = json.optString("slot_id");
        }
        return placementId;
    }
}
