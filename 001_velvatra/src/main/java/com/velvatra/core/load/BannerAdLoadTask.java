/*
 * Specializes the placement controller for banners. showCachedAd takes the best cached entry out
 * of the loader's cache, swaps its view into the MCAdView on the main thread, and destroys the
 * adapter shown before it. A BannerRefresher timer and an AutoLoadStrategy callback both request
 * reloads through loadBanner, which loads only when refreshReady is set and the view is on screen.
 * A refreshType of 2 shows cached ads on timer ticks and restarts the timer itself. A refreshState
 * of 2, taken from the strategy config's banner refresh mode, blocks reloads triggered by loads
 * and by the strategy.
 */
package com.velvatra.core.load;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.autoload.AutoLoadStrategy;
import com.velvatra.core.banner.BannerRefresher;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

/**
 * Banner专用的PlacementAdController
 */
public class BannerAdLoadTask extends PlacementAdController {
    public MCAdView adView;
    public MCBannerSize bannerSize = MCBannerSize.BANNER;
    public BannerRefresher refreshTimer;

    /**
     * Set by the timer tick and by handleCallbackLoaded; loadBanner clears it right before it
     * loads.
     */
    public boolean refreshReady;//需要刷新广告的标志
    /**
     * Null until resume or pause runs while nothing is shown; it becomes loaderConfig.cacheEnabled
     * on the next parameter build.
     */
    public Boolean pendingRefresh;
    public MCMediationAdapter previousAdapter;
    public MCLoadInfo bannerLoadInfo;
    public MCAdInfo bannerAdInfo;
    public AutoLoadStrategy.LoadCallback refreshListener;
    /**
     * When this is 2, handleCallbackLoaded returns before reloading or restarting the timer, and
     * onLoadRetry ignores retries.
     */
    public int refreshState;
    public int refreshType;
    /**
     * The entry chosen by the last loadCacheInfo, or null when no entry was selected.
     */
    public CacheInfo cacheInfo;

    public BannerAdLoadTask(Context context, String placementId, MCAdFormat adFormat, MCAdView adView) {
        super(context, placementId, adFormat);
        this.adView = adView;
        // The tick sets refreshReady before onAutoLoadTimer runs, so the loadBanner call it makes
        // can pass its first check.
        refreshTimer = new BannerRefresher(new BannerRefresher.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshReady = true;
                Logger.logInfo("AutoLoad", "time up");
                onAutoLoadTimer();
            }
        });
        refreshTimer.setPlacementId(placementId);
    }

    public void setBannerSize(MCBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    @Override
    public boolean shouldUseSmartSelection() {
        return false;
    }

    @Override
    public void notifyAdLoadFailed(MCError error) {
        initRefreshListener();
        if (refreshTimer != null && !refreshTimer.isRefreshing()) {
            refreshTimer.startTimer();
        }

        //缓存为空时才回调load fail
        if (!loader.isCacheEmpty()) {
            if (refreshType != 2) {
                showCachedAd(false);
            }
            return;
        }

        super.notifyAdLoadFailed(error);
    }

    @Override
    public void handleCallbackLoaded(final AdSession adSession, MCLoadInfo loadInfo, CacheInfo cacheInfo, MCAdInfo adInfo, MCNativeAd nativeAd) {
        // The reason is the response's refresh type, 0 when there is no response, and a cached ad
        // is shown unless the reason is 2. For example, with refreshType 2 and reason 0,
        // refreshReady is forced true and loadBanner runs immediately, still subject to
        // visibility.
        initRefreshListener();
        int reason = 0;
        AdTrackingInfo trackingInfo = adSession.getResponse();
        if (trackingInfo != null) {
            reason = trackingInfo.getRefreshType();
        }
        if (reason != 2) {
            showCachedAd(false);
        }

        if (refreshState == 2) {
            return;
        }
        if (refreshType == 2 && reason == 0) {
            refreshReady = true;
            loadBanner(refreshType);
        }

        if (refreshTimer != null && refreshTimer.isTimerStopped()) {
            refreshTimer.startTimer();
        }
    }

    @Override
    public synchronized void destroy() {
        // The refresh timer is stopped after the base teardown so it cannot start another load.
        super.destroy();
        if (refreshTimer != null) {
            Logger.logInfo("velvatra", "stop refresh timer");
            refreshTimer.stopTimer();
        }
    }

    /**
     * @param isRefresh 为true表示自动刷新
     */
    public final void loadCacheInfo(boolean isRefresh) {
        // Refresh selection passes false as the second argument, and a direct show passes true.
        // bannerLoadInfo keeps its old value when the entry has no adapter, and both banner fields
        // keep their old values when nothing is selected.
        CacheInfo cacheInfo = selectAdBy(loader.getCachedAds(), !isRefresh);
        if (cacheInfo != null) {
            this.cacheInfo = cacheInfo;
            bannerAdInfo = cacheInfo.getAdInfo();
            MCMediationAdapter adapter = this.cacheInfo.getMediationAdapter();
            if (adapter != null) {
                bannerLoadInfo = adapter.getLoadInfo();
            }
        } else {
            this.cacheInfo = null;
        }

    }

    public final void showCachedAd(boolean isRefresh) {
        loadCacheInfo(isRefresh);
        if (cacheInfo == null) {
            return;
        }
        LogUtils.logIfEnabled("velvatra", "remove cache, " + cacheInfo);
        // The entry leaves the cache before the view work is posted, so a second call picks a
        // different entry.
        loader.removeFromCache(cacheInfo);
        previousAdapter = showingAdapter;
        showingAdapter = this.cacheInfo.getMediationAdapter();
        setImpressionListenerFor(showingAdapter);
        // The runnable runs later on the main thread, so it works on these snapshots rather than
        // on fields that a newer call may have changed.
        final MCMediationAdapter replacedAdapter = previousAdapter;
        final MCMediationAdapter shownAdapter = showingAdapter;
        final MCLoadInfo shownLoadInfo = bannerLoadInfo;
        final MCAdInfo shownAdInfo = bannerAdInfo;

        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // With no view, the runnable just exits, even though the entry was already removed
                // and the adapter already made the showing one.
                if (adView == null) return;
                adView.removeAllViews();
                View bannerView = shownAdapter.getBannerView();

                if (bannerView == null) {
                    // A missing banner view is reported as a load failure, and the replaced
                    // adapter is then left undestroyed.
                    adListener.onAdLoadFailed(new SdkError(MCAdapterError.AD_LOAD_FAILED.getCode(), "bannerView is null"));
                    return;
                }

                // An Android view can have only one parent, so it is detached before being added
                // here.
                if (bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }

                LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, mcAdView=" + adView +
                        ", bannerView=" + bannerView);

                // A missing or zero width becomes MATCH_PARENT, while a height of 0 or below
                // becomes WRAP_CONTENT. For example, width 320 stays 320, a MATCH_PARENT (-1)
                // width stays -1, and a MATCH_PARENT height becomes WRAP_CONTENT.
                int width = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().width : 0;
                if (width == 0) {
                    width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                int height = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().height : 0;
                if (height <= 0) {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                bannerView.setLayoutParams(params);
                adView.addView(bannerView, params);

                // Errors from destroying the old adapter are ignored so the loaded callback still
                // fires.
                if (replacedAdapter != null) {
                    try {
                        replacedAdapter.destroy();
                    } catch (Throwable e) {
                    }
                }
                notifyAdLoaded(shownLoadInfo, shownAdInfo, null);
            }
        });
    }

    @Override
    public void onPrepare() {
        if (refreshTimer != null) {
            refreshTimer.stopTimer();
        }
    }

    @Override
    public LoaderConfig buildMediationParams(MCMediationConfig mediationConfig,
                                             AdTrackingInfo adapterInfo,
                                             StrategyConfig strategyConfig) {
        LoaderConfig loaderConfig = super.buildMediationParams(
                mediationConfig, adapterInfo, strategyConfig);
        loaderConfig.bannerSize = bannerSize;
        // refreshState is refreshed on every build, so the most recent strategy config decides
        // whether reloads are blocked.
        loaderConfig.cacheEnabled = pendingRefresh;
        refreshState = strategyConfig.getBannerRefreshMode();
        return loaderConfig;
    }

    public void resumeAutoRefresh() {
        // Only ad-view formats are handled. If an adapter is showing, it controls its own refresh;
        // otherwise the wish is stored for the next parameter build.
        if (!adFormat.isAdViewAd()) return;

        if (showingAdapter != null) {
            showingAdapter.startAutoRefresh();
            return;
        }
        this.pendingRefresh = true;
    }

    public void pauseAutoRefresh() {
        if (!adFormat.isAdViewAd()) return;
        if (showingAdapter != null) {
            showingAdapter.stopAutoRefresh();
            return;
        }
        this.pendingRefresh = false;
    }

    /**
     * Registers the strategy callback once. If no strategy exists yet, the listener stays null and
     * registration is retried on the next call. refreshType is read only at registration time.
     */
    public final synchronized void initRefreshListener() {
        if (refreshListener == null) {
            AutoLoadStrategy strategy = AutoLoadManager.getInstance().getStrategy(placementId);
            if (strategy != null) {
                refreshType = strategy.getLoadType();
                refreshListener = new AutoLoadStrategy.LoadCallback() {
                    @Override
                    public void onLoadRetry(int strategyState) {
                        if (refreshState == 2) {
                            return;
                        }
                        loadBanner(strategyState);
                    }
                };
                strategy.setLoadCallback(refreshListener);
            }
        }
    }

    public final void loadBanner(int strategyState) {
        // Both conditions are needed: a due refresh and a banner currently on screen. refreshReady
        // stays set while the banner is hidden, so a later call can still load.
        if (refreshReady) {
            if (adView != null && adView.isInView()) {
                refreshReady = false;
                loadAd(strategyState);
            } else {
                LogUtils.logIfEnabled("velvatra", "not visible, no need to load banner!");
            }
        } else {
            Logger.logInfo("velvatra", "not yet time to load banner!");
        }
    }

    // 定时刷新到点后按刷新类型决定是否展示缓存并重新计时
    public final void onAutoLoadTimer() {
        // For type 2, a cached ad is shown first, a load is attempted, and the timer is restarted
        // here. For other types, restarting the timer is left to handleCallbackLoaded or
        // notifyAdLoadFailed.
        int bannerRefreshType = AutoLoadManager.getInstance().getLoadType(placementId);
        Logger.logInfo("AutoLoad", "bannerRefreshHanlder bannerRefreshType : " + bannerRefreshType);
        if (bannerRefreshType == 2) {
            showCachedAd(true);
        }
        loadBanner(bannerRefreshType);
        if (bannerRefreshType == 2 && refreshTimer != null) {
            refreshTimer.startTimer();
        }
    }

    @Override
    public void notifyAdCollapsed(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api",  "[callback] onAdCollapsed, " + adInfo);
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && adListener instanceof MCAdViewAdListener) {
                    ((MCAdViewAdListener) adListener).onAdCollapsed(adInfo);
                }
            }
        });
    }

    @Override
    public void notifyAdExpanded(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdExpanded, " + adInfo);
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && adListener instanceof MCAdViewAdListener) {
                    ((MCAdViewAdListener) adListener).onAdExpanded(adInfo);
                }
            }
        });
    }
}
