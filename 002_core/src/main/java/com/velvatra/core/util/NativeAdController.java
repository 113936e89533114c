package com.velvatra.core.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.velvatra.core.adconfig.AdLoadContext;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.tools.ApiTracer;
import com.velvatra.core.tools.StackTraceUtils;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;

/**
 * Native ad controller that always uses smart cache mode. Every loader event is posted through
 * SdkCore and delivered to the listener by a separate task.
 */
public class NativeAdController extends AdLoader {
    
    public MCNativeAdListener listener;
    
    public NativeAdController(@NonNull Context context, @NonNull String placement, @NonNull MCAdFormat adFormat) {
        super(context, placement, adFormat);
    }
    
    /**
     * Callback tasks read this field when they run, not when they are posted, so they use
     * whichever listener is set at that moment.
     */
    public synchronized void setListener(MCNativeAdListener listener) {
        this.listener = listener;
    }
    
    @Override
    public boolean isSmartCacheMode() {
        return true;
    }
    
    @Override
    public void onNativeAdLoaded(final AdLoadContext context, @NonNull MCLoadInfo loadInfo, @NonNull final AdItem adItem, final MCAdInfo adInfo, MCNativeAd nativeAd) {
        // This is set before posting, so it stays set even if the posted work below throws.
        adItem.expose = true;

        // Any throw inside this block is printed and swallowed, and onAdLoaded is then skipped for
        // this ad.
        SdkCore.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    MCMediationAdapter mediation = adItem.getAdapter();
                    // fillNativeAd runs only for mediation id 1 with an adapter. Its failure is
                    // reported but does not stop the load.
                    if (loadInfo.getMediationId() == 1 && mediation != null) {
                        try {
                            mediation.fillNativeAd();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            EventReporter.reportDetailed("unexpected error: " + "fillNativeAd()", e.getMessage() + ", " + StackTraceUtils.format(e.getStackTrace()), SdkCore.getInstance().getSessionId(), "");
                        }
                    }
                    
                    // The adapter is stored before onAdapterAttached and before any later
                    // destroyAd, which reads it for discard reporting.
                    NativeAdController.this.mediationAdapter = mediation;
                    
                    ApiTracer.log("velvatra", "remove cache, " + adItem);
                    
                    adLoader.addItem(adItem);
                    
                    onAdapterAttached(mediationAdapter);
                    
                    // onAdLoaded posts again, so the listener hears about the load one post after
                    // the item is added.
                    NativeAdController.this.onAdLoaded(loadInfo, adInfo, nativeAd);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Null views and missing or expired ads only log and return, and all errors are swallowed.
     * With isJustForUpdate set, template ads are left alone because they were already rendered on
     * load.
     */
    public synchronized void renderNativeAd(MCNativeAdView adView, MCAdInfo adInfo, boolean isJustForUpdate) {
        try {
            ApiTracer.log("velvatra_api", "[call] render ad view, mcNativeAdView=" + adView);
            if (adView == null) {
                ApiTracer.log("failed to render native ad. `adView` to render cannot be null.");
                return;
            }
            
            MCNativeAd mcNativeAd = adInfo.getNativeAd();
            if (mcNativeAd == null || mcNativeAd.isExpired()) {
                ApiTracer.log("Failed to render native ad. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }

            if (isJustForUpdate && mcNativeAd.isTemplateNativeAd()) {
                ApiTracer.log("velvatra_api", "already render template ad view, do nothing");
                return;
            }

            // remove all views from MCNativeAdView
            adView.removeAllViews();
            
            // request MCNativeAdView render
            adView.render(mcNativeAd);
            
            // prepare for interaction
            mcNativeAd.setNativeAdView(adView);
            // Interaction is bound only after render has built the clickable views.
            mcNativeAd.prepareForInteraction(adView.getClickableViews(), adView);
        } catch (Throwable e) {
            ApiTracer.log("render error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Binds clicks to a caller-built container without rendering. It uses the same null and expiry
     * checks as renderNativeAd.
     */
    public synchronized void registerClickableViews(List<View> clickableViews, ViewGroup container, MCAdInfo adInfo) {
        try {
            ApiTracer.log("velvatra_api", "[call] registerClickableViews, container: " + container + ", clickableViews: " + clickableViews);
            if (container == null) {
                ApiTracer.log("velvatra_api", "failed to register clickable views. `container` to register cannot be null.");
                return;
            }
            
            MCNativeAd mcNativeAd = adInfo.getNativeAd();
            if (mcNativeAd == null || mcNativeAd.isExpired()) {
                ApiTracer.log("velvatra_api", "Failed to register clickable views. Could not retrieve MCNativeAd. The ad may have already been destroyed.");
                return;
            }
            
            // register clickable views
            mcNativeAd.prepareForInteraction(clickableViews, container);
        } catch (Throwable e) {
            ApiTracer.log("register clickable views error: " + e.getMessage());
            if (VELVATRA.isLogDebug()) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onAdLoaded(MCLoadInfo loadInfo, MCAdInfo adInfo, MCNativeAd nativeAd) {
        // NativeAdLoadedTask chooses between the template and plain callback paths.
        SdkCore.getInstance().post(new NativeAdLoadedTask(this, nativeAd, adInfo, loadInfo));
    }
    
    @Override
    public void onAdLoadFailed(MCError error) {
        ApiTracer.log("[callback] onAdLoadFailed, " + error);
        SdkCore.getInstance().post(new LoadFailedTask(this, error));
    }
    
    @Override
    public void onAdShow(@NonNull MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] onAdShow, " + adInfo);
        SdkCore.getInstance().post(new ShowTask(this, adInfo));
    }
    
    @Override
    public void onAdClick(@NonNull MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] onAdClick, " + adInfo);
        SdkCore.getInstance().post(new ClickTask(this, adInfo));
    }
    
    @Override
    public void onAdClose(@NonNull MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] onAdClose, " + adInfo);
        SdkCore.getInstance().post(new CloseTask(this, adInfo));
    }
    
    @Override
    public void onAdVideoStart(@NonNull MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] onAdVideoStart, " + adInfo);
        SdkCore.getInstance().post(new VideoStartTask(this, adInfo));
    }
    
    @Override
    public void onAdVideoEnd(@NonNull MCAdInfo adInfo) {
        ApiTracer.log("velvatra_api", "[callback] notifyAdVideoEnd, " + adInfo);
        SdkCore.getInstance().post(new VideoEndTask(this, adInfo));
    }
    
    /**
     * Native ads deliver no timeout callback.
     */
    @Override
    public void notifyAdTimeout() {
    
    }
    
    /**
     * A discard is reported only when both the ad and an adapter exist, and without tracking info
     * the unit id is empty. Reporting errors are ignored, so the loader destroy always runs.
     */
    public synchronized void destroyAd(MCNativeAd nativeAd) {
        
        try {
            if (nativeAd != null && mediationAdapter != null) {
                AdRequestInfo requestInfo = mediationAdapter.getTrackingInfo();
                String unitId = requestInfo != null ? String.valueOf(requestInfo.getUnitId()) : "";
                EventReporter.reportDiscard(
                        adFormat, placementId, unitId,
                        3,
                        getShowId()
                );
            }
        } catch (Throwable ignore) {
        }
        
        adLoader.destroyAd(nativeAd);
    }
}
