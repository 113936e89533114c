/*
 * Second step of the click path, queued by AdClickTask. run reads adListener again and does not
 * null-check it.
 */
package com.velvatra.core.util;

/**
 * Delivers onAdClicked to the ad listener.
 */
public class ClickDispatch implements Runnable {

    public final AdClickTask task;

    public ClickDispatch(AdClickTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adListener.onAdClicked(task.info);
    }
}
