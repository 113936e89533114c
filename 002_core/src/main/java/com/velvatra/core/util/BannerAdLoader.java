package com.velvatra.core.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.abtest.AbItem;
import com.velvatra.core.adconfig.AdCache;
import com.velvatra.core.adconfig.AdLoadResult;
import com.velvatra.core.adconfig.RequestInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.autoload.AutoLoadController;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.logging.ApiTracer;
import com.velvatra.core.logging.Logger;
import com.velvatra.core.refresh.RefreshTimer;

/**
 * Shows one cached banner in adView at a time. It reloads on a refresh timer or on auto-load
 * retries. Load type 2 skips these follow-up loads.
 */
public class BannerAdLoader extends AdLoader {
    public MCAdView adView;
    public MCBannerSize bannerSize;

    /**
     * Stays null until a pause or resume happens with no adapter. It is copied into each new load
     * config.
     */
    public Boolean autoRefreshEnabled;

    public MCAdInfo adInfo;
    public MCLoadInfo loadInfo;
    public RefreshTimer refreshTimer;
    public AutoLoadController.ReloadListener refreshListener;
    public int refreshType;
    public AdItem adItem;
    /**
     * Set when the timer fires. A reload runs only while this is true and the view is visible, and
     * starting one clears it.
     */
    public boolean loadPending;
    public int loadType;

    public MCMediationAdapter previousAdapter;

    public BannerAdLoader(Context context, String adUnitId, MCAdFormat adFormat, MCAdView adView) {
        super(context, adUnitId, adFormat);
        this.bannerSize = MCBannerSize.BANNER;
        this.adView = adView;
        // The pending flag is set before onAutoLoadTimeUp, so loadBannerIfReady can proceed.
        refreshTimer = new RefreshTimer(new RefreshTimer.RefreshTimerCallback() {
            @Override
            public void onTimeUp() {
                // Set the load pending flag to true.
                loadPending = true;
                Logger.info("AutoLoad", "time up");
                onAutoLoadTimeUp();
            }
        });
        refreshTimer.init(adUnitId);
    }

    /**
     * Init load config
     */
    @Override
    public LoadConfig createLoadConfig(MCMediationConfig mediationConfig, RequestInfo requestInfo, AbItem filterPayload) {
        LoadConfig config = super.createLoadConfig(mediationConfig, requestInfo, filterPayload);
        config.bannerSize = bannerSize;
        config.autoRefresh = autoRefreshEnabled;
        // Captured on every new config. The later checks against type 2 read it. filterPayload
        // must be non-null.
        loadType = filterPayload.getLoadType();
        return config;
    }

    public void setBannerSize(MCBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * Applies to the adapter at once if there is one. Otherwise the setting waits for the next
     * config.
     */
    public void resumeAutoRefresh() {
        if (!adFormat.isAdViewAd()) {
            return;
        }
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
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    @Override
    public boolean isSmartCacheMode() {
        return false;
    }

    @Override
    public void onAdSourceLoaded(AdLoadResult context, MCLoadInfo loadInfo, AdItem cached, MCAdInfo adInfo, MCNativeAd nativeAd) {
        initRefreshListener();
        // Cache mode is 0 when there is no cache info. Mode 2 skips showing the ad now.
        int smartCacheRequest = context.getCacheInfo() != null ? context.getCacheInfo().getCacheMode() : 0;
        if (smartCacheRequest != 2) {
            showAdSource(false);
        }
        // Load type 2 does no follow-up reload and does not restart the timer.
        if (loadType == 2) {
            return;
        }
        // Refresh type 2 with cache mode 0 reloads at once, but only if the banner is visible.
        if (refreshType == 2
                && smartCacheRequest == 0) {
            loadPending = true;
            loadBannerIfReady(refreshType);
        }
        if (refreshTimer != null && refreshTimer.isStopped()) {
            refreshTimer.restart();
        }
    }

    @Override
    public void onLoadFailed(MCError error) {
        initRefreshListener();
        // Restarting a stopped timer makes sure a failure still leads to another attempt.
        if (refreshTimer != null && !refreshTimer.isRunning()) {
            refreshTimer.restart();
        }
        // The caller sees the failure only when the cache is empty. Otherwise a cached ad is
        // shown, unless refresh type is 2.
        if(adLoader.isCacheEmpty()) {
            super.onLoadFailed(error);
        } else {
            // Ignore the error callback if ad caches aren't empty.
            if (refreshType != 2) {
                showAdSource(false);
            }
        }
    }

    @Override
    public void onAdExpanded(MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] onAdExpanded, " + adInfo);
        SdkCore.getInstance().runOnMainThread(new BannerExpandTask(this, adInfo));
    }

    @Override
    public void onAdCollapsed(MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] onAdCollapsed, " + adInfo);
        SdkCore.getInstance().runOnMainThread(new BannerCollapseTask(this, adInfo));
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        if (refreshTimer != null) {
            Logger.info("velvatra", "stop refresh timer");
            refreshTimer.stop();
        }
    }

    /**
     * ignoreExpire true lets expired ads be picked. With no item, adInfo and loadInfo keep their
     * earlier values.
     */
    public final void loadSource(boolean ignoreExpire) {
        AdCache.QueryResult report = new AdCache.QueryResult();
        AdItem item = selectAd(adLoader.getCachedAdsWithReport(report), !ignoreExpire, report);
        adItem = item;
        if (item != null) {
            adInfo = adItem.getAdInfo();
            final MCMediationAdapter adapter = adItem.getAdapter();
            if (adapter != null) {
                loadInfo = adapter.getLoadInfo();
            }
        }
    }

    /**
     * The item leaves the cache before display so it cannot be shown twice. The old adapter is
     * destroyed only after the new view is attached.
     */
    public final void showAdSource(boolean ignoreExpire) {
        loadSource(ignoreExpire);
        if (adItem == null) {
            notifyNoAd();
        } else {
            reportRequestResult(adInfo, true);
            reportEvent("show_request", adInfo);
            // Remove the ad source from cache.
            ApiTracer.log("velvatra", "remove cache, " + adItem);
            adLoader.removeAd(adItem);

            previousAdapter = mediationAdapter;
            mediationAdapter = adItem.getAdapter();
            bindAdapter(mediationAdapter);
            // View work runs on the main thread. If adView or the banner view is null, it returns
            // without destroying the old adapter or notifying a load.
            SdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adView == null) {
                        return;
                    }
                    adView.removeAllViews();
                    View bannerView = mediationAdapter.getBannerView();
                    if (bannerView == null) {
                        ApiTracer.log("velvatra_api", "[callback] onAdLoaded aborted: bannerView from adapter is null, placementId=" + placementId);
                        return;
                    }
                    // addView throws when the child already has a parent, so the view is detached
                    // first.
                    if (bannerView.getParent() != null) {
                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                    }
                    ApiTracer.log("velvatra_api", "[callback] onAdLoaded, mcAdView=" + adView + ", bannerView=" + bannerView);
                    // A width of 0 becomes MATCH_PARENT, and a height of 0 or less becomes
                    // WRAP_CONTENT. For example, (320, 50) stays as is, while (0, MATCH_PARENT)
                    // becomes (MATCH_PARENT, WRAP_CONTENT).
                    int width = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().width : 0;
                    width = width != 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
                    int height = bannerView.getLayoutParams() != null ? bannerView.getLayoutParams().height : 0;
                    height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    bannerView.setLayoutParams(layoutParams);
                    ((ViewGroup) adView).addView(bannerView, layoutParams);
                    if (previousAdapter != null) {
                        try {
                            // Errors from the old adapter are swallowed, so the loaded callback
                            // still fires.
                            previousAdapter.destroy();
                        } catch (Throwable e) {
                        }
                    }
                    notifyAdLoaded(loadInfo, adInfo, null);
                }
            });

        }
    }

    /**
     * Registers only once. With no controller for the placement nothing is set, so a later call
     * tries again.
     */
    public final synchronized void initRefreshListener() {
        if (refreshListener == null) {
            AutoLoadController controller = AutoLoadManager.getInstance().get(placementId);
            if (controller != null) {
                refreshType = controller.getRefreshType();
                refreshListener = new AutoLoadController.ReloadListener() {
                    @Override
                    public void onRetry(int loadType) {
                        // Retries are ignored for load type 2.
                        if (BannerAdLoader.this.loadType == 2) {
                            return;
                        }
                        loadBannerIfReady(loadType);
                    }
                };
                controller.addReloadListener(refreshListener);
            }
        }
    }

    /**
     * While hidden, loadPending stays true, so the next trigger can still load.
     */
    public final void loadBannerIfReady(int loadType) {
        if (loadPending) {
            if (adView != null && adView.isInView()) {
                loadPending = false;
                loadAd(loadType);
            } else {
                ApiTracer.log("velvatra", "not visible, no need to load banner!");
            }
        } else {
            Logger.info("velvatra", "not yet time to load banner!");
        }
    }

    // Called when the refresh timer fires.
    public final void onAutoLoadTimeUp() {
        // Type 2 shows a cached ad first, expired or not, then loads a replacement and restarts
        // the timer itself. For other types the restart happens in onAdSourceLoaded or
        // onLoadFailed.
        int bannerRefreshType = AutoLoadManager.getInstance().getLoadType(placementId);
        Logger.info("AutoLoad", "bannerRefreshHanlder bannerRefreshType : " + bannerRefreshType);
        if (bannerRefreshType == 2) {
            showAdSource(true);
        }
        loadBannerIfReady(bannerRefreshType);
        if (bannerRefreshType == 2 && refreshTimer != null) {
            refreshTimer.restart();
        }
    }
}
