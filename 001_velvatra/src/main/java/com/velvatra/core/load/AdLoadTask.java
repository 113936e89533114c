/*
 * Runs one load attempt for a single mediation source and reports at most one success or failure
 * for it. startLoad first schedules a timeout. It then does one of three things: serves a matching
 * cached ad, rejects the attempt through the count, rate or interval limits, or passes a built
 * AdLoadContext to MediationManager. Outcomes come back through the inner TaskCallback into the
 * synchronized onSuccess, onFailure and onTimeout methods, which share the result and timedOut
 * fields. setLoadParams and setCallback must run before startLoad, because startLoad reads
 * loadParams and the timeout derived from it, and TaskCallback captures the callback at that
 * moment.
 */
package com.velvatra.core.load;

import android.text.TextUtils;

import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.ecpm.MediationFilter;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.listener.MediationListener;
import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.LoadRequest;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

import java.util.List;

/**
 * 单个广告源加载器
 */
public class AdLoadTask {
    public static final String TAG = "velvatra_ad_task";
    /**
     * Joins creation time in milliseconds and the identity hash with an underscore, so two tasks
     * created in the same millisecond still get different ids.
     */
    public String taskId = System.currentTimeMillis() + "_" + hashCode();
    public LoadRequest loadParams;
    public MediationListener callback;

    public long timeout;
    /**
     * Null until an outcome is handled, then true for success or false for failure; once set,
     * later success or failure calls are ignored.
     */
    public Boolean result;

    public AdRequest shortTimeoutTask;
    public TaskCallback timeoutCallback;

    /**
     * Set only by onTimeout while no outcome exists; a success or failure that arrives afterwards
     * is still processed, but marks its tracking info ready first.
     */
    public boolean timedOut;

    //广告源超时
    public void notifyTimeout() {
        // timeoutCallback exists only after startLoad, so calling this earlier does nothing; the
        // timeout is delivered as an ordinary failure with code 0.
        if (timeoutCallback != null) {
            timeoutCallback.onAdapterFailed(new MCAdapterError(0, "mediation load timeout"));
        }
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * 设置加载参数
     */
    public void setLoadParams(LoadRequest loadParams) {
        this.loadParams = loadParams;
        // This value becomes the delay used by startShortTimeout, so loadParams must already carry
        // its config and loadConfig here.
        this.timeout = loadParams.config.loadConfig.getNextAdInterval();
    }


    public void setCallback(MediationListener callback) {
        this.callback = callback;
    }


    public void startLoad() {
        // The timeout is armed before anything else, so the cached-ad and limit-rejection paths
        // also end in onSuccess or onFailure, which cancel it.
        startShortTimeout();

        LoaderConfig config = loadParams.config;

        AdLoadContext loadContext = new AdLoadContext();
        loadContext.mediationInfo = loadParams.mediationInfo;
        loadContext.loadInfo = loadParams.loadInfo;
        loadContext.context = config.context;
        loadContext.adFormat = config.adFormat;
        loadContext.bannerSize = config.bannerSize;
        loadContext.isAutoRefresh = config.cacheEnabled;
        loadContext.placementId = config.mediationName;
        loadContext.adUnitId = config.adSourceName;
        loadContext.adId = config.placementIdValue;
        // loadState carries config.retryCount and is later passed to findCacheInfo as its type;
        // only the value 2 enables the cache lookup.
        loadContext.loadState = config.retryCount;
        loadContext.adSession = config.trackingManager;
        // The tracking info returned by copy() is the object TaskCallback hands to every outcome
        // handler and the object the limit checks write reasons into.
        AdTrackingInfo trackingInfo = config.eventReporter.copy();
        // The callback is captured now, so a later setCallback does not reach this attempt.
        timeoutCallback = new TaskCallback(callback, trackingInfo);
        loadContext.adConfig = timeoutCallback;
        loadContext.networkListener = config.sourceEventListener;

        CacheInfo cacheInfo = null;
        // Any exception from the cache lookup is swallowed, leaving cacheInfo null, so the load
        // falls through to a live request.
        try {
            //实时加载新的广告源前需判断兜底广告源是否可用
            cacheInfo = findCacheInfo(loadContext.loadInfo, config.trackingManager, loadContext.loadState);
            Logger.logInfo("loadrealtime", "can load real time : " + (cacheInfo == null));
        } catch (Throwable e) {
        }
        // A cached match is reported as success directly, which skips request tracking, the limits
        // and the mediation call.
        if (cacheInfo != null) {
            if (timeoutCallback != null) {
                timeoutCallback.onItemLoaded(cacheInfo);
            }
            return;
        }
        // Unit info is filled into the tracking info only on the live path; the cached path above
        // never reaches this point.
        AdUtils.fillMediationUnitInfo(trackingInfo, loadParams.loadInfo.getMediationUnitInfo());
        loadContext.adSourceInfo = trackingInfo;

        // Event 1 marks the request; onSuccess later tracks event 2 with the same tracking info.
        AdTrackingManager.getInstance(config.context).track(1, (AdRequestInfo) trackingInfo.copy());

        LogUtils.logAdEvent(trackingInfo, DefaultConfig.AdConstants.STAGE_REQUEST, DefaultConfig.AdConstants.STATUS_REQUEST, "");

        //频次控制
        AdUnitConfig mediationUnitInfo = loadParams.loadInfo.getMediationUnitInfo();
        MCLoadInfo loadInfo = loadParams.loadInfo;
        // The ad format is reduced to a numeric type, which the frequency calls receive as a
        // string and the limit checks receive as an int.
        int metricValue = DefaultConfig.MetricsHelper.getFormatType(loadParams.config.adFormat);
        FrequencyControl.getInstance(SdkManager.getInstance().getContext()).loadAdSourceCounts(mediationUnitInfo.getMediationId(),
                mediationUnitInfo.getUnitId() + "", String.valueOf(metricValue));
        //加载次数限制
        int loadCountLimit = ImpressionCounter.getInstance().getRuleCount(
                SdkManager.getInstance().getContext(), mediationUnitInfo, loadParams.config.placementIdValue, metricValue);
        if (loadCountLimit != -1) {
            MCAdapterError myNetworkError = new MCAdapterError(0, "",
                    3,
                    "The adSource load too many times within the specified time period.");
            trackingInfo.setReason(loadCountLimit);
            if (null != timeoutCallback) {
                timeoutCallback.onAdapterFailed(myNetworkError);
            }
            return;
        }

        //加载速率限制
        int loadRateLimit = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).check(
                loadParams.config.placementIdValue, mediationUnitInfo, metricValue);
        if (loadRateLimit != -1) {
            MCAdapterError myNetworkError = new MCAdapterError(0, "",
                    3,
                    "The adSource load too many times within the specified time period.");
            trackingInfo.setReason(loadRateLimit);
            if (null != timeoutCallback) {
                timeoutCallback.onAdapterFailed(myNetworkError);
            }
            return;
        }
        //加载时间间隔限制
        int loadIntervalLimit = MediationFilter.getInstance().checkFormatCap(loadParams.config.adFormat, mediationUnitInfo);
        if (loadIntervalLimit != -1) {
            MCAdapterError myNetworkError = new MCAdapterError(0, "",
                    3,
                    "The adSource load too many times within the specified time period.");
            trackingInfo.setReason(loadIntervalLimit);
            if (null != timeoutCallback) {
                timeoutCallback.onAdapterFailed(myNetworkError);
            }
            return;
        }

        // The request is recorded for count and rate statistics only after the load is dispatched,
        // so attempts rejected by a limit or served from cache are not recorded here.
        MediationManager.getInstance(loadParams.loadInfo.getMediationId()).loadAd(loadContext);
        //加载次数和加载速率的统计
        FrequencyControl.getInstance(SdkManager.getInstance().getContext()).recordAdSourceReq(
                mediationUnitInfo.getReqCapNum(),
                mediationUnitInfo.getReqCapIntvl(),
                loadInfo.getMediationId(), mediationUnitInfo.getUnitId() + "", metricValue + "");
    }

    public boolean isRunning() {
        return result == null || !timedOut;
    }

    public String getPlacementId() {
        // Returns an empty string rather than null when there is no load info.
        if (loadParams.loadInfo != null) {
            return loadParams.loadInfo.getPlacementId();
        } else {
            return "";
        }
    }

    public MCLoadInfo getLoadInfo() {
        return loadParams.loadInfo;
    }

    public Boolean getResult() {
        return result;
    }

    /**
     * The task's monitor is shared with onFailure and onTimeout, so whichever of success or
     * failure arrives first sets result and wins. If the timeout already fired, the tracking info
     * is marked ready before being tracked and logged.
     */
    public final synchronized void onSuccess(MediationListener callback, CacheInfo cacheInfo, AdTrackingInfo adapterInfo) {
        if (result != null)
            return;

        cancelShortTimeout();

        if (timedOut) {
            adapterInfo.markReady();
        }

        result = true;

        AdTrackingManager.getInstance(loadParams.config.context).track(2, (AdRequestInfo) adapterInfo);
        LogUtils.logAdEvent(adapterInfo, DefaultConfig.AdConstants.STAGE_RESULT, DefaultConfig.AdConstants.STATUS_SUCCESS, "");

        if (callback != null) {
            callback.onItemLoaded(cacheInfo);
        }
    }

    /**
     * The listener receives the adapter's own error. The detail report also gets an SdkError with
     * code -5104 whose message names the mediation id.
     */
    public final synchronized void onFailure(MediationListener callback, MCAdapterError error, AdTrackingInfo adapterInfo) {
        if (result != null)
            return;

        cancelShortTimeout();

        if (timedOut) {
            adapterInfo.markReady();
        }

        result = false;

        LogUtils.logAdEvent(adapterInfo, DefaultConfig.AdConstants.STAGE_RESULT, DefaultConfig.AdConstants.STATUS_FAILED, error.toString());

        String errorMsg = "load mediation failed, mediation id = " + loadParams.loadInfo.getMediationId();
        SdkError err = new SdkError(-5104, errorMsg);

        AgentEventManager.reportAdapterErrorDetail(adapterInfo, error, adapterInfo.getRequestId() + "",
                false, err);

        if (callback != null) {
            callback.onAdapterFailed(error);
        }

    }

    /**
     * Each call creates a new AdRequest and replaces the field, so cancelShortTimeout can only
     * cancel the most recently scheduled one.
     */
    public final void startShortTimeout() {
        shortTimeoutTask = new AdRequest() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        Logger.logError(TAG, "startShortTimeout, timeout=" + timeout +
                ", " + loadParams.loadInfo);
        AdManager.getInstance().schedule(shortTimeoutTask, timeout, false);
    }

    /**
     * Does nothing once an outcome exists. It sets timedOut but not result, so a late success or
     * failure is still delivered; onFinished is sent to the task's own callback, not to
     * TaskCallback.
     */
    public final synchronized void onTimeout() {
        if (result != null)
            return;
        Logger.logError(TAG, "the placement 's load has timeout, " + loadParams.loadInfo);
        timedOut = true;
        if (callback != null) {
            callback.onFinished();
        }
    }

    public final void cancelShortTimeout() {
        if (shortTimeoutTask != null) {
            AdManager.getInstance().cancel(shortTimeoutTask);
        }
    }

    /**
     * 实时加载前先判断兜底广告源是否可用，可用的话就直接返回兜底广告源
     *
     * @param loadInfo        当前的loadinfo
     * @param trackingManager 缓存的内容
     */
    public final CacheInfo findCacheInfo(MCLoadInfo loadInfo, AdCache trackingManager, int type) {
        // A lookup happens only when type is 2 and a cache is present. It returns the first cached
        // entry whose ad info's mediation placement id equals the load's placement id.
        // TextUtils.equals treats two nulls as equal. For example, with cache [A(p1), B(p2)] and a
        // load for p2, B is returned.
        if (type == 2 && trackingManager != null) {
            List<CacheInfo> cacheList = trackingManager.getCachedAds();
            if (cacheList == null || cacheList.isEmpty()) {
                return null;
            }
            for (int i = 0; i < cacheList.size(); i++) {
                CacheInfo cacheInfo = cacheList.get(i);

                if (TextUtils.equals(cacheInfo.getAdInfo().getMediationPlacementId(), loadInfo.getPlacementId())) {
                    return cacheInfo;
                }
            }
        }

        return null;
    }

    /**
     * Static pass-throughs that let TaskCallback reach the outer task's synchronized handlers.
     */
    public static void dispatchSuccess(final AdLoadTask task, final MediationListener callback, final CacheInfo cacheInfo,
                                       final AdTrackingInfo adapterInfo) {
        task.onSuccess(callback, cacheInfo, adapterInfo);
    }

    public static void dispatchFailure(final AdLoadTask task, final MediationListener callback,
                                       final MCAdapterError error, final AdTrackingInfo adapterInfo) {
        task.onFailure(callback, error, adapterInfo);
    }

    public static void dispatchTimeout(final AdLoadTask task) {
        task.onTimeout();
    }


    /**
     * Bound to its enclosing task. Item and failure events go through the task's handlers,
     * failures get the mediation id stamped on them first, and onAdapterLoaded goes straight to
     * the listener without touching result.
     */
    public class TaskCallback implements MediationListener {
        public MediationListener callback;
        public AdTrackingInfo adapterInfo;

        public TaskCallback(MediationListener callback, AdTrackingInfo adapterInfo) {
            this.callback = callback;
            this.adapterInfo = adapterInfo;
        }

        @Override
        public void onItemLoaded(CacheInfo cacheInfo) {
            dispatchSuccess(AdLoadTask.this, callback, cacheInfo, adapterInfo);
        }

        @Override
        public void onAdapterFailed(MCAdapterError error) {
            if (error != null && AdLoadTask.this.loadParams.loadInfo != null) {
                error.setMediationId(AdLoadTask.this.loadParams.loadInfo.getMediationId());
            }
            dispatchFailure(AdLoadTask.this, callback, error, adapterInfo);
        }

        @Override
        public void onFinished() {
            dispatchTimeout(AdLoadTask.this);
        }

        @Override
        public void onAdapterLoaded(MCMediationAdapter mediationAdapter) {
            if (callback != null) {
                callback.onAdapterLoaded(mediationAdapter);
            }
        }
    }
}
