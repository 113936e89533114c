package com.velvatra.core.load;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.velvatra.core.api.AdFilterConfig;
import com.velvatra.core.api.MCDebuggerConfig;
import com.velvatra.core.api.MCDevPrivacyConfig;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCMediationCustomHandler;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.api.MCMediationSwitchListener;
import com.velvatra.core.api.PrivacyInfo;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.config.AnrCircuitBreaker;
import com.velvatra.core.defaults.ApplicationBootTracker;
import com.velvatra.core.defaults.CompositeHandler;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.mediation.MediationUtilsFacade;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.ErrorInfo2;
import com.velvatra.core.util.AdLoadConfigUtils;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.Md5Util;
import com.velvatra.core.util.MediationHelper;
import com.velvatra.core.util.SpPrefs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's core singleton behind the public VELVATRA calls: start-up, the app's ids, settings and
 * privacy state, the kill switch, report ids, ANR figures and thread hand-offs.
 * <p>
 * The app strategy itself is held by AppStrategyManager, privacy state by one PrivacyInfo, ANR
 * figures by MediationUtilsFacade, threads by ThreadManager; this class forwards to them.
 */
public class SdkManager {
    public static final String TAG = "SdkManager";

    /** Kill switch: the time until which the server refuses this app (written by HttpLoader). */
    public static final String SP_APP_DELETE = "velvatra_app_is_delete";
    public static final String SP_KEY_DELETE = "is_delete";
    /** First init time of this install. */
    public static final String SP_INIT = "velvatra_init";
    public static final String SP_KEY_FIRST_INIT = "first_init_time";

    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static volatile SdkManager instance;

    /** "1" when this process made the install's first init, "0" otherwise. */
    public static volatile String firstLaunchFlag = "0";

    public volatile Context context;
    public volatile String appId;
    public volatile String appKey;
    public volatile String appInfo;
    public volatile long sdkStartTime;
    public volatile long firstInitTime;

    /** initWithoutStart has stored context and ids. */
    public volatile boolean ready;
    /** start has run: init has been called. */
    public volatile boolean started;
    /** The answer given to init listeners, null until the first strategy result. */
    public volatile MCInitResult initResult;
    public final List<MCInitListener> initListeners = new ArrayList<>();
    public volatile ApplicationBootTracker bootTracker;

    /** Reason code of the strategy in use: "1" server, "2" cache, "3" pre strategy, "4" switched. */
    public volatile String ruleSource;
    public volatile long waitingSettingTimeout;
    public volatile MCMediationSwitchListener switchListener;
    public final Set<String> autoLoadDisabled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Cache keys the server refused (HTTP 699), with the time the refusal ends. */
    public final Map<String, Long> deletedKeys = new ConcurrentHashMap<>();

    public final PrivacyInfo privacyInfo = new PrivacyInfo();
    public volatile boolean privacySettingEnable = true;

    public volatile String channel;
    public volatile String subChannel;
    /** The app's custom rules, null when there are none. */
    public volatile Map<String, Object> customMap;
    /** The app set its custom rules in this process. */
    public volatile boolean customRuleSet;
    public volatile String userId;
    public volatile boolean muted;
    public volatile boolean logDebug;
    public volatile MCDebuggerConfig debuggerConfig;
    public volatile AdFilterConfig filterConfig;
    public volatile MCMediationCustomHandler customHandler;
    /** This build is not the China-region SDK. */
    public final boolean cnSdk = false;

    /** No ex/od handler ships with the SDK, so the composite forwards to none. */
    public final CompositeHandler compositeHandler = new CompositeHandler(null, null);

    /** Process session id, made once per process. */
    public final String psid;
    /** Id of the current SDK start, renewed by each start. */
    public volatile String requestId;

    public SdkManager() {
        psid = newId("psid");
        requestId = psid;
    }

    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    public static String newId(String base) {
        return Md5Util.md5HexLower(base + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID());
    }

    // ==================== lifecycle ====================

    public void init(Context context, String appId, String appKey, MCInitListener listener) {
        initWithoutStart(context, appId, appKey);
        start(listener);
    }

    /**
     * Keeps the context, ids and times and readies the device info; nothing is requested yet.
     */
    public synchronized void initWithoutStart(Context context, String appId, String appKey) {
        setContext(context);
        this.appId = appId;
        this.appKey = appKey;
        sdkStartTime = System.currentTimeMillis();
        long first = SpPrefs.getLong(this.context, SP_INIT, SP_KEY_FIRST_INIT, 0L);
        if (first <= 0) {
            first = sdkStartTime;
            SpPrefs.putLong(this.context, SP_INIT, SP_KEY_FIRST_INIT, first);
            firstLaunchFlag = "1";
        }
        firstInitTime = first;
        DeviceInfo.init(this.context);
        compositeHandler.initDeviceInfo(this.context);
        ready = true;
    }

    /**
     * Starts the SDK once: event storage, the boot tracker and the app strategy request. The
     * listener (and every one added before the answer) is told the result on the main thread.
     */
    public void start(MCInitListener listener) {
        final String id;
        final String key;
        synchronized (this) {
            if (!ready) {
                if (listener != null) {
                    answer(listener, MCInitResult.create("Please call init() first for initialization"));
                }
                return;
            }
            addInitListener(listener);
            if (started) {
                return;
            }
            started = true;
            id = appId;
            key = appKey;
            requestId = newId(id);
        }
        Logger.logInfo(TAG, "start, appId=" + id);
        EventManager.getInstance().init();
        registerBootTracker();

        AppStrategyManager strategyManager = AppStrategyManager.getInstance(context);
        if (strategyManager.getContext() == null) {
            strategyManager.setContext(context);
        }
        long timeout = waitingSettingTimeout;
        if (timeout <= 0) {
            RemoteConfig stored = strategyManager.getAppStrategyByAppId(id);
            timeout = stored != null ? stored.getInitTimeout() : 0L;
        }
        strategyManager.requestStrategyForInit(id, key, timeout, new AppStrategyManager.RequestCallback() {
            @Override
            public void onStrategyReady(String reason, RemoteConfig settings) {
                onInitStrategy(reason, settings);
            }

            @Override
            public void onStrategyFallback(String reason, RemoteConfig settings) {
                onInitStrategy(reason, settings);
            }

            @Override
            public void onStrategyFailed(String error) {
                Logger.logError(TAG, "init strategy failed: " + error);
                notifyStrategyChanged(null, null, error);
            }
        });
    }

    public final void onInitStrategy(String reason, RemoteConfig settings) {
        Logger.logInfo(TAG, "init strategy ready, reason=" + reason);
        recordStrategy(settings);
        notifyStrategyChanged(reason, settings, null);
    }

    /**
     * Event 21 (app start) is sent once per foreground session from the Application's activity
     * callbacks.
     */
    public final void registerBootTracker() {
        Context app = context;
        if (bootTracker != null || !(app instanceof Application)) {
            return;
        }
        boolean foreground = false;
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            foreground = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable ignored) {
        }
        bootTracker = new ApplicationBootTracker(foreground);
        ((Application) app).registerActivityLifecycleCallbacks(bootTracker);
    }

    /** True once init (or start) has been called. */
    public boolean isInitialized() {
        return started;
    }

    /**
     * A listener added before the init answer is queued; one added later is answered at once.
     * Answers run on the main thread.
     */
    public void addInitListener(MCInitListener listener) {
        if (listener == null) {
            return;
        }
        MCInitResult result;
        synchronized (initListeners) {
            result = initResult;
            if (result == null) {
                initListeners.add(listener);
                return;
            }
        }
        answer(listener, result);
    }

    /**
     * Sets the init answer and tells the queued listeners. A success replaces an earlier failure,
     * so listeners added later see the working state.
     */
    public final void finishInit(MCInitResult result, boolean failure) {
        List<MCInitListener> pending;
        synchronized (initListeners) {
            if (initResult == null || (!failure && initResult.getErrorMsg() != null)) {
                initResult = result;
            }
            pending = new ArrayList<>(initListeners);
            initListeners.clear();
        }
        for (MCInitListener listener : pending) {
            answer(listener, result);
        }
    }

    public final void answer(final MCInitListener listener, final MCInitResult result) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onMediationInitFinished(result);
            }
        });
    }

    /**
     * The per-network part of the init answer: the strategy's networks whose adapter class is
     * present, and for the others why it could not be made. Networks initialise on first load.
     */
    public final MCInitResult buildInitResult(RemoteConfig settings) {
        List<Integer> success = new ArrayList<>();
        Map<Integer, String> failed = new HashMap<>();
        try {
            MCMediationConfig config = AdLoadConfigUtils.buildMediationConfig(settings);
            if (config != null) {
                for (MCMediationInfo info : config.getMediationInfoList()) {
                    ErrorInfo2 found = MediationHelper.findAdapter(info);
                    if (found.adapter != null) {
                        success.add(info.getMediationId());
                    } else {
                        failed.put(info.getMediationId(), found.resolveMessage("adapter not found: " + info.getMediationAdapterClass()));
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "buildInitResult error: " + e);
        }
        return MCInitResult.create(success, failed);
    }

    // ==================== context, ids ====================

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context;
    }

    /** Keeps the application context of the given one. */
    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setAppContext(Context context) {
        setContext(context);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    /** The salt of request signatures: the app key. */
    public String getSignKey() {
        return appKey;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    // ==================== version, time ====================

    public String getSdkVersion() {
        return VELVATRA.getSDKVersionName();
    }

    public long getSdkStartTime() {
        return sdkStartTime;
    }

    public long getFirstInitTime() {
        return firstInitTime;
    }

    public long getDaysFromFirstInit() {
        if (firstInitTime <= 0) {
            return 0;
        }
        return Math.max(0, (System.currentTimeMillis() - firstInitTime) / DAY_MS);
    }

    public static String getFirstLaunchFlag() {
        return firstLaunchFlag;
    }

    /** The name the user gave the device, or its model. */
    public String getDeviceName() {
        String name = null;
        try {
            if (context != null) {
                name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            }
        } catch (Throwable ignored) {
        }
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    // ==================== strategy ====================

    /** The app strategy in use (real-time overlay first), null before one is loaded. */
    public RemoteConfig getRemoteConfig() {
        return AppStrategyManager.getInstance(context).getCurrentStrategy();
    }

    /** A strategy from the server became current: event settings are rebuilt and flushed. */
    public void setStrategy(RemoteConfig strategy) {
        rebuildEventConfig(true);
    }

    /** A cached or pre strategy became current: event settings are rebuilt if they changed. */
    public void updateStrategy(RemoteConfig strategy) {
        if (strategy != null && AppStrategyManager.staticAppStrategy != strategy) {
            AppStrategyManager.staticAppStrategy = strategy;
            AppStrategyManager.getInstance(context).rebuildRtStrategy();
        }
        rebuildEventConfig(false);
    }

    public final void rebuildEventConfig(final boolean force) {
        final EventManager eventManager = EventManager.getInstance();
        eventManager.post(new Runnable() {
            @Override
            public void run() {
                if (eventManager.getEventConfig() != null) {
                    eventManager.rebuildEventConfig(force);
                }
            }
        });
    }

    /**
     * A full strategy arrived (init or a full refresh): the real-time overlays restart from it, the
     * TCP channel is created when its tcp_cfg enables TCP, and real-time polling starts when its
     * tcp_cfg enables it.
     */
    public void recordStrategy(RemoteConfig strategy) {
        if (strategy == null) {
            return;
        }
        AppStrategyManager.getInstance(context).onInitResponse(strategy);
        AppStrategyManager.getInstance(context).ensureChannelSelectorReady();
        RealTimeStrategyManager.getInstance().startPolling(strategy.getTcpCfg());
    }

    /**
     * A strategy result: with a strategy its reason becomes the rule source and init listeners get
     * the per-network answer; with an error they get the error.
     */
    public void notifyStrategyChanged(String reason, RemoteConfig strategy, String error) {
        if (error == null && strategy != null) {
            ruleSource = reason;
            finishInit(buildInitResult(strategy), false);
        } else {
            finishInit(MCInitResult.create(error != null ? error : "Failed to request config: return empty"), true);
        }
    }

    public String getRuleSource() {
        return ruleSource;
    }

    /** The mediation part of the current strategy as JSON text, "" without one. */
    public String getMediationConfig() {
        RemoteConfig config = getRemoteConfig();
        JSONObject json = config != null ? config.toJson() : null;
        return json != null ? json.toString() : "";
    }

    public MCMediationSwitchListener getSwitchListener() {
        return switchListener;
    }

    public void setMediationSwitchListener(MCMediationSwitchListener listener) {
        this.switchListener = listener;
    }

    /** The assets directory holding a strategy file to use when the server gives none. */
    public void setLocalStrategyAssetPath(Context context, String path) {
        setContext(context);
        AppStrategyManager.getInstance(this.context).notifyRequestFailed(path);
    }

    /** How long init waits for the server strategy before using a pre strategy. */
    public void setTimeoutForWaitingSetting(long timeout) {
        this.waitingSettingTimeout = timeout;
    }

    /** A switch of the strategy's "n_l" map, on when its value is "1". */
    public boolean isSwitchOn(String key) {
        RemoteConfig config = getRemoteConfig();
        Map<String, String> switches = config != null ? config.getLogStringMap() : null;
        return switches != null && "1".equals(switches.get(key));
    }

    /** Events are uploaded while the SDK has a context and the server has not refused the app. */
    public boolean isReportEnabled() {
        return context != null && !isAppSuspended(appId);
    }

    /** Refreshes are the ex handler's; none is present without one. */
    public boolean isRefreshEnabled() {
        return compositeHandler.exHandler != null;
    }

    public CompositeHandler getCompositeHandler() {
        return compositeHandler;
    }

    public CompositeHandler getRefreshManager() {
        return compositeHandler;
    }

    public boolean isPlacementDisabled(String placementId) {
        return placementId != null && autoLoadDisabled.contains(placementId);
    }

    public void setAutoLoadDisabled(String placementId, boolean isDisabled) {
        if (placementId == null) {
            return;
        }
        if (isDisabled) {
            autoLoadDisabled.add(placementId);
        } else {
            autoLoadDisabled.remove(placementId);
        }
    }

    // ==================== kill switch ====================

    /** True while the server's refusal of this app (HTTP 699) lasts. */
    public boolean isAppSuspended(String appId) {
        long until = SpPrefs.getLong(context, SP_APP_DELETE, SP_KEY_DELETE, 0L);
        return System.currentTimeMillis() < until || isDeleted(appId);
    }

    public void markDeleted(String cacheKey, long nextTime) {
        if (!TextUtils.isEmpty(cacheKey)) {
            deletedKeys.put(cacheKey, nextTime);
        }
    }

    public boolean isDeleted(String cacheKey) {
        if (TextUtils.isEmpty(cacheKey)) {
            return false;
        }
        Long until = deletedKeys.get(cacheKey);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() < until) {
            return true;
        }
        deletedKeys.remove(cacheKey);
        return false;
    }

    /** Drops refusals that have run out. */
    public void onRequestStart() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : deletedKeys.entrySet()) {
            if (entry.getValue() <= now) {
                deletedKeys.remove(entry.getKey());
            }
        }
    }

    // ==================== privacy ====================

    public void setDevPrivacyConfig(MCDevPrivacyConfig config) {
        privacyInfo.devPrivacyConfig = config;
    }

    public MCDevPrivacyConfig getDevPrivacyConfig() {
        return privacyInfo.devPrivacyConfig;
    }

    public void deniedUploadDeviceInfo(String... deviceInfos) {
        privacyInfo.deniedDeviceInfoList = deviceInfos == null
                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(deviceInfos));
    }

    /** True for a device key the app denied, and for every key while uploads are disabled. */
    public boolean containDeniedDeviceKey(String key) {
        if (!privacySettingEnable) {
            return true;
        }
        List<String> denied = privacyInfo.deniedDeviceInfoList;
        return denied != null && denied.contains(key);
    }

    public Collection<String> getDenyConfig() {
        List<String> denied = privacyInfo.deniedDeviceInfoList;
        return denied != null ? denied : Collections.<String>emptyList();
    }

    public void setPrivacySettingEnable(boolean enable) {
        this.privacySettingEnable = enable;
    }

    public void setHasUserConsent(Context context, boolean hasUserConsent) {
        privacyInfo.hasUserConsent = hasUserConsent;
    }

    public void setDoNotSell(Context context, boolean doNotSell) {
        privacyInfo.doNotSell = doNotSell;
    }

    public void setIsAgeRestrictedUser(boolean isAgeRestrictedUser) {
        privacyInfo.isAgeRestrictedUser = isAgeRestrictedUser;
    }

    public void setPersonalizedAdState(int personalizedAdState) {
        privacyInfo.personalizedState = personalizedAdState;
    }

    public PrivacyInfo getPrivacyInfo() {
        return privacyInfo;
    }

    /** 1 once the app has reported the user's consent, else 0. */
    public int getGdprFlag() {
        return privacyInfo.hasUserConsent != null ? 1 : 0;
    }

    /** The persistent id of this install: the handler's unique id, or the SDK's device id. */
    public String getUpid() {
        String id = compositeHandler.getUniqueId(context);
        return TextUtils.isEmpty(id) ? DeviceInfo.getDeviceId() : id;
    }

    // ==================== settings ====================

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    /**
     * The app's custom rules; the strategy is requested with them and stored with them. Empty
     * rules are held as null, as a strategy stored without rules holds them.
     */
    public void setCustomRule(Map<String, Object> customRules) {
        customRuleSet = true;
        customMap = copyRules(customRules);
    }

    /**
     * The custom rules a stored strategy was saved with. They become the rules of this process
     * unless the app has set its own, which then differ and make the strategy be requested anew.
     */
    public void setCustomParams(Map<String, Object> customParams) {
        if (!customRuleSet) {
            customMap = copyRules(customParams);
        }
    }

    public static Map<String, Object> copyRules(Map<String, Object> rules) {
        if (rules == null) {
            return null;
        }
        Map<String, Object> map = new ConcurrentHashMap<>();
        for (Map.Entry<String, Object> entry : rules.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map.isEmpty() ? null : map;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setLogDebug(boolean logDebug) {
        this.logDebug = logDebug;
    }

    public boolean isLogDebug() {
        return logDebug;
    }

    public boolean isLogEnabled() {
        return logDebug;
    }

    public void setDebuggerConfig(MCDebuggerConfig debuggerConfig) {
        this.debuggerConfig = debuggerConfig;
    }

    public void setAdFilterConfig(AdFilterConfig adFilterConfig) {
        this.filterConfig = adFilterConfig;
    }

    public AdFilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setMediationObjectCustomHandler(MCMediationCustomHandler handler) {
        this.customHandler = handler;
    }

    public MCMediationCustomHandler getMediationObjectCustomHandler() {
        return customHandler;
    }

    public boolean isCnSDK() {
        return cnSdk;
    }

    public boolean isCnSdk() {
        return cnSdk;
    }

    public boolean isChinaRegion() {
        return cnSdk;
    }

    /** Opens the debugger of a network of the current strategy. */
    public void showMediationDebugger(int mediationId, String debugKey) {
        MCMediationConfig config = AdLoadConfigUtils.buildMediationConfig(getRemoteConfig());
        MCMediationInfo info = config != null ? config.getMediationInfo(mediationId) : null;
        if (info == null || context == null) {
            Logger.logError(TAG, "showMediationDebugger: mediation " + mediationId + " is not in the strategy");
            return;
        }
        MediationManager.getInstance(mediationId).openMediationDebugger(context, info, debugKey);
    }

    // ==================== report ids ====================

    public String getPsid() {
        return psid;
    }

    public String getSessionId() {
        return psid;
    }

    /** The session of one placement within this process. */
    public String getSessionId(String placementId) {
        return Md5Util.md5HexLower(psid + "_" + placementId);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestIdSeed() {
        return appId + "_" + psid;
    }

    public String getNetworkType() {
        return context != null ? DeviceInfo.getNetworkType(context) : "";
    }

    /** Ids the server hands out in the advanced config ("m_a_c"), echoed in real-time requests. */
    public String getSyId() {
        return getMacValue("sy_id");
    }

    public String getBkId() {
        return getMacValue("bk_id");
    }

    public final String getMacValue(String key) {
        JSONObject mac = AppStrategyManager.getInstance(context).getMacCache();
        return mac != null ? mac.optString(key, "") : "";
    }

    // ==================== ANR figures ====================

    /** The window of the ANR circuit breaker, in days. */
    public final int getAnrPeriodDays() {
        RemoteConfig config = getRemoteConfig();
        AnrCircuitBreaker breaker = config != null ? config.getDynaCbtConfig() : null;
        return (breaker != null ? breaker : AnrCircuitBreaker.defaults()).getPeriodDays();
    }

    public int getAnrCount() {
        return MediationUtilsFacade.getInstance().getAnrCountWithinDays2(context, getAnrPeriodDays());
    }

    public int getAnrNum() {
        return getAnrCount();
    }

    /** The ANR times within the breaker's window, as a JSON array text. */
    public String getAnrTimestamps() {
        return MediationUtilsFacade.getInstance().getAnrTimestampsJson(context, getAnrPeriodDays());
    }

    public int getTotalScore() {
        return MediationUtilsFacade.getInstance().getTotalScore2(context);
    }

    public int getStaticScore() {
        return MediationUtilsFacade.getInstance().getTotalScore2(context);
    }

    public int getDynamicScore() {
        return MediationUtilsFacade.getInstance().getDynamicScore2(context);
    }

    public boolean isHighConsumption() {
        return MediationUtilsFacade.getInstance().isHighConsumption(context);
    }

    // ==================== threads ====================

    /** Posts to the main thread; it always runs later, even when called there. */
    public void postToMain(Runnable runnable) {
        ThreadManager.getInstance().postToMain(runnable);
    }

    public void post(Runnable runnable) {
        postToMain(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        postToMain(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        postToMain(runnable);
    }

    /** Runs on the mediation pool, where loads, shows and their timers run. */
    public void runInBackground(Runnable runnable) {
        ThreadManager.getInstance().executeMediation(runnable);
    }

    public void runAsync(Runnable runnable) {
        runInBackground(runnable);
    }

    public void runOnWorkerThread(Runnable runnable) {
        runInBackground(runnable);
    }

    public void execute(Runnable runnable) {
        runInBackground(runnable);
    }

    public void submitTask(Runnable runnable) {
        runInBackground(runnable);
    }

    public void runShowTask(Runnable runnable) {
        runInBackground(runnable);
    }
}
