/*
 * The cast matches RewardFailedTask, which queues this only when adListener is an
 * MCRewardedAdListener; the listener is read again here.
 */
package com.velvatra.core.util;

import com.velvatra.reward.api.MCRewardedAdListener;

/**
 * Delivers onUserRewardFailed to the rewarded ad listener.
 */
public class RewardFailedDispatch implements Runnable {

    public final RewardFailedTask task;

    public RewardFailedDispatch(RewardFailedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((MCRewardedAdListener) task.loader.adListener).onUserRewardFailed(task.info);
    }
}
