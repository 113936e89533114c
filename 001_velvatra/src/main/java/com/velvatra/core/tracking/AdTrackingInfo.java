/*
 * Keeps the state, timestamps, prices and counters of one ad and turns them into the JSON body of
 * a tracking event whose kind is the integer tkType. buildRequestJson starts from the parent's
 * JSON, runs the shared put helpers, each of which writes its keys only for its own list of tkType
 * values, and then adds the keys that belong to one type. Metric figures are read from the
 * AdMetricsManager singleton under the keys "app", "placement:<id>" and "format:<type>"; every
 * other value comes from fields that callers fill through the setters before building. Each helper
 * catches its own exceptions, so a failure loses only the keys not yet written. copy clones
 * through super.clone and leaves the map and detail objects shared with the source.
 */
package com.velvatra.core.tracking;

import android.text.TextUtils;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.util.Logger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 广告信息类
 */

public class AdTrackingInfo extends AdRequestInfo implements Cloneable{
    public static final String TAG = "AdTrackingInfo";

    /**
     * Values for status; setStatus accepts any int, and tkType 2 sends the raw value under
     * "status".
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_LOADING = 1;
    public final static int STATE_READY = 2;

    public int status =STATE_IDLE;

    public int loadStatus = 0;

    /**
     * Epoch milliseconds, since putAdTimings subtracts it from adCloseTs or
     * System.currentTimeMillis(); 0 or less counts as unset and gives a load-to-close duration of
     * 0.
     */
    public long loadStartTs;

    /**
     * Show start in epoch milliseconds; 0 or less makes ad_show_dur 0.
     */
    public long adShowStartTs;

    /**
     * 0 or less means the ad has not closed, and putAdTimings then measures up to the current
     * time.
     */
    public long adCloseTs;

    public int slotIndex;
    public int slotCount;
    public Map<String,Object>localExtras;
    public String placementName;
    /**
     * Sent as request_id_from_format only when non-empty.
     */
    public String requestId;
    /**
     * markReady sets 1 and isReady tests for exactly 1, so any other value reads as not ready.
     */
    public int readyFlag;
    public int placementLevel;
    public int ecpmLevel;

    public long firstLaunchTs;

    public long lastLaunchTs;

    /**
     * Sent as app_dur_scene for tkType 29 together with the enter and exit times below.
     */
    public int appDurScene;
    /**
     * Both are epoch timestamps for tkType 29; 0 counts as unset and yields an app_dur_cur of 0.
     */
    public long appEnterTs;
    public long appExitTs;
    public long loadTs;
    public long readyTs;


    public int rewardFlag;
    public int rewardCount;
    public long rewardStartTs;
    public long rewardEndTs;
    /**
     * These four are sent only for tkType 17, nested in init_d under the keys type, result,
     * err_code and error_msg in that order, so the JSON names differ from the field names.
     */
    public int clickCount;
    public int closeCount;
    public int dismissCount;
    public String dismissMsg;

    /**
     * Sent for tkType 25, 22 and 23 respectively as reward_d, win_d and loss_d; a null object
     * leaves its key out.
     */
    public PlayStatus rewardDetails;
    public BidPayload winDetails;
    public BidPayload lossDetails;
    public Map<String, Object>extraMap;

    /**
     * Sent for tkType 10 as isload, 1 or 0.
     */
    public boolean loaded;

    /**
     * Sent as reason for tkType 10 and 12.
     */
    public int reason;

    public String reasonMsg;

    public double ecpmValue;
    public double ecpmRaw;

    public String priceCpId;

    /**
     * anrNum, dynScore, staticScore and anrHitType are sent together by putAnrData.
     */
    public int anrNum;

    public long filledTs;

    public int dynScore;

    public int staticScore;

    /**
     * Defaults to "1"; setStrategySource(int) stores the decimal text, e.g. 3 becomes "3", and it
     * is sent alongside is_first_launch_req.
     */
    public String strategySource = "1";

    public int anrHitType;

    /**
     * A null value is sent as "2" by putFirstLaunchData.
     */
    public String firstLaunchType;
    /**
     * The current order count and amount are sent for tkType 28 next to the app-wide totals from
     * the metrics manager.
     */
    public int orderCountCur;
    public double orderAmtCur;
    /**
     * Prices are kept as text and sent unchanged by putBidPrices; only bidPriceType is numeric.
     */
    public int bidPriceType;
    public String estCmpPrice;
    public String sdkApiPrice;
    public String srvPrice;
    public String srvPriceCny;

    public String extraStr;
    public boolean extraFlag;
    public double extraRate;

    public AdTrackingInfo() {
        super();
    }

    /**
     * Covers tkType 2, 4, 6, 8, 9, 13, 22, 23 and 25, the same set putPriceCpId uses. A null
     * String price leaves no key, since JSONObject.put with a null value removes the mapping; an
     * exception stops the later puts but keeps the earlier ones.
     */
    public final void putBidPrices(JSONObject jsonObject,int tkType) {
        if (jsonObject != null && (tkType == 2 || tkType == 4 || tkType == 6 || tkType == 13 || tkType == 25 || tkType == 8 || tkType == 9 || tkType == 22 || tkType == 23)) {
            try {
                jsonObject.put("bidprice_type", this.bidPriceType);
                jsonObject.put("est_cmp_price", this.estCmpPrice);
                jsonObject.put("sdk_api_price", this.sdkApiPrice);
                jsonObject.put("srv_price", this.srvPrice);
                jsonObject.put("srv_price_cny", this.srvPriceCny);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * This list is putAnrData's list plus 25; every other tkType returns without touching the
     * JSON.
     */
    public final void putRequestId(JSONObject jsonObject, int tkType) {
        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 22:
            case 23:
            case 25:
                try {
                    // TextUtils.isEmpty treats null and "" alike, so either leaves the key out.
                    if (jsonObject == null || TextUtils.isEmpty(this.requestId)) {
                        return;
                    }
                    jsonObject.put("request_id_from_format", this.requestId);
                } catch (Throwable ignored) {
                }
                break;
            default:
                return;
        }
    }

    /**
     * Covers 1, 2, 4, 6, 10, 12, 13, 22 and 23, so unlike the request-id and ANR helpers it skips
     * 8, 9 and 25; both keys are written and then logged together.
     */
    public final void putFirstLaunchData(JSONObject jsonObject, int tkType) {
        if (jsonObject != null) {
            if (tkType == 1 || tkType == 2 || tkType == 4 || tkType == 6 || tkType == 10 || tkType == 12 || tkType == 13 || tkType == 22 || tkType == 23) {
                try {
                    String str = this.firstLaunchType;
                    if (str == null) {
                        str = "2";
                    }
                    jsonObject.put("is_first_launch_req", str);
                    jsonObject.put("strategy_source", this.strategySource);
                    Logger.logInfo(TAG, "[v4210] setDataByFirstLaunchReq: tkType=" + tkType + ", is_first_launch_req=" + str + ", strategy_source=" + this.strategySource);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * NaN and infinite values become 0 because JSONObject rejects non-finite doubles with an
     * exception, which would otherwise drop the key; e.g. an eCPM of 0.0/0.0 is sent as 0. A null
     * jsonObject throws inside the try and is ignored.
     */
    public static void putDouble(JSONObject jsonObject, String str, double value) {
        try {
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                value = 0;
            }
            jsonObject.put(str, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds lifetime, current-session and per-session-average metrics for the placement, the ad
     * format and the whole app. The placement and format blocks are skipped when getPlacementId or
     * getFormat returns null; the app block always runs. Any exception stops the remaining keys,
     * but those already written stay.
     */
    public final void putDriveMetrics(JSONObject jsonObject, int tkType) {
        String placementKey;
        String formatKey;
        String str;
        // Each put helper keeps its own tkType list, and this one is the widest, adding 16, 21,
        // 28, 29 and 30; a new event type must be added to every list whose keys it should carry.
        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 16:
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
            case 30:
                if (jsonObject == null) {
                    return;
                }
                try {
                    AdMetricsManager instance = AdMetricsManager.getInstance();
                    String placementId = getPlacementId();

                    Logger.logInfo(TAG, "[v4210] setDataByDriveMetrics: plId=" + placementId + ", adType=" + getFormat());

                    if (placementId != null) {
                        // Keys are namespaced strings, e.g. placement id 123 gives
                        // "placement:123".
                        placementKey = "placement:" + placementId;
                    }else{
                        placementKey = null;
                    }
                    String adType = getFormat();
                    if (adType != null) {
                        formatKey = "format:" + adType;
                    }else{
                        formatKey = null;
                    }
                    str = "app";
                    // The app-wide session count is the divisor for the placement, format and app
                    // averages alike, so it is read before those blocks.
                    AdMetricsManager.MetricsData appTotal = instance.getMetrics(str);
                    double sessionCount = appTotal.sessionCount;
                    if (placementKey != null) {
                        AdMetricsManager.MetricsData placementTotal = instance.getMetrics(placementKey);
                        AdMetricsManager.MetricsData placementSession = instance.getSessionMetrics(placementKey);
                        String str2 = "pl_imp_cnt_total";
                        putDouble(jsonObject, str2, placementTotal.impCount);
                        putDouble(jsonObject, "pl_rev_total", placementTotal.revenue);
                        // eCPM keys are written only when at least one impression exists, so a
                        // receiver sees the key missing rather than 0.
                        if (placementTotal.impCount > 0.0d) {
                            putDouble(jsonObject, "pl_ecpm_total", placementTotal.ecpm);
                        }
                        putDouble(jsonObject, "pl_imp_cnt_sess", placementSession.impCount);
                        putDouble(jsonObject, "pl_rev_sess", placementSession.revenue);
                        if (placementSession.impCount > 0.0d) {
                            putDouble(jsonObject, "pl_ecpm_avg_sess", placementSession.ecpm);
                        }
                        // Average over the earlier sessions: the last session's figures are taken
                        // out and the rest divided by sessionCount - 1; e.g. 4 sessions, 30
                        // impressions in total and 6 in the last give (30 - 6) / 3 = 8. With one
                        // session or none the average is 0, which also avoids a division by zero.
                        double placementImpAvg = sessionCount > 1.0d ? (placementTotal.impCount - placementTotal.lastSessionImpCount) / (sessionCount - 1.0d) : 0.0d;
                        double placementRevAvg = sessionCount > 1.0d ? (placementTotal.revenue - placementTotal.lastSessionRevenue) / (sessionCount - 1.0d) : 0.0d;
                        putDouble(jsonObject, "pl_imp_cnt_avg_per_sess", placementImpAvg);
                        putDouble(jsonObject, "pl_rev_avg_per_sess", placementRevAvg);
                        if (placementTotal.impCount > 0.0d) {
                            putDouble(jsonObject, "pl_first_imp_ecpm", placementTotal.firstImpEcpm);
                        }
                    }
                    if (formatKey != null) {
                        AdMetricsManager.MetricsData formatTotal = instance.getMetrics(formatKey);
                        AdMetricsManager.MetricsData formatSession = instance.getSessionMetrics(formatKey);
                        String str3 = "ad_type_imp_cnt_total";
                        putDouble(jsonObject, str3, formatTotal.impCount);
                        putDouble(jsonObject, "ad_type_rev_total", formatTotal.revenue);
                        if (formatTotal.impCount > 0.0d) {
                            putDouble(jsonObject, "ad_type_ecpm_total", formatTotal.ecpm);
                        }
                        putDouble(jsonObject, "ad_type_imp_cnt_sess", formatSession.impCount);
                        putDouble(jsonObject, "ad_type_rev_sess", formatSession.revenue);
                        if (formatSession.impCount > 0.0d) {
                            putDouble(jsonObject, "ad_type_ecpm_avg_sess", formatSession.ecpm);
                        }
                        double formatImpAvg = sessionCount > 1.0d ? (formatTotal.impCount - formatTotal.lastSessionImpCount) / (sessionCount - 1.0d) : 0.0d;
                        double formatRevAvg = sessionCount > 1.0d ? (formatTotal.revenue - formatTotal.lastSessionRevenue) / (sessionCount - 1.0d) : 0.0d;
                        putDouble(jsonObject, "ad_type_imp_cnt_avg_per_sess", formatImpAvg);
                        putDouble(jsonObject, "ad_type_rev_avg_per_sess", formatRevAvg);
                        if (formatTotal.impCount > 0.0d) {
                            putDouble(jsonObject, "ad_type_first_imp_ecpm", formatTotal.firstImpEcpm);
                        }
                    }
                    // Same "app" key as appTotal, but the session-scoped figures.
                    AdMetricsManager.MetricsData appSession = instance.getSessionMetrics(str);
                    String str4 = "app_imp_cnt_total";
                    putDouble(jsonObject, str4, appTotal.impCount);
                    putDouble(jsonObject, "app_rev_total", appTotal.revenue);
                    if (appTotal.impCount > 0.0d) {
                        putDouble(jsonObject, "app_ecpm_total", appTotal.ecpm);
                    }
                    putDouble(jsonObject, "app_imp_cnt_sess", appSession.impCount);
                    putDouble(jsonObject, "app_rev_sess", appSession.revenue);
                    if (appSession.impCount > 0.0d) {
                        putDouble(jsonObject, "app_ecpm_avg_sess", appSession.ecpm);
                    }
                    putDouble(jsonObject, "app_sess_cnt_total", appTotal.sessionCount);
                    double appImpAvg = sessionCount > 1.0d ? (appTotal.impCount - appTotal.lastSessionImpCount) / (sessionCount - 1.0d) : 0.0d;
                    double appRevAvg = sessionCount > 1.0d ? (appTotal.revenue - appTotal.lastSessionRevenue) / (sessionCount - 1.0d) : 0.0d;
                    putDouble(jsonObject, "app_imp_cnt_avg_per_sess", appImpAvg);
                    putDouble(jsonObject, "app_rev_avg_per_sess", appRevAvg);
                    if (appTotal.impCount > 0.0d) {
                        putDouble(jsonObject, "app_first_imp_ecpm", appTotal.firstImpEcpm);
                        return;
                    }
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The int fields default to 0, so a listed type carries zeros when nothing was set.
     */
    public final void putAnrData(JSONObject jsonObject, int tkType) {
        switch (tkType) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 22:
            case 23:
                try {
                    if (jsonObject == null) {
                        return;
                    }
                    jsonObject.put("anr_num", this.anrNum);
                    jsonObject.put("dyn_score", this.dynScore);
                    jsonObject.put("static_score", this.staticScore);
                    jsonObject.put("anr_hit_type", this.anrHitType);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Same tkType set as putBidPrices; a null priceCpId leaves no key.
     */
    public final void putPriceCpId(JSONObject jsonObject, int tkType) {
        if (jsonObject != null) {
            if (tkType == 2 || tkType == 4 || tkType == 6 || tkType == 13 || tkType == 25 || tkType == 8 || tkType == 9 || tkType == 22 || tkType == 23) {
                try {
                    jsonObject.put("price_cp_id", this.priceCpId);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getStrategySource() {
        return this.strategySource;
    }

    public void setStrategySource(String strategySource) {
        this.strategySource = strategySource;
    }

    /**
     * Stores the decimal text of the number.
     */
    public void setStrategySource(int i) {
        this.strategySource = String.valueOf(i);
    }

    public String getFirstLaunchType() {
        return this.firstLaunchType;
    }

    public void setFirstLaunchType(String str) {
        this.firstLaunchType = str;
    }

    public int getOrderCountCur() {
        return this.orderCountCur;
    }

    public void setOrderCountCur(int i) {
        this.orderCountCur = i;
    }

    public double getOrderAmtCur() {
        return this.orderAmtCur;
    }

    public void setOrderAmtCur(double d) {
        this.orderAmtCur = d;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getAnrHitType() {
        return this.anrHitType;
    }

    public void setAnrHitType(int i) {
        this.anrHitType = i;
    }

    public int getStaticScore() {
        return this.staticScore;
    }

    public void setStaticScore(int i) {
        this.staticScore = i;
    }

    public int getDynScore() {
        return this.dynScore;
    }

    public void setDynScore(int i) {
        this.dynScore = i;
    }

    public int getAnrNum() {
        return this.anrNum;
    }

    public void setAnrNum(int anrNum) {
        this.anrNum = anrNum;
    }

    public int getBidPriceType() {
        return this.bidPriceType;
    }

    public void setBidPriceType(int i) {
        this.bidPriceType = i;
    }

    public String getEstCmpPrice() {
        return this.estCmpPrice;
    }

    public void setEstCmpPrice(String str) {
        this.estCmpPrice = str;
    }

    public String getSdkApiPrice() {
        return this.sdkApiPrice;
    }

    public void setSdkApiPrice(String str) {
        this.sdkApiPrice = str;
    }

    public String getSrvPrice() {
        return this.srvPrice;
    }

    public void setSrvPrice(String str) {
        this.srvPrice = str;
    }

    public String getSrvPriceCny() {
        return this.srvPriceCny;
    }

    public void setSrvPriceCny(String str) {
        this.srvPriceCny = str;
    }


    public int getEcpmLevel() {
        return this.ecpmLevel;
    }

    public void setEcpmLevel(int ecpmLevel) {
        this.ecpmLevel = ecpmLevel;
    }

    public int getPlacementLevel() {
        return this.placementLevel;
    }

    public void setPlacementLevel(int placementLevel) {
        this.placementLevel = placementLevel;
    }

    public void markReady() {
        this.readyFlag=1;
    }
    public boolean isReady() {
        return this.readyFlag == 1;
    }

    public long getFirstLaunchTs() {
        return this.firstLaunchTs;
    }

    public void setFirstLaunchTs(long firstLaunchTs) {
        this.firstLaunchTs = firstLaunchTs;
    }
    public long getLastLaunchTs() {
        return this.lastLaunchTs;
    }

    public void setLastLaunchTs(long lastLaunchTs) {
        this.lastLaunchTs = lastLaunchTs;
    }

    public long getLoadStartTs() {
        return this.loadStartTs;
    }

    public void setLoadStartTs(long loadStartTs) {
        this.loadStartTs = loadStartTs;
    }

    public long getAdShowStartTs() {
        return this.adShowStartTs;
    }

    public void setAdShowStartTs(long adShowStartTs) {
        this.adShowStartTs = adShowStartTs;
    }

    public long getAdCloseTs() {
        return this.adCloseTs;
    }

    public void setAdCloseTs(long adCloseTs) {
        this.adCloseTs = adCloseTs;
    }
    public int getAppDurScene() {
        return this.appDurScene;
    }

    public void setAppDurScene(int appDurScene) {
        this.appDurScene = appDurScene;
    }
    public long getAppEnterTs() {
        return this.appEnterTs;
    }

    public void setAppEnterTs(long appEnterTs) {
        this.appEnterTs = appEnterTs;
    }

    public long getAppExitTs() {
        return this.appExitTs;
    }

    public void setAppExitTs(long appExitTs) {
        this.appExitTs = appExitTs;
    }

    public String getPlacementName() {
        return placementName;
    }
    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public Map<String, Object> getLocalExtras() {
        return localExtras;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }

    public void setStatus(int status) {
        this.status= status;
    }
    public int getStatus() {
        return status;
    }
    public void setLoadStatus(int status) {
        this.loadStatus = status;
    }
    public void setFilledTs(long filledTs) {
        this.filledTs = filledTs;
    }
    public long getFilledTs() {
        return filledTs;
    }

    public long getLoadTs() {
        return loadTs;
    }

    public void setLoadTs(long loadTs) {
        this.loadTs = loadTs;
    }

    public void setReadyTs(long readyTs) {
        this.readyTs = readyTs;
    }
    public long getReadyTs() {
        return readyTs;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
    public String getReasonMsg() {
        return reasonMsg;
    }

    public void setReasonMsg(String reasonMsg) {
        this.reasonMsg = reasonMsg;
    }

    /**
     * Keys shared by several types are added first by the put helpers, each of which checks tkType
     * itself; the switch then adds keys for one type only. Any exception ends the additions and
     * the object is returned with whatever was written. A null from super.buildRequestJson is
     * returned as null.
     */
    @Override
    public JSONObject buildRequestJson(int tkType) {

        // The helpers write disjoint key sets, so their order does not change the result; the
        // switch then adds keys for one type only.
        JSONObject jsonObject = super.buildRequestJson(tkType);
        try {
            putBidPrices(jsonObject, tkType);
            putPriceCpId(jsonObject, tkType);

            putAnrData(jsonObject, tkType);
            putRequestId(jsonObject, tkType);
            putFirstLaunchData(jsonObject, tkType);
            putDriveMetrics(jsonObject, tkType);
            switch (tkType) {

                case 2:
                    jsonObject.put("status",status);
                    jsonObject.put("filledtime",filledTs);
                    break;

                case 12:
                    jsonObject.put("loadtime", filledTs);
                    jsonObject.put("filledtime",filledTs);
                    jsonObject.put("reason",this.reason);
                    break;
                case 10:
                    // Sent as the number 1 or 0, not as a JSON boolean.
                    jsonObject.put("isload",this.loaded? 1 :0);
                    jsonObject.put("reason",this.reason);
                    break;

                case 17:
                    // Built separately and nested under init_d; the inner try lets init_d still be
                    // added with whatever keys were written if one of these puts fails.
                    JSONObject initJson = new JSONObject();
                    try {
                        initJson.put("type", clickCount);
                        initJson.put("result", closeCount);
                        initJson.put("err_code", dismissCount);
                        initJson.put("error_msg", dismissMsg);
                    } catch (Throwable e) {
                        try {
                            e.printStackTrace();
                        } catch (Throwable e2) {
                            e = e2;
                            e.printStackTrace();
                            return jsonObject;

                        }
                    }

                    jsonObject.put("init_d", initJson);

                    break;

                case 25:
                    // Each detail object is optional; when null its key is left out instead of
                    // being sent as null.
                    if (this.rewardDetails != null) {
                        jsonObject.put("reward_d",this.rewardDetails.toJson());
                    }
                    break;

                case 22:

                    if (this.winDetails != null) {
                        jsonObject.put("win_d",this.winDetails.getJson());
                    }
                    break;

                case 23:
                    if (this.lossDetails != null) {
                        jsonObject.put("loss_d", this.lossDetails.getJson());
                    }
                    break;

                case 28:
                    // Types 28, 29 and 30 also carry the metric keys from putDriveMetrics; these
                    // helpers null-check and catch on their own.
                    putOrderData(jsonObject);
                    break;

                case 29:
                    putAppSessionData(jsonObject);
                    break;

                case 30:
                    putAdTimings(jsonObject);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void putAdTimings(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            long showStartTs = this.adShowStartTs;
            long closeTs = this.adCloseTs;
            // An ad still open is measured up to now, e.g. show start 10000, close 0 and now 25000
            // give a close time of 25000.
            if (closeTs <= 0) {
                closeTs = System.currentTimeMillis();
            }
            long loadStart = this.loadStartTs;

            jsonObject.put("ad_start_ts", showStartTs);
            jsonObject.put("ad_close_ts", closeTs);

            // With the example above, ad_show_dur is 25000 - 10000 = 15000; an unset start gives 0
            // instead of a duration from the epoch.
            long showDur = showStartTs > 0 ? closeTs - showStartTs : 0;
            long loadToCloseDur = loadStart > 0 ? closeTs - loadStart : 0;


            jsonObject.put("ad_show_dur", showDur);
            jsonObject.put("ad_load_to_close_dur", loadToCloseDur);

        } catch (Throwable ignored) {
        }
    }

    public void putOrderData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            // Totals come from the app-wide metrics, the current values from this object.
            AdMetricsManager.MetricsData appMetrics = AdMetricsManager.getInstance().getMetrics("app");
            // Counts are sent as strings and the total is truncated to int first, e.g. 3.0 becomes
            // "3", while the amounts go through putDouble as numbers.
            jsonObject.put("order_cnt_cur", String.valueOf(this.orderCountCur));
            jsonObject.put("order_cnt_total", String.valueOf((int) appMetrics.orderCount));
            putDouble(jsonObject, "order_amt_cur", this.orderAmtCur);
            putDouble(jsonObject, "order_amt_total", appMetrics.orderAmount);
        } catch (Throwable ignored) {
        }
    }
    public void putAppSessionData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            long enterTs = this.appEnterTs;
            // Only a positive enter time with a later exit gives a duration, e.g. enter 1000 and
            // exit 4000 give 3000; an unset or earlier exit gives 0.
            long durCur = (enterTs <= 0 || this.appExitTs <= enterTs) ? 0L : this.appExitTs - enterTs;
            jsonObject.put("app_dur_scene",this.appDurScene);
            jsonObject.put("app_enter_ts", this.appEnterTs);
            jsonObject.put("app_exit_ts", this.appExitTs);
            jsonObject.put("app_dur_cur", durCur);

        } catch (Throwable ignored) {
        }
    }

    public AdTrackingInfo copy() {
        try {
            // The clone copies primitives and Strings, so later setters on the copy do not change
            // the source.
            AdTrackingInfo adTrackingInfo = (AdTrackingInfo) super.clone();
            // These reference fields point to the same objects as in the source, so a change to
            // the map or a detail object through either instance shows in both.
            adTrackingInfo.localExtras = this.localExtras;
            adTrackingInfo.rewardDetails = this.rewardDetails;
            adTrackingInfo.winDetails = this.winDetails;
            adTrackingInfo.lossDetails = this.lossDetails;
            return adTrackingInfo;
        } catch (Throwable ignored) {
            // If cloning throws, the source itself is returned, so a caller cannot count on
            // getting a separate instance.
            return this;
        }
    }

    public void setRewardFlag(int rewardFlag) {
        this.rewardFlag = rewardFlag;
    }

    public void setRewardCount(int rewardCount) {
        this.rewardCount = rewardCount;
    }

    public void setRewardStartTs(long rewardStartTs) {
        this.rewardStartTs = rewardStartTs;
    }
    public void setRewardEndTs(long rewardEndTs) {
        this.rewardEndTs = rewardEndTs;
    }

    public long getRewardStartTs() {
        return this.rewardStartTs;
    }

    public long getRewardEndTs() {
        return this.rewardEndTs;
    }
    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }
    public void setCloseCount(int closeCount) {
        this.closeCount = closeCount;
    }

    public void setDismissCount(int dismissCount) {
        this.dismissCount = dismissCount;
    }

    public void setDismissMsg(String dismissMsg) {
        this.dismissMsg = dismissMsg;
    }

    public void setRewardDetails(PlayStatus playStatus) {
        this.rewardDetails = playStatus;
    }

    public void setWinDetails(BidPayload info) {
        this.winDetails = info;
    }
    public void setLossDetails(BidPayload info) {
        this.lossDetails = info;
    }

    public Map<String, Object> getExtraMap() {
        return this.extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
    }

    public double getEcpmValue() {
        return this.ecpmValue;
    }

    public void setEcpmValue(double ecpmValue) {
        this.ecpmValue = ecpmValue;
    }

    public double getEcpmRaw() {
        return this.ecpmRaw;
    }

    public void setEcpmRaw(double ecpmRaw) {
        this.ecpmRaw = ecpmRaw;
    }

    public void setPriceCpId(String priceCpId) {
        this.priceCpId = priceCpId;
    }

    public String getExtraStr() {
        return this.extraStr;
    }

    public void setExtraStr(String extraStr) {
        this.extraStr = extraStr;
    }


    public boolean isExtraFlag() {
        return this.extraFlag;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    public double getExtraRate() {
        return this.extraRate;
    }

    public void setExtraRate(double extraRate) {
        this.extraRate = extraRate;
    }
}
