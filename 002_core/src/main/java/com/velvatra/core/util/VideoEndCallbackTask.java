/*
 * Delivers the end of video playback by casting the controller's listener to MCNativeAdExListener,
 * which declares onAdVideoEnd, and passing the parent's ad info.
 */
package com.velvatra.core.util;

import com.velvatra.nativead.api.MCNativeAdExListener;

class VideoEndCallbackTask implements Runnable {

    private final VideoEndTask parent;

    VideoEndCallbackTask(VideoEndTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ((MCNativeAdExListener) parent.controller.listener).onAdVideoEnd(parent.adInfo);
    }
}
