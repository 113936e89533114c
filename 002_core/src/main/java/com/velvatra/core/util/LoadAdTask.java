package com.velvatra.core.util;

import android.os.SystemClock;

import com.velvatra.core.adconfig.AdLoadContext;
import com.velvatra.core.adconfig.RequestInfo;
import com.velvatra.core.anr.AnrDynamicManager;
import com.velvatra.core.manager.RefreshManager;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.StrategyClient;
import com.velvatra.core.task.BaseTask;
import com.velvatra.core.tools.AdInfoUtils;
import com.velvatra.core.tools.AdReporter;
import com.velvatra.core.tools.ApiTracer;

/**
 * Starts an ad load: checks the ANR breaker, sets up timers and request info, then fetches the
 * strategy.
 */
public class LoadAdTask extends BaseTask {

    public final int loadType;
    public final int typeCode;
    public final int sceneCode;
    public final int channelCode;
    public final int sourceCode;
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

    /**
     * Task failure is reported three ways: an error event, a -5200 load error carrying the label,
     * and a smart-cache load failure.
     */
    @Override
    public void onFailed(String logLabel) {
        EventReporter.reportError(3, loader.placementId, "", logLabel);
        loader.reportLoadError(new AdError(-5200, logLabel));
        loader.notifySmartCacheLoadFailed();
    }

    @Override
    public void run() {
        SdkCore.getInstance().setAppInfo(SdkCore.getInstance().getAppInfo());
        // While high consumption is flagged the load stops here with error -5105; the early
        // request still carries the type, scene, channel and source codes.
        if (AnrDynamicManager.getInstance().isHighConsumption()) {
            AbConfig earlyAbConfig = SdkCore.getInstance().getAbConfig();
            String earlyUnitId = AdInfoUtils.getUnitId(loader.context);
            RequestInfo earlyReq = AdReporter.createRequest(
                    earlyUnitId, loader.placementId, earlyAbConfig, loadType, loader.adFormat);
            earlyReq.setStage(21);
            earlyReq.setTypeCode(typeCode);
            earlyReq.setSceneCode(sceneCode);
            earlyReq.setChannelCode(channelCode);
            earlyReq.setSourceCode(sourceCode);
            AdError adError = new AdError(-5105, "SDK disabled due to ANR circuit breaker");
            loader.handleLoadError(adError, true, earlyReq);
            return;
        }
        final long startTime = SystemClock.elapsedRealtime();
        final AdLoadContext mediationContext = new AdLoadContext();

        AbConfig abConfig = SdkCore.getInstance().getAbConfig();

        // The cache dimension feeds both the request timeout and the timers, so it has to be
        // resolved first.
        final int dimensionNum = loader.resolveCacheDimension(mediationContext, abConfig);

        final long maxRequestWaitTime = loader.resolveRequestTimeout(abConfig, dimensionNum);

        ApiTracer.log("velvatra", "maxRequestWaitTime: " + maxRequestWaitTime);

        loader.startTimers(mediationContext, dimensionNum, maxRequestWaitTime);

        String unitId = AdInfoUtils.getUnitId(loader.context);
        final RequestInfo requestInfo = AdReporter.createRequest(
                unitId, loader.placementId, abConfig, loadType, loader.adFormat);
        // The show id is attached only when smart cache is on and a show id exists.
        if (loader.smartCacheEnabled && loader.showId != null) {
            requestInfo.setShowId(loader.showId);
        }
        AdReporter.attachExtras(requestInfo, loader.extras);
        requestInfo.setTypeCode(typeCode);
        requestInfo.setSceneCode(sceneCode);
        requestInfo.setChannelCode(channelCode);
        requestInfo.setSourceCode(sourceCode);
        EventReporter.reportFillDetail(requestInfo, sourceCode, sceneCode, channelCode, loader.placementId, "", detailA, detailB, detailC);
        mediationContext.requestInfo = requestInfo;

        StrategyClient strategyClient = StrategyClient.getInstance(loader.context);
        // Loading continues in LoadAdCallback once the strategy is ready or has failed.
        strategyClient.fetchStrategy(abConfig, new LoadAdCallback(this, requestInfo, mediationContext, dimensionNum, startTime, maxRequestWaitTime));

        // Start refreshes if enabled.
        if (SdkCore.getInstance().isRefreshEnabled() && abConfig != null) {
            // Refreshes need a non-null config for the interval; a missing refresh manager is
            // skipped.
            RefreshManager refreshManager = SdkCore.getInstance().getRefreshManager();
            if (refreshManager != null) {
                refreshManager.startRefreshes(abConfig.getRefreshInterval());
            }
        }
    }
}
