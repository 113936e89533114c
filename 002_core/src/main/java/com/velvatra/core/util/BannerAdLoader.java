/*
 * Loads, shows and refreshes banner ads inside an MCAdView, on top of AdLoader. Loaded items go
 * into the shared cache. showAdSource takes the winning cached item and removes it from the cache.
 * On the main thread it then puts that item's banner view into the ad view and destroys the
 * adapter it replaced. A BannerRefresher timer and an AutoLoadStrategy callback trigger reloads,
 * gated by loadPending and by visibility. refreshType from the strategy and loadType from the
 * strategy config decide whether an ad is shown when it loads or when the timer fires, and whether
 * reloads follow.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.autoload.AutoLoadStrategy;
import com.velvatra.core.banner.BannerRefresher;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.LoaderConfig;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.tracking.AdTrackingInfo;

public class BannerAdLoader extends AdLoader {
    public MCAdView adView;
    public MCBannerSize bannerSize;

    /**
     * Null until resumeAutoRefresh or pauseAutoRefresh runs with no adapter; buildLoadParams
     * copies it into LoaderConfig.cacheEnabled.
     */
    public Boolean autoRefreshEnabled;

    public MCAdInfo adInfo;
    public MCLoadInfo loadInfo;
    public BannerRefresher refreshTimer;
    public AutoLoadStrategy.LoadCallback refreshListener;
    /**
     * The strategy's load type, read once in initRefreshListener; it stays 0 until then.
     */
    public int refreshType;
    public CacheInfo adItem;
    /**
     * Set by the timer or by the immediate-reload path; cleared only when a load actually starts.
     */
    public boolean loadPending;
    /**
     * Banner refresh mode from the strategy config, reset on every buildLoadParams; value 2 stops
     * handleCallbackLoaded after showing and makes strategy retries return without loading.
     */
    public int loadType;

    /**
     * The adapter being replaced; it is destroyed on the main thread only after the new banner
     * view is attached.
     */
    public MCMediationAdapter previousAdapter;

    public BannerAdLoader(Context context, String adUnitId, MCAdFormat adFormat, MCAdView adView) {
        super(context, adUnitId, adFormat);
        this.bannerSize = MCBannerSize.BANNER;
        this.adView = adView;
        refreshTimer = new BannerRefresher(new BannerRefresher.RefreshListener() {
            @Override
            public void onRefresh() {
                // Set the load pending flag to true.
                loadPending = true;
                Logger.info("AutoLoad", "time up");
                // loadPending is set first because loadBannerIfReady, reached from
                // onAutoLoadTimeUp, loads only while it is true.
                onAutoLoadTimeUp();
            }
        });
        refreshTimer.setPlacementId(adUnitId);
    }

    /**
     * Init load config
     */
    @Override
    public LoaderConfig buildLoadParams(MCMediationConfig mediationConfig, AdTrackingInfo requestInfo, StrategyConfig filterPayload) {
        LoaderConfig config = super.buildLoadParams(mediationConfig, requestInfo, filterPayload);
        config.bannerSize = bannerSize;
        config.cacheEnabled = autoRefreshEnabled;
        loadType = filterPayload.getBannerRefreshMode();
        return config;
    }

    public void setBannerSize(MCBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public void resumeAutoRefresh() {
        // Both resume and pause return at once for formats that are not ad-view ads.
        if (!adFormat.isAdViewAd()) {
            return;
        }
        // With an adapter, the change goes to it directly and autoRefreshEnabled is left as it
        // was.
        if (mediationAdapter != null) {
            mediationAdapter.startAutoRefresh();
        } else {
            // No adapter yet: keep the setting for the next load config.
            autoRefreshEnabled = true;
        }
    }

    public void pauseAutoRefresh() {
        if (!adFormat.isAdViewAd()) {
            return;
        }
        if (mediationAdapter != null) {
            mediationAdapter.stopAutoRefresh();
        } else {
            // No adapter yet: keep the setting for the next load config.
            autoRefreshEnabled = false;
        }
    }

    @Override
    public void onInit() {
        // Stops any running refresh timer.
        if (refreshTimer != null) {
            refreshTimer.stopTimer();
        }
    }

    @Override
    public boolean isSmartCacheMode() {
        return false;
    }

    @Override
    public void handleCallbackLoaded(AdSession context, MCLoadInfo loadInfo, CacheInfo cached, MCAdInfo adInfo, MCNativeAd nativeAd) {
        initRefreshListener();
        // The reason is 0 when there is no response. Reason 2 skips showing the ad now.
        int smartCacheRequest = context.getResponse() != null ? context.getResponse().getReason() : 0;
        if (smartCacheRequest != 2) {
            showAdSource(false);
        }
        // With loadType 2 nothing more happens: no immediate reload and no timer restart.
        if (loadType == 2) {
            return;
        }
        // Refresh type 2 with reason 0 reloads at once, but only if the banner is visible.
        if (refreshType == 2
                && smartCacheRequest == 0) {
            loadPending = true;
            loadBannerIfReady(refreshType);
        }
        // The timer restarts only when stopped, so a running timer keeps its current schedule.
        if (refreshTimer != null && refreshTimer.isTimerStopped()) {
            refreshTimer.startTimer();
        }
    }

    @Override
    public void notifyAdLoadFailed(MCError error) {
        initRefreshListener();
        // After a failure the timer restarts unless a refresh is already in progress.
        if (refreshTimer != null && !refreshTimer.isRefreshing()) {
            refreshTimer.startTimer();
        }
        if(adLoader.isCacheEmpty()) {
            super.notifyAdLoadFailed(error);
        } else {
            // Ignore the error callback if ad caches aren't empty.
            if (refreshType != 2) {
                showAdSource(false);
            }
        }
    }

    @Override
    public void notifyAdExpanded(MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdExpanded, " + adInfo);
        // Both expand and collapse callbacks are posted to the main thread; the posted task checks
        // the listener type there.
        SdkManager.getInstance().postToMain(new BannerExpandTask(this, adInfo));
    }

    @Override
    public void notifyAdCollapsed(MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdCollapsed, " + adInfo);
        SdkManager.getInstance().postToMain(new BannerCollapseTask(this, adInfo));
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        // Stopped after super.destroy so the timer cannot trigger another load for this loader.
        if (refreshTimer != null) {
            Logger.info("velvatra", "stop refresh timer");
            refreshTimer.stopTimer();
        }
    }

    /**
     * adItem is always overwritten, even with null, but adInfo and loadInfo change only on a hit.
     * On a miss they keep older values. The second argument passed is the inverse of ignoreExpire.
     */
    public final void loadSource(boolean ignoreExpire) {
        CacheInfo item = selectWinningAdWithQuery(adLoader.getCachedAds(), !ignoreExpire);
        adItem = item;
        if (item != null) {
            adInfo = adItem.getAdInfo();
            final MCMediationAdapter adapter = adItem.getMediationAdapter();
            if (adapter != null) {
                loadInfo = adapter.getLoadInfo();
            }
        }
    }

    public final void showAdSource(boolean ignoreExpire) {
        loadSource(ignoreExpire);
        if (adItem == null) {
            // No cached item: the show timeout is reported and the current adapter is kept.
            notifyShowTimeout();
        } else {
            createShowRecord(adInfo, true);
            reportShowEvent("show_request", adInfo);
            // Remove the ad source from cache.
            LogUtils.logIfEnabled("velvatra", "remove cache, " + adItem);
            // Removed before showing so the same item cannot be selected again by a later call.
            adLoader.removeFromCache(adItem);

            previousAdapter = mediationAdapter;
            mediationAdapter = adItem.getMediationAdapter();
            setImpressionListenerFor(mediationAdapter);
            // Copied into finals so the posted runnable uses this call's adapter and info even if
            // another show changes the fields first.
            final MCMediationAdapter shownAdapter = mediationAdapter;
            final MCMediationAdapter oldAdapter = previousAdapter;
            final MCLoadInfo shownLoadInfo = loadInfo;
            final MCAdInfo shownAdInfo = adInfo;
            SdkManager.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    if (adView == null) {
                        return;
                    }
                    adView.removeAllViews();
                    View bannerView = shownAdapter.getBannerView();
                    // With no view the ad view stays cleared, the old adapter is not destroyed and
                    // no loaded callback is sent.
                    if (bannerView == null) {
                        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded aborted: bannerView from adapter is null, placementId=" + placementId);
                        return;
                    }
                    // A view can have only one parent, and addView throws if it is still attached
                    // elsewhere.
                    if (bannerView.getParent() != null) {
                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                    }
                    LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, mcAdView=" + adView + ", bannerView=" + bannerView);
                    // Example: a width of 0 or missing params becomes MATCH_PARENT, while
                    // WRAP_CONTENT is kept. A height of MATCH_PARENT is not positive, so it
                    // becomes WRAP_CONTENT.
                    int width = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().width : 0;
                    width = width != 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
                    int height = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().height : 0;
                    height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    bannerView.setLayoutParams(layoutParams);
                    ((ViewGroup) adView).addView(bannerView, layoutParams);
                    // The old adapter is destroyed only after the new view is in place, and any
                    // error from it is ignored.
                    if (oldAdapter != null) {
                        try {
                            oldAdapter.destroy();
                        } catch (Throwable e) {
                        }
                    }
                    dispatchAdLoaded(shownLoadInfo, shownAdInfo, null);
                }
            });

        }
    }

    /**
     * Builds the strategy callback once. If no strategy exists yet, refreshListener stays null and
     * the next call tries again.
     */
    public final synchronized void initRefreshListener() {
        if (refreshListener == null) {
            AutoLoadStrategy controller = AutoLoadManager.getInstance().getStrategy(placementId);
            if (controller != null) {
                refreshType = controller.getLoadType();
                refreshListener = new AutoLoadStrategy.LoadCallback() {
                    @Override
                    public void onLoadRetry(int loadType) {
                        if (BannerAdLoader.this.loadType == 2) {
                            return;
                        }
                        loadBannerIfReady(loadType);
                    }
                };
                controller.setLoadCallback(refreshListener);
            }
        }
    }

    /**
     * Loads only when a load is pending and the ad view is visible. The flag is cleared before
     * loadAd, so a second trigger waits for the next timer. When the view is hidden, the flag is
     * kept and the next trigger loads.
     */
    public final void loadBannerIfReady(int loadType) {
        if (loadPending) {
            if (adView != null && adView.isInView()) {
                loadPending = false;
                loadAd(loadType);
            } else {
                LogUtils.logIfEnabled("velvatra", "not visible, no need to load banner!");
            }
        } else {
            Logger.info("velvatra", "not yet time to load banner!");
        }
    }

    // Called when the refresh timer fires.
    public final void onAutoLoadTimeUp() {
        // Type 2 shows a cached ad first, expired or not, then loads a replacement and restarts
        // the timer itself. For other types the restart happens in handleCallbackLoaded or
        // notifyAdLoadFailed.
        int bannerRefreshType = AutoLoadManager.getInstance().getLoadType(placementId);
        Logger.info("AutoLoad", "bannerRefreshHanlder bannerRefreshType : " + bannerRefreshType);
        if (bannerRefreshType == 2) {
            showAdSource(true);
        }
        // This passes the pending check because the timer callback set loadPending just before
        // calling here.
        loadBannerIfReady(bannerRefreshType);
        if (bannerRefreshType == 2 && refreshTimer != null) {
            refreshTimer.startTimer();
        }
    }
}
