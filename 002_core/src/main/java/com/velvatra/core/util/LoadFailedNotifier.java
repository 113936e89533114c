/*
 * Delivers the stored error to the loader's adListener; LoadFailedTask checks that listener for
 * null first.
 */
package com.velvatra.core.util;

public class LoadFailedNotifier implements Runnable {
    public final LoadFailedTask task;

    public LoadFailedNotifier(LoadFailedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adListener.onAdLoadFailed(task.error);
    }
}
