/*
 * Continues one ad load once the remote config arrives. onStrategy resolves the placement rule and
 * checks the context, mediation config, groups, format match, capping, pacing and the impression
 * block count. It then arms the timers with the time left, builds the load config and starts the
 * request on the loader. Each rejection except a non-AdStateException throwable ends in onError,
 * which wraps the message in an SdkError with code -5202, marks the session ready, destroys it and
 * hands the error to handleLoadError. The session, tracking record and start time all come from
 * LoadAdTask.
 */
package com.velvatra.core.util;

import android.os.SystemClock;

import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdStateException;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.ErrorFactory;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.tracking.MediationContext;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.strategy.AppStrategyManager;

/**
 * Receives the fetched strategy and validates it before starting the real load; every failure goes
 * through onError.
 */
public class LoadAdCallback implements AppStrategyManager.StrategyCallback {

    /**
     * Tracking record created by LoadAdTask; it is filled with strategy data here and passed to
     * every error and load call.
     */
    public final AdTrackingInfo requestInfo;
    /**
     * Session shared with the timers started in LoadAdTask; it is destroyed on each failure path.
     */
    public final AdSession loadContext;
    /**
     * LoadAdTask passes the value from resolveCacheDimension here; elapsed time is subtracted from
     * it to give the remaining timeout.
     */
    public final int requestTimeout;
    /**
     * SystemClock.elapsedRealtime taken in LoadAdTask before the strategy request, so both budgets
     * below shrink by the time that request took.
     */
    public final long startTime;
    /**
     * Value from resolveRequestTimeout; elapsed time is subtracted from it the same way as from
     * requestTimeout.
     */
    public final long maxWaitTime;
    public final LoadAdTask task;

    public LoadAdCallback(LoadAdTask task, AdTrackingInfo requestInfo, AdSession loadContext,
                          int requestTimeout, long startTime, long maxWaitTime) {
        this.task = task;
        this.requestInfo = requestInfo;
        this.loadContext = loadContext;
        this.requestTimeout = requestTimeout;
        this.startTime = startTime;
        this.maxWaitTime = maxWaitTime;
    }

    @Override
    public void onStrategy(RemoteConfig abConfig) {
        // Exits before the placement rule is looked up, so currentPlacement keeps its previous
        // value in this case.
        if (task.loader.context == null) {
            onError("Failed to load ad, context is null");
            return;
        }

        // A null config leaves currentPlacement null; if the mediation check passes, the placement
        // check below then rejects the load.
        task.loader.currentPlacement = abConfig != null ? abConfig.getSlotRuleByKey(task.loader.placementId) : null;
        AdUtils.fillTrackingInfo(requestInfo, abConfig, task.loader.currentPlacement);

        MCMediationConfig mcMediationConfig = AdLoadConfigUtils.buildMediationConfig(abConfig);
        if (mcMediationConfig == null) {
            // Only this failure refills the tracking info with a null rule; later failures keep
            // the rule filled in above.
            AdUtils.fillTrackingInfo(requestInfo, abConfig, null);
            onError("Failed to load ad, mediation config error");
            return;
        }

        StrategyConfig placeAbItem = task.loader.currentPlacement;
        if (placeAbItem == null) {
            onError("Failed to load ad, place config error");
            return;
        }

        // A rule with no mediation groups leaves nothing to load from.
        if (!placeAbItem.hasGroups()) {
            onError("Failed to load ad, no mediation unit in place config");
            return;
        }

        // The rule's format is mapped to an MCAdFormat and compared by reference with the loader's
        // format. A rule for another format, reached through this loader's API, is rejected.
        MCAdFormat mcAdFormat = DefaultConfig.toAdFormat(task.loader.currentPlacement.getFormat());
        if (task.loader.adFormat != mcAdFormat) {
            onError("Failed to load ad, call api for mismatch format");
            return;
        }

        // loadCounts runs for this placement and format before capping and pacing are checked, so
        // it runs even when they abort the load.
        FrequencyControl.getInstance(SdkManager.getInstance().getContext()).loadCounts(
                task.loader.placementId,
                String.valueOf(task.loader.currentPlacement.getFormat())
        );

        // An AdStateException aborts the load; any other throwable is only printed and loading
        // continues.
        try {
            task.loader.checkCapping(task.loader.currentPlacement, requestInfo);
            task.loader.checkPacing(task.loader.currentPlacement, requestInfo);
        } catch (AdStateException e) {
            loadContext.destroyAll();
            onError(e.errorInfo.getErrorMessage());
            return;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The counter is keyed by the numeric format code as a string. A result of -1 means no
        // block, and the load goes on.
        int currentBlockIds = ImpressionCounter.getInstance().getPlacementCount(task.loader.context,
                String.valueOf(DefaultConfig.toFormatCode(task.loader.adFormat)));
        if (currentBlockIds != -1) {
            ErrorInfo error = null;
            // 14 maps to error "2023", 15 to "2024", and any other value except -1 to "2009". The
            // raw value is also stored as the request's reason.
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
            requestInfo.setReason(currentBlockIds);
            loadContext.destroyAll();
            onError(error.getErrorMessage());
            return;
        }

        task.loader.resolveAdLoader(task.loader.currentPlacement);

        // With requestTimeout 5000, startTime 1000 and elapsedRealtime now 1800, timeoutTime is
        // 5000 - 800 = 4200, and waitTime subtracts the same 800 from maxWaitTime. Either can
        // reach zero or below if the strategy took longer than the budget.
        int timeoutTime = requestTimeout - (int) (SystemClock.elapsedRealtime() - startTime);
        long waitTime = maxWaitTime - (int) (SystemClock.elapsedRealtime() - startTime);
        task.loader.startTimersAfterStrategy(loadContext, timeoutTime, waitTime, task.loader.currentPlacement);
        // Bundles the mediation config, placement rule, loader extras, remaining timeout and
        // tracking record for buildLoadConfig and startLoadRequest.
        MediationContext params = new MediationContext();
        params.config = mcMediationConfig;
        params.callback = task.loader.currentPlacement;
        params.extras = task.loader.extras;
        params.params = task.loader.extraStrings;
        params.type = timeoutTime;
        params.response = requestInfo;
        task.loader.loadConfig = AdLoadConfigUtils.buildLoadConfig(params);
        // A null load config means no usable ad source was found.
        if (task.loader.loadConfig == null) {
            loadContext.destroyAll();
            onError("Failed to load ad, no ad source or any valid source");
            return;
        }
        // loadFinished is true only for loadType 0; LoadFinishedTask later passes it to
        // AutoLoadManager.isLoadAllowed.
        task.loader.loadFinished = task.loadType == 0;

        task.loader.startLoadRequest(loadContext, params);
    }

    @Override
    public void onError(String error) {
        // Every message gets the placement id prefixed, e.g. "placementId: P error Message: Failed
        // to load ad, place config error".
        SdkError adError = new SdkError(-5202, "placementId: " + task.loader.placementId + " error Message: " + error);
        // Marks the session ready before it is destroyed and before the loader handles the error.
        loadContext.ready.getAndSet(true);
        loadContext.destroyAll();
        task.loader.handleLoadError(adError, true, requestInfo);
    }
}
