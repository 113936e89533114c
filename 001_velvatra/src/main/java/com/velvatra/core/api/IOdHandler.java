/*
 * Request bodies are filled in place: callers pass the JSONObject they will send. The overloads
 * with requestType also pass the kind of request as an int.
 */
package com.velvatra.core.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * Device data handler: fills device fields into request bodies.
 */
public interface IOdHandler {

    void initDeviceInfo(Context context);

    String getUniqueId(Context context);

    void fillRequestData(JSONObject json);

    void fillRequestData(JSONObject json, int requestType);

    void fillRequestDeviceData(JSONObject json, int requestType);

    void fillTestDeviceData(JSONObject json);
}
