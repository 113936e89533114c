/*
 * Keeps, for one ad format, a set of placement controllers loaded so that the number of unshown
 * ready ads stays within min/max bounds capped by the handler count. scheduleNextLoad dispatches
 * loads in registration order, and each controller's success or failure callback either schedules
 * more loads or ends the cycle. The shared sets for loading, shown and failed placement IDs, plus
 * the poolLoading flag, coordinate these paths. A cycle runs from its first dispatch until
 * endLoadCycle finds nothing in flight. When every handler fails with no cache, timed retries are
 * armed. A show picks the highest-eCPM ready ad under a lock and marks its placement shown so it
 * can load again.
 */
package com.velvatra.core.cache;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.PlacementAdController;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单个广告形式的智能缓存池
 *   - 维护多个广告位 handler 的缓存，有效缓存数量控制在 min/max 之间
 *   - 加载全部失败且无缓存时延迟重试
 *   - 展示时选择 eCPM 最高的缓存
 */
public class SmartCachePool {

    /**
     * Log tag passed to every Logger call in this class.
     */
    public static final String TAG = "SmartCachePool";

    // ===================== 状态 =====================

    public final MCAdFormat adFormat;
    /**
     * Raw configured lower bound; scheduling reads it through getEffectiveMin, which caps it at
     * the handler count.
     */
    public int minSize;
    /**
     * Raw configured upper bound; scheduling reads it through getEffectiveMax, which caps it at
     * the handler count.
     */
    public int maxSize;
    /** 所有广告位 handler（按注册顺序） */
    public final List<PlacementAdController> handlers =
            Collections.synchronizedList(new ArrayList<PlacementAdController>());
    /** 正在加载中的 placementId */
    public final Set<String> loadingPlacements =
            Collections.synchronizedSet(new HashSet<String>());
    /** 已展示过的 placementId，不计入可用于加载判断的有效缓存，可重新加载 */
    public final Set<String> shownPlacements =
            Collections.synchronizedSet(new HashSet<String>());
    /** 本轮加载失败的 placementId，本轮不再调度 */
    public final Set<String> failedPlacements =
            Collections.synchronizedSet(new HashSet<String>());
    /** 广告事件监听 */
    public volatile MCSmartCacheListener listener;
    /** 展示锁 */
    public final Object lock = new Object();

    // ===================== 重试机制 =====================

    /** 重试间隔（秒）：15 → 30 → 45 → 60 → 120，按次数循环取值 */
    public static final int[] RETRY_DELAYS = {15, 30, 45, 60, 120};
    /** 每轮重试次数：最多 5 次 */
    public static final int ATTEMPTS_PER_ROUND = 5;
    /** 总共重试 2 轮 */
    public static final int RETRY_ROUNDS = 2;
    /** 最大重试次数 = ATTEMPTS_PER_ROUND * RETRY_ROUNDS = 10 次 */
    public static final int MAX_ATTEMPTS = ATTEMPTS_PER_ROUND * RETRY_ROUNDS;
    /** 当前重试计数 */
    public int retryCount = 0;
    /** 当前重试定时任务 */
    public java.util.concurrent.ScheduledFuture<?> retryTask;

    /** 补充缺口的去重标志：防止多次触发补充 */
    public final java.util.concurrent.atomic.AtomicBoolean replenishing =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** 池级 loading 标记：发起加载到本轮结束期间为 true */
    public final java.util.concurrent.atomic.AtomicBoolean poolLoading =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** 池级 loading 开始时间，用于超时检测 */
    public volatile long loadStartTime = 0;
    /** 池级 loading 的加载类型 */
    public volatile int loadType = 9;
    /** 是否已销毁，防止 loadAd 后回调和重试定时器拉起新的加载 */
    public volatile boolean destroyed = false;

    // ===================== 加载周期追踪 =====================

    /** 本轮加载周期内是否已回调 onAdLoaded/onAdLoadFailed */
    public boolean loadedCallbackFired = false;
    /** 本轮结束时是否需要回调 onAdLoadFinished */
    public boolean loadFinishedPending = false;

    /** 智能缓存请求 ID，标识当前加载周期 */
    public String smartRequestId;
    /** 标记当前加载周期是否已成功加载过广告，用于区分"首次"与"补充" */
    public volatile boolean hasLoaded = false;

    /** 标记当前加载周期是否已上报过 isReady agent（未加载成功且无缓存时只上报一次） */
    public final java.util.concurrent.atomic.AtomicBoolean readySignalSent =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /** 池级 loading 超时时间：5 分钟 */
    public static final long LOADING_TIMEOUT_MS = 5 * 60 * 1000L;

    // ===================== 构造 =====================

    public SmartCachePool(MCAdFormat adFormat, SmartCacheConfig config) {
        // The constructor copies min/max without checking isEnabled, unlike applyConfig, and
        // config must be non-null because it is dereferenced.
        this.adFormat = adFormat;
        this.minSize = config.getMin();
        this.maxSize = config.getMax();
    }

    /** 有效上限 = min(maxSize, handlers.size())，handlers.size()=0 时返回 1 让广告能加载 */
    public final int getEffectiveMax() {
        // Example: maxSize 5 with 3 handlers gives 3; with no handlers it gives min(5, 1) = 1.
        int available = handlers.size() > 0 ? handlers.size() : 1;
        return Math.min(maxSize, available);
    }

    /** 有效下限 = min(minSize, handlers.size())，handlers.size()=0 时返回 1 让广告能加载 */
    public final int getEffectiveMin() {
        // Example: minSize 2 with no handlers gives 1. A minSize of 0 gives 0, which makes
        // slotsToFill in scheduleNextLoad at most 0, so no load is dispatched.
        int available = handlers.size() > 0 ? handlers.size() : 1;
        return Math.min(minSize, available);
    }

    // ===================== 1. 配置与广告位管理 =====================

    /**
     * 1.1 更新 min/max 配置（仅在配置启用时），handlers 列表通过 registerHandler/removeStaleHandlers 维护
     */
    public void applyConfig(SmartCacheConfig config) {
        // A null or disabled config leaves the previous bounds in place, and the handler list is
        // not touched here.
        if (config != null && config.isEnabled()) {
            this.minSize = config.getMin();
            this.maxSize = config.getMax();
        }
    }

    /** 将广告位 handler 注册到池，按注册顺序加入列表，已注册则跳过 */
    public void registerHandler(PlacementAdController handler, SmartCacheConfig config) {
        // Uniqueness is by placementId equality, so a second controller for the same placement is
        // silently ignored.
        String placementId = handler.getPlacementId();
        // The lock is the synchronized list itself, its own mutex, so the duplicate check and the
        // add are atomic against other registrations and iterations.
        synchronized (handlers) {
            for (PlacementAdController existing : handlers) {
                if (existing.getPlacementId().equals(placementId)) {
                    return;
                }
            }
            handlers.add(handler);
        }
        Logger.logInfo(TAG, "registerHandler: " + placementId
                + ", format=" + adFormat
                + ", total=" + handlers.size()
                + ", effectiveMin=" + getEffectiveMin()
                + ", effectiveMax=" + getEffectiveMax());
    }

    /** 1.2 注销广告位 — 从池子中移除并清理状态 */
    public void unregisterHandler(String placementId) {
        // Only the first match is removed, which is enough because registerHandler keeps IDs
        // unique.
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i).getPlacementId().equals(placementId)) {
                    handlers.remove(i);
                    break;
                }
            }
        }
        // State is cleared even when no handler matched, so a later re-registration of this ID
        // does not start out as loading, shown or failed.
        loadingPlacements.remove(placementId);
        shownPlacements.remove(placementId);
        failedPlacements.remove(placementId);
        Logger.logInfo(TAG, "unregisterHandler: " + placementId
                + ", remaining=" + handlers.size());
    }

    /**
     * 移除不再存在于活跃配置中的过期 handler
     * 传入当前活跃配置中的 placementId 列表
     * 不在列表中的 handler：从池中移除、销毁、清理状态
     */
    public void removeStaleHandlers(java.util.List<String> activePlacementIds) {
        // A null list throws here before any handler is touched.
        java.util.Set<String> activeSet = new java.util.HashSet<>(activePlacementIds);
        java.util.List<PlacementAdController> removed = new java.util.ArrayList<>();
        synchronized (handlers) {
            // The loop runs backwards so that remove(i) does not shift the indexes still to be
            // visited.
            for (int i = handlers.size() - 1; i >= 0; i--) {
                PlacementAdController handler = handlers.get(i);
                if (!activeSet.contains(handler.getPlacementId())) {
                    removed.add(handler);
                    handlers.remove(i);
                }
            }
        }
        // Teardown runs outside the list lock. Each destroy failure is caught and logged, so one
        // broken handler does not stop the rest from being cleaned up.
        for (PlacementAdController handler : removed) {
            String pid = handler.getPlacementId();
            loadingPlacements.remove(pid);
            shownPlacements.remove(pid);
            failedPlacements.remove(pid);
            try {
                handler.destroy();
            } catch (Throwable t) {
                Logger.logInfo(TAG, "error destroying stale handler: " + pid + ", " + t.getMessage());
            }
            Logger.logInfo(TAG, "removeStaleHandler: " + pid + " (no longer in config)");
        }
        if (!removed.isEmpty()) {
            Logger.logInfo(TAG, "removeStaleHandlers: removed " + removed.size()
                    + ", remaining=" + handlers.size());
        }
    }

    /** 获取池中 handler 总数 */
    public int getHandlerCount() {
        return handlers.size();
    }

    /** 当前正在加载数量 */
    public int getLoadingCount() {
        return loadingPlacements.size();
    }

    /**
     * 池级 loading 状态，在 scheduleNextLoad 发起加载时置 true，
     * 本轮结束、超时重置或销毁时置 false。
     */
    public boolean isPoolLoading() {
        return poolLoading.get();
    }

    /** 检查 loading 是否超时，超时则强制重置标志。返回 true 表示已超时。 */
    public boolean checkLoadingTimeout() {
        // With no cycle running there is nothing to time out.
        if (!poolLoading.get()) return false;
        // elapsedRealtime is monotonic, so wall-clock changes cannot make a cycle look expired or
        // fresh.
        long elapsed = android.os.SystemClock.elapsedRealtime() - loadStartTime;
        // Example: a cycle started 300001 ms ago exceeds LOADING_TIMEOUT_MS (300000) and is reset;
        // one started exactly 300000 ms ago is not.
        if (elapsed > LOADING_TIMEOUT_MS) {
            Logger.logInfo(TAG, "!!! LOADING TIMEOUT: isPoolLoading stuck for " + elapsed
                    + "ms, force reset. format=" + adFormat
                    + ", loadingPlacements=" + loadingPlacements.size()
                    + ", failedInCycle=" + failedPlacements.size()
                    + ", retryCount=" + retryCount);
            // 清理所有状态，让新加载可以正常启动
            loadingPlacements.clear();
            // Failed placements are cleared so the next dispatch can try every handler, while
            // shownPlacements is kept so shown ads still do not count as valid.
            failedPlacements.clear();
            poolLoading.set(false);
            replenishing.set(false);
            // The retry count is zeroed and any pending timer cancelled, so the next all-failed
            // cycle starts the retry schedule from 15 seconds again.
            retryCount = 0;
            cancelRetryTask();
            return true;
        }
        return false;
    }

    /** 检查指定 placementId 是否已注册到该池 */
    public boolean hasHandler(String placementId) {
        synchronized (handlers) {
            for (PlacementAdController h : handlers) {
                if (h.getPlacementId().equals(placementId)) return true;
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

    /** 更新 smartRequestId，标识当前加载周期 */
    public void renewSmartRequestId() {
        // Each call starts a new cycle identity and clears hasLoaded and readySignalSent, which
        // makes isReady reporting start over for the new ID.
        this.smartRequestId = AdPriceCalculator.generateSmartRequestId(SdkManager.getInstance().getRequestIdSeed());
        this.hasLoaded = false;
        this.readySignalSent.set(false);
        Logger.logInfo(TAG, "renewSmartRequestId: " + this.smartRequestId + " for format=" + adFormat);
    }

    /** 获取当前 smartRequestId */
    public String getSmartRequestId() {
        return smartRequestId;
    }

    /** 设置 loadFinishedPending 标记 */
    public void setLoadFinishedPending(boolean pending) {
        this.loadFinishedPending = pending;
    }

    /** 手动结束加载周期，内部会检查 loadingPlacements 是否为空 */
    public void onLoadCycleEnd() {
        endLoadCycle();
    }

    /** 准备加载周期（重置所有标志） */
    public void prepareLoad() {
        // Clearing loadedCallbackFired lets the next success or all-failed outcome fire one
        // listener load callback. Setting loadFinishedPending makes the next endLoadCycle with
        // nothing in flight fire onAdLoadFinished once.
        loadedCallbackFired = false;
        loadFinishedPending = true;
        failedPlacements.clear();
        retryCount = 0;
        // A pending retry timer is dropped because the explicit load takes its place.
        cancelRetryTask();
    }

    /** 重置失败池和重试计数 */
    public void resetFailures() {
        // Does the same as prepareLoad but leaves the listener callback flags untouched.
        failedPlacements.clear();
        retryCount = 0;
        cancelRetryTask();
    }

    // ===================== 2. 加载流程 =====================

    /**
     * 2.1 handler 发起加载请求
     */
    public void onLoadRequested(PlacementAdController handler, int loadType) {
        // 首次加载时生成加载周期 ID，并重置本轮标志
        if (smartRequestId == null) {
            // Only the very first request creates an ID; later explicit loads reuse it, while
            // retries and replenishes renew it.
            renewSmartRequestId();
        }
        // Runs on every request, even when the pool is full below, so a full pool keeps
        // loadFinishedPending true until some later endLoadCycle.
        prepareLoad();

        String placementId = handler.getPlacementId();
        Logger.logInfo(TAG, "onLoadRequested: " + placementId + ", loadType=" + loadType);

        // loadType 为 0 时：如果缓存池已有有效缓存，直接回调 loaded
        int totalValidCount = countReadyHandlers();
        // countReadyHandlers ignores the shown set, so a previously shown ad that still reports
        // ready can satisfy a loadType 0 request.
        if (loadType == 0 && totalValidCount > 0) {
            MCAdInfo winnerInfo = getWinnerAdInfo();
            if (winnerInfo != null) {
                Logger.logInfo(TAG, "cache pool has valid ad, directly callback loaded to " + placementId);
                loadedCallbackFired = true;
                // 直接回调该 handler 的 broadcaster
                handler.notifyAdLoaded(null, winnerInfo, null);
                MCSmartCacheListener l = this.listener;
                if (l != null) {
                    l.onAdLoaded(adFormat, placementId, winnerInfo);
                }
                // 标记本轮结束时需回调 onAdLoadFinished
                setLoadFinishedPending(true);
                // If other placements are still loading, endLoadCycle returns early and
                // onAdLoadFinished fires when the last one reports.
                endLoadCycle();
                return;
            }
        }

        // 缓存池已满时不启动新加载，等待已加载缓存被消费后再加载
        int effectiveMax = getEffectiveMax();
        int currentValidForLoad = countValidForLoad();
        // Only unshown ready ads count here. Example: max 2 with two unshown ready ads skips
        // loading with no listener callback.
        if (currentValidForLoad >= effectiveMax) {
            Logger.logInfo(TAG, "cache pool full for load (" + currentValidForLoad + ">=" + effectiveMax + "), skip loading");
            return;
        }

        // Explicit requests are always dispatched as 9 (manual_load), whatever loadType the caller
        // passed.
        scheduleNextLoad(9);
    }

    /**
     * 2.2 广告位加载成功
     */
    public void onPlacementLoadSuccess(PlacementAdController handler, MCAdInfo adInfo) {
        String placementId = handler.getPlacementId();
        // The placement leaves all three sets, so its fresh ad counts as valid, and a previous
        // show or failure no longer excludes it.
        loadingPlacements.remove(placementId);
        shownPlacements.remove(placementId);
        failedPlacements.remove(placementId);

        // Counted after the removals, so the new ad is included if its adapter already reports
        // ready.
        int currentValidForLoad = countValidForLoad();
        int totalValidCount = countReadyHandlers();
        Logger.logInfo(TAG, "onPlacementLoadSuccess: " + placementId
                + " | pool state: validForLoad=" + currentValidForLoad
                + ", totalValid=" + totalValidCount
                + ", loading=" + loadingPlacements.size()
                + ", failed=" + failedPlacements.size()
                + ", effectiveMax=" + getEffectiveMax()
                + ", loadedCallbackFired=" + loadedCallbackFired);

        // A success ends any retry sequence and releases the replenishing guard, so an
        // isReady=false trigger can proceed later.
        retryCount = 0;
        cancelRetryTask();
        replenishing.set(false);
        hasLoaded = true;

        Logger.logInfo(TAG, ">>> fire onAdLoaded for " + placementId + ", callbackFired=" + loadedCallbackFired);
        // Only the first success of a cycle reaches onAdLoaded; later successes in the same cycle
        // are silent to the listener.
        if (!loadedCallbackFired) {
            loadedCallbackFired = true;
            MCSmartCacheListener l = this.listener;
            if (l != null) {
                l.onAdLoaded(adFormat, placementId, adInfo);
            }
        }
        SmartCacheManager.getInstance().resetLoadingFlag(adFormat);

        if (currentValidForLoad < getEffectiveMax()) {
            Logger.logInfo(TAG, "pool not full, continue scheduling: validForLoad=" + currentValidForLoad + " < max=" + getEffectiveMax());
            // loadType here is the field recorded by the dispatch that started this cycle, so
            // follow-up loads keep the cycle's original trigger.
            scheduleNextLoad(loadType);
        } else {
            Logger.logInfo(TAG, "pool full after load success, validForLoad=" + currentValidForLoad + " >= max=" + getEffectiveMax());
        }

        endLoadCycle();
    }

    /**
     * 2.3 广告位加载失败
     */
    public void onPlacementLoadFailed(PlacementAdController handler) {
        String placementId = handler.getPlacementId();
        // The failed mark keeps this placement out of scheduling and hasAvailableHandler until
        // failedPlacements is cleared by a retry, replenish, timeout or new request.
        loadingPlacements.remove(placementId);
        failedPlacements.add(placementId);

        int currentValidForLoad = countValidForLoad();
        // Computed before the scheduling below, so it reflects the pool as it was when this
        // failure arrived.
        boolean hasAvailable = hasAvailableHandler();
        Logger.logInfo(TAG, "onPlacementLoadFailed: " + placementId
                + " | pool state: validForLoad=" + currentValidForLoad
                + ", loading=" + loadingPlacements.size()
                + ", failed=" + failedPlacements.size()
                + ", hasAvailable=" + hasAvailable
                + ", effectiveMax=" + getEffectiveMax()
                + ", loadedCallbackFired=" + loadedCallbackFired);

        // Another untried handler is dispatched only while there is room below the effective max.
        if (currentValidForLoad < getEffectiveMax() && hasAvailable) {
            Logger.logInfo(TAG, "still has available handlers, continue scheduling");
            scheduleNextLoad(loadType);
        }

        // 所有 handler 都失败/缓存就绪 → 本轮结束
        if (loadingPlacements.isEmpty() && !hasAvailable) {
            Logger.logInfo(TAG, ">>> all handlers done, no more available, validForLoad=" + currentValidForLoad);
            replenishing.set(false);
            SmartCacheManager.getInstance().resetLoadingFlag(adFormat);
            // Retry is armed only when no unshown ready ad remains. Example: three handlers all
            // failed with nothing cached schedules attempt 1 after 15 seconds.
            if (currentValidForLoad == 0) {
                Logger.logInfo(TAG, ">>> no cache at all, entering retry mechanism");
                scheduleRetry();
            }
            // The failure callback is skipped when a success or an earlier failure already fired
            // this cycle.
            if (!loadedCallbackFired) {
                loadedCallbackFired = true;
                Logger.logInfo(TAG, ">>> fire onAdLoadFailed callback");
                MCSmartCacheListener l = this.listener;
                if (l != null) {
                    l.onAdLoadFailed(adFormat, null);
                }
            }
        }

        // 本轮结束检测
        endLoadCycle();
    }

    /**
     * 本轮 loading 结束后的统一检查（加载成功/失败后调用）
     * 仅当 loadingPlacements 为空时才执行真正的结束逻辑
     */
    public final void endLoadCycle() {
        // Each success or failure calls this, but only the call that finds no load in flight does
        // the end-of-cycle work.
        if (!loadingPlacements.isEmpty()) return;

        int totalValidCount = countReadyHandlers();
        // The failure report needs at least one failed placement and no ready ad at all, with
        // shown ads counted as ready.
        if (!failedPlacements.isEmpty() && totalValidCount == 0) {
            sendLoadFailedAgent();
        }
        // The finished report is sent on every call that gets here, even when no onAdLoadFinished
        // is pending.
        sendLoadFinishedAgent();
        // The pending flag is consumed, so onAdLoadFinished fires at most once per prepareLoad.
        if (loadFinishedPending) {
            loadFinishedPending = false;
            Logger.logInfo(TAG, ">>> fire onAdLoadFinished: format=" + adFormat
                    + ", totalValid=" + totalValidCount
                    + ", failed=" + failedPlacements.size()
                    + ", loadedCallbackFired=" + loadedCallbackFired);
            MCSmartCacheListener l = this.listener;
            if (l != null) {
                l.onAdLoadFinished(adFormat);
            }
        }
        // Clearing the cycle flag is what lets retry timers, replenishes and isReady triggers
        // start a new cycle.
        poolLoading.set(false);
        Logger.logInfo(TAG, "load cycle ended, isPoolLoading=false, format=" + adFormat);
    }

    // ===================== 失败重试机制 =====================

    /** 计划下一次重试，延迟依次为 15 → 30 → 45 → 60 → 120 秒 */
    public final void scheduleRetry() {
        // A destroyed pool never arms a timer.
        if (destroyed) return;
        // After 10 armed attempts nothing more is scheduled until an explicit load, a timeout or a
        // success resets retryCount.
        if (retryCount >= MAX_ATTEMPTS) {
            Logger.logInfo(TAG, "onAllLoadsFailed: already did "
                    + RETRY_ROUNDS + " rounds (" + MAX_ATTEMPTS + " attempts), stop"
                    + ". Next load only when user load() or isReady=false"
                    + ", format=" + adFormat);
            return;
        }

        // Worked values: retryCount 0 gives 15 s, round 1 attempt 1; retryCount 5 gives 15 s,
        // round 2 attempt 1; retryCount 9 gives 120 s, round 2 attempt 5, after which the count
        // reaches 10 and the next call stops.
        int delaySec = RETRY_DELAYS[retryCount % RETRY_DELAYS.length];
        int round = (retryCount / ATTEMPTS_PER_ROUND) + 1;
        int attemptInRound = (retryCount % ATTEMPTS_PER_ROUND) + 1;
        // Counted when the timer is armed rather than when it fires, so a retry that is later
        // skipped still uses up one attempt.
        retryCount++;

        Logger.logInfo(TAG, "onAllLoadsFailed: scheduling retry round " + round
                + " attempt " + attemptInRound
                + ", after " + delaySec + "s"
                + " for format=" + adFormat);

        // Any unfinished earlier timer is replaced, so at most one armed retry exists.
        cancelRetryTask();
        // The delay is given in milliseconds, converted from the seconds picked above.
        retryTask = ThreadManager.getInstance().scheduleMediation(() -> {
            // The pool may have been destroyed between arming and firing.
            if (destroyed) return;
            // The timeout check runs first so a stuck cycle cannot block retries forever. A cycle
            // that is really still running causes this attempt to be dropped, not rearmed.
            checkLoadingTimeout();
            if (poolLoading.get()) {
                Logger.logInfo(TAG, "retry timer fired but pool is loading, skip, format=" + adFormat);
                return;
            }
            Logger.logInfo(TAG, "retry timer fired, round " + round
                    + " attempt " + attemptInRound
                    + ", format=" + adFormat);
            SmartCacheManager.getInstance().refreshHandlersIfConfigChanged(adFormat);
            // Failures are cleared so every handler is eligible again, and a new request ID marks
            // the retry as its own cycle before dispatching with type 10.
            failedPlacements.clear();
            renewSmartRequestId();
            sendReplenishLoadAgent();
            scheduleNextLoad(10);
        }, delaySec * 1000L);
    }

    /** 重置重试计数并取消重试任务 */
    public final void resetRetry() {
        retryCount = 0;
        cancelRetryTask();
    }

    /** 取消重试定时任务 */
    public final void cancelRetryTask() {
        // Only unfinished tasks are cancelled; cancel(false) lets a retry body that is already
        // running finish.
        if (retryTask != null && !retryTask.isDone()) {
            retryTask.cancel(false);
            retryTask = null;
        }
    }

    /**
     * 检查是否还有可加载的 handler（未 loading、未 failed、且不是未展示的有效缓存）
     */
    public final boolean hasAvailableHandler() {
        // Uses the same eligibility filter as the selection loop in scheduleNextLoad, so both
        // agree on which handlers can still be loaded; a shown placement with a cached ad is
        // eligible again.
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                String pid = handler.getPlacementId();
                if (loadingPlacements.contains(pid)) continue;
                if (failedPlacements.contains(pid)) continue;
                if (handler.hasCachedAd(0) && !shownPlacements.contains(pid)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    // ===================== 3. 展示机制 =====================

    /** 3.1 从管理器展示 — 加锁后选出 eCPM 最高的缓存，上报对比事件并转发给 showAdForSmartCache */
    public void showFromManager(MCAdListener listener, final Activity activity, final ViewGroup adContainer,
                          final Map<String, Object> extraInfo) {
        // Holding lock makes each show's pick and shown-marking run one after another instead of
        // interleaving.
        synchronized (lock) {
            ShowCandidates candidates = pickWinnerForShow();
            PlacementAdController winner = candidates.winner;
            if (winner == null) {
                Logger.logInfo(TAG, "showFromManager: no valid cache found");
                // The no-ad error is posted through SdkManager rather than called inside the lock,
                // and a null caller listener gets nothing.
                SdkManager.getInstance().post(() -> {
                    if (listener != null) {
                        listener.onAdDisplayFailed(null, new SdkError(-5205, "Smart cache pool has no valid ad"));
                    }
                });
                return;
            }

            String winnerPid = winner.getPlacementId();
            Logger.logInfo(TAG, "showFromManager: winner=" + winnerPid);

            // 上报广告对比 Agent
            sendShowCompareAgent(candidates);

            // Marked shown before the show call, so countValidForLoad stops counting it and
            // scheduling may reload it even while its cache still reports ready.
            shownPlacements.add(winnerPid);
            // Both the caller's listener and the pool-level listener are passed, so the controller
            // can notify each one.
            winner.showAdForSmartCache(activity, adContainer, extraInfo, listener, this.listener, adFormat);
        }
    }

    /**
     * 3.2 检查是否有可展示的缓存广告（遍历所有 handler，找到第一个有效缓存）
     */
    public boolean isReady() {
        boolean hasCache = false;
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                // This check uses hasCachedAd(2) while the scheduling filters use hasCachedAd(0),
                // and it ignores the shown set, so a shown placement still reporting a cached ad
                // counts as ready.
                if (handler.hasCachedAd(2)) {
                    hasCache = true;
                    Logger.logInfo(TAG, "isReady: true, readyHandler=" + handler.getPlacementId()
                            + ", totalHandlers=" + handlers.size());
                    break;
                }
            }
        }
        if (!hasCache) {
            Logger.logInfo(TAG, "isReady: false, totalHandlers=" + handlers.size()
                    + ", loading=" + loadingPlacements.size());
        }
        // 上报 isReady Agent：有缓存或本周期已加载成功时总是上报；
        // 否则（hasLoaded=false 且无缓存）本周期只上报一次
        boolean isFirstCheck = !hasLoaded;
        // Worked example: before any success in the cycle and with no cache, the first isReady
        // call reports, since compareAndSet flips false to true, and later calls stay silent until
        // renewSmartRequestId; once a cache exists or hasLoaded is true, every call reports.
        if (hasCache || !isFirstCheck || readySignalSent.compareAndSet(false, true)) {
            sendIsReadyAgent(hasCache, isFirstCheck);
        }
        return hasCache;
    }

    /**
     * 3.3 补充缓存：有效缓存未达上限时发起加载
     */
    public void replenishCache(int loadType) {
        // Clears a stuck cycle first so an expired poolLoading flag cannot block replenishment.
        checkLoadingTimeout();
        if (poolLoading.get()) {
            Logger.logInfo(TAG, "replenishCache: pool is loading, skip, format=" + adFormat);
            return;
        }
        // Handlers are refreshed before counting so the bounds and the count use the current
        // handler set.
        SmartCacheManager.getInstance().refreshHandlersIfConfigChanged(adFormat);
        int validCountForLoad = countValidForLoad();
        int effectiveMax = getEffectiveMax();
        if (validCountForLoad < effectiveMax) {
            Logger.logInfo(TAG, "replenishCache: validCountForLoad=" + validCountForLoad
                    + " < max=" + effectiveMax);
            // A manual_load (9) keeps the current request ID; every other trigger starts a new
            // cycle ID and reports a replenish event.
            if (loadType != 9) {
                renewSmartRequestId();
                sendReplenishLoadAgent();
            }
            scheduleNextLoad(loadType);
        }
    }

    // ===================== 内部方法 =====================

    /**
     * 核心调度：有效缓存未达上限时，按注册顺序挑选空闲的 handler 发起加载，
     * 每次最多发起 min - loading 个。
     */
    public void scheduleNextLoad(int loadType) {
        // A destroyed pool dispatches nothing, which also stops late callbacks and timers that
        // call in here.
        if (destroyed) return;
        int currentValidForLoad = countValidForLoad();
        int currentLoading = loadingPlacements.size();
        int effectiveMax = getEffectiveMax();
        int effectiveMin = getEffectiveMin();

        // No room: the unshown ready ads already reach the effective max.
        if (currentValidForLoad >= effectiveMax) {
            Logger.logInfo(TAG, "scheduleNextLoad skip: validForLoad(" + currentValidForLoad
                    + ") >= max(" + effectiveMax + "), loadType=" + loadType);
            return;
        }
        // 有效缓存 + 加载中 已达上限时不再发起，防止资源浪费
        if (currentValidForLoad + currentLoading >= effectiveMax) {
            Logger.logInfo(TAG, "scheduleNextLoad skip: validForLoad(" + currentValidForLoad
                    + ")+loading(" + currentLoading + ") >= max(" + effectiveMax + "), loadType=" + loadType);
            return;
        }
        // Each call dispatches at most min minus in-flight loads, and never more than the free
        // room (max - valid - loading), so the pool grows toward max one success at a time and
        // stays within it. Example with min 2, max 3, five handlers and nothing cached: 2 loads
        // start. After the first success, valid is 1 and loading is 1, so 1 more starts. After a
        // show leaves 2 of 3 valid, 1 load starts.
        int slotsToFill = Math.min(effectiveMin - currentLoading,
                effectiveMax - currentValidForLoad - currentLoading);
        // Zero or less when in-flight loads already reach min, for example min 1 with one load
        // running.
        if (slotsToFill <= 0) {
            Logger.logInfo(TAG, "scheduleNextLoad skip: slotsToFill=" + slotsToFill
                    + " (min=" + effectiveMin + ", loading=" + currentLoading
                    + "), loadType=" + loadType);
            return;
        }

        Logger.logInfo(TAG, "scheduleNextLoad: loadType=" + loadType
                + ", slotsToFill=" + slotsToFill
                + " | validForLoad=" + currentValidForLoad
                + ", loading=" + currentLoading
                + ", failed=" + failedPlacements.size()
                + ", min=" + effectiveMin
                + ", max=" + effectiveMax
                + ", total=" + handlers.size());

        // 增量加载：每次补充 slotsToFill 个
        ArrayList<PlacementAdController> toLoad = new ArrayList<>();
        // Handlers are scanned in registration order, so earlier-registered placements get loaded
        // first.
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                if (toLoad.size() >= slotsToFill) break;
                String pid = handler.getPlacementId();
                if (loadingPlacements.contains(pid)) continue;
                if (failedPlacements.contains(pid)) continue;
                // Placements holding an unshown cached ad are skipped; shown ones are picked to
                // reload.
                if (handler.hasCachedAd(0) && !shownPlacements.contains(pid)) {
                    continue;
                }
                toLoad.add(handler);
            }
        }

        // Empty when every remaining handler is loading, failed or holding an unshown cache.
        // poolLoading is not set, so no cycle starts.
        if (toLoad.isEmpty()) {
            Logger.logInfo(TAG, "scheduleNextLoad: no available handler to dispatch, loadType=" + loadType);
            return;
        }

        // getAndSet lets only the dispatch that opens a cycle record its start time and trigger,
        // so the timeout is measured from the cycle start and later dispatches keep its type.
        if (!poolLoading.getAndSet(true)) {
            loadStartTime = android.os.SystemClock.elapsedRealtime();
            this.loadType = loadType;
        }
        // 加载分发日志
        LogUtils.logIfEnabled("velvatra_api",
                "[SmartCache] dispatch load, format=" + adFormat
                        + ", trigger=" + loadTypeName(loadType)
                        + ", count=" + toLoad.size());

        for (PlacementAdController handler : toLoad) {
            String pid = handler.getPlacementId();
            // The placement is marked loading before loadAd, so even a callback that comes back
            // immediately finds it and removes it, and the counts here see it as in flight.
            loadingPlacements.add(pid);
            // Tags the handler with this cycle's ID, which later becomes the candidate tag in
            // show-compare events.
            handler.setSmartCacheId(smartRequestId);
            Logger.logInfo(TAG, ">>> dispatch loadAd: " + pid + ", loadType=" + loadType
                    + ", smartRequestId=" + smartRequestId
                    + ", isReady=" + handler.hasCachedAd(0)
                    + ", shown=" + shownPlacements.contains(pid));
            handler.loadAd(loadType);
        }
    }

    // ===================== 4. isReady 触发补充 =====================

    public void triggerIsReadyReplenish() {
        // A destroyed pool ignores isReady triggers.
        if (destroyed) return;
        // 先检测加载超时
        checkLoadingTimeout();
        // After the timeout check, a cycle that is really still running already covers the pool,
        // so no extra replenish is started.
        if (poolLoading.get()) {
            Logger.logInfo(TAG, "triggerIsReadyReplenish: pool is loading, skip, format=" + adFormat);
            return;
        }
        // Only one isReady replenish proceeds until replenishing is cleared by a load success, a
        // fully failed cycle, a loading timeout or a replenish that dispatched no load.
        if (!replenishing.compareAndSet(false, true)) return;
        Logger.logInfo(TAG, "isReady=false triggered replenish for format=" + adFormat);
        // Handlers are refreshed, failures cleared and a new request ID issued before dispatching
        // with type 11, so every registered placement gets another chance in a fresh cycle.
        SmartCacheManager.getInstance().refreshHandlersIfConfigChanged(adFormat);
        failedPlacements.clear();
        renewSmartRequestId();
        // 上报补充加载事件
        sendReplenishLoadAgent();
        scheduleNextLoad(11);
        if (!poolLoading.get()) {
            replenishing.set(false);
        }
    }

    // ===================== 5. 广告关闭后补充 =====================

    /** 广告关闭时自动补充：增量加载到 max */
    public void onAdClosed() {
        // 先检测加载超时
        checkLoadingTimeout();
        // Skips while a cycle runs; those loads will refill the pool through their own callbacks.
        if (poolLoading.get()) {
            Logger.logInfo(TAG, "onAdClosed: pool is loading, skip replenish, format=" + adFormat);
            return;
        }
        Logger.logInfo(TAG, "onAdClosed: trigger replenish for format=" + adFormat);
        // Failures are cleared so the refill after a closed ad can try every handler;
        // replenishCache repeats the timeout and loading checks.
        failedPlacements.clear();
        // Type 12 is not 9, so replenishCache renews the request ID and reports a replenish event
        // before dispatching.
        replenishCache(12);
    }

    // ===================== 销毁 =====================

    /**
     * 销毁整个池子：销毁所有 handler、清理所有状态
     */
    public void destroy() {
        // destroyed is set first so timers and callbacks that check it stop dispatching while
        // teardown proceeds.
        destroyed = true;
        poolLoading.set(false);
        cancelRetryTask();

        // Each handler is destroyed under the list lock; a failure is logged and the loop moves
        // on.
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                try {
                    handler.destroy();
                } catch (Throwable t) {
                    Logger.logInfo(TAG, "error destroying handler: " + t.getMessage());
                }
            }
            handlers.clear();
        }
        loadingPlacements.clear();
        shownPlacements.clear();
        failedPlacements.clear();
        // With the listener cleared, later paths that copy this field into a local variable find
        // null and skip their callbacks.
        listener = null;
        Logger.logInfo(TAG, "destroyed pool for format=" + adFormat);
    }

    // ===================== 辅助 =====================

    /** 统计有效的缓存数量（有可展示就绪缓存的 handler） */
    public int countReadyHandlers() {
        // Counts every handler whose first cache has a ready adapter, shown or not; it drives the
        // loadType 0 shortcut, the failure report and the replenish report.
        int count = 0;
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                AdCache ac = handler.getLoader();
                if (ac == null) continue;
                CacheInfo cache = ac.getFirstCache();
                if (cache == null) continue;
                MCMediationAdapter adapter = cache.getMediationAdapter();
                if (adapter != null && adapter.isAdReady()) count++;
            }
        }
        return count;
    }

    /**
     * 2.4 统计用于加载判断的有效缓存数量：未展示过且有就绪缓存的 handler
     */
    public final int countValidForLoad() {
        // Differs from countReadyHandlers only by skipping shown placements. Example: three ready
        // handlers with one shown give 3 ready but 2 valid for load.
        int count = 0;
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                String pid = handler.getPlacementId();
                if (shownPlacements.contains(pid)) continue;
                AdCache ac = handler.getLoader();
                if (ac == null) continue;
                CacheInfo cache = ac.getFirstCache();
                if (cache == null) continue;
                MCMediationAdapter adapter = cache.getMediationAdapter();
                if (adapter != null && adapter.isAdReady()) count++;
            }
        }
        return count;
    }

    /** 获取所有就绪缓存中 eCPM 最高的广告信息，无则返回 null */
    public MCAdInfo getWinnerAdInfo() {
        MCAdInfo winnerInfo = null;
        // Starts at -1, so a ready ad priced above -1 can win; with strict greater-than, equal
        // prices keep the earlier-registered handler.
        double winnerPrice = -1;
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                AdCache ac = handler.getLoader();
                if (ac == null) continue;
                CacheInfo cache = ac.getFirstCache();
                if (cache == null) continue;
                MCMediationAdapter adapter = cache.getMediationAdapter();
                if (adapter == null || !adapter.isAdReady()) continue;
                double price = AdPriceCalculator.getPrice((IAdInfo) cache.getAdInfo());
                if (price > winnerPrice) {
                    winnerInfo = cache.getAdInfo();
                    winnerPrice = price;
                }
            }
        }
        return winnerInfo;
    }

    // ===================== 广告事件上报 =====================

    /** 构建 ab 数组（逐广告位 ab/seg） */
    public final org.json.JSONArray buildPlacementAbArray() {
        // Entries follow registration order. On an exception the array built so far is returned,
        // so the result may be partial.
        org.json.JSONArray abArray = new org.json.JSONArray();
        try {
            RemoteConfig config = SdkManager.getInstance().getRemoteConfig();
            synchronized (handlers) {
                for (PlacementAdController handler : handlers) {
                    abArray.put(buildPlacementAb(config, handler.getPlacementId()));
                }
            }
        } catch (Throwable t) {
            Logger.logInfo(TAG, "buildPlacementAbArray error: " + t.getMessage());
        }
        return abArray;
    }

    /** 构建单个 pl_id 的 ab 数组 */
    public final org.json.JSONArray buildSingleAbArray(String placementId) {
        // Builds the same kind of entry for one placement; an error yields an empty array.
        org.json.JSONArray abArray = new org.json.JSONArray();
        try {
            abArray.put(buildPlacementAb(SdkManager.getInstance().getRemoteConfig(), placementId));
        } catch (Throwable t) {
            Logger.logInfo(TAG, "buildSingleAbArray error: " + t.getMessage());
        }
        return abArray;
    }

    /**
     * 构建单个 pl_id 的 ab 对象
     * pl_id 始终上报，ab_id/ab_item_id/seg_id 仅 > -1 时上报
     */
    public final org.json.JSONObject buildPlacementAb(RemoteConfig config, String placementId)
            throws org.json.JSONException {
        org.json.JSONObject abObj = new org.json.JSONObject();
        // pl_id is always present; other fields are left out when -1 or lower. Example: ab_id 3,
        // ab_item_id -1, seg_id 0 gives pl_id, ab_id 3 and seg_id 0.
        abObj.put("pl_id", placementId);
        if (config != null) {
            StrategyConfig slotRule = config.getSlotRuleByKey(placementId);
            if (slotRule != null) {
                if (slotRule.getAbId() > -1) abObj.put("ab_id", slotRule.getAbId());
                if (slotRule.getAbItemId() > -1) abObj.put("ab_item_id", slotRule.getAbItemId());
                if (slotRule.getSegId() > -1) abObj.put("seg_id", slotRule.getSegId());
            }
        }
        return abObj;
    }

    /** [AgentEvent] 补充加载开始上报 */
    public final void sendReplenishLoadAgent() {
        try {
            // Reports the ready count, shown ads included, under the current request ID; errors
            // are only logged.
            AgentEventManager.reportAdFormatCounts(
                    adFormat, smartRequestId, 2,
                    countReadyHandlers(), false, null);
        } catch (Throwable t) {
            Logger.logInfo(TAG, "sendReplenishLoadForFormatAgent error: " + t.getMessage());
        }
    }

    /** [AgentEvent] 加载失败上报：上报本轮失败的广告位及 ab 信息 */
    public final void sendLoadFailedAgent() {
        try {
            org.json.JSONArray plArray = new org.json.JSONArray();
            synchronized (handlers) {
                for (PlacementAdController handler : handlers) {
                    // Only placements that failed in this cycle are listed, each with its strategy
                    // ID as req_id.
                    if (!failedPlacements.contains(handler.getPlacementId())) continue;
                    org.json.JSONObject plItem = new org.json.JSONObject();
                    plItem.put("pl_id", handler.getPlacementId());
                    plItem.put("req_id", handler.getStrategyId());
                    plArray.put(plItem);
                }
            }
            AgentEventManager.reportAdFormatEvent(adFormat, smartRequestId,
                    plArray.toString(), buildPlacementAbArray().toString());
        } catch (Throwable t) {
            Logger.logInfo(TAG, "sendLoadFailedAgent error: " + t.getMessage());
        }
    }

    /**
     * [AgentEvent] 加载结束上报：
     * 上报当前池中所有广告位的加载结果（已就绪 / 本轮失败）。
     */
    public final void sendLoadFinishedAgent() {
        try {
            org.json.JSONArray loadedArray = new org.json.JSONArray();
            org.json.JSONArray failedArray = new org.json.JSONArray();
            synchronized (handlers) {
                for (PlacementAdController handler : handlers) {
                    String placementId = handler.getPlacementId();
                    org.json.JSONObject item = new org.json.JSONObject();
                    item.put("pl_id", placementId);
                    item.put("req_id", handler.getStrategyId());

                    // Failed placements are placed first; a placement that is neither failed nor
                    // ready, such as one still loading or with no cache, appears in neither array.
                    if (failedPlacements.contains(placementId)) {
                        failedArray.put(item);
                        continue;
                    }
                    // 检查是否有可用缓存（loaded_ids）
                    AdCache ac = handler.getLoader();
                    if (ac != null) {
                        CacheInfo cache = ac.getFirstCache();
                        if (cache != null) {
                            MCMediationAdapter adapter = cache.getMediationAdapter();
                            if (adapter != null && adapter.isAdReady()) {
                                loadedArray.put(item);
                            }
                        }
                    }
                }
            }
            AgentEventManager.reportAdFormatDetail(adFormat, smartRequestId,
                    loadedArray.toString(), failedArray.toString(),
                    buildPlacementAbArray().toString());
        } catch (Throwable t) {
            Logger.logInfo(TAG, "sendLoadFinishedAgent error: " + t.getMessage());
        }
    }

    /**
     * [AgentEvent] 可用性检查上报：
     * 上报当前池中所有广告位的缓存可用性，按 price 升序排列：
     *   - 每个 pl_id 包含 price 和 is_ready（是否可用）
     *   - 如果无缓存或未就绪，price 与 is_ready 为 0
     */
    public final void sendIsReadyAgent(boolean localReady, boolean isFirstCheck) {
        try {
            java.util.List<org.json.JSONObject> items = new java.util.ArrayList<>();
            synchronized (handlers) {
                for (PlacementAdController handler : handlers) {
                    org.json.JSONObject item = new org.json.JSONObject();
                    item.put("pl_id", handler.getPlacementId());
                    item.put("req_id", handler.getStrategyId());

                    AdCache adCache = handler.getLoader();
                    if (adCache == null) {
                        // A missing loader, a missing cache or an unready adapter are all reported
                        // the same way, with price 0 and is_ready 0.
                        item.put("price", 0);
                        item.put("is_ready", 0);
                    } else {
                        CacheInfo firstCache = adCache.getFirstCache();
                        if (firstCache == null) {
                            item.put("price", 0);
                            item.put("is_ready", 0);
                        } else {
                            MCMediationAdapter adapter = firstCache.getMediationAdapter();
                            if (adapter != null && adapter.isAdReady()) {
                                AdRequestInfo info = adapter.getTrackingInfo();
                                if (info != null) {
                                    // unit_id and mediation_id are added only for ready ads whose
                                    // adapter has tracking info.
                                    item.put("unit_id", info.getUnitId());
                                    item.put("mediation_id", info.getMediationId());
                                }
                                double price = AdPriceCalculator.getPrice((IAdInfo) firstCache.getAdInfo());
                                item.put("price", price);
                                item.put("is_ready", 1);
                            } else {
                                item.put("price", 0);
                                item.put("is_ready", 0);
                            }
                        }
                    }
                    items.add(item);
                }
            }
            // Sorted by ascending price, so the highest bid comes last; Collections.sort is
            // stable, so equal prices keep registration order.
            java.util.Collections.sort(items, (a, b) ->
                    Double.compare(a.optDouble("price", 0), b.optDouble("price", 0)));
            org.json.JSONArray plArray = new org.json.JSONArray();
            for (org.json.JSONObject item : items) {
                plArray.put(item);
            }
            AgentEventManager.reportAdFormatFlags(adFormat, smartRequestId, localReady,
                    plArray.toString(),
                    isFirstCheck,
                    buildPlacementAbArray().toString());
        } catch (Throwable t) {
            Logger.logInfo(TAG, "sendIsReadyAgent error: " + t.getMessage());
        }
    }

    /**
     * 展示对比候选信息
     */
    public static class Candidate {
        /**
         * Handler whose ready cache produced this candidate; compared by identity with the winner
         * in sendShowCompareAgent.
         */
        public PlacementAdController handler;
        /**
         * Price from AdPriceCalculator for the handler's first cache at pick time.
         */
        public double price;
        /**
         * Filled from the handler's strategy ID and reported as the candidate's request ID.
         */
        public String requestId;
        /**
         * Filled from the handler's smart cache ID, the cycle ID set at dispatch.
         */
        public String tag;
    }

    /**
     * 展示候选结果：包含所有候选及赢家
     */
    public static class ShowCandidates {
        public final List<Candidate> candidates = new ArrayList<>();
        /**
         * Stays null when no handler has a ready cache.
         */
        public PlacementAdController winner;
    }

    /**
     * 统一候选选拔：遍历所有可用缓存，peek 检查 adapter.isAdReady() 剔除失效广告。
     * 既用于选拔 eCPM 最高的赢家，也用于构建候选对比列表（不消费缓存）。
     */
    public final ShowCandidates pickWinnerForShow() {
        ShowCandidates result = new ShowCandidates();
        // Strict greater-than means equal prices keep the earlier-registered handler. Example: A
        // 1.2, B 2.5, C 2.5 makes B the winner.
        double winnerPrice = -1;
        StringBuilder peekLog = new StringBuilder();
        synchronized (handlers) {
            for (PlacementAdController handler : handlers) {
                AdCache ac = handler.getLoader();
                if (ac == null) continue;
                CacheInfo cache = ac.getFirstCache();
                if (cache == null) continue;
                MCMediationAdapter adapter = cache.getMediationAdapter();
                // Unready adapters are dropped. The shown set is not consulted, so a shown
                // placement whose ad still reports ready remains a candidate.
                if (adapter == null || !adapter.isAdReady()) continue;
                double price = AdPriceCalculator.getPrice((IAdInfo) cache.getAdInfo());
                peekLog.append(handler.getPlacementId())
                        .append("(eCPM=").append(price).append(") ");
                Candidate c = new Candidate();
                c.handler = handler;
                c.price = price;
                c.requestId = handler.getStrategyId();
                c.tag = handler.getSmartCacheId();
                result.candidates.add(c);
                if (price > winnerPrice) {
                    winnerPrice = price;
                    result.winner = handler;
                }
            }
        }
        // 日志：赢家 ID 及所有候选者 ID+eCPM
        if (result.winner != null) {
            Logger.logInfo(TAG, "getWinnerHandlerForShow: candidates=["
                    + peekLog.toString().trim() + "]"
                    + ", winner=" + result.winner.getPlacementId() + ", eCPM=" + winnerPrice);
        } else {
            Logger.logInfo(TAG, "getWinnerHandlerForShow: no valid candidates");
        }
        return result;
    }

    /** 展示对比上报：每个候选 pl_id 一条事件 */
    public final void sendShowCompareAgent(ShowCandidates ctx) {
        try {
            // Nothing is reported when there was no winner.
            if (ctx.winner == null || ctx.candidates.isEmpty()) return;

            AdRequestInfo winnerInfo = null;
            AdCache winnerAdCache = ctx.winner.getLoader();
            if (winnerAdCache != null) {
                CacheInfo cacheInfo = winnerAdCache.getFirstCache();
                if (cacheInfo != null && cacheInfo.getMediationAdapter() != null) {
                    winnerInfo = cacheInfo.getMediationAdapter().getTrackingInfo();
                }
            }
            // Falls back to the placement ID when the winner's adapter has no tracking info.
            String winnerTag = winnerInfo != null ? winnerInfo.getMTrackId() : ctx.winner.getPlacementId();
            // One key shared by all events of this show, built from the winner's cycle ID, its tag
            // and the current wall-clock milliseconds.
            String dedupKey = AdPriceCalculator.buildReportId(
                    ctx.winner.getSmartCacheId(), winnerTag, System.currentTimeMillis());

            for (Candidate candidate : ctx.candidates) {
                // Identity comparison works because candidates hold the same handler references
                // that the pick stored as winner.
                boolean isWinner = (candidate.handler == ctx.winner);
                AgentEventManager.reportAdFormatMetrics(adFormat, dedupKey,
                        candidate.tag, isWinner, candidate.handler.getPlacementId(),
                        candidate.requestId, candidate.price,
                        buildSingleAbArray(candidate.handler.getPlacementId()).toString());
            }
        } catch (Throwable t) {
            Logger.logInfo(TAG, "sendShowCompareAgent error: " + t.getMessage());
        }
    }

    // ===================== 工具 =====================

    /** 加载类型名称映射 */
    public static String loadTypeName(int loadType) {
        // Names the triggers used for dispatch logging: 9 from explicit loads, 10 from retry
        // timers, 11 from isReady replenish and 12 from closed-ad replenish; any other value is
        // logged as unknown with its number.
        switch (loadType) {
            case 9:     return "manual_load";
            case 10:    return "retry_after_fail";
            case 11:    return "isReady_replenish";
            case 12:    return "show_close_replenish";
            default:    return "unknown(" + loadType + ")";
        }
    }
}
