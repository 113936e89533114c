/*
 * Loads, caches and shows ads for one placement, and turns each load and show into listener
 * callbacks and reports. loadAd checks state and submits a LoadAdTask. startLoadRequest then
 * builds an AdLoader2 handler, and its PlacementListener feeds fills and errors into
 * handleLoadedAd, onAdLoadSuccess, checkToCallbackResult and handleAdLoadFailed. Each AdSession's
 * ready flag lets only one loaded or failed result through, and its settled flag lets only one
 * settle report through. Listener callbacks are posted to the main thread as task objects.
 * currentHandler and handlers are guarded by this, the show records by lock, and destroy ends all
 * further loading.
 */
package com.velvatra.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvatra.core.anr.AnrDynamicManager;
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
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.autoload.AutoLoadStrategy;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.cache.SmartCachePool;
import com.velvatra.core.ecpm.ImpressionCounter;
import com.velvatra.core.ecpm.MediationFilter;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.listener2.AdLoadListener;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.LoaderConfig;
import com.velvatra.core.load.MediationManager;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.core.metrics.Ticket;
import com.velvatra.core.report.EventDispatcher;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdStateException;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.ErrorFactory;
import com.velvatra.core.tracking.MediationContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {
  final String tag = AdLoader.class.getSimpleName();
  Context context;
  String placementId;
  String adUnitId;
  MCAdFormat adFormat;
  MCLoadConfig loadConfig;
  String placement;
  String customData;
  /**
   * Set to true once by destroy and never reset. After that, loadAdInternal refuses to load,
   * onAdLoadSuccess ignores results and handleLoadedAd destroys late fills.
   */
  boolean destroyed;
  /**
   * Both fields start as the per-placement cache object from the cache2 singleton. adLoader may be
   * replaced by resolveAdLoader, and defaultLoader stays as the base passed to selectAdObject.
   */
  AdCache defaultLoader;
  AdCache adLoader;
  /**
   * Guards showRecords, recordsByAd and recordsById. It is separate from the monitor of this,
   * which guards currentHandler and handlers.
   */
  private final Object lock = new Object();
  /**
   * The handler of the most recent startLoadRequest. onAdLoadFinished clears it only if it is
   * still that same handler, so a newer load is never detached by an older one finishing.
   */
  private AdLoader2 currentHandler;
  /**
   * A synchronized list, and it is also changed under the monitor of this alongside
   * currentHandler.
   */
  private List<AdLoader2> handlers;

  volatile MCAdListener adListener;
  volatile MCAdRevenueListener adRevenueListener;
  volatile NetworkAdSourceEventListener sourceEventListener;
  volatile MCAdExListener adExListener;
  final Map<String, Object> extras;
  final Map<String, String> extraStrings;
  StrategyConfig currentPlacement;
  MCMediationAdapter mediationAdapter;
  /**
   * The session of the latest started load. destroy passes its settled flag, so no second settle
   * report is sent for a load that has already settled.
   */
  private volatile AdSession fetchRecord;
  /**
   * Set only by the 002 SmartCacheManager, which is not built. The smart cache branches do not
   * hand this loader to a SmartCachePool, which takes only a PlacementAdController; they keep
   * their logs and other work.
   */
  volatile boolean smartCacheEnabled = false;
  volatile String showId;

  /** 开发者显式调用 show 方法的类型：0=未调用 */
  private volatile int pubShowCallType = 0;

  /** show 回调执行结果：0=未回调/未触发, 1=成功, 2=失败 */
  private volatile int pubShowState = 0;

  /**
   * Two independent one-shot flags. showed is won by the first success or failure callback, and
   * closed by the first close callback.
   */
  private static final class ShowRecord {
    final AtomicBoolean showed = new AtomicBoolean(false);
    final AtomicBoolean closed = new AtomicBoolean(false);
  }

  /**
   * FIFO of pending show records, trimmed to the newest 16. It is the fallback when a callback
   * arrives with a null ad info.
   */
  private final Deque<ShowRecord> showRecords = new ArrayDeque<>();

  /**
   * Keyed by object identity, so only the same MCAdInfo instance matches. recordsById matches a
   * different instance that carries the same non-empty show id.
   */
  private final IdentityHashMap<MCAdInfo, ShowRecord> recordsByAd = new IdentityHashMap<>();
  private final Map<String, ShowRecord> recordsById = new HashMap<>();
  /**
   * Stays null until setCacheDimensionOverride receives a positive value, and nothing in this
   * class clears it again.
   */
  private Integer cacheDimensionOverride;
  /**
   * 0 means the cache object has not been selected yet. If getCacheMode itself returns 0,
   * resolveAdLoader selects again on its next call.
   */
  private int cacheDimension = 0;
  boolean loadFinished;

  public AdLoader(Context context, String placementId, MCAdFormat adFormat) {
    this.context = context;
    this.placementId = placementId;
    this.adFormat = adFormat;
    // Both loaders begin as the same object, so the load and show paths share the placement's
    // cache until resolveAdLoader picks another one.
    adLoader = defaultLoader = com.velvatra.core.cache2.AdCache.getInstance().getOrCreate(context, placementId, adFormat);
    handlers = Collections.synchronizedList(new ArrayList<AdLoader2>());
    extras = new HashMap<>();
    extraStrings = new HashMap<>();
    // Only the first loader created with a non-null context stores the application context; later
    // instances leave the stored one unchanged.
    if (SdkManager.getInstance().getAppContext() == null && context != null) {
      SdkManager.getInstance().setAppContext(context.getApplicationContext());
    }
  }

  /**
   * Load types 9 to 12 are the only ones that loadAd lets through while smart cache is enabled.
   */
  private boolean isSpecialLoadType(int loadType) {
    return loadType == 9
        || loadType == 10
        || loadType == 11
        || loadType == 12;
  }

  /**
   * The order matters here. Auto load is reset and the ANR counters are read before recordAnr, so
   * the task gets the before values plus the score just added. recordAnr runs even when one of the
   * checks below refuses the load.
   */
  private void loadAdInternal(int loadType) {
    AutoLoadManager.getInstance().resetAutoLoad(placementId, loadType);

    AnrDynamicManager anrManager = AnrDynamicManager.getInstance();
    int anrCountBeforeThis = anrManager.getAnrCount();
    int scoreBeforeThis = anrManager.getDynamicScore();
    int pendingScoreBeforeThis = anrManager.getTotalScore();
    int anrScoreAdded = anrManager.recordAnr(placementId);
    String anrScoreSource = anrManager.getMediationNameFor(placementId);
    String currentRangeStr = anrManager.getCurrentRangeKey();
    String nextRangeStr = anrManager.getRangeKey(placementId);

    // Only this refusal reaches the ad listener, as a failure with code -5204. The destroyed and
    // already-loading cases below only report and log.
    if (!SdkManager.getInstance().isInitialized()) {
      EventReporter.reportError(-1, placementId, "", "Please call init() first for initialization");
      notifyAdLoadFailed(
          new SdkError(-5204, "Please call init() first for initialization"));
      notifySmartCacheLoadFailed();
      return;
    }
    SdkManager.getInstance()
        .addInitListener(
            new MCInitListener() {
              @Override
              public void onMediationInitFinished(MCInitResult result) {}
            });
    if (destroyed) {
      LogUtils.logIfEnabled("velvatra_api", "can not load, ad handler has been destroyed");
      EventReporter.reportError(1, placementId, adUnitId, "");
      notifySmartCacheLoadFailed();
      return;
    }
    // A load still running on the current handler blocks a new one until the handler reports
    // completion or onAdLoadFinished clears it.
    if (isCurrentHandlerLoading()) {
      LogUtils.logIfEnabled("velvatra_api", "can not load, ad loader is loading");
      EventReporter.reportError(2, placementId, adUnitId, "");
      EventReporter.reportPlacementDetail(null, loadType, 2, -1, placementId, adUnitId);
      notifySmartCacheLoadFailed();
      return;
    }
    // The subclass hook runs on the calling thread before the load task is queued.
    onInit();
    SdkManager.getInstance()
        .submitTask(
            new LoadAdTask(
                this,
                loadType,
                anrCountBeforeThis,
                scoreBeforeThis,
                pendingScoreBeforeThis,
                anrScoreAdded,
                anrScoreSource,
                currentRangeStr,
                nextRangeStr));
  }

  /**
   * Selection happens only while cacheDimension is 0. Once a non-zero cache mode is recorded,
   * later strategies no longer change adLoader.
   */
  void resolveAdLoader(StrategyConfig abItem) {
    if (cacheDimension == 0) {
      adLoader =
          com.velvatra.core.cache2.AdCache.getInstance()
              .selectAdObject(defaultLoader, abItem, context, placementId, adFormat);
      cacheDimension = adLoader.getCacheMode();
    }
  }

  /**
   * Places the fetch timer in the session's primary slot. checkToCallbackResult and
   * handleAdLoadFailed call destroyPrimary once one of them wins the result.
   */
  private void startFetchTimer(AdSession loadContext, int timeout) {
    PostLoadTask loadDelayed = new PostLoadTask(this, loadContext);
    LogUtils.logIfEnabled("velvatra", placementId + ", start fetch timer, timeout=" + timeout);
    loadContext.loadPrimaryAd(loadDelayed, timeout);
  }

  /**
   * Places the request timer in the session's secondary slot; no shown code cancels it.
   */
  private void startRequestTimer(AdSession loadContext, long timeout) {
    RequestTimerTask requestDelayed = new RequestTimerTask(this, loadContext);
    LogUtils.logIfEnabled("velvatra", placementId + ", start request timer, timeout=" + timeout);
    loadContext.loadSecondaryAd(requestDelayed, timeout);
  }

  void notifyCurrentHandler(boolean error) {
    // The field is read once into a local, so a concurrent clear by onAdLoadFinished cannot null
    // it between the check and the call.
    AdLoader2 handler = currentHandler;
    if (handler != null) {
      handler.finishLoad(error);
    }
  }

  /**
   * A non-positive timeout skips that timer. For example, fetchTimeout 0 with requestTimeout 3000
   * starts only the request timer.
   */
  void startTimers(AdSession loadContext, int fetchTimeout, long requestTimeout) {
    if (fetchTimeout > 0) {
      startFetchTimer(loadContext, fetchTimeout);
    }
    if (requestTimeout > 0L) {
      startRequestTimer(loadContext, requestTimeout);
    }
  }

  /**
   * Starts timers only for slots the session does not already hold. Unlike startTimers, it does
   * not test whether the timeout values are positive.
   */
  void startTimersAfterStrategy(
      AdSession loadContext, int timeout, long requestTimeout, StrategyConfig abItem) {
    if (abItem.isLscbAlternate() && !loadContext.hasPrimary()) {
      LogUtils.logIfEnabled("velvatra", placementId + ", need to start timer after get strategy");
      startFetchTimer(loadContext, timeout);
    }
    if (!loadContext.hasSecondary()) {
      LogUtils.logIfEnabled("velvatra", placementId + ", need to start timer after get strategy");
      startRequestTimer(loadContext, requestTimeout);
    }
  }

  void handleFetchTimeout(AdSession loadRecordHandler) {
    LogUtils.logIfEnabled("velvatra", placementId + ", fetch ad has timeout.");
    // The session is marked stopped first, so checkToCallbackResult and later fills stop waiting
    // for better sources and deliver what is cached.
    loadRecordHandler.markStopped();
    Logger.info("checkloaded", "on handleFetchTimeout");
    checkToCallbackResult(loadRecordHandler, true);
    // A result already delivered suppresses the timeout callback; this includes a failure because
    // every cached ad was filtered out. An empty cache leaves ready unset, so the timeout
    // callback fires.
    if (loadRecordHandler.ready.get()) {
      return;
    }
    LogUtils.logIfEnabled("velvatra", placementId + ", callback timeout");

    // Reason code 5 shares the session's settled flag, so a success that settles later sends no
    // second report. ready stays unset, so a fill that arrives after the timeout can still produce
    // onAdLoaded.
    sendLoadSettleReport(loadRecordHandler.getResponse(), 5, loadRecordHandler.settled);
    notifyAdTimeout();
  }

  /**
   * Used where no AdSession exists yet. The settle report gets a null flag, so it is always sent,
   * and the failure and finished tasks are posted in that order.
   */
  void handleLoadError(MCError error, boolean reportError, AdTrackingInfo requestInfo) {
    if (reportError) {
      EventDispatcher.getInstance(context).send(10, requestInfo);
      EventReporter.reportSdkError(requestInfo, error);
    }
    sendLoadSettleReport(requestInfo, 2, null);
    notifyAdLoadFailed(error);

    notifyLoadFinished();
  }

  boolean isCurrentHandlerLoading() {
    boolean loading = false;
    // Uses the same monitor as startLoadRequest and onAdLoadFinished, so it sees currentHandler as
    // they leave it.
    synchronized (this) {
      if (currentHandler != null && !currentHandler.isLoadComplete()) {
        loading = true;
      }
    }
    return loading;
  }

  void notifySmartCacheLoadFailed() {
    // Only logs; the listener and the cache state are not touched.
    if (smartCacheEnabled) {
      Logger.info(tag, "[SmartCache] notifySmartCachePoolLoadFailed: placementId=" + placementId + " (early return in doNormalLoadAd)");
    }
  }

  /**
   * Returns null when no cache object exists. Callers treat null and an empty list alike as having
   * no ad.
   */
  private List<CacheInfo> getAds(
      boolean mustBeUsable, StrategyConfig abItem, int queryType) {
    List<CacheInfo> ads = null;
    if (adLoader != null) {
      ads = adLoader.fetchReadyCache(mustBeUsable, abItem, queryType);
    }
    return ads;
  }

  /**
   * Null lists, null items, items without an adapter and adapters without tracking info are
   * skipped. Every other item reloads its eCPM rules.
   */
  void trackAds(@Nullable List<CacheInfo> list) {
    if (list == null) {
      return;
    }
    for (CacheInfo adItem : list) {
      if (adItem != null && adItem.getMediationAdapter() != null) {
        final AdTrackingInfo trackingInfo = adItem.getMediationAdapter().getTrackingInfo();
        if (trackingInfo != null) {
          trackingInfo.loadEcpmRules();
        }
      }
    }
  }

  @Nullable
  private List<CacheInfo> getAllAds() {
    return adLoader.getCachedAds();
  }

  // ---------------- SHOW监控 ----------------

  ShowRecord createShowRecord(MCAdInfo adInfo, boolean recordPlacementLevel) {
    // With recordPlacementLevel false, the record is returned without being registered anywhere,
    // so no callback can ever find it.
    ShowRecord record = new ShowRecord();
    if (!recordPlacementLevel) return record;

    synchronized (lock) {
      showRecords.addLast(record);

      if (adInfo != null) {

        recordsByAd.put(adInfo, record);
        String pShowId = extractShowId(adInfo);
        if (pShowId != null) {
          recordsById.put(pShowId, record);
        }
      }

      while (showRecords.size() > 16) showRecords.removeFirst();
      while (recordsByAd.size() > 64)
        recordsByAd.remove(recordsByAd.keySet().iterator().next());
      while (recordsById.size() > 64)
        recordsById.remove(recordsById.keySet().iterator().next());

      return record;
    }
  }

  /**
   * Looks up by identity first, then by show id. Only a null ad info falls back to the oldest
   * pending record; a non-null ad with no match returns null and the callback is ignored.
   */
  private ShowRecord findShowRecord(MCAdInfo adInfo) {
    synchronized (lock) {
      ShowRecord r = null;

      if (adInfo != null) r = recordsByAd.get(adInfo);

      if (r == null && adInfo != null) {
        String showId = extractShowId(adInfo);
        if (showId != null) r = recordsById.get(showId);
      }

      if (r != null) return r;

      if (adInfo != null) return null;

      return showRecords.peekFirst();
    }
  }

  /**
   * Both an empty show id and any exception from getShowId give null, so neither is ever used as a
   * key.
   */
  private String extractShowId(MCAdInfo adInfo) {
    try {
        String pShowId = adInfo.getShowId();
        return (pShowId != null && pShowId.length() > 0) ? pShowId : null;
    } catch (Throwable t) {
        return null;
    }
  }

  /**
   * Only the deque entry is removed. The map entries stay until onShowClosed or the size trim, so
   * a close callback after a success still finds the record.
   */
  private void removeShowRecord(ShowRecord r) {
    synchronized (lock) {
      showRecords.remove(r);
    }
  }

  /**
   * A negative network firm id is sent as null. Every error is swallowed, so show tracking cannot
   * break the callback chain that calls it.
   */
  void reportShowEvent(String eventKey, MCAdInfo adInfo) {
    try {
      String pShowId = null;
      Integer networkFirmId = null;

      if (adInfo != null) {
        try {
            pShowId = adInfo.getShowId();
            int firm = adInfo.getNetworkFirmId();
            networkFirmId = firm >= 0 ? firm : null;
        } catch (Throwable ignore) {}
      }

      EventManager.getInstance().logError(
          eventKey,
          this.placementId,
          this.adFormat != null ? this.adFormat.getLabel() : null,
          pShowId,
          networkFirmId);
    } catch (Throwable ignore) {
    }
  }

  // ---------------- SHOW监控END----------------

  private List<CacheInfo> getCachedAds() {
    return adLoader.getCachedAds();
  }

  private void addAdToCache(CacheInfo adItem) {
    adLoader.addToCache(adItem);
  }

  private void onAdLoadSuccess(
      AdSession loadContext, CacheInfo adItem, boolean fromPlacement) {
    if (destroyed) {
      return;
    }
    // Both the log and the checks below read adItem without a null test, unlike handleLoadedAd.
    LogUtils.logIfEnabled("velvatra",
                    "mediation onAdLoadSuccess, ad info="
                            + AdPriceCalculator.describe(adItem.adInfo)
                            + "\n "
                            + adItem.loadInfo
                            + (adItem.nativeAd != null ? "\n mcNativeAd=" + adItem.nativeAd : "")
                            + "isFinished="
                            + fromPlacement);
    // The call waits when the session is ready, this fill is not from the placement, the priority
    // is positive and the session is not stopped. For example, with priority 2 and a non-final
    // fill, nothing is delivered until a placement-level result or the fetch timeout marks the
    // session stopped.
    if (loadContext.isReady()
        && !fromPlacement
        && loadContext.getPriority() > 0
        && !loadContext.stopped.get()) {
      LogUtils.logWait(placementId + ", not all has been completed yet, and the timeout has not yet expired, so need to wait");
      return;
    }
    Logger.info("checkloaded", "on handleAdLoadSuccess");
    checkToCallbackResult(loadContext, false);
  }

  private void handleLoadedAd(
      AdSession loadContext, CacheInfo adItem, boolean fromPlacement) {
    if (adItem == null) {
      return;
    }
    // A fill that arrives after destroy is not cached. Its adapter is destroyed, and any error
    // from that is ignored.
    if (destroyed) {

      MCMediationAdapter adapter = adItem.getMediationAdapter();
      if (adapter != null) {
        LogUtils.logWait(placementId + ", late fill after destroy, discard ad, " + adapter.getLoadInfo());
        try {
          adapter.destroy();
        } catch (Throwable ignore) {
        }
      }
      return;
    }
    AdTrackingInfo requestInfo = loadContext.getResponse();
    // Under the same waiting conditions as onAdLoadSuccess, plus the default LSCB cache type, the
    // fill goes to the temp cache. checkToCallbackResult later moves it to the real cache through
    // changeToRealCache.
    if (loadContext.isReady()
        && requestInfo != null
        && requestInfo.getLscbCacheType() == StrategyConfig.LscbCacheTypes.defaultValue
        && !loadContext.stopped.get()
        && !fromPlacement) {
      adLoader.addTempCache(adItem);
    } else {
      adLoader.addToCache(adItem);
    }
  }

  private double computeRevenue(@NonNull AdTrackingInfo requestInfo) {
    double ecpm = requestInfo.getRevenue();
    return ecpm * requestInfo.getImpWeight();
  }

  void checkToCallbackResult(
      AdSession loadContext, boolean onTimeout) {
    // Ads waiting in the temp cache are moved to the real cache first, so they count and can win.
    adLoader.changeToRealCache();

    // Returns without setting ready, so a later fill or the fetch timeout can still deliver
    // a result for this load.
    if (adLoader.isCacheEmpty()) {
      Logger.debug("velvatra", "checkToCallbackResult, no cache, do nothing");
      EventReporter.reportError(4, placementId, adUnitId, "empty ad");
      return;
    }

    // allCache is tested again after removeBlockedCache, so the empty check below sees only what
    // that call leaves in the list.
    List<CacheInfo> allCache = adLoader.getCachedAds();

    AdCache.removeBlockedCache(allCache, adFormat, placementId, currentPlacement);

    if (allCache.isEmpty()) {
      Logger.debug("velvatra", "checkToCallbackResult, no cache by freq, do nothing");
      // Filtering everything out counts as a load failure that goes through handleAdLoadFailed.
      // That sets ready, so the fetch timeout callback no longer fires for this session.
      handleAdLoadFailed(
          loadContext,
          new SdkError(
              MCAdapterError.AD_LOAD_FAILED.getErrorCode(),
              MCAdapterError.AD_LOAD_FAILED.getErrorMessage(),
              new HashMap<String, MCAdapterError>()));
      return;
    }

    // The first caller to set ready owns the outcome. Together with handleAdLoadFailed, this
    // keeps one loaded or failed result per load context. Timers are cancelled only by the caller
    // that won the flag.
    if (loadContext.ready.getAndSet(true)) {
      return;
    }

    loadContext.destroyPrimary();

    // By default the winner is the first cached entry. isSmartCacheMode returns false in this
    // class, so selectWinningAd is used only when a subclass overrides it.
    CacheInfo temp = adLoader.getFirstCache();
    MCAdInfo mcAdInfo = temp.getAdInfo();

    if (isSmartCacheMode()) {
      List<CacheInfo> smartCacheCandidates = getCachedAds();
      temp = selectWinningAd(smartCacheCandidates);
      mcAdInfo = temp != null ? temp.getAdInfo() : null;
    }

    if (temp != null && mcAdInfo != null) {

      AdTrackingInfo requestInfo = loadContext.getResponse().copy();
      // The fill time is measured from the first launch time set in startLoadRequest. For example,
      // a launch at 10000 ms and a result at 12500 ms give 2500.
      requestInfo.setFilledTs(SystemClock.elapsedRealtime() - requestInfo.getFirstLaunchTs());
      requestInfo.setLoaded(true);
      EventDispatcher.getInstance(context).send(12, requestInfo);

      sendCacheSnapshotReport(requestInfo, allCache);
      // Reason code 1 shares the settled flag, so it is dropped if the fetch timeout has already
      // sent its report for this session.
      sendLoadSettleReport(requestInfo, 1, loadContext.settled);
      // The stopped flag goes in as hasCallback and onTimeout as disableTempCache, so a
      // timeout-driven delivery is reported differently from a fill-driven one.
      reportLoadResult(loadContext, requestInfo, loadContext.stopped.get(), temp,
          onTimeout);

      // The load info is only logged. Only the ad info reaches the posted success task, and the
      // native ad argument is not forwarded.
      handleCallbackLoaded(
          loadContext, temp.getMediationAdapter().getLoadInfo(), temp, mcAdInfo, temp.nativeAd);

    } else {
      // ready is already set on this path, so neither a listener callback nor the timeout
      // follows; only these reports are sent.
      EventReporter.reportError(5, placementId, adUnitId, "empty ad cache");
      sendLoadSettleReport(loadContext.getResponse(), 2, loadContext.settled);
    }
  }

  private void handleAdLoadFailed(AdSession loadContext, MCError error) {
    Log.i(
        "adloader",
        "handleAdLoadFailed: loadRecordHandler.hasCallback: " + loadContext.ready.get());
    // Shares the ready flag with checkToCallbackResult. Whichever sets it first delivers the
    // single result, and this failure is dropped if a success has already gone out.
    if (loadContext.ready.getAndSet(true)) {

      return;
    }
    loadContext.destroyPrimary();

    EventReporter.reportSdkError(loadContext.getResponse(), error);
    sendLoadSettleReport(loadContext.getResponse(), 2, loadContext.settled);
    notifyAdLoadFailed(error);
    if (smartCacheEnabled) {
        Logger.info(tag, "[SmartCache] handleAdLoadFailed: placementId=" + placementId + " → notify pool.onPlacementLoadFailed");
    }

  }

  /**
   * A null flag means the report is always sent. A non-null flag lets only the first caller for
   * that session report, for example a timeout's reason 5 suppressing a later reason 1.
   */
  private void sendLoadSettleReport(
      AdTrackingInfo requestInfo, int failReason, AtomicBoolean settledFlag) {
    try {
      if (settledFlag != null && !settledFlag.compareAndSet(false, true)) {
        return;
      }
      String unitId;
      if (requestInfo != null) {
        unitId = requestInfo.getReqId();
      } else {
        unitId = adUnitId;
      }

      String adStatus = "[]";

      // The pending unit list comes from the current handler only for session-bound reports;
      // unbound reports send an empty JSON array.
      AdLoader2 handler = settledFlag != null ? currentHandler : null;
      if (handler != null) {
        adStatus = handler.buildPendingUnitListJson();
      }

      EventReporter.reportSettle(requestInfo, placementId, unitId != null ? unitId : "", failReason, adStatus);
    } catch (Throwable e) {
      ErrorLogger.logError("sendLoadSettleAgent error: ", e, tag);
    }
  }

  /**
   * Builds one JSON object per non-null cache entry. A missing adapter gives 0 for fill time and
   * weight, and nulls are not counted in totalCount.
   */
  private void sendCacheSnapshotReport(
      AdTrackingInfo requestInfo, @Nullable List<CacheInfo> cachedAds) {
    try {
      JSONArray jsonArray = new JSONArray();
      int totalCount = 0;
      if (cachedAds != null) {
        for (CacheInfo cachedAd : cachedAds) {
          if (cachedAd == null) {
            continue;
          }
          totalCount++;
          JSONObject obj = new JSONObject();
          MCMediationAdapter adapter = cachedAd.getMediationAdapter();
          MCLoadInfo loadInfo = adapter != null ? adapter.getLoadInfo() : null;
          AdTrackingInfo trackingInfo = adapter != null ? adapter.getTrackingInfo() : null;
          obj.put("unit_id", getCacheUnitId(cachedAd));
          obj.put("price", AdPriceCalculator.getPrice(cachedAd.getAdInfo()));
          obj.put("fill_time", trackingInfo != null ? trackingInfo.getFilledTs() : 0L);
          obj.put("imp_weight", loadInfo != null ? loadInfo.getWeight() : 0D);
          jsonArray.put(obj);
        }
      }
      String unitId;
      if (requestInfo != null) {
        unitId = requestInfo.getReqId();
      } else {
        unitId = adUnitId;
      }
      EventReporter.reportPending(requestInfo,
          placementId,
          unitId != null ? unitId : "",
          totalCount,
          jsonArray.toString());
    } catch (Throwable t) {
      ErrorLogger.logError("sendCacheSnapshotAgent error: ", t, tag);
    }
  }

  /**
   * Prefers the mediation unit id and falls back to the network unit id. Missing adapters and
   * errors give an empty string, and String.valueOf turns a null id into the text null.
   */
  private String getCacheUnitId(CacheInfo adItem) {
    try {
      MCMediationAdapter adapter = adItem.getMediationAdapter();
      if (adapter == null) {
        return "";
      }
      if (adapter.getLoadInfo() != null
          && adapter.getLoadInfo().getMediationUnitInfo() != null) {
        return String.valueOf(adapter.getLoadInfo().getMediationUnitInfo().getUnitId());
      }
      if (adapter.getTrackingInfo() != null) {
        return String.valueOf(adapter.getTrackingInfo().getNetworkUnitId());
      }
      return "";
    } catch (Throwable e) {
      ErrorLogger.logError("getCacheUnitIdForReport error: ", e, tag);
      return "";
    }
  }

  private void reportLoadResult(AdSession loadContext,
                                AdTrackingInfo requestInfo, boolean
      hasCallback, CacheInfo adItem, boolean disableTempCache) {
    // Sent only for sessions with a positive priority. It reads the adapter's load info, unit
    // config and tracking info without null checks.
    int cacheDim = loadContext.getPriority();
    if (cacheDim > 0) {
      AdUnitConfig config =
          adItem.getMediationAdapter().getLoadInfo().getMediationUnitInfo();
      EventReporter.reportRatio(requestInfo,
          cacheDim,
          hasCallback,
          disableTempCache,
          config.getMediationId(),
          config.getUnitId(),
          adItem.getMediationAdapter().getTrackingInfo().getRevenue(),
          config.getImpWeight());
    }
  }

  /**
   * Examples: an override of 3 returns 3 without calling setState. With no override and an
   * alternate strategy whose price time is 1500, it calls setState and returns 1500. A strategy
   * that is not alternate still calls setState but returns 0.
   */
  int resolveCacheDimension(
      AdSession loadContext, RemoteConfig abConfig) {
    Integer cacheDimension = null;
    // A positive override wins and also skips setState, so the context keeps its default fetch
    // mode. Without an override, the strategy's fetch timeout applies only if request timeout is
    // enabled; otherwise 0 is returned.
    if (cacheDimensionOverride != null && cacheDimensionOverride > 0) {
      cacheDimension = cacheDimensionOverride;
    } else if (abConfig != null) {
      StrategyConfig abItem = abConfig.getSlotRuleByKey(placementId);
      if (abItem != null) {
        loadContext.setState(abItem.getLscbType());
        if (abItem.isLscbAlternate()) {
          cacheDimension = abItem.getLscbPriceT();
        }
      }
    }
    return cacheDimension != null ? cacheDimension : 0;
  }

  /**
   * Examples: maxReqWaitT 0 with a format default of 5000 and a network value of 8000 gives 8000.
   * maxReqWaitT 3000 with network 4000 gives 4000 when alternate and 3000 when not. With no
   * strategy, the format default is used.
   */
  long resolveRequestTimeout(RemoteConfig abConfig, int requestTimeoutWithNet) {
    long requestTimeout = 0L;
    if (abConfig != null) {
      StrategyConfig abItem = abConfig.getSlotRuleByKey(placementId);
      if (abItem != null) {
        requestTimeout = abItem.getMaxReqWaitT();
        if (requestTimeout <= 0) {
          requestTimeout = MCAdFormat.getDeafultRequestTimeByFormat(adFormat);
          if (requestTimeoutWithNet > requestTimeout) {
            requestTimeout = requestTimeoutWithNet;
          }
        } else {
          if (abItem.isLscbAlternate()) {
            if (requestTimeoutWithNet > requestTimeout) {
              requestTimeout = requestTimeoutWithNet;
            }
          }
        }
      }
    }
    if (requestTimeout <= 0) {
      requestTimeout = getDefaultRequestTimeout();
    }
    return requestTimeout;
  }

  private long getDefaultRequestTimeout() {
    return MCAdFormat.getDeafultRequestTimeByFormat(adFormat);
  }

  public void setSmartCacheEnabled(boolean enabled) {
      this.smartCacheEnabled = enabled;
  }

  public void setShowId(String showId) {
    this.showId = showId;
  }

  public String getShowId() {
    return showId;
  }

  public void setPubShowCallType(int callType) {
    // Starting a new show call clears the previous outcome, so it cannot be reported for this
    // call.
    this.pubShowCallType = callType;
    this.pubShowState = 0;
  }

  /**
   * Ignored unless a show call type is pending.
   */
  public void recordPubShowState(boolean showSuccess) {
    if (pubShowCallType != 0) {
      pubShowState = showSuccess ? 1 : 2;
    }
  }

  /**
   * Sends at most one report per show call, because the call type is cleared before reporting and
   * a second callback finds it at 0. A success recorded earlier wins: recordPubShowState(true)
   * followed by a display failure still reports 1.
   */
  void sendDevShowTracking(boolean showSuccess) {
    int callType = pubShowCallType;
    if (callType == 0) return;
    pubShowCallType = 0;
    int callSucc;
    if (showSuccess || pubShowState == 1) {
      callSucc = 1;
    } else {
      callSucc = 2;
    }
    pubShowState = 0;
    Logger.info("TK14", "sendDevShowTK: placementId=" + placementId
        + ", showSuccess=" + showSuccess
        + ", pub_show_call_type=" + callType
        + ", is_pub_show_call_succ=" + callSucc);
    AdUtils.reportDevShow(context, placementId, adFormat, callType, callSucc);
  }


  //getter
  public String getPlacementId() {
    return placementId;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public AdCache getLoader() {
    return adLoader;
  }

  public MCAdListener getAdListener() {
    return adListener;
  }

  public StrategyConfig getCurrentPlacement() {
    return currentPlacement;
  }

  /**
   * Non-positive sizes are ignored, so the override can only be set or raised to another positive
   * value, never removed.
   */
  void setCacheDimensionOverride(int size) {
    if (size > 0) {
      this.cacheDimensionOverride = size;
    }
  }

  //setter
  public void setAdListener(MCAdListener adListener) {
    this.adListener = adListener;
  }

  public void setAdExListener(MCAdExListener adExListener) {
    this.adExListener = adExListener;
  }

  public void setAdRevenueListener(MCAdRevenueListener adRevenueListener) {
    this.adRevenueListener = adRevenueListener;
  }

  public void setSourceEventListener(NetworkAdSourceEventListener sourceEventListener) {
    this.sourceEventListener = sourceEventListener;
  }

  /**
   * The map is cleared before copying, so null input empties it. If the copy throws, the stack
   * trace is printed and the map keeps whatever was copied so far.
   */
  protected final void setExtras(Map<String, Object> extras) {
    this.extras.clear();
    if (extras != null) {
      try {
        this.extras.putAll(extras);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  protected final void setExtraStrings(Map<String, String> extraStrings) {
    this.extraStrings.clear();
    if (extraStrings != null) {
      try {
        this.extraStrings.putAll(extraStrings);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * placement must be non-null, because its timeout and retry fields are read directly.
   */
  LoaderConfig buildLoadParams(
      MCMediationConfig mediationConfig, AdTrackingInfo requestInfo, StrategyConfig placement) {
    LoaderConfig params = new LoaderConfig();
    params.context = context;
    params.adFormat = adFormat;
    params.placementIdValue = placementId;
    params.mediationConfig = mediationConfig;
    params.loadConfig = loadConfig;
    params.eventReporter = requestInfo;
    params.loadTimeout = placement.getReqUgType();
    params.retryCount = placement.getLoadRtSw();
    // This is the string set through setPlacement, not the StrategyConfig argument, which supplies only
    // strategy fields.
    params.mediationName = this.placement;
    params.adSourceName = customData;
    // The proxy captures the source listener current at build time, so changing it later does not
    // affect a load already running.
    params.sourceEventListener = new SourceEventProxy(sourceEventListener);
    params.trackingManager = adLoader;
    return params;
  }

  public void loadAd(int loadType) {
    Logger.info("AutoLoad", "loadType = " + loadType);
    // In smart cache mode, ordinary load types only reset auto load. No load starts and no
    // listener callback is posted.
    if (smartCacheEnabled && !isSpecialLoadType(loadType)) {
      Logger.info(tag, "[SmartCache] loadAd intercepted: placementId=" + placementId
          + ", original loadType=" + loadType + " → route to pool.onLoadRequested");
      AutoLoadManager.getInstance().resetAutoLoad(placementId, loadType);
      return;
    }
    loadAdInternal(loadType);
  }

  /**
   * Empty hook for subclasses, called just before the load task is submitted.
   */
  protected void onInit() {
  }

  void checkCapping(StrategyConfig abItem, AdTrackingInfo requestInfo) {
    // -1 means the placement passes. Any other index sets the tracking reason and throws; indexes
    // 5, 6, 8 and 9 map to their own codes (for example 6 gives 2026), and the rest use 2003.
    int setCapIndex =
        LoadRateLimiter.getInstance(SdkManager.getInstance().getAppContext())
            .checkCapping(abItem, requestInfo.getPlId());
    if (setCapIndex != -1) {
      Logger.info(tag, "placement capping error");
      String errorCode = "2003";
      switch (setCapIndex) {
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
      }
      requestInfo.setReason(setCapIndex);
      throw new AdStateException(ErrorFactory.create(errorCode, "", ""),
          "Capping.");
    }
  }

  void checkPacing(StrategyConfig abItem, final AdTrackingInfo requestInfo) {
    // Same shape as checkCapping. Here the reason is set before mapping, 11 and 12 get their own
    // codes, and 13 gives the same code as the default.
    int beforePacingCode =
        MediationFilter.getInstance()
            .checkPlacementCap(requestInfo.getPlId(), abItem);
    if (beforePacingCode != -1) {
      Logger.info(tag, "placement pacing error");
      requestInfo.setReason(beforePacingCode);
      String errorCode = "2004";
      switch (beforePacingCode) {
        case 11:
          errorCode = "2029";
          break;
        case 12:
          errorCode = "2030";
          break;
        case 13:
          errorCode = "2004";
          break;
      }
      throw new AdStateException(ErrorFactory.create(errorCode, "", ""),
          "Pacing.");
    }
  }

  void startLoadRequest(AdSession loadContext, MediationContext loadRequest) {
    final AdTrackingInfo requestInfo = loadRequest.getResponse();
    final MCMediationConfig mediationConfig = loadRequest.getConfig();

    Ticket loadTicket = EventManager.getInstance().startPlacementLoad(placementId,
        adFormat != null ? adFormat.getLabel() : null,
        requestInfo != null ? requestInfo.getReqId() : adUnitId);

    // The first launch time set here is what checkToCallbackResult later subtracts to compute the
    // fill time.
    requestInfo.setFirstLaunchTs(SystemClock.elapsedRealtime());
    requestInfo.setLoaded(true);
    EventDispatcher.getInstance(context).send(10, requestInfo);

    LoaderConfig params = buildLoadParams(mediationConfig, requestInfo, loadRequest.getCallback());
    fetchRecord = loadContext;

    AdLoader2 handler = new AdLoader2(params);
    handler.specialMode = loadRequest.getCallback().isLscbAlternate();
    // The handler gets the session's settled flag object itself, so the handler and the settle
    // reports test and set one shared flag.
    handler.destroyFlag = loadContext.settled;
    handler.setState(loadTicket);
    // The 001 auto load strategy takes only a PlacementAdController and its callback proxy, so
    // this loader's results go straight to its own listener.
    handler.setListener(new PlacementListener(handler, loadContext));
    // adUnitId is set here under the monitor. From this point destroy sends a settle report and
    // isCurrentHandlerLoading reports true until the handler finishes.
    synchronized (this) {
      adUnitId = requestInfo.getReqId();
      handlers.add(handler);
      currentHandler = handler;
    }
    PlacementSerialManager.getInstance().collectAdRequest(handler, requestInfo.getRefreshType(), adFormat);
    ImpressionCounter.getInstance().recordPlacementShow(context, placementId, loadRequest.getCallback());
  }

  void notifyAdTimeout() {
    // With no listener, nothing is posted and only the absence of a listener at this moment is
    // checked.
    if (adListener == null) {
      return;
    }
    LogUtils.logIfEnabled("velvatra_api", "[callback] notifyAdTimeout, placementId=" + placementId);
    SdkManager.getInstance().postToMain(new LoadTimeoutTask(this));
  }

  /**
   * Only the ad info reaches the posted task; loadInfo and mcNativeAd are not used.
   */
  void dispatchAdLoaded(MCLoadInfo loadInfo, MCAdInfo adInfo, MCNativeAd mcNativeAd) {
    SdkManager.getInstance().postToMain(new LoadSuccessTask(this, adInfo));
  }

  void notifyAdLoadFailed(MCError error) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoadFailed, " + error);
    SdkManager.getInstance().postToMain(new LoadFailedTask(this, error));
  }

  void onAdShow(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdShow, " + adInfo);
    // Dev show tracking runs on the calling thread before the listener task is posted.
    sendDevShowTracking(true);
    SdkManager.getInstance().postToMain(new ShowSuccessTask(this, adInfo));
  }

  void onAdClick(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClick, " + adInfo);

    SdkManager.getInstance().postToMain(new AdClickTask(this, adInfo));
  }

  void onAdClose(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClose, " + adInfo);
    SdkManager.getInstance().postToMain(new AdHiddenTask(this, adInfo));
  }

  void onAdVideoStart(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdVideoStart, " + adInfo);
    SdkManager.getInstance().postToMain(new VideoStartTask(this, adInfo));
  }

  void onAdVideoEnd(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdVideoEnd, " + adInfo);
    SdkManager.getInstance().postToMain(new VideoEndTask(this, adInfo));
  }

  void onAdDisplayFailed(MCAdInfo adInfo, MCAdapterError error) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdDisplayFailed, " + adInfo + ", " + error);
    sendDevShowTracking(false);
    SdkManager.getInstance().postToMain(new ShowFailedTask(this, adInfo, error));
  }

  void onAdReward(MCAdInfo adInfo, MCReward reward) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdReward, " + adInfo + ", " + reward);
    SdkManager.getInstance().postToMain(new RewardTask(this, adInfo, reward));
  }

  void notifyAdRewardFailed(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] notifyAdRewardFailed, " + adInfo);
    SdkManager.getInstance().postToMain(new RewardFailedTask(this, adInfo));
  }

  void notifyAdExpanded(MCAdInfo adInfo) {

  }

  void notifyAdCollapsed(MCAdInfo adInfo) {

  }

  void notifyAdRevenuePaid(MCAdInfo adInfo) {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdRevenuePaid, " + adInfo);
    SdkManager.getInstance().postToMain(new RevenuePaidTask(this, adInfo));
  }

  void notifyLoadFinished() {
    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoadFinished, " + loadConfig);
    SdkManager.getInstance().postToMain(new LoadFinishedTask(this));
  }

  /**
   * In smart cache mode with a registered handler, readiness comes from the format's pool.
   * Otherwise any cached entry found by query type 1, without the usable requirement, counts. Both
   * paths tell AutoLoadManager the result.
   */
  public boolean isAdReady() {
    boolean ready;
    if (smartCacheEnabled
        && SmartCacheManager.getInstance().hasHandlerFor(adFormat, placementId)) {
      SmartCachePool pool = SmartCacheManager.getInstance().getPool(adFormat);
      if (pool != null) {
        ready = pool.isReady();
        Logger.info(tag, "[SmartCache] isAdReady: placementId=" + placementId
            + ", ready=" + ready);
        AutoLoadManager.getInstance().notifyReady(placementId, ready);
        return ready;
      }
    }
    List<CacheInfo> temp = getAds(false, currentPlacement, 1);
    ready = temp != null && temp.size() > 0;
    AutoLoadManager.getInstance().notifyReady(placementId, ready);
    return ready;
  }

  /**
   * Same query as isAdReady with a caller-chosen type, but it does not notify AutoLoadManager.
   */
  public boolean hasAdForType(int type) {
    boolean ready = false;
    List<CacheInfo> temp = getAds(false, currentPlacement, type);
    if (temp != null && temp.size() > 0) {
      ready = true;
    }
    return ready;
  }

  /**
   * Show ad
   *
   * @param activity container activity
   * @param adContainer container viewGroup
   */
  public void showAd(Activity activity, ViewGroup adContainer, Map<String, Object> extraInfoMap) {
    LogUtils.logIfEnabled("velvatra_api", "call showAd, " + loadConfig);

    // The call type is set before the show is posted, so the display callbacks can send the dev
    // show report.
    setPubShowCallType(1);

    postShowAd(activity, adContainer, extraInfoMap);

  }

  protected void postShowAd(Activity activity, ViewGroup adContainer, Map<String, Object> extraInfoMap) {
    // The show runs later through SdkManager's show runner, so showAd returns before any display
    // callback.
    SdkManager.getInstance().runShowTask(new RemoveCacheShowTask(this, activity, adContainer, extraInfoMap));
  }

  protected void showAdForSmartCache(
      Activity activity, ViewGroup adContainer,
      Map<String, Object> extraInfoMap, MCAdListener proxyAdListener, MCSmartCacheListener businessSmartListener, MCAdFormat adFormat) {
    Logger.info(tag, "[SmartCache] showAdForSmartCache: winnerPlacement=" + placementId);
    // Runs on ServiceHub's mediation executor with the caller's proxy and smart cache listeners
    // instead of this loader's own.
    ServiceHub.getInstance().executeMediation(new ShowAdTask(
        this, proxyAdListener, adFormat, businessSmartListener, activity, adContainer, extraInfoMap));
  }

  /**
   * Each display, hide or failure callback first updates show tracking and then posts the listener
   * task. onShowSuccess therefore runs before onAdShow sends the dev show report.
   */
  private AdListener impressionListener = new AdListener() {
    @Override
    public void onAdDisplayed(final MCAdInfo adInfo) {
      onShowSuccess(adInfo);
      onAdShow(adInfo);
    }

    @Override
    public void onAdClicked(final MCAdInfo adInfo) {
      onAdClick(adInfo);
    }

    @Override
    public void onAdHidden(final MCAdInfo adInfo) {
      onShowClosed(adInfo);
      onAdClose(adInfo);
    }

    @Override
    public void onAdDisplayFailed(final MCAdInfo adInfo, final MCAdapterError mcAdapterError) {
      onShowFailed(adInfo);
      onAdDisplayFailed(adInfo, mcAdapterError);
    }

    @Override
    public void onUserRewarded(final MCAdInfo adInfo, final MCReward reward) {
      onAdReward(adInfo, reward);
    }

    @Override
    public void onUserRewardFailed(final MCAdInfo adInfo) {
      notifyAdRewardFailed(adInfo);
    }

    @Override
    public void onRewardedVideoStarted(final MCAdInfo adInfo) {
      onAdVideoStart(adInfo);
    }

    @Override
    public void onRewardedVideoCompleted(final MCAdInfo adInfo) {
      onAdVideoEnd(adInfo);
    }

    @Override
    public void onAdExpanded(final MCAdInfo adInfo) {
      notifyAdExpanded(adInfo);
    }

    @Override
    public void onAdCollapsed(final MCAdInfo adInfo) {
      notifyAdCollapsed(adInfo);
    }

    @Override
    public void onAdRevenuePaid(MCAdInfo adInfo) {
      notifyAdRevenuePaid(adInfo);
    }
  };

  protected void setImpressionListenerFor(MCMediationAdapter adapter) {
    if (adapter == null) {
      return;
    }
    MCAdapterListener adapterListener = adapter.getAdapterListener();
    // Only mediation listeners can be redirected. When an auto load strategy exists for the
    // placement, this listener is registered with it and the mediation listener gets the
    // strategy's show callback instead.
    if (adapterListener instanceof MediationManager.MediationAdListener) {
      AutoLoadStrategy processAutoLoad = AutoLoadManager.getInstance().getStrategy(placementId);
      if (processAutoLoad != null) {
        processAutoLoad.setShowListener(impressionListener);
        ((MediationManager.MediationAdListener) adapterListener).setCallback(processAutoLoad.getInternalShowListener());
        Logger.info(tag, "setImpressionListenerFor: via PlacementAutoLoadProcess proxy, placementId=" + placementId);
      } else {
        ((MediationManager.MediationAdListener) adapterListener).setCallback(impressionListener);
        Logger.info(tag, "setImpressionListenerFor: direct listener (no PlacementAutoLoadProcess), placementId=" + placementId);
      }
    }
  }


  private void recordShowRequest(MCAdInfo adInfo) {

    createShowRecord(adInfo, true);
    reportShowEvent("show_request", adInfo);
  }

  void onShowSuccess(MCAdInfo adInfo) {
    // Success and failure share the showed flag, so only the first of them reports for a record.
    ShowRecord r = findShowRecord(adInfo);
    if (r == null) return;
    if (r.showed.compareAndSet(false, true)) {
      removeShowRecord(r);
      reportShowEvent("show_success", adInfo);
    }
  }

  void onShowFailed(MCAdInfo adInfo) {
    ShowRecord r = findShowRecord(adInfo);
    if (r == null) return;
    if (r.showed.compareAndSet(false, true)) {
      removeShowRecord(r);
      reportShowEvent("show_failed", adInfo);
    }
  }

  /**
   * The record is never registered, so it is dropped at once. Request and failure are both
   * reported with a null ad.
   */
  void notifyShowTimeout() {

    createShowRecord(null, false);
    reportShowEvent("show_request", null);
    reportShowEvent("show_failed", null);
  }

  /**
   * Closing also drops the map entries. After that, a repeat callback for the same ad finds no
   * record and is ignored.
   */
  void onShowClosed(MCAdInfo adInfo) {
    ShowRecord r = findShowRecord(adInfo);
    if (r == null) return;
    if (r.closed.compareAndSet(false, true)) {
      removeShowRecord(r);
      if (adInfo != null) {
        synchronized (lock) {
          recordsByAd.remove(adInfo);
          String pShowId = extractShowId(adInfo);
          if (pShowId != null) recordsById.remove(pShowId);
        }
      }
      reportShowEvent("show_close", adInfo);
    }
  }


/**
 * All three selectors read adUnitId and currentPlacement as they are at call time; only the
 * fromCache flag differs between them.
 */
CacheInfo selectWinningAd(@Nullable List<CacheInfo> ads) {
    return adLoader.getWinMediationAdapter(adUnitId, ads, true, currentPlacement);
  }

CacheInfo selectWinningAdWithQuery(@Nullable List<CacheInfo> ads, boolean fromCache) {
    return adLoader.getWinMediationAdapter(adUnitId, ads, fromCache, currentPlacement);
  }

CacheInfo selectWinningAdFlagged(
      @Nullable List<CacheInfo> ads, boolean fromCache, boolean isFirstIs2MSecond) {
    return adLoader.getWinMediationAdapter(adUnitId, ads, fromCache, currentPlacement);
  }

  public void destroy() {
    LogUtils.logApiPlain("call destroy, placementId="
                    + placementId
                    + " cache dimension="
                    + cacheDimension);
    MCMediationAdapter shownAdapter = null;
    AdCache loader = null;
    // Only the first call passes this check. The adapter and cache are captured under the monitor
    // and torn down outside it, after listeners and context are cleared.
    synchronized (this) {
      if (destroyed) {
        LogUtils.logApiPlain("destroy api has been called, do nothing, "
                        + loadConfig);
        return;
      }
      destroyed = true;
      shownAdapter = mediationAdapter != null ? mediationAdapter : null;
      loader = adLoader != null ? adLoader : null;
      adListener = null;
      adRevenueListener = null;
      sourceEventListener = null;
      this.context = null;
    }

    // A settle report with reason code 3 is sent only if a load has started. It shares the last
    // session's settled flag, so a load that already settled is not reported again.
    if (adUnitId != null && adUnitId.length() > 0) {
      sendLoadSettleReport(null, 3,
          fetchRecord != null ? fetchRecord.settled : null);

    }

    AutoLoadManager.getInstance().removeStrategy(placementId);

    // Unregisters the placement from the smart cache manager and turns smart cache off, so the
    // destroyed loader is no longer routed there.
    if (smartCacheEnabled) {
      Logger.info(tag, "[SmartCache] destroy: unregister placementId=" + placementId);
      SmartCacheManager.getInstance().setPlacementId(adFormat, placementId);
      smartCacheEnabled = false;
    }

    if (shownAdapter != null) {
      LogUtils.logIfEnabled("velvatra_api", "the destroy method is called, start to destroy showing ad,"
                      + " "
                      + shownAdapter.getLoadInfo());
      shownAdapter.destroy();
    }
    if (loader != null) {
      loader.destroyAll();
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
   * loadInfo and mcNativeAd are only logged or ignored; dispatchAdLoaded posts the success with
   * the ad info alone.
   */
  void handleCallbackLoaded(AdSession loadContext,
                            MCLoadInfo loadInfo, CacheInfo adItem, MCAdInfo adInfo,
                            MCNativeAd mcNativeAd) {
    LogUtils.logIfEnabled("velvatra_api",
                    "[callback] onAdLoaded, " + loadInfo);

    dispatchAdLoaded(loadInfo, adInfo, null);

    if (smartCacheEnabled) {
      Logger.info(tag, "[SmartCache] handleCallbackLoaded: placementId=" + placementId
          + " → notify pool.onPlacementLoadSuccess");
    }
  }

  protected boolean isSmartCacheMode() {
    return false;
  }

  /**
   * Query type 0 with the usable requirement. The ad info list stays null when nothing qualifies,
   * and the loading flag comes from the current handler.
   */
  public MCAdStatusInfo getAdStatusInfo() {
    boolean hasCache = false;
    ArrayList<MCAdInfo> mcAdInfoList = null;
    List<CacheInfo> temp = getAds(true, currentPlacement, 0);
    if (temp != null && temp.size() > 0) {
      hasCache = true;
      mcAdInfoList = new ArrayList<>();
      for (CacheInfo adItem : temp) {
        mcAdInfoList.add(adItem.getAdInfo());
      }
    }
    AutoLoadManager.getInstance().notifyReady(placementId, hasCache);
    return new MCAdStatusInfo(isCurrentHandlerLoading(), hasCache, mcAdInfoList);
  }

  public MCLoadConfig getLoadConfig() {
    return loadConfig;
  }

  /**
   * Bound to one handler and one session, so fills from an older load settle only that load's
   * session.
   */
  public class PlacementListener implements AdLoadListener {
    private AdLoader2 handler;
    private AdSession loadContext;

    public PlacementListener(AdLoader2 handler, AdSession loadContext) {
      this.handler = handler;
      this.loadContext = loadContext;
    }

    @Override
    public void onAdLoaded(CacheInfo adItem, boolean fromPlacement) {
      handleLoadedAd(loadContext, adItem, fromPlacement);
    }

    @Override
    public void onAdCached(CacheInfo adItem, boolean fromPlacement) {
      // Any exception while handling success is turned into a failure with code -5200. That
      // failure is dropped if a result was already delivered, and the exception detail is reported
      // either way.
      try {
        onAdLoadSuccess(loadContext, adItem, fromPlacement);
      } catch (Throwable exception) {
        String message = exception.getMessage();
        if (adItem != null && adItem.loadInfo != null) {
          message = message + ", mediationId=" + adItem.loadInfo.getMediationId();
        }
        handleAdLoadFailed(loadContext,
            new SdkError(-5200, message));
        EventReporter.reportDetailed("unexpected error",
            exception.getMessage() + ", " + CommonUtils.join(exception.getStackTrace()),
            SdkManager.getInstance().getSdkVersion(),
            "");
      }
    }

    @Override
    public void onAdLoadFailed(MCError error) {
      handleAdLoadFailed(loadContext, error);
    }

    @Override
    public void onAdAdapterError(MCAdapterError error, boolean fromPlacement) {
      // A placement-level source error rechecks the cache only while the session still waits with
      // a positive priority, so an ad already cached can be delivered.
      if (fromPlacement && loadContext.getPriority() > 0 && !loadContext.stopped.get()) {
        Logger.info("checkloaded", "on onAdLoadFailed");
        checkToCallbackResult(loadContext, false);
      }
    }

    @Override
    public void onAdLoadFinished() {
      // Detaches the handler under the monitor, and clears currentHandler only if it still points
      // to this handler.
      synchronized (AdLoader.this) {
        handlers.remove(handler);
        if (currentHandler == handler) {
          currentHandler = null;
        }
      }
      handler.finishAndDestroyWhenIdle();
      handler = null;
      PlacementSerialManager.getInstance().handleAdTaskFinished(adFormat);
      notifyLoadFinished();
    }
  }

  /**
   * A null listener leaves events logged only; a non-null one receives them as tasks posted to the
   * main thread.
   */
  class SourceEventProxy implements NetworkAdSourceEventListener {

    NetworkAdSourceEventListener adListener;

    public SourceEventProxy(NetworkAdSourceEventListener sourceEventListener) {
      this.adListener = sourceEventListener;
    }

    @Override
    public void notifyAdSourceEvent(AdSourceEvent event, MCAdInfo adInfo, AdSourceError error) {
      LogUtils.logIfEnabled("velvatra", placementId + ", callback notifyAdSourceEvent: " + event + ", adInfo=" + adInfo
                      + ", adSourceError=" + error);
      if (adListener == null) {
        return;
      }
      SdkManager.getInstance().postToMain(new NetworkSourceTask(this, event, adInfo, error));
    }
  }


}
