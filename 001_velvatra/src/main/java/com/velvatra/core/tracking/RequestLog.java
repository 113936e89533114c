/*
 * Holds one request log entry and formats it as a line of text through describe.
 */
package com.velvatra.core.tracking;

import org.json.JSONObject;

public class RequestLog {

	public final static String BUSINESS_TYPE_KEY = "business_type";
	public static final int TYPE_FIRST = 1000;
	public static final int TYPE_SECOND = 1001;

	public long timeMillis;
	public String tag;
	public String name;
	public String title;
	public String content;
	public int requestType;
	public String extra;

	/**
	 * Writes the same key as BUSINESS_TYPE_KEY; type 1000 gives {"business_type":1000}.
	 */
	public static String buildBusinessTypeJson(int type) {
		JSONObject json = new JSONObject();
		try {
			json.put("business_type", type);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Null fields appear as the text null in the result.
	 */
	public String describe() {
		return title + "--extra: " + extra + "--requestType: " + requestType + "--content:" + content;
	}
}
