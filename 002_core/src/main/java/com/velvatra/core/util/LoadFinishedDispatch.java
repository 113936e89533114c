/*
 * Calls onAdLoadFinished; LoadFinishedTask queues it only after checking adExListener and
 * auto-load permission.
 */
package com.velvatra.core.util;

public class LoadFinishedDispatch implements Runnable {

    public final LoadFinishedTask task;

    public LoadFinishedDispatch(LoadFinishedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adExListener.onAdLoadFinished();
    }
}
