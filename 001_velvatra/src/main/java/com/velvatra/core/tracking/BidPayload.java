/*
 * Builds the JSON bodies for bid reports from one or two AdTrackingInfo records and wraps them in
 * a BidPayload. Both factories return null instead of throwing when building fails, for example
 * when a required record is null.
 */
package com.velvatra.core.tracking;

import org.json.JSONObject;

public class BidPayload {

	public JSONObject json;

	public BidPayload(JSONObject j) {
		json = j;
	}

	/**
	 * The secondary record is optional and adds its fields under sec_ keys. src_bidprice is added
	 * only when positive, so a value of 0 leaves the key out.
	 */
	public static BidPayload createBid(AdTrackingInfo primary, AdTrackingInfo secondary) {
		try {
			JSONObject json = new JSONObject();
			json.put("bidprice", primary.getBidPrice());
			double srcBidPrice = primary.getSrcBidPrice();
			if (srcBidPrice > 0) {
				json.put("src_bidprice", srcBidPrice);
			}
			if (secondary != null) {
				json.put("ilrd", secondary.getIlrd());
				json.put("sec_mediation", secondary.getMediationId());
				json.put("sec_unit_id", secondary.getUnitId());
				json.put("sec_price", secondary.getBidPrice());
				json.put("sec_imp_weight", secondary.getImpWeight());
			}
			json.put("unit_id", primary.getUnitId());
			json.put("mediation", primary.getMediationId());
			json.put("imp_weight", primary.getImpWeight());
			return new BidPayload(json);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The roles flip here: the primary record goes under first_ keys and supplies ilrd, while the
	 * secondary fills the plain keys, so both records are required.
	 */
	public static BidPayload createBidLoss(AdTrackingInfo primary, AdTrackingInfo secondary, String reason) {
		try {
			JSONObject json = new JSONObject();
			json.put("first_price", primary.getBidPrice());
			json.put("first_unit_id", primary.getUnitId());
			json.put("first_mediation", primary.getMediationId());
			json.put("first_imp_weight", primary.getImpWeight());
			// A reason such as "abc" or null fails to parse and only drops the reason key; the
			// rest of the payload is still built.
			try {
				json.put("reason", Integer.parseInt(reason));
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			json.put("ilrd", primary.getIlrd());
			json.put("unit_id", secondary.getUnitId());
			json.put("mediation", secondary.getMediationId());
			json.put("bidprice", secondary.getBidPrice());
			json.put("imp_weight", secondary.getImpWeight());
			return new BidPayload(json);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return null;
	}

	public JSONObject getJson() {
		return json;
	}
}
