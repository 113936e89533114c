/*
 * Reports a finished load to the app under "load_success" tracking. It does so only when a
 * listener is set and AutoLoadManager allows it for this placement, given the loader's
 * loadFinished state. Otherwise nothing is reported.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.metrics.EventManager;

public class LoadSuccessTask implements Runnable {
    public final MCAdInfo info;
    public final AdLoader loader;

    public LoadSuccessTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        if (loader.adListener != null && AutoLoadManager.getInstance().isLoadAllowed(loader.placementId, loader.loadFinished)) {
            EventManager.getInstance().tracker.runWithTracking("load_success", new LoadSuccessNotifier(this));
        }
    }
}
