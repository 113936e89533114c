/*
 * Runs mediation adapters through init, load and show, and turns adapter callbacks into tracking
 * events and listener calls. getInstance keeps one manager per group id; initAdapter resolves and
 * configures an adapter, queues a PendingInit and calls initSDK with an AdapterInitListener, whose
 * result later flows through reportInitResult and then succeedPendingInits or failPendingInits to
 * drain the queue. loadAd builds on that path: after init success it moves to the mediation
 * thread, installs a MediationAdListener and starts the format-specific load. MediationAdListener
 * lets only the first load outcome through, stamps timings and prices on the adapter's tracking
 * info, and forwards display, click, close, reward and revenue events to the listener given to
 * setCallback.
 */
package com.velvatra.core.load;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.AdSourceError;
import com.velvatra.core.api.AdSourceEvent;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdConst;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.api.PrivacyInfo;
import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.bridge.PluginBridge;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.defaults.DefaultConfig.AdConstants;
import com.velvatra.core.defaults.DefaultConfig.MetricsHelper;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.listener.AdSourceEventListener;
import com.velvatra.core.listener.MediationListener;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.ErrorInfo2;
import com.velvatra.core.tracking.PlayStatus;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.MediationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediationManager {
    private static final String TAG = "mediation_manager";
    /**
     * Registry behind getInstance, one manager per group id; the map is private and this class
     * never removes entries, so a manager and its latched report flags last as long as the class.
     */
    private static Map<Integer, MediationManager> instances = new ConcurrentHashMap<Integer, MediationManager>();
    private int groupId;
    /**
     * Inits waiting for an adapter result. Whichever adapter reports to this manager drains the
     * whole list, so one result settles every queued entry, including entries for other adapters
     * started through the same manager.
     */
    private final List<PendingInit> pendingInits;
    /** Whether a successful initialization has already been reported */
    private AtomicBoolean initSucceeded = new AtomicBoolean(false);
    /** Whether a failed initialization has already been reported */
    private AtomicBoolean initFailed = new AtomicBoolean(false);

    /**
     * Double-checked creation: the unlocked read of the concurrent map serves the common hit, and
     * the second get under the class lock stops two callers that both missed from creating
     * separate managers for the same group id.
     */
    public static MediationManager getInstance(int groupId) {
        MediationManager instance = instances.get(groupId);
        if (instance == null) {
            synchronized (MediationManager.class) {
                instance = instances.get(groupId);
                if (instance == null) {
                    instance = new MediationManager(groupId);
                    instances.put(groupId, instance);
                }
            }
        }
        return instance;
    }

    public MediationManager(int groupId) {
        this.groupId = groupId;
        // The list is synchronized, yet the add in initAdapter and the copy-and-clear in the drain
        // methods also lock on this manager so each runs as one step against the others.
        pendingInits = Collections.synchronizedList(new ArrayList<PendingInit>());
    }

    /**
     * Resolves the adapter for info, pushes the SDK log flag, custom map and privacy state into
     * it, reports creation, queues the callback and then starts initSDK. The outcome arrives later
     * through AdapterInitListener; a missing adapter is reported straight to the callback, and a
     * throw anywhere here is treated as a failed init.
     */
    public void initAdapter(Context activity, MCMediationInfo info, AdTrackingInfo trackingInfo, InitCallback callback) {
        try {
            String adapterName = info.getMediationAdapterClass();
            ErrorInfo2 result = MediationHelper.findAdapter(info);
            MCMediationAdapter adapter = result != null ? result.adapter : null;
            if (adapter != null) {
                adapter.setApplicationContext(activity.getApplicationContext());
                boolean logDebug = SdkManager.getInstance().isLogDebug();
                LogUtils.logIfEnabled("velvatra", "initSDK, setLogDebug=" + logDebug + ", adapter=" + adapter);
                adapter.setLogDebug(logDebug);
                Map<String, Object> customMap = SdkManager.getInstance().getCustomMap();
                PrivacyInfo privacyInfo = SdkManager.getInstance().getPrivacyInfo();
                LogUtils.logIfEnabled("velvatra", "initSDK, setCustomMaps, customRule=" + customMap + ", privacyInfo=" + privacyInfo + ", adapter=" + adapter);
                adapter.setCustomMaps(activity, customMap, privacyInfo);
                // A null privacy info throws here and is handled by the catch below as a failed
                // init.
                adapter.setPersonalizedAdState(privacyInfo.personalizedState);
                AdUtils.onAdapterInitStart(adapter, trackingInfo);
                // onAdapterCreated fires before init starts, so the callback sees the adapter even
                // when its init later fails.
                if (callback != null) {
                    callback.onAdapterCreated(adapter);
                }
                // The entry must be queued before initSDK: an adapter that completes synchronously
                // off the main thread runs InitResultTask on this thread, and a drain before the
                // add would leave this callback waiting.
                synchronized (this) {
                    pendingInits.add(new PendingInit(callback, info, adapter));
                }
                adapter.initSDK(activity, info, new AdapterInitListener(this, info, trackingInfo, adapter));
            } else {
                // Without an adapter only the callback hears of it: nothing is queued or tracked,
                // and the lookup result may rewrite the default message through resolveMessage.
                LogUtils.logModuleDetail(TAG, "init mediation failed, adapter is not exist: " + info);
                if (callback != null) {
                    String message = "Adapter is not exist: " + adapterName;
                    if (result != null) {
                        message = result.resolveMessage(message);
                    }
                    callback.onAdapterInitFailed(message);
                }
            }
        } catch (Throwable throwable) {
            // Reports a failed init and fails every queued entry, which includes this call's entry
            // only if the throw came after it was added.
            reportInitResult(false, info, throwable.getMessage(), trackingInfo);
            LogUtils.logModuleDetail(TAG, "init mediation error: " + throwable);
            failPendingInits("init mediation error: " + throwable.getMessage());
        }
    }

    /**
     * Unpacks the load request, takes the start time and starts an init whose callback does the
     * actual load, so the load begins only after succeedPendingInits reaches this callback; an
     * init failure is reported through onAdapterFailed instead.
     */
    public void loadAd(AdLoadContext context) {
        final Context activity = context.context;
        final MCAdFormat format = context.adFormat;
        final MCMediationInfo info = context.mediationInfo;
        final MCLoadInfo loadInfo = context.loadInfo;
        final MCBannerSize bannerSize = context.bannerSize;
        final Boolean autoRefresh = context.isAutoRefresh;
        final String placementId = context.placementId;
        final String adUnitId = context.adUnitId;
        final AdTrackingInfo trackingInfo = context.adSourceInfo;
        final MediationListener mediationListener = context.adConfig;
        final NetworkAdSourceEventListener adSourceEventListener = context.networkListener;

        // Taken before init, so the fill and failure durations measured by MediationAdListener
        // include adapter init time; for example a start at 10,000 ms and a fill at 12,500 ms
        // records 2,500 ms.
        final long startTime = SystemClock.elapsedRealtime();
        LogUtils.logModule(TAG, "loadAd: " + info + "\n " + loadInfo
                + ((format == MCAdFormat.BANNER && bannerSize != null) ? ("\n bannerSize: " + bannerSize) : ""));
        initAdapter(activity, info, trackingInfo, new InitCallback() {
            @Override
            public void onAdapterCreated(MCMediationAdapter adapter) {
                // Registration with AnrDynamicManager happens as soon as the adapter exists,
                // before its init result is known.
                AnrDynamicManager.getInstance().registerAdapter(adapter);
                if (mediationListener != null) {
                    mediationListener.onAdapterLoaded(adapter);
                }
            }

            @Override
            public void onAdapterInitSuccess(final MCMediationAdapter adapter) {
                // Init results arrive on whatever thread InitResultTask runs on, so the load is
                // moved onto the mediation thread when not already there.
                if (!ThreadManager.getInstance().isMediationThread()) {
                    ThreadManager.getInstance().executeMediation(() -> loadAdapter(adapter));
                } else {
                    loadAdapter(adapter);
                }
            }

            @Override
            public void onAdapterInitFailed(String tips) {
                LogUtils.logModuleDetail(TAG, "loadAd, init mediation failed: " + tips);
                // Init failure is reported to the load listener as an adapter error, so the
                // request ends even though no load was attempted.
                if (mediationListener != null) {
                    mediationListener.onAdapterFailed(new MCAdapterError(-5204, "init failed: " + tips));
                }
            }

            // Configures the adapter and starts the load for the requested format; the listener
            // installed here then carries the rest of the load's lifecycle.
            private void loadAdapter(MCMediationAdapter adapter) {
                try {
                    LogUtils.logModule(TAG, "loadAd, init mediation success: " + info);
                    // set up info
                    adapter.setFormat(format);
                    adapter.setLoadInfo(loadInfo);
                    // The same listener is set on the adapter and passed to the load call. A
                    // format matched by none of the branches below gets this setup but no load
                    // call, so no load result ever reaches mediationListener.
                    MediationAdListener adListener = new MediationAdListener(info, loadInfo, format, mediationListener, adapter, startTime);
                    adapter.setAdapterListener(adListener);
                    if (adSourceEventListener != null) {
                        // Ad source events are forwarded only when the request supplied a network
                        // listener.
                        adapter.setAdSourceEventAdapterListener(new AdSourceEventForwarder(adSourceEventListener, adapter, loadInfo, format));
                    }
                    //Load
                    if (MCAdFormat.NATIVE.equals(format)) {
                        // Native and ad-view loads also receive the placement and ad unit ids;
                        // rewarded, interstitial and app-open loads do not.
                        adapter.internalSetPlacementParams(placementId, adUnitId);
                        adapter.loadNativeAd(activity, loadInfo, adListener);
                    } else if (MCAdFormat.REWARDED.equals(format)) {
                        adapter.loadRewardedAd(activity, loadInfo, adListener);
                    } else if (format.isAdViewAd()) {
                        adapter.setBannerAutoRefresh(autoRefresh);
                        adapter.internalSetPlacementParams(placementId, adUnitId);
                        adapter.loadAdViewAd(activity, loadInfo, bannerSize, adListener);
                    } else if (MCAdFormat.INTERSTITIAL.equals(format)) {
                        adapter.loadInterstitialAd(activity, loadInfo, adListener);
                    } else if (MCAdFormat.APP_OPEN.equals(format)) {
                        adapter.loadAppOpenAd(activity, loadInfo, adListener);
                    }
                } catch (Throwable e) {
                    // A throw while configuring or starting the load reaches the load listener as
                    // an error instead of leaving the request open.
                    LogUtils.logModuleThrowable(TAG, "loadAd error", e);
                    if (mediationListener != null) {
                        mediationListener.onAdapterFailed(new MCAdapterError(-5200, "unknown error: " + e.getMessage()));
                    }
                }
            }
        });
    }

    //show ad ...
    public void showAd(Activity activity, MCMediationAdapter winAdapter, MCAdFormat format, MCLoadInfo loadInfo, ViewGroup container, Map<String, Object> localExtras) {
        // Shows the winning adapter's ad: the show is tracked as event 13 and recorded with
        // LoadRateLimiter before show is called with the adapter's own listener. A null adapter is
        // only logged and any throw is logged, so the caller gets no failure signal from here.
        try {
            if (winAdapter != null) {
                LogUtils.logModuleDetail(TAG, "show ad, " + loadInfo);
                AdRequestInfo trackingInfo = winAdapter.getTrackingInfo();
                // onAdShow makes the same track and recordShow calls for banner and native formats
                // when their impression arrives.
                AdTrackingManager.getInstance(activity).track(13, trackingInfo);
                LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).recordShow(loadInfo.getMediationUnitInfo(), MetricsHelper.toFormatCode(format),
                        trackingInfo.getPlId());
                winAdapter.show(activity, container, localExtras, winAdapter.getAdapterListener());
            } else {
                LogUtils.logModuleDetail(TAG, "show ad failed, winAdapter is null: " + loadInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.logModuleThrowable(TAG, "show ad error", e);
        }
    }

    /**
     * Opens the debugger of the mediation network described by the given mediation info.
     *
     * @param context
     * @param mediationInfo The mediation info of the mediation network whose debugger is opened.
     */

    public void showMediationDebugger(final Context context, MCMediationInfo mediationInfo) {
        // Same as openMediationDebugger with an empty placement id.
        openMediationDebugger(context, mediationInfo, "");
    }

    /**
     * Opens the debugger of the mediation network described by the given mediation info for the
     * given placement.
     *
     * @param context
     * @param mediationInfo The mediation info of the mediation network whose debugger is opened.
     * @param placementId   The placement id passed to the adapter's debugger.
     */
    public void openMediationDebugger(final Context context, MCMediationInfo mediationInfo, final String placementId) {
        // A missing adapter is only logged, with the lookup result free to rewrite the message; a
        // throw is printed and swallowed.
        try {
            ErrorInfo2 result = MediationHelper.findAdapter(mediationInfo);
            MCMediationAdapter adapter = result != null ? result.adapter : null;
            if (adapter == null) {
                String message = "showMediationDebugger failed, adapter is not exist: " + mediationInfo;
                if (result != null) {
                    message = result.resolveMessage(message);
                }
                LogUtils.logModuleDetail(TAG, message);
                return;
            }
            adapter.showMediationDebugger(context, placementId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks the init outcome as event 17, at most once per outcome for this manager.
     */
    public final void reportInitResult(boolean success, MCMediationInfo mediationInfo,
                                       String dismissMsg, AdTrackingInfo trackingInfo) {
        // Without tracking info nothing is reported and the flags stay unset, so a later call
        // carrying tracking info can still report.
        if (trackingInfo == null) {
            return;
        }
        // Report only once
        if (success) {
            // getAndSet makes the check and the latch one atomic step, so only the first success
            // and the first failure are tracked even under racing results; the two latch
            // separately, so one of each can be tracked.
            if (initSucceeded.getAndSet(true)) {
                return;
            }
        } else {
            if (initFailed.getAndSet(true)) {
                return;
            }
        }
        //Statistical initialization result count information
        trackingInfo.setAppExitTs(mediationInfo.getMediationId());
        // The mediation id is stored through setAppExitTs and the outcome here as 1 for success or
        // 2 for failure before the event is tracked with the message.
        trackingInfo.setCloseCount(success ? 1 : 2);
        trackingInfo.setDismissMsg(dismissMsg);
        AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(17, trackingInfo);
    }

    /**
     * Copies and clears the queue under the lock, then calls the callbacks outside it, so a
     * callback that starts another init can take the same lock and add to the emptied list without
     * deadlock or disturbing the copy being iterated.
     */
    public final void succeedPendingInits() {
        final List<PendingInit> tmp;
        synchronized (this) {
            if (pendingInits.isEmpty()) {
                return;
            }
            tmp = new ArrayList<PendingInit>(pendingInits);
            // finish all pending inits
            pendingInits.clear();
        }
        for (PendingInit init : tmp) {
            // Null entries and entries queued with a null callback are skipped without notice.
            if (init != null) {
                LogUtils.logIfEnabled("velvatra", "mediation init success: " + init.info);
                if (init.callback != null) {
                    init.callback.onAdapterInitSuccess(init.adapter);
                }
            }
        }
    }

    /**
     * Same copy-then-notify drain as succeedPendingInits, passing the same tips to each callback;
     * an empty queue returns before anything is logged.
     */
    public final void failPendingInits(String tips) {
        final List<PendingInit> tmp;
        synchronized (this) {
            if (pendingInits.isEmpty()) {
                return;
            }
            tmp = new ArrayList<PendingInit>(pendingInits);
            // finish all pending init
            pendingInits.clear();
        }
        for (PendingInit init : tmp) {
            // Logged once per queued entry, including null entries that get no callback.
            LogUtils.logModuleDetail(TAG, "init mediation failed: " + tips);
            if (init != null && init.callback != null) {
                init.callback.onAdapterInitFailed(tips);
            }
        }
    }

    public final ErrorInfo2 findAdapter(MCMediationInfo info) {
        return MediationHelper.findAdapter(info);
    }

    /**
     * Callbacks for one initAdapter call: onAdapterCreated comes first when an adapter is found,
     * then at most one of the other two once the queue is drained; a missing adapter produces only
     * onAdapterInitFailed.
     */
    public interface InitCallback {
        void onAdapterCreated(MCMediationAdapter adapter);

        void onAdapterInitSuccess(MCMediationAdapter adapter);

        void onAdapterInitFailed(String tips);
    }

    /**
     * Ties one queued callback to the info and adapter it was queued for; the info is only used
     * for the success log.
     */
    private class PendingInit {
        // init completion callback
        InitCallback callback;
        MCMediationInfo info;
        MCMediationAdapter adapter;

        PendingInit(InitCallback callback, MCMediationInfo info, MCMediationAdapter adapter) {
            this.callback = callback;
            this.info = info;
            this.adapter = adapter;
        }
    }

    /**
     * Wraps each ad source event's info in a MediationAdInfo built from this load's adapter, load
     * info and format, with no native ad, before passing it to the network listener.
     */
    private static class AdSourceEventForwarder implements AdSourceEventListener {
        private NetworkAdSourceEventListener listener;
        private MCMediationAdapter adapter;
        private MCLoadInfo loadInfo;
        private MCAdFormat format;

        public AdSourceEventForwarder(NetworkAdSourceEventListener listener, MCMediationAdapter adapter,
                                      MCLoadInfo loadInfo, MCAdFormat format) {
            this.listener = listener;
            this.adapter = adapter;
            this.loadInfo = loadInfo;
            this.format = format;
        }

        @Override
        public void onAdSourceEvent(AdSourceEvent event, IAdInfo adInfo, AdSourceError error) {
            if (listener != null) {
                listener.notifyAdSourceEvent(event, new MediationAdInfo(adapter, loadInfo, adInfo, format, null), error);
            }
        }
    }

    /**
     * Per-load adapter listener created in loadAdapter. It turns the adapter's first load result
     * into a CacheInfo or an error for the load callback, and on later display callbacks updates
     * the adapter's tracking info, tracks the event and forwards to adCallback once setCallback
     * has supplied one.
     */
    public static class MediationAdListener implements MCAdapterListener {
        MCMediationInfo mediationInfo;
        MCLoadInfo loadInfo;
        MCAdFormat format;
        AdListener adCallback;
        MediationListener loadCallback;
        MCMediationAdapter adapter;
        /**
         * elapsedRealtime at loadAd, the base for the fill and failure durations.
         */
        long startTime;
        /**
         * Set by onAdVideoEnd and recorded with each reward or reward failure.
         */
        boolean videoCompleted;
        /**
         * Decided in onAdShow for mediation id 4 from whether an estimated price exists, and read
         * by onAdRevenuePaid.
         */
        boolean revenueTracked;
        /**
         * Set by the first onAdLoadSuccess or onAdLoadFail that gets past its checks; any later
         * load result returns early.
         */
        boolean completed = false;

        public MediationAdListener(MCMediationInfo mediationInfo, MCLoadInfo loadInfo, MCAdFormat format, MediationListener loadCallback, MCMediationAdapter adapter, long startTime) {
            this.mediationInfo = mediationInfo;
            this.loadInfo = loadInfo;
            this.format = format;
            this.loadCallback = loadCallback;
            this.adapter = adapter;
            this.startTime = startTime;
        }

        /**
         * Until a callback is set, display events are still logged and tracked but not forwarded.
         */
        public void setCallback(AdListener callback) {
            this.adCallback = callback;
        }

        @Override
        public void onAdLoadSuccess(IAdInfo cacheAdInfo) {
            // Passing no native ad means a NATIVE load reported through this overload fails its
            // check below.
            onAdLoadSuccess(cacheAdInfo, null);
        }

        @Override
        public void onAdLoadSuccess(IAdInfo cacheAdInfo, MCNativeAd cacheNativeAd) {
            // The format checks run before the completed guard and turn an incomplete success into
            // onAdLoadFail, which applies the guard itself; for example a NATIVE success without
            // an MCNativeAd becomes error 1 on the load callback unless a result was already
            // delivered.
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            if (format == MCAdFormat.NATIVE) {
                if (cacheNativeAd == null) {
                    onAdLoadFail(new MCAdapterError(1,
                            "Available MCNativeAd must be returned by MediationAdapterListener.onAdLoadSuccess()"));
                    return;
                }
            } else if (format == MCAdFormat.BANNER) {
                View bannerAd = adapter.getBannerView();
                if (bannerAd == null) {
                    onAdLoadFail(new MCAdapterError(1,
                            "Available views must be returned by MediationAdapter.getBannerView()"));
                    return;
                }
            }
            if (completed) {
                return;
            }
            completed = true;
            MediationAdInfo mediationAdInfo = createAdInfo(cacheAdInfo, cacheNativeAd);
            // For mediation id 4 the custom handler's price for the extras' ad_obj goes into the
            // ad info and ecpmValue, and the estimate into ecpmRaw, so later createAdInfo calls
            // for show, click and revenue pick the same prices up.
            if (mediationAdInfo.getMediationId() == 4) {
                Map<String, Object> extras = mediationAdInfo.getMediationExtraMap();
                if (extras != null) {
                    // Any throw from the custom handler is ignored, leaving both prices unset.
                    try {
                        Object ad = extras.get("ad_obj");
                        double price = VELVATRA.getMediationObjectCustomHandler().getCustomHandlerPrice(mediationAdInfo, ad);
                        mediationAdInfo.setSdkApiPrice(price);
                        if (trackingInfo != null) {
                            trackingInfo.setEcpmValue(price);
                        }
                    } catch (Throwable e) {
                    }
                }
                double estimatePrice = mediationAdInfo.getEstimatePrice();
                if (trackingInfo != null) {
                    trackingInfo.setEcpmRaw(estimatePrice);
                }
            }
            // Estimate-priced ads also report the estimate with the sample count and stored
            // estimates for this placement.
            if (mediationAdInfo.getNetworkPriceType() == MCAdConst.MCAdNetworkPriceType.ESTIMATE.getValue()) {
                AgentEventManager.reportMetricText(trackingInfo, mediationAdInfo.getEstimatePrice(),
                        EstimatedPriceManager.getInstance().getSampleCount(trackingInfo.getPlId()),
                        EstimatedPriceManager.getInstance().getEstimatedPricesJson(loadInfo.getPlacementId()));
            }
            LogUtils.logModule(TAG, "mediation load success, " + loadInfo + (cacheNativeAd != null ? "\n mcNativeAd=" + cacheNativeAd : ""));
            CacheInfo cacheInfo = new CacheInfo();
            cacheInfo.loadInfo = loadInfo;
            cacheInfo.adInfo = mediationAdInfo;
            cacheInfo.mediationAdapter = adapter;
            cacheInfo.nativeAd = cacheNativeAd;
            // Time from load start to fill, measured with elapsedRealtime()
            trackingInfo.setFilledTs(SystemClock.elapsedRealtime() - startTime);
            trackingInfo.setLoadTs(System.currentTimeMillis());
            AdUtils.fillAdInfo(trackingInfo, cacheInfo.adInfo);
            AdUtils.fillAdInfo(trackingInfo, cacheInfo.adInfo, loadInfo.getMediationUnitInfo());
            // The plugin bridge hears of the fill only for mediation id 4 with the plugin enabled
            // on this tracking info.
            if (mediationAdInfo.getMediationId() == 4 && trackingInfo.isPluginEnabled()) {
                PluginBridge.getInstance(SdkManager.getInstance().getContext()).notifyFilled(trackingInfo, cacheInfo, adapter);
            }
            if (loadCallback != null) {
                loadCallback.onItemLoaded(cacheInfo);
            }
        }

        @Override
        public void onAdLoadFail(MCAdapterError error) {
            if (completed) {
                return;
            }
            completed = true;
            // Failure time is stored as ready time, measured like the fill time: a start at 10,000
            // ms and a failure at 10,800 ms stores 800.
            adapter.getTrackingInfo().setReadyTs(SystemClock.elapsedRealtime() - startTime);
            LogUtils.logModuleDetail(TAG, "mediation load failed, " + loadInfo + "\n " + error);
            if (loadCallback != null) {
                loadCallback.onAdapterFailed(error);
            }
        }

        @Override
        public void onAdShow(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation impression, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            // Impression time is kept both as elapsedRealtime and as wall-clock time.
            trackingInfo.setLastLaunchTs(SystemClock.elapsedRealtime());
            trackingInfo.setAdShowStartTs(System.currentTimeMillis());
            MediationAdInfo mediationAdInfo = createAdInfo(mediationInfo);
            if (mediationAdInfo.getMediationId() == 4) {
                // When no estimated price is held for this ad the metric is reported now with the
                // ecpm, price type and expiry, and revenueTracked stays false so onAdRevenuePaid
                // adds nothing.
                revenueTracked = EstimatedPriceManager.getInstance().hasEstimatedPrice(mediationInfo);
                if (!revenueTracked) {
                    AgentEventManager.reportMetricLong(trackingInfo, mediationAdInfo.getEcpm(),
                            mediationAdInfo.getNetworkPriceType(),
                            EstimatedPriceManager.getInstance().getExpireTime(trackingInfo.getPlId()));
                }
            }
            AdUtils.fillAdInfo(trackingInfo, mediationAdInfo);
            AdUtils.fillAdInfo(trackingInfo, mediationAdInfo, loadInfo.getMediationUnitInfo());
            LogUtils.logAdEvent(trackingInfo, AdConstants.SHOW, AdConstants.RESULT_SUCCESS, "");
            // Banner and native record the show here on impression, matching what showAd does
            // before a show call.
            if (format == MCAdFormat.BANNER || format == MCAdFormat.NATIVE) {
                AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(13, trackingInfo);
                LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).recordShow(loadInfo.getMediationUnitInfo(), MetricsHelper.toFormatCode(format),
                        trackingInfo.getPlId());
            }
            AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(4, trackingInfo);
            if (adCallback != null) {
                adCallback.onAdDisplayed(mediationAdInfo);
            }
        }

        @Override
        public void onAdClick(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation clicked, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            LogUtils.logAdEvent(trackingInfo, AdConstants.CLICK, AdConstants.RESULT_SUCCESS, "");
            AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(6, trackingInfo);
            if (adCallback != null) {
                adCallback.onAdClicked(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdClose(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation closed, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            LogUtils.logAdEvent(trackingInfo, AdConstants.CLOSE, AdConstants.RESULT_SUCCESS, "");
            // Close time and event 30 need tracking info, but the event log and reportTiming run
            // with it either way.
            if (trackingInfo != null) {
                trackingInfo.setAdCloseTs(System.currentTimeMillis());
                AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(30, trackingInfo);
            }
            AgentEventManager.reportTiming(trackingInfo);
            if (adCallback != null) {
                adCallback.onAdHidden(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdVideoStart(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation video start to playing, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            LogUtils.logAdEvent(trackingInfo, AdConstants.VIDEO_START, AdConstants.RESULT_SUCCESS, "");
            AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(8, trackingInfo);
            if (adCallback != null) {
                adCallback.onRewardedVideoStarted(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdVideoEnd(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation video playing finished, " + loadInfo);
            // Set before tracking so a reward arriving after the end records the video as
            // completed.
            videoCompleted = true;
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            LogUtils.logAdEvent(trackingInfo, AdConstants.VIDEO_END, AdConstants.RESULT_SUCCESS, "");
            AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(9, trackingInfo);
            if (adCallback != null) {
                adCallback.onRewardedVideoCompleted(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdDisplayFailed(IAdInfo mediationInfo, MCAdapterError error) {
            LogUtils.logModule(TAG, "mediation impression failed, " + loadInfo + "\n " + error);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            LogUtils.logAdEvent(trackingInfo, AdConstants.SHOW_FAILED, AdConstants.RESULT_FAILED, "");
            AgentEventManager.reportMediatedError(trackingInfo, error);
            // The stamp comes after reportMediatedError has run, so that report sees the error
            // without it while the forwarded error carries the load's mediation id.
            if (error != null) {
                error.setMediationId(loadInfo.getMediationId());
            }
            if (adCallback != null) {
                adCallback.onAdDisplayFailed(createAdInfo(mediationInfo), error);
            }
        }

        @Override
        public void onAdReward(IAdInfo mediationInfo, MCReward reward) {
            LogUtils.logModule(TAG, "mediation video rewarded, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            // Reward and reward failure both track event 25, differing in the last flag of the
            // PlayStatus and in the logged event.
            trackingInfo.setRewardDetails(PlayStatus.create(1, videoCompleted, true));
            LogUtils.logAdEvent(trackingInfo, AdConstants.REWARD, AdConstants.RESULT_SUCCESS, "");
            AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(25, trackingInfo);
            if (adCallback != null) {
                adCallback.onUserRewarded(createAdInfo(mediationInfo), reward);
            }
        }

        @Override
        public void onAdRewardFailed(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation video reward failed, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            trackingInfo.setRewardDetails(PlayStatus.create(1, videoCompleted, false));
            LogUtils.logAdEvent(trackingInfo, AdConstants.REWARD_FAILED, AdConstants.RESULT_FAILED, "");
            AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(25, trackingInfo);
            if (adCallback != null) {
                adCallback.onUserRewardFailed(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdExpanded(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation banner expanded, " + loadInfo);
            if (adCallback != null) {
                adCallback.onAdExpanded(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdCollapsed(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation banner collapsed, " + loadInfo);
            if (adCallback != null) {
                adCallback.onAdCollapsed(createAdInfo(mediationInfo));
            }
        }

        @Override
        public void onAdRevenuePaid(IAdInfo mediationInfo) {
            LogUtils.logModule(TAG, "mediation revenue paid, " + loadInfo);
            AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
            LogUtils.logAdEvent(trackingInfo, AdConstants.REVENUE_PAID, AdConstants.RESULT_SUCCESS, "");
            MediationAdInfo info = createAdInfo(mediationInfo);
            // An estimated price is added only for mediation id 4 when onAdShow found one already
            // held and the unit passes isEligibleNativeAd.
            if (info.getMediationId() == 4 && revenueTracked) {
                if (EstimatedPriceManager.getInstance().isEligibleNativeAd(loadInfo.getMediationUnitInfo())) {
                    EstimatedPriceManager.getInstance().addEstimatedPrice(loadInfo.getMediationId(), trackingInfo.getPlId(),
                            loadInfo.getPlacementId(), trackingInfo.getRequestId(), mediationInfo);
                }
            }
            LogUtils.logModule(TAG, "mediation revenue paid, info = " + info.toString());
            if (adCallback != null) {
                adCallback.onAdRevenuePaid(info);
            }
        }

        private MediationAdInfo createAdInfo(IAdInfo cacheAdInfo) {
            return createAdInfo(cacheAdInfo, null);
        }

        /**
         * Builds the ad info passed to every callback; for mediation id 4 it copies the server
         * price from extraRate and the SDK price from ecpmValue off the tracking info.
         */
        private MediationAdInfo createAdInfo(IAdInfo cacheAdInfo, MCNativeAd cacheNativeAd) {
            MediationAdInfo adInfo = new MediationAdInfo(adapter, loadInfo, cacheAdInfo, format, cacheNativeAd);
            if (adInfo.mediationId == 4) {
                AdTrackingInfo trackingInfo = adapter.getTrackingInfo();
                if (trackingInfo != null) {
                    adInfo.setServerPrice(trackingInfo.getExtraRate());
                    adInfo.setSdkApiPrice(trackingInfo.getEcpmValue());
                    double estimatePrice = trackingInfo.getEcpmRaw();
                    // A zero or negative ecpmRaw keeps the ad info's own estimate; for example 0.0
                    // leaves it as built, while 1.25 replaces it.
                    if (estimatePrice > 0) {
                        adInfo.estimatePrice = estimatePrice;
                    }
                }
            }
            return adInfo;
        }
    }
}
