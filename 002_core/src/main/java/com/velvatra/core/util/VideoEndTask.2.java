package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.nativead.api.MCNativeAdExListener;

public class VideoEndTask implements Runnable {
    
    final NativeAdController controller;
    final MCAdInfo adInfo;
    
    public VideoEndTask(NativeAdController controller, MCAdInfo adInfo) {
        this.controller = controller;
        this.adInfo = adInfo;
    }
    
    @Override
    public void run() {
        // Only listeners implementing MCNativeAdExListener get video events. Others are skipped
        // silently, and instanceof also excludes null.
        if (controller.listener != null && controller.listener instanceof MCNativeAdExListener) {
            EventManager.getInstance().tracker.runWithTracking("video_end", new VideoEndCallbackTask(this));
        }
    }
}
