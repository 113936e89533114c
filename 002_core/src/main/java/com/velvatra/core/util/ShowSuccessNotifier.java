/*
 * Hands the shown ad's info to the loader's adListener, which ShowSuccessTask has already checked
 * for null.
 */
package com.velvatra.core.util;

public class ShowSuccessNotifier implements Runnable {
    public final ShowSuccessTask task;

    public ShowSuccessNotifier(ShowSuccessTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adListener.onAdDisplayed(task.info);
    }
}
