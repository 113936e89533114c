/*
 * Keeps the ready-to-show ads of one placement in a sorted real cache plus a staging list, and
 * picks the winner for each show along with the reports around it. Loaded ads wait in tempCache
 * until changeToRealCache passes them one by one through addToCacheWithLimit, which drops
 * same-unit duplicates, applies an optional capacity limit and re-sorts. Every read through
 * getAdsWithInfo first refreshes prices with fillQueryResult and can return candidate, summary and
 * price query JSON in a QueryResult. getWinAdapterWithInfo then filters by caps and readiness,
 * takes the first ad, notifies win and loss, and sends compare steps 1 to 6; removing a consumed
 * ad sends step 7.
 */
package com.velvatra.core.adconfig;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.bidding.BidManager;
import com.velvatra.core.bidding.BidRequest;
import com.velvatra.core.defaults.DefaultConfig.MetricsHelper;
import com.velvatra.core.ecpm.MediationFilter;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.ErrorLogger;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.report.EventDispatcher;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.BidPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the real cache, kept in CacheInfo's natural order, and a temp cache that stays staged until
 * changeToRealCache. Both are synchronized lists; compound operations take the list's own lock.
 */
public class AdCache {
    /**
     * Passed to EventDispatcher and BidManager; the cap and rate helpers in this class get their
     * context from SdkManager instead.
     */
    public Context context;
    /**
     * Placement this cache serves; it goes into discard reports, compare step reports, the
     * placement filtering calls and the tracking info built for failure reports.
     */
    public String placementId;
    /**
     * Native and ad view formats skip the readiness cleanup in addToCacheWithLimit, and ad view
     * formats also skip removeOutdatedAds and the readiness pass of getWinAdapterWithInfo.
     */
    public MCAdFormat adFormat;
    /**
     * Read by getAdsWithInfo when haveTemp is set, and emptied by drainTempCache and destroyAll.
     */
    public final List<CacheInfo> tempCache;
    /**
     * Re-sorted after each insert and each price refresh. Single calls rely on the synchronized
     * wrapper, while copies and bulk removals lock the list itself.
     */
    public final List<CacheInfo> cache;
    /**
     * Holds one of the CacheMode values; isSpecialType compares it against MODE_TWO.
     */
    public int cacheType;

    /**
     * Output holder for getAdsWithInfo. Each field is a JSON string that getWinAdapterWithInfo can
     * later send unchanged as compare step 2, 3 or 5.
     */
    public static class QueryResult {
        public String candidateList;
        public String summaryList;
        public String priceQueryList;
    }

    /**
     * Both lists start empty inside Collections.synchronizedList wrappers; the fields are final,
     * so every block that locks on them locks the same object.
     */
    public AdCache(Context context, String placementId, int cacheType, MCAdFormat adFormat) {
        this.context = context;
        this.placementId = placementId;
        this.cacheType = cacheType;
        this.adFormat = adFormat;
        tempCache = Collections.synchronizedList(new ArrayList<CacheInfo>());
        cache = Collections.synchronizedList(new ArrayList<CacheInfo>());
    }

    /**
     * add a result record to agent
     */
    public final void addResultRecord(JSONArray characteristics, AdTrackingInfo requestInfo,
            boolean result,
            int reason, int priority, String unitId) {
        // A null array means the caller keeps no records, as when pollReadyAds calls filterAds, so
        // the call does nothing.
        if (characteristics == null) {
            return;
        }
        JSONObject resultJsonObj = new JSONObject();
        try {
            // Tracking fields are copied first so that a non-empty unitId argument below
            // overwrites the unit_id taken from requestInfo.
            if (requestInfo != null) {
                resultJsonObj.put("mediation_id", requestInfo.getMediationId());
                resultJsonObj.put("unit_id", requestInfo.getUnitId());
                resultJsonObj.put("nw_firm_id", requestInfo.getNwFirmId());
                resultJsonObj.put("nw_firm_name", requestInfo.getNwFirmName());
                resultJsonObj.put("mm_nw_ver", requestInfo.getMmNwVer());
            }

            // -1 marks priority and reason as absent. filterAds passes the item's list index as
            // priority, so index 0 is still written.
            if (priority != -1) {
                resultJsonObj.put("priority", priority);
            }

            if (!TextUtils.isEmpty(unitId)) {
                resultJsonObj.put("unit_id", unitId);
            }

            // result is 1 for a kept ad and 0 for a dropped one; buildFilterPayload later keeps
            // only the records with 0.
            resultJsonObj.put("result", result ? 1 : 0);
            if (reason != -1) {
                resultJsonObj.put("reason", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Appended even when a put failed, so each call with a non-null array adds exactly one
        // entry, possibly with only some keys filled.
        characteristics.put(resultJsonObj);
    }

    public final void addSimpleResultRecord(JSONArray characteristics, AdTrackingInfo requestInfo,
            boolean result, int reason) {
        // Passing -1 and an empty unit id leaves out priority and keeps the unit_id taken from
        // requestInfo.
        addResultRecord(characteristics, requestInfo, result, reason, -1, "");
    }

    public final List<CacheInfo> drainTempCache() {
        // Unlocked fast path that returns null, not an empty list, when nothing is staged;
        // changeToRealCache tests for both.
        if (tempCache.isEmpty()) {
            return null;
        }

        List<CacheInfo> temps;
        // Copy and clear happen under the list's own lock, so an ad added by addTempCache between
        // them is neither lost nor drained twice.
        synchronized (tempCache) {
            temps = new ArrayList<>(tempCache);
            tempCache.clear();
        }
        return temps;
    }

    /**
     * Removes, in place, each item that fails a placement or unit limit; any result other than -1
     * from a check drops the item. Items without load info are kept untouched.
     */
    public static void filterUnusableAds(List<CacheInfo> adItems, MCAdFormat format, String unitId, StrategyConfig abItem) {
        if (adItems != null && !adItems.isEmpty()) {
            int index = 0;
            // The index advances only when an item is kept, because remove shifts the next item
            // into the current slot.
            while (index < adItems.size()) {
                CacheInfo adItem = adItems.get(index);
                MCLoadInfo loadInfo = adItem.loadInfo;
                if (loadInfo == null) {
                    index++;
                    continue;
                }

                AdUnitConfig adUnitConfig = loadInfo.getMediationUnitInfo();
                // The two placement checks do not depend on the item, so once either fails, every
                // remaining item with load info is removed. Example: three loaded items and a
                // capped placement leave the list empty.
                if (MediationFilter.getInstance().checkPlacementCap(unitId, abItem) != -1) {
                    adItems.remove(index);
                    continue;
                }

                if (LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).checkPlacementRate(abItem, unitId) != -1) {
                    adItems.remove(index);
                    continue;
                }

                // Per-unit checks follow: the format cap for the item's unit config, then the unit
                // load rate keyed by the number MetricsHelper gives for the format.
                if (MediationFilter.getInstance().checkFormatCap(format, adUnitConfig) != -1) {
                    adItems.remove(index);
                    continue;
                }

                if (LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                        .checkUnitRate("", adUnitConfig, MetricsHelper.getFormatType(format)) != -1) {
                    adItems.remove(index);
                    continue;
                }

                index++;
            }
        }
    }

    /**
     * Refreshes the cached prices, reports the price changes and writes the price query list
     * to the output parameter
     */
    public final synchronized void fillQueryResult(QueryResult result) {
        // The method locks this AdCache, so two refreshes never interleave. With nothing cached,
        // the result still gets a price_query_list wrapper around an empty array.
        if (cache == null || cache.isEmpty()) {
            if (result != null) {
                result.priceQueryList = buildPriceQueryPayload(new JSONArray());
            }
            return;
        }

        // Unit ids in cache order before repricing; comparing them with the order after the sort
        // tells each report whether repricing moved anything.
        List<String> beforeIds = listCacheUnitIds();

        // Reports are collected here and sent only after the sort, because each one carries the
        // cacheOrderChanged flag that is known only then.
        ArrayList<Object[]> priceReportPayloads = new ArrayList<>();
        JSONArray priceQueryJa = new JSONArray();

        List<CacheInfo> items;
        // Iterating a snapshot keeps the loop from holding the list lock while adapters are
        // queried.
        synchronized (cache) {
            items = new ArrayList<>(cache);
        }
        for (int i = 0; i < items.size(); i++) {
            CacheInfo adItem = items.get(i);
            MCAdInfo adInfo = adItem.getAdInfo();
            MCMediationAdapter adapter = adItem.getMediationAdapter();
            // Items whose ad info is not a MediationAdInfo are left out of both the price query list and
            // the reports.
            if (!(adInfo instanceof MediationAdInfo)) {
                continue;
            }

            // The stored USD revenue is the old price; the adapter's getRealCachePriceInfo
            // supplies the current one, or null when it has none.
            double cacheOldPrice = ((MediationAdInfo) adItem.getAdInfo()).getUsdRevenue();
            MCNativeAd nativeAd = adItem.getAdInfo().getNativeAd();
            IAdInfo updateAdInfo = adapter.getRealCachePriceInfo();
            // Without fresh price info the item is listed with its old price, and no price refresh
            // report is queued for it.
            if (updateAdInfo == null) {
                addPriceQueryItem(priceQueryJa, adItem, cacheOldPrice);
                continue;
            }
            // The fresh info is wrapped in a new MediationAdInfo built from the same adapter, load
            // info, format and native ad as the cached item.
            MediationAdInfo cloneAdInfo = new MediationAdInfo(adapter, adItem.loadInfo, updateAdInfo, this.adFormat, nativeAd);
            double cachePriceChange = cloneAdInfo.revenue;
            addPriceQueryItem(priceQueryJa, adItem, cachePriceChange);
            // Exact double comparison, so any difference counts. Example: old 0.5 and new 0.8
            // queue a report with changed true and store the new info; 0.5 and 0.5 queue a report
            // with changed false.
            boolean changed = cacheOldPrice != cachePriceChange;

            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            String unitIdForReport = getCacheUnitId(adItem);
            // Values are boxed into an Object array and read back by position in the report loop;
            // the order tracking info, unit id, changed, old price, new price must match there.
            priceReportPayloads.add(new Object[]{trackingInfo, unitIdForReport, changed, (Double) cacheOldPrice,
                    (Double) cachePriceChange});

            if (changed) {
                Logger.logDebug("checkPriceWithMoreHighPriceCache",
                        "new cache info update,old price = " + cacheOldPrice + " new price = " + cachePriceChange);
                // Only changed items get the new ad info, so the sort below orders them by their
                // new prices.
                adItem.setAdInfo(cloneAdInfo);
                // The revenue is read before updateTrackingInfo runs, so setRevenue restores the
                // value the tracking info held before this update.
                AdTrackingInfo trackingInfo2 = adapter.getTrackingInfo();
                double realUpdatePriceChanged = trackingInfo2.getRevenue();
                AdUtils.updateTrackingInfo(trackingInfo2, adItem.getAdInfo());
                trackingInfo2.setRevenue(realUpdatePriceChanged);
            }
        }

        // CacheInfo's natural ordering decides the positions here and in the copies returned by
        // getAdsWithInfo.
        Collections.sort(cache);
        List<String> afterIds = listCacheUnitIds();
        // List equality compares ids position by position, so the flag is set when the sort moved
        // any item. Example: [7, 9] before and [9, 7] after gives true.
        boolean cacheOrderChanged = !beforeIds.equals(afterIds);

        // Each item that had fresh price info gets one report, whether or not its price changed.
        for (Object[] vp : priceReportPayloads) {
            sendPriceRefreshReport((AdTrackingInfo) vp[0], (String) vp[1],
                    ((Boolean) vp[2]).booleanValue(),
                    ((Double) vp[3]).doubleValue(), ((Double) vp[4]).doubleValue(),
                    cacheOrderChanged);
        }

        if (result != null) {
            result.priceQueryList = buildPriceQueryPayload(priceQueryJa);
        }
    }

    /**
     * Ids are read under the list lock so they reflect one order; a null item contributes an empty
     * string to keep positions aligned.
     */
    public final List<String> listCacheUnitIds() {
        ArrayList<String> ids = new ArrayList<>();
        synchronized (cache) {
            for (CacheInfo item : cache) {
                String id = item != null ? getCacheUnitId(item) : "";
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Prefers the unit id from the adapter's load info, falls back to the tracking info's unit id,
     * and returns an empty string when the adapter or both sources are missing or any call throws.
     */
    public final String getCacheUnitId(CacheInfo adItem) {
        try {
            MCMediationAdapter mediationAdapter = adItem.getMediationAdapter();
            if (mediationAdapter == null) {
                return "";
            }
            if (mediationAdapter.getLoadInfo() != null
                    && mediationAdapter.getLoadInfo().getMediationUnitInfo() != null) {
                return String.valueOf(mediationAdapter.getLoadInfo().getMediationUnitInfo().getUnitId());
            }
            if (mediationAdapter.getTrackingInfo() == null) {
                return "";
            }
            return String.valueOf(mediationAdapter.getTrackingInfo().getUnitId());
        } catch (Throwable e) {
            ErrorLogger.logError("getCacheUnitIdForReport error: ", e, "velvatra");
            return "";
        }
    }

    /**
     * Null tracking info or null ids become empty strings, the id from getPlId is passed as the
     * unitId argument, and any failure is logged rather than thrown.
     */
    public final void sendPriceRefreshReport(AdTrackingInfo requestInfo, String cacheUnitId,
            boolean priceChanged, double oldPrice, double newPrice, boolean cacheOrderChanged) {
        try {
            String reqId = requestInfo != null ? requestInfo.getReqId() : "";
            String unitId = requestInfo != null ? requestInfo.getPlId() : "";
            if (unitId == null) {
                unitId = "";
            }
            if (reqId == null) {
                reqId = "";
            }
            EventReporter.reportRatioDetail(requestInfo, unitId, reqId, cacheUnitId, priceChanged, oldPrice,
                    newPrice, cacheOrderChanged);
        } catch (Throwable e) {
            ErrorLogger.logError("sendPriceRefreshAgent error: ", e, "velvatra");
        }
    }

    /**
     * Construct an array containing real-time cache prices as candidate_list
     * price: real-time price
     * imp_weight: impression weight
     */
    public final String buildCandidateListJson(List<CacheInfo> adItems) {
        // Entries follow the order of adItems; getAdsWithInfo calls this on its copy before
        // sorting it.
        JSONObject wrapper = new JSONObject();
        JSONArray cl = new JSONArray();
        try {
            if (adItems != null) {
                for (CacheInfo adItem : adItems) {
                    // Null items are skipped, so candidate_num counts only the entries actually
                    // written.
                    if (adItem == null) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("unit_id", getCacheUnitId(adItem));
                    // price uses AdPriceCalculator, the same measure addToCacheWithLimit compares;
                    // imp_weight stays 0 when the adapter or its load info is missing.
                    item.put("price", AdPriceCalculator.getPrice((IAdInfo) adItem.getAdInfo()));
                    double impWeightV = 0;
                    MCMediationAdapter adapter = adItem.getMediationAdapter();
                    if (adapter != null && adapter.getLoadInfo() != null) {
                        impWeightV = adapter.getLoadInfo().getWeight();
                    }
                    item.put("imp_weight", impWeightV);
                    cl.put(item);
                }
            }
            // A null adItems gives candidate_num 0 with an empty list; an exception inside the
            // loop skips both puts, and the result is an empty object.
            wrapper.put("candidate_num", cl.length());
            wrapper.put("candidate_list", cl);
        } catch (Throwable e) {
            ErrorLogger.logError("buildCandidateListJson error: ", e, "velvatra");
        }
        return wrapper.toString();
    }

    /**
     * Construct an array containing all caches as summary_list
     */
    public final String buildSummaryListJson(List<CacheInfo> adItems) {
        JSONObject wrapper = new JSONObject();
        JSONArray sl = new JSONArray();
        try {
            if (adItems != null) {
                for (CacheInfo adItem : adItems) {
                    if (adItem == null) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    // Only unit ids are listed; getAdsWithInfo passes its copy after sorting, so
                    // this shows the final order.
                    item.put("unit_id", getCacheUnitId(adItem));
                    sl.put(item);
                }
            }
            wrapper.put("summary_num", sl.length());
            wrapper.put("summary_list", sl);
        } catch (Throwable e) {
            ErrorLogger.logError("buildSummaryListJson error: ", e, "velvatra");
        }
        return wrapper.toString();
    }

    /**
     * Add a cache item data to price_query_list
     */
    public final void addPriceQueryItem(JSONArray ja, CacheInfo adItem, double latestPrice) {
        // latestPrice is the refreshed price when one was available and the stored one otherwise;
        // can_show is the string 1 only when the adapter exists and reports ready.
        if (ja == null || adItem == null) {
            return;
        }
        try {
            JSONObject item = new JSONObject();
            item.put("unit_id", getCacheUnitId(adItem));
            item.put("latest_price", latestPrice);
            MCMediationAdapter adapter = adItem.getMediationAdapter();
            item.put("can_show", adapter != null && adapter.isAdReady() ? "1" : "0");
            ja.put(item);
        } catch (Throwable e) {
            ErrorLogger.logError("addPriceQueryItem error: ", e, "velvatra");
        }
    }

    /**
     * Construct price_query_list subfield
     */
    public final String buildPriceQueryPayload(JSONArray priceQueryList) {
        // A null array is replaced so the price_query_list key is present in the output.
        JSONObject wrapper = new JSONObject();
        try {
            if (priceQueryList == null) {
                priceQueryList = new JSONArray();
            }
            wrapper.put("price_query_list", priceQueryList);
        } catch (Throwable e) {
            ErrorLogger.logError("buildPriceQueryPayload error: ", e, "velvatra");
        }
        return wrapper.toString();
    }

    /**
     * Construct strategy subfield with the rule_source
     */
    public final String buildStrategyPayload() {
        JSONObject wrapper = new JSONObject();
        try {
            // rule_source is read from SdkManager on each call; null becomes an empty string.
            String ruleSource = SdkManager.getInstance().getRuleSource();
            if (ruleSource == null) {
                ruleSource = "";
            }
            wrapper.put("rule_source", ruleSource);
        } catch (Throwable e) {
            ErrorLogger.logError("buildStrategyPayload error: ", e, "velvatra");
        }
        return wrapper.toString();
    }

    /**
     * Construct filter_list subfield (only collected failed data)
     */
    public final String buildFilterPayload(JSONArray characteristics) {
        JSONObject wrapper = new JSONObject();
        JSONArray filterListJa = new JSONArray();
        try {
            if (characteristics != null) {
                // Keeps only failed records: a missing result defaults to 1 and is skipped, and a
                // missing reason becomes -1. Example: records {result:1} and {result:0, unit_id:5,
                // reason:8} give one filter item for unit 5 with reason 8.
                for (int ch = 0; ch < characteristics.length(); ch++) {
                    JSONObject item = characteristics.optJSONObject(ch);
                    if (item == null) {
                        continue;
                    }
                    if (item.optInt("result", 1) != 0) {
                        continue;
                    }
                    JSONObject filterItem = new JSONObject();
                    filterItem.put("unit_id", item.optString("unit_id", ""));
                    filterItem.put("reason", item.optInt("reason", -1));
                    filterListJa.put(filterItem);
                }
            }
            wrapper.put("filter_list", filterListJa);
        } catch (Throwable e) {
            ErrorLogger.logError("buildFilterPayload error: ", e, "velvatra");
        }
        return wrapper.toString();
    }

    /**
     * Construct removal_list subfield
     */
    public final String buildRemovalPayload(JSONArray removalList) {
        JSONObject wrapper = new JSONObject();
        try {
            // Null gives an empty removal_list array.
            if (removalList == null) {
                removalList = new JSONArray();
            }
            wrapper.put("removal_list", removalList);
        } catch (Throwable e) {
            ErrorLogger.logError("buildRemovalPayload error: ", e, "velvatra");
        }
        return wrapper.toString();
    }

    /**
     * Send a compare branch report point
     */
    public final void sendCompareStepReport(String showId, int stepId, String payload, String unitId) {
        try {
            // Nulls become empty strings before the report; the format is sent as the number from
            // MetricsHelper.getFormatType, together with this cache's placement id.
            String safeShowId = showId != null ? showId : "";
            String safePayload = payload != null ? payload : "";
            String safeUnitId = unitId != null ? unitId : "";
            int adType = MetricsHelper.getFormatType(adFormat);
            EventReporter.reportCompareStep(safeShowId, stepId, safePayload, this.placementId, safeUnitId, adType);
        } catch (Throwable e) {
            ErrorLogger.logError("sendCompareStepAgent error: ", e, "velvatra");
        }
    }

    /**
     * Send the remaining cache count after an ad was consumed
     * (step 7): remain_num = cache.size() at this point
     */
    public final void sendConsumeStepReport(CacheInfo consumed) {
        // Step 7 is sent only when the consumed item has an adapter, tracking info and a non-empty
        // price cp id; any missing piece ends the call silently.
        if (consumed == null) {
            return;
        }
        try {
            MCMediationAdapter adapter = consumed.getMediationAdapter();
            if (adapter == null) {
                return;
            }
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            if (trackingInfo == null) {
                return;
            }
            // The price cp id is set during win selection; an ad without one sends no step 7 report.
            String showId = trackingInfo.priceCpId;
            if (showId == null || showId.length() == 0) {
                return;
            }
            // The unit id argument carries the origin show id that getWinAdapterWithInfo stored on
            // the winner.
            String consumedUnitId = trackingInfo.getOriginShowId();
            int remainNum;
            // When called from removeAdWithReport the item is already gone, so remain_num is the
            // count left. Example: two ads cached, one consumed, payload {"remain_num":1}.
            synchronized (cache) {
                remainNum = cache.size();
            }
            JSONObject payload = new JSONObject();
            payload.put("remain_num", remainNum);
            sendCompareStepReport(showId, 7, payload.toString(), consumedUnitId != null ? consumedUnitId : "");
        } catch (Throwable e) {
            ErrorLogger.logError("sendConsumeStepAgent error: ", e, "velvatra");
        }
    }

    // report a discarded adapter with the default reason
    public final void discardAdapter(MCMediationAdapter adapter) {
        // Reason 3 is the code this class also uses for ads dropped because they are no longer
        // ready.
        discardAdapterWithReason(adapter, 3);
    }

    // report a discarded adapter with the given discard reason
    public final void discardAdapterWithReason(MCMediationAdapter adapter, int reason) {
        // The unit id comes from the tracking info and is empty when the adapter or its tracking
        // info is null; any reporting error is swallowed, so discarding never throws to the
        // caller.
        try {
            String unitId = adapter == null || adapter.getTrackingInfo() == null ? ""
                    : String.valueOf(adapter.getTrackingInfo().getUnitId());
            EventReporter.reportDiscard(adFormat, placementId, unitId, reason, null);
        } catch (Throwable ignore) {
        }
    }

    // destroy the adapter on a background task
    public final void destroyAdapterAsync(final MCMediationAdapter adapter) {
        if (adapter == null) {
            return;
        }
        // Destroy runs on the mediation executor and its exceptions are dropped, so the caller
        // returns before the adapter is torn down.
        ServiceHub.getInstance().executeMediation(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.destroy();
                } catch (Throwable ignore) {
                }
            }
        });
    }

    // maps a filter code to the reason code written to the compare records
    public final int nextPriorityLevel(int code) {
        // Codes 4 through 12 shift up by one and every other code passes through. Example: a unit
        // rate code 7 is recorded as 8, while 3 or -1 stays as it is.
        switch (code) {
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
            case 12:
                return 13;
            default:
                return code;
        }
    }

    // to record bid detail information
    public final String buildBidDetailString(List<CacheInfo> adItemList) {
        // Entries follow the list order, with unquoted keys inside braces; weighted_price is
        // bidprice times imp_weight, so 2.0 and 0.5 give 1.0.
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < adItemList.size(); i++) {
            if (i > 0) {
                builder.append(",");
            }

            CacheInfo ad = adItemList.get(i);
            MCMediationAdapter adapter = ad.getMediationAdapter();
            AdRequestInfo info = adapter.getTrackingInfo();
            builder.append("{")
                    .append("mediation_id:")
                    .append(info.getMediationId())
                    .append(",")
                    .append("unit_id:")
                    .append(info.getUnitId())
                    .append(",")
                    .append("bidprice:")
                    .append(info.getBidPrice())
                    .append(",")
                    .append("imp_weight:")
                    .append(info.getImpWeight())
                    .append(",")
                    .append("weighted_price:")
                    .append(info.getBidPrice() * info.getImpWeight())
                    .append("}");
        }
        builder.append("]");
        return builder.toString();
    }

    // compute the weighted eCPM of a request
    public final double computeWeightedPrice(AdTrackingInfo requestInfo) {
        // Example: a bid price of 1.2 and a weight of 0.5 give 0.6.
        double price = requestInfo.getBidPrice();
        double weight = requestInfo.getImpWeight();
        return price * weight;
    }

    // notify loser ads with the bidding name, origin data and price of the win ad
    public final void notifyLosers(List<CacheInfo> adItemList, MCMediationAdapter winAdapter, MCAdInfo winAdInfo,
            AdTrackingInfo winTrackingInfo, String showId, String bidDetailString) {
        // The winner's price from AdPriceCalculator is sent to every loser multiplied by 1000.
        // Example: 0.004 becomes 4.0.
        double winWeightedPrice = AdPriceCalculator.getPrice((IAdInfo) winAdInfo);
        // Starts at 1 because index 0 is the winner; each loser has its own try, so one failing
        // adapter does not stop the others.
        for (int i = 1; i < adItemList.size(); i++) {
            try {
                CacheInfo loseItem = adItemList.get(i);
                MCAdInfo loseAdInfo = loseItem.getAdInfo();
                MCMediationAdapter loseAdapter = loseItem.getMediationAdapter();
                AdTrackingInfo loseTrackingInfo = loseAdapter.getTrackingInfo();
                // Setting the price cp id lets a loser that is later consumed pass the check in
                // sendConsumeStepReport.
                loseTrackingInfo.setPriceCpId(showId);
                Map<String, Object> notifyExtras = new HashMap<>();
                notifyExtras.put("bidding_name", winAdapter.getMediationName());
                notifyExtras.put("origin_irld", winAdInfo.getOriginJsonString());
                notifyExtras.put("weight", loseAdapter.getLoadInfo().getWeight());
                // Waterfall detail is attached only for losers whose ad info reports mediation id
                // 1.
                if (loseAdInfo.getMediationId() == 1 && bidDetailString != null) {
                    notifyExtras.put("waterfall_info", bidDetailString);
                }

                // The loss reason is 102 when the winner's revenue precision is exact and 103
                // otherwise; the same code goes into the loss link event and notifyLoss.
                String loseReason = TextUtils.equals(winAdInfo.getRevenuePrecision(), "exact")
                        ? "102"
                        : "103";
                linkTrackingInfoWithId(winTrackingInfo, loseTrackingInfo, loseReason);
                loseAdapter.notifyLoss(loseReason, winWeightedPrice * 1000, notifyExtras);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // connect two RequestInfos
    public final void linkTrackingInfo(AdTrackingInfo sourceInfo, AdTrackingInfo linkedInfo) {
        // Stores the link to the runner-up as win details and sends event 22 with the winner;
        // linkedInfo is null when only one ad competed.
        if (sourceInfo == null) {
            return;
        }
        BidPayload extra = BidPayload.createBid(sourceInfo, linkedInfo);
        sourceInfo.setWinDetails(extra);
        EventDispatcher.getInstance(context).send(22, sourceInfo);
    }

    // connect two RequestInfos with lose reason
    public final void linkTrackingInfoWithId(AdTrackingInfo sourceInfo, AdTrackingInfo linkedInfo, String subType) {
        // Both sides are required here; the loss details go on the loser, which is sent as event
        // 23.
        if (sourceInfo == null || linkedInfo == null) {
            return;
        }
        BidPayload extra = BidPayload.createBidLoss(sourceInfo, linkedInfo, subType);
        linkedInfo.setLossDetails(extra);
        EventDispatcher.getInstance(context).send(23, linkedInfo);
    }

    // collect the waterfall info of all ads outside mediation 1, null when there is none
    public final String buildWaterfallInfo(List<CacheInfo> adItems) {
        // Ads from mediation 1 are skipped, as are adapters returning null, and per-item errors
        // are ignored. Returns null, not an empty array string, when nothing was collected.
        String waterfallInfo = null;
        JSONArray waterfall_info = new JSONArray();
        for (CacheInfo item : adItems) {
            try {
                MCAdInfo ad = item.getAdInfo();
                if (ad.getMediationId() == 1) {
                    continue;
                }

                MCMediationAdapter adapter = item.getMediationAdapter();
                JSONObject stats = adapter.getWfJSONObject();
                if (stats != null) {
                    waterfall_info.put(stats);
                }
            } catch (Throwable e) {
            }
        }
        if (waterfall_info.length() != 0) {
            waterfallInfo = waterfall_info.toString();
        }
        return waterfallInfo;
    }

    public int getCacheType() {
        return cacheType;
    }

    /**
     * MODE_ZERO, MODE_ONE and any other value give false.
     */
    public boolean isSpecialType() {
        return cacheType == CacheMode.MODE_TWO;
    }

    /**
     * Plain int constants for cacheType rather than an enum, so the field accepts any int.
     */
    public static class CacheMode {
        public static final int MODE_ZERO = 0;
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;
    }

    // add CacheAdapter to cache
    public void addToCache(CacheInfo adItem) {
        // A limit of -1 turns off the capacity step, so changeToRealCache adds ads without
        // eviction.
        addToCacheWithLimit(adItem, -1);
    }

    /**
     * Inserts adItem after readiness cleanup, same-unit dedup and an optional capacity eviction,
     * then re-sorts; a cacheSize of zero or less means no capacity limit.
     */
    public void addToCacheWithLimit(final CacheInfo adItem, int cacheSize) {
        // getCachedAds goes through getAdsWithInfo, so this also reprices and re-sorts the whole
        // cache before the copy is taken.
        List<CacheInfo> oldCaches = getCachedAds();
        MCAdInfo adInfo = adItem.getAdInfo();
        final MCMediationAdapter adapter = adItem.getMediationAdapter();
        MCNativeAd mcNativeAd = adItem.getNativeAd();
        boolean addAdCache = true;
        // For formats other than native and ad view, not-ready ads are first removed from the real
        // cache and the snapshot is taken again, so the dedup below sees only what is left.
        if (adFormat != MCAdFormat.NATIVE && !adFormat.isAdViewAd()) {
            cleanInvalidAds(oldCaches);
            synchronized (cache) {
                oldCaches = new ArrayList<>(cache);
            }
        }

        List<CacheInfo> cleanCaches = new ArrayList<>();
        if (oldCaches.size() > 0) {
            for (CacheInfo cached : oldCaches) {
                // Expired entries are passed over and never treated as duplicates.
                if (cached.isExpired()) {
                    continue;
                }

                MCAdInfo oldAdInfo = cached.getAdInfo();
                MCMediationAdapter oldAdapter = cached.getMediationAdapter();
                // Two ads match when the mediation id and the mediation placement id are equal;
                // only the first non-expired match is acted on, then the loop breaks.
                if (adInfo.getMediationId() == oldAdInfo.getMediationId()
                        && TextUtils.equals(adInfo.getMediationPlacementId(), oldAdInfo.getMediationPlacementId())) {
                    // A strictly higher new price wins: the old adapter is destroyed at once on
                    // this thread and queued for removal. An equal or lower price keeps the old ad
                    // and destroys the new adapter in the background without adding it. Example:
                    // old 1.0 and new 1.0 keep the old.
                    if (AdPriceCalculator.getPrice((IAdInfo) adInfo) > AdPriceCalculator.getPrice((IAdInfo) oldAdInfo)) {
                        if (oldAdapter != null) {
                            try {
                                oldAdapter.destroy();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        cleanCaches.add(cached);
                    } else {
                        addAdCache = false;
                        if (adapter != null) {
                            ServiceHub.getInstance().executeMediation(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        adapter.destroy();
                                    } catch (Throwable ignore) {
                                    }
                                }
                            });
                        }
                    }

                    break;
                }
            }
        }

        // Removal runs under the lock once the scan over the copy is done.
        if (!cleanCaches.isEmpty()) {
            synchronized (cache) {
                cache.removeAll(cleanCaches);
            }
        }

        // Capacity is checked only for an ad still headed for the cache with a positive cacheSize;
        // a fresh snapshot counts entries after the duplicate removal.
        if (addAdCache && cacheSize > 0) {
            List<CacheInfo> snapshot;
            synchronized (cache) {
                snapshot = new ArrayList<>(cache);
            }
            if (snapshot.size() >= cacheSize) {
                // cache capacity reached: among the existing (not expired) caches, find the
                // one with the lowest price; if the new ad is higher, replace that lowest cache
                CacheInfo lowest = null;
                double lowestPrice = 0;
                for (CacheInfo existing : snapshot) {
                    // The candidate itself and expired entries cannot be the lowest; on ties the
                    // first one met is kept, because the comparison is strict.
                    if (existing == adItem || existing.isExpired()) {
                        continue;
                    }
                    double existingPrice = AdPriceCalculator.getPrice((IAdInfo) existing.getAdInfo());
                    if (lowest == null || existingPrice < lowestPrice) {
                        lowest = existing;
                        lowestPrice = existingPrice;
                    }
                }
                double newPrice = AdPriceCalculator.getPrice((IAdInfo) adInfo);
                // Example: cacheSize 3 with prices 1.0, 0.4 and 0.7. A new 0.6 evicts the 0.4 ad
                // with discard reason 2 and is added, while a new 0.3 is destroyed with reason 1
                // and not added.
                if (lowest != null && newPrice > lowestPrice) {
                    // remove the lowest cache and destroy it
                    if (removeFromCache(lowest)) {
                        Logger.logDebug("CacheCapacity", "cache full(" + snapshot.size() + "/"
                                + cacheSize + "), replace lowest cached ad: placementId="
                                + placementId + ", newPrice=" + newPrice
                                + ", lowestPrice=" + lowestPrice
                                + ", replaced=" + lowest.getAdInfo());
                        // Eviction happens only when removeFromCache found the lowest ad still
                        // there; if it left the cache after the snapshot, the new ad is simply
                        // added with no eviction.
                        destroyAdapterAsync(lowest.getMediationAdapter());
                        discardAdapterWithReason(lowest.getMediationAdapter(), 2);
                    } else {
                        // the lowest cache is no longer in the cache, just add the new ad
                        Logger.logDebug("CacheCapacity", "cache full but lowest target already taken("
                                + "show/expired), just add new ad: placementId="
                                + placementId + ", newPrice=" + newPrice);
                    }
                } else {
                    // When every cached entry is expired or is the candidate, lowest stays null
                    // and the new ad is added even though the cache is at capacity.
                    if (lowest != null) {
                        Logger.logDebug("CacheCapacity", "cache full(" + snapshot.size() + "/"
                                + cacheSize + "), new ad not higher, discard: placementId="
                                + placementId + ", newPrice=" + newPrice
                                + ", lowestPrice=" + lowestPrice
                                + ", discarded=" + adInfo);
                        destroyAdapterAsync(adapter);
                        discardAdapterWithReason(adapter, 1);
                        addAdCache = false;
                    }
                }
            }
        }

        if (addAdCache) {
            LogUtils.logIfEnabled("velvatra", "add cache, ad info=" + adInfo + ", adapter="
                    + adapter + (mcNativeAd != null ? (", mcNativeAd=" + mcNativeAd) : ""));
            // The add relies on the synchronized wrapper instead of an explicit block; the sort
            // below restores the order.
            cache.add(adItem);
        }

        // Keeps the real cache in CacheInfo's natural order after every insertion.
        if (cache.size() > 1) {
            Collections.sort(cache);
        }

    }

    /**
     * Records nothing and collects no removals; addToCacheWithLimit uses this form.
     */
    public void cleanInvalidAds(List<CacheInfo> adItems) {
        cleanInvalidAdsWithReport(adItems, null);
    }

    /**
     * Writes per-item records when compareCharacteristics is given, but collects no removal list.
     */
    public void cleanInvalidAdsWithReport(List<CacheInfo> adItems, JSONArray compareCharacteristics) {
        removeOutdatedAds(adItems, compareCharacteristics, null);
    }

    public void removeOutdatedAds(List<CacheInfo> adItems, JSONArray compareCharacteristics,
            JSONArray removalOutput) {
        // Ad view formats are never cleaned here, whatever their readiness.
        if (adFormat.isAdViewAd()) {
            return;
        }
        // An empty list returns at once.
        if (adItems.size() == 0) {
            return;
        }

        List<CacheInfo> cleanCaches = new ArrayList<>();
        // Readiness is decided by adapter.isAdReady; an item that throws is logged and stays in
        // the cache.
        for (CacheInfo adItem : adItems) {
            try {
                final MCMediationAdapter adapter = adItem.getMediationAdapter();
                // Ready ads get a success record and stay. Not-ready ads get a failure record with
                // reason 0, are destroyed in the background, are reported with discard reason 3
                // and are listed in removalOutput with reason 1.
                if (adapter.isAdReady()) {
                    if (compareCharacteristics != null) {
                        addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), true, -1, -1, "");
                    }
                } else {
                    if (VELVATRA.isLogDebug()) {
                        LogUtils.logIfEnabled("velvatra", "removeOutdatedCache: " + adItem.getAdInfo());
                    }

                    if (compareCharacteristics != null) {
                        addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), false, 0, -1, "");
                    }
                    cleanCaches.add(adItem);
                    ServiceHub.getInstance().executeMediation(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.destroy();
                            } catch (Throwable ignore) {
                            }
                        }
                    });
                    discardAdapterWithReason(adapter, 3);
                    // removalOutput is optional; getWinAdapterWithInfo passes one only outside
                    // quiet mode, so step 6 can list these removals.
                    if (removalOutput != null) {
                        try {
                            JSONObject removalItem = new JSONObject();
                            String oroductUnitId = adapter.getTrackingInfo() != null
                                    ? String.valueOf(adapter.getTrackingInfo().getUnitId())
                                    : "";
                            removalItem.put("unit_id", oroductUnitId);
                            removalItem.put("reason", 1);
                            removalOutput.put(removalItem);
                        } catch (Throwable ignore) {
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // Only the real cache is changed; the caller's adItems list still holds the removed items.
        if (!cleanCaches.isEmpty()) {
            synchronized (cache) {
                cache.removeAll(cleanCaches);
            }
        }
    }

    // add TempCache
    public synchronized void addTempCache(CacheInfo adItem) {
        // The method locks this AdCache and the add locks the list, so it can run beside
        // drainTempCache; a null item is logged and ignored.
        LogUtils.logIfEnabled("velvatra", "add temp cache, " + adItem);
        if (adItem != null && tempCache != null) {
            tempCache.add(adItem);
        }
    }

    // change TempCache to real cache
    public void changeToRealCache() {
        // Each staged ad goes through addToCache on its own, so staged duplicates are resolved
        // against each other as well as against the cache, and no capacity limit applies.
        List<CacheInfo> temps = drainTempCache();
        if (temps != null && !temps.isEmpty()) {
            Logger.logInfo("velvatra", "changeToRealCache, handle temp cache");
            for (CacheInfo cache : temps) {
                addToCache(cache);
            }
        }
    }

    // Get the CacheAdapterList
    public List<CacheInfo> getCachedAds() {
        // Same as getAds(false): a price refresh, then a sorted copy of the real cache without
        // staged ads.
        return getAds(false);
    }

    /**
     * Reads the cache once (which refreshes the prices) and writes the candidate_list,
     * summary_list and price_query_list payloads to result
     */
    public List<CacheInfo> getCachedAdsWithReport(QueryResult result) {
        return getAdsWithInfo(false, result);
    }

    public int filterAds(List<CacheInfo> cacheAdapterList, MCAdFormat format, String unitId, StrategyConfig abItem,
            JSONArray compareCharacteristics) {
        // Returns -1 when nothing blocks the placement, and a placement code is returned at once
        // without touching the list. Otherwise items failing the unit rate or format cap are
        // recorded and removed from cacheAdapterList, and -1 is still returned.
        if (cacheAdapterList == null || cacheAdapterList.isEmpty()) {
            return -1;
        }

        int mediationCode = MediationFilter.getInstance().checkPlacementCap(unitId, abItem);
        if (mediationCode != -1) {
            return mediationCode;
        }

        int exclusionCode = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).checkPlacementRate(abItem, unitId);
        if (exclusionCode != -1) {
            return exclusionCode;
        }

        List<CacheInfo> cleanCaches = new ArrayList<>();
        // index is the item's position in the caller's list and is written as the priority of each
        // failure record.
        int index = 0;
        for (CacheInfo cache : cacheAdapterList) {
            try {
                MCMediationAdapter adapter = cache.getMediationAdapter();
                AdUnitConfig unitConfig = adapter.getLoadInfo().getMediationUnitInfo();
                int exclusion2 = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                        .checkUnitRate("", unitConfig, MetricsHelper.getFormatType(format));
                // The unit rate check comes first; an item failing it is not also checked against
                // the format cap.
                if (exclusion2 != -1) {
                    addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), false,
                            nextPriorityLevel(exclusion2), index, unitConfig.getUnitId() + "");
                    cleanCaches.add(cache);
                    index++;
                    continue;
                }

                int mediationCode2 = MediationFilter.getInstance().checkFormatCap(format, unitConfig);
                if (mediationCode2 != -1) {
                    addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), false,
                            nextPriorityLevel(mediationCode2), index, unitConfig.getUnitId() + "");
                    cleanCaches.add(cache);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            index++;
        }

        // The items are removed from cacheAdapterList, the caller's list, not from the real cache.
        if (!cleanCaches.isEmpty()) {
            synchronized (cache) {
                cacheAdapterList.removeAll(cleanCaches);
            }
        }
        return -1;
    }

    public List<CacheInfo> getAds(boolean haveTemp) {
        return getAdsWithInfo(haveTemp, null);
    }

    /**
     * Returns a sorted copy of the cache, with the temp cache when haveTemp is set.
     * Each read refreshes the cached prices once before copying.
     *
     * Output parameters (may be null):
     *   queryResult.candidateList  -> candidate_list of the copy before sorting
     *   queryResult.summaryList    -> summary_list of the sorted copy
     *   queryResult.priceQueryList -> price_query_list of the price refresh
     */
    public List<CacheInfo> getAdsWithInfo(boolean haveTemp, QueryResult queryResult) {
        // fillQueryResult runs even when queryResult is null, so every read reprices the cache.
        fillQueryResult(queryResult);

        List<CacheInfo> cacheAdapterList;
        synchronized (cache) {
            cacheAdapterList = new ArrayList<>(cache);
        }
        // Staged ads are appended after the already sorted real cache copy, and candidate_list
        // shows that order before the final sort.
        if (haveTemp) {
            synchronized (tempCache) {
                cacheAdapterList.addAll(tempCache);
            }
        }

        if (queryResult != null) {
            queryResult.candidateList = buildCandidateListJson(cacheAdapterList);
        }
        // Sorting the copy merges staged ads into CacheInfo's order; the returned list is the
        // caller's to change.
        Collections.sort(cacheAdapterList);
        if (queryResult != null) {
            queryResult.summaryList = buildSummaryListJson(cacheAdapterList);
        }
        return cacheAdapterList;
    }

    public void destroyAll() {
        try {
            // Temp adapters are destroyed on this thread. One try covers the loop, so an exception
            // stops it before tempCache.clear and is sent as a detailed event.
            for (CacheInfo cache : tempCache) {
                if (cache != null) {
                    MCMediationAdapter adapter = cache.getMediationAdapter();
                    LogUtils.logIfEnabled("velvatra", "the destroy method is called, start to destroy temp cached ad, " + adapter.getLoadInfo());
                    adapter.destroy();
                }
            }
            tempCache.clear();
        } catch (Throwable e) {
            EventReporter.reportDetailed("unexpected temp destroy error", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getAppKey(), "");
        }

        try {
            // getCachedAds reprices and copies the cache first; each destroy has its own try, so
            // one failing adapter does not stop the rest.
            List<CacheInfo> cacheAdapterList = getCachedAds();
            if (cacheAdapterList == null) {
                return;
            }
            if (cacheAdapterList.size() <= 0) {
                return;
            }
            for (CacheInfo cache : cacheAdapterList) {
                try {
                    MCMediationAdapter adapter = cache.getMediationAdapter();
                    LogUtils.logIfEnabled("velvatra", "the destroy method is called, start to destroy cached ad, " + adapter.getLoadInfo());
                    adapter.destroy();
                } catch (Throwable throwable) {
                    LogUtils.logThrowable("velvatra", "destroy error", throwable);
                    throwable.printStackTrace();
                }
            }

            // cache here is the field again, since the loop variable of the same name is out of
            // scope.
            cache.clear();
        } catch (Throwable e) {
            EventReporter.reportDetailed("unexpected destroy error", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getAppKey(), "");
        }
    }

    public void destroyNativeAd(MCNativeAd mcNativeAd) {
        if (mcNativeAd != null) {
            LogUtils.logVelvatraPlain("[call] destroy, destroying native ad, mcNativeAd=" + mcNativeAd);
            // The native ad is marked expired before the cache is searched.
            mcNativeAd.setExpired();

            List<CacheInfo> oldCaches = getCachedAds();
            List<CacheInfo> cleanCaches = new ArrayList<>();
            if (oldCaches != null && oldCaches.size() > 0) {
                for (CacheInfo cached : oldCaches) {
                    // Matching uses identity with the given native ad; matching adapters are
                    // destroyed on this thread before their entries are removed.
                    if (cached.getNativeAd() == mcNativeAd) {
                        try {
                            MCMediationAdapter oldAdapter = cached.getMediationAdapter();
                            LogUtils.logIfEnabled("velvatra", "the destroy method is called, start to destroy ad, " + oldAdapter.getLoadInfo());
                            oldAdapter.destroy();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        cleanCaches.add(cached);
                    }
                }
            }

            if (!cleanCaches.isEmpty()) {
                synchronized (cache) {
                    cache.removeAll(cleanCaches);
                }
            }
        }
    }

    public void removeAd(CacheInfo adItem) {
        removeAdWithReport(adItem, false);
    }

    /**
     * skipConsumeReport set to true removes the item without step 7. The report is also skipped
     * when the item was not in the cache, so removing the same ad a second time sends nothing.
     */
    public void removeAdWithReport(CacheInfo adItem, boolean skipConsumeReport) {
        if (adItem != null) {
            boolean removed;
            synchronized (cache) {
                removed = cache.remove(adItem);
            }
            if (removed && !skipConsumeReport) {
                sendConsumeStepReport(adItem);
            }
        }
    }

    /**
     * Removes the given cache item from the real cache. Unlike {@link #removeAd}
     * this does not send a consume step report.
     *
     * @return true if the item was removed, false if it was no longer in the cache.
     */
    public boolean removeFromCache(CacheInfo adItem) {
        // Same removal as removeAd without the step 7 report; addToCacheWithLimit uses the return
        // value to know whether the lowest ad was still present.
        if (adItem == null) {
            return false;
        }
        synchronized (cache) {
            return cache.remove(adItem);
        }
    }

    /**
     * Returns the ready ads in sorted order. With ignoreCapped false the loop stops at the first
     * ready ad, so at most one is returned; with true every ready ad is returned.
     */
    public List<CacheInfo> pollReadyAds(boolean ignoreCapped, StrategyConfig abItem, int cacheSize) {
        List<CacheInfo> allCaches = getCachedAds();
        List<CacheInfo> cleanCaches = new ArrayList<>();
        JSONArray compareCharacteristics = new JSONArray();

        List<CacheInfo> availableCaches = new ArrayList<>();
        int index = 0;
        int filterResult = -1;
        // filterAds gets a null record array here, so its removals leave no records; it trims
        // allCaches, the local copy, and a code other than -1 skips the loop entirely.
        filterResult = filterAds(allCaches, adFormat, placementId, abItem, null);
        if (allCaches.size() > 0 && filterResult == -1) {
            for (CacheInfo cache : allCaches) {
                try {
                    final MCMediationAdapter adapter = cache.getMediationAdapter();
                    AdUnitConfig unitConfig = adapter.getLoadInfo().getMediationUnitInfo();
                    // These unit checks repeat those in filterAds on the trimmed list; failures
                    // are recorded in compareCharacteristics and skipped without removal.
                    int exclusion2 = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                            .checkUnitRate("", unitConfig, MetricsHelper.getFormatType(adFormat));
                    if (exclusion2 != -1) {
                        addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), false,
                                nextPriorityLevel(exclusion2), index, unitConfig.getUnitId() + "");
                        index++;
                        continue;
                    }

                    int mediationCode2 = MediationFilter.getInstance().checkFormatCap(adFormat, unitConfig);
                    if (mediationCode2 != -1) {
                        addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), false,
                                nextPriorityLevel(mediationCode2), index, unitConfig.getUnitId() + "");
                        index++;
                        continue;
                    }

                    // Not-ready ads are removed from the real cache, destroyed in the background
                    // and reported with discard reason 3, the same handling as in
                    // removeOutdatedAds.
                    if (!adapter.isAdReady()) {
                        if (VELVATRA.isLogDebug()) {
                            LogUtils.logIfEnabled("velvatra", "isAdReady removeOutdatedCache: " + cache.getAdInfo());
                        }

                        addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), false, 0, -1, "");
                        cleanCaches.add(cache);
                        ServiceHub.getInstance().executeMediation(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    adapter.destroy();
                                } catch (Throwable ignore) {
                                }
                            }
                        });
                        discardAdapterWithReason(adapter, 3);
                        index++;
                        continue;
                    }

                    LogUtils.logVelvatraPlain("is ad ready? true\n " + cache.getAdInfo());
                    availableCaches.add(cache);
                    addResultRecord(compareCharacteristics, adapter.getTrackingInfo(), true, -1, -1, "");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    index++;
                    continue;
                }

                // Reached only after a ready ad was added; skipped and failed items continue
                // before this check.
                if (!ignoreCapped) {
                    break;
                }
                index++;
            }

            if (!cleanCaches.isEmpty()) {
                synchronized (cache) {
                    cache.removeAll(cleanCaches);
                }
            }
        }

        // A positive cacheSize also sends a cache-check report. Success carries the first ready
        // ad's tracking info. Failure carries a new tracking info keyed by the first non-empty
        // request id found, with 1 when getRemoteConfig returns non-null and 4 otherwise.
        if (cacheSize > 0) {
            try {
                // Example: filterResult -1 and two ready ads send a success report with the first
                // one; a placement code c sends a failure report whose new tracking info carries
                // reason c.
                if (availableCaches.size() > 0 && filterResult == -1) {
                    EventReporter.reportBidResult(true, -1, availableCaches.get(0).getMediationAdapter().getTrackingInfo(),
                            compareCharacteristics, cacheSize);
                } else {
                    RemoteConfig reqKeyAbTestBean = SdkManager.getInstance().getRemoteConfig();
                    String reqKey = "";
                    // allCaches has already been trimmed by filterAds, so the request id is sought
                    // only among items that passed the unit checks.
                    for (CacheInfo item : allCaches) {
                        if (item == null) {
                            continue;
                        }
                        if (item.getMediationAdapter() == null) {
                            continue;
                        }
                        AdRequestInfo requestInfo = item.getMediationAdapter().getTrackingInfo();
                        if (requestInfo == null) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(requestInfo.getReqId())) {
                            reqKey = requestInfo.getReqId();
                            break;
                        }
                    }
                    AdTrackingInfo req = AdUtils.createTrackingInfo(reqKey, placementId, reqKeyAbTestBean, 0,
                            adFormat);
                    req.setReason(filterResult);
                    EventReporter.reportBidResult(false, reqKeyAbTestBean != null ? 1 : 4, req,
                            compareCharacteristics, cacheSize);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        return availableCaches;
    }

    /**
     * Not quiet and no QueryResult: steps 1 to 6 are sent, with empty payloads for steps 2, 3 and
     * 5.
     */
    public CacheInfo getWinAdapter(String showId, List<CacheInfo> adItems, boolean error, StrategyConfig abItem) {
        return getWinAdapterQuiet(showId, adItems, error, abItem, false);
    }

    /**
     * In quiet mode the compare step reports of steps 1 to 6 are skipped
     */
    public CacheInfo getWinAdapterQuiet(String showId, List<CacheInfo> adItems, boolean error, StrategyConfig abItem,
            boolean quiet) {
        return getWinAdapterWithInfo(showId, adItems, error, abItem, quiet, null);
    }

    /**
     * Picks the first ad of the list as the winner, notifies win and loss and sends the
     * compare step reports (1 strategy, 2 candidate_list, 3 summary_list, 4 filter_list,
     * 5 price_query_list, 6 removal_list).
     *
     * @param queryResult optional - the payloads of a previous cache read, reused for
     *                   steps 2/3/5; when null or missing, empty payloads are sent
     */
    public CacheInfo getWinAdapterWithInfo(String showId, List<CacheInfo> cacheAdapterList, boolean error, StrategyConfig abItem,
            boolean quiet, QueryResult queryResult) {
        JSONArray compareCharacteristics = new JSONArray();
        // reqKey, derived from showId, is the show id of every compare step and becomes the price
        // cp id of the winner and of each loser.
        String reqKey = AdPriceCalculator.createPriceCpId(showId);
        if (!quiet) {
            // Step 1 is sent before any filtering.
            sendCompareStepReport(reqKey, 1, buildStrategyPayload(), showId);
        }
        // Placement caps return a code without trimming; unit failures are removed from
        // cacheAdapterList and recorded.
        int filterResult = filterAds(cacheAdapterList, adFormat, placementId, abItem, compareCharacteristics);
        // Built before removeOutdatedAds adds its records, so filter_list holds only the cap and
        // rate failures from filterAds.
        String filterListPayload = quiet ? "" : buildFilterPayload(compareCharacteristics);
        JSONArray removalAcc = quiet ? null : new JSONArray();
        // This takes not-ready ads out of the real cache; the loop below drops them from
        // cacheAdapterList too. In quiet mode removalAcc is null, so no removal items are collected.
        removeOutdatedAds(cacheAdapterList, compareCharacteristics, removalAcc);
        if (!adFormat.isAdViewAd()) {
            // Walking backwards keeps the indexes valid while removing; an item that throws is
            // kept.
            for (int i = cacheAdapterList.size() - 1; i >= 0; i--) {
                try {
                    if (!cacheAdapterList.get(i).getMediationAdapter().isAdReady()) {
                        cacheAdapterList.remove(i);
                    }
                } catch (Throwable ignore) {
                }
            }
        }

        if (!quiet) {
            // Reuses payloads from an earlier getAdsWithInfo call so the report describes the list
            // the caller read; without them each step gets an empty wrapper.
            String cl6CandidatePayload = (queryResult != null && queryResult.candidateList != null)
                    ? queryResult.candidateList
                    : buildCandidateListJson(null);
            String cl6SummaryPayload = (queryResult != null && queryResult.summaryList != null)
                    ? queryResult.summaryList
                    : buildSummaryListJson(null);
            String cl6PricePayload = (queryResult != null && queryResult.priceQueryList != null)
                    ? queryResult.priceQueryList
                    : buildPriceQueryPayload(null);
            sendCompareStepReport(reqKey, 2, cl6CandidatePayload, showId);
            sendCompareStepReport(reqKey, 3, cl6SummaryPayload, showId);
            sendCompareStepReport(reqKey, 4, filterListPayload, showId);
            sendCompareStepReport(reqKey, 5, cl6PricePayload, showId);
            sendCompareStepReport(reqKey, 6, buildRemovalPayload(removalAcc), showId);
        }

        int len = cacheAdapterList.size();
        // A winner is chosen only when something is left and no placement code came back; index 0
        // is taken as it is, so the list order decides the winner.
        if (len != 0 && filterResult == -1) {
            CacheInfo winAdapterItem = cacheAdapterList.get(0);
            MCMediationAdapter winAdapter = winAdapterItem != null ? winAdapterItem.getMediationAdapter() : null;
            MCAdInfo winAdapterInfo = winAdapterItem != null ? winAdapterItem.getAdInfo() : null;
            if (winAdapter != null && winAdapterInfo != null) {
                try {
                    AdTrackingInfo winTrackingInfo = winAdapter.getTrackingInfo();
                    // The real show id combines the caller's show id, the winner's request id and
                    // the current time; the caller's id is kept separately as the origin show id
                    // that step 7 uses.
                    String realShowId = AdPriceCalculator.createShowId(showId, winTrackingInfo.getRequestId(), System.currentTimeMillis());
                    Logger.logDebug("showId", "showId = " + realShowId);
                    winTrackingInfo.setShowId(realShowId);
                    winTrackingInfo.setPriceCpId(reqKey);
                    winTrackingInfo.setOriginShowId(showId != null ? showId : "");
                    Map<String, Object> notifyExtras = new HashMap<>();
                    notifyExtras.put("weight", winAdapter.getLoadInfo().getWeight());
                    String waterfallInfo = null;
                    AdTrackingInfo winAdapterInfo2 = null;
                    // A runner-up supplies the second price multiplied by 1000, plus its origin
                    // data and mediation name; waterfall info is attached only when the winner is
                    // from mediation 1. Example: a runner-up price of 0.002 gives second_price
                    // 2.0.
                    boolean hasSecondPrice = cacheAdapterList.size() > 1;
                    if (hasSecondPrice) {
                        CacheInfo secondAdapterItem = cacheAdapterList.get(1);
                        MCAdInfo secondAdapterInfo = secondAdapterItem.getAdInfo();
                        IAdInfo secondAdInfo = (IAdInfo) secondAdapterInfo;
                        winAdapterInfo2 = secondAdapterItem.getMediationAdapter().getTrackingInfo();

                        double secondPrice = AdPriceCalculator.getPrice(secondAdInfo);
                        notifyExtras.put("second_price", secondPrice * 1000);
                        notifyExtras.put("origin_irld", secondAdInfo.getOriginJsonString());
                        notifyExtras.put("bidding_name", secondAdapterItem.getMediationAdapter().getMediationName());
                        waterfallInfo = buildWaterfallInfo(cacheAdapterList);
                        if (winAdapterInfo.getMediationId() == 1 && waterfallInfo != null) {
                            notifyExtras.put("waterfall_info", waterfallInfo);
                        }
                    }

                    LogUtils.logIfEnabled("velvatra",
                            "getWinMediationAdapter, notify win ad info=" + winAdapterInfo + "\n, notifyExtra="
                                    + notifyExtras + "\n " + winAdapter.getLoadInfo());
                    // The win link and notifyWin come before the loss notices; an exception
                    // anywhere in this block is printed and the winner is still returned.
                    linkTrackingInfo(winTrackingInfo, winAdapterInfo2);
                    winAdapter.notifyWin(notifyExtras);
                    if (hasSecondPrice) {
                        notifyLosers(cacheAdapterList, winAdapter, winAdapterInfo, winTrackingInfo, reqKey, waterfallInfo);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // abItem is read outside the try, so it must be non-null whenever a winner exists.
                // When its switch is on and the real cache holds a mediation 4 ad, the bid task
                // for this show is cancelled with the full candidate list.
                if (abItem.isAmBpSw() && hasMediationFourAd()) {
                    BidRequest notifyInfo = new BidRequest();
                    notifyInfo.requestId = showId;
                    notifyInfo.placementId = placementId;
                    notifyInfo.priceCpId = reqKey;
                    notifyInfo.config = abItem;
                    notifyInfo.items = cacheAdapterList;
                    BidManager.getInstance(context).cancelTask(notifyInfo);
                }

                return winAdapterItem;
            }

            LogUtils.logVelvatraPlain("getWinMediationAdapter, winAdapter or winAdInfo is null.");
            // With error set, a winner slot with a null adapter or null ad info reports value 2
            // against reqKey.
            if (error) {
                RemoteConfig reqKeyAbTestBean = SdkManager.getInstance().getRemoteConfig();
                AdTrackingInfo req = AdUtils.createTrackingInfo(showId != null ? showId : "", placementId, reqKeyAbTestBean, 0, adFormat);
                EventReporter.reportValue(req, reqKey, 2);
            }
            return null;
        }

        // Failure path when the list ended empty or a placement code came back. The event type is
        // that code, or 1 or 4 depending on whether a remote config exists; the value report is 1
        // for an empty list and 2 otherwise. Example: placement code c with three ads gives stage
        // c and value 2.
        if (error) {
            RemoteConfig reqKeyAbTestBean = SdkManager.getInstance().getRemoteConfig();
            AdTrackingInfo req = AdUtils.createTrackingInfo(showId != null ? showId : "", placementId, reqKeyAbTestBean, 0, adFormat);
            req.setReason(filterResult);
            int eventType = filterResult == -1 ? (reqKeyAbTestBean != null ? 1 : 4) : filterResult;
            EventReporter.reportStage(req, eventType, compareCharacteristics.toString());
            EventReporter.reportValue(req, reqKey, len == 0 ? 1 : 2);
        }
        return null;
    }

    public CacheInfo getFirstAd() {
        // The check and the read are two separate calls on the synchronized list; the first item
        // is the top of CacheInfo's order after the last sort.
        return cache.isEmpty() ? null : cache.get(0);
    }

    public boolean isCacheEmpty() {
        return cache.isEmpty();
    }

    /**
     * Goes through getCachedAds, so calling it also reprices and re-sorts the cache; returns true
     * as soon as any cached ad reports mediation id 4.
     */
    public boolean hasMediationFourAd() {
        List<CacheInfo> ads = getCachedAds();
        for (CacheInfo item : ads) {
            if (item.getAdInfo().getMediationId() == 4) {
                return true;
            }
        }
        return false;
    }


}
