/*
 * Passes the error held by the parent LoadFailedTask to the listener's onAdLoadFailed.
 */
package com.velvatra.core.util;

class LoadFailedCallbackTask implements Runnable {

    private final LoadFailedTask parent;

    LoadFailedCallbackTask(LoadFailedTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.controller.listener.onAdLoadFailed(parent.error);
    }
}
