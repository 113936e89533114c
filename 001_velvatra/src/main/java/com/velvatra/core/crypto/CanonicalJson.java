package com.velvatra.core.crypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canonical JSON text, the form that is signed and sent in TCP frames: object keys in ascending
 * (String.compareTo) order at every level, array order kept, no whitespace, strings quoted as
 * JSONObject.quote does, numbers as JSONObject.numberToString. Equal content gives equal text
 * whatever order the keys were put in.
 */
public final class CanonicalJson {

    private CanonicalJson() {
    }

    /**
     * A null object gives "{}".
     */
    public static String toCanonicalString(JSONObject object) {
        StringBuilder sb = new StringBuilder();
        appendObject(sb, object != null ? object : new JSONObject());
        return sb.toString();
    }

    public static void appendObject(StringBuilder sb, JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        sb.append('{');
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String key = keys.get(i);
            sb.append(JSONObject.quote(key)).append(':');
            appendValue(sb, object.opt(key));
        }
        sb.append('}');
    }

    public static void appendArray(StringBuilder sb, JSONArray array) {
        sb.append('[');
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendValue(sb, array.opt(i));
        }
        sb.append(']');
    }

    public static void appendValue(StringBuilder sb, Object value) {
        if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            appendObject(sb, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            appendArray(sb, (JSONArray) value);
        } else if (value instanceof Number) {
            try {
                sb.append(JSONObject.numberToString((Number) value));
            } catch (Throwable e) {
                // NaN and infinities, which a JSONObject never holds.
                sb.append(JSONObject.quote(String.valueOf(value)));
            }
        } else if (value instanceof Boolean) {
            sb.append(value.toString());
        } else {
            sb.append(JSONObject.quote(value.toString()));
        }
    }
}
