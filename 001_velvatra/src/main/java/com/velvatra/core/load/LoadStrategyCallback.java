/*
 * Continues a load once the strategy manager answers. It resolves the placement's strategy config
 * and validates the mediation config, the slot and the format. It then applies capping, pacing and
 * impression-count limits, builds the load config and hands the session to startLoadProcess. Every
 * rejection goes through onError, which marks the session ready, calls destroyAll on it and fails
 * the load with -5202 carrying the placement id. The timeouts are measured from startTime, so the
 * strategy wait is subtracted before the remaining timers start.
 */
package com.velvatra.core.load;

import android.content.Context;
import android.os.SystemClock;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.AdStateException;
import com.velvatra.core.tracking.ErrorFactory;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.tracking.MediationContext;
import com.velvatra.core.util.AdLoadConfigUtils;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.Logger;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.frequency.FrequencyControl;

public class LoadStrategyCallback implements AppStrategyManager.StrategyCallback {
    public final AdTrackingInfo trackingInfo;
    public final AdSession adSession;
    /**
     * Fetch timeout in ms from resolveCacheCount; 0 means none was configured.
     */
    public final int fetchTimeout;
    public final long startTime;
    /**
     * Request timeout in ms from resolveRequestTimeout; like fetchTimeout, it is counted from
     * startTime.
     */
    public final long maxWaitTime;
    public final LoadAdTask task;

    public LoadStrategyCallback(LoadAdTask task, AdTrackingInfo trackingInfo, AdSession adSession, int fetchTimeout, long startTime, long maxWaitTime) {
        this.task = task;
        this.trackingInfo = trackingInfo;
        this.adSession = adSession;
        this.fetchTimeout = fetchTimeout;
        this.startTime = startTime;
        this.maxWaitTime = maxWaitTime;
    }

    @Override
    public void onStrategy(RemoteConfig strategy) {
        Context context = task.outer.context;
        if (context == null) {
            onError("Failed to load ad, context is null");
            return;
        }

        // The placement setting held by the strategy manager is preferred; the slot rule from the
        // received config is used only when that is null.
        task.outer.strategy = AppStrategyManager.getInstance(context)
                .getPlaceSetting(task.outer.placementId);
        Logger.logInfo(task.outer.logTag, "[v4210] loadAd: strategy ready, plId="
                + task.outer.placementId + ", plSettingFromRt="
                + (task.outer.strategy != null));

        if (task.outer.strategy == null) {
            task.outer.strategy = strategy != null
                    ? strategy.getSlotRuleByKey(task.outer.placementId) : null;
        }
        // Tracking is filled before any check, so failure reports below already carry the strategy
        // fields.
        AdUtils.fillTrackingInfo(trackingInfo, strategy, task.outer.strategy);

        MCMediationConfig config = AdLoadConfigUtils.buildMediationConfig(strategy);
        if (config == null) {
            // With no mediation config, tracking is refilled without the placement strategy before
            // failing.
            AdUtils.fillTrackingInfo(trackingInfo, strategy, null);
            onError("Failed to load ad, mediation config error");
            return;
        }
        if (task.outer.strategy == null) {
            onError("Failed to load ad, place config error");
            return;
        }
        // A strategy with no groups has no mediation units to request.
        if (!task.outer.strategy.hasGroups()) {
            onError("Failed to load ad, no mediation unit in place config");
            return;
        }
        MCAdFormat callbackFormat = DefaultConfig.toAdFormat(
                task.outer.strategy.getFormat());
        // The strategy's format code is mapped to MCAdFormat first, so a controller created for
        // one format is refused for a placement configured as another.
        if (task.outer.adFormat != callbackFormat) {
            onError("Failed to load ad, call api for mismatch format");
            return;
        }
        FrequencyControl.getInstance(SdkManager.getInstance().getAppContext())
                .loadCounts(task.outer.placementId,
                        String.valueOf(task.outer.strategy.getFormat()));
        // Capping and pacing reject a load by throwing AdStateException, which ends the load here
        // with its message. Any other throwable is only printed, and loading continues.
        try {
            task.outer.checkPlacementCapping(task.outer.strategy, trackingInfo);
            task.outer.checkPlacementPacing(task.outer.strategy, trackingInfo);
        } catch (AdStateException e) {
            adSession.destroyAll();
            onError(e.errorInfo.getErrorMessage());
            return;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // -1 lets the load continue. Reason 14 maps to error 2023, 15 maps to 2024, and any other
        // value maps to 2009; the raw reason goes on the tracking info.
        int reason = ImpressionCounter.getInstance().getPlacementCount(
                task.outer.context, "" + DefaultConfig.toFormatCode(task.outer.adFormat));
        if (reason != -1) {
            String errorCode;
            if (reason == 14) {
                errorCode = "2023";
            } else if (reason == 15) {
                errorCode = "2024";
            } else {
                errorCode = "2009";
            }

            ErrorInfo errorInfo = ErrorFactory.create(errorCode, "", "");
            trackingInfo.setReason(reason);
            adSession.destroyAll();
            onError(errorInfo.getErrorMessage());
            return;
        }
        // Runs after every check, so the cache object is chosen only for loads that proceed.
        task.outer.applyStrategy(task.outer.strategy);

        // Remaining fetch budget. For example, a fetchTimeout of 3000 with 800 ms spent since
        // startTime leaves 2200. It goes to 0 or below when the strategy took longer.
        int maxTimeT = fetchTimeout
                - (int) (SystemClock.elapsedRealtime() - startTime);
        // Same subtraction for the request budget: a maxWaitTime of 10000 with 800 ms elapsed
        // leaves 9200.
        long maxRequestTimeMs = maxWaitTime
                - (int) (SystemClock.elapsedRealtime() - startTime);
        // Only the timers not already started by LoadAdTask are started here.
        task.outer.startTimersForStrategy(adSession, maxTimeT,
                maxRequestTimeMs, task.outer.strategy);

        MediationContext bundle = new MediationContext();
        bundle.config = config;
        bundle.callback = task.outer.strategy;
        bundle.extras = task.outer.extras;
        bundle.params = task.outer.stringExtras;
        // type carries the remaining fetch time into buildLoadConfig.
        bundle.type = maxTimeT;
        bundle.response = trackingInfo;
        task.outer.loadConfig = AdLoadConfigUtils.buildLoadConfig(bundle);
        if (task.outer.loadConfig == null) {
            adSession.destroyAll();
            onError("Failed to load ad, no ad source or any valid source");
            return;
        }

        // Only loadType 0 counts as automatic; the load callbacks pass this flag to
        // AutoLoadManager.isLoadAllowed.
        task.outer.autoLoadFlag = task.loadType == 0;
        task.outer.startLoadProcess(adSession, bundle);
    }

    @Override
    public void onError(String error) {
        SdkError mcError = new SdkError(-5202, "placementId: "
                + task.outer.placementId + " error Message: " + error);

        // Setting ready first makes later checkToCallbackResult, handleAdLoadFailed and
        // handleFetchTimeout calls treat the session as already answered.
        adSession.ready.getAndSet(true);
        adSession.destroyAll();
        task.outer.finishLoadWithError(mcError, true, trackingInfo);
    }
}
