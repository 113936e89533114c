package com.velvatra.core.cache;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.load.PlacementAdController;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton entry point for the Smart Cache system.
 *
 * <p>One {@code SmartCacheManager} instance manages cache pools for all format types.
 * Each format gets its own {@link SmartCachePool}.</p>
 *
 * <h3>Listener flow</h3>
 * The {@link MCAdListener} passed to {@link #loadForFormat} is stored per format and
 * receives the pool's callbacks through {@link ListenerForwarder}.
 */
public class SmartCacheManager {

    public static final String LOG_TAG = "MCSmartCacheManager";

    /**
     * Volatile so the double-checked lazy creation in getInstance never hands out a partly built
     * instance.
     */
    public static volatile SmartCacheManager instance;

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

    // Per-format pools: MCAdFormat → SmartCachePool
    public final ConcurrentHashMap<MCAdFormat, SmartCachePool> pools =
            new ConcurrentHashMap<MCAdFormat, SmartCachePool>(4);

    // Loading flag per format: guards against concurrent load calls for the same format
    public final ConcurrentHashMap<MCAdFormat, AtomicBoolean> loadingFlags =
            new ConcurrentHashMap<MCAdFormat, AtomicBoolean>(4);

    /**
     * Stored as given, not copied here; a null map clears the entry. Read only when new handlers
     * are built.
     */
    public final ConcurrentHashMap<MCAdFormat, Map<String, Object>> formatParams =
            new ConcurrentHashMap<MCAdFormat, Map<String, Object>>(4);
    public final ConcurrentHashMap<MCAdFormat, Map<String, String>> formatStringParams =
            new ConcurrentHashMap<MCAdFormat, Map<String, String>>(4);
    /**
     * Only positive sizes are kept; setPoolSize with zero or less removes the override.
     */
    public final ConcurrentHashMap<MCAdFormat, Integer> poolSizes =
            new ConcurrentHashMap<MCAdFormat, Integer>(4);
    // Per-format MCAdListener (bound to the pool's MCSmartCacheListener)
    public final ConcurrentHashMap<MCAdFormat, MCAdListener> listeners =
            new ConcurrentHashMap<MCAdFormat, MCAdListener>(4);

    // ── MCSmartCacheListener → MCAdListener bridge ──

    /**
     * Creates a {@link MCSmartCacheListener} that forwards callbacks
     * to the per-format {@link MCAdListener} stored in {@link #listeners}.
     */
    public final MCSmartCacheListener createPoolListener() {
        return new ListenerForwarder(this);
    }

    // ── Extra parameters ──

    /**
     * Set extra parameters for a specific format.
     * Applied only to newly created handlers.
     */
    public void setFormatParams(MCAdFormat format, Map<String, Object> params) {
        if (format == null) return;
        if (params != null) {
            formatParams.put(format, params);
        } else {
            formatParams.remove(format);
        }
    }

    /**
     * Set extra string parameters for a specific format.
     * Applied only to newly created handlers.
     */
    public void setFormatStringParams(MCAdFormat format, Map<String, String> params) {
        if (format == null) return;
        if (params != null) {
            formatStringParams.put(format, params);
        } else {
            formatStringParams.remove(format);
        }
    }

    /**
     * Set the cache count for a specific format.
     * Applied only to newly created handlers.
     */
    public void setPoolSize(MCAdFormat format, int size) {
        if (format == null) return;
        if (size > 0) {
            poolSizes.put(format, size);
        } else {
            poolSizes.remove(format);
        }
    }

    // ── Load (initial cycle) ──

    /**
     * Start a pool loading cycle for the given format.
     *
     * <p>If the pool is already in a loading cycle, or another load call is in progress
     * for this format, the call is skipped.</p>
     *
     * @param format     Ad format to pre-load
     * @param listener   Ad load listener for this format
     * @param sceneRtKey Remote-strategy format key
     */
    public void loadForFormat(final Context context,
                              final MCAdFormat format,
                              final MCAdListener listener,
                              final String sceneRtKey) {
        // Both skip paths below report counts as the accepted path does, but with true instead of
        // false and the existing pool's request id.
        if (format == null || context == null) return;

        LogUtils.logIfEnabled("velvatra_api", "[SmartCache] call load, format=" + format);

        Logger.logInfo(LOG_TAG, "loadForFormat: format=" + format + ", formatKey=" + sceneRtKey);

        // ── Check if pool already has an active loading cycle → skip ──
        SmartCachePool existingPool = pools.get(format);
        if (existingPool != null) {
            existingPool.checkLoadingTimeout();
            if (existingPool.isPoolLoading()) {
                Log.i(LOG_TAG, "[SmartCache] loadForFormat skip: pool is in loading cycle for format=" + format);
                AgentEventManager.reportAdFormatCounts(
                        format, "",
                        1,
                        existingPool.countReadyHandlers(),
                        true,
                        existingPool.getSmartRequestId()
                );
                return;
            }
        }

        // ── Acquire per-format loading flag (race condition guard) ──
        AtomicBoolean flag = loadingFlags.get(format);
        // putIfAbsent settles the race when two threads miss the flag at once: both end up using
        // whichever flag was stored first.
        if (flag == null) {
            AtomicBoolean newFlag = new AtomicBoolean(false);
            AtomicBoolean prevFlag = loadingFlags.putIfAbsent(format, newFlag);
            flag = prevFlag != null ? prevFlag : newFlag;
        }

        // Only one load call per format at a time
        if (!flag.compareAndSet(false, true)) {
            Logger.logInfo(LOG_TAG, "loadForFormat: already loading for " + format + ", skip duplicate call");
            String smartRequestId = "";
            int readyCount = 0;
            // existingPool is null here when no pool existed yet, so the report falls back to an
            // empty id and zero ready.
            if (existingPool != null) {
                smartRequestId = existingPool.getSmartRequestId();
                readyCount = existingPool.countReadyHandlers();
            }
            AgentEventManager.reportAdFormatCounts(
                    format, "",
                    1,
                    readyCount,
                    true,
                    smartRequestId
            );
            return;
        }

        // Create pool for this format if none exists yet
        SmartCachePool pool = existingPool;
        if (pool == null) {
            // Placeholder config: min 1, max 1, switch 2 (disabled), no placement ids.
            // initHandlersFromConfig applies the real config once the strategy arrives.
            pool = getOrCreatePool(format, new SmartCacheConfig(1, 1, 2, Collections.<String>emptyList()));
        }

        // Renew smartRequestId for this pool load cycle
        pool.renewSmartRequestId();

        // Sent after the renewal so the report carries the new cycle's request id.
        AgentEventManager.reportAdFormatCounts(
                format, pool.getSmartRequestId(),
                1,
                pool.countReadyHandlers(),
                false,
                ""
        );

        // Store listener for this format
        if (listener != null) {
            // Stored before the strategy request so callbacks forwarded during this cycle reach
            // it.
            listeners.put(format, listener);
        } else {
            // A null listener removes the earlier one, so ListenerForwarder drops this format's
            // events.
            listeners.remove(format);
        }

        // Request remote strategy config, then init handlers and start loading
        final AtomicBoolean finalFlag = flag;
        RemoteConfig config = SdkManager.getInstance().getRemoteConfig();
        Logger.logInfo(LOG_TAG, "[v4210] loadForFormat: requestStrategyForLoadAuto"
                + ", format=" + format + ", formatKey=" + sceneRtKey);
        AppStrategyManager.getInstance(context).requestStrategyForLoadAuto(
                config, null, sceneRtKey, new AppStrategyManager.StrategyCallback() {
                    @Override
                    public void onStrategy(RemoteConfig strategy) {
                        handleStrategyAndLoad(context, format, listener, sceneRtKey, strategy, finalFlag);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Released first so the format can be loaded again; the failure uses code
                        // -5202, the same as a disabled config.
                        finalFlag.set(false);
                        Logger.logInfo(LOG_TAG, "loadForFormat strategy request failed: " + errorMsg);
                        if (listener != null) {
                            SdkManager.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAdLoadFailed(
                                            new SdkError(-5202,
                                                    "Strategy fetch failed: " + errorMsg));
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Check whether a pre-loaded cached ad is available (never triggers an immediate load).
     *
     * @param format Ad format to check
     * @return {@code true} if a valid cached ad exists
     */
    public boolean isReadyForFormat(MCAdFormat format) {
        // Never creates a pool; without a prior loadForFormat this is always false.
        if (format == null) return false;
        SmartCachePool pool = pools.get(format);
        if (pool == null) {
            LogUtils.logIfEnabled("velvatra_api",
                    "[SmartCache] call isReady, format=" + format + ", result=false (no pool)");
            Logger.logInfo(LOG_TAG, "isReadyForFormat: no pool for " + format);
            return false;
        }
        boolean ready = pool.isReady();
        LogUtils.logIfEnabled("velvatra_api",
                "[SmartCache] call isReady, format=" + format + ", result=" + ready);
        Logger.logInfo(LOG_TAG, "isReadyForFormat: format=" + format + ", ready=" + ready);
        if (!ready) {
            // A miss hands off to the pool's replenish path; this call still returns false.
            pool.triggerIsReadyReplenish();
        }
        return ready;
    }

    // ── Show ──

    /**
     * Show a pre-loaded ad from the pool for the given format.
     *
     * @param format     Ad format to show
     * @param listener   AdDisplay listener
     * @param activity   Activity context
     * @param container  Container ViewGroup (native ads)
     * @param extraMap   Extra map
     */
    public void showForFormat(MCAdFormat format,
                              MCAdListener listener,
                              Activity activity,
                              ViewGroup container,
                              Map<String, Object> extraMap) {
        if (format == null) return;

        LogUtils.logIfEnabled("velvatra_api", "[SmartCache] call show, format=" + format);

        SmartCachePool pool = pools.get(format);
        // Without a pool the failure is posted with code -5205 and null ad info; nothing is shown
        // or created.
        if (pool == null) {
            Logger.logInfo(LOG_TAG, "showForFormat: no pool for " + format);
            if (listener != null) {
                SdkManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDisplayFailed(null,
                                new SdkError(-5205, "Smart cache not initialized"));
                    }
                });
            }
            return;
        }

        pool.showFromManager(listener, activity, container, extraMap);
    }

    // ── Destroy ──

    /**
     * Destroy and clean up all resources for the given format.
     *
     * @param format Format to tear down
     */
    public void destroyForFormat(MCAdFormat format) {
        if (format == null) return;
        Logger.logInfo(LOG_TAG, "destroyForFormat: " + format);
        // Removed from the map before destroy so later lookups miss the pool being torn down.
        SmartCachePool pool = pools.remove(format);
        if (pool != null) {
            pool.destroy();
        }
        // Also drops the flag, extras, pool size and listener, so the next loadForFormat starts
        // from defaults with a fresh flag.
        loadingFlags.remove(format);
        formatParams.remove(format);
        formatStringParams.remove(format);
        poolSizes.remove(format);
        listeners.remove(format);
    }

    /**
     * Get the {@link SmartCachePool} for a format (for inspection).
     *
     * @param format Format to query
     * @return pool instance, or null if not initialized
     */
    public SmartCachePool getPool(MCAdFormat format) {
        return pools.get(format);
    }

    /**
     * Remove the handler for the given placementId from the format's pool, if a pool exists.
     *
     * @param format       Ad format
     * @param placementId  Slot ID
     */
    public void setPlacementId(MCAdFormat format, String placementId) {
        // This only unregisters the handler; a later syncHandlersForFormat re-adds it if the
        // strategy still lists the id.
        if (format == null || placementId == null) return;
        SmartCachePool pool = pools.get(format);
        if (pool != null) {
            pool.unregisterHandler(placementId);
        }
    }

    /**
     * Check whether the pool has a handler for the given placementId.
     *
     * @param format       Ad format
     * @param placementId  Slot ID
     * @return true if a handler exists in the pool
     */
    public boolean hasHandlerFor(MCAdFormat format, String placementId) {
        if (format == null || placementId == null) return false;
        SmartCachePool pool = pools.get(format);
        return pool != null && pool.hasHandler(placementId);
    }

    /**
     * Reset the loading flag for a format so that a new load call can be accepted.
     */
    public void resetLoadingFlag(MCAdFormat format) {
        // Only clears an existing flag; a strategy request already in flight still runs its
        // callback.
        AtomicBoolean flag = loadingFlags.get(format);
        if (flag != null) {
            flag.set(false);
        }
    }

    /**
     * Re-sync pool handlers with the current remote strategy.
     *
     * <ol>
     *   <li>If the strategy needs an update, register a callback that re-syncs the
     *       handlers once the new strategy arrives.</li>
     *   <li>Trigger a strategy request via {@link AppStrategyManager#requestStrategyInternal}
     *       and re-sync immediately from the current config.</li>
     * </ol>
     */
    public void refreshHandlersIfConfigChanged(MCAdFormat format) {
        if (format == null) return;
        SmartCachePool pool = pools.get(format);
        if (pool == null) return;

        // Use local remote config as base
        RemoteConfig config = SdkManager.getInstance().getRemoteConfig();
        if (config == null) return;

        // Register a listener BEFORE triggering the update
        AppStrategyManager asm = AppStrategyManager.getInstance(SdkManager.getInstance().getContext());
        // The callback is added before requestStrategyInternal so a fast response cannot arrive
        // before anyone listens.
        if (asm.needsRequest(config)) {
            Logger.logInfo(LOG_TAG, "refreshHandlersIfConfigChanged: strategy needs update, "
                    + "register async re-sync listener, format=" + format);
            // Remember the format/pool for the async callback
            final MCAdFormat f = format;
            final SmartCachePool p = pool;
            asm.addCallback(new AppStrategyManager.StrategyCallback() {
                @Override
                public void onStrategy(RemoteConfig strategy) {
                    Logger.logInfo(LOG_TAG, "refreshHandlersIfConfigChanged: async strategy arrived,"
                            + " re-sync handlers for format=" + f);
                    // Second sync with the fresh strategy; the immediate sync below has already
                    // run on the old config.
                    syncHandlersForFormat(f, p, strategy);
                }

                @Override
                public void onError(String msg) {
                    Logger.logInfo(LOG_TAG, "refreshHandlersIfConfigChanged: async strategy failed: " + msg);
                }
            });
        }

        // Re-sync from current config (does NOT wait for async)
        asm.requestStrategyInternal(config, null);
        // Runs whether or not a request was needed, so handlers follow the current config at once;
        // when needsRequest is true the format syncs twice.
        syncHandlersForFormat(format, pool, config);
    }

    // ── Helpers ──

    /**
     * Handle the strategy callback for loadForFormat: validate config, init handlers, start loading.
     *
     * <p>Resolves the SmartCacheConfig by format key from the strategy manager, falling back to
     * the configs of the given strategy.</p>
     */
    public final void handleStrategyAndLoad(Context context, MCAdFormat format,
                                            MCAdListener listener,
                                            String sceneRtKey,
                                            RemoteConfig strategy,
                                            AtomicBoolean loadingFlag) {
        // Looks up by sceneRtKey from the strategy manager first; the strategy passed in is used
        // only when that lookup is null.
        SmartCacheConfig config = AppStrategyManager.getInstance(context).getSmartCacheConfig(sceneRtKey);

        Logger.logInfo(LOG_TAG, "[v4210] handleStrategyAndLoad: formatKey=" + sceneRtKey
                + ", rtConfig=" + (config != null ? "found" : "null")
                + ", fallback to base=" + (config == null));

        // Fallback to base config from remote strategy
        if (config == null) {
            Map<String, SmartCacheConfig> allConfigs = strategy.getSmartCacheConfigs();
            if (allConfigs != null) {
                config = allConfigs.get(sceneRtKey);
            }
        }

        // A missing config, a switch other than 1, or an empty placement list all end here; the
        // flag is released before the failure is posted.
        if (config == null || !config.isEnabled()) {
            loadingFlag.set(false);
            Logger.logInfo(LOG_TAG, "smart cache not enabled for formatKey=" + sceneRtKey
                    + ", config=" + (config != null ? config.toString() : "null"));
            if (listener != null) {
                final MCAdListener l = listener;
                SdkManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        l.onAdLoadFailed(new SdkError(-5202,
                                "Smart cache not configured for format " + sceneRtKey));
                    }
                });
            }
            return;
        }

        Logger.logInfo(LOG_TAG, "handleStrategyAndLoad: formatKey=" + sceneRtKey + ", config="
                + config.toString() + ", plIds=" + config.getPlacementIds());

        // Initialize handlers from config
        initHandlersFromConfig(context, format, config, listener);

        // Reset loading flag; later load cycles are gated by isPoolLoading.
        loadingFlag.set(false);
    }

    /**
     * Initialize handlers from a SmartCacheConfig into the pool.
     *
     * <ol>
     *   <li>Remove handlers whose pl_ids are not in the config</li>
     *   <li>Create handlers for new pl_ids and transfer extras from the manager-level maps</li>
     *   <li>Bind the revenue listener if the listener supports it</li>
     *   <li>Register handlers into the pool</li>
     * </ol>
     */
    public final void initHandlersFromConfig(Context context, MCAdFormat format,
                                             SmartCacheConfig config,
                                             MCAdListener listener) {
        List<String> plIds = config.getPlacementIds();
        Logger.logInfo(LOG_TAG, "initHandlersFromConfig: format=" + format
                + ", plIds=" + plIds.size() + ", min=" + config.getMin() + ", max=" + config.getMax());

        // Applies config to an existing pool too, replacing the placeholder thresholds set in
        // loadForFormat.
        SmartCachePool pool = getOrCreatePool(format, config);

        // Remove pool handlers NOT in the current strategy config
        pool.removeStaleHandlers(plIds);

        // Fetch persisted extras
        Map<String, Object> persistedParams = formatParams.get(format);
        Map<String, String> persistedStringParams = formatStringParams.get(format);
        Integer persistedPoolSize = poolSizes.get(format);

        // Create handlers for new pl_ids
        for (String plId : plIds) {
            // Existing handlers are kept as they are; persisted extras, pool size and revenue
            // binding reach only new handlers.
            if (pool.hasHandler(plId)) {
                Logger.logInfo(LOG_TAG, "handler already registered: " + plId);
                continue;
            }

            PlacementAdController handler = new PlacementAdController(context, plId, format);
            handler.smartCacheEnabled = true;
            // Apply persisted extras
            if (persistedParams != null) {
                handler.setExtras(persistedParams);
            }
            if (persistedStringParams != null) {
                handler.setStringExtras(persistedStringParams);
            }
            // Zero or less leaves the handler's own cacheCount.
            if (persistedPoolSize != null && persistedPoolSize > 0) {
                handler.cacheCount = persistedPoolSize;
            }
            // Bind adRevenueListener
            if (listener != null) {
                bindRevenueListener(handler, format, listener);
            }
            pool.registerHandler(handler, config);
        }

        int cachedCount = pool.countReadyHandlers();
        Logger.logInfo(LOG_TAG, "initHandlersFromConfig done: format=" + format
                + ", registeredHandlers=" + pool.getHandlerCount()
                + ", validCache=" + cachedCount
                + ", loading=" + pool.getLoadingCount());

        // If pool already has cached ads, fire the loaded callback immediately.
        if (cachedCount > 0) {
            MCAdInfo info = pool.getWinnerAdInfo();
            // If the winner info is null despite ready handlers, this falls through to a normal
            // first round.
            if (info != null) {
                Logger.logInfo(LOG_TAG, "pool has existing cache, callback loaded; "
                        + "loadFinished only from pool when round done");
                // Fire loaded via the forwarder listener
                MCSmartCacheListener forwarderListener = pool.getListener();
                if (forwarderListener != null) {
                    // Passes an empty placementId; ListenerForwarder ignores it and posts
                    // onAdLoaded to the format's listener.
                    forwarderListener.onAdLoaded(format, "", info);
                }
                // Mark pending so loadFinished fires from the pool when the round is done
                pool.setLoadFinishedPending(true);
                pool.resetFailures();
                pool.replenishCache(9);
                pool.onLoadCycleEnd();
                // Returns before prepareLoad, so no fresh first round starts while cached ads
                // exist.
                return;
            }
        }

        // Start first load round
        pool.prepareLoad();

        // Runs only after every handler for the config has been registered above.
        pool.scheduleNextLoad(9);
    }

    /**
     * Bind adRevenueListener on a handler that bridges to the manager-level MCAdListener.
     * Only applies if the listener is instance of {@link MCAdRevenueListener}.
     */
    public final void bindRevenueListener(PlacementAdController handler, MCAdFormat format,
                                          MCAdListener listener) {
        // The type check uses the listener given now, but each revenue event goes to whatever
        // listener is stored for the format at that moment; if that one is not a revenue listener
        // the event is dropped.
        if (listener instanceof com.velvatra.core.api.MCAdRevenueListener) {
            handler.setAdRevenueListener(new com.velvatra.core.api.MCAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(com.velvatra.core.api.MCAdInfo info) {
                    MCAdListener l = listeners.get(format);
                    if (l instanceof com.velvatra.core.api.MCAdRevenueListener) {
                        ((com.velvatra.core.api.MCAdRevenueListener) l).onAdRevenuePaid(info);
                    }
                }
            });
        }
    }

    /**
     * Sync pool handlers with latest strategy config.
     * Removes stale handlers, registers new ones, updates thresholds.
     */
    public final void syncHandlersForFormat(MCAdFormat format, SmartCachePool pool,
                                            RemoteConfig config) {
        if (config == null) return;
        // Looks up by the key derived from the format, not by a sceneRtKey, and reads only the
        // given config.
        String formatKey = DefaultConfig.MetricsHelper.getFormatKey(format);
        SmartCacheConfig cacheConfig = null;
        Map<String, SmartCacheConfig> allConfigs = config.getSmartCacheConfigs();
        if (allConfigs != null) {
            cacheConfig = allConfigs.get(formatKey);
        }
        // A missing or disabled config leaves the pool untouched, stale handlers included.
        if (cacheConfig == null || !cacheConfig.isEnabled()) return;

        List<String> plIds = cacheConfig.getPlacementIds();
        int beforeCount = pool.getHandlerCount();

        // Remove stale
        pool.removeStaleHandlers(plIds);

        // Update config thresholds (min/max)
        pool.applyConfig(cacheConfig);

        // Fetch persisted extras
        Map<String, Object> persistedParams = formatParams.get(format);
        Map<String, String> persistedStringParams = formatStringParams.get(format);
        Integer persistedPoolSize = poolSizes.get(format);
        // Current listener for the format, so handlers added here bind revenue the same way as in
        // initHandlersFromConfig.
        MCAdListener listener = listeners.get(format);

        // Add new pl_ids
        for (String plId : plIds) {
            if (pool.hasHandler(plId)) continue;
            PlacementAdController handler = new PlacementAdController(
                    SdkManager.getInstance().getContext(), plId, format);
            handler.smartCacheEnabled = true;
            if (persistedParams != null) {
                handler.setExtras(persistedParams);
            }
            if (persistedStringParams != null) {
                handler.setStringExtras(persistedStringParams);
            }
            if (persistedPoolSize != null && persistedPoolSize > 0) {
                handler.cacheCount = persistedPoolSize;
            }
            if (listener != null) {
                bindRevenueListener(handler, format, listener);
            }
            pool.registerHandler(handler, cacheConfig);
        }

        int afterCount = pool.getHandlerCount();
        // Logs only when the handler count changed; removing one id and adding another looks
        // unchanged.
        if (afterCount != beforeCount) {
            Logger.logInfo(LOG_TAG, "syncHandlersForFormat: format=" + format
                    + ", handlers " + beforeCount + " -> " + afterCount
                    + ", max=" + cacheConfig.getMax());
        }
    }

    public final SmartCachePool getOrCreatePool(MCAdFormat format, SmartCacheConfig config) {
        SmartCachePool pool = pools.get(format);
        if (pool == null) {
            // Double-checked under the manager lock; the listener is set before put so no other
            // thread gets a pool without one.
            synchronized (this) {
                pool = pools.get(format);
                if (pool == null) {
                    pool = new SmartCachePool(format, config);
                    pool.listener = new ListenerForwarder(this);
                    pools.put(format, pool);
                }
            }
        }
        // Runs on every call, so an existing pool takes the given config; on creation it is
        // applied a second time after the constructor.
        pool.applyConfig(config);
        return pool;
    }

}
