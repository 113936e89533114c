package com.velvatra.core.util;

import android.content.Context;

import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.tracking.AdTrackingInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fills an AdTrackingInfo step by step as a load goes on: ids and strategy when the load starts,
 * the ad source when its request starts, the adapter when it is initialized, and the filled ad
 * with its prices. Every step leaves the fields of the other steps as they are.
 */
public class AdUtils {

    /**
     * session becomes the request id (req_id) and flow id shared by all records of one load;
     * loadType is kept as the refresh type, which the load process reads back as its load type.
     */
    public static AdTrackingInfo createTrackingInfo(String session, String placementId, RemoteConfig remoteConfig,
                                                    int loadType, MCAdFormat adFormat) {
        AdTrackingInfo trackingInfo = new AdTrackingInfo();
        trackingInfo.setReqId(session);
        trackingInfo.setFlowId(session);
        trackingInfo.setPlId(placementId);
        trackingInfo.setRefreshType(loadType);
        if (adFormat != null) {
            trackingInfo.setFormat(String.valueOf(DefaultConfig.toFormatCode(adFormat)));
        }
        trackingInfo.setTimestamp(System.currentTimeMillis());
        fillTrackingInfo(trackingInfo, remoteConfig,
                remoteConfig != null ? remoteConfig.getSlotRuleByKey(placementId) : null);
        return trackingInfo;
    }

    /**
     * App-level A/B ids come from the remote config, the rest from the place setting. A null
     * argument leaves its fields as they are.
     */
    public static void fillTrackingInfo(AdTrackingInfo trackingInfo, RemoteConfig remoteConfig, StrategyConfig placeSetting) {
        if (trackingInfo == null) {
            return;
        }
        if (remoteConfig != null) {
            trackingInfo.setAppAbIds(remoteConfig.getAppAbIds());
            trackingInfo.setSendChannelFromSw(remoteConfig.getSendChannelFromSwitch());
        }
        if (placeSetting != null) {
            trackingInfo.setFormat(String.valueOf(placeSetting.getFormat()));
            trackingInfo.setSegId(placeSetting.getSegId());
            trackingInfo.setAbId(placeSetting.getAbId());
            trackingInfo.setAbItemId(placeSetting.getAbItemId());
            trackingInfo.setSliceId(placeSetting.getSliceId());
            trackingInfo.setSliceItemId(placeSetting.getSliceItemId());
            trackingInfo.setWfUuid(placeSetting.getWfUuid());
            trackingInfo.setLscbType(placeSetting.getLscbType());
            trackingInfo.setLscbCacheType(placeSetting.getLscbCacheType());
            trackingInfo.setMPc(placeSetting.getMpcConfig());
            trackingInfo.setWaitPriceSw(placeSetting.getWaitPriceSw());
            trackingInfo.setWaitPriceT(placeSetting.getWaitPriceT());
            trackingInfo.setSendChannelFromSw(placeSetting.getSendChannelFromSw());
            trackingInfo.setPluginEnabled(placeSetting.isBpTkSw());
        }
    }

    /**
     * The app's load extras, copied so a later setExtras on the controller does not change what
     * this load reported.
     */
    public static void applyExtraMap(AdTrackingInfo trackingInfo, Map<String, Object> extras) {
        if (trackingInfo == null || extras == null) {
            return;
        }
        trackingInfo.setExtraMap(new HashMap<>(extras));
    }

    /**
     * The ad source one AdLoadTask requests. mediation_pl_id is the placement id the load info
     * takes from the unit's content.
     */
    public static void fillMediationUnitInfo(AdTrackingInfo trackingInfo, AdUnitConfig unitInfo) {
        if (trackingInfo == null || unitInfo == null) {
            return;
        }
        trackingInfo.setMediationId(unitInfo.getMediationId());
        trackingInfo.setUnitId(unitInfo.getUnitId());
        trackingInfo.setAccId(unitInfo.getAccId());
        trackingInfo.setImpWeight(unitInfo.getImpWeight());
        trackingInfo.setBidType(unitInfo.getAdType());
        trackingInfo.setMediationPlId(PlacementUtils.getPlacementId(unitInfo.getContentJson()));
        trackingInfo.setMediationContent(unitInfo.getContentString());
    }

    /**
     * The adapter's callbacks read their tracking info back from the adapter, so it is set here,
     * before the adapter is initialized and loads.
     */
    public static void onAdapterInitStart(MCMediationAdapter adapter, AdTrackingInfo trackingInfo) {
        if (adapter == null || trackingInfo == null) {
            return;
        }
        adapter.setTrackingInfo(trackingInfo);
        try {
            trackingInfo.setAdSourceName(adapter.getMediationName());
        } catch (Throwable ignored) {
        }
    }

    /**
     * The network SDK's version is known once its init has completed.
     */
    public static void onAdapterInitFinish(MCMediationAdapter adapter, AdTrackingInfo trackingInfo) {
        if (adapter == null || trackingInfo == null) {
            return;
        }
        try {
            trackingInfo.setNwVer(adapter.getSdkVersion());
        } catch (Throwable ignored) {
        }
    }

    /**
     * The filled ad's network and prices.
     */
    public static void fillAdInfo(AdTrackingInfo trackingInfo, MCAdInfo adInfo) {
        if (trackingInfo == null || adInfo == null) {
            return;
        }
        trackingInfo.setNwFirmId(adInfo.getNetworkFirmId());
        trackingInfo.setNwFirmName(adInfo.getNetworkFirmName());
        trackingInfo.setNetworkPlId(adInfo.getNetworkPlacementId());
        trackingInfo.setScenario(adInfo.getScenarioId());
        trackingInfo.setIlrd(adInfo.getOriginJsonString());
        updateTrackingInfo(trackingInfo, adInfo);
    }

    /**
     * The unit's own prices from the strategy, next to the ones the ad reported.
     */
    public static void fillAdInfo(AdTrackingInfo trackingInfo, MCAdInfo adInfo, AdUnitConfig unitInfo) {
        if (trackingInfo == null || unitInfo == null) {
            return;
        }
        trackingInfo.setSrvPrice(String.valueOf(unitInfo.getEcpm()));
        trackingInfo.setSrvPriceCny(String.valueOf(unitInfo.getEcpmCny()));
    }

    /**
     * Prices only, for an ad whose price changed after it was cached. bidprice and preEcpm are the
     * CPM, revenue the per-impression revenue in USD.
     */
    public static void updateTrackingInfo(AdTrackingInfo trackingInfo, MCAdInfo adInfo) {
        if (trackingInfo == null || adInfo == null) {
            return;
        }
        trackingInfo.setBidPrice(adInfo.getEcpm());
        trackingInfo.setPreEcpm(adInfo.getEcpm());
        trackingInfo.setPreEcpmCy(adInfo.getCurrency());
        trackingInfo.setBidPriceType(adInfo.getNetworkPriceType());
        trackingInfo.setEstCmpPrice(String.valueOf(adInfo.getEstimatePrice()));
        if (adInfo instanceof MediationAdInfo) {
            MediationAdInfo mediationAdInfo = (MediationAdInfo) adInfo;
            trackingInfo.setSrcBidPrice(mediationAdInfo.revenue * 1000);
            trackingInfo.setSdkApiPrice(String.valueOf(mediationAdInfo.getSdkApiPrice()));
            trackingInfo.setRevenue(mediationAdInfo.getUsdRevenue());
        } else {
            trackingInfo.setRevenue(AdPriceCalculator.getPrice(adInfo));
        }
    }

    /**
     * Tracks one explicit show call of the app as event 14: callType is the kind of call and
     * callSucc 1 when an ad was shown, 2 when not. Both travel in the record's extra object.
     */
    public static void reportDevShow(Context context, String placementId, MCAdFormat adFormat, int callType, int callSucc) {
        AdTrackingInfo trackingInfo = createTrackingInfo(AdPriceCalculator.describe(context), placementId,
                SdkManager.getInstance().getRemoteConfig(), 0, adFormat);
        JSONObject extra = new JSONObject();
        try {
            extra.put("pub_show_call_type", callType);
            extra.put("is_pub_show_call_succ", callSucc);
        } catch (Throwable ignored) {
        }
        trackingInfo.setExtra(extra);
        AdTrackingManager.getInstance(context).track(14, trackingInfo);
    }

    /**
     * A price answered by the price plugin for a filled ad. It is kept on the tracking info as the
     * server price, where every later MediationAdInfo of this adapter reads it back, and applied to
     * the cached ad info.
     */
    public static void applyPrice(AdTrackingInfo trackingInfo, MCAdInfo adInfo, double price) {
        if (trackingInfo != null) {
            trackingInfo.setExtraRate(price);
        }
        if (adInfo instanceof MediationAdInfo) {
            ((MediationAdInfo) adInfo).setServerPrice(price);
        }
        updateTrackingInfo(trackingInfo, adInfo);
    }
}
