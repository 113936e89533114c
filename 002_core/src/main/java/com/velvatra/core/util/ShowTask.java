/*
 * Posted through SdkManager.postToMain by NativeAdController.onAdShow, it hands the display
 * callback to the tracker under the event name "show_success".
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class ShowTask implements Runnable {
    
    final NativeAdController controller;
    final MCAdInfo adInfo;
    
    public ShowTask(NativeAdController controller, MCAdInfo adInfo) {
        this.controller = controller;
        this.adInfo = adInfo;
    }
    
    @Override
    public void run() {
        // The listener is read when the task runs; if it is null then, no callback runs and
        // nothing is tracked.
        if (controller.listener != null) {
            EventManager.getInstance().tracker.runWithTracking("show_success", new ShowCallbackTask(this));
        }
    }
}
