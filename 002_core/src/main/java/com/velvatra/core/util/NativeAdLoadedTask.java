/*
 * Delivers a completed load to the listener after dispatchAdLoaded posts it. A template ad is
 * rendered into a new MCNativeAdView built from the controller's context, and that view goes to
 * onAdLoaded. Any other ad reaches onAdLoaded with a null view, and the app renders it through
 * renderNativeAd. In both cases the callback runs under the tracker as "load_success".
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.metrics.EventManager;

public class NativeAdLoadedTask implements Runnable {
    
    final NativeAdController controller;
    final MCNativeAd nativeAd;
    final MCAdInfo adInfo;
    final MCLoadInfo loadInfo;
    
    NativeAdLoadedTask(NativeAdController controller, MCNativeAd nativeAd, MCAdInfo adInfo, MCLoadInfo loadInfo) {
        this.controller = controller;
        this.nativeAd = nativeAd;
        this.adInfo = adInfo;
        this.loadInfo = loadInfo;
    }
    
    @Override
    public void run() {
        // With no listener at run time, nothing is rendered and load_success is not tracked.
        if (controller.listener != null) {
            // 如果是模板化原生, 不需要用户自己调renderNativeAd, 直接尝试渲染下, 渲染失败不影回调
            if (nativeAd.isTemplateNativeAd()) {
                MCNativeAdView adView = new MCNativeAdView(controller.context);
                // Rendering finishes before the callback task is built, so when rendering works,
                // the listener receives a view that is already filled.
                controller.renderNativeAd(adView, adInfo, false);
                LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, " + loadInfo);
                EventManager.getInstance().tracker.runWithTracking("load_success", new NativeAdViewLoadedTask(this, adView));
            } else {
                LogUtils.logIfEnabled("velvatra_api", "[callback] onAdLoaded, " + loadInfo);
                EventManager.getInstance().tracker.runWithTracking("load_success", new NativeAdLoadedWithoutViewTask(this));
            }
        }
    }
}
