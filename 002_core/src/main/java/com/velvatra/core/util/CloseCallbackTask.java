/*
 * Runs the listener's onAdHidden with the ad info held by the parent CloseTask.
 */
package com.velvatra.core.util;

class CloseCallbackTask implements Runnable {

    private final CloseTask parent;

    CloseCallbackTask(CloseTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.controller.listener.onAdHidden(parent.adInfo);
    }
}
