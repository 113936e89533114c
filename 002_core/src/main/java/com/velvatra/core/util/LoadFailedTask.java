package com.velvatra.core.util;

import com.velvatra.core.api.MCError;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.metrics.EventManager;

public class LoadFailedTask implements Runnable {
    public final MCError error;
    public final AdLoader loader;

    public LoadFailedTask(AdLoader loader, MCError e) {
        this.loader = loader;
        this.error = e;
    }

    @Override
    public void run() {
        // The same readiness gate applies as for load success. A failure is reported only when the
        // auto-load manager says the placement is ready.
        if (loader.adListener != null && AutoLoadManager.getInstance().isReady(loader.placementId, loader.loadFinished)) {
            EventManager.getInstance().tracker.runWithTracking("load_failed", new LoadFailedNotifier(this));
        }
    }
}
