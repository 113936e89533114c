/*
 * Delivers the start of video playback by casting the controller's listener to
 * MCNativeAdExListener, which declares onAdVideoStarted, and passing the parent's ad info.
 */
package com.velvatra.core.util;

import com.velvatra.nativead.api.MCNativeAdExListener;

class VideoStartCallbackTask implements Runnable {

    private final VideoStartTask parent;

    VideoStartCallbackTask(VideoStartTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ((MCNativeAdExListener) parent.controller.listener).onAdVideoStarted(parent.adInfo);
    }
}
