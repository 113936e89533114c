/*
 * Runs one placement load after doNormalLoadAd has taken a snapshot of the ANR figures. If the ANR
 * circuit breaker is active, the load fails at once with -5105 and nothing else is created.
 * Otherwise it creates a fresh AdSession and derives the fetch and request timeouts from the
 * remote config. It then starts those timers, builds the tracking info and asks the strategy
 * manager for a strategy, handing LoadStrategyCallback the session, both timeouts and the start
 * time. runTagged reports its message, fails the load with -5200 and tells the smart-cache pool.
 */
package com.velvatra.core.load;

import android.os.SystemClock;

import com.velvatra.core.defaults.CompositeHandler;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.thread.TaggedRunnable;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

public class LoadAdTask extends TaggedRunnable {
    /**
     * The caller's load type; LoadStrategyCallback later sets outer.autoLoadFlag only when this is
     * 0.
     */
    public final int loadType;
    /**
     * ANR figures read by doNormalLoadAd on the caller's thread; both the breaker path and the
     * normal path copy them unchanged into tracking data.
     */
    public final int anrNum;
    public final int dynScore;
    public final int staticScore;
    public final int anrHitType;
    /**
     * Strategy and range keys from AnrDynamicManager, passed only to reportFullEvent.
     */
    public final String paramA;
    public final String paramB;
    public final String paramC;
    public final PlacementAdController outer;

    public LoadAdTask(PlacementAdController outer, int loadType, int anrNum, int dynScore, int staticScore, int anrHitType, String paramA, String paramB, String paramC) {
        this.outer = outer;
        this.loadType = loadType;
        this.anrNum = anrNum;
        this.dynScore = dynScore;
        this.staticScore = staticScore;
        this.anrHitType = anrHitType;
        this.paramA = paramA;
        this.paramB = paramB;
        this.paramC = paramC;
    }

    /**
     * Reports event code 3 with the message, then sends the app a -5200 failure and notifies the
     * smart-cache pool, without touching any session.
     */
    @Override
    public void runTagged(String message) {
        AgentEventManager.reportEventCode(
                3, outer.placementId, "", message);

        outer.notifyAdLoadFailed(new SdkError(-5200, message));
        outer.notifySmartCachePoolLoadFailed();
    }

    @Override
    public void run() {
        // The breaker check comes first, so no session, timers or strategy request exist for a
        // load that it rejects.
        AnrDynamicManager anrInfo = AnrDynamicManager.getInstance();
        if (anrInfo.isDynamicActive()) {
            RemoteConfig globalConfig =
                    SdkManager.getInstance().getRemoteConfig();
            AdTrackingInfo anrTracking = AdUtils.createTrackingInfo(
                    AdPriceCalculator.describe(outer.context), outer.placementId,
                    globalConfig, loadType, outer.adFormat);
            // Reason 21 tags this tracking record; the ANR snapshot is still attached so the
            // rejection carries the same figures as a normal load.
            anrTracking.setReason(21);
            anrTracking.setAnrNum(anrNum);
            anrTracking.setDynScore(dynScore);
            anrTracking.setStaticScore(staticScore);
            anrTracking.setAnrHitType(anrHitType);
            SdkError error = new SdkError(
                    -5105, "SDK disabled due to ANR circuit breaker");
            // track=true records event 10 and an error report with this tracking info before the
            // app and pool are told.
            outer.finishLoadWithError(error, true, anrTracking);
            return;
        }

        // Elapsed-realtime start, so LoadStrategyCallback can subtract the time spent waiting for
        // the strategy from both timeouts.
        final long startTime = SystemClock.elapsedRealtime();
        final AdSession adSession = new AdSession();
        RemoteConfig globalConfig =
                SdkManager.getInstance().getRemoteConfig();

        // The fetch timeout: a positive cacheCount wins, else the slot's alternate-mode price
        // time, else 0. Resolving it also sets the session state from the slot rule.
        int timeoutInterval = outer.resolveCacheCount(adSession, globalConfig);
        // Request timeout, raised to the fetch timeout in some cases and falling back to the
        // format default; it is never 0 unless the default is.
        long maxRequestTimeMs =
                outer.resolveRequestTimeout(globalConfig, timeoutInterval);

        LogUtils.logIfEnabled("velvatra", "maxRequestWaitTime: " + maxRequestTimeMs);
        // The timers start before the strategy request, so a slow strategy fetch counts against
        // them. A value of 0 skips a timer here, and startTimersForStrategy may start it later.
        outer.startTimers(adSession, timeoutInterval, maxRequestTimeMs);

        AdTrackingInfo data = AdUtils.createTrackingInfo(
                AdPriceCalculator.describe(outer.context), outer.placementId,
                globalConfig, loadType, outer.adFormat);
        data.setFirstLaunchType(ColdStartManager.getInstance().claimColdStart(outer.placementId));
        // A smart-cache request id, when present, replaces the request id generated for this
        // tracking record.
        if (outer.smartCacheEnabled && outer.smartCacheId != null) {
            data.setRequestId(outer.smartCacheId);
        }
        AdUtils.applyExtraMap(data, outer.extras);
        data.setAnrNum(anrNum);
        data.setDynScore(dynScore);
        data.setStaticScore(staticScore);
        data.setAnrHitType(anrHitType);

        AgentEventManager.reportFullEvent(data, anrHitType, dynScore, staticScore,
                outer.placementId, "", paramA, paramB, paramC);

        // Stored as the session's response; checkToCallbackResult, handleAdLoadFailed and
        // cacheLoadedAd read it back through getResponse.
        adSession.response = data;
        Logger.logInfo(outer.logTag, "[v4210] loadAd: requestStrategyForLoadAuto, plId="
                + outer.placementId + ", format=" + outer.adFormat);
        // The strategy arrives in LoadStrategyCallback, which carries the session, both timeouts
        // and startTime forward.
        AppStrategyManager.getInstance(outer.context).requestStrategyForLoadAuto(
                globalConfig, outer.placementId, null,
                new LoadStrategyCallback(this, data, adSession,
                        timeoutInterval, startTime, maxRequestTimeMs));

        // Refresh scheduling runs only when refresh is enabled and both the global config and the
        // composite handler exist; it uses the config's high-frequency request interval.
        if (SdkManager.getInstance().isRefreshEnabled()) {
            if (globalConfig != null) {
                CompositeHandler compositeHandler = SdkManager.getInstance().getCompositeHandler();
                if (compositeHandler != null) {
                    compositeHandler.startRefreshes(globalConfig.getApiHfReqInterval());
                }
            }
        }
    }
}
