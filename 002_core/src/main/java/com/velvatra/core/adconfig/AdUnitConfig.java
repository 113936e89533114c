/*
 * Reads one ad unit's settings from a JSON object into an AdUnitConfig and fills fallback values
 * for keys that are missing. parse is the entry point. It reads each scalar field through the key
 * names held in Keys, then hands the content key to parseContent. parseContent keeps the raw
 * string and, when it is non-empty, a parsed JSONObject. The key names are mutable static fields,
 * so every parse call in the process shares them.
 */
package com.velvatra.core.adconfig;

import android.text.TextUtils;

import org.json.JSONObject;

import com.velvatra.core.util.JsonUtil;

/**
 * This class contains the details of the ad unit found under a placement.
 */
public class AdUnitConfig {

	/**
	 * Each getter returns its static field as it stands at call time, so assigning a new string to
	 * one of these fields changes the key that parse reads on every later call.
	 */
	public static class Keys {
		public static String mediationIdKey = "mediation_id";
		public static String impWeightKey = "imp_weight";
		public static String unitIdKey = "unit_id";
		public static String accIdKey = "acc_id";
		public static String adTypeKey = "ad_type";
		public static String contentKey = "content";
		public static String ecpmKey = "ecpm";
		public static String ecpmCnyKey = "ecpm_cny";
		public static String estPriceSwKey = "est_price_sw";
		public static String capsDayKey = "caps_d";
		public static String capsHourKey = "caps_h";
		public static String pacingKey = "pacing";
		public static String reqCapNumKey = "req_cap_num";
		public static String reqCapIntvlKey = "req_cap_intvl";

		public static String getMediationIdKey() {
			return mediationIdKey;
		}

		public static String getImpWeightKey() {
			return impWeightKey;
		}

		public static String getUnitIdKey() {
			return unitIdKey;
		}

		public static String getAccIdKey() {
			return accIdKey;
		}

		public static String getAdTypeKey() {
			return adTypeKey;
		}

		public static String getEcpmKey() {
			return ecpmKey;
		}

		public static String getEcpmCnyKey() {
			return ecpmCnyKey;
		}

		public static String getEstPriceSwKey() {
			return estPriceSwKey;
		}

		public static String getCapsDayKey() {
			return capsDayKey;
		}

		public static String getCapsHourKey() {
			return capsHourKey;
		}

		public static String getPacingKey() {
			return pacingKey;
		}

		public static String getReqCapNumKey() {
			return reqCapNumKey;
		}

		public static String getReqCapIntvlKey() {
			return reqCapIntvlKey;
		}

		public static String getContentKey() {
			return contentKey;
		}
	}

	/**
	 * Mediation id, -1 if not available
	 */
	public int mediationId;
	/**
	 * The weight of ad unit
	 */
	public double impWeight;
	/**
	 * Id of ad unit, -1 if not available
	 */
	public int unitId;
	/**
	 * Id of ad account, -1 if not available
	 */
	public int accId;
	/**
	 * Ad type
	 */
	public int adType;
	/**
	 * Null when content is absent or empty, an empty JSONObject when content is present but not
	 * valid JSON, and the parsed object otherwise.
	 */
	public JSONObject contentJson;
	/**
	 * The raw content text; optString yields "" when the key is missing.
	 */
	public String contentString;

	/**
	 * parse sets this to 2 when est_price_sw is absent, and sets ecpm and ecpmCny to 0 when their
	 * keys are absent.
	 */
	public int estPriceSw;
	public double ecpm;
	public double ecpmCny;

	/**
	 * parse sets each of these to -1 when its key is absent.
	 */
	public int capsDay;
	public int capsHour;
	public int pacing;
	public int reqCapNum;
	public long reqCapIntvl;

	public int getCapsDay() {
		return capsDay;
	}

	public void setCapsDay(int capsDay) {
		this.capsDay = capsDay;
	}

	public int getCapsHour() {
		return capsHour;
	}

	public void setCapsHour(int capsHour) {
		this.capsHour = capsHour;
	}

	public int getPacing() {
		return pacing;
	}

	public void setPacing(int pacing) {
		this.pacing = pacing;
	}

	public int getReqCapNum() {
		return reqCapNum;
	}

	public void setReqCapNum(int reqCapNum) {
		this.reqCapNum = reqCapNum;
	}

	public long getReqCapIntvl() {
		return reqCapIntvl;
	}

	public void setReqCapIntvl(long reqCapIntvl) {
		this.reqCapIntvl = reqCapIntvl;
	}

	public int getMediationId() {
		return mediationId;
	}

	public void setMediationId(int mediationId) {
		this.mediationId = mediationId;
	}

	public double getImpWeight() {
		return impWeight;
	}

	public void setImpWeight(double impWeight) {
		this.impWeight = impWeight;
	}

	public int getUnitId() {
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

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public JSONObject getContentJson() {
		return contentJson;
	}

	public void setContentJson(JSONObject contentJson) {
		this.contentJson = contentJson;
	}

	public String getContentString() {
		return contentString;
	}

	public void setContentString(String contentString) {
		this.contentString = contentString;
	}

	public int getEstPriceSw() {
		return estPriceSw;
	}

	public void setEstPriceSw(int estPriceSw) {
		this.estPriceSw = estPriceSw;
	}

	public double getEcpm() {
		return ecpm;
	}

	public void setEcpm(double ecpm) {
		this.ecpm = ecpm;
	}

	public double getEcpmCny() {
		return ecpmCny;
	}

	public void setEcpmCny(double ecpmCny) {
		this.ecpmCny = ecpmCny;
	}

	/**
	 * Returns null only for null input and an object in every other case. Missing keys get
	 * fallbacks, e.g. {"unit_id":7} gives unitId 7, mediationId -1, impWeight 1 and adType 0. If a
	 * step throws partway, the fields not yet set keep Java's defaults (0 or null) rather than
	 * these fallbacks.
	 */
	public static AdUnitConfig parse(JSONObject config) {
		if (config == null) {
			return null;
		}
		AdUnitConfig adUnitConfig = new AdUnitConfig();
		try {
			adUnitConfig.setMediationId(config.optInt(AdUnitConfig.Keys.getMediationIdKey(), -1));
			adUnitConfig.setImpWeight(config.optDouble(AdUnitConfig.Keys.getImpWeightKey(), 1));
			adUnitConfig.setUnitId(config.optInt(AdUnitConfig.Keys.getUnitIdKey(), -1));
			adUnitConfig.setAccId(config.optInt(AdUnitConfig.Keys.getAccIdKey(), -1));
			adUnitConfig.setAdType(config.optInt(AdUnitConfig.Keys.getAdTypeKey()));

			adUnitConfig.setEcpm(config.optDouble(Keys.getEcpmKey(), 0));
			adUnitConfig.setEcpmCny(config.optDouble(Keys.getEcpmCnyKey(), 0));
			adUnitConfig.setEstPriceSw(config.optInt(Keys.getEstPriceSwKey(), 2));

			adUnitConfig.setCapsDay(config.optInt(Keys.getCapsDayKey(), -1));
			adUnitConfig.setCapsHour(config.optInt(Keys.getCapsHourKey(), -1));
			adUnitConfig.setPacing(config.optInt(Keys.getPacingKey(), -1));
			adUnitConfig.setReqCapNum(config.optInt(Keys.getReqCapNumKey(), -1));
			adUnitConfig.setReqCapIntvl(config.optLong(Keys.getReqCapIntvlKey(), -1));

			parseContent(config, adUnitConfig);
		} catch (Throwable ignored) {
		}
		return adUnitConfig;
	}

	public static void parseContent(JSONObject config, AdUnitConfig adUnitConfig) {
		String content = config.optString(AdUnitConfig.Keys.getContentKey());
		// The raw text is stored before parsing, so it is kept even when parsing fails.
		adUnitConfig.setContentString(content);
		try {
			// "{\"a\":1}" gives that object; "abc" throws and the catch sets an empty object; ""
			// skips parsing and leaves contentJson as it was.
			if (!TextUtils.isEmpty(content)) {
				adUnitConfig.setContentJson(new JSONObject(content));
			}
		} catch (Throwable ignored) {
			// Invalid content falls back to an empty object
			adUnitConfig.setContentJson(new JSONObject());
		}
	}

	/**
	 * Built from the parsed contentJson, not from contentString.
	 */
	public String getContentText() {
		return JsonUtil.toJsonString(contentJson);
	}
}
