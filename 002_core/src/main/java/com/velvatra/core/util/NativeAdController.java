/*
 * Turns loader events for one native placement into listener callbacks. Each event method logs and
 * then posts a small task through SdkManager.postToMain, and that task checks the listener when it
 * runs. A load first gets one posted step that fills the ad when needed, records the mediation
 * adapter and removes the cache item, and only that step posts the loaded notification.
 * renderNativeAd and registerClickableViews attach an MCNativeAd to app views, and destroyAd uses
 * the adapter recorded at load to report a discard before the loader destroys the ad.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.tracking.AdSession;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;

/**
 * Native ad controller that always uses smart cache mode. Every loader event is posted through
 * SdkManager and delivered to the listener by a separate task.
 */
public class NativeAdController extends AdLoader {
    
    /**
     * Each posted task reads this field when it runs, so the listener set at delivery time gets
     * the callback, and a null value makes that task skip it.
     */
    public MCNativeAdListener listener;
    
    public NativeAdController(@NonNull Context context, @NonNull String placement, @NonNull MCAdFormat adFormat) {
        super(context, placement, adFormat);
    }
    
    public synchronized void setListener(MCNativeAdListener listener) {
        this.listener = listener;
    }
    
    @Override
    public boolean isSmartCacheMode() {
        return true;
    }
    
    @Override
    public void handleCallbackLoaded(final AdSession context, @NonNull MCLoadInfo loadInfo, @NonNull final CacheInfo adItem, final MCAdInfo adInfo, MCNativeAd nativeAd) {
        // The item is flagged on the caller's thread, before the posted step below removes it from
        // the cache.
        adItem.expired = true;

        SdkManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    MCMediationAdapter mediation = adItem.getMediationAdapter();
                    // Only mediation id 1 with an adapter present gets fillNativeAd. A failure
                    // there is printed and reported, and the rest of the step still runs.
                    if (loadInfo.getMediationId() == 1 && mediation != null) {
                        try {
                            mediation.fillNativeAd();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            EventReporter.reportDetailed("unexpected error: " + "fillNativeAd()", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getSessionId(), "");
                        }
                    }
                    
                    // The adapter is stored before setImpressionListenerFor and before any later
                    // destroyAd, which reads it for discard reporting.
                    NativeAdController.this.mediationAdapter = mediation;
                    
                    LogUtils.logIfEnabled("velvatra", "remove cache, " + adItem);
                    
                    adLoader.removeFromCache(adItem);
                    
                    setImpressionListenerFor(mediationAdapter);
                    
                    // dispatchAdLoaded posts again, so the listener hears about the load one post
                    // after the item is removed.
                    NativeAdController.this.dispatchAdLoaded(loadInfo, adInfo, nativeAd);
                } catch (Throwable e) {
                    // A throw anywhere in this step, for example from removeFromCache or
                    // setImpressionListenerFor, skips dispatchAdLoaded, so the listener gets no
                    // loaded callback.
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Clears the view, renders the ad into it and registers the view's clickable views. It returns
     * after a log, and leaves the view untouched, for a null view, for a missing or expired ad, or
     * for an update of a template ad. Any exception is logged and swallowed, and its stack trace
     * is printed only in debug logging.
     */
    public synchronized void renderNativeAd(MCNativeAdView adView, MCAdInfo adInfo, boolean isJustForUpdate) {
        try {
            LogUtils.logIfEnabled("velvatra_api", "[call] render ad view, mcNativeAdView=" + adView);
            if (adView == null) {
                LogUtils.logApiPlain("failed to render native ad. `adView` to render cannot be null.");
                return;
            }
            
            // A null adInfo throws here and ends in the catch below.
            MCNativeAd mcNativeAd = adInfo.getNativeAd();
            if (mcNativeAd == null || mcNativeAd.isExpired()) {
                LogUtils.logApiPlain("Failed to render native ad. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }

            // The guard only applies to updates, so the first template render from
            // NativeAdLoadedTask, which passes false, always goes ahead.
            if (isJustForUpdate && mcNativeAd.isTemplateNativeAd()) {
                LogUtils.logIfEnabled("velvatra_api", "already render template ad view, do nothing");
                return;
            }

            // remove all views from MCNativeAdView
            adView.removeAllViews();
            
            // request MCNativeAdView render
            adView.render(mcNativeAd);
            
            // prepare for interaction
            mcNativeAd.setNativeAdView(adView);
            mcNativeAd.prepareForInteraction(adView.getClickableViews(), adView);
        } catch (Throwable e) {
            LogUtils.logApiPlain("render error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Registers app-supplied views on the ad without rendering or clearing anything. Unlike
     * renderNativeAd, a failed precondition is logged only when API logging is enabled. The
     * clickableViews list is passed on as given, even when it is null.
     */
    public synchronized void registerClickableViews(List<View> clickableViews, ViewGroup container, MCAdInfo adInfo) {
        try {
            LogUtils.logIfEnabled("velvatra_api", "[call] registerClickableViews, container: " + container + ", clickableViews: " + clickableViews);
            if (container == null) {
                LogUtils.logIfEnabled("velvatra_api", "failed to register clickable views. `container` to register cannot be null.");
                return;
            }
            
            MCNativeAd mcNativeAd = adInfo.getNativeAd();
            if (mcNativeAd == null || mcNativeAd.isExpired()) {
                LogUtils.logIfEnabled("velvatra_api", "Failed to register clickable views. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }
            
            // register clickable views
            mcNativeAd.prepareForInteraction(clickableViews, container);
        } catch (Throwable e) {
            LogUtils.logApiPlain("register clickable views error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void dispatchAdLoaded(MCLoadInfo loadInfo, MCAdInfo adInfo, MCNativeAd nativeAd) {
        // The callback is not made here: NativeAdLoadedTask does the template render and the
        // onAdLoaded call when the post runs.
        SdkManager.getInstance().postToMain(new NativeAdLoadedTask(this, nativeAd, adInfo, loadInfo));
    }
    
    @Override
    public void notifyAdLoadFailed(MCError error) {
        LogUtils.logApiPlain("[callback] onAdLoadFailed, " + error);
        // Load failures are always logged, while the event methods below log only when API logging
        // is enabled.
        SdkManager.getInstance().postToMain(new LoadFailedTask(this, error));
    }
    
    @Override
    public void onAdShow(@NonNull MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdShow, " + adInfo);
        SdkManager.getInstance().postToMain(new ShowTask(this, adInfo));
    }
    
    @Override
    public void onAdClick(@NonNull MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClick, " + adInfo);
        SdkManager.getInstance().postToMain(new ClickTask(this, adInfo));
    }
    
    @Override
    public void onAdClose(@NonNull MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdClose, " + adInfo);
        SdkManager.getInstance().postToMain(new CloseTask(this, adInfo));
    }
    
    @Override
    public void onAdVideoStart(@NonNull MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] onAdVideoStart, " + adInfo);
        // The callback tasks for both video events cast the listener to MCNativeAdExListener.
        SdkManager.getInstance().postToMain(new VideoStartTask(this, adInfo));
    }
    
    @Override
    public void onAdVideoEnd(@NonNull MCAdInfo adInfo) {
        LogUtils.logIfEnabled("velvatra_api", "[callback] notifyAdVideoEnd, " + adInfo);
        SdkManager.getInstance().postToMain(new VideoEndTask(this, adInfo));
    }
    
    @Override
    public void notifyAdTimeout() {
    
    }
    
    /**
     * Reports a discard for this format, placement and unit only when both the ad and an adapter
     * recorded at load are present, and then hands the ad to the loader. Reporting errors are
     * ignored so that they cannot stop the destroy.
     */
    public synchronized void destroyAd(MCNativeAd nativeAd) {
        
        try {
            if (nativeAd != null && mediationAdapter != null) {
                AdRequestInfo requestInfo = mediationAdapter.getTrackingInfo();
                // When tracking info is missing, the discard is still reported, with an empty unit
                // id.
                String unitId = requestInfo != null ? String.valueOf(requestInfo.getUnitId()) : "";
                EventReporter.reportDiscard(
                        adFormat, placementId, unitId,
                        3,
                        getShowId()
                );
            }
        } catch (Throwable ignore) {
        }
        
        // This runs whether reporting happened, was skipped or threw, and it also runs for a null
        // ad.
        adLoader.destroyNativeAd(nativeAd);
    }
}
