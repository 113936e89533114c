/*
 * Hands loaded native ads from a placement controller to the app's listener and prepares their
 * views. When a load succeeds, handleCallbackLoaded marks the cache entry expired. On the main
 * thread it then fills the adapter's native ad for mediation id 1, adopts the adapter as the
 * showing one, removes the entry from the shared loader's cache and notifies. notifyAdLoaded
 * renders template ads into a new view before calling onAdLoaded. Other ads arrive with a null
 * view, for the app to pass to renderAdView or registerClickableViews. The remaining notifications
 * post to the main thread and are dropped when no listener is set, while timeouts are ignored.
 */
package com.velvatra.core.load;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.LogUtils;
import com.velvatra.nativead.api.MCNativeAdExListener;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;

// 原生广告加载器
public class NativeAdLoader extends PlacementAdController {

    /**
     * Read when each posted callback runs, not when it was posted, so replacing or clearing the
     * listener also affects callbacks already queued on the main thread.
     */
    public MCNativeAdListener adListener;// 广告监听器

    public NativeAdLoader(Context context, String placementId, MCAdFormat mcAdFormat) {
        super(context, placementId, mcAdFormat);
    }


    public synchronized void setAdListener(MCNativeAdListener listener) {
        adListener = listener;
    }

    @Override
    public boolean shouldUseSmartSelection() {
        return true;
    }


    @Override
    public void handleCallbackLoaded(final AdSession session, final MCLoadInfo loadInfo,
                                     final CacheInfo cacheInfo, final MCAdInfo adInfo, final MCNativeAd nativeAd) {
        // Set on the calling thread before the main-thread work is posted, so the entry is already
        // flagged while that work waits to run.
        cacheInfo.expired = true; // 标记为已失效
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MCMediationAdapter adapter = cacheInfo.getMediationAdapter();
                    // mediationId 为 1 时先填充原生广告
                    if (loadInfo.getMediationId() == 1 && adapter != null) {
                        try {
                            // A failure here is reported as a code event with its message and
                            // stack trace, and the steps continue to the load notification anyway.
                            adapter.fillNativeAd();
                        } catch (Throwable ignore) {
                            ignore.printStackTrace();
                            AgentEventManager.reportCodeEvent("unexpected error: fillNativeAd()", ignore.getMessage() + ", " +
                                    CommonUtils.join(ignore.getStackTrace()), SdkManager.getInstance().getPsid(), "");
                        }
                    }
                    // Set before the impression wiring on the next lines, so
                    // setImpressionListenerFor receives this adapter, which may be null.
                    NativeAdLoader.this.showingAdapter = adapter;
                    LogUtils.logIfEnabled("velvatra", "remove cache, " + cacheInfo);
                    loader.removeFromCache(cacheInfo);
                    setImpressionListenerFor(showingAdapter);
                    notifyAdLoaded(loadInfo, adInfo, nativeAd);
                } catch (Throwable ignored) {
                    // An exception in any step above is only printed, so the listener is not told
                    // the ad loaded if the failure comes before notifyAdLoaded.
                    ignored.printStackTrace();
                }
            }
        });
    }

    /**
     * 渲染广告子视图
     *
     * @param mcNativeAdView 用户自定义的广告视图容器
     */
    public synchronized void renderAdView(MCNativeAdView mcNativeAdView, MCAdInfo adInfo, boolean checkDuplicate) {
        // Shares this loader's lock with registerClickableViews and releaseNativeAd, so a render
        // never interleaves with a release on the same loader.
        try {
            LogUtils.logIfEnabled("velvatra_api", "[call] render ad view, mcNativeAdView=" + mcNativeAdView);
            if (mcNativeAdView == null) {
                LogUtils.logApiPlain("failed to render native ad. `adView` to render cannot be null.");
                return;
            }

            MCNativeAd mcNativeAd = adInfo.getNativeAd();
            if (mcNativeAd == null || mcNativeAd.isExpired()) {
                LogUtils.logApiPlain("Failed to render native ad. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }
            // notifyAdLoaded passes false when it renders a template ad itself. A later call with
            // true therefore skips template ads, which are already inside the view handed to
            // onAdLoaded.
            if (checkDuplicate && mcNativeAd.isTemplateNativeAd()) {
                LogUtils.logIfEnabled("velvatra_api", "already render template ad view, do nothing");
                return;
            }

            // The order matters. The container is cleared, the ad draws into it, and the ad is
            // told which view holds it; only then are the view's clickable views registered for
            // interaction.
            mcNativeAdView.removeAllViews();
            mcNativeAdView.render(mcNativeAd);
            mcNativeAd.setNativeAdView(mcNativeAdView);
            mcNativeAd.prepareForInteraction(mcNativeAdView.getClickableViews(), mcNativeAdView);
        } catch (Throwable e) {
            LogUtils.logApiPlain("render error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 注册广告容器的可点击视图
     *
     * @param clickableViews 可点击视图列表，不能为null
     * @param container      广告容器
     */
    public synchronized void registerClickableViews(List<View> clickableViews,
                                                    final ViewGroup container,
                                                    MCAdInfo adInfo) {
        // Draws nothing. It only registers the app's own views and container with the ad, after
        // the same missing or expired check that renderAdView applies.
        try {
            LogUtils.logIfEnabled("velvatra_api", "[call] registerClickableViews, container: " + container +
                    ", clickableViews: " + clickableViews);
            if (container == null) {
                LogUtils.logIfEnabled("velvatra_api", "failed to register clickable views. `container` to register cannot be null.");
                return;
            }

            MCNativeAd mcNativeAd = adInfo.getNativeAd();
            if (mcNativeAd == null || mcNativeAd.isExpired()) {
                LogUtils.logIfEnabled("velvatra_api", "Failed to register clickable views. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }

            mcNativeAd.prepareForInteraction(clickableViews, container);
        } catch (Throwable e) {
            LogUtils.logApiPlain("register clickable views error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyAdLoaded(final MCLoadInfo loadInfo, final MCAdInfo adInfo, final MCNativeAd nativeAd) {
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    // Template ads are rendered here into a fresh view built with the controller's
                    // context, and that view goes to the listener. Other ads get a null view and
                    // are drawn by the app.
                    if (nativeAd.isTemplateNativeAd()) {
                        MCNativeAdView mcNativeAdView = new MCNativeAdView(context);
                        renderAdView(mcNativeAdView, adInfo, false); // 渲染广告视图
                        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, " + loadInfo);
                        adListener.onAdLoaded(mcNativeAdView, adInfo);
                    } else {
                        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, " + loadInfo);
                        adListener.onAdLoaded(null, adInfo);
                    }
                }
            }
        });
    }


    @Override
    public void notifyAdLoadFailed(final MCError MCError) {
        LogUtils.logApiPlain("[callback] onAdLoadFailed, " + MCError);

        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoadFailed(MCError);
                }
            }
        });
    }


    @Override
    public void notifyAdDisplayed(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdShow, " + adInfo);

        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdDisplayed(adInfo);
                }
            }
        });
    }

    @Override
    public void notifyAdClicked(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClick, " + adInfo);

        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClicked(adInfo);
                }
            }
        });
    }

    @Override
    public void notifyAdHidden(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClose, " + adInfo);
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdHidden(adInfo);
                }
            }
        });
    }


    @Override
    public void notifyAdTimeout() {
    }

    @Override
    public void notifyRewardedVideoStart(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdVideoStart, " + adInfo);
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Video start and end reach only listeners that implement MCNativeAdExListener; a
                // plain MCNativeAdListener receives neither.
                if (adListener != null && adListener instanceof MCNativeAdExListener) {
                    ((MCNativeAdExListener) adListener).onAdVideoStarted(adInfo);
                }
            }
        });
    }

    @Override
    public void notifyRewardedVideoEnd(final MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] notifyAdVideoEnd, " + adInfo);
        SdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && adListener instanceof MCNativeAdExListener) {
                    ((MCNativeAdExListener) adListener).onAdVideoEnd(adInfo);
                }
            }
        });
    }

    /**
     * Hands destruction to the shared loader under this loader's lock, the same lock used for
     * rendering and click registration.
     */
    public synchronized void releaseNativeAd(MCNativeAd mcNativeAd) {
        loader.destroyNativeAd(mcNativeAd);
    }
}
