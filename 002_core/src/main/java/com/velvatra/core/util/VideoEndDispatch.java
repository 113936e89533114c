/*
 * The cast matches VideoEndTask's loader path, which queues this only for an MCRewardedAdListener;
 * the listener is read again here.
 */
package com.velvatra.core.util;

import com.velvatra.reward.api.MCRewardedAdListener;

/**
 * Delivers onRewardedVideoCompleted to the rewarded ad listener.
 */
public class VideoEndDispatch implements Runnable {

    public final VideoEndTask task;

    public VideoEndDispatch(VideoEndTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((MCRewardedAdListener) task.loader.adListener).onRewardedVideoCompleted(task.info);
    }
}
