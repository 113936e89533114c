/*
 * Runs the listener's onAdClicked with the ad info held by the parent ClickTask.
 */
package com.velvatra.core.util;

class ClickCallbackTask implements Runnable {

    private final ClickTask parent;

    ClickCallbackTask(ClickTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.controller.listener.onAdClicked(parent.adInfo);
    }
}
