/*
 * Reports a load timeout under "load_timeout" tracking, but only to app-open listeners. Any other
 * listener type, or no listener, hears nothing of the timeout.
 */
package com.velvatra.core.util;

import com.velvatra.core.metrics.EventManager;
import com.velvatra.splash.api.MCAppOpenAdListener;

public class LoadTimeoutTask implements Runnable {
    public final AdLoader loader;

    public LoadTimeoutTask(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if(loader.adListener != null && loader.adListener instanceof MCAppOpenAdListener){
            EventManager.getInstance().tracker.runWithTracking("load_timeout", new LoadTimeoutNotifier(this));
        }
    }
}
