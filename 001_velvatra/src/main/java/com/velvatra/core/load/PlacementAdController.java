/*
 * Drives loading, caching and showing of ads for one placement and format, and relays each result
 * to the app's listeners by posting to the main thread. loadAd either hands the request to the
 * smart-cache pool or runs doNormalLoadAd, which submits a LoadAdTask. That task and
 * LoadStrategyCallback call back into resolveCacheCount, resolveRequestTimeout, the timer
 * starters, applyStrategy and startLoadProcess, which creates an AdLoader whose events arrive
 * through AdLoadCallbackProxy. Loaded ads collect in the AdCache held in loader.
 * checkToCallbackResult and handleAdLoadFailed report only when they are first to set the
 * session's ready flag, so success, failure and timeout race per session. The controller's monitor
 * guards currentProcess, processes, strategyId, cache selection during show, and destroy.
 */
package com.velvatra.core.load;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.velvatra.core.api.AdSourceError;
import com.velvatra.core.api.AdSourceEvent;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.autoload.AutoLoadStrategy;
import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.cache.SmartCachePool;
import com.velvatra.core.listener2.AdLoadListener;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.ecpm.MediationFilter;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdStateException;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.ErrorFactory;
import com.velvatra.core.tracking.MediationContext;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.splash.api.MCAppOpenAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacementAdController {
    public final String logTag = PlacementAdController.class.getSimpleName();
    public Context context;
    /**
     * Adapter of the ad most recently taken from the cache by a show task; destroy destroys it.
     */
    public MCMediationAdapter showingAdapter;
    public volatile MCAdListener adListener;
    public volatile MCAdExListener adExListener;
    public volatile MCAdRevenueListener adRevenueListener;
    public volatile NetworkAdSourceEventListener sourceEventListener;
    /**
     * Every loader started and not yet finished; it is a synchronized list, and startLoadProcess
     * and onAdLoadFinished also change it under the controller monitor.
     */
    public List<AdLoader> processes;
    /**
     * Newest loader; isLoading reads it, and onAdLoadFinished clears it only when the finishing
     * loader is this one.
     */
    public AdLoader currentProcess;
    /**
     * Request id of the latest load, set in startLoadProcess; event reports and winner selection
     * use it.
     */
    public String strategyId;
    /**
     * When positive, it overrides the configured fetch timeout in resolveCacheCount; setCacheCount
     * ignores values of 0 or less, so it cannot be cleared once set.
     */
    public Integer cacheCount;
    /**
     * 0 until applyStrategy selects a cache object, then that object's cache mode; a nonzero value
     * stops any further selection.
     */
    public int cacheDimension = 0;
    /**
     * Gate passed to isLoadAllowed by the load callbacks; true only when the latest
     * strategy-backed load had loadType 0.
     */
    public boolean autoLoadFlag;
    /**
     * Set once by destroy under the monitor; doNormalLoadAd refuses loads once it is true.
     */
    public boolean destroyed;
    public MCAdFormat adFormat;
    public String placementId;
    public String placement;
    public String customData;
    /**
     * Built by LoadStrategyCallback for each load; it stays null until a load gets that far and is
     * copied into every LoaderConfig.
     */
    public MCLoadConfig loadConfig;
    /**
     * Final maps whose contents are replaced by setExtras and setStringExtras; MediationContext
     * receives the same objects by reference.
     */
    public final Map<String, Object> extras;
    public final Map<String, String> stringExtras;
    /**
     * Cache from the constructor; applyStrategy selects loader from it, and until then loader is
     * this same object.
     */
    public AdCache initialLoader;
    public AdCache loader;
    public StrategyConfig strategy;
    /**
     * When true, loadAd hands requests to the format's smart-cache pool, load outcomes are
     * reported to that pool, and isAdReady may ask the pool instead of the local cache.
     */
    public volatile boolean smartCacheEnabled;
    public volatile String smartCacheId;
    /**
     * Show-time listener that setImpressionListenerFor installs on adapters; each event calls the
     * matching notify method, which posts to the main thread.
     */
    public AdListener impressionListener = new AdListener() {
        @Override
        public void onAdDisplayed(MCAdInfo adInfo) {
            notifyAdDisplayed(adInfo);
        }

        @Override
        public void onAdClicked(MCAdInfo adInfo) {
            notifyAdClicked(adInfo);
        }

        @Override
        public void onAdHidden(MCAdInfo adInfo) {
            notifyAdHidden(adInfo);
        }

        @Override
        public void onRewardedVideoStarted(MCAdInfo adInfo) {
            notifyRewardedVideoStart(adInfo);
        }

        @Override
        public void onRewardedVideoCompleted(MCAdInfo adInfo) {
            notifyRewardedVideoEnd(adInfo);
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adInfo, MCAdapterError adapterError) {
            notifyAdDisplayFailed(adInfo, adapterError);
        }

        @Override
        public void onUserRewarded(MCAdInfo adInfo, MCReward reward) {
            notifyUserRewarded(adInfo, reward);
        }

        @Override
        public void onUserRewardFailed(MCAdInfo adInfo) {
            notifyUserRewardFailed(adInfo);
        }

        @Override
        public void onAdExpanded(MCAdInfo adInfo) {
            notifyAdExpanded(adInfo);
        }

        @Override
        public void onAdCollapsed(MCAdInfo adInfo) {
            notifyAdCollapsed(adInfo);
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adInfo) {
            notifyAdRevenuePaid(adInfo);
        }
    };

    public PlacementAdController(Context context, String placementId, MCAdFormat adFormat) {
        this.context = context;
        this.placementId = placementId;
        this.adFormat = adFormat;
        // The cache object comes from the cache2 AdCache registry, keyed by this context,
        // placement and format.
        initialLoader = com.velvatra.core.cache2.AdCache.getInstance()
                .getOrCreate(context, placementId, adFormat);
        loader = initialLoader;
        processes = Collections.synchronizedList(new ArrayList<AdLoader>());
        extras = new HashMap<>();
        stringExtras = new HashMap<>();
        // The first controller created before the SDK has an app context supplies one, taken as
        // the application context of the passed context.
        if (SdkManager.getInstance().getAppContext() == null && context != null) {
            SdkManager.getInstance().setAppContext(context.getApplicationContext());
        }
    }

    /**
     * Load types 9 to 12 are the only ones loadAd passes to doNormalLoadAd while smart caching is
     * on.
     */
    public final boolean isPoolLoadType(int loadType) {
        return loadType == 9
                || loadType == 10
                || loadType == 11
                || loadType == 12;
    }

    /**
     * Synchronous gatekeeper for a normal load. It resets auto-load for this type and snapshots
     * the ANR figures. It then rejects the load when the SDK is not initialized, the controller is
     * destroyed or a load is running, and otherwise submits a LoadAdTask.
     */
    public final void doNormalLoadAd(int loadType) {
        AutoLoadManager.getInstance().resetAutoLoad(placementId, loadType);
        // The figures are read here, on the caller's thread, and LoadAdTask receives them
        // unchanged even if AnrDynamicManager changes before it runs.
        AnrDynamicManager anrInfo = AnrDynamicManager.getInstance();
        int anrNum = anrInfo.getAnrCount();
        int dynamicScore = anrInfo.getDynamicScore();
        int staticScore = anrInfo.getTotalScore();
        int anrHitType = anrInfo.resolveResultCode(placementId);
        String paramA = anrInfo.getStrategyName(placementId);
        String paramB = anrInfo.getCurrentRangeKey();
        String paramC = anrInfo.getRangeKey(placementId);
        // Only this rejection sends the app a failure callback (-5204); the destroyed and
        // already-loading rejections below report events and tell the pool, but stay silent to the
        // app listener.
        if (!SdkManager.getInstance().isInitialized()) {
            String errorMsg = "Please call init() first for initialization";
            AgentEventManager.reportEventCode(
                    -1, placementId, "", errorMsg);
            notifyAdLoadFailed(new SdkError(-5204, errorMsg));
            notifySmartCachePoolLoadFailed();
            return;
        }
        SdkManager.getInstance()
                .addInitListener(new MCInitListener() {
                    @Override
                    public void onMediationInitFinished(MCInitResult initResult) {
                    }
                });
        if (destroyed) {
            LogUtils.logIfEnabled("velvatra_api", "can not load, ad handler has been destroyed");
            AgentEventManager.reportEventCode(
                    1, placementId, strategyId, "");
            notifySmartCachePoolLoadFailed();
            return;
        }
        // A running loader means a load is in progress; a second request is dropped, with event
        // code 2 and an indexed event for this load type.
        if (isLoading()) {
            LogUtils.logIfEnabled("velvatra_api", "can not load, ad loader is loading");
            AgentEventManager.reportEventCode(
                    2, placementId, strategyId, "");
            AgentEventManager.reportIndexedEvent(
                    null, loadType, 2,
                    -1, placementId, strategyId
            );
            notifySmartCachePoolLoadFailed();
            return;
        }
        // onPrepare is an empty hook here; it runs just before the task is submitted.
        onPrepare();
        SdkManager.getInstance()
                .submitTask(new LoadAdTask(this, loadType,
                        anrNum, dynamicScore, staticScore, anrHitType, paramA, paramB, paramC));
    }

    /**
     * The first strategy picks the cache object from initialLoader and records its mode. Later
     * calls keep that loader, unless the mode it reported was 0.
     */
    public final void applyStrategy(StrategyConfig strategy) {
        if (cacheDimension == 0) {
            loader = com.velvatra.core.cache2.AdCache.getInstance().selectAdObject(initialLoader, strategy, context, placementId, adFormat);
            cacheDimension = loader.getCacheMode();
        }
    }

    /**
     * When the fetch timer fires, FetchTimeoutTask moves handleFetchTimeout onto a background
     * thread.
     */
    public final void startFetchTimer(AdSession adSession, int maxTimeMs) {
        FetchTimeoutTask fetchTimeoutTask = new FetchTimeoutTask(this, adSession);
        LogUtils.logIfEnabled("velvatra", placementId + ", start fetch timer, timeout=" + maxTimeMs);
        adSession.loadPrimaryAd(fetchTimeoutTask, maxTimeMs);
    }

    /**
     * When the request timer fires, RequestTimeoutTask runs checkToCallbackResult and then
     * onLoadStateChanged on a background thread.
     */
    public final void startRequestTimer(AdSession adSession, long maxTimeMs) {
        RequestTimeoutTask timeoutTask = new RequestTimeoutTask(this, adSession);
        LogUtils.logIfEnabled("velvatra", placementId + ", start request timer, timeout=" + maxTimeMs);
        adSession.loadSecondaryAd(timeoutTask, maxTimeMs);
    }

    /**
     * Passes the session's ready state to the current loader's onTimeout; with no current loader
     * the call does nothing.
     */
    public final void onLoadStateChanged(boolean success) {
        AdLoader process = currentProcess;
        if (process != null) {
            process.onTimeout(success);
        }
    }

    /**
     * A value of 0 or less skips that timer; startTimersForStrategy can start the missing timer
     * once the strategy is known.
     */
    public final void startTimers(AdSession adSession, int maxTimeMs, long maxRequestTimeMs) {
        if (maxTimeMs > 0) {
            startFetchTimer(adSession, maxTimeMs);
        }
        if (maxRequestTimeMs > 0) {
            startRequestTimer(adSession,maxRequestTimeMs);
        }
    }

    /**
     * The fetch timer starts here only for alternate-mode placements whose session has no primary
     * timer. The request timer starts whenever the session has no secondary timer, whatever the
     * remaining time.
     */
    public final void startTimersForStrategy(AdSession loadRecord, int maxTimeT, long maxRequestTimeMs, StrategyConfig placeSetting) {
        if (placeSetting.isLscbAlternate() && !loadRecord.hasPrimary()) {
            LogUtils.logIfEnabled("velvatra", placementId + ", need to start timer after get strategy");
            startFetchTimer(loadRecord, maxTimeT);
        }
        if (!loadRecord.hasSecondary()) {
            LogUtils.logIfEnabled("velvatra", placementId + ", need to start timer after get strategy");
            startRequestTimer(loadRecord, maxRequestTimeMs);
        }
    }

    /**
     * Marks the session stopped, so handleAdLoadSuccess stops waiting and cacheLoadedAd puts ads
     * straight into the real cache. It then reports whatever is cached, passing callback=true on
     * to reportLoadTracking.
     */
    public final void handleFetchTimeout(AdSession adSession) {
        LogUtils.logIfEnabled("velvatra", placementId + ", fetch ad has timeout.");
        adSession.markStopped();
        Logger.logInfo("checkloaded", "on handleFetchTimeout");
        checkToCallbackResult(adSession, true);
        // ready is still false here only when the cache was empty and nothing else had answered,
        // so the app hears of the timeout only in that case.
        if (!adSession.ready.get()) {
            LogUtils.logIfEnabled("velvatra", placementId + ", callback timeout");
            notifyAdTimeout();
        }
    }

    /**
     * Failure exit for loads that end before a loader reports. When track is set it records event
     * 10 and an error report. It then sends the app failure, tells the pool, and sends the
     * load-finished callback.
     */
    public final void finishLoadWithError(MCError error, boolean track, AdTrackingInfo response) {
        if (track) {
            AdTrackingManager.getInstance(context).track(10, (AdRequestInfo) response);
            AgentEventManager.reportError(response, error);
        }
        notifyAdLoadFailed(error);
        if (smartCacheEnabled) {
            SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
            if (pool != null) {
                pool.onPlacementLoadFailed(this);
            }
        }
        notifyAdLoadFinished();
    }

    /**
     * Loading means a current loader exists that has not reported finished; the check holds the
     * monitor that startLoadProcess and onAdLoadFinished also take.
     */
    public final boolean isLoading() {
        synchronized (this) {
            boolean isLoading = false;

            if (currentProcess != null && !currentProcess.isLoadFinished()) {
                isLoading = true;
            }

            return isLoading;
        }
    }

    /**
     * Tells the pool about a failure without sending the app a failure callback; each early exit
     * decides separately whether to call notifyAdLoadFailed as well.
     */
    public final void notifySmartCachePoolLoadFailed() {
        if (smartCacheEnabled) {
            Logger.logInfo(logTag, "[SmartCache] notifySmartCachePoolLoadFailed: placementId=" + placementId + " (early return in doNormalLoadAd)");
            SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
            if (pool != null) {
                pool.onPlacementLoadFailed(this);
            }
        }
    }

    /**
     * Returns null when loader is null. Otherwise the loader decides which cached entries are
     * ready; queryCurrent and count are passed through unchanged.
     */
    public final List<CacheInfo> queryAds(boolean queryCurrent, StrategyConfig strategy, int count) {
        AdCache currentLoader = loader;
        return currentLoader != null ? currentLoader.fetchReadyCache(queryCurrent, strategy, count) : null;
    }

    public final List<CacheInfo> getCachedAds() {
        return loader.getCachedAds();
    }

    public final void cacheAd(CacheInfo velvatraResponse) {
        this.loader.addToCache(velvatraResponse);
    }

    /**
     * Called through onAdCached; it either keeps waiting for more results or reports the best
     * cached one.
     */
    public final void handleAdLoadSuccess(AdSession adSession, CacheInfo cacheInfo, boolean isFinished) {
        LogUtils.logIfEnabled("velvatra", "mediation onAdLoadSuccess, ad info="
                + AdPriceCalculator.describe(cacheInfo.adInfo)
                + '\n' + " " + cacheInfo.loadInfo
                + (cacheInfo.nativeAd == null ? "" : "\n mcNativeAd=" + cacheInfo.nativeAd)
                + "isFinished=" + isFinished);
        // Waits only when all of these hold: isReady() is true, isFinished is false, the priority
        // is above 0 and the session is not stopped. For example, priority 2 with the loader still
        // running returns here, and a later result or the fetch timeout reports instead.
        if (adSession.isReady() && !isFinished && adSession.getPriority() > 0 && !adSession.stopped.get()) {
            LogUtils.logWait(placementId + ", not all has been completed yet, and the timeout has not yet expired, so need to wait");
            return;
        }
        Logger.logInfo("checkloaded", "on handleAdLoadSuccess");
        checkToCallbackResult(adSession, false);
    }

    /**
     * When isReady() is true, the response's cache type is the default, the session is not stopped
     * and isFinished is false, a new ad goes to the temporary cache. checkToCallbackResult moves
     * it with changeToRealCache. Otherwise it goes straight into the cache. A null entry is
     * ignored.
     */
    public final void cacheLoadedAd(AdSession adSession, CacheInfo cacheInfo, boolean isFinished) {
        if (cacheInfo == null) {
            return;
        }
        AdRequestInfo lastTrackingInfo;
        if (adSession.isReady() && (lastTrackingInfo = adSession.getResponse()) != null
                && lastTrackingInfo.getLscbCacheType() == StrategyConfig.LscbCacheTypes.defaultValue
                && !adSession.stopped.get() && !isFinished) {
            loader.addTempCache(cacheInfo);
        } else {
            loader.addToCache(cacheInfo);
        }
    }

    /**
     * Reports the cached result for a session. callback only feeds reportLoadTracking; it does not
     * decide whether the app is told.
     */
    public final void checkToCallbackResult(AdSession loadRecord, boolean callback) {
        // Temporary entries held back while waiting become real first, so they count in the checks
        // below.
        loader.changeToRealCache();
        // An empty cache leaves ready unset, so a later result, timer or failure can still report
        // for this session.
        if (loader.isCacheEmpty()) {
            Logger.logError("velvatra", "checkToCallbackResult, no cache, do nothing");
            AgentEventManager.reportEventCode(4, placementId, strategyId, "empty ad");
            return;
        }
        List<CacheInfo> cacheAds = loader.getCachedAds();
        // Blocked entries are removed from the list getCachedAds returned; when none remain, the
        // load fails through handleAdLoadFailed, which sets ready.
        AdCache.removeBlockedCache(cacheAds, adFormat, placementId, strategy);
        boolean emptyAfterRemoveFreq = cacheAds.isEmpty();
        if (emptyAfterRemoveFreq) {
            Logger.logError("velvatra", "checkToCallbackResult, no cache by freq, do nothing");
            AdapterError error = MCAdapterError.AD_LOAD_FAILED;
            handleAdLoadFailed(loadRecord, new SdkError(error.getErrorCode(), error.getErrorMessage(), new HashMap<String, MCAdapterError>()));
            return;
        }
        // Only the first caller to set ready continues, so success is reported at most once per
        // session by this method.
        if (loadRecord.ready.getAndSet(true)) {
            return;
        }
        // destroyPrimary is called once the outcome is decided, as handleAdLoadFailed also does.
        loadRecord.destroyPrimary();
        CacheInfo cacheInfo = loader.getFirstCache();
        MCAdInfo adInfo = cacheInfo.getAdInfo();
        // shouldUseSmartSelection returns false here, so the first cached entry is used unless a
        // subclass overrides it to pick through selectAd.
        if (shouldUseSmartSelection()) {
            cacheInfo = selectAd(loader.getCachedAds());
            adInfo = cacheInfo != null ? cacheInfo.getAdInfo() : null;
        }
        if (cacheInfo != null && adInfo != null) {
            // The tracking copy is marked loaded with a fill time measured from the first-launch
            // time set in startLoadProcess. For example, a start at 1000 ms elapsed and a fill at
            // 3500 ms gives 2500.
            AdTrackingInfo copy = loadRecord.getResponse().copy();
            copy.setFilledTs(SystemClock.elapsedRealtime() - copy.getFirstLaunchTs());
            copy.setLoaded(true);
            AdTrackingManager.getInstance(context).track(12, (AdRequestInfo) copy);
            boolean isAdStopped = loadRecord.stopped.get();
            reportLoadTracking(loadRecord, copy, isAdStopped, cacheInfo, callback);
            handleCallbackLoaded(loadRecord, cacheInfo.getMediationAdapter().getLoadInfo(), cacheInfo, adInfo, cacheInfo.nativeAd);
            return;
        }
        // Reached only when smart selection returned nothing or the chosen entry had no ad info;
        // ready is already set, so this session reports nothing further.
        AgentEventManager.reportEventCode(5, placementId, strategyId, "empty ad cache");
    }

    /**
     * First caller wins, as in checkToCallbackResult: a session that has already answered is
     * ignored. The error report uses the session's stored response.
     */
    public final void handleAdLoadFailed(AdSession adSession, MCError error) {
        Log.i("adloader", "handleAdLoadFailed: loadRecordHandler.hasCallback: " + adSession.ready.get());
        if (adSession.ready.getAndSet(true)) {
            return;
        }
        adSession.destroyPrimary();
        AgentEventManager.reportError(adSession.getResponse(), error);
        notifyAdLoadFailed(error);
        if (smartCacheEnabled) {
            Logger.logInfo(logTag, "[SmartCache] handleAdLoadFailed: placementId=" + placementId + " → notify pool.onPlacementLoadFailed");
            SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
            if (pool != null) {
                pool.onPlacementLoadFailed(this);
            }
        }
    }

    /**
     * The rating event is sent only when the session's priority is above 0; it reads the winning
     * adapter's mediation and unit ids, impression weight and revenue.
     */
    public final void reportLoadTracking(AdSession loadRecord, AdTrackingInfo response, boolean requestStopped, CacheInfo cacheInfo, boolean callback) {
        int priority = loadRecord.getPriority();
        if (priority > 0) {
            AdUnitConfig unitInfo = cacheInfo.getMediationAdapter().getLoadInfo().getMediationUnitInfo();
            AgentEventManager.reportRatingEvent(response, priority, requestStopped, callback,
                    unitInfo.getMediationId(), unitInfo.getUnitId(),
                    cacheInfo.getMediationAdapter().getTrackingInfo().getRevenue(), unitInfo.getImpWeight());
        }
    }

    /**
     * Example: a cacheCount of 0 or null with an alternate-mode slot whose price time is 2000
     * gives 2000. A non-alternate slot, a missing slot or no config gives 0. The session state is
     * set only when a slot rule exists and cacheCount was not used.
     */
    public final int resolveCacheCount(AdSession loadRecord, RemoteConfig remoteConfig) {
        Integer fetchTimeout = null;
        Integer cacheCount = this.cacheCount;
        if (cacheCount != null && cacheCount > 0) {
            return this.cacheCount;
        }
        if (remoteConfig != null) {
            StrategyConfig placeSetting = remoteConfig.getSlotRuleByKey(placementId);
            if (placeSetting != null) {
                loadRecord.setState(placeSetting.getLscbType());
                if (placeSetting.isLscbAlternate()) {
                    fetchTimeout = placeSetting.getLscbPriceT();
                }
            }
        }
        return fetchTimeout != null ? fetchTimeout : 0;
    }

    /**
     * Examples with a format default of 5000: maxReqWaitT 0 and a fetch time of 8000 gives 8000,
     * and with a fetch time of 3000 gives 5000. maxReqWaitT 4000 on an alternate slot with a fetch
     * time of 6000 gives 6000; a non-alternate slot gives 4000. No config or slot gives 5000.
     */
    public final long resolveRequestTimeout(RemoteConfig remoteConfig, int shortRequestTimeMs) {
        long maxRequestTimeMs = 0L;
        if (remoteConfig != null) {
            StrategyConfig placeSetting = remoteConfig.getSlotRuleByKey(placementId);
            if (placeSetting != null) {
                maxRequestTimeMs = placeSetting.getMaxReqWaitT();
                if (maxRequestTimeMs <= 0) {
                    maxRequestTimeMs = getDefaultRequestTime();
                    if (shortRequestTimeMs > maxRequestTimeMs) {
                        maxRequestTimeMs = shortRequestTimeMs;
                    }
                } else if (placeSetting.isLscbAlternate()) {
                    if (shortRequestTimeMs > maxRequestTimeMs) {
                        maxRequestTimeMs = shortRequestTimeMs;
                    }
                }
            }
        }
        if (maxRequestTimeMs <= 0) {
            maxRequestTimeMs = getDefaultRequestTime();
        }
        return maxRequestTimeMs;
    }

    public final long getDefaultRequestTime() {
        return MCAdFormat.getDeafultRequestTimeByFormat(adFormat);
    }

    public void setSmartCacheEnabled(boolean enabled) {
        this.smartCacheEnabled = enabled;
    }

    public void setSmartCacheId(String requestId) {
        this.smartCacheId = requestId;
    }

    public String getSmartCacheId() {
        return smartCacheId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public AdCache getLoader() {
        return loader;
    }

    public MCAdListener getAdListener() {
        return adListener;
    }

    public StrategyConfig getStrategy() {
        return strategy;
    }

    /**
     * Values of 0 or less are ignored, so a positive override cannot be reset through this setter.
     */
    public void setCacheCount(int cacheCount) {
        if (cacheCount > 0) {
            this.cacheCount = cacheCount;
        }
    }

    public void setAdListener(MCAdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdExListener(MCAdExListener adExListener) {
        this.adExListener = adExListener;
    }

    public void setAdRevenueListener(MCAdRevenueListener revenueListener) {
        this.adRevenueListener = revenueListener;
    }

    public void setSourceEventListener(NetworkAdSourceEventListener sourceEventListener) {
        this.sourceEventListener = sourceEventListener;
    }

    /**
     * Clearing first means null input empties the map; the map object is kept, so contexts that
     * already reference it see the new contents.
     */
    public final void setExtras(Map<String, Object> extras) {
        this.extras.clear();
        try {
            if (extras != null) {
                this.extras.putAll(extras);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public final void setStringExtras(Map<String, String> params) {
        this.stringExtras.clear();
        try {
            if (params != null) {
                this.stringExtras.putAll(params);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Copies the controller's current state into a fresh LoaderConfig. strategy must be non-null,
     * because its load timeout and retry count are read directly. The proxy captures the
     * source-event listener as it is now, so a listener set later does not reach this loader.
     */
    public LoaderConfig buildMediationParams(MCMediationConfig mediationConfig, AdTrackingInfo eventReporter, StrategyConfig strategy) {
        LoaderConfig params = new LoaderConfig();
        params.context = context;
        params.adFormat = adFormat;
        params.placementIdValue = placementId;
        params.mediationConfig = mediationConfig;
        params.loadConfig = loadConfig;
        params.eventReporter = eventReporter;
        params.loadTimeout = strategy.getReqUgType();
        params.retryCount = strategy.getLoadRtSw();
        params.mediationName = placement;
        params.adSourceName = customData;
        params.sourceEventListener = new AdSourceEventProxy(this.sourceEventListener);
        params.trackingManager = loader;
        return params;
    }

    /**
     * With smart caching on, any load type outside 9 to 12 is reset in auto-load and handed to the
     * pool instead; if the format has no pool, nothing more happens.
     */
    public void loadAd(int apiLoadType) {
        Logger.logInfo("AutoLoad", "loadType = " + apiLoadType);
        if (smartCacheEnabled && !isPoolLoadType(apiLoadType)) {
            Logger.logInfo(logTag,
                    "[SmartCache] loadAd intercepted: placementId=" + placementId
                            + ", original loadType=" + apiLoadType
                            + " → route to pool.onLoadRequested");
            AutoLoadManager.getInstance().resetAutoLoad(placementId, apiLoadType);
            SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
            if (pool != null) {
                pool.onLoadRequested(this, apiLoadType);
            }
            return;
        }
        doNormalLoadAd(apiLoadType);
    }

    public void onPrepare() {
    }

    /**
     * -1 means allowed. Reasons 2, 5, 6, 8 and 9 map to errors 2003, 2025, 2026, 2027 and 2028,
     * and any other reason maps to 2003. The reason is written to tracking before the throw that
     * LoadStrategyCallback catches.
     */
    public void checkPlacementCapping(StrategyConfig strategy, AdTrackingInfo response) {
        int cappingReason = LoadRateLimiter.getInstance(SdkManager.getInstance().getAppContext()).checkCapping(strategy, placementId);
        if (cappingReason != -1) {
            Logger.logInfo(logTag, "placement capping error");
            String errorCode;
            switch (cappingReason) {
                case 2:
                    errorCode = "2003";
                    break;
                case 5:
                    errorCode = "2025";
                    break;
                case 6:
                    errorCode = "2026";
                    break;
                case 8:
                    errorCode = "2027";
                    break;
                case 9:
                    errorCode = "2028";
                    break;
                default:
                    errorCode = "2003";
                    break;
            }
            response.setReason(cappingReason);
            throw new AdStateException(ErrorFactory.create(errorCode, "", ""), "Capping.");
        }
    }

    /**
     * -1 means allowed. Reason 11 maps to 2029, 12 to 2030, and any other reason, 13 included, to
     * 2004. The reason is set on tracking before the throw.
     */
    public void checkPlacementPacing(StrategyConfig strategy, AdTrackingInfo response) {
        int pacingReason = MediationFilter.getInstance().checkPlacementCap(placementId, strategy);
        if (pacingReason != -1) {
            Logger.logInfo(logTag, "placement pacing error");
            response.setReason(pacingReason);
            String errorCode;
            switch (pacingReason) {
                case 11:
                    errorCode = "2029";
                    break;
                case 12:
                    errorCode = "2030";
                    break;
                case 13:
                    errorCode = "2004";
                    break;
                default:
                    errorCode = "2004";
                    break;
            }
            throw new AdStateException(ErrorFactory.create(errorCode, "", ""), "Pacing.");
        }
    }

    /**
     * Starts the loader for a validated strategy. It stamps the elapsed start used for fill time
     * and the wall-clock start used for reporting, tracks event 10, builds the loader, and
     * connects it to this session through the auto-load strategy's listener.
     */
    public void startLoadProcess(AdSession adSession, MediationContext mediationContext) {
        AdTrackingInfo response = mediationContext.getResponse();
        MCMediationConfig mediationConfig = mediationContext.getConfig();
        response.setFirstLaunchTs(SystemClock.elapsedRealtime());
        response.setLoadStartTs(System.currentTimeMillis());
        response.setLoaded(true);
        AdTrackingManager.getInstance(context).track(10, (AdRequestInfo) response);
        LoaderConfig config = buildMediationParams(mediationConfig, response, mediationContext.getCallback());
        AdLoader loader = new AdLoader(config);
        AutoLoadStrategy autoLoadStrategy = AutoLoadManager.getInstance().createStrategy(placementId, this, adFormat);
        autoLoadStrategy.setAdLoadCallback(new AdLoadCallbackProxy(loader, adSession));
        loader.listener = autoLoadStrategy.getLoadListener();
        // strategyId, processes and currentProcess change together under the monitor, so isLoading
        // and onAdLoadFinished never see a half-registered loader.
        synchronized (this) {
            strategyId = response.getReqId();
            processes.add(loader);
            currentProcess = loader;
        }
        PlacementSerialManager.getInstance().collectAdRequest(loader, response.getRefreshType(), adFormat);
        ImpressionCounter.getInstance().recordPlacementShow(context, placementId, mediationContext.getCallback());
    }

    /**
     * Only app-open listeners have a timeout callback; any other listener type receives nothing.
     */
    public void notifyAdTimeout() {
        if (adListener == null) {
            return;
        }

        LogUtils.logIfEnabled("velvatra_api", "[callback] notifyAdTimeout, placementId=" + placementId);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (adListener instanceof MCAppOpenAdListener) {
                        ((MCAppOpenAdListener) adListener).onAdLoadTimeout();
                    }
                }
            }
        });
    }

    /**
     * Only adInfo reaches onAdLoaded; loadInfo and nativeAd go unused here. The listener and the
     * auto-load gate are read on the main thread, so a destroy or policy change before the post
     * runs drops the callback.
     */
    public void notifyAdLoaded(final MCLoadInfo loadInfo, final MCAdInfo adInfo, final MCNativeAd nativeAd) {
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null
                        && AutoLoadManager.getInstance().isLoadAllowed(placementId, autoLoadFlag)) {
                    adListener.onAdLoaded(adInfo);
                }
            }
        });
    }

    /**
     * Same main-thread recheck and auto-load gate as notifyAdLoaded.
     */
    public void notifyAdLoadFailed(final MCError adError) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoadFailed, " + adError);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null
                        && AutoLoadManager.getInstance().isLoadAllowed(placementId, autoLoadFlag)) {
                    adListener.onAdLoadFailed(adError);
                }
            }
        });
    }

    /**
     * The show-event notifiers below read adListener again on the main thread, so events arriving
     * after destroy are dropped there.
     */
    public void notifyAdDisplayed(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdShow, " + adInfo);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdDisplayed(adInfo);
                }
            }
        });
    }

    public void notifyAdClicked(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClick, " + adInfo);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClicked(adInfo);
                }
            }
        });
    }

    public void notifyAdHidden(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClose, " + adInfo);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdHidden(adInfo);
                }
            }
        });
    }

    public void notifyRewardedVideoStart(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdVideoStart, " + adInfo);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (adListener instanceof MCRewardedAdListener) {
                        ((MCRewardedAdListener) adListener).onRewardedVideoStarted(adInfo);
                    }
                }
            }
        });
    }

    public void notifyRewardedVideoEnd(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdVideoEnd, " + adInfo);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (adListener instanceof MCRewardedAdListener) {
                        ((MCRewardedAdListener) adListener).onRewardedVideoCompleted(adInfo);
                    }
                }
            }
        });
    }

    /**
     * Wraps the adapter error in a display-failed SdkError, keyed by the ad's mediation placement
     * id; an empty id leaves the map empty.
     */
    public void notifyAdDisplayFailed(final MCAdInfo adInfo, final MCAdapterError adapterError) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdDisplayFailed, " + adInfo + ", " + adapterError);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    Map<String, MCAdapterError> networkErrorMap = new HashMap<>();
                    // This local is the ad's mediation placement id and hides the placementId
                    // field inside this block.
                    String placementId = adInfo.getMediationPlacementId();
                    if (!TextUtils.isEmpty(placementId)) {
                        networkErrorMap.put(placementId, adapterError);
                    }
                    SdkError sdkError = new SdkError(
                            MCAdapterError.AD_DISPLAY_FAILED.getErrorCode(),
                            MCAdapterError.AD_DISPLAY_FAILED.getErrorMessage(),
                            networkErrorMap);
                    adListener.onAdDisplayFailed(adInfo, sdkError);
                }
            }
        });
    }

    public void notifyUserRewarded(final MCAdInfo adInfo, final MCReward reward) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdReward, " + adInfo + ", " + reward);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (adListener instanceof MCRewardedAdListener) {
                        ((MCRewardedAdListener) adListener).onUserRewarded(adInfo, reward);
                    }
                }
            }
        });
    }

    public void notifyUserRewardFailed(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] notifyAdRewardFailed, " + adInfo);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (adListener instanceof MCRewardedAdListener) {
                        ((MCRewardedAdListener) adListener).onUserRewardFailed(adInfo);
                    }
                }
            }
        });
    }

    public void notifyAdExpanded(final MCAdInfo adInfo) {
    }

    public void notifyAdCollapsed(final MCAdInfo adInformation) {
    }

    /**
     * Revenue goes to the separate revenue listener, not to adListener.
     */
    public void notifyAdRevenuePaid(final MCAdInfo adInformation) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdRevenuePaid, " + adInformation);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adRevenueListener != null) {
                    adRevenueListener.onAdRevenuePaid(adInformation);
                }
            }
        });
    }

    /**
     * Sent to the extended listener under the same auto-load gate. finishLoadWithError and every
     * loader's onAdLoadFinished call it, so one load can produce it from either path.
     */
    public void notifyAdLoadFinished() {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoadFinished, " + loadConfig);
        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                if (adExListener != null
                        && AutoLoadManager.getInstance().isLoadAllowed(placementId, autoLoadFlag)) {
                    adExListener.onAdLoadFinished();
                }
            }
        });
    }

    /**
     * Pool readiness replaces the local cache check only when the manager has a handler for this
     * format and placement and the pool exists. Either way the answer is passed to
     * AutoLoadManager.notifyReady.
     */
    public boolean isAdReady() {
        if (smartCacheEnabled && SmartCacheManager.getInstance().hasHandlerFor(adFormat, placementId)) {
            SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
            if (pool != null) {
                boolean ready = pool.isReady();
                Logger.logInfo(logTag, "[SmartCache] isAdReady: placementId=" + placementId + ", ready=" + ready);
                AutoLoadManager.getInstance().notifyReady(placementId, ready);
                return ready;
            }
        }
        List<CacheInfo> cached = queryAds(false, strategy, 1);
        boolean ready = cached != null && cached.size() > 0;
        AutoLoadManager.getInstance().notifyReady(placementId, ready);
        return ready;
    }

    /**
     * Same local query as isAdReady with a caller-chosen count, but it never asks the pool and
     * never calls notifyReady.
     */
    public boolean hasCachedAd(int count) {
        List<CacheInfo> cached = queryAds(false, strategy, count);
        return cached != null && cached.size() > 0;
    }

    public void showAd(Activity activity, ViewGroup adView, Map<String, Object> extras) {
        LogUtils.logIfEnabled("velvatra_api", "call showAd, " + loadConfig);
        showAdInternal(activity, adView, extras);
    }

    /**
     * Selection and cache removal run on a background thread in ShowAdTask; the adapter's show
     * call is posted to the main thread.
     */
    public void showAdInternal(Activity activity, ViewGroup adView, Map<String, Object> extras) {
        SdkManager.getInstance().runInBackground(new ShowAdTask(this, activity, adView, extras));
    }

    /**
     * Runs on the mediation executor. The show uses the listeners passed in by the pool's caller
     * rather than this controller's own.
     */
    public void showAdForSmartCache(final Activity activity, final ViewGroup adView,
                                    final Map<String, Object> extras,
                                    final MCAdListener adListener,
                                    final MCSmartCacheListener smartCacheListener,
                                    final MCAdFormat adFormat) {
        Logger.logInfo(logTag, "[SmartCache] showAdForSmartCache: winnerPlacement=" + placementId);
        ThreadManager.getInstance().executeMediation(
                new SmartCacheShowTask(this, adListener, smartCacheListener, adFormat, activity, adView, extras));
    }

    /**
     * Only adapters whose listener is a MediationManager.MediationAdListener are rewired. With an
     * auto-load strategy, events pass through the strategy's internal listener, which forwards to
     * impressionListener; otherwise impressionListener is set directly.
     */
    public void setImpressionListenerFor(MCMediationAdapter adapter) {
        if (adapter == null) {
            return;
        }

        MCAdapterListener adapterListener = adapter.getAdapterListener();
        if (adapterListener instanceof MediationManager.MediationAdListener) {
            AutoLoadStrategy autoLoadStrategy = AutoLoadManager.getInstance().getStrategy(placementId);
            if (autoLoadStrategy != null) {
                autoLoadStrategy.setShowListener(impressionListener);
                ((MediationManager.MediationAdListener) adapterListener)
                        .setCallback(autoLoadStrategy.getInternalShowListener());
                Logger.logInfo(logTag, "setImpressionListenerFor: via PlacementAutoLoadProcess proxy, placementId=" + placementId);
            } else {
                ((MediationManager.MediationAdListener) adapterListener).setCallback(impressionListener);
                Logger.logInfo(logTag, "setImpressionListenerFor: direct listener (no PlacementAutoLoadProcess), placementId=" + placementId);
            }
        }
    }

    /**
     * Winner among the given entries for the latest strategyId and strategy; show tasks call it
     * while holding the monitor.
     */
    public CacheInfo selectAd(List<CacheInfo> cacheResponse) {
        return loader.getWinMediationAdapter(strategyId, cacheResponse, true, strategy);
    }

    public CacheInfo selectAdBy(List<CacheInfo> cacheResponse, boolean isWinner) {
        return loader.getWinMediationAdapter(strategyId, cacheResponse, isWinner, strategy);
    }

    /**
     * Runs once, guarded by destroyed under the monitor. The showing adapter and the cache are
     * captured under the lock and destroyed outside it. Only a loader reporting isRealCache(), or
     * the loader of a smart-cache handler, is destroyed. Clearing context makes a pending
     * LoadStrategyCallback fail with "context is null".
     */
    public void destroy() {
        LogUtils.logApiPlain("call destroy, placementId=" + placementId + " cache dimension=" + cacheDimension);
        MCMediationAdapter needToDestroyAd = null;
        AdCache needToDestroyAdCache = null;
        synchronized (this) {
            if (destroyed) {
                LogUtils.logApiPlain("destroy api has been called, do nothing, " + loadConfig);
                return;
            }
            destroyed = true;
            needToDestroyAd = showingAdapter != null ? showingAdapter : needToDestroyAd;
            if (loader != null && (loader.isRealCache() || smartCacheEnabled)) {
                needToDestroyAdCache = loader;
            }
            adListener = null;
            adExListener = null;
            adRevenueListener = null;
            sourceEventListener = null;
            context = null;
        }

        // The steps after the lock run outside it: auto-load strategy removal, smart-cache
        // unregistration, and destruction of the captured adapter and cache.
        AutoLoadManager.getInstance().removeStrategy(placementId);
        if (smartCacheEnabled) {
            Logger.logInfo(logTag, "[SmartCache] destroy: unregister placementId=" + placementId);
            SmartCacheManager.getInstance().setPlacementId(adFormat, placementId);
            smartCacheEnabled = false;
        }

        if (needToDestroyAd != null) {
            LogUtils.logIfEnabled("velvatra_api", "the destroy method is called, start to destroy showing ad, "
                    + needToDestroyAd.getLoadInfo());
            needToDestroyAd.destroy();
        }
        if (needToDestroyAdCache != null) {
            needToDestroyAdCache.destroyAll();
        }
    }

    public void setPlacement(String placement) {
        LogUtils.logIfEnabled("velvatra_api", "setPlacement, placement=" + placement);
        this.placement = placement;
    }

    public void setCustomData(String customData) {
        LogUtils.logIfEnabled("velvatra_api", "setCustomData, customData=" + customData);
        this.customData = customData;
    }

    /**
     * Load info and native ad are not passed on. The pool is told of success even when the
     * auto-load gate suppresses the app's callback.
     */
    public void handleCallbackLoaded(AdSession adSession, MCLoadInfo mcLoadInfo, CacheInfo cacheInfo, MCAdInfo adInfo, MCNativeAd adNative) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, " + mcLoadInfo);
        notifyAdLoaded(mcLoadInfo, adInfo, null);
        if (smartCacheEnabled) {
            Logger.logInfo(logTag, "[SmartCache] handleCallbackLoaded: placementId=" + placementId + " → notify pool.onPlacementLoadSuccess");
            SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
            if (pool != null) {
                pool.onPlacementLoadSuccess(this, adInfo);
            }
        }
    }

    /**
     * Always false in this class, so checkToCallbackResult takes the first cached entry.
     */
    public boolean shouldUseSmartSelection() {
        return false;
    }

    /**
     * Queries with queryCurrent true and count 0 and collects each entry's ad info; the list stays
     * null when nothing is ready. It also passes readiness to notifyReady.
     */
    public MCAdStatusInfo getAdStatus() {
        boolean isReady = false;
        List<MCAdInfo> validAdInfoList = null;
        List<CacheInfo> cachedAds = queryAds(true, strategy, 0);
        if (cachedAds != null && cachedAds.size() > 0) {
            isReady = true;
            validAdInfoList = new ArrayList<>();
            for (CacheInfo cacheInfo : cachedAds) {
                validAdInfoList.add(cacheInfo.getAdInfo());
            }
        }
        AutoLoadManager.getInstance().notifyReady(placementId, isReady);
        return new MCAdStatusInfo(this.isLoading(), isReady, validAdInfoList);
    }

    public MCLoadConfig getLoadConfig() {
        return loadConfig;
    }

    /**
     * Holds the listener captured when the loader was built. Each event is logged, and it is
     * posted to main only if that listener is set; the field is read again on main.
     */
    public class AdSourceEventProxy implements NetworkAdSourceEventListener {
        public NetworkAdSourceEventListener listener;

        public AdSourceEventProxy(NetworkAdSourceEventListener adSourceEventListener) {
            this.listener = adSourceEventListener;
        }

        @Override
        public void notifyAdSourceEvent(final AdSourceEvent event, final MCAdInfo adInfo, final AdSourceError adSourceError) {
            LogUtils.logIfEnabled("velvatra", placementId + ", callback notifyAdSourceEvent: " + event + ", adInfo=" + adInfo + ", adSourceError=" + adSourceError);
            if (listener == null) {
                return;
            }

            SdkManager.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    NetworkAdSourceEventListener temp = listener;
                    if (temp != null) {
                        temp.notifyAdSourceEvent(event, adInfo, adSourceError);
                    }
                }
            });
        }
    }

    /**
     * Binds one loader to the session it serves, so each loader's events update only that session.
     */
    public class AdLoadCallbackProxy implements AdLoadListener {
        public AdLoader process;
        public AdSession loadRecord;

        public AdLoadCallbackProxy(AdLoader loadProcess, AdSession loadRecord) {
            this.process = loadProcess;
            this.loadRecord = loadRecord;
        }

        /**
         * Only stores the ad; reporting is triggered separately by onAdCached.
         */
        @Override
        public void onAdLoaded(CacheInfo cacheInfo, boolean isExpireLoad) {
            cacheLoadedAd(loadRecord, cacheInfo, isExpireLoad);
        }

        /**
         * Any throwable while reporting becomes a -5200 failure for the session, with the
         * mediation id added when known, and is also sent as an unexpected-error event with the
         * stack trace.
         */
        @Override
        public void onAdCached(CacheInfo cacheInfo, boolean isExpireLoad) {
            try {
                handleAdLoadSuccess(loadRecord, cacheInfo, isExpireLoad);
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                if (cacheInfo != null && cacheInfo.loadInfo != null) {
                    message += ", mediationId=" + cacheInfo.loadInfo.getMediationId();
                }
                handleAdLoadFailed(loadRecord, new SdkError(-5200, message));
                AgentEventManager.reportCodeEvent("unexpected error", throwable.getMessage()
                                + ", " + CommonUtils.join(throwable.getStackTrace()),
                        SdkManager.getInstance().getSdkVersion(), "");
            }
        }

        @Override
        public void onAdLoadFailed(MCError adError) {
            handleAdLoadFailed(loadRecord, adError);
        }

        /**
         * A finished adapter error reports what is cached only if the session was waiting
         * (priority above 0, not stopped). For example, when the last network fails after an
         * earlier fill, that fill is reported now instead of at the timeout.
         */
        @Override
        public void onAdAdapterError(MCAdapterError adapterError, boolean isFinished) {
            if (isFinished && loadRecord.getPriority() > 0 && !loadRecord.stopped.get()) {
                Logger.logInfo("checkloaded", "on onAdLoadFailed");
                checkToCallbackResult(loadRecord, false);
            }
        }

        /**
         * Removes the loader under the monitor and releases it outside the lock, then tells
         * PlacementSerialManager the format's task is done and sends the load-finished callback.
         */
        @Override
        public void onAdLoadFinished() {
            AdLoader needToRelease;
            synchronized (PlacementAdController.this) {
                processes.remove(process);
                if (currentProcess == process) {
                    currentProcess = null;
                }
                needToRelease = process;
            }
            needToRelease.release();
            process = null;

            PlacementSerialManager.getInstance().handleAdTaskCompletion(adFormat);
            notifyAdLoadFinished();
        }
    }
}
