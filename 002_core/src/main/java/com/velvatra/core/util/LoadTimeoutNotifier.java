/*
 * Casts the loader's listener to MCAppOpenAdListener and reports a timeout. The cast relies on the
 * instanceof check in LoadTimeoutTask.
 */
package com.velvatra.core.util;

import com.velvatra.splash.api.MCAppOpenAdListener;

public class LoadTimeoutNotifier implements Runnable {
    public final LoadTimeoutTask task;

    public LoadTimeoutNotifier(LoadTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((MCAppOpenAdListener)task.loader.adListener).onAdLoadTimeout();
    }
}
