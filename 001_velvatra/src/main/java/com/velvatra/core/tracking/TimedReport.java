package com.velvatra.core.tracking;

import org.json.JSONObject;

public class TimedReport extends ReportBase {
	public TrackingInfo source;
	public int adType;
	public long sdkTime;


	/**
	 * Returns null when source.toJson yields null; sdk_time is added only otherwise.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = source.toJson(adType);
		if (json != null) {
			try {
				json.put("sdk_time", sdkTime);
			} catch (Exception throwable) {
				throwable.printStackTrace();
			}
		}
		return json;
	}
}
