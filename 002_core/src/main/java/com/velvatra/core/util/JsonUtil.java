package com.velvatra.core.util;

import org.json.JSONObject;

public class JsonUtil {

    /** The object's compact JSON text; "" for null. */
    public static String toJsonString(JSONObject json) {
        return json == null ? "" : json.toString();
    }
}
