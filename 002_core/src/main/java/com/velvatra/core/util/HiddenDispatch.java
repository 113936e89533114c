/*
 * Second step of the hide path, queued by AdHiddenTask. run reads adListener again and does not
 * null-check it.
 */
package com.velvatra.core.util;

/**
 * Delivers onAdHidden to the ad listener.
 */
public class HiddenDispatch implements Runnable {

    public final AdHiddenTask task;

    public HiddenDispatch(AdHiddenTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adListener.onAdHidden(task.info);
    }
}
