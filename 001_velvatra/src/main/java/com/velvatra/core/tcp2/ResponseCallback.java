/*
 * Receives one request's outcome: a parsed JSON response or an error text.
 */
package com.velvatra.core.tcp2;

import org.json.JSONObject;

public interface ResponseCallback {

    void onSuccess(JSONObject response);

    void onError(String error);
}
