/*
 * When the loader has an extended listener and AutoLoadManager allows it, run records a
 * "load_finished" main-thread event that calls onAdLoadFinished.
 */
package com.velvatra.core.util;

import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.metrics.EventManager;

public class LoadFinishedTask implements Runnable {

    public final AdLoader loader;

    public LoadFinishedTask(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.adExListener != null) {
            // The check uses the loader's loadFinished flag, which LoadAdCallback sets from
            // loadType.
            if (AutoLoadManager.getInstance().isLoadAllowed(loader.placementId, loader.loadFinished)) {
                EventManager.getInstance().eventRecorder.recordMainThreadEvent("load_finished", new LoadFinishedDispatch(this));
            }
        }
    }
}
