/*
 * Holds the fields common to every message and builds a one-key JSON body that carries a business
 * type.
 */
package com.velvatra.core.message;

import org.json.JSONObject;

public class BaseMessage {

    public static final String BUSINESS_TYPE_KEY = "business_type";

    public String id;
    public String name;
    public String label;
    public String extra;
    public int requestType;
    public long timestamp;
    public String content;

    public static final int CODE_OK = 1000;
    public static final int CODE_FAILED = 1001;

    /**
     * For 3 this returns {"business_type":3}. If put throws, the stack trace is printed and the
     * object's current text is still returned.
     */
    public static String toBusinessTypeJson(int businessType) {
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put(BUSINESS_TYPE_KEY, businessType);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bodyJson.toString();
    }

    /**
     * Null fields appear as the text null. id, label and timestamp are not part of this
     * description.
     */
    public String describe() {
        return "" + name + "--extra: " + extra + "--requestType: " + requestType + "--content:" + content;
    }
}
