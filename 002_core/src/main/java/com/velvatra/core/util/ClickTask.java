/*
 * Posted through SdkManager.postToMain by NativeAdController.onAdClick, it hands the click
 * callback to the tracker under the event name "click".
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class ClickTask implements Runnable {
    
    final NativeAdController controller;
    final MCAdInfo adInfo;
    
    public ClickTask(NativeAdController controller, MCAdInfo adInfo) {
        this.controller = controller;
        this.adInfo = adInfo;
    }
    
    @Override
    public void run() {
        // The listener is read when the task runs, not when the click was posted; if it is null
        // then, no callback runs and nothing is tracked.
        if (controller.listener != null) {
            EventManager.getInstance().tracker.runWithTracking("click", new ClickCallbackTask(this));
        }
    }
}
