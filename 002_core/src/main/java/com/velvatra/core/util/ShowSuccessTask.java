/*
 * Reports a display to the loader's adListener under "show_success" tracking. If no listener is
 * set when the task runs, nothing is reported.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class ShowSuccessTask implements Runnable {
    public final MCAdInfo info;
    public final AdLoader loader;

    public ShowSuccessTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        if (loader.adListener != null) {
            EventManager.getInstance().tracker.runWithTracking("show_success", new ShowSuccessNotifier(this));
        }
    }
}
