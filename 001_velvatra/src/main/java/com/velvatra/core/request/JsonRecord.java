/*
 * Stamps each record with its creation time in milliseconds, derives the id from the MD5 of that
 * time, and parses content into JSON only on demand.
 */
package com.velvatra.core.request;

import com.velvatra.core.util.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record whose content is parsed as a JSON object.
 */
public class JsonRecord extends RequestRecord {
    public int priority;

    public JsonRecord() {
        super();
        timestamp = System.currentTimeMillis();
        // Two records created in the same millisecond get the same id.
        id = Md5Util.md5HexLower(timestamp + "");
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            // Invalid JSON text is swallowed here, leaving the result null.
            jsonObject = new JSONObject(this.content);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
