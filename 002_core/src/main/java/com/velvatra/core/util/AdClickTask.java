/*
 * Turns an ad click into a queued main-thread event. When the loader has an ad listener, run
 * records a "click" event, and its ClickDispatch calls onAdClicked with the stored ad info.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class AdClickTask implements Runnable {

    public final MCAdInfo info;
    public final AdLoader loader;

    public AdClickTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        if (null != loader.adListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("click", new ClickDispatch(this));
        }
    }
}
