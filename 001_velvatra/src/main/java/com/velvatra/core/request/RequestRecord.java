/*
 * Holds the shared fields of a queued request record, plus a helper that builds a JSON body tagged
 * with a business type.
 */
package com.velvatra.core.request;

import org.json.JSONObject;

public class RequestRecord {

    public static final int TYPE_CODE_A = 1000;
    public static final int TYPE_CODE_B = 1001;

    public static final String BUSINESS_TYPE_KEY = "business_type";

    // Unique identifier
    public String id;

    public String category;

    public String name;

    // Creation time in milliseconds
    public long timestamp;

    // Extension information
    public String extra;
    public int requestType;

    // Business information, expected as JSON object text
    public String content;

    /**
     * For example, businessTypeJson(TYPE_CODE_A) returns the text {"business_type":1000}. A
     * failure inside put is only printed, and the object is serialised as it stands.
     */
    public static String businessTypeJson(int businessType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BUSINESS_TYPE_KEY, businessType);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The id, category and timestamp are left out of the text, and null fields are printed as
     * "null".
     */
    public String describe() {
        return name + "--extra: " + extra
                + "--requestType: " + requestType
                + "--content:" + content;
    }
}
