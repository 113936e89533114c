/*
 * Reports a template load to the listener, passing the MCNativeAdView that NativeAdLoadedTask
 * rendered before it created this task.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCNativeAdView;

class NativeAdViewLoadedTask implements Runnable {

    private final NativeAdLoadedTask parent;
    private final MCNativeAdView view;

    NativeAdViewLoadedTask(NativeAdLoadedTask parent, MCNativeAdView view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public void run() {
        parent.controller.listener.onAdLoaded(view, parent.adInfo);
    }
}
