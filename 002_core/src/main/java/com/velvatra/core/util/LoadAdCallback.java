package com.velvatra.core.util;

import android.os.SystemClock;

import com.velvatra.core.adconfig.AdLoadContext;
import com.velvatra.core.adconfig.ErrorFactory;
import com.velvatra.core.adconfig.LoadError;
import com.velvatra.core.adconfig.LoadException;
import com.velvatra.core.adconfig.LoadParams;
import com.velvatra.core.adconfig.RequestInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.ecpm.LoadCounter;
import com.velvatra.core.manager.format.FormatConverter;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.AbItem;
import com.velvatra.core.strategy.StrategyClient;
import com.velvatra.core.tools.AdReporter;
import com.velvatra.core.tools.ConfigParser;

/**
 * Receives the fetched strategy and validates it before starting the real load; every failure goes
 * through onStrategyFailed.
 */
public class LoadAdCallback implements StrategyClient.StrategyCallback {

    public final RequestInfo requestInfo;
    public final AdLoadContext loadContext;
    /**
     * Receives LoadAdTask's dimensionNum; the remaining timeout below is computed from it.
     */
    public final int requestTimeout;
    public final long startTime;
    public final long maxWaitTime;
    public final LoadAdTask task;

    public LoadAdCallback(LoadAdTask task, RequestInfo requestInfo, AdLoadContext loadContext,
                          int requestTimeout, long startTime, long maxWaitTime) {
        this.task = task;
        this.requestInfo = requestInfo;
        this.loadContext = loadContext;
        this.requestTimeout = requestTimeout;
        this.startTime = startTime;
        this.maxWaitTime = maxWaitTime;
    }

    @Override
    public void onStrategyReady(AbConfig abConfig) {
        if (task.loader.context == null) {
            onStrategyFailed("Failed to load ad, context is null");
            return;
        }

        // currentPlacement is stored even when later checks fail, and becomes null when no config
        // arrived.
        task.loader.currentPlacement = abConfig != null ? abConfig.getAbItem(task.loader.placementId) : null;
        AdReporter.reportConfig(requestInfo, abConfig, task.loader.currentPlacement);

        MCMediationConfig mcMediationConfig = ConfigParser.parseMediationConfig(abConfig);
        if (mcMediationConfig == null) {
            AdReporter.reportConfig(requestInfo, abConfig, null);
            onStrategyFailed("Failed to load ad, mediation config error");
            return;
        }

        AbItem placeAbItem = task.loader.currentPlacement;
        if (placeAbItem == null) {
            onStrategyFailed("Failed to load ad, place config error");
            return;
        }

        if (!placeAbItem.hasMediationUnit()) {
            onStrategyFailed("Failed to load ad, no mediation unit in place config");
            return;
        }

        // The placement's configured format must equal the format this loader was created for.
        MCAdFormat mcAdFormat = FormatConverter.toAdFormat(task.loader.currentPlacement.getFormatKey());
        if (task.loader.adFormat != mcAdFormat) {
            onStrategyFailed("Failed to load ad, call api for mismatch format");
            return;
        }

        LoadCounter.getInstance(SdkCore.getInstance().getContext()).recordLoad(
                task.loader.placementId,
                String.valueOf(task.loader.currentPlacement.getFormatKey())
        );

        // A LoadException aborts the load; any other throwable is only printed and loading
        // continues.
        try {
            task.loader.sendLoadDecision(task.loader.currentPlacement, requestInfo);
            task.loader.sendLoadRequest(task.loader.currentPlacement, requestInfo);
        } catch (LoadException e) {
            loadContext.release();
            onStrategyFailed(e.error.getMessage());
            return;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        int currentBlockIds = ImpressionCounter.getInstance().getPlacementCount(task.loader.context,
                FormatConverter.toFormatKey(task.loader.adFormat));
        // Any value other than -1 is written as the request stage and aborts the load.
        if (currentBlockIds != -1) {
            LoadError error = null;
            switch (currentBlockIds) {
                case 14:
                    error = ErrorFactory.create("2023", "", "");
                    break;
                case 15:
                    error = ErrorFactory.create("2024", "", "");
                    break;
                default:
                    error = ErrorFactory.create("2009", "", "");
                    break;
            }
            requestInfo.setStage(currentBlockIds);
            loadContext.release();
            onStrategyFailed(error.getMessage());
            return;
        }

        task.loader.computeRevenue(task.loader.currentPlacement);

        // Time spent since LoadAdTask started is subtracted from both budgets, e.g. 5000 ms with
        // 1200 ms elapsed leaves 3800 ms; either can go negative.
        int timeoutTime = requestTimeout - (int) (SystemClock.elapsedRealtime() - startTime);
        long waitTime = maxWaitTime - (int) (SystemClock.elapsedRealtime() - startTime);
        task.loader.startTimersAfterStrategy(loadContext, timeoutTime, waitTime, task.loader.currentPlacement);
        LoadParams params = new LoadParams();
        params.config = mcMediationConfig;
        params.abItem = task.loader.currentPlacement;
        params.extras = task.loader.extras;
        params.extraStrings = task.loader.extraStrings;
        params.timeout = timeoutTime;
        params.requestInfo = requestInfo;
        // A null load config means no usable source, and the load ends here.
        task.loader.loadConfig = ConfigParser.buildLoadTask(params);
        if (task.loader.loadConfig == null) {
            loadContext.release();
            onStrategyFailed("Failed to load ad, no ad source or any valid source");
            return;
        }
        // loadFinished is true only for load type 0; LoadFinishedTask passes it to
        // AutoLoadManager.
        task.loader.loadFinished = task.loadType == 0;

        task.loader.startLoad(loadContext, params);
    }

    /**
     * Marks the context finished and releases it before handing the -5202 error to the loader.
     */
    @Override
    public void onStrategyFailed(String error) {
        AdError adError = new AdError(-5202, "placementId: " + task.loader.placementId + " error Message: " + error);
        loadContext.finished.getAndSet(true);
        loadContext.release();
        task.loader.handleLoadError(adError, true, requestInfo);
    }
}
