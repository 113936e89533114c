/*
 * Keeps a pool of ad loaders for one ad format, decides how many of them load at once, picks which
 * cached ad is shown, and retries when a cycle leaves no usable cached ad. Load requests,
 * replenish triggers, ad closes and the retry timer can all reach scheduleNextLoad, the only place
 * that marks placements as loading and starts their loaders. Each loader reports back through
 * onPlacementLoadSuccess or onPlacementLoadFailed, which may dispatch more loads and then call
 * finishLoadCycle. The loading, shown and failed placement sets, the poolLoading flag and the
 * current request id are the state these paths share. The send methods only report pool state
 * through EventReporter and catch any Throwable.
 */
package com.velvatra.core.cache;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.velvatra.core.util.AdError;
import com.velvatra.core.util.AdInfo;
import com.velvatra.core.util.AdItem;
import com.velvatra.core.util.AdLoader;
import com.velvatra.core.util.SdkCore;
import com.velvatra.core.adconfig.AdCache;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.executor.ServiceHub;
import com.velvatra.core.format.FormatKeys;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.AbItem;
import com.velvatra.core.util.AdInfoUtils;
import com.velvatra.core.util.AdReporter;
import com.velvatra.core.util.ApiTracer;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every loop over handlers holds the handlers monitor, because a Collections.synchronizedList only
 * locks single calls, and iterating it unlocked can throw ConcurrentModificationException when
 * another thread adds or removes a loader.
 */
public class SmartCachePool {

    public static final String TAG = "SmartCachePool";

    // Delay before each retry attempt of a round, in seconds.
    public static final int[] RETRY_DELAYS_SECONDS = {15, 30, 45, 60, 120};

    /**
     * Retry attempts per round; it matches the five RETRY_DELAYS_SECONDS entries, so the modulo
     * index in scheduleRetry always stays inside the array.
     */
    public static final int ATTEMPTS_PER_ROUND = 5;

    public static final int MAX_ROUNDS = 2;

    /**
     * Ten attempts in all: once retryCount reaches it, scheduleRetry schedules nothing more until
     * a load success, resetForNewLoad, clearFailures, resetRetry or a load timeout sets retryCount
     * back to zero.
     */
    public static final int MAX_ATTEMPTS = ATTEMPTS_PER_ROUND * MAX_ROUNDS;

    /**
     * 300000 ms, five minutes; checkLoadTimeout treats poolLoading still set this long after
     * loadStartTime as stuck and force-resets the cycle.
     */
    public static final long LOADING_TIMEOUT_MS = 300000;

    public final MCAdFormat adFormat;
    /**
     * Loaders of this format, one per placement id; the list order decides ties in selectWinner
     * and findBestAd and which loaders scheduleNextLoad picks first.
     */
    public final List<AdLoader> handlers = Collections.synchronizedList(new ArrayList<AdLoader>());
    /**
     * Placement ids with a load started by scheduleNextLoad and not yet answered; while the set is
     * non-empty finishLoadCycle returns without ending the cycle.
     */
    public final Set<String> loadingPlacements = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Placement ids whose ad showAd handed out; they are left out of countValidForLoad and may be
     * loaded again even while their loader still reports ready, and a load success removes the id.
     */
    public final Set<String> shownPlacements = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Placement ids that failed in the current cycle; scheduleNextLoad and hasAvailableHandler
     * skip them until a new load request, replenish, retry or timeout clears the set.
     */
    public final Set<String> failedPlacements = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set when any placement loads in this cycle; finishLoadCycle reports a failed load only while
     * it is false.
     */
    public volatile boolean placementLoaded = false;

    /**
     * Each callback path copies it into a local before posting, and the posted lambda calls that
     * local, so a destroyPool clearing the field in between does not turn the call into a null
     * dereference.
     */
    public volatile MCSmartCacheListener listener;

    /**
     * Serializes showAd so selecting a winner, marking it shown and starting its show finish for
     * one call before another call selects.
     */
    public final Object lock = new Object();

    /**
     * Number of retries scheduled so far in the current failure streak; scheduleRetry derives the
     * delay, the round and the attempt from it.
     */
    public int retryCount = 0;
    /**
     * Pending retry timer; scheduleRetry cancels any pending one before storing a new one.
     */
    public ScheduledFuture<?> retryTask;

    public final AtomicBoolean replenishing = new AtomicBoolean(false);

    /**
     * Lets a cycle-finished report go out once per request id: finishLoadCycle sends code 1 and
     * checkLoadTimeout code 2, whichever claims the flag first, and renewRequestId rearms it.
     */
    public final AtomicBoolean cycleFinishedSent = new AtomicBoolean(false);

    /**
     * True from the first dispatch in scheduleNextLoad until finishLoadCycle, checkLoadTimeout or
     * destroyPool clears it; while true, the replenish paths and the retry timer skip and report
     * an intercept.
     */
    public final AtomicBoolean poolLoading = new AtomicBoolean(false);

    /**
     * SystemClock.elapsedRealtime at the first dispatch of the current loading period, read only
     * by checkLoadTimeout; this clock keeps counting in deep sleep and ignores wall-clock changes.
     */
    public volatile long loadStartTime = 0;

    /**
     * Trigger code of the dispatch that started the current loading period, 9 until the first one;
     * the success and failure callbacks reuse it when they schedule follow-up loads, and replenish
     * reports include it.
     */
    public volatile int loadType = 9;

    /**
     * Configured cache bounds; effectiveMin and effectiveMax cap them by the loader count.
     */
    public int minCache;
    public int maxCache;
    /**
     * Once destroyPool sets it, scheduleRetry, its timer task, triggerIsReadyReplenish and
     * scheduleNextLoad return without doing anything.
     */
    public volatile boolean destroyed = false;

    /**
     * Id of the current load round, replaced by renewRequestId, stamped onto each dispatched
     * loader and sent with the reports; it is null until the first renewal, and several reports
     * send an empty string in that case.
     */
    public String requestId;

    /**
     * Allows at most one load callback, onAdLoaded or onAdLoadFailed, per request started by
     * onLoadRequested; resetForNewLoad clears it.
     */
    public boolean loadedCallbackFired = false;
    /**
     * Set by resetForNewLoad; finishLoadCycle clears it before posting onAdLoadFinished, so each
     * load request gets at most one finished callback.
     */
    public boolean finishPending = false;
    /**
     * True after a load success for the current request id; isReady uses it to decide whether a
     * not-ready report counts as triggered by isReady.
     */
    public volatile boolean loadSucceeded = false;
    /**
     * Limits not-ready isReady reports before any success to one per request id; renewRequestId
     * rearms it.
     */
    public final AtomicBoolean isReadySent = new AtomicBoolean(false);

    /**
     * Takes the starting bounds from config without the enabled check that applyStrategy makes.
     */
    public SmartCachePool(MCAdFormat adFormat, SmartCacheConfig config) {
        this.adFormat = adFormat;
        this.minCache = config.getMinCount();
        this.maxCache = config.getMaxCount();
    }

    /**
     * A null or disabled config leaves the current bounds in place.
     */
    public void applyStrategy(SmartCacheConfig config) {
        if (config == null || !config.isEnabled()) {
            return;
        }
        this.minCache = config.getMinCount();
        this.maxCache = config.getMaxCount();
    }

    /**
     * The configured maximum capped by the number of loaders, counting an empty pool as one:
     * maxCache 3 with 2 loaders gives 2, with 5 loaders gives 3, with none gives 1.
     */
    public int effectiveMax() {
        int handlerCount = handlers.size();
        return Math.min(maxCache, handlerCount > 0 ? handlerCount : 1);
    }

    /**
     * Same cap for the minimum: minCache 2 with one loader gives 1, and with no loaders also 1.
     */
    public int effectiveMin() {
        int handlerCount = handlers.size();
        return Math.min(minCache, handlerCount > 0 ? handlerCount : 1);
    }

    /**
     * Matches by placement id, so registering a second loader for an id already in the pool leaves
     * the existing loader in place; the log reads the bounds while still holding the lock, so they
     * reflect the list just changed.
     */
    public void registerHandler(AdLoader handler, SmartCacheConfig config) {
        String plId = handler.getPlacementId();
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                if (h.getPlacementId().equals(plId)) {
                    return;
                }
            }
            handlers.add(handler);
            Logger.log(TAG, "registerHandler: " + plId + ", format=" + adFormat
                    + ", total=" + handlers.size()
                    + ", effectiveMin=" + effectiveMin()
                    + ", effectiveMax=" + effectiveMax());
        }
    }

    /**
     * Removes the first loader with this id and drops the id from all three state sets; this
     * method does not call destroy on the loader, unlike removeStaleHandlers.
     */
    public void unregisterHandler(String plId) {
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i).getPlacementId().equals(plId)) {
                    handlers.remove(i);
                    break;
                }
            }
        }
        loadingPlacements.remove(plId);
        shownPlacements.remove(plId);
        failedPlacements.remove(plId);
        Logger.log(TAG, "unregisterHandler: " + plId + ", remaining=" + handlers.size());
    }

    /**
     * Walks the list backwards so remove(i) only shifts entries already visited. Loaders are
     * destroyed after the lock is released, and one throwing destroy does not stop the rest.
     * Returns the removed ids in reverse list order; an empty validPlIds removes every loader.
     */
    public List<String> removeStaleHandlers(List<String> validPlIds) {
        Set<String> validSet = new HashSet<>(validPlIds);
        List<AdLoader> toRemove = new ArrayList<>();
        List<String> removedPlIds = new ArrayList<>();

        synchronized (handlers) {
            for (int i = handlers.size() - 1; i >= 0; i--) {
                AdLoader handler = handlers.get(i);
                if (!validSet.contains(handler.getPlacementId())) {
                    toRemove.add(handler);
                    handlers.remove(i);
                }
            }
        }

        for (AdLoader h : toRemove) {
            String plId = h.getPlacementId();
            removedPlIds.add(plId);
            loadingPlacements.remove(plId);
            shownPlacements.remove(plId);
            failedPlacements.remove(plId);
            try {
                h.destroy();
            } catch (Throwable e) {
                Logger.log(TAG, "error destroying stale handler: " + plId + ", " + e.getMessage());
            }
            Logger.log(TAG, "removeStaleHandler: " + plId + " (no longer in config)");
        }
        if (!toRemove.isEmpty()) {
            Logger.log(TAG, "removeStaleHandlers: removed " + toRemove.size()
                    + ", remaining=" + handlers.size());
        }

        return removedPlIds;
    }

    public int handlerCount() {
        return handlers.size();
    }

    /**
     * Returns a copy, so callers can iterate it without holding the handlers lock.
     */
    public List<String> listPlacementIds() {
        List<String> result = new ArrayList<>();
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                result.add(h.getPlacementId());
            }
        }
        return result;
    }

    public int loadingCount() {
        return loadingPlacements.size();
    }

    public boolean isPoolLoading() {
        return poolLoading.get();
    }

    /**
     * Returns false while not loading or under the timeout. On a timeout it sends cycle-finished
     * code 2 unless a cycle report already went out for this request id, then clears loading and
     * failure state and the retry streak so the next trigger starts fresh; shownPlacements are
     * kept. Example: loadStartTime 1000 and now 302000 give 301000 ms, over 300000, so the pool is
     * reset.
     */
    public boolean checkLoadTimeout() {
        if (!poolLoading.get()) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - loadStartTime;
        if (elapsed > LOADING_TIMEOUT_MS) {
            Logger.log(TAG, "!!! LOADING TIMEOUT: isPoolLoading stuck for " + elapsed
                    + "ms, force reset. format=" + adFormat
                    + ", loadingPlacements=" + loadingPlacements.size()
                    + ", failedInCycle=" + failedPlacements.size()
                    + ", retryCount=" + retryCount);
            if (cycleFinishedSent.compareAndSet(false, true)) {
                sendCycleFinished(2);
            }
            loadingPlacements.clear();
            failedPlacements.clear();
            placementLoaded = false;
            poolLoading.set(false);
            replenishing.set(false);
            retryCount = 0;
            cancelRetryTask();
            return true;
        }
        return false;
    }

    public boolean hasHandler(String plId) {
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                if (h.getPlacementId().equals(plId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setListener(MCSmartCacheListener listener) {
        this.listener = listener;
    }

    public MCSmartCacheListener getListener() {
        return listener;
    }

    /**
     * Starts a new request id and rearms the per-request flags loadSucceeded, isReadySent and
     * cycleFinishedSent, so reports and callbacks for the new round can fire again.
     */
    public void renewRequestId() {
        requestId = AdInfoUtils.generateRequestId(
                SdkCore.getInstance().getAppContext());
        loadSucceeded = false;
        isReadySent.set(false);
        cycleFinishedSent.set(false);
        Logger.log(TAG, "renewSmartRequestId: " + requestId + " for format=" + adFormat);
    }

    public String getRequestId() {
        return requestId;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setFinishPending(boolean pending) {
        finishPending = pending;
    }

    /**
     * Runs finishLoadCycle, which returns at once while placements are still loading.
     */
    public void tryFinishCycle() {
        finishLoadCycle();
    }

    /**
     * Prepares for an explicit load request: clears the callback guard and arms finishPending so
     * this request gets its own callbacks, and drops the failure streak and any pending retry;
     * clearFailures does the same without touching the two callback flags.
     */
    public void resetForNewLoad() {
        loadedCallbackFired = false;
        finishPending = true;
        failedPlacements.clear();
        placementLoaded = false;
        retryCount = 0;
        cancelRetryTask();
    }

    public void clearFailures() {
        failedPlacements.clear();
        placementLoaded = false;
        retryCount = 0;
        cancelRetryTask();
    }

    /**
     * Counts loaders whose first cached ad is ready and whose placement has not been shown since
     * its last successful load; this is the fill level that scheduleNextLoad, replenishCache and
     * the load callbacks compare to effectiveMax.
     */
    public final int countValidForLoad() {
        int validCount = 0;
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                String placementId = h.getPlacementId();
                if (shownPlacements.contains(placementId)) {
                    continue;
                }
                AdCache cache = h.getCache();
                if (cache == null) {
                    continue;
                }
                AdItem adItem = cache.getFirstAd();
                if (adItem == null) {
                    continue;
                }
                MCMediationAdapter adapter = adItem.getAdapter();
                if (adapter != null && adapter.isAdReady()) {
                    validCount++;
                }
            }
        }
        return validCount;
    }

    /**
     * Counts every loader with a ready first cached ad, shown or not; used in reports and to
     * decide whether a load request can be answered at once.
     */
    public int countValidAdReady() {
        int count = 0;
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                AdCache cache = h.getCache();
                if (cache == null) {
                    continue;
                }
                AdItem adItem = cache.getFirstAd();
                if (adItem == null) {
                    continue;
                }
                MCMediationAdapter adapter = adItem.getAdapter();
                if (adapter != null && adapter.isAdReady()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Answers whether scheduleNextLoad would find any loader to dispatch, using the same three
     * filters; onPlacementLoadFailed uses it to choose between dispatching more and ending the
     * round.
     */
    public final boolean hasAvailableHandler() {
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                String placementId = h.getPlacementId();
                if (loadingPlacements.contains(placementId)) {
                    continue;
                }
                if (failedPlacements.contains(placementId)) {
                    continue;
                }
                // A loader holding an unshown ready ad counts as full, while one whose ready ad
                // was already shown may load again.
                if (h.isReady(0) && !shownPlacements.contains(placementId)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the cycle only when no placement is still loading; otherwise the last success or
     * failure callback calls it again.
     */
    public final void finishLoadCycle() {
        if (!loadingPlacements.isEmpty()) {
            return;
        }

        int validCount = countValidAdReady();

        // The failed-load report goes out only when something failed, nothing loaded in this cycle
        // and no ready ad remains; the finished report always follows.
        if (!failedPlacements.isEmpty() && !placementLoaded && validCount == 0) {
            sendLoadFailed();
        }
        sendLoadFinished();
        // Code 1 marks a normal end; the flag stops a second cycle report for the same request id,
        // including one from checkLoadTimeout.
        if (cycleFinishedSent.compareAndSet(false, true)) {
            sendCycleFinished(1);
        }

        // Only a cycle begun by an explicit load request posts onAdLoadFinished, and only once,
        // because finishPending is cleared before posting.
        if (finishPending) {
            finishPending = false;
            Logger.log(TAG, ">>> fire onAdLoadFinished: format=" + adFormat
                    + ", totalValid=" + validCount
                    + ", failed=" + failedPlacements.size()
                    + ", loadedCallbackFired=" + loadedCallbackFired);
            MCSmartCacheListener currentListener = listener;
            if (currentListener != null) {
                EventManager.getInstance().dispatcher.post("load_finished",
                        () -> currentListener.onAdLoadFinished(adFormat));
            }
        }

        // Clearing poolLoading last lets replenish triggers and the retry timer start a new cycle.
        poolLoading.set(false);
        Logger.log(TAG, "load cycle ended, isPoolLoading=false, format=" + adFormat);
    }

    /**
     * Returns without scheduling once the pool is destroyed or ten retries have been scheduled in
     * the current streak.
     */
    public final void scheduleRetry() {
        if (destroyed) {
            return;
        }
        if (retryCount >= MAX_ATTEMPTS) {
            Logger.log(TAG, "onAllLoadsFailed: already did " + MAX_ROUNDS
                    + " rounds (" + MAX_ATTEMPTS
                    + " attempts), stop. Next load only when user load() or isReady=false, format=" + adFormat);
            return;
        }

        // Example: retryCount 6 gives index 6 % 5 = 1, a 30 s delay, round 6 / 5 + 1 = 2 and
        // attempt 2; retryCount 4 gives 120 s, round 1, attempt 5.
        int currentIndex = retryCount;
        int delaySeconds = RETRY_DELAYS_SECONDS[currentIndex % ATTEMPTS_PER_ROUND];
        int round = currentIndex / ATTEMPTS_PER_ROUND + 1;
        int roundIndex = currentIndex % ATTEMPTS_PER_ROUND + 1;
        retryCount++;

        // Each placement still marked failed is reported as a repeat failure with the raised retry
        // count, iterating a copy so the set can change meanwhile.
        List<String> failedSnapshot = new ArrayList<>(failedPlacements);
        for (String failedPlId : failedSnapshot) {
            sendFailedPlacement(failedPlId, retryCount, retryCount, true);
        }

        Logger.log(TAG, "onAllLoadsFailed: scheduling retry round " + round
                + " attempt " + roundIndex
                + ", after " + delaySeconds + "s for format=" + adFormat);

        cancelRetryTask();
        // The task runs on the ServiceHub scheduler after the delay. It first lets
        // checkLoadTimeout reset a stuck pool, then skips with intercept reason 3 for trigger 2
        // while a cycle is still loading; retryCount was already raised, so a skipped retry still
        // counts toward the limit.
        retryTask = ServiceHub.getInstance().schedule(() -> {
            if (destroyed) {
                return;
            }
            checkLoadTimeout();
            if (poolLoading.get()) {
                Logger.log(TAG, "retry timer fired but pool is loading, skip, format=" + adFormat);
                sendReplenishIntercepted(2, 3);
                return;
            }
            Logger.log(TAG, "retry timer fired, round " + round
                    + " attempt " + roundIndex
                    + ", format=" + adFormat);
            // Otherwise it starts a fresh round: reloads the loader set if the config changed,
            // forgets earlier failures, takes a new request id, reports the replenish with its
            // round and attempt, and dispatches with trigger 10.
            SmartCacheManager.getInstance().refreshHandlersIfConfigChanged(adFormat);
            failedPlacements.clear();
            placementLoaded = false;
            renewRequestId();
            sendReplenishLoad(2, round, roundIndex);
            scheduleNextLoad(10);
        }, delaySeconds * 1000L);
    }

    public final void resetRetry() {
        retryCount = 0;
        cancelRetryTask();
    }

    /**
     * cancel(false) lets a task that has already started run to completion; a task that is already
     * done stays referenced and is skipped by isDone next time.
     */
    public final void cancelRetryTask() {
        if (retryTask != null && !retryTask.isDone()) {
            retryTask.cancel(false);
            retryTask = null;
        }
    }

    /**
     * Records a show request and a show failure event together for the no-ad path in showAd; any
     * error from the tracker is ignored.
     */
    public final void reportShowAttempt() {
        try {
            EventManager eventManager = EventManager.getInstance();
            String formatLabel = adFormat != null ? adFormat.getLabel() : null;
            eventManager.track("show_request", null, formatLabel, null, null);
            eventManager.track("show_failed", null, formatLabel, null, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the ad with the highest weighted eCPM among ready loaders, or reports a show failure
     * and posts onAdDisplayFailed when none is ready.
     */
    public void showAd(MCAdListener showAdListener,
                       Activity activity, ViewGroup container,
                       Map<String, Object> ad) {
        synchronized (lock) {
            // Wall-clock start, so each compare report can carry how long selection and reporting
            // took.
            long compareStartTime = System.currentTimeMillis();
            WinnerSelection selection = selectWinner();
            AdLoader w = selection.winner;

            if (w == null) {
                Logger.log(TAG, "showFromManager: no valid cache found");
                AdReporter.reportShowFailed(SdkCore.getInstance().getAppContext(), null,
                        adFormat, 2, 2);
                reportShowAttempt();
                // The listener call is first moved to the main thread and from there posted
                // through the event dispatcher.
                SdkCore.getInstance().postToMain((Runnable) () -> postShowFailed(showAdListener));
                return;
            }

            String winnerPlacementId = w.getPlacementId();
            Logger.log(TAG, "showFromManager: winner=" + winnerPlacementId);

            sendShowCompare(selection, compareStartTime);

            // Marking the placement shown before the show makes the next replenish count it as
            // used and reload it, even while its loader still holds the cached ad.
            shownPlacements.add(winnerPlacementId);

            w.setState(2);

            w.show(activity, container, ad, showAdListener, listener, adFormat);
        }
    }

    /**
     * One entry per ready loader considered for a show; selectWinner fills handler, ecpm,
     * requestId and trackingId.
     */
    public static class Candidate {
        public AdLoader handler;
        public double ecpm;
        public double lowestEcpm;
        public double lastEcpm;
        public double score;
        public String requestId;
        public String trackingId;
    }

    /**
     * Result of selectWinner: all ready candidates in list order plus the winning loader, null
     * when none is ready.
     */
    public static class WinnerSelection {
        public final List<Candidate> candidates = new ArrayList<>();
        public AdLoader winner;
    }

    /**
     * Keeps the highest weighted eCPM among loaders with a ready first cached ad. The comparison
     * is strict, so on a tie the earlier loader in the list wins, and since the start score is -1
     * an ad priced 0 can still win. Shown placements are not excluded.
     */
    public final WinnerSelection selectWinner() {
        WinnerSelection selection = new WinnerSelection();
        double winnerScore = -1;
        StringBuilder compareSb = new StringBuilder();
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                AdCache cache = h.getCache();
                if (cache == null) {
                    continue;
                }
                AdItem firstAd = cache.getFirstAd();
                if (firstAd == null) {
                    continue;
                }
                MCMediationAdapter adapter = firstAd.getAdapter();
                if (adapter == null || !adapter.isAdReady()) {
                    continue;
                }
                double ecpm = computeEcpm(firstAd);
                compareSb.append(h.getPlacementId()).append("(eCPM=").append(ecpm).append(") ");

                Candidate candidate = new Candidate();
                candidate.handler = h;
                candidate.ecpm = ecpm;
                candidate.requestId = h.getRequestId();
                candidate.trackingId = h.getTrackingId();
                selection.candidates.add(candidate);

                if (ecpm > winnerScore) {
                    winnerScore = ecpm;
                    selection.winner = h;
                }
            }
        }
        if (selection.winner != null) {
            Logger.log(TAG, "getWinnerHandlerForShow: candidates=[" + compareSb.toString().trim()
                    + "], winner=" + selection.winner.getPlacementId()
                    + ", eCPM=" + winnerScore);
        } else {
            Logger.log(TAG, "getWinnerHandlerForShow: no valid candidates");
        }
        return selection;
    }

    /**
     * Ready when any loader reports isReady(2); the scan stops at the first one.
     */
    public boolean isReady() {
        boolean ready = false;
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                if (h.isReady(2)) {
                    ready = true;
                    Logger.log(TAG, "isReady: true, readyHandler=" + h.getPlacementId() + ", totalHandlers=" + handlers.size());
                    break;
                }
            }
        }
        if (!ready) {
            Logger.log(TAG, "isReady: false, totalHandlers=" + handlers.size() + ", loading=" + loadingPlacements.size());
        }
        // The report is sent when ready, when a load already succeeded for this request id, or for
        // the first not-ready check before a success. Example: two false checks before any success
        // send one report, and the second is not sent again until renewRequestId.
        boolean triggered = !loadSucceeded;
        if (ready || !triggered || isReadySent.compareAndSet(false, true)) {
            sendIsReady(ready, triggered);
        }
        return ready;
    }

    /**
     * Skips with intercept reason 3 while a cycle is loading; only trigger 12 sends a pool
     * capacity report here.
     */
    public void replenishCache(int triggerType) {
        checkLoadTimeout();

        if (poolLoading.get()) {
            Logger.log(TAG, "replenishCache: pool is loading, skip, format=" + adFormat);
            sendReplenishIntercepted(toReplenishType(triggerType), 3);
            return;
        }

        SmartCacheManager.getInstance().refreshHandlersIfConfigChanged(adFormat);

        int validForLoad = countValidForLoad();
        int max = effectiveMax();

        if (triggerType == 12) {
            sendPoolCapacity(4, validForLoad, max, validForLoad >= max, validForLoad < max);
        }

        // Loads only when the unshown ready count is below the cap. Trigger 9 keeps the current
        // request id and sends no replenish report, while any other trigger opens a new request id
        // and reports the replenish first.
        if (validForLoad < max) {
            Logger.log(TAG, "replenishCache: validCountForLoad=" + validForLoad + " < max=" + max);
            if (triggerType != 9) {
                renewRequestId();
                sendReplenishLoad(toReplenishType(triggerType), -1, -1);
            }
            scheduleNextLoad(triggerType);
        }
    }

    /**
     * Marks the pool destroyed before tearing down, so a retry timer firing meanwhile returns at
     * once; each loader is destroyed inside the lock, and a throwing destroy does not stop the
     * others. Callbacks posted after this find no listener.
     */
    public void destroyPool() {
        destroyed = true;
        poolLoading.set(false);
        cancelRetryTask();
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                try {
                    h.destroy();
                } catch (Throwable e) {
                    Logger.log(TAG, "error destroying handler: " + e.getMessage());
                }
            }
            handlers.clear();
        }
        loadingPlacements.clear();
        shownPlacements.clear();
        failedPlacements.clear();
        placementLoaded = false;
        listener = null;
        Logger.log(TAG, "destroyed pool for format=" + adFormat);
    }

    /**
     * Returns the ad info of the highest weighted eCPM ready ad, with the same tie rule as
     * selectWinner, or null when none is ready.
     */
    public MCAdInfo findBestAd() {
        MCAdInfo bestInfo = null;
        double bestEcpm = -1.0;
        synchronized (handlers) {
            for (AdLoader h : handlers) {
                AdCache cache = h.getCache();
                if (cache == null) {
                    continue;
                }
                AdItem adItem = cache.getFirstAd();
                if (adItem == null) {
                    continue;
                }
                MCMediationAdapter adapter = adItem.getAdapter();
                if (adapter == null || !adapter.isAdReady()) {
                    continue;
                }
                double ecpm = computeEcpm(adItem);
                if (ecpm > bestEcpm) {
                    bestInfo = adItem.getAdInfo();
                    bestEcpm = ecpm;
                }
            }
        }
        return bestInfo;
    }

    /**
     * Starts a replenish because isReady returned false, unless the pool is destroyed, a cycle is
     * loading, or another isReady replenish is still running; the last two report intercept
     * reasons 3 and 4.
     */
    public void triggerIsReadyReplenish() {
        if (destroyed) {
            return;
        }
        checkLoadTimeout();

        if (poolLoading.get()) {
            Logger.log(TAG, "triggerIsReadyReplenish: pool is loading, skip, format=" + adFormat);
            sendReplenishIntercepted(3, 3);
            return;
        }

        // Only one isReady-driven replenish runs at a time. The flag is cleared on load success,
        // when all handlers are exhausted, on timeout, or when this replenish dispatched no load.
        if (replenishing.compareAndSet(false, true)) {
            Logger.log(TAG, "isReady=false triggered replenish for format=" + adFormat);

            SmartCacheManager.getInstance().refreshHandlersIfConfigChanged(adFormat);

            // Unlike replenishCache it always clears failures, opens a new request id and calls
            // scheduleNextLoad, even when the pool is at its cap, and reports capacity with
            // canRetry true regardless.
            failedPlacements.clear();
            placementLoaded = false;
            renewRequestId();

            sendReplenishLoad(3, -1, -1);

            int validForLoad2 = countValidForLoad();
            int max2 = effectiveMax();
            sendPoolCapacity(3, validForLoad2, max2, validForLoad2 >= max2, true);

            scheduleNextLoad(11);
            // poolLoading still false means no loader was started, so no success or failure
            // callback would ever clear the flag.
            if (!poolLoading.get()) {
                replenishing.set(false);
            }
        } else {
            Logger.log(TAG, "triggerIsReadyReplenish: already replenishing, skip, format=" + adFormat);
            sendReplenishIntercepted(3, 4);
        }
    }

    /**
     * After an ad closes, clears failures and runs replenishCache with trigger 12, which reports
     * capacity and opens a new request id when a slot is free; skipped with intercept reason 3
     * while a cycle is loading.
     */
    public void onAdClosed() {
        checkLoadTimeout();
        if (poolLoading.get()) {
            Logger.log(TAG, "onAdClosed: pool is loading, skip replenish, format=" + adFormat);
            sendReplenishIntercepted(4, 3);
            return;
        }
        Logger.log(TAG, "onAdClosed: trigger replenish for format=" + adFormat);
        failedPlacements.clear();
        placementLoaded = false;
        replenishCache(12);
    }

    /**
     * Computes how many loads to start and dispatches them; each early return reports the dispatch
     * decision with its own skip code from 1 to 4, and a real dispatch reports -1 with the chosen
     * list.
     */
    public void scheduleNextLoad(int loadType) {
        if (destroyed) {
            return;
        }
        int validForLoad = countValidForLoad();
        int loading = loadingPlacements.size();
        int max = effectiveMax();
        int min = effectiveMin();

        // Fills up to the cap but never more than the minimum at once. Example: max 3, min 2, 1
        // valid and none loading give min(2, 2) = 2; with 1 also loading it gives min(1, 2) = 1.
        int needLoad = Math.min(max - validForLoad - loading, min);

        if (validForLoad >= max) {
            Logger.log(TAG, "scheduleNextLoad skip: validForLoad(" + validForLoad + ") >= max(" + max + "), loadType=" + loadType);
            sendDispatchAgent(needLoad, validForLoad, loading, min, max, "[]", 1);
            return;
        }

        if (validForLoad + loading >= max) {
            Logger.log(TAG, "scheduleNextLoad skip: validForLoad(" + validForLoad + ")+loading(" + loading + ") >= max(" + max + "), loadType=" + loadType);
            sendDispatchAgent(needLoad, validForLoad, loading, min, max, "[]", 2);
            return;
        }

        // Reached only when min is 0 or below, since the two checks above already make the first
        // term positive.
        if (needLoad <= 0) {
            Logger.log(TAG, "scheduleNextLoad skip: slotsToFill=" + needLoad + " (max=" + max
                    + ", valid=" + validForLoad
                    + ", min=" + min + ", loading=" + loading
                    + "), loadType=" + loadType);
            sendDispatchAgent(needLoad, validForLoad, loading, min, max, "[]", 3);
            return;
        }

        Logger.log(TAG, "scheduleNextLoad: loadType=" + loadType
                + ", slotsToFill=" + needLoad
                + " | validForLoad=" + validForLoad
                + ", loading=" + loading
                + ", failed=" + failedPlacements.size()
                + ", min=" + min + ", max=" + max
                + ", total=" + handlers.size());

        List<AdLoader> toLoad = new ArrayList<>();
        synchronized (handlers) {
            // Picks loaders in list order, skipping loading, failed and full ones, until needLoad
            // are chosen; an empty choice is reported with skip code 4.
            for (AdLoader h : handlers) {
                if (toLoad.size() >= needLoad) {
                    break;
                }
                String placementId = h.getPlacementId();

                if (loadingPlacements.contains(placementId)) {
                    continue;
                }

                if (failedPlacements.contains(placementId)) {
                    continue;
                }

                if (h.isReady(0) && !shownPlacements.contains(placementId)) {
                    continue;
                }
                toLoad.add(h);
            }
        }

        if (toLoad.isEmpty()) {
            Logger.log(TAG, "scheduleNextLoad: no available handler to dispatch, loadType=" + loadType);
            sendDispatchAgent(needLoad, validForLoad, loading, min, max, "[]", 4);
            return;
        }

        sendDispatchAgent(needLoad, validForLoad, loading, min, max, buildDispatchListJson(toLoad), -1);

        // Only the dispatch that turns poolLoading on records the start time and trigger, so
        // follow-up dispatches within the same cycle keep the original timeout start and loadType.
        boolean wasLoading = poolLoading.getAndSet(true);
        if (!wasLoading) {
            loadStartTime = SystemClock.elapsedRealtime();
            this.loadType = loadType;
        }

        ApiTracer.trace("velvatra_api",
                "[SmartCache] dispatch load, format=" + adFormat
                        + ", trigger=" + triggerName(loadType)
                        + ", count=" + (toLoad.size()));

        for (AdLoader h : toLoad) {
            String placementId = h.getPlacementId();
            // The id is marked loading and the loader tagged with the current request id before
            // startLoad, so the pool state is in place even if the loader reports back right away.
            loadingPlacements.add(placementId);
            h.setRequestId(requestId);

            Logger.log(TAG, ">>> dispatch loadAd: " + placementId
                    + ", loadType=" + loadType
                    + ", smartRequestId=" + requestId
                    + ", isReady=" + h.isReady(0)
                    + ", shown=" + shownPlacements.contains(placementId));

            h.startLoad(loadType);
        }
    }

    // ==================== Callbacks ====================

    public void onLoadRequested(AdLoader handler, int loadType) {
        // Entry for an explicit load request from a loader; a missing request id is created first,
        // then resetForNewLoad arms the per-request callbacks.
        if (requestId == null) {
            renewRequestId();
        }
        resetForNewLoad();
        String placementId = handler.getPlacementId();

        Logger.log(TAG, "onLoadRequested: " + placementId + ", loadType=" + loadType);

        int validAdReady = countValidAdReady();
        // For loadType 0 an already ready ad answers the request at once: the requesting loader
        // gets the best ad's info even when that ad belongs to another placement, onAdLoaded is
        // posted, and the cycle is finished so onAdLoadFinished follows without any new load.
        if (loadType == 0 && validAdReady > 0) {
            MCAdInfo adInfo = findBestAd();
            if (adInfo != null) {
                Logger.log(TAG, "cache pool has valid ad, directly callback loaded to " + placementId);
                loadedCallbackFired = true;
                handler.onLoadSuccess(null, adInfo, null);
                MCSmartCacheListener currentListener = listener;
                if (currentListener != null) {
                    EventManager.getInstance().dispatcher.post("load_success",
                            () -> currentListener.onAdLoaded(adFormat, placementId, adInfo));
                }
                setFinishPending(true);
                tryFinishCycle();
                return;
            }
        }

        int max = effectiveMax();
        int validForLoad = countValidForLoad();
        // When unshown ready ads already fill the cap nothing is loaded and no finished callback
        // is posted now; finishPending stays armed until a later finishLoadCycle.
        if (validForLoad >= max) {
            Logger.log(TAG, "cache pool full for load (" + validForLoad + ">=" + max + "), skip loading");
            return;
        }

        // Dispatches with trigger 9 under the current request id.
        scheduleNextLoad(9);
    }

    /**
     * Clears every mark on the placement, so a shown placement counts again, and ends the failure
     * streak: the pending retry is cancelled, the replenish guard released, and success recorded
     * for isReady reports.
     */
    public void onPlacementLoadSuccess(AdLoader handler, MCAdInfo adInfo) {
        String placementId = handler.getPlacementId();

        loadingPlacements.remove(placementId);
        shownPlacements.remove(placementId);
        failedPlacements.remove(placementId);
        placementLoaded = true;

        int validForLoad = countValidForLoad();
        int totalValidAfter = countValidAdReady();

        Logger.log(TAG, "onPlacementLoadSuccess: " + placementId
                + " | pool state: validForLoad=" + validForLoad
                + ", totalValid=" + totalValidAfter
                + ", loading=" + loadingPlacements.size()
                + ", failed=" + failedPlacements.size()
                + ", effectiveMax=" + effectiveMax()
                + ", loadedCallbackFired=" + loadedCallbackFired);

        resetRetry();
        replenishing.set(false);
        loadSucceeded = true;

        Logger.log(TAG, ">>> fire onAdLoaded for " + placementId
                + ", callbackFired=" + loadedCallbackFired);
        // Only the first success of a request posts onAdLoaded; later successes only refill the
        // pool.
        if (!loadedCallbackFired) {
            loadedCallbackFired = true;
            MCSmartCacheListener currentListener = listener;
            if (currentListener != null) {
                EventManager.getInstance().dispatcher.post("load_success",
                        () -> currentListener.onAdLoaded(adFormat, placementId, adInfo));
            }
        }

        SmartCacheManager.getInstance().resetLoading(adFormat);

        int max = effectiveMax();
        boolean isFull = validForLoad >= max;
        sendPoolCapacity(1, validForLoad, max, isFull, !isFull);

        // A pool below its cap keeps loading with the trigger of the current loading period;
        // finishLoadCycle below then ends the cycle only if nothing is still loading.
        if (!isFull) {
            Logger.log(TAG, "pool not full, continue scheduling: validForLoad=" + validForLoad + " < max=" + max);
            scheduleNextLoad(loadType);
        } else {
            Logger.log(TAG, "pool full after load success, validForLoad=" + validForLoad + " >= max=" + max);
        }

        finishLoadCycle();
    }

    /**
     * Records the failure, then either dispatches another eligible loader or, when nothing is
     * loading and none is left, ends the round: releases the replenish guard, starts the retry
     * timer if no usable cache remains, and posts onAdLoadFailed unless a load callback already
     * fired.
     */
    public void onPlacementLoadFailed(AdLoader handler) {
        String plId = handler.getPlacementId();
        loadingPlacements.remove(plId);
        // A failure counts as repeated when the placement already failed in this cycle or its ad
        // was shown; the attempt index is 0 outside the retry timer.
        boolean isRepeat = failedPlacements.contains(plId) || shownPlacements.contains(plId);
        failedPlacements.add(plId);

        sendFailedPlacement(plId, retryCount, 0, isRepeat);

        int validForLoad = countValidForLoad();
        boolean hasMore = hasAvailableHandler();

        Logger.log(TAG, "onPlacementLoadFailed: " + plId
                + " | pool state: validForLoad=" + validForLoad
                + ", loading=" + loadingPlacements.size()
                + ", failed=" + failedPlacements.size()
                + ", hasAvailable=" + hasMore
                + ", effectiveMax=" + effectiveMax()
                + ", loadedCallbackFired=" + loadedCallbackFired);

        int max = effectiveMax();
        boolean isFull = validForLoad >= max;
        boolean canRetryMore = !isFull && hasMore;
        sendPoolCapacity(2, validForLoad, max, isFull, canRetryMore);

        if (!isFull && hasMore) {
            Logger.log(TAG, "still has available handlers, continue scheduling");
            scheduleNextLoad(loadType);
        }

        // Exclusive with the dispatch above, since both depend on hasMore; while other loads are
        // still outstanding the round is left for their callbacks to end.
        if (loadingPlacements.isEmpty() && !hasMore) {
            Logger.log(TAG, ">>> all handlers done, no more available, validForLoad=" + validForLoad);
            replenishing.set(false);
            SmartCacheManager.getInstance().resetLoading(adFormat);

            // Retries only when no unshown ready ad is left; a pool still holding a usable ad ends
            // the round without a retry.
            if (validForLoad == 0) {
                Logger.log(TAG, ">>> no cache at all, entering retry mechanism");
                scheduleRetry();
            }

            if (!loadedCallbackFired) {
                loadedCallbackFired = true;
                Logger.log(TAG, ">>> fire onAdLoadFailed callback");
                MCSmartCacheListener currentListener = listener;
                if (currentListener != null) {
                    EventManager.getInstance().dispatcher.post("load_failed",
                            () -> currentListener.onAdLoadFailed(adFormat, null));
                }
            }
        }

        finishLoadCycle();
    }

    // ==================== Reporting ====================

    public static int toReplenishType(int triggerType) {
        // Maps load trigger codes to replenish report codes: 10 gives 2, 11 gives 3, 12 gives 4,
        // and 9 or any other code gives 1.
        if (triggerType == 10) return 2;
        if (triggerType == 11) return 3;
        if (triggerType == 12) return 4;
        return 1;
    }

    /**
     * Reports a started replenish with the current ready count, the first placement's AB ids, the
     * retry round and attempt (-1 outside retries), whether a cycle is loading, and the current
     * loadType.
     */
    public final void sendReplenishLoad(int triggerType, int round, int attemptIndex) {
        try {
            int[] abIds = getFirstPlacementAbIds();
            EventReporter.reportFormatCounts(adFormat,
                    requestId,
                    triggerType,
                    countValidAdReady(), 0, "",
                    abIds[0], abIds[1], round, attemptIndex,
                    requestId != null ? requestId : "",
                    poolLoading.get() ? 1 : 0,
                    loadType);
        } catch (Throwable t) {
            Logger.log(TAG, "sendReplenishLoadForFormatAgent error: " + t.getMessage());
        }
    }

    /**
     * Reports a skipped replenish with its reason code, passing an empty string where
     * sendReplenishLoad passes the request id.
     */
    public final void sendReplenishIntercepted(int triggerType, int skipReason) {
        try {
            int[] abIds = getFirstPlacementAbIds();
            String abStatus = requestId != null ? requestId : "";
            EventReporter.reportFormatCounts(adFormat,
                    "", triggerType,
                    countValidAdReady(), skipReason, abStatus,
                    abIds[0], abIds[1], -1, -1, abStatus,
                    poolLoading.get() ? 1 : 0,
                    loadType);
        } catch (Throwable t) {
            Logger.log(TAG, "sendReplenishInterceptedAgent error: " + t.getMessage());
        }
    }

    /**
     * Packs the fill computation into a JSON object and sends it with the chosen placement list
     * and a per-loader shelf state.
     */
    public final void sendDispatchAgent(int needLoad, int validCount, int pendingCount,
                                   int min, int max, String loadPlacements, int skipReason) {
        try {
            JSONObject need = new JSONObject();
            need.put("to_fill", needLoad);
            need.put("valid_cache", validCount);
            need.put("in_flight", pendingCount);
            need.put("min", min);
            need.put("max", max);
            EventReporter.reportDispatch(adFormat,
                            requestId != null ? requestId : "",
                            need.toString(),
                            loadPlacements, skipReason,
                            buildShelfStateJson());
        } catch (Throwable t) {
            Logger.log(TAG, "sendDispatchAgent error: " + t.getMessage());
        }
    }

    /**
     * Numbers the chosen loaders from 1 in dispatch order, all tagged with the pool's current
     * request id; on a JSON error it returns the entries built so far.
     */
    public final String buildDispatchListJson(List<AdLoader> toLoad) {
        JSONArray arr = new JSONArray();
        try {
            String reqStr = requestId != null ? requestId : "";
            int seq = 1;
            for (AdLoader h : toLoad) {
                JSONObject item = new JSONObject();
                item.put("pl_id", h.getPlacementId());
                item.put("request_id", reqStr);
                item.put("seq", seq++);
                arr.put(item);
            }
        } catch (Throwable t) {
            Logger.log(TAG, "buildDispatchListJson error: " + t.getMessage());
        }
        return arr.toString();
    }

    /**
     * Snapshot per loader for dispatch reports: 0 or 1 ready ad, whether it is loading, whether it
     * failed this cycle, and whether it is excluded by being failed or shown.
     */
    public final String buildShelfStateJson() {
        JSONArray arr = new JSONArray();
        try {
            synchronized (handlers) {
                for (AdLoader h : handlers) {
                    String plId = h.getPlacementId();
                    JSONObject item = new JSONObject();
                    item.put("pl_id", plId);
                    item.put("cache_num", countAdReady(h));
                    item.put("in_flight", loadingPlacements.contains(plId) ? 1 : 0);
                    item.put("failed_in_cycle", failedPlacements.contains(plId) ? 1 : 0);
                    item.put("excluded", (failedPlacements.contains(plId) || shownPlacements.contains(plId)) ? 1 : 0);
                    arr.put(item);
                }
            }
        } catch (Throwable t) {
            Logger.log(TAG, "buildShelfStateJson error: " + t.getMessage());
        }
        return arr.toString();
    }

    /**
     * Returns 1 when the loader's first cached ad is ready, otherwise 0, and also 0 when any
     * lookup throws.
     */
    public final int countAdReady(AdLoader h) {
        try {
            AdCache cache = h.getCache();
            if (cache == null) return 0;
            AdItem adItem = cache.getFirstAd();
            if (adItem == null) return 0;
            MCMediationAdapter adapter = adItem.getAdapter();
            return (adapter != null && adapter.isAdReady()) ? 1 : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Reports fill level against the effective cap, with the configured maximum and loader count
     * as extra JSON; the result code comes from the caller.
     */
    public final void sendPoolCapacity(int loadResult, int validCount, int max,
                                  boolean isFull, boolean canRetry) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("config_max", maxCache);
            extra.put("shelf_count", handlers.size());
            EventReporter.reportShelf(adFormat,
                    requestId != null ? requestId : "",
                    loadResult, validCount, max,
                    isFull, canRetry, extra.toString());
        } catch (Throwable t) {
            Logger.log(TAG, "sendPoolCapacityAgent error: " + t.getMessage());
        }
    }

    /**
     * Callers guard it with cycleFinishedSent, so it runs at most once per request id.
     */
    public final void sendCycleFinished(int resultCode) {
        try {
            EventReporter.reportCycle(adFormat,
                    requestId != null ? requestId : "",
                    resultCode);
        } catch (Throwable t) {
            Logger.log(TAG, "sendCycleFinishedAgent error: " + t.getMessage());
        }
    }

    public final void sendFailedPlacement(String placementId, int requestRetryCount,
                                     int attemptIndex, boolean isRepeatFailure) {
        try {
            EventReporter.reportFailedPlacement(adFormat,
                    requestId != null ? requestId : "",
                    placementId, requestRetryCount, attemptIndex, isRepeatFailure);
        } catch (Throwable t) {
            Logger.log(TAG, "sendFailedPlacementAgent error: " + t.getMessage());
        }
    }

    /**
     * Returns the AB id and AB item id of the first loader's placement, falling back to the first
     * configured placement id when the pool is empty; -1 stays in each slot that cannot be
     * resolved.
     */
    public int[] getFirstPlacementAbIds() {
        int[] result = {-1, -1};
        try {
            String firstPlId = null;
            synchronized (handlers) {
                if (!handlers.isEmpty()) {
                    firstPlId = handlers.get(0).getPlacementId();
                }
            }
            if (firstPlId == null) {
                firstPlId = getFirstPlacementIdFromStrategy();
            }

            AbConfig abConfig = SdkCore.getInstance().getAbConfig();
            if (abConfig != null && firstPlId != null) {
                AbItem abItem = abConfig.getAbItem(firstPlId);
                if (abItem != null) {
                    result[0] = abItem.getAbId();
                    result[1] = abItem.getAbItemId();
                }
            }
        } catch (Throwable t) {
            Logger.log(TAG, "getFirstPlacementAbIds error: " + t.getMessage());
        }
        return result;
    }

    /**
     * Reads the placement list of this format's smart cache config, returning null when the
     * config, format, entry or list is missing, the list is empty, the entry is disabled, or
     * anything throws.
     */
    public final String getFirstPlacementIdFromStrategy() {
        try {
            AbConfig abConfig = SdkCore.getInstance().getAbConfig();
            if (abConfig == null || adFormat == null) {
                return null;
            }
            Map<String, SmartCacheConfig> configs = abConfig.getSmartCacheConfigs();
            if (configs == null) {
                return null;
            }
            SmartCacheConfig config = configs.get(FormatKeys.AdFormatMapper.toKey(adFormat));
            if (config == null || !config.isEnabled()) {
                return null;
            }
            if (config.getPlIds() == null || config.getPlIds().isEmpty()) {
                return null;
            }
            return config.getPlIds().get(0);
        } catch (Throwable t) {
            Logger.log(TAG, "getFirstPlacementIdFromStrategy error: " + t.getMessage());
            return null;
        }
    }

    /**
     * Wraps one placement's AB JSON in an array; an error leaves the array empty.
     */
    public final JSONArray buildSingleAbArray(String placementId) {
        JSONArray arr = new JSONArray();
        try {
            AbConfig abConfig = SdkCore.getInstance().getAbConfig();
            arr.put(buildPlacementAbJson(abConfig, placementId));
        } catch (Throwable t) {
            Logger.log(TAG, "buildSingleAbArray error: " + t.getMessage());
        }
        return arr;
    }

    /**
     * One AB entry per loader in list order; an error partway keeps the entries already added.
     */
    public JSONArray buildPlacementAbArray() {
        JSONArray arr = new JSONArray();
        try {
            AbConfig abConfig = SdkCore.getInstance().getAbConfig();
            synchronized (handlers) {
                for (AdLoader h : handlers) {
                    arr.put(buildPlacementAbJson(abConfig, h.getPlacementId()));
                }
            }
        } catch (Throwable t) {
            Logger.log(TAG, "buildPlacementAbArray error: " + t.getMessage());
        }
        return arr;
    }

    /**
     * Always includes pl_id and adds ab_id, ab_item_id and seg_id only when the value is 0 or
     * above, so -1 leaves that field out.
     */
    public final JSONObject buildPlacementAbJson(AbConfig abConfig, String placementId) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("pl_id", placementId);
        if (abConfig != null) {
            AbItem abItem = abConfig.getAbItem(placementId);
            if (abItem != null) {
                if (abItem.getAbId() > -1) {
                    obj.put("ab_id", abItem.getAbId());
                }
                if (abItem.getAbItemId() > -1) {
                    obj.put("ab_item_id", abItem.getAbItemId());
                }
                if (abItem.getSegId() > -1) {
                    obj.put("seg_id", abItem.getSegId());
                }
            }
        }
        return obj;
    }

    /**
     * Lists each loader whose placement failed this cycle, with the loader's own request id.
     */
    public final void sendLoadFailed() {
        try {
            JSONArray failedArr = new JSONArray();
            synchronized (handlers) {
                for (AdLoader h : handlers) {
                    String plId = h.getPlacementId();
                    if (!failedPlacements.contains(plId)) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("pl_id", plId);
                    item.put("req_id", h.getRequestId());
                    failedArr.put(item);
                }
            }

            EventReporter.reportFormatEvent(adFormat,
                    requestId, failedArr.toString(),
                    buildPlacementAbArray().toString());
        } catch (Throwable t) {
            Logger.log(TAG, "sendLoadFailedAgent error: " + t.getMessage());
        }
    }

    /**
     * Splits loaders into failed this cycle and ready; a loader that neither failed nor holds a
     * ready ad appears in neither list.
     */
    public final void sendLoadFinished() {
        try {
            JSONArray successArr = new JSONArray();
            JSONArray failedArr = new JSONArray();
            synchronized (handlers) {
                for (AdLoader h : handlers) {
                    String plId = h.getPlacementId();
                    JSONObject item = new JSONObject();
                    item.put("pl_id", plId);
                    item.put("req_id", h.getRequestId());
                    if (failedPlacements.contains(plId)) {
                        failedArr.put(item);
                        continue;
                    }
                    AdCache cache = h.getCache();
                    if (cache != null) {
                        AdItem adItem = cache.getFirstAd();
                        if (adItem != null) {
                            MCMediationAdapter adapter = adItem.getAdapter();
                            if (adapter != null && adapter.isAdReady()) {
                                successArr.put(item);
                            }
                        }
                    }
                }
            }

            EventReporter.reportFormatEventExtra(adFormat,
                    requestId,
                    successArr.toString(), failedArr.toString(),
                    buildPlacementAbArray().toString());
        } catch (Throwable t) {
            Logger.log(TAG, "sendLoadFinishedAgent error: " + t.getMessage());
        }
    }

    /**
     * Builds one price entry per loader, taking unit and mediation ids from a ready adapter and
     * preferring its non-empty request id over the loader's, with price and is_ready 0 when
     * nothing is ready.
     */
    public final void sendIsReady(boolean isReady, boolean isReadyTrigger) {
        try {
            List<JSONObject> priceList = new ArrayList<>();
            synchronized (handlers) {
                for (AdLoader h : handlers) {
                    JSONObject item = new JSONObject();
                    item.put("pl_id", h.getPlacementId());
                    item.put("req_id", h.getRequestId());
                    AdCache cache = h.getCache();
                    if (cache != null) {
                        AdItem adItem = cache.getFirstAd();
                        if (adItem != null) {
                            MCMediationAdapter adapter = adItem.getAdapter();
                            if (adapter != null && adapter.isAdReady()) {
                                AdRequestInfo info = adapter.getTrackingInfo();
                                if (info != null) {
                                    item.put("unit_id", info.getUnitId());
                                    item.put("mediation_id", info.getMediationId());
                                    String reqId = info.getReqId();
                                    if (reqId != null && !reqId.isEmpty()) {
                                        item.put("req_id", reqId);
                                    }
                                }
                                item.put("price", computeEcpm(adItem));
                                item.put("is_ready", 1);
                            } else {
                                item.put("price", 0);
                                item.put("is_ready", 0);
                            }
                        } else {
                            item.put("price", 0);
                            item.put("is_ready", 0);
                        }
                    } else {
                        item.put("price", 0);
                        item.put("is_ready", 0);
                    }
                    priceList.add(item);
                }
            }

            // Sorts ascending by price, so not-ready loaders at 0 come first; Collections.sort is
            // stable, keeping list order among equal prices.
            Collections.sort(priceList, (a, b) -> Double.compare(
                    a.optDouble("price", 0), b.optDouble("price", 0)));

            JSONArray priceArr = new JSONArray();
            for (JSONObject item : priceList) {
                priceArr.put(item);
            }

            EventReporter.reportFormatFlags(adFormat,
                    requestId,
                    isReady, priceArr.toString(), isReadyTrigger,
                    buildPlacementAbArray().toString());
        } catch (Throwable t) {
            Logger.log(TAG, "sendIsReadyAgent error: " + t.getMessage());
        }
    }

    /**
     * Sends one detail event per candidate after a show choice, each with the same winner tracking
     * id, winner unit id and candidate list, and the time elapsed since selection began.
     */
    public final void sendShowCompare(WinnerSelection selection, long compareStartTime) {
        try {
            if (selection.winner == null || selection.candidates.isEmpty()) {
                return;
            }

            AdRequestInfo winnerInfo = null;
            AdCache winnerCache = selection.winner.getCache();
            if (winnerCache != null) {
                AdItem firstAd = winnerCache.getFirstAd();
                if (firstAd != null && firstAd.getAdapter() != null) {
                    winnerInfo = firstAd.getAdapter().getTrackingInfo();
                }
            }
            // The tracking id uses the winner adapter's mediation placement id when tracking info
            // exists, else the loader's placement id, plus the current time.
            String umCpmPlId = winnerInfo != null ? winnerInfo.getMediationPlId()
                    : selection.winner.getPlacementId();
            String winnerTrackingId = AdInfoUtils.buildTrackingId(
                    selection.winner.getTrackingId(),
                    umCpmPlId, System.currentTimeMillis());

            String winnerUnitId = winnerInfo != null && winnerInfo.getUnitId() > 0
                    ? String.valueOf(winnerInfo.getUnitId()) : "";

            // The candidate list is written by hand as a JSON array of unit_id strings and
            // imp_weight numbers, with an empty unit_id and weight 1.0 when the adapter or its
            // info is missing.
            StringBuilder imList = new StringBuilder();
            imList.append("[");
            for (int idx = 0; idx < selection.candidates.size(); idx++) {
                Candidate c = selection.candidates.get(idx);
                String unitId = "";
                double impWeight = 1.0;
                AdCache cache = c.handler.getCache();
                if (cache != null && cache.getFirstAd() != null) {
                    MCMediationAdapter adapter = cache.getFirstAd().getAdapter();
                    if (adapter != null) {
                        AdRequestInfo info = adapter.getTrackingInfo();
                        if (info != null) {
                            unitId = String.valueOf(info.getUnitId());
                        }
                        MCLoadInfo loadInfo = adapter.getLoadInfo();
                        if (loadInfo != null) {
                            impWeight = loadInfo.getWeight();
                        }
                    }
                }
                if (idx > 0) {
                    imList.append(",");
                }
                imList.append("{\"unit_id\":\"").append(unitId).append("\"")
                        .append(",\"imp_weight\":").append(impWeight).append("}");
            }
            imList.append("]");

            // Candidates are compared to the winner loader by reference to set the winner flag.
            for (Candidate c : selection.candidates) {
                boolean isWinner = c.handler == selection.winner;

                EventReporter.reportFormatDetail(adFormat,
                        winnerTrackingId,
                        c.trackingId,
                        isWinner, c.handler.getPlacementId(),
                        c.requestId,
                        c.ecpm,
                        buildSingleAbArray(c.handler.getPlacementId()).toString(),
                        winnerUnitId, imList.toString(),
                        System.currentTimeMillis() - compareStartTime);
            }
        } catch (Throwable t) {
            Logger.log(TAG, "sendShowCompareAgent error: " + t.getMessage());
        }
    }

    /**
     * Readable names for the load trigger codes, used in the dispatch trace; unknown codes keep
     * their number.
     */
    public static String triggerName(int triggerType) {
        switch (triggerType) {
            case 9:
                return "manual_load";
            case 10:
                return "retry_after_fail";
            case 11:
                return "isReady_replenish";
            case 12:
                return "show_close_replenish";
            default:
                return "unknown(" + triggerType + ")";
        }
    }

    /**
     * Comma-joined ids; an empty list gives an empty string.
     */
    public static String joinIds(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids.get(i));
        }
        return sb.toString();
    }

    /**
     * Same as joinIds with an arrow separator.
     */
    public static String joinIdsWithArrow(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sb.append("->");
            }
            sb.append(ids.get(i));
        }
        return sb.toString();
    }

    /**
     * Weighted eCPM: the ad info's eCPM times the adapter's load-info weight, or times 1.0 when
     * adapter or load info is missing; a null ad scores 0. Example: eCPM 2.0 with weight 0.5 gives
     * 1.0.
     */
    public static double computeEcpm(AdItem ad) {
        if (ad == null) {
            return 0.0;
        }
        double weight = 1.0;
        MCMediationAdapter adapter = ad.getAdapter();
        if (adapter != null) {
            MCLoadInfo loadInfo = adapter.getLoadInfo();
            if (loadInfo != null) {
                weight = loadInfo.getWeight();
            }
        }
        return AdInfoUtils.getEcpm((IAdInfo) ad.getAdInfo()) * weight;
    }

    public final double winnerEcpm(WinnerSelection selection) {
        for (Candidate c : selection.candidates) {
            if (c.handler == selection.winner) {
                return c.score;
            }
        }
        return 0.0;
    }

    /**
     * Posts the failure through the event dispatcher; a null listener gets nothing.
     */
    public final void postShowFailed(MCAdListener rewardedAdListener) {
        if (rewardedAdListener != null) {
            EventManager.getInstance().dispatcher.post("show_failed",
                    () -> notifyShowFailed(rewardedAdListener));
        }
    }

    /**
     * Passes a fixed error code and message for an empty pool and an ad info carrying only the
     * format.
     */
    public final void notifyShowFailed(MCAdListener rewardedAdListener) {
        AdError error = new AdError(-5205,
                "Smart cache pool has no valid ad");
        rewardedAdListener.onAdDisplayFailed(
                new AdInfo(adFormat, null), error);
    }

}
