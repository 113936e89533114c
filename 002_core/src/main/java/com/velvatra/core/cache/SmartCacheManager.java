/*
 * Coordinates smart-cache loading, readiness checks and display per ad format through one lazily
 * created shared instance. loadForFormat gates each format with the pool's loading-cycle state and
 * a per-format AtomicBoolean, records the caller's listener and fetches the strategy.
 * handleStrategyAndLoad then builds one AdLoader per configured placement id through
 * initHandlersFromConfig, and either reports existing cache or starts a load. Pools, flags, loader
 * parameters and listeners live in per-format concurrent maps that destroyForFormat clears
 * together. refreshHandlersIfConfigChanged and syncHandlersForFormat later bring a pool's handlers
 * in line with a newer strategy.
 */
package com.velvatra.core.cache;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.util.AdError;
import com.velvatra.core.util.AdInfo;
import com.velvatra.core.util.AdLoader;
import com.velvatra.core.util.SdkCore;
import com.velvatra.core.format.FormatKeys;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.StrategyClient;
import com.velvatra.core.util.AdReporter;
import com.velvatra.core.util.ApiTracer;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 智能缓存管理器 - 全局单例
 *
 * 管理各广告格式的缓存池和加载流程。
 */
public class SmartCacheManager {

    public static final String LOG_TAG = "MCSmartCacheManager";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built manager
     * to other threads.
     */
    public static volatile SmartCacheManager instance;

    /**
     * One pool per format; pools are created only by getOrCreatePool and removed only by
     * destroyForFormat.
     */
    public final ConcurrentHashMap<MCAdFormat, SmartCachePool> pools = new ConcurrentHashMap<>(4);
    /**
     * Per-format gate, set by the compareAndSet in loadForFormat. It is cleared when strategy
     * handling ends, when the strategy fetch fails or by resetLoading, and it is dropped by
     * destroyForFormat.
     */
    public final ConcurrentHashMap<MCAdFormat, AtomicBoolean> loadingFlags = new ConcurrentHashMap<>(4);

    /** 每格式的加载参数（扩展参数、字符串参数、大小限制） */
    public final ConcurrentHashMap<MCAdFormat, Map<String, Object>> extras = new ConcurrentHashMap<>(4);
    /**
     * These parameter maps are read only when new AdLoaders are built, so changing them affects
     * handlers registered afterwards, not existing ones.
     */
    public final ConcurrentHashMap<MCAdFormat, Map<String, String>> stringParams = new ConcurrentHashMap<>(4);
    public final ConcurrentHashMap<MCAdFormat, Integer> sizeLimits = new ConcurrentHashMap<>(4);
    /**
     * Holds the listener from the latest loadForFormat call. ForwardingListener and the revenue
     * wrappers read it when an event fires instead of capturing it.
     */
    public final ConcurrentHashMap<MCAdFormat, MCAdListener> listeners = new ConcurrentHashMap<>(4);

    public static SmartCacheManager getInstance() {
        if (instance == null) {
            synchronized (SmartCacheManager.class) {
                if (instance == null) {
                    instance = new SmartCacheManager();
                }
            }
        }
        return instance;
    }

    // ==================== 加载参数设置 ====================

    /** 设置扩展参数 */
    public void setExtras(MCAdFormat format, Map<String, Object> map) {
        if (format == null) return;
        // A null map clears the entry; a non-null map is stored by reference, so later changes to
        // it are seen by loaders built afterwards.
        if (map != null) {
            extras.put(format, map);
        } else {
            extras.remove(format);
        }
    }

    /** 设置字符串参数 */
    public void setStringParams(MCAdFormat format, Map<String, String> map) {
        if (format == null) return;
        if (map != null) {
            stringParams.put(format, map);
        } else {
            stringParams.remove(format);
        }
    }

    /** 设置大小限制 */
    public void setSizeLimit(MCAdFormat format, int size) {
        if (format == null) return;
        // Zero or negative sizes clear the limit instead of being stored.
        if (size > 0) {
            sizeLimits.put(format, size);
        } else {
            sizeLimits.remove(format);
        }
    }

    // ==================== 公开 API ====================

    /**
     * Load ads for a format.
     * Fetches the strategy first, then initializes the handlers from the smart cache
     * config of the given format key.
     */
    public void loadForFormat(final Context context, final MCAdFormat format,
                              final MCAdListener listener, final String formatKey) {
        if (format == null || context == null) return;
        ApiTracer.log("velvatra_api", "[SmartCache] call load, format=" + format);
        Logger.debug(LOG_TAG, "loadForFormat: format=" + format + ", formatKey=" + formatKey);

        // 缓存池正处于加载周期时跳过本次调用，只上报格式计数
        SmartCachePool existingPool = pools.get(format);
        // checkLoadTimeout runs first so the loading check below sees the pool state after any
        // timeout handling. A pool still in its load cycle ends the call after reporting, and the
        // listener is neither stored nor called.
        if (existingPool != null) {
            existingPool.checkLoadTimeout();
            if (existingPool.isPoolLoading()) {
                Log.i(LOG_TAG, "[SmartCache] loadForFormat skip: pool is in loading cycle for format=" + format);
                int[] loadingPlIds = existingPool.getFirstPlacementAbIds();
                // The fifth argument is 1 for this skip, 2 for the duplicate-call skip below and 0
                // on an accepted load.
                EventReporter.reportFormatCounts(format, "", 1, existingPool.countValidAdReady(), 1, existingPool.getRequestId(), loadingPlIds[0], loadingPlIds[1], -1, -1, existingPool.getRequestId(), 1, existingPool.getLoadType());
                return;
            }
        }

        AtomicBoolean loading = loadingFlags.get(format);
        // putIfAbsent makes racing first calls share one flag, because the loser adopts the
        // winner's instance.
        if (loading == null) {
            AtomicBoolean newFlag = new AtomicBoolean(false);
            AtomicBoolean existing = loadingFlags.putIfAbsent(format, newFlag);
            loading = (existing != null) ? existing : newFlag;
        }

        // Only one caller per format gets past this point until the flag is cleared; later callers
        // return with no listener callback at all.
        if (!loading.compareAndSet(false, true)) {
            // 已在加载中：跳过重复调用，不回调 listener
            Logger.debug(LOG_TAG, "loadForFormat: already loading for " + format + ", skip duplicate call");

            // Still report format counts
            String existingRequestId = (existingPool != null) ? existingPool.getRequestId() : "";
            int validCacheCount = (existingPool != null) ? existingPool.countValidAdReady() : 0;
            int[] existingPlIds = (existingPool != null) ? existingPool.getFirstPlacementAbIds() : new int[]{-1, -1};
            EventReporter.reportFormatCounts(format, "", 1, validCacheCount, 2, existingRequestId, existingPlIds[0], existingPlIds[1], -1, -1, existingRequestId, existingPool != null && existingPool.isPoolLoading() ? 1 : 0, existingPool != null ? existingPool.getLoadType() : -1);
            return;
        }

        // 获取或创建缓存池
        // 如果获得了策略，使用策略；否则使用默认兜底配置
        SmartCacheConfig config = null;
        SmartCachePool pool = existingPool;
        if (pool == null) {
            // On the first load for a format, the pool starts with a placeholder config (counts 1,
            // mode 2, no ids, so disabled) until the strategy supplies the real one. Only this
            // path sends a pool_init event here.
            config = new SmartCacheConfig(1, 1, 2, Collections.<String>emptyList());
            pool = getOrCreatePool(format, config);
        }

        // 每次 load 生成新的 requestId
        pool.renewRequestId();
        if (config != null) {
            sendPoolInitAgent(format, pool, config, 1,
                    java.util.Collections.<String>emptyList(),
                    java.util.Collections.<String>emptyList());
        }

        // Format counts on load entry
        String loadReqId = pool.getRequestId();
        int loadValidCache = pool.countValidAdReady();
        int[] loadPlIds = pool.getFirstPlacementAbIds();
        EventReporter.reportFormatCounts(format, loadReqId, 1, loadValidCache, 0, "", loadPlIds[0], loadPlIds[1], -1, -1, loadReqId, pool.isPoolLoading() ? 1 : 0, pool.getLoadType());

        // The listener is stored before the strategy request so that pool events raised by this
        // load find it. A null listener removes the previous caller's listener instead of keeping
        // it.
        if (listener != null) {
            listeners.put(format, listener);
        } else {
            listeners.remove(format);
        }

        // 获取策略并回调处理
        final AtomicBoolean loadingFlag = loading;
        // Handling continues in the callbacks, and the loading flag is passed along so that either
        // outcome clears it.
        StrategyClient.getInstance(context).request(SdkCore.getInstance().getAbConfig(), new StrategyClient.StrategyCallback() {
            @Override
            public void onSuccess(AbConfig abConfig) {
                handleStrategyAndLoad(context, format, listener, formatKey, abConfig, loadingFlag);
            }

            @Override
            public void onFailed(String errorMsg) {
                // The flag is cleared before notifying so that a retry from the listener is not
                // rejected as a duplicate.
                loadingFlag.set(false);
                Logger.debug(LOG_TAG, "loadForFormat strategy request failed: " + errorMsg);
                if (listener != null) {
                    final AdError error = new AdError(-5202,
                            "Strategy fetch failed: " + errorMsg);
                    SdkCore.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoadFailed(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Check whether cached ads are available for this format.
     * Triggers replenish when false.
     */
    public boolean isReadyForFormat(MCAdFormat format) {
        if (format == null) return false;
        SmartCachePool pool = pools.get(format);
        // With no pool there is nothing to replenish, so false is returned without starting a
        // load.
        if (pool == null) {
            ApiTracer.log("velvatra_api", "[SmartCache] call isReady, format=" + format + ", result=false (no pool)");
            Logger.debug(LOG_TAG, "isReadyForFormat: no pool for " + format);
            return false;
        }
        boolean ready = pool.isReady();
        ApiTracer.log("velvatra_api", "[SmartCache] call isReady, format=" + format + ", result=" + ready);
        Logger.debug(LOG_TAG, "isReadyForFormat: format=" + format + ", ready=" + ready);
        // 若本次 miss cache，立即触发一轮补充
        if (!ready) {
            // A miss starts a replenish round at once instead of waiting for the next
            // loadForFormat.
            pool.triggerIsReadyReplenish();
        }
        return ready;
    }

    public void showForFormat(final MCAdFormat format, final MCAdListener listener,
                                     Activity activity, ViewGroup adContainer, Map<String, Object> options) {
        if (format == null) return;
        ApiTracer.log("velvatra_api", "[SmartCache] call show, format=" + format);

        SmartCachePool pool = pools.get(format);
        // Without a pool the show fails immediately: a show-failed report is sent, and the
        // listener gets error -5205 on the UI thread with an AdInfo that carries only the format.
        if (pool == null) {
            Logger.debug(LOG_TAG, "showForFormat: no pool for " + format);
            AdReporter.reportShowFailed(SdkCore.getInstance().getContext(), null, format, 2, 2);
            if (listener != null) {
                final AdError error = new AdError(-5205,
                        "Smart cache not initialized");
                SdkCore.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDisplayFailed(new AdInfo(format, null), error);
                    }
                });
            }
            return;
        }

        // All display work, including listener callbacks, is handed to the pool.
        pool.showAd(listener, activity, adContainer, options);
    }

    public void destroyForFormat(MCAdFormat format) {
        if (format == null) return;
        Logger.debug(LOG_TAG, "destroyForFormat: " + format);

        // The pool is removed first so that new lookups stop finding it before it is destroyed.
        // The rest of the format's state is cleared too, so the next load creates a fresh pool and
        // loading flag.
        SmartCachePool pool = pools.remove(format);
        if (pool != null) {
            pool.destroy();
        }

        loadingFlags.remove(format);
        extras.remove(format);
        stringParams.remove(format);
        sizeLimits.remove(format);
        listeners.remove(format);
    }

    // ==================== 缓存池访问 ====================

    public SmartCachePool getPool(MCAdFormat format) {
        return pools.get(format);
    }

    public void forwardToPool(MCAdFormat format, String plId) {
        if (format == null || plId == null) return;

        SmartCachePool pool = pools.get(format);
        if (pool != null) {
            // Removes the handler registered for plId from the format's pool; this does nothing
            // when the format has no pool.
            pool.unregisterHandler(plId);
        }
    }

    public boolean hasHandler(MCAdFormat format, String plId) {
        if (format == null || plId == null) return false;

        SmartCachePool pool = pools.get(format);
        return pool != null && pool.hasHandler(plId);
    }

    /** 重置指定格式的正在加载标记 */
    public void resetLoading(MCAdFormat format) {
        AtomicBoolean flag = loadingFlags.get(format);
        if (flag != null) {
            flag.set(false);
        }
    }

    /**
     * 若策略/配置有变化，同步该格式的 handler。
     * 策略需要更新时注册异步回调，新策略到达后再同步一次；随后立即用当前配置同步一次。
     */
    public void refreshHandlersIfConfigChanged(final MCAdFormat format) {
        if (format == null) return;
        final SmartCachePool pool = pools.get(format);
        if (pool == null) return;

        final AbConfig localConfig = SdkCore.getInstance().getAbConfig();
        // Without a local strategy there is nothing to sync against, so the pool is left as it is.
        if (localConfig == null) return;

        StrategyClient client = StrategyClient.getInstance(SdkCore.getInstance().getContext());

        // 若策略需要更新，注册一个异步回调：拿到最新 strategy 后再做一次 re-sync
        if (client.needsUpdate(localConfig)) {
            Logger.debug(LOG_TAG, "refreshHandlersIfConfigChanged: strategy needs update, register async re-sync listener, format=" + format);
            // This listener is added before the request below is started, so that when the newer
            // strategy arrives it re-syncs this same pool; a failure is only logged.
            client.addListener(new StrategyClient.StrategyCallback() {
                @Override
                public void onSuccess(AbConfig newConfig) {
                    Logger.debug(LOG_TAG, "refreshHandlersIfConfigChanged: async strategy arrived, re-sync handlers for format=" + format);
                    syncHandlersForFormat(format, pool, newConfig);
                }

                @Override
                public void onFailed(String errorMsg) {
                    Logger.debug(LOG_TAG, "refreshHandlersIfConfigChanged: async strategy failed: " + errorMsg);
                }
            });
        }

        // 触发一次 strategy load，并立即用本地 config 同步一次
        client.request(localConfig, null);
        syncHandlersForFormat(format, pool, localConfig);
    }

    // ==================== 内部方法 ====================

    public final void handleStrategyAndLoad(Context context, MCAdFormat format,
                                              final MCAdListener listener, String formatKey,
                                              AbConfig abConfig, AtomicBoolean loading) {
        // 从策略配置读取智能缓存配置
        Map<String, SmartCacheConfig> remoteConfigs = abConfig.getSmartCacheConfigs();
        // The caller's formatKey selects the config; a missing map or key counts as not
        // configured.
        SmartCacheConfig remoteConfig = (remoteConfigs != null)
                ? remoteConfigs.get(formatKey) : null;

        if (remoteConfig != null && remoteConfig.isEnabled()) {
            Logger.debug(LOG_TAG, "handleStrategyAndLoad: formatKey=" + formatKey
                    + ", config=" + remoteConfig.toString()
                    + ", plIds=" + remoteConfig.getPlIds());

            // 初始化 handler，并由其内部决定回调 loaded 或开始加载
            initHandlersFromConfig(context, format, remoteConfig, listener);

            // The flag is cleared once handlers are set up, even though loads may still be
            // running. Later calls are then screened by the pool's loading-cycle check at the top
            // of loadForFormat.
            loading.set(false);

        } else {
            // A disabled or missing config ends the load with error -5202, the same code used when
            // the strategy fetch fails.
            loading.set(false);
            Logger.debug(LOG_TAG, "smart cache not enabled for formatKey=" + formatKey
                    + ", config=" + (remoteConfig != null ? remoteConfig.toString() : "null"));
            if (listener != null) {
                final AdError error = new AdError(-5202,
                        "Smart cache not configured for format " + formatKey);
                SdkCore.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdLoadFailed(error);
                    }
                });
            }
        }
    }

    /**
     * 按配置初始化 handler：
     * - 按 plIds 注册 handler，已存在的跳过
     * - 若 pool 中有缓存则回调 loaded，否则开始加载
     */
    public final void initHandlersFromConfig(Context context, MCAdFormat format,
                                               SmartCacheConfig config, MCAdListener listener) {
        List<String> plIds = config.getPlIds();
        Logger.debug(LOG_TAG, "initHandlersFromConfig: format=" + format
                + ", plIds=" + plIds.size()
                + ", min=" + config.getMinCount() + ", max=" + config.getMaxCount());
        SmartCachePool pool = pools.get(format);
        // This is captured before getOrCreatePool so that pool_init reports 1 only when this call
        // created the pool. When loadForFormat already made the placeholder pool, it reports 2.
        boolean isNewPool = (pool == null);

        // getOrCreatePool also applies this config to the pool, whether the pool is new or
        // existing.
        pool = getOrCreatePool(format, config);

        // 清理已不在最新策略里的 handler（策略变更时先清理，再做增量注册）
        List<String> removedPlIds = pool.removeStaleHandlers(plIds);

        // Read loading params for AdLoader construction
        Map<String, Object> loadExtras = extras.get(format);
        Map<String, String> loadStrParams = stringParams.get(format);
        Integer loadSizeLimit = sizeLimits.get(format);

        // 按 plIds 注册 handler（每个 plId 一个 handler）
        // handler 已存在时跳过创建；不存在时按 plIds 顺序新建
        List<String> skippedPlIds = new ArrayList<>();
        for (String plId : plIds) {
            // Existing handlers keep their loaders and the parameters they were built with; only
            // new ids get a loader.
            if (pool.hasHandler(plId)) {
                Logger.debug(LOG_TAG, "handler already registered: " + plId);
                skippedPlIds.add(plId);
                continue;
            }
            AdLoader loader = new AdLoader(context, plId, format);
            loader.cacheMode = true;
            // Apply loading params to the raw loader
            if (loadExtras != null) loader.setExtras(loadExtras);
            if (loadStrParams != null) loader.setStringParams(loadStrParams);
            if (loadSizeLimit != null && loadSizeLimit > 0) loader.sizeLimit = loadSizeLimit;

            // Chain revenue callback
            if (listener != null) {
                // Revenue is wired only when this caller's listener implements
                // MCAdRevenueListener. The wrapper forwards to whichever listener is current when
                // the revenue arrives.
                attachRevenueListener(loader, format, listener);
            }

            // Handlers are registered in plIds order.
            pool.registerHandler(loader, config);
        }

        // ---- AIDC event reporting (aidc=pool_init) ----
        boolean isFirstInitForFormat = isNewPool;
        sendPoolInitAgent(format, pool, config, isFirstInitForFormat ? 1 : 2, skippedPlIds, removedPlIds);

        int validCount = pool.countValidAdReady();
        Logger.debug(LOG_TAG, "initHandlersFromConfig done: format=" + format
                + ", registeredHandlers=" + pool.handlerCount()
                + ", validCache=" + validCount
                + ", loading=" + pool.loadingCount());

        // When valid cache exists, the caller is told at once that an ad loaded, through the
        // pool's listener with an empty plId, and the pool tops up. If findBestAd returns null
        // despite a positive count, the reset-and-load path below runs instead.
        if (validCount > 0) {
            MCAdInfo adInfo = pool.findBestAd();
            if (adInfo != null) {
                // 有缓存时只 callback loaded，loadFinished 由 pool 在本轮结束时触发
                Logger.debug(LOG_TAG, "pool has existing cache, callback loaded; loadFinished only from pool when round done");
                MCSmartCacheListener l = pool.getListener();
                if (l != null) {
                    l.onAdLoaded(format, "", adInfo);
                }
                // Marks load-finished as still owed, so that the pool sends it when the round
                // completes instead of it being sent now.
                pool.setFinishPending(true);
                pool.clearFailures();
                pool.replenishCache(9);
                pool.tryFinishCycle();
                return;
            }
        }

        // 无可用缓存 — 清零状态后启动加载
        pool.resetForNewLoad();
        pool.scheduleNextLoad(9);
    }

    /** 为 loader 挂接收益回调，回调时转发给该格式当前的 listener */
    public final void attachRevenueListener(AdLoader loader, final MCAdFormat format, MCAdListener listener) {
        if (listener instanceof MCAdRevenueListener) {
            loader.setRevenueListener(new MCAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MCAdInfo info) {
                    // The listener is looked up at callback time, so revenue is dropped once a
                    // later load registers a listener without revenue support, or after
                    // destroyForFormat.
                    MCAdListener current = listeners.get(format);
                    if (current instanceof MCAdRevenueListener) {
                        ((MCAdRevenueListener) current).onAdRevenuePaid(info);
                    }
                }
            });
        }
    }

    /**
     * After strategy arrives, sync newly-added plIds.
     * Ensures handlers for every plId in the strategy are created and registered.
     */
    public final void syncHandlersForFormat(final MCAdFormat format, final SmartCachePool pool, AbConfig abConfig) {
        if (abConfig == null) return;

        // formatKey needs mapping from MCAdFormat
        String formatKey = FormatKeys.AdFormatMapper.toFormatKey(format);
        Map<String, SmartCacheConfig> configs = abConfig.getSmartCacheConfigs();
        final SmartCacheConfig config = (configs != null) ? configs.get(formatKey) : null;
        // A missing or disabled config leaves the pool untouched, stale handlers included.
        if (config == null || !config.isEnabled()) return;

        List<String> targetPlIds = config.getPlIds();

        // Clean up stale handlers that are no longer in the strategy 按 plIds 增量清理；handler 已存在则跳过
        int before = pool.handlerCount();
        // The order is stale removal, then applyStrategy, then registration, so new handlers are
        // registered in a pool that already holds the new limits.
        List<String> removedPlIds = pool.removeStaleHandlers(targetPlIds);

        // Apply new config to the pool
        pool.applyStrategy(config);

        // Read loading params for AdLoader construction
        Map<String, Object> loadExtras = extras.get(format);
        Map<String, String> loadStrParams = stringParams.get(format);
        Integer loadSizeLimit = sizeLimits.get(format);
        // Revenue wiring uses the listener from the last load, since this path has no caller
        // listener.
        MCAdListener loadListener = listeners.get(format);

        // 按 plIds 增量注册：新增的补齐，已存在的跳过（策略更新由上方 applyStrategy 完成）
        List<String> registeredPlIds = new ArrayList<>();
        List<String> skippedPlIds = new ArrayList<>(targetPlIds.size());
        for (String plId : targetPlIds) {
            // 已存在则跳过，不重复创建
            if (pool.hasHandler(plId)) {
                skippedPlIds.add(plId);
                continue;
            }

            // The context comes from SdkCore because no caller context is available here.
            AdLoader loader = new AdLoader(SdkCore.getInstance().getContext(), plId, format);
            loader.cacheMode = true;
            if (loadExtras != null) loader.setExtras(loadExtras);
            if (loadStrParams != null) loader.setStringParams(loadStrParams);
            if (loadSizeLimit != null && loadSizeLimit > 0) loader.sizeLimit = loadSizeLimit;

            if (loadListener != null) {
                attachRevenueListener(loader, format, loadListener);
            }

            pool.registerHandler(loader, config);
            registeredPlIds.add(plId);
        }

        int after = pool.handlerCount();
        if (after != before) {
            Logger.debug(LOG_TAG, "syncHandlersForFormat: format=" + format
                    + ", handlers " + before + " -> " + after
                    + ", max=" + config.getMaxCount());
        }

        // ---- AIDC event reporting (only when there are registered or removed plIds) ----
        if (!registeredPlIds.isEmpty() || !removedPlIds.isEmpty()) {
            sendPoolInitAgent(format, pool, config, 2, skippedPlIds, removedPlIds);
        }
    }

    /** Send a pool_init event with aidc extended fields via EventReporter. */
    public final void sendPoolInitAgent(MCAdFormat format, SmartCachePool pool,
                                   SmartCacheConfig config, int isFirst,
                                   java.util.List<String> skippedPlIds,
                                   java.util.List<String> removedPlIds) {
        // Throwable is caught so that a failed report, JSON errors included, never breaks the load
        // or sync that called it.
        try {
            String requestId = pool.getRequestId();
            if (requestId == null) requestId = "";

            // Build aidc extended fields
            JSONObject plIdsJson = new JSONObject();
            plIdsJson.put("config", new JSONArray(config.getPlIds()));
            plIdsJson.put("registered", new JSONArray(pool.listPlacementIds()));
            plIdsJson.put("skipped", new JSONArray(skippedPlIds));
            plIdsJson.put("removed", new JSONArray(removedPlIds));

            JSONObject limitsJson = new JSONObject();
            limitsJson.put("config_min", config.getMinCount());
            limitsJson.put("config_max", config.getMaxCount());
            limitsJson.put("effect_min", pool.effectiveMin());
            limitsJson.put("effect_max", pool.effectiveMax());

            EventReporter.reportPoolInit(format, requestId, isFirst,
                    pool.handlerCount(), plIdsJson.toString(), limitsJson.toString());
        } catch (Throwable t) {
            Logger.debug(LOG_TAG, "sendPoolInitAgent error: " + t.getMessage());
        }
    }

    public final SmartCachePool getOrCreatePool(MCAdFormat format, SmartCacheConfig config) {
        SmartCachePool pool = pools.get(format);
        if (pool == null) {
            // The check is repeated under the manager's lock so that racing first calls create and
            // register only one pool per format, each wired to a ForwardingListener of this
            // manager.
            synchronized (this) {
                pool = pools.get(format);
                if (pool == null) {
                    pool = new SmartCachePool(format, config);
                    pool.cacheListener = new ForwardingListener(this);
                    pools.put(format, pool);
                }
            }
        }
        // 每次获取时应用最新策略（minCount/maxCount 可能从策略配置更新）
        pool.applyStrategy(config);
        return pool;
    }

    public final MCSmartCacheListener createListener() {
        // Returns a new forwarder that is not attached to any pool; getOrCreatePool gives each
        // pool its own instance separately.
        return new ForwardingListener(this);
    }
}
