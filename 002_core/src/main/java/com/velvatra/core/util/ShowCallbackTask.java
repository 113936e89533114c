/*
 * Runs the listener's onAdDisplayed with the ad info held by the parent ShowTask.
 */
package com.velvatra.core.util;

class ShowCallbackTask implements Runnable {

    private final ShowTask parent;

    ShowCallbackTask(ShowTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.controller.listener.onAdDisplayed(parent.adInfo);
    }
}
