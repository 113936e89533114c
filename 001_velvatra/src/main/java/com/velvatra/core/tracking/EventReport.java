/*
 * Collects the fields of one tracking event, filled from an AdTrackingInfo or set directly, and
 * turns them into a JSON object for reporting. toJson writes the identity and experiment fields at
 * the top level. It nests the sixteen msg fields under msg_vals through buildMessages. Fields left
 * null are dropped by org.json, and the int fields use -1 as "not set".
 */
package com.velvatra.core.tracking;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReport extends ReportBase {
	public String adKey;
	public String requestId;
	public String format; // 格式
	public String extraInfo;
	public String placementId;
	public String refresh;
	public String appAbIds;
	public int abId = -1;
	public int abItemId = -1;
	public int sliceId = -1;
	public int sliceItemId = -1;
	public String wfUuid;
	public String timestamp;
	public String psid;
	public String sessionId;
	public int segId = -1;
	public int mediationId;
	/**
	 * Set by the reports that carry no tracking info, next to placementId.
	 */
	public String unitId;
	public String asid;
	public JSONObject mpcInfo;
	// 消息体
	public String msg;
	public String msg1;
	public String msg2;
	public String msg3;
	public String msg4;
	public String msg5;
	public String msg6;
	public String msg7;
	public String msg8;
	public String msg9;
	public String msg10;
	public String msg11;
	public String msg12;
	public String msg13;
	public String msg14;
	public String msg15;

	public EventReport(String f, String extra) {
		format = f;
		extraInfo = extra;
	}

	/**
	 * A null info leaves every field at its default. A refresh type of -1 leaves refresh null, so
	 * it is left out of the JSON.
	 */
	public EventReport(AdTrackingInfo info) {
		if (info != null) {
			placementId = info.getPlacementId();
			int rf = info.getRefreshType();
			if (rf != -1) {
				refresh = String.valueOf(rf);
			}
			requestId = info.getRequestId();
			appAbIds = info.getAppAbIds();
			abId = info.getAbId();
			abItemId = info.getAbItemId();
			sliceId = info.getSliceId();
			sliceItemId = info.getSliceItemId();
			wfUuid = info.getWfUuid();
			format = info.getFormat();
			mediationId = info.getMediationId();
			segId = info.getSegId();
			mpcInfo = info.getMPc();
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("key", adKey);
			json.put("req_id", requestId);
			json.put("pl_id", placementId);
			json.put("psid", psid);
			json.put("sessionid", sessionId);
			// Optional ints are skipped at -1. mediationId is skipped at zero or below instead, so
			// its default of 0 never appears.
			if (segId != -1) {
				json.put("seg_id", segId);
			}
			if (abId != -1) {
				json.put("ab_id", abId);
			}
			if (abItemId != -1) {
				json.put("ab_item_id", abItemId);
			}
			if (sliceId != -1) {
				json.put("slice_id", sliceId);
			}
			if (sliceItemId != -1) {
				json.put("slice_item_id", sliceItemId);
			}
			// The same timestamp is sent under both timestamp and sdk_time.
			json.put("timestamp", timestamp);
			json.put("sdk_time", timestamp);
			json.put("asid", asid);
			json.put("unit_id", unitId);
			json.put("refresh", refresh);
			json.put("app_ab_ids", appAbIds);
			json.put("wf_uuid", wfUuid);
			if (mediationId > 0) {
				json.put("mediation_id", mediationId);
			}
			json.put("m_p_c", mpcInfo);
			json.put("format", format);
		} catch (Exception e) {
			e.printStackTrace();
			return json;
		}
		// A failure here still returns the top-level fields.
		try {
			JSONObject msgJson = buildMessages();
			json.put("msg_vals", msgJson);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return json;
	}

	@NonNull
	public final JSONObject buildMessages() throws JSONException {
		JSONObject msgJson = new JSONObject();
		msgJson.put("msg", msg);
		msgJson.put("msg1", msg1);
		msgJson.put("msg2", msg2);
		msgJson.put("msg3", msg3);
		msgJson.put("msg4", msg4);
		msgJson.put("msg5", msg5);
		msgJson.put("msg6", msg6);
		msgJson.put("msg7", msg7);
		msgJson.put("msg8", msg8);
		msgJson.put("msg9", msg9);
		msgJson.put("msg10", msg10);
		msgJson.put("msg11", msg11);
		msgJson.put("msg12", msg12);
		msgJson.put("msg13", msg13);
		msgJson.put("msg14", msg14);
		msgJson.put("msg15", msg15);
		return msgJson;
	}
}
