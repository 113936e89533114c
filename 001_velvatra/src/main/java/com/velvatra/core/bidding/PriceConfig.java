/*
 * Parses a comparison reply into its price_cp_id and a list of SortItem entries in array order,
 * keeping the source JSON. BidManager.cancelTask uses it to decide whether a success report is
 * sent.
 */
package com.velvatra.core.bidding;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 竞价模型
 */
public class PriceConfig {
    public JSONObject json;
    public String priceCpId;
    public List<SortItem> sortItems;

    public PriceConfig(JSONObject json) {
        this.json = json;
        // Created empty here, so getSortItems never returns null for a config built through this
        // constructor.
        sortItems = new ArrayList<>();
    }

    /**
     * Null input returns null. A missing sort_list gives an empty list, and array entries that are
     * not objects are skipped. Missing keys read as 0 or an empty string, as optInt and optString
     * return.
     */
    public static PriceConfig parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        PriceConfig config = new PriceConfig(jsonObject);
        // Reads an empty string when the key is absent.
        config.priceCpId = jsonObject.optString("price_cp_id");

        JSONArray sort = jsonObject.optJSONArray("sort_list");
        if (sort != null) {
            for (int i = 0; i < sort.length(); i++) {
                JSONObject object = sort.optJSONObject(i);
                if (object != null) {
                    SortItem sortItem = new SortItem();
                    // The priority is read from the key spelled "prority"; a reply that uses any
                    // other spelling leaves priority at 0.
                    sortItem.priority = object.optInt("prority");
                    sortItem.nwFirmId = object.optInt("nw_firm_id");
                    sortItem.unitId = object.optInt("unit_id");
                    sortItem.bidPrice = object.optString("bid_price");
                    sortItem.mTrackId = object.optString("m_track_id");
                    sortItem.flag = object.optInt("flag");
                    config.sortItems.add(sortItem);
                }
            }
        }
        return config;
    }

    public String getPriceCpId() {
        return priceCpId;
    }

    public void setPriceCpId(String priceCpId) {
        this.priceCpId = priceCpId;
    }

    public List<SortItem> getSortItems() {
        return sortItems;
    }

    public JSONObject getJson() {
        return json;
    }
}
