/*
 * Holds the state of one ad request (placement, mediation, A/B, slice, network and bid details)
 * and turns it into a JSON object through buildRequestJson. Callers fill the fields through plain
 * setters. Most int ids use -1 as an unset marker and are left out of the JSON while they keep it.
 * buildRequestJson writes the core keys, calls addBidFields for the price and network keys, then
 * adds ecpm rule keys when the passed request type is in ECPM_RULE_TYPES. The rule values come
 * from the cache that loadEcpmRules fills when it was called first; otherwise they are looked up
 * from EcpmRuleManager on every build.
 */
package com.velvatra.core.adconfig;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.velvatra.core.ecpm.EcpmRuleManager;
import com.velvatra.core.load.SdkManager;

/**
 * The base class for request info classes
 */

public abstract class AdRequestInfo {

	/**
	 * Format codes kept as strings in format; getFormatName maps each to a name, and
	 * buildRequestJson sends them as integers through Integer.parseInt.
	 */
	public static final String NATIVE_CODE = "0";
	public static final String REWARD_CODE = "1";
	public static final String BANNER_CODE = "2";
	public static final String INTER_CODE = "3";
	public static final String SPLASH_CODE = "4";

	/**
	 * Int codes named after their values; each _ALT name holds the same number as the plain name,
	 * so the two compare equal wherever they are used.
	 */
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;
	public static final int TYPE_7 = 7;
	public static final int TYPE_8 = 8;
	public static final int TYPE_14 = 14;
	public static final int TYPE_15 = 15;
	public static final int TYPE_15_ALT = 15;
	public static final int TYPE_21 = 21;
	public static final int TYPE_13 = 13;
	public static final int TYPE_14_ALT = 14;
	public static final int TYPE_27 = 27;
	public static final int TYPE_28 = 28;
	public static final int TYPE_29 = 29;
	public static final int TYPE_30 = 30;
	public static final int TYPE_31 = 31;
	public static final int TYPE_32 = 32;
	public static final int TYPE_33 = 33;
	public static final int TYPE_34 = 34;
	public static final int TYPE_21_ALT = 21;
	public static final int TYPE_16 = 16;

	// Request types that carry the ecpm rule fields
	public static final Set<Integer> ECPM_RULE_TYPES = new HashSet<>(Arrays.asList(
			1, 2, 4, 6, 8, 9, 10, 12, 13, 14, 16, 21, 22, 23));

	/**
	 * More int codes named by value; the _ALT and _B names repeat values from this group, e.g.
	 * CODE_2, CODE_2_ALT and CODE_2_B are all 2.
	 */
	public static final int CODE_0 = 0;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_1 = 1;
	public static final int CODE_2_ALT = 2;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_12 = 12;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_4_ALT = 4;
	public static final int CODE_5_ALT = 5;
	public static final int CODE_8_ALT = 8;
	public static final int CODE_5_B = 5;
	public static final int CODE_6_B = 6;
	public static final int CODE_7_B = 7;
	public static final int CODE_8_B = 8;
	public static final int CODE_9_B = 9;
	public static final int CODE_10_B = 10;
	public static final int CODE_11_B = 11;
	public static final int CODE_12_B = 12;
	public static final int CODE_13_B = 13;
	public static final int CODE_1_B = 1;
	public static final int CODE_2_B = 2;
	public static final int CODE_16 = 16;

	/**
	 * Cache filled by loadEcpmRules; buildRequestJson uses it only when it holds exactly three
	 * values, in the order rule id, last-n-show ecpm and last-n-hour ecpm.
	 */
	public Object[] ecpmRuleValues;

	/**
	 * -1 is the unset marker for this field and for mediationId, segId, unitId, accId, abId,
	 * abItemId, sliceId and sliceItemId; buildRequestJson skips each while it is -1, and unitId is
	 * sent only when above 0.
	 */
	public int refreshType = -1;
	public String plId;
	public String reqId;
	public String format;
	public String asId;
	public int mediationId = -1;
	public String mediationPlId;
	public String placementType;
	public int segId = -1;
	public int unitId = -1;
	public int accId = -1;
	public String appAbIds;
	public int abId = -1;
	public int abItemId = -1;
	public int sliceId = -1;
	public int sliceItemId = -1;
	public String wfUuid;
	/**
	 * sortOrder, timestamp and bidType are not written by buildRequestJson or addBidFields.
	 */
	public int sortOrder;
	public long timestamp;
	public int bidType;
	/**
	 * Starts at 0, and buildRequestJson sends imp_weight unless the value is exactly -1, so a
	 * weight that was never set goes out as 0.
	 */
	public double impWeight;
	/**
	 * isPs, lscbType and lscbCacheType are written on every build, as 0 when never set.
	 */
	public int isPs;

	public int lscbType;
	public int lscbCacheType;
	public String adSourceName;
	/**
	 * The long literal widens to -1.0; addBidFields leaves bidprice out while the value stays -1.
	 */
	public double bidPrice = -1L;
	public String preEcpmCy;

	public String ilrd;

	/**
	 * Sent as src_bidprice only when above 0, so 0 and negative values are left out.
	 */
	public double srcBidPrice;

	/**
	 * Values read by the SDK's event reports and logs rather than by buildRequestJson. flowId ties
	 * the records of one load together; revenue is the ad's revenue per impression and preEcpm its
	 * price per thousand. -1 in impressionTime means unset.
	 */
	public String flowId;
	public double revenue;
	public double preEcpm;
	public String showId;
	/**
	 * The show id the caller passed in, kept next to the show id built from it.
	 */
	public String originShowId;
	public boolean pluginEnabled;
	public int upperErrorCode;
	public int impressionTime = -1;
	/**
	 * Key sent with a fill to the price plugin (m_t_d); the plugin's reply carries it back.
	 */
	public String mTrackId;
	public String mediationContent;
	public int requestNum;
	public long requestNextAdTime;
	public int cacheCount;

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public double getRevenue() {
		return revenue;
	}

	public void setRevenue(double revenue) {
		this.revenue = revenue;
	}

	public double getPreEcpm() {
		return preEcpm;
	}

	public void setPreEcpm(double preEcpm) {
		this.preEcpm = preEcpm;
	}

	public String getShowId() {
		return showId;
	}

	public void setShowId(String showId) {
		this.showId = showId;
	}

	public String getOriginShowId() {
		return originShowId;
	}

	public void setOriginShowId(String originShowId) {
		this.originShowId = originShowId;
	}

	public boolean isPluginEnabled() {
		return pluginEnabled;
	}

	public void setPluginEnabled(boolean pluginEnabled) {
		this.pluginEnabled = pluginEnabled;
	}

	public int getUpperErrorCode() {
		return upperErrorCode;
	}

	public int getImpressionTime() {
		return impressionTime;
	}

	public String getMTrackId() {
		return mTrackId;
	}

	public void setMTrackId(String mTrackId) {
		this.mTrackId = mTrackId;
	}

	public String getMediationContent() {
		return mediationContent;
	}

	public void setMediationContent(String mediationContent) {
		this.mediationContent = mediationContent;
	}

	public int getRequestNum() {
		return requestNum;
	}

	public long getRequestNextAdTime() {
		return requestNextAdTime;
	}

	public int getCacheCount() {
		return cacheCount;
	}

	public void setIsPs(int isPs) {
		this.isPs = isPs;
	}

	public int getIsPs() {
		return isPs;
	}

	public void setLscbType(int lscbType) {
		this.lscbType = lscbType;
	}

	public void setLscbCacheType(int lscbCacheType) {
		this.lscbCacheType = lscbCacheType;
	}

	public int getLscbCacheType() {
		return lscbCacheType;
	}

	public String getAdSourceName() {
		return adSourceName;
	}

	public void setAdSourceName(String adSourceName) {
		this.adSourceName = adSourceName;
	}


	/**
	 * Channel source ID
	 */
	public int nwFirmId = -1;
	public String nwFirmName;
	public String networkPlId;
	public String scenario;
	public String nwVer;
	public String mmNwVer;
	/**
	 * Put as m_p_c on every build; with org.json a null value removes the key, so a null mPc
	 * leaves it out.
	 */
	public JSONObject mPc;
	/**
	 * waitPriceSw, waitPriceT and sendChannelFromSw each default to -1 and are left out of the
	 * JSON while they keep it.
	 */
	public int waitPriceSw = -1;
	public long waitPriceT = -1;
	public int sendChannelFromSw = -1;
	/**
	 * Not written by buildRequestJson or addBidFields.
	 */
	public JSONObject extra;


	public JSONObject getExtra() {
		return extra;
	}

	public void setExtra(JSONObject extra) {
		this.extra = extra;
	}

	public int getMediationId() {
		return mediationId;
	}

	public void setMediationId(int mediationId) {
		this.mediationId = mediationId;
	}

	public int getSegId() {
		return segId;
	}

	public void setSegId(int segId) {
		this.segId = segId;
	}

	public int getUnitId() {
		return unitId;
	}

	/**
	 * The ad source is the unit, so this is the unit id.
	 */
	public int getAdSourceId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	}

	public String getAppAbIds() {
		return appAbIds;
	}

	public void setAppAbIds(String appAbIds) {
		this.appAbIds = appAbIds;
	}

	public int getAbId() {
		return abId;
	}

	public void setAbId(int abId) {
		this.abId = abId;
	}


	public int getAbItemId() {
		return abItemId;
	}

	public void setAbItemId(int abItemId) {
		this.abItemId = abItemId;
	}

	public int getSliceId() {
		return sliceId;
	}

	public void setSliceId(int sliceId) {
		this.sliceId = sliceId;
	}

	public int getSliceItemId() {
		return sliceItemId;
	}

	public void setSliceItemId(int sliceItemId) {
		this.sliceItemId = sliceItemId;
	}

	public double getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(double bidPrice) {
		this.bidPrice = bidPrice;
	}

	public String getPreEcpmCy() {
		return preEcpmCy;
	}

	public void setPreEcpmCy(String preEcpmCy) {
		this.preEcpmCy = preEcpmCy;
	}

	public String getIlrd() {
		return ilrd;
	}

	public void setIlrd(String ilrd) {
		this.ilrd = ilrd;
	}

	public void setNwFirmId(int nwFirmId) {
		this.nwFirmId = nwFirmId;
	}

	public int getNwFirmId() {
		return nwFirmId;
	}

	public String getNwFirmName() {
		return nwFirmName;
	}

	public void setNwFirmName(String nwFirmName) {
		this.nwFirmName = nwFirmName;
	}

	public String getNetworkPlId() {
		return networkPlId;
	}

	/**
	 * Returns the same field as getNetworkPlId.
	 */
	public String getNetworkUnitId() {
		return networkPlId;
	}

	public void setNetworkPlId(String networkPlId) {
		this.networkPlId = networkPlId;
	}

	public String getMmNwVer() {
		return mmNwVer;
	}

	public void setMmNwVer(String mmNwVer) {
		this.mmNwVer = mmNwVer;
	}

	public int getRefreshType() {
		return refreshType;
	}

	public void setRefreshType(int refreshType) {
		this.refreshType = refreshType;
	}

	public JSONObject getMPc() {
		return mPc;
	}

	public void setMPc(JSONObject mPc) {
		this.mPc = mPc;
	}

	public int getWaitPriceSw() {
		return waitPriceSw;
	}

	public void setWaitPriceSw(int waitPriceSw) {
		this.waitPriceSw = waitPriceSw;
	}

	public long getWaitPriceT() {
		return waitPriceT;
	}

	public void setWaitPriceT(long waitPriceT) {
		this.waitPriceT = waitPriceT;
	}

	public int getSendChannelFromSw() {
		return sendChannelFromSw;
	}

	public void setSendChannelFromSw(int sendChannelFromSw) {
		this.sendChannelFromSw = sendChannelFromSw;
	}

	public double getSrcBidPrice() {
		return srcBidPrice;
	}

	public void setSrcBidPrice(double srcBidPrice) {
		this.srcBidPrice = srcBidPrice;
	}

	public String getAsId() {
		return asId;
	}

	public void setAsId(String asId) {
		this.asId = asId;
	}

	public String getPlId() {
		return plId;
	}

	/**
	 * Returns the same field as getPlId.
	 */
	public String getPlacementId() {
		return plId;
	}

	public void setPlId(String plId) {
		this.plId = plId;
	}

	public String getMediationPlId() {
		return mediationPlId;
	}

	public String getMediationPlacementId() {
		return mediationPlId;
	}

	public void setMediationPlId(String mediationPlId) {
		this.mediationPlId = mediationPlId;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getScenario() {
		return scenario;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
	}

	public String getPlacementType() {
		return placementType;
	}

	public void setPlacementType(String placementType) {
		this.placementType = placementType;
	}

	public String getNwVer() {
		return nwVer;
	}

	public void setNwVer(String nwVer) {
		this.nwVer = nwVer;
	}

	/**
	 * Maps the string code in format to a name, e.g. "3" gives "inter" and "7" or "" gives "none";
	 * format must not be null, since a switch on a null String throws NullPointerException.
	 */
	public String getFormatName() {
		switch (format) {
			case NATIVE_CODE:
				return "native";
			case REWARD_CODE:
				return "reward";
			case BANNER_CODE:
				return "banner";
			case INTER_CODE:
				return "inter";
			case SPLASH_CODE:
				return "splash";
			default:
				return "none";
		}
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public String getWfUuid() {
		return wfUuid;
	}

	public void setWfUuid(String wfUuid) {
		this.wfUuid = wfUuid;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getBidType() {
		return bidType;
	}

	public void setBidType(int bidType) {
		this.bidType = bidType;
	}

	public double getImpWeight() {
		return impWeight;
	}

	public void setImpWeight(double impWeight) {
		this.impWeight = impWeight;
	}

	/**
	 * Looks up the rule values with plId and format as keys, so both must be set before this call.
	 * Any Throwable is swallowed and leaves the earlier cache as it was.
	 */
	public void loadEcpmRules() {
		try {
			Object[] values = EcpmRuleManager.getInstance(SdkManager.getInstance().getContext()).getTkEcpmFields(getPlId(), getFormat());
			this.ecpmRuleValues = values;
		} catch (Throwable ignored) {
		}

	}

	/**
	 * Builds a new JSONObject on each call. reqInfoType goes out as type and decides whether the
	 * ecpm rule keys are added. An exception stops the build and is printed, and the object comes
	 * back with the keys put before it, never null.
	 */
	public JSONObject buildRequestJson(int reqInfoType) {
		JSONObject jsonObject = new JSONObject();

		try {
			// Sent as the decimal string of the current epoch millis, not as a number.
			jsonObject.put("sdk_time", System.currentTimeMillis() + "");
			jsonObject.put("type", reqInfoType);
			jsonObject.put("pl_id", plId);
			// Only positive ids are sent, so 0 is dropped as well as -1.
			if (unitId > 0) {
				jsonObject.put("unit_id", unitId);
			}
			jsonObject.put("ps_id", SdkManager.getInstance().getPsid());
			jsonObject.put("req_id", reqId);
			// "4" is sent as 4; a non-numeric format throws NumberFormatException, which the outer
			// catch takes, so every later key is missing.
			if (!TextUtils.isEmpty(format)) {
				jsonObject.put("format", Integer.parseInt(format));
			}

			jsonObject.put("asid", asId);
			if (mediationId != -1) {
				jsonObject.put("mediation_id", mediationId);
			}
			jsonObject.put("mediation_pl_id", mediationPlId);
			if (accId != -1) {
				jsonObject.put("acc_id", accId);
			}
			if (segId != -1) {
				jsonObject.put("seg_id", segId);
			}
			jsonObject.put("app_ab_ids", appAbIds);
			if (abId != -1) {
				jsonObject.put("ab_id", abId);
			}
			if (abItemId != -1) {
				jsonObject.put("ab_item_id", abItemId);
			}
			if (sliceId != -1) {
				jsonObject.put("slice_id", sliceId);
			}
			if (sliceItemId != -1) {
				jsonObject.put("slice_item_id", sliceItemId);
			}

			jsonObject.put("wf_uuid", wfUuid);
			jsonObject.put("nw_ver", nwVer);
			// refresh and load_mode go together: refreshType 0 gives load_mode 2, and any other
			// set value, e.g. 1, gives load_mode 1.
			if (refreshType != -1) {
				jsonObject.put("refresh", refreshType);
				jsonObject.put("load_mode", refreshType == 0 ? 2 : 1);
			}
			if (!TextUtils.isEmpty(mmNwVer)) {
				jsonObject.put("mm_nw_ver", mmNwVer);
			}
			if (!TextUtils.isEmpty(scenario)) {
				jsonObject.put("scenario", scenario);
			}
			// A JSONException from addBidFields reaches the outer catch and ends the build here.
			addBidFields(jsonObject);
			if (srcBidPrice > 0) {
				jsonObject.put("src_bidprice", srcBidPrice);
			}
			jsonObject.put("is_ps", isPs);
			jsonObject.put("lscb_type", lscbType);
			jsonObject.put("lscb_cache_type", lscbCacheType);
			jsonObject.put("m_p_c", mPc);

			if (waitPriceSw != -1) {
				jsonObject.put("wait_price_sw", waitPriceSw);
			}
			if (waitPriceT != -1) {
				jsonObject.put("wait_price_t", waitPriceT);
			}
			if (sendChannelFromSw != -1) {
				jsonObject.put("send_channel_from_sw", sendChannelFromSw);
			}

			if (impWeight != -1) {
				jsonObject.put("imp_weight", impWeight);
			}
			if (ECPM_RULE_TYPES.contains(reqInfoType)) {
				// The inner try keeps a failed rule lookup from reaching the outer catch; the keys
				// already put stay in the object.
				try {
					// Use the cached rule values, reloading them when incomplete
					Object[] lastValues = ecpmRuleValues;
					// A missing cache, or one without exactly three values, triggers a fresh
					// lookup. The result is not stored back into ecpmRuleValues, so the lookup
					// repeats on each build until loadEcpmRules caches a full set.
					if (lastValues == null || lastValues.length != 3) {
						lastValues = EcpmRuleManager.getInstance(SdkManager.getInstance().getContext()).getTkEcpmFields(plId, format);
					}
					// Only a full set of three is written; a null or shorter result adds none of
					// the three keys.
					if (lastValues != null && lastValues.length == 3) {
						jsonObject.put("ecpm_rule_id", lastValues[0]);
						jsonObject.put("last_n_show_ecpm", lastValues[1]);
						jsonObject.put("last_n_hour_ecpm", lastValues[2]);
					}
				} catch (Throwable ignored) {
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * bidprice and nw_firm_id are sent as strings, e.g. bidPrice 1.5 goes out as "1.5". A
	 * JSONException is left to the caller.
	 */
	public final void addBidFields(JSONObject jsonObject) throws JSONException {
		if (bidPrice != -1) {
			jsonObject.put("bidprice", bidPrice + "");
		}
		// Only ids above 0 are sent, so 0 is dropped as well as -1.
		if (nwFirmId > 0) {
			jsonObject.put("nw_firm_id", nwFirmId + "");
		}
		if (!TextUtils.isEmpty(nwFirmName)) {
			jsonObject.put("nw_firm_name", nwFirmName);
		}
		if (!TextUtils.isEmpty(preEcpmCy)) {
			jsonObject.put("pre_ecpm_cy", preEcpmCy);
		}
		if (!TextUtils.isEmpty(ilrd)) {
			jsonObject.put("ilrd", ilrd);
		}
		// Put on every call; a null networkPlId leaves the key absent, because org.json removes a
		// key that is put with null.
		jsonObject.put("network_pl_id", networkPlId);
	}
}
