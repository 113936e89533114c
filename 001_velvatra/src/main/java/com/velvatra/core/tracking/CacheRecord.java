/*
 * Holds a number and a load time and converts them to and from a two-key JSON string; toString
 * writes exactly the form fromJson reads.
 */
package com.velvatra.core.tracking;

import org.json.JSONObject;

public class CacheRecord {
    public  int number;
    public  long loadTime;

    public CacheRecord() {
    }

    public void fromJson(String str) {
        try {
            // Unparseable text throws here, leaving both fields as they were; parseable JSON
            // without a key sets that field to 0 through optInt and optLong.
            JSONObject jsonObject=new JSONObject(str);
            this.number = jsonObject.optInt("number");
            this.loadTime = jsonObject.optLong("loadTime");
        } catch (Exception ignored) {
        }
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("number", this.number);
            jsonObject.put("loadTime", this.loadTime);
        } catch (Exception ignored) {
        }
        return jsonObject.toString();
    }
}
