package com.velvatra.core.util;

import com.velvatra.core.api.MCError;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.metrics.EventManager;

/**
 * Serves AdLoader and NativeAdController. For the native form it is skipped when no listener is
 * set at run time; otherwise the failure goes through load_failed tracking.
 */
public class LoadFailedTask implements Runnable {
    public final MCError error;
    public final AdLoader loader;
    final NativeAdController controller;

    public LoadFailedTask(AdLoader loader, MCError e) {
        this.loader = loader;
        this.error = e;
        this.controller = null;
    }

    LoadFailedTask(NativeAdController controller, MCError error) {
        this.controller = controller;
        this.error = error;
        this.loader = null;
    }

    @Override
    public void run() {
        if (controller != null) {
            if (controller.listener != null) {
                EventManager.getInstance().tracker.runWithTracking("load_failed", new LoadFailedCallbackTask(this));
            }
            return;
        }
        // The same readiness gate applies as for load success. A failure is reported only when the
        // auto-load manager says the placement is ready.
        if (loader.adListener != null && AutoLoadManager.getInstance().isLoadAllowed(loader.placementId, loader.loadFinished)) {
            EventManager.getInstance().tracker.runWithTracking("load_failed", new LoadFailedNotifier(this));
        }
    }
}
