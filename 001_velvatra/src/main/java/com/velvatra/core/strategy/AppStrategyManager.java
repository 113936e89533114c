/*
 * Keeps one process-wide app strategy (a RemoteConfig) and decides when to replace it. The
 * strategy is read from SpPrefs storage or built as a default, checked for expiry and custom-param
 * changes, and re-requested over a TCP channel or HTTPS; a saved server response becomes
 * staticAppStrategy. rtStrategy is then rebuilt from that static source JSON with the RT overlays
 * laid over it, and reads prefer it. Callers wait through one-shot StrategyCallbacks that
 * notifyListeners fires and then drops, while StrategyRequest races a pre-strategy timer against
 * the server reply during init. onRtResponse and onInitResponse change the overlays, the macCache
 * and the TCP channel, and both finish by rebuilding rtStrategy.
 */
package com.velvatra.core.strategy;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.api.MCMediationSwitchListener;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.bridge.PluginBridge;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.cache.SmartCacheConfig;
import com.velvatra.core.channel.ChannelSelector;
import com.velvatra.core.config.AnrCircuitBreaker;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.config.ThreadPoolStrategyConfig;
import com.velvatra.core.defaults.CompositeHandler;
import com.velvatra.core.http.AbstractRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.http.TypedRequest;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tcp2.ResponseCallback;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.util.SpPrefs;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.AdapterTasks.AdapterFieldReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the app strategy: loading from storage, requesting from the server and RT overlays.
 */
public class AppStrategyManager {
    /**
     * Log tag for every log call of the outer class; StrategyRequest builds its own tag instead.
     */
    public static final String TAG = "c";
    /**
     * Created once by getInstance under double-checked locking; volatile so another thread never
     * sees a partly built manager.
     */
    public static volatile AppStrategyManager instance;
    /**
     * One-element cache that fetchStrategy fills on its first call, even with a null result. Being
     * static and never reset in this class, it then answers for any appId.
     */
    public static volatile RemoteConfig[] strategyCache;
    /**
     * Base strategy parsed from storage or a server response, or built by createLocalStrategy.
     * Null means nothing is loaded yet, which makes getAppStrategyByAppId load it on the next
     * read.
     */
    public static volatile RemoteConfig staticAppStrategy;
    /**
     * One-shot flag: the next isStrategyExpired call returns true and clears it, so any later
     * check goes back to the time and custom-param rules.
     */
    public static volatile boolean forceRefresh = false;

    public Context context;
    /**
     * Guards callbacks for add, remove and notify, so a notify pass cannot interleave with a
     * registration.
     */
    public Object lock = new Object();
    /**
     * Pending StrategyCallbacks; notifyListeners empties the list after each pass, so every
     * registration is served at most once.
     */
    public List<StrategyCallback> callbacks;
    /**
     * Source of the pre strategy for fetchStrategy; notifyRequestFailed only forwards a directory
     * to it.
     */
    public final PreAppStrategyLoader strategyStore;
    /**
     * True from startRequest until an HTTPS callback or the TCP success callback resets it; while
     * true, startRequest returns at once. The TCP onError callback leaves it unchanged.
     */
    public volatile boolean loading;

    /**
     * Placement overlay, replaced as a whole by a non-empty pls of a placement RT response and
     * emptied by onInitResponse; rebuildRtStrategy lays it over the parsed slot rules.
     */
    public final ConcurrentHashMap<String, StrategyConfig> rtPlaceSettings = new ConcurrentHashMap<>();
    /**
     * Smart cache overlay, replaced by a non-empty app_st.smart_cache_cfg of a smart_cache RT
     * response and emptied by onInitResponse; laid over the rebuilt smart cache map.
     */
    public final ConcurrentHashMap<String, SmartCacheConfig> rtSmartCacheConfigs = new ConcurrentHashMap<>();
    /**
     * RT JSON whose app_st entries and other top-level keys override the static source JSON in
     * rebuildRtStrategy; null means no app-level overlay.
     */
    public volatile JSONObject lastAppRtJson;
    /**
     * Result of the last rebuild; getAppStrategyByAppId and getCurrentStrategy return it ahead of
     * staticAppStrategy whenever it is non-null.
     */
    public volatile RemoteConfig rtStrategy;
    /**
     * Snapshot of advancedConfig taken by onInitResponse, with each RT response's m_a_c merged in
     * afterwards.
     */
    public volatile JSONObject macCache;

    public AppStrategyManager(Context context) {
        this.context = context;
        loading = false;
        // A synchronized list with a small initial capacity; callers still go through the lock, so
        // both guards are held during add, remove and notify.
        callbacks = Collections.synchronizedList(new ArrayList<StrategyCallback>(3));
        strategyStore = new PreAppStrategyLoader();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument, and setContext is the way to swap it.
     */
    public static AppStrategyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppStrategyManager.class) {
                if (instance == null) {
                    instance = new AppStrategyManager(context);
                }
            }
        }
        return instance;
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * A non-null error sends onError to every callback; otherwise each gets onStrategy(settings),
     * and settings may be null when saveAppStrategy could not parse a response. Null entries are
     * skipped. Because the list is cleared afterwards, a caller that wants the next result must
     * call addCallback again.
     */
    public final void notifyListeners(RemoteConfig settings, String error) {
        synchronized (lock) {
            for (StrategyCallback callback : callbacks) {
                if (callback != null) {
                    if (error == null) {
                        callback.onStrategy(settings);
                    } else {
                        callback.onError(error);
                    }
                }
            }
            callbacks.clear();
        }
    }

    /**
     * Builds the built-in local app strategy used when nothing is stored.
     */
    public static RemoteConfig createLocalStrategy() {
        RemoteConfig tempSetting = new RemoteConfig();
        tempSetting.enabled = true;
        tempSetting.statsValidity = 0x36ee80L; // 1h
        tempSetting.initTimeout = 0x1388L;// 5S
        tempSetting.statsAddress = "";
        tempSetting.tkIlrdSwitch = 1;
        tempSetting.tkSwitch = 1;
        tempSetting.daSwitch = 1;
        tempSetting.tkMaxAmount = 1;
        tempSetting.tkInterval = 0L;
        tempSetting.tkAddress = "";
        tempSetting.daMaxAmount = 1;
        tempSetting.daInterval = 0L;
        tempSetting.daAddress = "";
        // psidTimeout and psidInterval start with the same value.
        tempSetting.psidTimeout = 0x3a98L;
        tempSetting.psidInterval = 0x3a98L;
        tempSetting.lastActiveSwitch = 0;
        // crashList holds a JSON array string with one package prefix, not a parsed list.
        tempSetting.crashList = "[\"com.mcsdk\"]";
        tempSetting.crashSwitch = 1;
        tempSetting.apiHfReqInterval = 1800000L; // 30min
        tempSetting.sendChannelFromSwitch = 1;
        tempSetting.anrDynaSw = 1;
        tempSetting.anrDynaCb = 2;
        // The ANR circuit-breaker settings start from the defaults of AnrCircuitBreaker.
        tempSetting.dynaCbtConfig = AnrCircuitBreaker.defaults();
        return tempSetting;
    }

    /**
     * Loads the stored app strategy string for the given appId.
     */
    public static String loadStrategyFromSp(Context context, String appId) {
        // Reads the same storage entry that saveAppStrategy writes and getAppStrategyByAppId
        // parses; an empty string means nothing is stored for this appId.
        return SpPrefs.getString(context, "velvatra_strategy", appId, "");
    }

    /**
     * Listener for one request result, registered through addCallback and released by
     * notifyListeners.
     */
    public interface StrategyCallback {
        void onStrategy(RemoteConfig newStrategy);

        void onError(String error);
    }

    /**
     * Result listener for the init flow; reason codes used here are "1" for a server strategy
     * without switch, "2" for a still valid stored strategy, "3" for the pre strategy and "4" for
     * a mediation switch.
     */
    public interface RequestCallback {
        void onStrategyReady(String reason, RemoteConfig settings);

        void onStrategyFallback(String reason, RemoteConfig settings);

        void onStrategyFailed(String error);
    }

    public void clearCachedStrategy() {
        // Dropping the static strategy makes the next getAppStrategyByAppId reload it from storage
        // or the default, and forceRefresh makes the next expiry check ask the server.
        Logger.logInfo(TAG, "clearCachedStrategy: clearing staticAppStrategy (was " + (staticAppStrategy == null ? "null" : "non-null") + ")");
        staticAppStrategy = null;
        forceRefresh = true;
    }

    public void debugForceRefresh() {
        // Unlike clearCachedStrategy the static strategy stays, so the next request can still send
        // its merged cache.
        forceRefresh = true;
        String before = staticAppStrategy == null ? "null" : "kept (non-null)";
        Logger.logInfo(TAG, "[v4210-debug] debugForceRefreshKeepStatic: forceRefresh=true, static=" + before);
    }

    public void notifyRequestFailed(String directory) {
        // Only passes the directory to strategyStore; no request state or listener is touched
        // here.
        strategyStore.setDirectory(directory);
    }

    /**
     * Synchronized on the manager, the same monitor used by startRequest, rebuildRtStrategy and
     * the loading branch of getAppStrategyByAppId. Example: a first call with appId "a" loads and
     * caches; a later call with "b" returns the cached result of "a".
     */
    public synchronized RemoteConfig fetchStrategy(String appId) {
        if (strategyCache != null) {
            return strategyCache[0];
        }
        RemoteConfig settings = strategyStore.loadStrategy(appId);
        strategyCache = new RemoteConfig[] {settings};
        return settings;
    }

    /**
     * Duplicates are kept, so one callback added twice is notified twice in the same pass.
     */
    public void addCallback(StrategyCallback mSettingsListener) {
        synchronized (lock) {
            if (lock != null) {
                callbacks.add(mSettingsListener);
            }
        }
    }

    public void removeCallback(StrategyCallback mSettingsListener) {
        synchronized (lock) {
            // A null callback is ignored; otherwise the first equal entry is removed if present.
            if (mSettingsListener != null) {
                callbacks.remove(mSettingsListener);
            }
        }
    }

    /**
     * Expired means forceRefresh was set, no strategy exists, its validity has run out, or the
     * custom map differs from the one saved with it. Example: updateTime 1,000,000 and
     * statsValidity 3,600,000 give nextReqTime 4,600,000; at curTime 4,600,000 the check is
     * already true because it uses <=.
     */
    public boolean isStrategyExpired(String appId) {
        if (forceRefresh) {
            forceRefresh = false;
            Logger.logInfo(TAG, "isTimeToGetAppStrategy: forceRefresh=true, must request from server");
            return true;
        }

        // May load the static strategy from storage and rebuild rtStrategy; the validity and
        // update time read here come from rtStrategy when it exists.
        RemoteConfig tempSettings = getAppStrategyByAppId(appId);
        if (tempSettings != null) {
            long outTime = tempSettings.getStatsValidity();
            long curTime = System.currentTimeMillis();
            boolean outdate = tempSettings.getUpdateTime() + outTime <= curTime;
            long nextReqTime = tempSettings.getUpdateTime() + outTime;
            Logger.logInfo(TAG, "isTimeToGetAppStrategy: isLocal=" + tempSettings.isEnabled() + ", updateTime=" + tempSettings.getUpdateTime() + ", outTime=" + outTime + ", nextReqTime=" + nextReqTime + ", curTime=" + curTime + ", outdate=" + outdate);
            // Stored null and current null count as unchanged; stored null and current non-null
            // count as changed; two maps with equal entries count as unchanged via Map.equals.
            boolean customChanged = false;
            Map<String, Object> currentCustom = SdkManager.getInstance().getCustomMap();
            Map<String, Object> localCustom = tempSettings.getCustomParams();
            if (localCustom != null) {
                customChanged = !localCustom.equals(currentCustom);
            } else if (currentCustom != null) {
                customChanged = true;
            }
            if (outdate || customChanged) {
                Logger.logInfo(TAG, "app Settings timeout or not exists");
                return true;
            }
        } else {
            Logger.logInfo(TAG, "app Settings timeout or not exists");
            return true;
        }
        Logger.logInfo(TAG, "isTimeToGetAppStrategy: strategy valid, no need to update");
        return false;
    }

    /**
     * Sends the app strategy request over HTTPS, passing the static strategy's merged cache when
     * one is loaded. Every outcome resets loading and ends in notifyListeners, directly on error
     * or cancel, or through onAppStrategyResponse on data.
     */
    public final void requestAppStrategyViaHttps(final String appId, final String appKey) {
        final Context context = this.context;
        AbstractRequest request = new AbstractRequest(context, appId, appKey, staticAppStrategy != null ? staticAppStrategy.getMergedCache() : null, "");
        final long[] startCallbackTime = new long[1];  // Arrays allow assignment from the anonymous listener.
        final long[] startCallbackNanoTime = new long[1];

        // Request id 0; the id reported back to onData is handed on as the type argument of
        // onAppStrategyResponse.
        request.execute(0, new ResultListener() {
            @Override
            public void onState(int requestId) {
                startCallbackTime[0] = System.currentTimeMillis();
                startCallbackNanoTime[0] = SystemClock.elapsedRealtime();
            }

            @Override
            public void onData(int requestId, Object response) {
                // Reset before handling the data, so a listener reached from onAppStrategyResponse
                // may start a new request.
                loading = false;
                // Any answer from the server resets the stored is_delete marker to 0.
                SpPrefs.putLong(SdkManager.getInstance().getAppContext(), "velvatra_app_is_delete", "is_delete", 0L);
                onAppStrategyResponse(AppStrategyManager.this.context, requestId, response, appId);
            }

            @Override
            public void onError(int requestId, String errMessage, ErrorInfo errorInfo) {
                loading = false;
                Logger.logError(TAG, "app strg failed: " + errMessage);
                // A null message is replaced so onError never receives null from this path.
                notifyListeners(null, errMessage != null ? errMessage : "Request Strategy error.");
            }

            @Override
            public void onCancel(int requestId) {
                loading = false;
                // Cancellation is reported to waiting listeners as an error, which also clears
                // them.
                notifyListeners(null, "Request cancel");
            }
        });
    }

    /**
     * Send App Strategy request via TCP b segment.
     * On success the response is handled like the HTTPS one; the fallback runnable switches to HTTPS.
     */
    public final void sendAppStrategyViaTcp(final String appId, final String appKey) {

        // Both clocks are read before sending: wall-clock time for the reported start,
        // elapsedRealtime for a duration that clock changes cannot skew.
        final long startCallbackTime = System.currentTimeMillis();
        final long startCallbackNanoTime = SystemClock.elapsedRealtime();
        final Context context = this.context;
        // Built the same way as the HTTPS request; only its request body is taken for the TCP
        // send.
        AbstractRequest request = new AbstractRequest(context, appId, appKey, staticAppStrategy != null ? staticAppStrategy.getMergedCache() : null, "");

        JSONObject bSegment = request.buildRequest();
        // With no body to send, the same call goes over HTTPS instead, and loading stays true
        // until that request answers.
        if (bSegment == null) {
            Logger.logInfo(TAG, "sendAppStrategyViaTcp: build b seg failed, fallback HTTPS");
            requestAppStrategyViaHttps(appId, appKey);
            return;
        }

        // Handed to the ChannelSelector with the request; the selector decides when it runs.
        Runnable httpsFallback = new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(TAG, "sendAppStrategyViaTcp: switching to HTTPS via fallback");
                requestAppStrategyViaHttps(appId, appKey);
            }
        };

        // Can be null when ensureChannelSelectorReady returned early, for example with TCP off in
        // the static strategy.
        ChannelSelector channelSelector = RealTimeStrategyManager.getInstance().getChannel();
        if (channelSelector == null) {
            Logger.logInfo(TAG, "sendAppStrategyViaTcp: no ChannelSelector instance, fallback HTTPS");
            requestAppStrategyViaHttps(appId, appKey);
            return;
        }

        channelSelector.sendAppStrategyRequest(bSegment, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject decryptedB) {
                loading = false;
                SpPrefs.putLong(SdkManager.getInstance().getAppContext(), "velvatra_app_is_delete", "is_delete", 0L);
                // The duration argument is the elapsedRealtime difference from the start captured
                // above.
                AgentEventManager.reportHostCallbackTime("app", null, startCallbackTime, System.currentTimeMillis(), SystemClock.elapsedRealtime() - startCallbackNanoTime, 1 + "", 2 + "", "");
                // Handled exactly like an HTTPS answer, with request id 0.
                onAppStrategyResponse(AppStrategyManager.this.context, 0, decryptedB, appId);
            }

            @Override
            public void onError(String msg) {
                // Only logs: loading is not reset and listeners are not notified on this path.
                Logger.logInfo(TAG, "sendAppStrategyViaTcp: onError=" + msg + " (fallback already triggered)");
            }
        }, httpsFallback);
    }

    public final void onAppStrategyResponse(Context context, int type, Object res, String appId) {
        // A response that is not a JSONObject is only logged, so registered callbacks stay pending
        // and loading stays as the caller left it.
        if (res instanceof JSONObject) {
            // Saves first so the stored copy carries the custom map and update time before
            // anything reads the new strategy.
            RemoteConfig strategyConfig = saveAppStrategy(context, appId, (JSONObject) res);
            if (strategyConfig != null) {
                staticAppStrategy = strategyConfig;
                // Reads prefer rtStrategy, so it is rebuilt from the new static strategy before
                // applyStrategy hands it on.
                rebuildRtStrategy();
                // Applied with isInitialized true, which makes SdkManager take it through
                // setStrategy.
                applyStrategy(strategyConfig, true);
            }
            // Called even when parsing failed, so waiters get onStrategy(null) rather than waiting
            // forever.
            notifyListeners(strategyConfig, null);
        } else {
            Logger.logError(TAG, "get app Strategy error");
        }
    }

    /**
     * Pushes a strategy to the rest of the SDK: adapter field reporting runs on the mediation
     * thread, the plugin bridge is told, refreshes are started with the strategy's API interval
     * when refresh is on, and SdkManager receives it through setStrategy when isInitialized is
     * true or updateStrategy otherwise.
     */
    public final void applyStrategy(RemoteConfig strategyConfig, boolean isInitialized) {
        // Report adapter fields for the new strategy
        ThreadManager.getInstance().executeMediation(new AdapterFieldReporter(strategyConfig));
        // notify plugin
        PluginBridge.getInstance(context).notifyInit(strategyConfig);
        // Start refreshes
        boolean refresh = SdkManager.getInstance().isRefreshEnabled();
        if (refresh) {
            CompositeHandler handle = SdkManager.getInstance().getRefreshManager();
            if (handle != null) {
                // API High Frequency Request
                handle.startRefreshes(strategyConfig.getApiHfReqInterval());
            }
        }
        if (isInitialized) {
            SdkManager.getInstance().setStrategy(strategyConfig);
        } else {
            SdkManager.getInstance().updateStrategy(strategyConfig);
        }
        // Runs last so the ANR state and thread pools follow the strategy SdkManager now holds.
        onStrategyApplied(strategyConfig);
    }

    /**
     * After strategy apply: update the ANR circuit breaker, configure ThreadManager.
     */
    public final void onStrategyApplied(RemoteConfig strategyConfig) {
        // A null strategy does nothing; any exception in the ANR or thread pool update is
        // swallowed so it never reaches applyStrategy's caller. refreshRange runs only when a
        // thread pool config is present.
        if (strategyConfig == null) return;
        try {
            AnrDynamicManager.getInstance().updateDynamicState();
            ThreadPoolStrategyConfig tpc = strategyConfig.getTpcConfig();
            if (tpc != null) {
                ThreadManager.getInstance().configureAll(tpc);
                AnrDynamicManager.getInstance().refreshRange();
            }
        } catch (Throwable e) {
            // best-effort
        }
    }

    /**
     * Only switch type "4" counts as a switch. Since compareSwitchType returns "1" for a null
     * localOne, localOne is non-null whenever toJson is called on it; strategyConfig must never be
     * null.
     */
    public final boolean checkToCallbackSwitch(RemoteConfig strategyConfig, RemoteConfig localOne) {
        Logger.logInfo(TAG, "checkToCallbackSwitch");
        String switchMode = compareSwitchType(strategyConfig, localOne);
        boolean isSwitch = TextUtils.equals(switchMode, "4");
        if (isSwitch) {
            final MCMediationSwitchListener switchListener = SdkManager.getInstance().getSwitchListener();
            if (switchListener != null) {
                JSONObject strategy = strategyConfig.toJson();
                JSONObject lStrategy = localOne.toJson();
                // create final local value for localOne & strategy json
                if (lStrategy != null && strategy != null) {
                    // The JSON strings are taken now, so later changes to either config do not
                    // alter what the listener receives on the posted runnable.
                    final String old = lStrategy.toString();
                    final String newValue = strategy.toString();
                    SdkManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (switchListener != null) {
                                switchListener.onMediationSwitch(old, newValue);
                            }
                        }
                    });
                }

            }
        }
        return isSwitch;
    }

    /**
     * A null local strategy gives "1", equal instance ids give "2", and differing sort indexes
     * give "4" only when neither is -1; anything else stays "1". Example: instance ids differ,
     * local sortIndex 2, server 3 gives "4"; local -1 and server 3 gives "1".
     */
    public final String compareSwitchType(RemoteConfig serverStrategy, RemoteConfig localStrategy) {
        String switchType = "1";
        if (localStrategy == null) {
            switchType = "1";
        } else if (TextUtils.equals(localStrategy.getInstanceId(), serverStrategy.getInstanceId())) {
            switchType = "2";
        } else if (localStrategy.getSortIndex() != -1 && serverStrategy.getSortIndex() != -1 && localStrategy.getSortIndex() != serverStrategy.getSortIndex()) {
            switchType = "4";
        }
        return switchType;
    }

    /**
     * Rebuild rtStrategy from staticAppStrategy's sourceJSONObject merged with lastAppRtJson.
     * <p>
     * lastAppRtJson.app_st[key] overwrites sourceJSONObject.app_st[key] (shallow overwrite, no recursive merge);
     * other top-level RT keys except pls/smart_cache_cfg/m_a_c/tcp_cfg overwrite the source's top-level keys.
     * The RT placement and smart cache maps are then laid over the parsed result.
     */
    public final synchronized void rebuildRtStrategy() {
        // Any exception, including one from the dump log at the end, leaves rtStrategy set to the
        // static strategy. Synchronized, so two rebuilds never interleave their writes to
        // rtStrategy.
        try {
            if (staticAppStrategy == null) {
                rtStrategy = null;
                return;
            }
            // Fetch static strategy sourceJSONObject; fall back to staticAppStrategy itself if null.
            JSONObject sourceJSONObject = staticAppStrategy.getSourceJson();
            // Without source JSON nothing can be merged, so reads fall through to the static
            // strategy itself.
            if (sourceJSONObject == null) {
                Logger.logInfo(TAG, "[v4210] rebuildRtst: staticAppStrategy.sourceJSONObject is null, fallback to static");
                rtStrategy = staticAppStrategy;
                return;
            }
            // Copy: mergedJson = deep copy of sourceJSONObject
            JSONObject mergedJson = new JSONObject(sourceJSONObject.toString());
            int mergedFieldCount = 0;
            if (lastAppRtJson != null) {
                // Shallow-merge app_st sub fields: lastAppRtJson.app_st[k] overrides staticApp.app_st[k]
                JSONObject rtAppSt = lastAppRtJson.optJSONObject("app_st");
                if (rtAppSt != null) {
                    JSONObject mergedAppSt = mergedJson.optJSONObject("app_st");
                    if (mergedAppSt == null) {
                        mergedAppSt = new JSONObject();
                        mergedJson.put("app_st", mergedAppSt);
                    }
                    // Key-by-key overwrite: static app_st {a:1, b:2} with RT app_st {b:5} becomes
                    // {a:1, b:5}. A nested object under a key is replaced whole, not merged.
                    for (Iterator<String> it = rtAppSt.keys(); it.hasNext(); ) {
                        String key = it.next();
                        mergedAppSt.put(key, rtAppSt.get(key));
                        mergedFieldCount++;
                    }
                }
                // RT top-level fields (excluding app_st/pls/smart_cache_cfg/m_a_c/tcp_cfg) overwrite the copy
                for (Iterator<String> it = lastAppRtJson.keys(); it.hasNext();) {
                    String key = it.next();
                    if ("app_st".equals(key) || "pls".equals(key) || "smart_cache_cfg".equals(key)
                            || "m_a_c".equals(key) || "tcp_cfg".equals(key)) continue;
                    mergedJson.put(key, lastAppRtJson.get(key));
                    mergedFieldCount++;
                }
            }
            // Parse merged JSON via parseStrategy
            RemoteConfig rebuilt = RemoteConfig.fromJson(mergedJson);
            if (rebuilt == null) {
                Logger.logInfo(TAG, "[v4210] rebuildRtst: parseStrategy returned null, fallback to static");
                rtStrategy = staticAppStrategy;
                return;
            }
            // Overlay the latest placementStrategyMap / smartCacheCfgMap from the RT layer onto the rebuilt object
            if (!rtPlaceSettings.isEmpty() && rebuilt.getSlotRules() != null) {
                rebuilt.getSlotRules().putAll(rtPlaceSettings);
            }
            if (!rtSmartCacheConfigs.isEmpty() && rebuilt.getSmartCacheConfigs() != null) {
                rebuilt.getSmartCacheConfigs().putAll(rtSmartCacheConfigs);
            }
            rtStrategy = rebuilt;
            String tag = TAG;
            Logger.logInfo(tag, "[v4210] rebuildRtst: rebuilt, rtTopFields=" + mergedFieldCount
                    + ", rtPls=" + rtPlaceSettings.size() + ", rtSmart=" + rtSmartCacheConfigs.size());
            // Output a fully merged rtst property dump for manual troubleshooting
            JSONObject finalMergedJSON = rebuilt.getSourceJson();
            JSONObject finalAppSt = (finalMergedJSON != null) ? finalMergedJSON.optJSONObject("app_st") : null;
            java.util.Map<String, StrategyConfig> rtPlMap = rebuilt.getSlotRules();
            java.util.Map<String, SmartCacheConfig> rtSmartMap = rebuilt.getSmartCacheConfigs();
            Logger.logInfo(tag, "[v4210-rtdump] rtst.merged: "
                    + "app_st.keys=" + (finalAppSt != null ? finalAppSt.names() : "null")
                    + ", ssFilter=" + rebuilt.getSsFilterModes()
                    + ", rtstHash=" + System.identityHashCode(rebuilt)
                    + ", placeStrategyMap.size=" + (rtPlMap != null ? rtPlMap.size() : -1)
                    + ", placeStrategyMap.keys=" + (rtPlMap != null ? rtPlMap.keySet() : "null")
                    + ", smartCacheCfgMap.size=" + (rtSmartMap != null ? rtSmartMap.size() : -1)
                    + ", smartCacheCfgMap.keys=" + (rtSmartMap != null ? rtSmartMap.keySet() : "null"));
        } catch (Throwable e) {
            rtStrategy = staticAppStrategy;
        }
    }

    /**
     * Update TCP configuration when RT responses arrive, and switch the ChannelSelector's
     * TCP channel on, off or to a new host accordingly.
     */
    public final void updateRtTcpConfig(JSONObject rtData) {
        // Needs a non-null rtData and does nothing without a tcp_cfg, a static strategy or its
        // TcpConfig. The static TcpConfig is changed in place, so shouldUseTcp, shouldUseRtChannel
        // and getTcpConfig see the new values at once.
        JSONObject tcpCfg = rtData.optJSONObject("tcp_cfg");
        if (tcpCfg == null) return;
        if (staticAppStrategy == null) return;
        TcpConfig tc = staticAppStrategy.getTcpCfg();
        if (tc == null) return;

        // Old values are taken before the update so the transitions below can be detected.
        boolean wasRt = tc.isRtEnabled();
        boolean wasTcp = tc.isTcpEnabled();
        String oldAddr = tc.getTcpAddr();

        tc.updateFromJson(tcpCfg);

        boolean isRt = tc.isRtEnabled();
        boolean isTcp = tc.isTcpEnabled();
        String newAddr = tc.getTcpAddr();

        Logger.logInfo(TAG, "updateRtTcpConfig: rt=" + wasRt + "\u2192" + isRt
                + ", tcp=" + wasTcp + "\u2192" + isTcp
                + ", addr=" + oldAddr + "\u2192" + newAddr);

        RealTimeStrategyManager rtManager = RealTimeStrategyManager.getInstance();
        // The polling interval is set on every tcp_cfg update, whatever the flags did.
        rtManager.setIntervalMs(tc.getIntervalMs());

        // tcp_enable transition handling (requires ChannelSelector instance)
        ChannelSelector cs = rtManager.getChannel();
        // Transitions: TCP on to off shuts the channel down, off to on initialises it, on to on
        // with a different address rebuilds it, and anything else leaves it alone. Without a
        // ChannelSelector these steps are skipped, and ensureChannelSelectorReady sets TCP up
        // before the next request.
        if (cs != null) {
            if (wasTcp && !isTcp) {
                cs.shutdownTcp();
                Logger.logInfo(TAG, "updateRtTcpConfig: TCP channel disabled (tcp_enable off)");
            } else if (!wasTcp && isTcp) {
                cs.initTcp(tc, getSecretBytes(), getHmacSaltBytes());
                Logger.logInfo(TAG, "updateRtTcpConfig: TCP channel enabled (tcp_enable on)");
            } else if (isTcp && !TextUtils.equals(oldAddr, newAddr)) {
                // New tcp_addr while TCP stays on: shut down and re-init with the new host.
                cs.shutdownTcp();
                cs.initTcp(tc, getSecretBytes(), getHmacSaltBytes());
                Logger.logInfo(TAG, "updateRtTcpConfig: tcp_addr changed, TCP rebuilt with new host");
            }
        }

        // RT turned off: stop polling; the TCP channel is left as is.
        if (wasRt && !isRt) {
            rtManager.stopPolling();
            Logger.logInfo(TAG, "updateRtTcpConfig: RT polling stopped (rt_enable off), TCP channel kept");
        }
    }

    /**
     * The synchronized method plus the loading flag let only one app strategy request run at a
     * time; a caller arriving while one runs relies on the callbacks it has already registered.
     */
    public synchronized void startRequest(final String appId, final String appKey) {

        if (loading) {
            Logger.logInfo(TAG, "startRequest: skip, already loading");
            return;
        }

        Logger.logInfo(TAG, "startRequest: begin network request for appId=" + appId);
        // For a suspended app, the stored strategy is overwritten with an empty string so later
        // loads fall back to the default, and waiters get an error; loading stays false.
        if (SdkManager.getInstance().isAppSuspended(appId)) {
            loading = false;
            Logger.logError(TAG, "This App has been suspended or deleted and no longer obtains App strategy");
            SpPrefs.putString(context, "velvatra_strategy", appId, "");
            notifyListeners(null, "This App has been suspended or deleted and no longer obtains App strategy");
            return;
        }
        // Set before sending, so any startRequest call made before an answer arrives returns
        // early.
        loading = true;

        // The app strategy request goes over TCP whenever the static strategy enables TCP.
        if (shouldUseTcp()) {
            // Creates or initialises the channel first so sendAppStrategyViaTcp finds a
            // ChannelSelector.
            ensureChannelSelectorReady();
            Logger.logInfo(TAG, "[v4210] startRequest: use TCP channel");
            sendAppStrategyViaTcp(appId, appKey);
        } else {
            Logger.logInfo(TAG, "[v4210] startRequest: use HTTPS channel");
            requestAppStrategyViaHttps(appId, appKey);
        }
    }

    /**
     * Returns without change when there is no static strategy, no TcpConfig, TCP is off, or a
     * selector already reports TCP available. Otherwise it creates and registers a selector if
     * needed and initialises TCP with the app key as secret and the app id as HMAC salt.
     */
    public final void ensureChannelSelectorReady() {
        RemoteConfig cfg = staticAppStrategy;
        if (cfg == null) return;
        TcpConfig tc = cfg.getTcpCfg();
        if (tc == null || !tc.isTcpEnabled()) return;

        RealTimeStrategyManager rtManager = RealTimeStrategyManager.getInstance();
        ChannelSelector cs = rtManager.getChannel();
        if (cs != null && cs.isTcpAvailable()) return;

        if (cs == null) {
            cs = new ChannelSelector();
            rtManager.setChannel(cs);
            Logger.logInfo(TAG, "[v4210] ensureChannelSelectorReady: created new ChannelSelector");
        }

        cs.initTcp(tc, getSecretBytes(), getHmacSaltBytes());
        Logger.logInfo(TAG, "[v4210] ensureChannelSelectorReady: initTcp called, addr=" + tc.getTcpAddr());
    }

    /**
     * Returns whether the App strategy request should use TCP, i.e. whether the static
     * strategy's TcpConfig has tcp_enable on.
     */
    public boolean shouldUseTcp() {
        // With no static strategy yet, as on first launch, the request goes over HTTPS.
        if (staticAppStrategy == null) {
            Logger.logInfo(TAG, "[v4210] shouldUseTcpForAppStrategy: false (no static strategy, first launch)");
            return false;
        }
        TcpConfig tc = staticAppStrategy.getTcpCfg();
        if (tc == null) {
            Logger.logInfo(TAG, "[v4210] shouldUseTcpForAppStrategy: false (no TcpConfig)");
            return false;
        }
        boolean tcp = tc.isTcpEnabled();
        Logger.logInfo(TAG, "[v4210] shouldUseTcpForAppStrategy: " + tcp + " (rtEnable=" + tc.isRtEnabled() + ", tcpEnable=" + tc.isTcpEnabled() + ")");
        return tcp;
    }

    /**
     * Loads the static strategy once under double-checked locking on the manager. A stored string
     * is parsed and its custom map pushed to SdkManager; an empty string, a parse failure or any
     * exception leads to the built-in default. rtStrategy is rebuilt inside the lock, and reads
     * prefer it over the static strategy.
     */
    public RemoteConfig getAppStrategyByAppId(String appId) {
        if (staticAppStrategy == null) {
            synchronized (this) {
                if (staticAppStrategy == null) {
                    try {
                        if (context == null) {
                            // A manager created with a null context takes the application context
                            // from SdkManager here.
                            context = SdkManager.getInstance().getAppContext();
                        }
                        String localStoredStrategy = SpPrefs.getString(context, "velvatra_strategy", appId, "");
                        if (!TextUtils.isEmpty(localStoredStrategy)) {
                            staticAppStrategy = RemoteConfig.fromJsonString(localStoredStrategy);
                            Logger.logInfo(TAG, "getAppStrategyByAppId: loaded from SP, isLocal=" + staticAppStrategy.isEnabled() + ", updateTime=" + staticAppStrategy.getUpdateTime());
                            if (staticAppStrategy != null) {
                                // SdkManager starts from the custom map saved with the strategy,
                                // the map that isStrategyExpired compares against.
                                SdkManager.getInstance().setCustomParams(staticAppStrategy.getCustomParams());
                            }
                        } else {
                            Logger.logInfo(TAG, "getAppStrategyByAppId: SP empty, will use localStrategy");
                        }
                    } catch (Throwable e) {
                        // ignored
                    }
                    // Covers an empty store, a null parse result and a swallowed exception, so
                    // staticAppStrategy is never null after this block.
                    if (staticAppStrategy == null) {
                        staticAppStrategy = createLocalStrategy();
                        Logger.logInfo(TAG, "getAppStrategyByAppId: using localStrategy (fallback)");
                    }
                    // rebuild rtStrategy after loading the static strategy
                    rebuildRtStrategy();
                }
            }
        }
        // prefer rtStrategy for read access; otherwise use staticAppStrategy
        return rtStrategy != null ? rtStrategy : staticAppStrategy;
    }

    /**
     * Prepares and stores a server response: the current custom map is written into the JSON,
     * cached params from a previous server strategy are merged in, the JSON is parsed, the update
     * time is set on both JSON and object, and the JSON is stored under appId. The JSON is stored
     * even when parsing returns null.
     */
    public RemoteConfig saveAppStrategy(Context context, String appId, JSONObject jsonObject) {
        Map<String, Object> customParams;
        try {
            customParams = SdkManager.getInstance().getCustomMap();
            if (jsonObject != null) {
                if (customParams != null && !customParams.isEmpty()) {
                    // The stored copy carries the custom map so a later load and expiry check
                    // compare against the map in force at save time.
                    jsonObject.put("custom", new JSONObject(customParams));
                }
            }
        } catch (Throwable e) {
            // ignored
        }

        try {
            RemoteConfig oldSettings = AppStrategyManager.getInstance(context).getAppStrategyByAppId(appId);
            // Cached params are merged only when the old strategy is a server one, not the
            // built-in default with enabled true.
            if (!oldSettings.isEnabled()) {
                oldSettings.mergeCachedParams(jsonObject, null);
            }
        } catch (Throwable e) {
            // ignored
        }

        // Parsed before the update time is added to the JSON, so the object gets its time from
        // setUpdateTime below.
        RemoteConfig strategy = RemoteConfig.fromJson(jsonObject);
        try {
            // inject update time
            jsonObject.put(RemoteConfig.ConfigKeys.KEY_UPDATE_TIME, System.currentTimeMillis());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (strategy != null) {
            strategy.setUpdateTime(System.currentTimeMillis());
        }
        SpPrefs.putString(context, "velvatra_strategy", appId, jsonObject.toString());
        return strategy;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Silently returns without a context, appId or appKey. Unlike startRequest it neither checks
     * nor sets loading, so it can run beside a request started there; its results still reach the
     * same listeners through onAppStrategyResponse and notifyListeners.
     */
    public void refreshAppStrategy() {
        final SdkManager sdkManager = SdkManager.getInstance();
        String appId = sdkManager.getAppId();
        final String appKey = sdkManager.getAppKey();
        final Context context = this.context;
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        RemoteConfig localAppStrategy = getAppStrategyByAppId(appId);
        Map<String, String> cacheParams = new HashMap<>();
        // The built-in default sends an empty cache map; a server strategy sends its merged cache.
        if (!localAppStrategy.enabled) {
            cacheParams = localAppStrategy.getMergedCache();
        }
        TypedRequest request = new TypedRequest(context, appId, appKey, cacheParams);
        request.execute(0, new ResultListener() {
            @Override
            public void onState(int statusCode) {
            }

            @Override
            public void onData(int statusCode, Object data) {
                // The status code is passed as the type argument, which onAppStrategyResponse does
                // not read.
                onAppStrategyResponse(context, statusCode, data, appId);
            }

            @Override
            public void onError(int statusCode, String errorInfo, ErrorInfo errorDetail) {
                notifyListeners(null, errorInfo != null ? errorInfo : "Request Strategy error.");
            }

            @Override
            public void onCancel(int statusCode) {
                notifyListeners(null, "Request cancel");
            }
        });
    }


    /**
     * One init request's state: completed is set once a result or failure is delivered, timedOut
     * once the pre-strategy timer has fired, and timerRunning between scheduling and firing or
     * cancelling. The synchronized methods serialise the timer and server paths on this object.
     */
    public class StrategyRequest {
        public final AppStrategyManager owner;
        public String tag;
        public RequestCallback callback;
        public RemoteConfig preStrategy;
        public RemoteConfig currentStrategy;
        public RemoteConfig fallbackStrategy;

        public AtomicBoolean completed = new AtomicBoolean(false);

        public AtomicBoolean timedOut = new AtomicBoolean(false);
        public AtomicBoolean timerRunning = new AtomicBoolean(false);
        public AdRequest timerTask;

        public StrategyRequest(RequestCallback callback) {
            this.owner = AppStrategyManager.this;
            this.tag = "velvatra_" + StrategyRequest.class.getSimpleName();
            this.callback = callback;
        }

        public void setPreStrategy(RemoteConfig preStrategy) {
            // currentStrategy starts as the stored strategy and is what onServerStrategy compares
            // the server result against unless the timer replaces it.
            this.preStrategy = preStrategy;
            this.currentStrategy = preStrategy;
        }

        /**
         * No timer when the stored strategy is a server one (enabled false) or no pre strategy was
         * given; the argument, not the field, becomes fallbackStrategy. A timeout of zero or less
         * runs the task at once on the calling thread.
         */
        public void startPreTimeout(final RemoteConfig preStrategy, long timeoutMillis) {
            RemoteConfig s = this.preStrategy;
            if (s != null && !s.isEnabled()) {
                Logger.logError(tag, "checkToStartTimeout, has local cache strategy, no need to start timer for pre strategy");
                return;
            }
            if (preStrategy == null) {
                Logger.logError(tag, "checkToStartTimeout, not found pre strategy, no need to start timer for pre strategy");
                return;
            }
            timerRunning.set(true);
            fallbackStrategy = preStrategy;
            Logger.logError(tag, "checkToStartTimeout, found pre strategy, need to start timer for pre strategy");
            timerTask = new AdRequest() {
                @Override
                public void run() {
                    // Applied with isInitialized false, so SdkManager gets it through
                    // updateStrategy before the caller hears reason "3".
                    owner.applyStrategy(preStrategy, false);
                    onPreTimerUp("3", preStrategy);
                }
            };
            if (timeoutMillis <= 0) {
                timerTask.run();
            } else {
                AdManager.getInstance().schedule(timerTask, timeoutMillis, false);
            }
        }

        public synchronized void onPreTimerUp(String reason, RemoteConfig strategyConfig) {
            Logger.logInfo(tag, "pre strategy timer up");
            // Marked even after completion so a later failure does not apply the fallback a second
            // time.
            timedOut.set(true);
            timerRunning.set(false);

            // A server result already delivered wins; the caller is not told about the pre
            // strategy then.
            if (completed.get()) {
                return;
            }
            currentStrategy = strategyConfig;
            if (callback != null) {
                callback.onStrategyReady(reason, strategyConfig);
            }
        }

        /**
         * Cancels a pending timer first. A null strategy turns into a failure; otherwise the
         * reason is "4" when the mediation switches against currentStrategy and "1" otherwise.
         */
        public synchronized void onServerStrategy(RemoteConfig strategyConfig) {
            if (timerRunning.get()) {
                AdManager.getInstance().cancel(this.timerTask);
            }
            if (strategyConfig == null) {
                onServerFailed("Failed to request config: return empty");
                return;
            }
            boolean switched = owner.checkToCallbackSwitch(strategyConfig, currentStrategy);
            if (switched) {
                deliverStrategy("4", strategyConfig);
            } else {
                deliverStrategy("1", strategyConfig);
            }
        }

        /**
         * When the timer already fired, the caller hears onStrategyFallback, telling it the "3"
         * strategy it got earlier is now replaced.
         */
        public synchronized void deliverStrategy(String reason, RemoteConfig strategyConfig) {
            completed.set(true);
            if (callback != null) {
                if (timedOut.get()) {
                    callback.onStrategyFallback(reason, strategyConfig);
                } else {
                    callback.onStrategyReady(reason, strategyConfig);
                }
            }
        }

        /**
         * getAndSet lets only the first completion through. Before the timer fired, the fallback
         * is applied and reported as "3"; after it fired, or with no fallback, the caller gets
         * onStrategyFailed, even though a timed-out caller already received "3".
         */
        public synchronized void onServerFailed(String errmsg) {
            if (timerRunning.get()) {
                AdManager.getInstance().cancel(this.timerTask);
            }
            if (completed.getAndSet(true)) {
                return;
            }

            if (fallbackStrategy != null && !timedOut.get()) {
                Logger.logInfo(tag, "failed to get server strategy, use pre strategy");
                // Applied as the timer task does, which was cancelled above before it ran.
                owner.applyStrategy(fallbackStrategy, false);
                if (callback != null) {
                    callback.onStrategyReady("3", fallbackStrategy);
                }
            } else {
                if (callback != null) {
                    callback.onStrategyFailed(errmsg);
                }
            }
        }
    }

    /**
     * A valid stored strategy is applied and reported as "2" without a request. Otherwise a
     * StrategyRequest is built, an optional pre-strategy timer started, a one-shot callback
     * registered and startRequest called.
     */
    public void requestStrategyForInit(final String appId, final String appKey, long initTimeout, RequestCallback callback) {
        Logger.logInfo(TAG, "requestStrategyForInit enter, staticAppStrategy=" + (staticAppStrategy == null ? "null" : ("isLocal=" + staticAppStrategy.isEnabled() + ",updateTime=" + staticAppStrategy.getUpdateTime())));
        // This check consumes forceRefresh, so a set flag forces the server path exactly once.
        if (!isStrategyExpired(appId)) {
            applyStrategy(staticAppStrategy, false);
            Logger.logInfo(TAG, "has valid local cache strategy, no need to request server strategy");
            if (callback != null) {
                callback.onStrategyReady("2", staticAppStrategy);
            }
            return;
        }

        Logger.logInfo(TAG, "requestStrategyForInit: strategy invalid, will request from server");
        // When forceRefresh cut the expiry check short, the static strategy was not loaded yet;
        // this call loads it or builds the default.
        getAppStrategyByAppId(appId);
        RemoteConfig localStrategy = staticAppStrategy;
        final StrategyRequest request = new StrategyRequest(callback);
        request.setPreStrategy(localStrategy);
        RemoteConfig firstLevel = null;
        // Only the built-in default asks strategyStore for a pre strategy; with a stored server
        // strategy firstLevel stays null and no timer starts.
        if (localStrategy.enabled) {
            firstLevel = fetchStrategy(appId);
        }
        request.startPreTimeout(firstLevel, initTimeout);
        // Registered before startRequest so the answer cannot arrive unseen; if a request is
        // already running, startRequest returns and this callback waits for that request's result.
        addCallback(new StrategyCallback() {
            @Override
            public void onStrategy(RemoteConfig strategyConfig) {
                if (request != null) {
                    request.onServerStrategy(strategyConfig);
                }
            }

            @Override
            public void onError(String error) {
                if (request != null) {
                    request.onServerFailed("Failed to request config: " + error);
                }
            }
        });
        startRequest(appId, appKey);
    }

    /**
     * With RT on and the main strategy valid, only an on-demand RT request is sent and the
     * callback gets the strategy chosen here whatever the RT outcome. An expired strategy, changed
     * custom map or RT off goes through requestStrategyInternal.
     */
    public void requestStrategyForLoadAuto(final RemoteConfig strategy, String plId, String fmtKey, final StrategyCallback callback) {
        boolean useRt = shouldUseRtChannel();
        Logger.logInfo(TAG, "[v4210] requestStrategyForLoadAuto: plId=" + plId + ", fmtKey=" + fmtKey + ", useRt=" + useRt);
        if (useRt) {
            // Main strategy expired or custom changed -> full reload instead of RT only
            boolean mainStExpired = isStrategyExpired(SdkManager.getInstance().getAppId());
            if (mainStExpired) {
                Logger.logInfo(TAG, "[v4210] requestStrategyForLoadAuto: \u4e3b\u7b56\u7565\u8fc7\u671f/custom\u53d8\u66f4 \u2192 \u5168\u91cf\u91cd\u62c9\uff08\u975e\u4ec5 RT\uff09");
                requestStrategyInternal(strategy, callback);
                return;
            }
            // Main strategy still valid: RT fetches only the placement / smart cache update
            RemoteConfig currentStrategy = strategy != null ? strategy : staticAppStrategy;
            if (currentStrategy == null) {
                if (callback != null) callback.onError("No strategy available");
                return;
            }
            // plId wins over fmtKey: plId "p1" gives "placement", a null plId with fmtKey "f"
            // gives "smart_cache", and both null give "none".
            String type = plId != null ? "placement" : (fmtKey != null ? "smart_cache" : "none");
            final RemoteConfig finalStrategy = currentStrategy;
            RealTimeStrategyManager.getInstance().requestOnDemand(type, plId, fmtKey, new RealTimeStrategyManager.RequestCallback() {
                @Override
                public void onSuccess() {
                    // The callback receives the strategy chosen before the request, not a strategy
                    // rebuilt from the RT answer.
                    if (callback != null) callback.onStrategy(finalStrategy);
                }

                @Override
                public void onFailure(String error) {
                    // RT failure: continue with the current strategy, no error
                    Logger.logInfo(TAG, "requestStrategyForLoadAuto: RT failed, fallback with current strategy: " + error);
                    if (callback != null) callback.onStrategy(finalStrategy);
                }

                @Override
                public void onSkipped() {
                    if (callback != null) callback.onStrategy(finalStrategy);
                }
            });
            return;
        }

        // RT disabled
        requestStrategyInternal(strategy, callback);
    }

    /**
     * A non-null strategy is delivered at once and marks the request handled; the server answer is
     * then used only for switch detection and recording. A request is started only when
     * needsRequest says so and none is already loading.
     */
    public void requestStrategyInternal(final RemoteConfig strategy, final StrategyCallback callback) {
        final AtomicBoolean handled = new AtomicBoolean(false);
        if (strategy != null) {
            handled.set(true);
            if (callback != null) {
                callback.onStrategy(strategy);
            }
        }

        if (!needsRequest(strategy)) {
            return;
        }

        addCallback(new StrategyCallback() {
            @Override
            public void onStrategy(RemoteConfig newStrategy) {

                // With a null current strategy compareSwitchType returns "1", so the first server
                // strategy never counts as a switch.
                boolean switched = newStrategy != null && checkToCallbackSwitch(newStrategy, strategy);
                SdkManager.getInstance().recordStrategy(newStrategy);
                if (switched) {
                    SdkManager.getInstance().notifyStrategyChanged("4",newStrategy, null);
                }
                // A caller already served with the old strategy is not called a second time.
                if (handled.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onStrategy(newStrategy);
                }
            }

            @Override
            public void onError(String error) {
                if (handled.get()) {
                    return;
                }
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        if (!isLoading()) {
            startRequest(SdkManager.getInstance().getAppId(), SdkManager.getInstance().getAppKey());
        }
    }

    /**
     * Short-circuits: a null strategy or the built-in default needs a request without checking
     * expiry; only otherwise is isStrategyExpired called, which may consume forceRefresh.
     */
    public boolean needsRequest(RemoteConfig staticSettings) {
        return staticSettings == null || staticSettings.isEnabled() || getInstance(context).isStrategyExpired(SdkManager.getInstance().getAppId());
    }

    /**
     * Full refresh (INIT) entry: clears the RT overlays, takes macCache from the advanced config,
     * resets the ChannelSelector and re-inits or shuts down its TCP channel, then rebuilds rtStrategy.
     */
    public void onInitResponse(RemoteConfig settings) {
        // A full refresh drops every RT overlay so the rebuilt strategy reflects the new settings
        // alone; a null settings object changes nothing.
        if (settings == null) return;
        lastAppRtJson = null;
        rtPlaceSettings.clear();
        rtSmartCacheConfigs.clear();
        // m_a_c is snapshotted from advancedConfig
        macCache = settings.getAdvancedConfig() != null ? settings.getAdvancedConfig() : new JSONObject();
        ChannelSelector cs = RealTimeStrategyManager.getInstance().getChannel();
        if (cs != null) {
            // The TCP decision uses the new settings' TcpConfig, not the current static one; a
            // missing selector skips all channel changes.
            cs.resetSessionDisabled();
            TcpConfig tc = settings.getTcpCfg();
            if (tc != null && tc.isTcpEnabled()) {
                cs.initTcp(tc, getSecretBytes(), getHmacSaltBytes());
                Logger.logInfo(TAG, "onInitResponse: TCP rebuilt after full refresh");
            } else {
                cs.shutdownTcp();
                Logger.logInfo(TAG, "onInitResponse: TCP shutdown (tcp_enable=false)");
            }
        }
        // rebuild rtStrategy: rtStrategy = staticAppStrategy source + current RT overlay layer
        rebuildRtStrategy();
        Logger.logInfo(TAG, "onInitResponse: RT overlays cleared, macCache refreshed, rtst rebuilt");
    }

    /**
     * RT response entry.
     * <pre>
     *   app         : non-empty app_st replaces lastAppRtJson; empty keeps the last one
     *   none        : non-empty app_st is merged key by key into lastAppRtJson.app_st
     *   placement   : non-empty pls replaces rtPlaceSettings; empty keeps them
     *   smart_cache : non-empty app_st.smart_cache_cfg replaces rtSmartCacheConfigs; empty keeps them
     * </pre>
     * Then m_a_c is merged into macCache, tcp_cfg is applied, other top-level fields are merged
     * into lastAppRtJson and rtStrategy is rebuilt.
     */
    public void onRtResponse(JSONObject rtData, String type) {
        // Null data or type does nothing, and any exception is swallowed, which can leave the
        // overlays partly updated without the rebuild at the end. An unknown type skips the switch
        // but still runs the m_a_c, tcp_cfg and top-level merges.
        if (rtData == null || type == null) return;
        try {
            // Raw dump of the RT body, truncated to 800 chars
            String rawText = rtData.toString();
            // Example: a 1000-character body is logged as its first 800 characters followed by the
            // note with total=1000B.
            if (rawText.length() > 800) rawText = rawText.substring(0, 800) + "...(truncated, total=" + rawText.length() + "B)";
            Logger.logInfo(TAG, "[v4210-rtdump] onRtResponse RAW: type=" + type + ", body=" + rawText);

            switch (type) {
                case "app": {
                    JSONObject ar = rtData.optJSONObject("app_st");
                    // Replace app snapshot with non-empty app_st; null/empty keeps last snapshot
                    if (ar != null && ar.length() > 0) {
                        // The whole response becomes the snapshot, so its other top-level keys
                        // come along with app_st.
                        lastAppRtJson = rtData;
                        Logger.logInfo(TAG, "[v4210] onRtResponse: type=app, lastAppRtJson REPLACED (newAppSt.size=" + ar.length() + ")");
                    } else {
                        Logger.logInfo(TAG, "[v4210] onRtResponse: type=app, empty app_st, lastAppRtJson KEPT");
                    }
                    JSONObject afterApp = lastAppRtJson != null ? lastAppRtJson.optJSONObject("app_st") : null;
                    Logger.logInfo(TAG, "[v4210-rtdump] type=app after: lastAppRtJson.keys="
                            + (lastAppRtJson != null ? lastAppRtJson.names() : "null")
                            + ", app_st.keys=" + (afterApp != null ? afterApp.names() : "null"));
                    break;
                }
                case "none": {
                    // Merge app_st sub fields into lastAppRtJson.app_st instead of replacing it
                    JSONObject mt = rtData.optJSONObject("app_st");
                    if (mt != null && mt.length() > 0) {
                        // Creates the snapshot and its app_st on demand, so a first "none"
                        // response works without an earlier "app" one.
                        if (lastAppRtJson == null) lastAppRtJson = new JSONObject();
                        JSONObject existingAppSt = lastAppRtJson.optJSONObject("app_st");
                        if (existingAppSt == null) {
                            existingAppSt = new JSONObject();
                            lastAppRtJson.put("app_st", existingAppSt);
                        }
                        for (java.util.Iterator<String> k = mt.keys(); k.hasNext(); ) {
                            String key = k.next();
                            existingAppSt.put(key, mt.get(key));
                        }
                        Logger.logInfo(TAG, "[v4210] onRtResponse: type=none, app_st merged " + mt.length() + " subfields");
                    } else {
                        Logger.logInfo(TAG, "[v4210] onRtResponse: type=none, lastAppRtJson.app_st KEPT (no app_st in response)");
                    }
                    JSONObject afterNone = lastAppRtJson != null ? lastAppRtJson.optJSONObject("app_st") : null;
                    Logger.logInfo(TAG, "[v4210-rtdump] type=none after: lastAppRtJson.keys="
                            + (lastAppRtJson != null ? lastAppRtJson.names() : "null")
                            + ", app_st.keys=" + (afterNone != null ? afterNone.names() : "null"));
                    break;
                }
                case "placement": {
                    // Empty pls keeps previous entries; non-empty pls replaces them whole
                    JSONArray pa = rtData.optJSONArray("pls");
                    if (pa != null && pa.length() > 0) {
                        // Cleared first so placements missing from the new list do not survive.
                        rtPlaceSettings.clear();
                        JsonConfigUtils.putEntriesFromArray(rtPlaceSettings, pa);
                        Logger.logInfo(TAG, "[v4210] onRtResponse: rtPls replaced, size=" + rtPlaceSettings.size() + ", arr=" + pa.length());
                    } else {
                        Logger.logInfo(TAG, "[v4210] onRtResponse: type=placement, empty pls, rtPls KEPT (size=" + rtPlaceSettings.size() + ")");
                    }
                    Logger.logInfo(TAG, "[v4210-rtdump] type=placement after: rtPls.keys=" + rtPlaceSettings.keySet());
                    break;
                }
                case "smart_cache": {
                    // smart_cache_cfg is read from the app_st sub-object, not from the top level.
                    JSONObject appSt = rtData.optJSONObject("app_st");
                    JSONObject scJson = appSt != null ? appSt.optJSONObject("smart_cache_cfg") : null;
                    if (scJson != null && scJson.length() > 0) {
                        // Cleared first so formats missing from the new config do not survive.
                        rtSmartCacheConfigs.clear();
                        JsonConfigUtils.putPlacementConfigs(rtSmartCacheConfigs, scJson);
                        Logger.logInfo(TAG, "[v4210] onRtResponse: rtSmartCacheCfg replaced, size=" + rtSmartCacheConfigs.size()
                                + ", appSt=" + (appSt != null) + ", smartCacheCfg=true");
                    } else {
                        Logger.logInfo(TAG, "[v4210] onRtResponse: type=smart_cache, empty smart_cache_cfg, rtSmartCacheCfg KEPT (size="
                                + rtSmartCacheConfigs.size() + ", appSt=" + (appSt != null) + ", scJson=" + (scJson != null) + ")");
                    }
                    Logger.logInfo(TAG, "[v4210-rtdump] type=smart_cache after: rtSmartCacheCfg.keys=" + rtSmartCacheConfigs.keySet() + ", scJson=" + (scJson != null ? scJson.toString() : "null"));
                    break;
                }
            }
            // Merge m_a_c into macCache and apply tcp_cfg
            macCache = JsonConfigUtils.mergeAll(macCache, rtData.optJSONObject("m_a_c"));
            updateRtTcpConfig(rtData);

            // Other top-level fields (all but tcp_cfg/custom/update_time/app_st/pls/smart_cache_cfg/m_a_c)
            // are written to the top level of lastAppRtJson.
            JSONObject merged = lastAppRtJson != null ? lastAppRtJson : new JSONObject();
            boolean topLevelChanged = false;
            for (Iterator<String> it = rtData.keys(); it.hasNext(); ) {
                String key = it.next();
                if ("app_st".equals(key) || "pls".equals(key)
                        || "smart_cache_cfg".equals(key) || "m_a_c".equals(key)
                        || "tcp_cfg".equals(key) || "custom".equals(key)) {
                    continue;
                }
                // update_time is never copied into the snapshot, so the RT layer cannot override
                // it.
                if("update_time".equals(key)){
                    continue;
                }
                merged.put(key, rtData.get(key));
                topLevelChanged = true;
            }
            if (topLevelChanged) {
                lastAppRtJson = merged;
                Logger.logInfo(TAG, "[v4210] onRtResponse: top-level fields merged into lastAppRtJson (type=" + type + ", keys=" + rtData.names() + ")");
            }

            // Rebuild rtStrategy with the new overlays
            rebuildRtStrategy();
            // Refresh event configuration
            EventManager.getInstance().rebuildEventConfig(false);
            // App-level RT updates also refresh the strategy held by SdkManager
            if ("app".equals(type) || "none".equals(type)) {
                RemoteConfig refreshed = getAppStrategyByAppId(SdkManager.getInstance().getAppId());
                if (refreshed != null) {
                    SdkManager.getInstance().setStrategy(refreshed);
                    AnrDynamicManager.getInstance().refreshRange();
                }
            }

        } catch (Throwable e) {
            // best-effort
        }
    }

    /** Looks up a placement setting in the RT overlay and the static strategy's placement map. */
    public StrategyConfig getPlaceSetting(String plId) {
        // A null id returns null. The lookup receives the RT overlay map before the static
        // strategy's map; a null static map is passed as null.
        if (plId == null) return null;
        Map<String, StrategyConfig> mainPlSettings = staticAppStrategy != null ? staticAppStrategy.getSlotRules() : null;
        StrategyConfig result = JsonConfigUtils.lookup(plId, rtPlaceSettings, mainPlSettings);
        Logger.logInfo(TAG, "[v4210] getPlaceSettingWithRt: plId=" + plId
                + ", fromRt=" + rtPlaceSettings.containsKey(plId)
                + ", found=" + (result != null) + (result != null ? (", source=" + result.getDefaultMode()) : ""));
        if (result != null) {
            java.util.List<AdUnitConfig> units = result.getGroups();
            // Unit and mediation id lists are built only for the log line and do not affect the
            // result.
            StringBuilder unitIdsSb = new StringBuilder("[");
            StringBuilder mediationIdsSb = new StringBuilder("[");
            if (units != null) {
                for (int ui = 0; ui < units.size(); ui++) {
                    if (ui > 0) { unitIdsSb.append(","); mediationIdsSb.append(","); }
                    unitIdsSb.append(units.get(ui).getUnitId());
                    mediationIdsSb.append(units.get(ui).getMediationId());
                }
            }
            unitIdsSb.append("]");
            mediationIdsSb.append("]");
            Logger.logInfo(TAG, "[v4210-rtdump] getPlaceSettingWithRt detail: plId=" + plId
                    + ", format=" + result.getFormat()
                    + ", cacheNum=" + result.getCacheNum()
                    + ", source=" + result.getDefaultMode()
                    + ", units.size=" + (units != null ? units.size() : 0)
                    + ", unitIds=" + unitIdsSb.toString()
                    + ", mediationIds=" + mediationIdsSb.toString());
        }
        return result;
    }

    /** Looks up a smart cache config in the RT overlay and the static strategy's smart cache map. */
    public SmartCacheConfig getSmartCacheConfig(String fmtKey) {
        // A null key returns null; same lookup order as getPlaceSetting, with the smart cache
        // maps.
        if (fmtKey == null) return null;
        Map<String, SmartCacheConfig> mainSmart = staticAppStrategy != null ? staticAppStrategy.getSmartCacheConfigs() : null;
        SmartCacheConfig result = JsonConfigUtils.lookup(fmtKey, rtSmartCacheConfigs, mainSmart);
        Logger.logInfo(TAG, "[v4210] getSmartCacheConfigWithRt: fmtKey=" + fmtKey
                + ", fromRt=" + rtSmartCacheConfigs.containsKey(fmtKey)
                + ", found=" + (result != null));
        if (result != null) {
            Logger.logInfo(TAG, "[v4210-rtdump] getSmartCacheConfigWithRt detail: fmt=" + fmtKey
                    + ", sw=" + result.getSwitchState()
                    + ", min=" + result.getMin()
                    + ", max=" + result.getMax()
                    + ", enabled=" + result.isEnabled()
                    + ", plIds.size=" + (result.getPlacementIds() != null ? result.getPlacementIds().size() : 0)
                    + ", plIds=" + result.getPlacementIds());
        }
        return result;
    }

    public JSONObject getMacCache() {
        return macCache;
    }

    /**
     * Whether the RT channel is enabled in the static strategy's TcpConfig.
     */
    public boolean shouldUseRtChannel() {
        // Reads the static strategy only, so RT flags in the rebuilt overlay have no effect here;
        // updateRtTcpConfig changes the static TcpConfig directly.
        RemoteConfig s = staticAppStrategy;
        if (s == null) {
            Logger.logInfo(TAG, "[v4210] shouldUseRtChannel: false (no strategy)");
            return false;
        }
        TcpConfig tc = s.getTcpCfg();
        if (tc == null) {
            Logger.logInfo(TAG, "[v4210] shouldUseRtChannel: false (no TcpConfig)");
            return false;
        }
        if (!tc.isRtEnabled()) {
            Logger.logInfo(TAG, "[v4210] shouldUseRtChannel: false (rtEnable=false)");
            return false;
        }
        return true;
    }

    public TcpConfig getTcpConfig() {
        // Null when no static strategy is loaded or it has no TcpConfig.
        RemoteConfig s = staticAppStrategy;
        return s == null ? null : s.getTcpCfg();
    }

    /** UTF-8 bytes of the app key, passed to the TCP channel as its secret. */
    public byte[] getSecretBytes() {
        // Null when the app key is empty or encoding fails; the result is passed to initTcp
        // unchanged.
        String key = SdkManager.getInstance().getAppKey();
        if (TextUtils.isEmpty(key)) return null;
        try { return key.getBytes("UTF-8"); } catch (Throwable e) { return null; }
    }

    /**
     * UTF-8 bytes of the app id, used as HMAC salt for the TCP channel.
     * Returns null when the app id is empty, which disables HMAC.
     */
    public byte[] getHmacSaltBytes() {
        String appId = SdkManager.getInstance().getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.logInfo(TAG, "resolveHmacSalt: appId is empty, HMAC will be disabled");
            return null;
        }
        try { return appId.getBytes("UTF-8"); } catch (Throwable e) { return null; }
    }

    // === Getters ===
    public ConcurrentHashMap<String, StrategyConfig> getRtPlaceSettings() { return rtPlaceSettings; }
    public ConcurrentHashMap<String, SmartCacheConfig> getRtSmartCacheConfigs() { return rtSmartCacheConfigs; }
    public JSONObject getLastAppRtJson() { return lastAppRtJson; }
    /**
     * Same preference as getAppStrategyByAppId, but never loads: both can be null before the first
     * load.
     */
    public RemoteConfig getCurrentStrategy() { return rtStrategy != null ? rtStrategy : staticAppStrategy; }
}
