/*
 * Runs one ad load for an AdLoader. run first checks the ANR circuit breaker; when it is tripped,
 * run fails the load at once with a tracking record carrying reason 21. Otherwise it takes the
 * start time, resolves the time budgets from the remote config, starts the loader's timers and
 * builds the tracking record. It then asks AppStrategyManager for the placement's strategy, and
 * the LoadAdCallback it passes carries the load on from there. runTagged is a separate failure
 * path that reports its label and notifies both load-failed listeners.
 */
package com.velvatra.core.util;

import android.os.SystemClock;

import com.velvatra.core.anr.AnrDynamicManager;
import com.velvatra.core.defaults.CompositeHandler;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.thread.TaggedRunnable;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdTrackingInfo;

public class LoadAdTask extends TaggedRunnable {

    /**
     * Load kind; LoadAdCallback sets loader.loadFinished to true only when this is 0.
     */
    public final int loadType;
    /**
     * Copied with setAnrNum to the tracking record, on both the normal path and the
     * circuit-breaker path.
     */
    public final int typeCode;
    /**
     * Copied with setDynScore and passed to reportFillDetail.
     */
    public final int sceneCode;
    /**
     * Copied with setStaticScore and passed to reportFillDetail.
     */
    public final int channelCode;
    /**
     * Copied with setAnrHitType and passed to reportFillDetail.
     */
    public final int sourceCode;
    /**
     * Passed unchanged, with detailB and detailC, to EventReporter.reportFillDetail.
     */
    public final String detailA;
    public final String detailB;
    public final String detailC;
    public final AdLoader loader;

    public LoadAdTask(AdLoader loader, int loadType,
                      int typeCode, int sceneCode, int channelCode, int sourceCode,
                      String detailA, String detailB, String detailC) {
        this.loader = loader;
        this.loadType = loadType;
        this.typeCode = typeCode;
        this.sceneCode = sceneCode;
        this.channelCode = channelCode;
        this.sourceCode = sourceCode;
        this.detailA = detailA;
        this.detailB = detailB;
        this.detailC = detailC;
    }

    @Override
    public void runTagged(String logLabel) {
        // Reports error type 3 for the placement with the label as message, then fails the load
        // with code -5200 and the same label.
        EventReporter.reportError(3, loader.placementId, "", logLabel);
        loader.notifyAdLoadFailed(new SdkError(-5200, logLabel));
        loader.notifySmartCacheLoadFailed();
    }

    @Override
    public void run() {
        SdkManager.getInstance().setAppInfo(SdkManager.getInstance().getAppInfo());
        if (AnrDynamicManager.getInstance().isHighConsumption()) {
            RemoteConfig earlyAbConfig = SdkManager.getInstance().getRemoteConfig();
            String earlyUnitId = AdPriceCalculator.describe(loader.context);
            // The early record uses the same remote config and unit id source as the normal path.
            // No session or timer is created, and no strategy is requested.
            AdTrackingInfo earlyReq = AdUtils.createTrackingInfo(
                    earlyUnitId, loader.placementId, earlyAbConfig, loadType, loader.adFormat);
            earlyReq.setReason(21);
            earlyReq.setAnrNum(typeCode);
            earlyReq.setDynScore(sceneCode);
            earlyReq.setStaticScore(channelCode);
            earlyReq.setAnrHitType(sourceCode);
            SdkError adError = new SdkError(-5105, "SDK disabled due to ANR circuit breaker");
            loader.handleLoadError(adError, true, earlyReq);
            return;
        }
        // Taken before the timers start; LoadAdCallback subtracts the time since this point from
        // both budgets.
        final long startTime = SystemClock.elapsedRealtime();
        final AdSession mediationContext = new AdSession();

        RemoteConfig abConfig = SdkManager.getInstance().getRemoteConfig();

        final int dimensionNum = loader.resolveCacheDimension(mediationContext, abConfig);

        final long maxRequestWaitTime = loader.resolveRequestTimeout(abConfig, dimensionNum);

        LogUtils.logIfEnabled("velvatra", "maxRequestWaitTime: " + maxRequestWaitTime);

        // Called with the full budgets before the strategy request; LoadAdCallback later calls
        // startTimersAfterStrategy with what remains.
        loader.startTimers(mediationContext, dimensionNum, maxRequestWaitTime);

        String unitId = AdPriceCalculator.describe(loader.context);
        final AdTrackingInfo requestInfo = AdUtils.createTrackingInfo(
                unitId, loader.placementId, abConfig, loadType, loader.adFormat);
        // With smart cache on and a show id present, the show id replaces the request id.
        if (loader.smartCacheEnabled && loader.showId != null) {
            requestInfo.setRequestId(loader.showId);
        }
        AdUtils.applyExtraMap(requestInfo, loader.extras);
        requestInfo.setAnrNum(typeCode);
        requestInfo.setDynScore(sceneCode);
        requestInfo.setStaticScore(channelCode);
        requestInfo.setAnrHitType(sourceCode);
        EventReporter.reportFillDetail(requestInfo, sourceCode, sceneCode, channelCode, loader.placementId, "", detailA, detailB, detailC);
        // The session carries the same tracking record that the callback receives.
        mediationContext.response = requestInfo;

        AppStrategyManager strategyClient = AppStrategyManager.getInstance(loader.context);
        // dimensionNum fills the callback's requestTimeout slot, and maxRequestWaitTime fills its
        // maxWaitTime.
        strategyClient.requestStrategyForLoadAuto(abConfig, loader.placementId, null, new LoadAdCallback(this, requestInfo, mediationContext, dimensionNum, startTime, maxRequestWaitTime));

        // Start refreshes if enabled.
        if (SdkManager.getInstance().isRefreshEnabled() && abConfig != null) {
            CompositeHandler refreshManager = SdkManager.getInstance().getCompositeHandler();
            // Skipped when the remote config is null or no composite handler exists; the interval
            // comes from getApiHfReqInterval.
            if (refreshManager != null) {
                refreshManager.startRefreshes(abConfig.getApiHfReqInterval());
            }
        }
    }
}
