package com.velvatra.core.tracking;

import com.velvatra.core.adconfig.AdRequestInfo;

import org.json.JSONObject;

public class TimedReport extends ReportBase {
	public AdRequestInfo source;
	public int adType;
	public long sdkTime;


	/**
	 * Returns null when source.buildRequestJson yields null; sdk_time is added only otherwise.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = source.buildRequestJson(adType);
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
