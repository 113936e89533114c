/*
 * The cast matches VideoStartTask's loader path, which queues this only for an
 * MCRewardedAdListener; the listener is read again here.
 */
package com.velvatra.core.util;

import com.velvatra.reward.api.MCRewardedAdListener;

/**
 * Delivers onRewardedVideoStarted to the rewarded ad listener.
 */
public class VideoStartDispatch implements Runnable {

    public final VideoStartTask task;

    public VideoStartDispatch(VideoStartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((MCRewardedAdListener) task.loader.adListener).onRewardedVideoStarted(task.info);
    }
}
