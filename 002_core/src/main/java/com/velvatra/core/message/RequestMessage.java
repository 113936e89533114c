/*
 * A message that stamps its creation time, derives its id from that time, and adds a retry counter
 * and a JSON view of its content.
 */
package com.velvatra.core.message;

import com.velvatra.core.util.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMessage extends BaseMessage {

    public int attempt;

    public RequestMessage() {
        timestamp = System.currentTimeMillis();
        id = Md5Util.md5HexLower(timestamp + "");
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    /**
     * Parses content again on each call. Returns null when parsing throws JSONException.
     */
    public JSONObject parseContent() {
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
        }
        return null;
    }
}
