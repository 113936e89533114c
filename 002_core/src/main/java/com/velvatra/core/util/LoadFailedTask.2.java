package com.velvatra.core.util;

import com.velvatra.core.api.MCError;
import com.velvatra.core.metrics.EventManager;

/**
 * Skipped when no listener is set at run time. Otherwise the failure goes through load_failed
 * tracking.
 */
public class LoadFailedTask implements Runnable {
    
    final NativeAdController controller;
    final MCError error;
    
    LoadFailedTask(NativeAdController controller, MCError error) {
        this.controller = controller;
        this.error = error;
    }
    
    @Override
    public void run() {
        if (controller.listener != null) {
            EventManager.getInstance().tracker.runWithTracking("load_failed", new LoadFailedCallbackTask(this));
        }
    }
}
