/*
 * Runs one ad-source load through a mediation, with a timeout around it. The caller sets a
 * LoadRequest, then a listener, then calls startLoad. startLoad either serves a matching cached
 * item, fails early on one of three caps, or hands an AdLoadContext to the mediation. Every
 * outcome returns through the inner MediationCallback into the synchronized onSourceLoaded,
 * onSourceFailed and onTimeout. Those three share the finished flag, so only the first load or
 * failure is passed on. loadState holds the tracking ticket opened just before the mediation call,
 * and finishState closes it at most once.
 */
package com.velvatra.core.util;

import android.text.TextUtils;

import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.ecpm.MediationFilter;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.listener.MediationListener;
import com.velvatra.core.load.AdLoadContext;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.LoaderConfig;
import com.velvatra.core.load.MediationManager;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.core.metrics.Ticket;
import com.velvatra.core.report.EventDispatcher;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.tracking.AdTrackingInfo;

import java.util.List;

public class AdLoadTask {
    public static final String TAG = "velvatra_ad_task";
    public String taskId;
    public LoadRequest loadRequest;
    public MediationListener listener;
    public MediationCallback callback;
    /**
     * Kept so cancelTimeoutTimer can remove the scheduled timeout once a result arrives; it is
     * replaced on each startTimeoutTimer call.
     */
    public AdRequest timeoutRunnable;
    public long timeoutMillis;
    /**
     * Set only by onTimeout; a result that arrives afterwards is still delivered, but its tracking
     * info is flagged with markReady first.
     */
    public boolean timedOut;
    /**
     * Null while pending, TRUE after a load, FALSE after a failure; the three result handlers
     * return early once it is non-null.
     */
    public Boolean finished;
    /**
     * SPENT means no tracking event is open; startLoad replaces it only after all cap checks pass.
     */
    public Ticket loadState = Ticket.SPENT;

    public AdLoadTask() {
        // Current millis plus identity hash, so two tasks created in the same millisecond usually
        // still get different ids.
        taskId = System.currentTimeMillis() + "_" + hashCode();
    }

    /**
     * Goes through the callback, so it is handled as an ordinary failure by onSourceFailed and
     * dropped if a result was already recorded; before startLoad the callback is null and nothing
     * happens.
     */
    public void reportTimeout() {
        if (callback != null) {
            callback.onAdapterFailed(new MCAdapterError(0, "mediation load timeout"));
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public void setLoadRequest(LoadRequest request) {
        loadRequest = request;
        // Must run before startLoad, because startTimeoutTimer reads timeoutMillis. Needs config
        // and its loadConfig to be non-null.
        timeoutMillis = loadRequest.config.loadConfig.getNextAdInterval();
    }

    public void setListener(MediationListener listener) {
        this.listener = listener;
    }

    /**
     * The timer starts first, so the timeout also covers the cache lookup and cap checks; each
     * early return delivers its result through callback, which cancels the timer.
     */
    public void startLoad() {
        startTimeoutTimer();
        LoaderConfig config = loadRequest.config;
        AdLoadContext context = new AdLoadContext();
        context.mediationInfo = loadRequest.mediationInfo;
        context.loadInfo = loadRequest.loadInfo;
        context.context = config.context;
        context.adFormat = config.adFormat;
        context.bannerSize = config.bannerSize;
        // For banners this is BannerAdLoader.autoRefreshEnabled, which may still be null here.
        context.isAutoRefresh = config.cacheEnabled;
        context.placementId = config.mediationName;
        context.adUnitId = config.adSourceName;
        context.adId = config.placementIdValue;
        // The retry count becomes the context's load type; only value 2 makes findSourceForType
        // search the cache.
        context.loadState = config.retryCount;
        context.adSession = config.trackingManager;
        AdTrackingInfo requestInfo = config.eventReporter.copy();
        // A new callback per start ties results to this request's tracking info and to the
        // listener set before this call.
        callback = new MediationCallback(listener, requestInfo);
        context.adConfig = callback;
        context.networkListener = config.sourceEventListener;
        // Any throwable from the cache lookup is swallowed, and a normal load
        // follows.
        CacheInfo item = null;
        try {
            int type = context.loadState;
            item = findSourceForType(context.loadInfo, config.trackingManager, type);
            sendLoadDecisionReport(requestInfo, config, type, item);
        } catch (Throwable t) {
        }
        // Cache hit: the item is reported as loaded with no request event, no cap check and no
        // ticket, so the finishState in onSourceLoaded has nothing to close.
        if (item != null) {
            if (callback != null) {
                callback.onItemLoaded(item);
            }
            return;
        }
        AdUtils.fillMediationUnitInfo(requestInfo, loadRequest.loadInfo.getMediationUnitInfo());
        context.adSourceInfo = requestInfo;
        // Event 1 marks the outgoing request; onSourceLoaded later sends event 2 for a success.
        EventDispatcher.getInstance(config.context).send(1, requestInfo.copy());
        LogUtils.logAdEvent(requestInfo, DefaultConfig.AdConstants.STAGE_REQUEST, DefaultConfig.AdConstants.STATUS_REQUEST, "");
        AdUnitConfig unitInfo = loadRequest.loadInfo.getMediationUnitInfo();
        MCLoadInfo loadInfo = loadRequest.loadInfo;
        int formatId = DefaultConfig.MetricsHelper.getFormatType(loadRequest.config.adFormat);
        {
            FrequencyControl counter = FrequencyControl.getInstance(SdkManager.getInstance().getContext());
            // Counts are loaded with mediation id, unit id and format id as strings before the
            // caps are checked; the unit info must be non-null.
            counter.loadAdSourceCounts(unitInfo.getMediationId(), unitInfo.getUnitId() + "", String.valueOf(formatId));
            // Each of the three checks returns -1 when no limit is hit, otherwise a rule id.
            // Example: if getRuleCount returns 7, requestInfo gets reason 7 and onSourceFailed
            // runs. The mediation is never called, and finishState closes nothing because no
            // ticket was opened yet.
            int limitRuleId = ImpressionCounter.getInstance().getRuleCount(SdkManager.getInstance().getContext(), unitInfo, loadRequest.config.placementIdValue, formatId);
            if (limitRuleId != -1) {
                // We will return with error earlier if the exceed some limit
                MCAdapterError adapterError = new MCAdapterError(0, "", 3, "The adSource load too many times within the specified time period.");
                requestInfo.setReason(limitRuleId);
                // Call callback with mcAdError
                if (callback != null) {
                    callback.onAdapterFailed(adapterError);
                }
                return;
            }
            int excludeRuleId = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).check(loadRequest.config.placementIdValue, unitInfo, formatId);
            if (excludeRuleId != -1) {
                // We will return with error earlier if the exceed some limit
                MCAdapterError adapterError = new MCAdapterError(0, "", 3, "The adSource load too many times within the specified time period.");
                requestInfo.setReason(excludeRuleId);
                // Call callback with mcAdError
                if (callback != null) {
                    callback.onAdapterFailed(adapterError);
                }
                return;
            }

            int limitId = MediationFilter.getInstance().checkFormatCap(loadRequest.config.adFormat, unitInfo);
            if (limitId != -1) {
                // We will return with error earlier if the exceed some limit
                MCAdapterError adapterError = new MCAdapterError(0, "", 3, "The adSource load too many times within the specified time period.");
                requestInfo.setReason(limitId);
                // Call callback with mcAdError
                if (callback != null) {
                    callback.onAdapterFailed(adapterError);
                }
                return;
            }
        }
        // The format label is passed as null when adFormat is null; the returned ticket is what
        // finishState later ends.
        loadState = EventManager.getInstance().startSourceRequest(loadRequest.config.placementIdValue, loadRequest.config.adFormat != null ? loadRequest.config.adFormat.getLabel() : null, String.valueOf(requestInfo.getAdSourceId()), formatId);
        // Results come back through context.adConfig into this task.
        MediationManager.getInstance(loadRequest.loadInfo.getMediationId()).loadAd(context);
        {
            FrequencyControl counter = FrequencyControl.getInstance(SdkManager.getInstance().getContext());
            // Counted only after the load is handed to the mediation, unlike loadAdSourceCounts above.
            counter.recordAdSourceReq(unitInfo.getReqCapNum(),
                    unitInfo.getReqCapIntvl(),
                    loadInfo.getMediationId(),
                    unitInfo.getUnitId() + "",
                    formatId + "");
        }
    }

    /**
     * False only when a result was recorded and onTimeout had also fired; a task that timed out
     * with no result still reports true.
     */
    public boolean isPending() {
        return (finished == null || !timedOut);
    }

    /**
     * Empty string when no load info is set; loadRequest itself must already be set.
     */
    public String getPlacementId() {
        return loadRequest.loadInfo != null
                ? loadRequest.loadInfo.getPlacementId() : "";
    }

    public MCLoadInfo getLoadInfo() {
        return loadRequest.loadInfo;
    }

    public Boolean getFinishedFlag() {
        return finished;
    }

    /**
     * Only closes the tracking ticket; finished and the timer are untouched, so a later result or
     * timeout still runs its handler.
     */
    public synchronized void onRequestDestroyed() {
        finishState("source_request_destroyed");
    }

    /**
     * Synchronized with onSourceFailed and onTimeout, so the check and set of finished cannot
     * interleave between them.
     */
    public final synchronized void onSourceLoaded(MediationListener out, CacheInfo item, AdTrackingInfo requestInfo) {
        if (finished != null) {
            return;
        }
        cancelTimeoutTimer();
        if (timedOut) {
            requestInfo.markReady();
        }
        finished = Boolean.TRUE;
        // The finally block closes the ticket even if sending, logging or the listener throws.
        try {
            EventDispatcher.getInstance(loadRequest.config.context).send(2, requestInfo);
            LogUtils.logAdEvent(requestInfo, DefaultConfig.AdConstants.STAGE_RESULT, DefaultConfig.AdConstants.STATUS_SUCCESS, "");
            if (out != null) {
                out.onItemLoaded(item);
            }
        } finally {
            finishState("source_request_success");
        }
    }

    /**
     * error must be non-null, because its toString is used for the failure log.
     */
    public final synchronized void onSourceFailed(MediationListener out, final MCAdapterError error, AdTrackingInfo requestInfo) {
        if (finished != null) {
            return;
        }
        cancelTimeoutTimer();
        if (timedOut) {
            requestInfo.markReady();
        }
        finished = Boolean.FALSE;
        try {
            // Tracking the Mediation Load Failed
            LogUtils.logAdEvent(requestInfo, DefaultConfig.AdConstants.STAGE_RESULT, DefaultConfig.AdConstants.STATUS_FAILED, error.toString());
            // error report
            String e = "load mediation failed, mediation id = " + loadRequest.loadInfo.getMediationId();
            SdkError adError = new SdkError(-5104, e);
            // The request id, as a string, is passed as the scene id of the detailed error report.
            String sceneId = String.valueOf(requestInfo.getRequestId());
            EventReporter.reportAdapterErrorDetail(requestInfo, error, sceneId, false, adError);
            if (out != null) {
                out.onAdapterFailed(error);
            }
        } finally {
            finishState("source_request_failed");
        }
    }

    /**
     * Each call builds a fresh runnable; only the latest one is kept for cancelTimeoutTimer.
     * timeoutMillis must already be set by setLoadRequest.
     */
    public final void startTimeoutTimer() {
        timeoutRunnable = new AdRequest() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        Logger.debug(TAG, "startShortTimeout, timeout=" + timeoutMillis + ", " + loadRequest.loadInfo);
        AdManager.getInstance().schedule(timeoutRunnable, timeoutMillis, false);
    }

    /**
     * finished stays null here, so a result arriving after the timeout is still passed on; a
     * second call after a result returns at once.
     */
    public final synchronized void onTimeout() {
        if (finished != null) {
            return;
        }
        Logger.debug(TAG, "the placement 's load has timeout, " + loadRequest.loadInfo);
        timedOut = true;
        try {
            if (listener != null) {
                // This must be the outer listener. MediationCallback.onFinished calls back
                // into onTimeout, and finished is still null here, so it would recurse.
                listener.onFinished();
            }
        } finally {
            finishState("source_request_timeout");
        }
    }

    /**
     * Does nothing before startTimeoutTimer has run.
     */
    public final void cancelTimeoutTimer() {
        if (timeoutRunnable != null) {
            AdManager.getInstance().cancel(timeoutRunnable);
        }
    }

    /**
     * Linear scan that returns the first cached item whose mediation placement id equals the load
     * info's placement id; TextUtils.equals treats two nulls as equal. A null or empty pool gives
     * null.
     */
    public final CacheInfo findMatchingSource(MCLoadInfo info, AdCache pool) {
        if (pool != null) {
            List<CacheInfo> list = pool.getCachedAds();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    CacheInfo item = list.get(i);
                    if (TextUtils.equals(item.getAdInfo().getMediationPlacementId(), info.getPlacementId())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only type 2 consults the cache; any other type, such as 0, returns null and the load goes
     * ahead normally.
     */
    public final CacheInfo findSourceForType(MCLoadInfo loadInfo, AdCache sourcePool, int loadType) {
        switch (loadType) {
            case 2:
                return findMatchingSource(loadInfo, sourcePool);
        }
        return null;
    }

    public final void sendLoadDecisionReport(AdTrackingInfo requestInfo, LoaderConfig config, int loadType, CacheInfo cached) {
        // Any error is logged and swallowed so reporting never stops the load.
        try {
            String requestPartnerId = "";
            // The partner id comes from the cached adapter's load-info unit id, else its
            // tracking-info unit id, else stays empty.
            if (cached != null) {
                MCMediationAdapter mediationAdapter = cached.getMediationAdapter();
                if (mediationAdapter != null) {
                    if (mediationAdapter.getLoadInfo() != null
                            && mediationAdapter.getLoadInfo().getMediationUnitInfo() != null) {
                        requestPartnerId = String.valueOf(
                                mediationAdapter.getLoadInfo().getMediationUnitInfo().getUnitId());
                    } else if (mediationAdapter.getTrackingInfo() != null) {
                        requestPartnerId = String.valueOf(mediationAdapter.getTrackingInfo().getUnitId());
                    }
                }
            }
            String adUnitId = "";
            if (requestInfo != null) {
                adUnitId = requestInfo.getReqId();
            }
            adUnitId = (adUnitId != null) ? adUnitId : "";
            String placementId = config.placementIdValue;
            // Example: type 2 with no matching item reports hasCache true, cacheHit false and an
            // empty partner id.
            boolean hasCache = loadType == 2;
            boolean cacheHit = cached != null;
            EventReporter.reportBoolResult(requestInfo,
                    placementId,
                    adUnitId,
                    hasCache,
                    cacheHit,
                    requestPartnerId);
        } catch (Throwable e) {
            ErrorLogger.logError("sendRealTimeLoadDecisionAgent error: ", e, "loadrealtime");
        }
    }

    /**
     * Swaps the ticket to SPENT before ending it, so a second call, such as onRequestDestroyed
     * after onSourceLoaded, returns early; errors from ending the event are ignored.
     */
    public final void finishState(String detailInfo) {
        Ticket ticket = loadState;
        if (ticket == null || ticket == Ticket.SPENT) {
            return;
        }
        loadState = Ticket.SPENT;
        try {
            EventManager.getInstance().core.endTrackedEvent(ticket, detailInfo);
        } catch (Throwable t) {
        }
    }

    /**
     * Listen to mediation_Adapter events.
     */
    public class MediationCallback implements MediationListener {
        /**
         * The outer listener that results reach after the task's own bookkeeping.
         */
        public MediationListener listener;
        public AdTrackingInfo requestInfo;

        public MediationCallback(MediationListener listener, AdTrackingInfo requestInfo) {
            this.listener = listener;
            this.requestInfo = requestInfo;
        }

        @Override
        public void onItemLoaded(CacheInfo adItem) {
            onSourceLoaded(listener, adItem, requestInfo);
        }

        @Override
        public void onAdapterFailed(MCAdapterError error) {
            // Tags the error with the mediation id before onSourceFailed reports it.
            if (error != null && loadRequest.loadInfo != null) {
                error.setMediationId(loadRequest.loadInfo.getMediationId());
            }
            onSourceFailed(listener, error, requestInfo);
        }

        @Override
        public void onFinished() {
            // A finish signal from the mediation is handled like the timeout: it sets timedOut and
            // closes the ticket unless a result already came.
            onTimeout();
        }

        @Override
        public void onAdapterLoaded(MCMediationAdapter adapter) {
            // Passed straight through; it does not touch finished or the timer.
            if (listener != null) {
                listener.onAdapterLoaded(adapter);
            }
        }
    }
}
