package com.velvatra.core.frame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body codec of TYPE_JSON frames: UTF-8 JSON text of one object. A response frame is
 * {"h":{..,"traceid":..},"code":0,"data":{..},"mac":".."}; a request frame is the composeB text
 * {"h":..,"q":..,"b":..,"mac":..} built by ChannelSelector.
 */
public final class JsonFrameCodec {

    private JsonFrameCodec() {
    }

    /**
     * Parses a frame body. Text that is not one JSON object throws JSONException.
     */
    public static JSONObject decode(String text) throws JSONException {
        if (text == null) {
            throw new JSONException("null frame body");
        }
        return new JSONObject(text.trim());
    }
}
