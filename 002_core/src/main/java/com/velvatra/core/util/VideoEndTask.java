/*
 * Reports the end of a video to one of two listener kinds. Built from a NativeAdController, run
 * hands a VideoEndCallbackTask to the tracker under "video_end" when the controller's listener is
 * an MCNativeAdExListener. Built from an AdLoader, it records a "video_end" main-thread event for
 * an MCRewardedAdListener.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.nativead.api.MCNativeAdExListener;
import com.velvatra.reward.api.MCRewardedAdListener;

public class VideoEndTask implements Runnable {

    public final MCAdInfo info;
    public final AdLoader loader;
    /**
     * Null in the loader form; when set, it selects the native path in run.
     */
    final NativeAdController controller;
    final MCAdInfo adInfo;

    /**
     * Loader form: controller stays null, and info and adInfo hold the same ad info.
     */
    public VideoEndTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
        this.controller = null;
        this.adInfo = info;
    }

    /**
     * Native form: loader stays null, so run must take the controller branch.
     */
    public VideoEndTask(NativeAdController controller, MCAdInfo adInfo) {
        this.controller = controller;
        this.adInfo = adInfo;
        this.loader = null;
        this.info = adInfo;
    }

    @Override
    public void run() {
        if (controller != null) {
            if (controller.listener != null && controller.listener instanceof MCNativeAdExListener) {
                EventManager.getInstance().tracker.runWithTracking("video_end", new VideoEndCallbackTask(this));
            }
            // Returning here keeps the loader branch from reading the null loader.
            return;
        }
        if (null != loader.adListener && loader.adListener instanceof MCRewardedAdListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("video_end", new VideoEndDispatch(this));
        }
    }
}
