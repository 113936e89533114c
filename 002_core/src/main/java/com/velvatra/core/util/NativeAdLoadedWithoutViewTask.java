/*
 * Reports a non-template load to the listener with a null view, so rendering is left to the app.
 */
package com.velvatra.core.util;

class NativeAdLoadedWithoutViewTask implements Runnable {

    private final NativeAdLoadedTask parent;

    NativeAdLoadedWithoutViewTask(NativeAdLoadedTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.controller.listener.onAdLoaded(null, parent.adInfo);
    }
}
