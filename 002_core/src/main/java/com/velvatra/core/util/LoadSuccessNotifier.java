/*
 * Hands the loaded ad info to the loader's adListener, which LoadSuccessTask has already checked
 * for null.
 */
package com.velvatra.core.util;

public class LoadSuccessNotifier implements Runnable {
    public final LoadSuccessTask task;

    public LoadSuccessNotifier(LoadSuccessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adListener.onAdLoaded(task.info);
    }
}
