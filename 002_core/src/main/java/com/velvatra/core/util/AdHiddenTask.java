/*
 * When the loader has an ad listener, run records a "show_close" event on the main-thread event
 * recorder. Its HiddenDispatch then calls onAdHidden with the stored ad info.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class AdHiddenTask implements Runnable {

    public final MCAdInfo info;
    public final AdLoader loader;

    public AdHiddenTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        if (null != loader.adListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("show_close", new HiddenDispatch(this));
        }
    }
}
