/*
 * Turns strategy and remote configuration into the objects the loader consumes. buildLoadConfig
 * walks a placement's unit groups and drops units disabled by ANR resolution, by the global filter
 * list, by absence from the mediation config's id set, or by the per-placement filter. Each drop
 * except the id-set case is reported as an adapter error, and the remaining units are wrapped with
 * their load parameters into an MCLoadConfig. addLoadParams and its helpers fill each unit's
 * parameter map, some keys only for specific mediation ids. buildMediationConfig builds
 * per-mediation init data from remote config, and scaleByRatio converts revenue.
 */
package com.velvatra.core.util;

import android.text.TextUtils;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.AdFilterConfig;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.defaults.CompositeHandler;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.NetworkConfig;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.MediationContext;
import com.velvatra.core.adconfig.AdUnitConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 广告load相关配置工具类
 */

public class AdLoadConfigUtils {
    /**
     * Returns null when the strategy or mediation config is missing, when the id set or group list
     * is null, or when no unit passes filtering; otherwise it returns a config holding one
     * MCLoadInfo per remaining unit, in group order.
     */
    public static MCLoadConfig buildLoadConfig(MediationContext context) {
        StrategyConfig callback = context.getCallback();
        MCMediationConfig config = context.getConfig();
        AdTrackingInfo response = context.getResponse();
        int type = context.getType();
        if (callback != null && config != null) {
            Set<Integer> mediationIdSet = config.getMediationIdSet();
            if (mediationIdSet == null) {
                return null;
            }
            String plId = callback.getPlId();
            List<AdUnitConfig> list = callback.getGroups();
            if (list == null) {
                return null;
            }
            // Mediation ids disabled for this placement by ANR resolution; null means none are
            // disabled.
            int[] ftArray = AnrDynaResolver.getDisabledReqFirms(plId);
            int size = list.size();
            boolean single = false;
            // With smart mode on and exactly one group, the ANR filter is skipped, so that single
            // unit is never dropped by ANR; the other filters still apply.
            if (NetworkConfig.getInstance().isSmartMode() && size == 1) {
                single = true;
            }
            List<MCLoadInfo> loadInfoList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                AdUnitConfig mediationUnitInfo = list.get(i);
                int mediationId = mediationUnitInfo.getMediationId();
                // Filters run in a fixed order (ANR, global, mediation set, placement), and each
                // reported drop sets its own reason code and error code on the shared response
                // before reporting.
                if (ftArray != null && containsId(mediationId, ftArray) && !single) {
                    /* Filter mediation id by ANR */
                    String msg = "[global] filter mediation id by anr, placement id = "
                            + plId + ", mediation id = " + mediationId
                            + ", unit id = " + mediationUnitInfo.getUnitId();
                    LogUtils.logWarning("velvatra", msg);
                    response.setReason(16);
                    SdkError sdkError = new SdkError(-5106, msg);
                    AgentEventManager.reportAdapterErrorDetail(response, null,
                            String.valueOf(mediationId), false, sdkError);
                } else if (isGloballyFiltered(mediationId)) {
                    /* Filter mediation id by global filter */
                    String msg = "[global] filter mediation id by dev config, placement id = "
                            + plId + ", mediation id = " + mediationId
                            + ", unit id = " + mediationUnitInfo.getUnitId();
                    LogUtils.logWarning("velvatra", msg);
                    response.setReason(1);
                    SdkError sdkError = new SdkError(-5101, msg);
                    AgentEventManager.reportAdapterErrorDetail(response, null, String.valueOf(mediationId), true, sdkError);
                } else if (mediationIdSet.contains(mediationId)) {
                    // Priority is the type minus 100, clamped at zero: type 102 gives 2, type 5
                    // gives 0.
                    int computedPriority = type - 100;
                    if (computedPriority < 0) {
                        computedPriority = 0;
                    }
                    // The placement filter is consulted only for ids already known to the
                    // mediation config.
                    if (isPlacementFiltered(plId, mediationId)) {
                        /* Filter Mediation id */
                        String msg = "[placement] filter mediation id by dev config, placement id = "
                                + plId + ", mediation id = " + mediationId;
                        LogUtils.logWarning("velvatra", msg);
                        MCAdapterError mcAdErr = new MCAdapterError(0, "", 2, msg);
                        response.setReason(2);
                        SdkError sdkError = new SdkError(-5102, msg);
                        AgentEventManager.reportAdapterErrorDetail(response, null, String.valueOf(mediationId), true, sdkError);
                    } else {
                        // The unit's JSON content is the base map, which addLoadParams then
                        // extends in place.
                        Map<String, Object> loadParams = CommonUtils.jsonToMap(mediationUnitInfo.getContentJson());
                        addLoadParams(config, callback, mediationUnitInfo, loadParams, response);
                        loadInfoList.add(new MCLoadInfo(mediationUnitInfo, context.getExtras(), context.getParams(), computedPriority, loadParams));
                    }
                }
            }
            if (loadInfoList.isEmpty()) {
                return null;
            }
            long reqTimeout = callback.getReqTimeout();
            int cacheNum = callback.getCacheNum();
            int parallelReqNum = callback.getParallelReqNum();
            // In this mode the cache count becomes the number of remaining units, so 3 remaining
            // units give cacheNum 3 whatever the strategy value is.
            if (callback.isLscbAlternate()) {
                cacheNum = loadInfoList.size();
                LogUtils.logIfEnabled("velvatra", "placementId=" + plId +
                        ", PRICE_PRIORITY, reset cache num to '" + cacheNum + "'");
            }
            MCLoadConfig.Builder builder = new MCLoadConfig.Builder();
            // The strategy's request timeout is the value used as the next-ad interval.
            builder.setNextAdInterval(reqTimeout);
            builder.setCacheCount(cacheNum);
            builder.setRequestCount(parallelReqNum);
            builder.setLoadInfoList(loadInfoList);
            return builder.build();
        }
        return null;
    }

    /**
     * Linear scan; an empty array returns false.
     */
    public static boolean containsId(int id, int[] array) {
        for (int mId : array) {
            if (mId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the SDK filter config lists this id globally; a missing config or list, null
     * entries, or any thrown error all count as not filtered.
     */
    public static boolean isGloballyFiltered(int mediationId) {
        try {
            AdFilterConfig config = SdkManager.getInstance().getFilterConfig();
            if (config != null) {
                List<Integer> filterGlobalMediationIdList = config.getFilterGlobalMediationIdList();
                if (filterGlobalMediationIdList != null) {
                    for (Integer integer : filterGlobalMediationIdList) {
                        if (integer != null && integer == mediationId) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the list keyed by placement id, so a placement with no entry never filters; errors
     * are printed and treated as not filtered.
     */
    public static boolean isPlacementFiltered(String placementId, int mediationId) {
        try {
            AdFilterConfig config = SdkManager.getInstance().getFilterConfig();
            if (config != null) {
                Map<String, List<Integer>> placementIdMap = config.getFilterPlacementMediationIdMap();
                if (placementIdMap != null) {
                    List<Integer> filterPlacementMediationIdList = placementIdMap.get(placementId);
                    if (filterPlacementMediationIdList != null) {
                        for (Integer integer : filterPlacementMediationIdList) {
                            if (integer != null && integer == mediationId) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mutates loadParams in place, so it must be a writable map; strategy-based keys are added
     * only for a non-null strategy, and tracking keys only for a non-null response.
     */
    public static void addLoadParams(MCMediationConfig config, StrategyConfig strategyConfig,
                                     AdUnitConfig unit, Map<String, Object> loadParams,
                                     AdTrackingInfo response) {
        // ht_custom is added only when a composite handler exists, the unit's mediation has info
        // in config, the handler accepts its adapter class, and the custom data is non-empty.
        CompositeHandler compositeHandler = SdkManager.getInstance().getCompositeHandler();
        if (compositeHandler != null) {
            MCMediationInfo mediationInfo = config.getMediationInfo(unit.getMediationId());
            if (mediationInfo != null) {
                boolean containsPlStr = compositeHandler.isContainsPlStr(mediationInfo.getMediationAdapterClass());
                if (containsPlStr) {
                    String customData = compositeHandler.getCustomData();
                    if (!TextUtils.isEmpty(customData)) {
                        loadParams.put("ht_custom", customData);
                    }
                }
            }
        }
        if (strategyConfig != null) {
            // Each helper checks the mediation id itself as a string, so each adds keys only for
            // its own id and leaves the map alone otherwise.
            addChannelSource(loadParams, String.valueOf(unit.getMediationId()), strategyConfig.getSendChannelFromSw());
            addWaitParams(loadParams, String.valueOf(unit.getMediationId()), strategyConfig, unit);
            addImpressionTimeout(loadParams, String.valueOf(unit.getMediationId()), strategyConfig, unit);
            addAutoLoadParams(loadParams, String.valueOf(unit.getMediationId()), strategyConfig, unit);
        }
        if (response != null) {
            String requestId = response.getRequestId();
            if (requestId != null) {
                loadParams.put("m_request_id", requestId);
            }
            String placementId = response.getPlacementId();
            if (placementId != null) {
                loadParams.put("m_placement_id", placementId);
            }
            String psid = SdkManager.getInstance().getPsid();
            if (psid != null) {
                loadParams.put("m_ps_id", psid);
            }
            // These four values are put without null checks, unlike the ids above.
            loadParams.put("mmed_m_p_c", response.getMPc());
            loadParams.put("m_seg_id", response.getSegId());
            loadParams.put("m_ab_id", response.getAbId());
            loadParams.put("m_abitem_id", response.getAbItemId());
        }
    }

    /**
     * Only mediation id "1" together with channel 1 gets m_channel_source "-2"; every other pair
     * leaves the map unchanged.
     */
    public static void addChannelSource(Map<String, Object> loadParams, String mediationId, int channel) {
        if (TextUtils.equals(mediationId, String.valueOf(1)) && (channel == 1)) {
            loadParams.put("m_channel_source", "-2");
        }
    }

    /**
     * open_delay_init is true only for a positive delay: 0 gives false with delay_time 0, while
     * 500 gives true with delay_time 500.
     */
    public static void addOpenDelay(Map<String, Object> params, RemoteConfig remoteConfig) {
        if (remoteConfig != null) {
            long initDelayTime = remoteConfig.getInitDelayTime();
            params.put("open_delay_init", initDelayTime > 0);
            params.put("delay_time", initDelayTime);
        }
    }

    /**
     * 追加等待相关参数
     */
    public static void addWaitParams(Map<String, Object> loadParams, String mediationId, StrategyConfig strategyConfig, AdUnitConfig unitInfo) {
        // Failures are reported as code events with the joined stack trace rather than thrown, so
        // addLoadParams still goes on to the remaining helpers.
        try {
            if (TextUtils.equals(mediationId, String.valueOf(1))) {
                int waitPriceSw = strategyConfig.getWaitPriceSw();
                long waitPriceT = strategyConfig.getWaitPriceT();
                loadParams.put("m_wait_sw", waitPriceSw);
                loadParams.put("m_wait_time", waitPriceT);
            }
        } catch (Throwable e) {
            AgentEventManager.reportCodeEvent("wait error", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getPsid(), "");
        }
    }

    /**
     * 追加展示超时参数
     */
    public static void addImpressionTimeout(Map<String, Object> loadParams, String mediationId, StrategyConfig strategyConfig, AdUnitConfig unitInfo) {
        try {
            // Only mediation id "4" receives the impression timeout.
            if (TextUtils.equals(mediationId, String.valueOf(4))) {
                loadParams.put("m_imp_timeout", strategyConfig.getImpTimeout());
            }
        } catch (Throwable e) {
            AgentEventManager.reportCodeEvent("fill impression error", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getPsid(), "");
        }
    }

    /**
     * 追加自动加载相关参数
     */
    public static void addAutoLoadParams(Map<String, Object> loadParams, String mediationId, StrategyConfig strategyConfig, AdUnitConfig unitInfo) {
        try {
            if (TextUtils.equals(mediationId, String.valueOf(2))) {
                // The autoload switch is resolved per placement with the strategy's own switch
                // passed in; only a result of 1 turns on auto retry.
                long anrAutoloadSw = AnrDynaResolver.getAutoloadSw(strategyConfig.getPlId(), strategyConfig.getAutoloadSw());
                loadParams.put("open_auto_retry", anrAutoloadSw == 1);
                // Both thresholds pass 2 as the second argument, and any result other than 1 gives
                // false.
                int maxFailThresholdSw = AnrDynaResolver.getMaxCrfSw(strategyConfig.getPlId(), 2);
                loadParams.put("max_crf_sw", maxFailThresholdSw == 1);
                int maxAutoRefreshThresholdSw = AnrDynaResolver.getMaxBannerArSw(strategyConfig.getPlId(), 2);
                loadParams.put("max_banner_ar_sw", maxAutoRefreshThresholdSw == 1);
            }
        } catch (Throwable e) {
            AgentEventManager.reportCodeEvent("fill autoload error", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getPsid(), "");
        }
    }

    /**
     * Returns null when there is no remote config, no init params, or no entry that has both a
     * non-null param map and a non-empty custom class name.
     */
    public static MCMediationConfig buildMediationConfig(RemoteConfig remoteConfig) {
        if (remoteConfig == null) {
            return null;
        }
        Map<String, Map<String, Object>> initParams = remoteConfig.getInitParams();
        Map<String, String> customFtKeys = remoteConfig.getCustomFtKeys();
        if (initParams == null) {
            return null;
        }
        MCMediationConfig.Builder builder = null;
        for (Map.Entry<String, Map<String, Object>> entry : initParams.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> map = entry.getValue();
            if (map == null) {
                continue;
            }
            String customClassName;
            // Without a key map every entry gets an empty class name and is skipped.
            if (customFtKeys != null) {
                customClassName = customFtKeys.get(key);
            } else {
                customClassName = "";
            }
            if (TextUtils.isEmpty(customClassName)) {
                continue;
            }
            // The builder is created lazily, so a config with no qualifying entry yields null
            // rather than an empty config.
            if (builder == null) {
                builder = new MCMediationConfig.Builder();
            }
            // Copies the params, so the added channel and delay keys do not change the remote
            // config's own map.
            Map<String, Object> map2 = new HashMap<>(map);
            addChannelSource(map2, key, remoteConfig.getSendChannelFromSwitch());
            addOpenDelay(map2, remoteConfig);
            // Keys must be numeric: a non-numeric key throws NumberFormatException out of this
            // method, since nothing here catches it.
            builder.addMediationInfo(new MCMediationInfo(Integer.parseInt(key), map2, customClassName));
        }
        if (builder != null) {
            return builder.build();
        }
        return null;
    }

    /**
     * Scales USD revenue to a per-thousand value by ratio over fullRatio: revenue 0.002, ratio 1
     * and fullRatio 2 give 0.002 × 1000 × 1 / 2 = 1.0. A fullRatio of 0 gives infinity or NaN from
     * double division.
     */
    public static double scaleByRatio(MediationAdInfo mediationAdInfo, double ratio, double fullRatio) {
        return mediationAdInfo.getUsdRevenue() * 1000.0 * ratio / fullRatio;
    }
}
