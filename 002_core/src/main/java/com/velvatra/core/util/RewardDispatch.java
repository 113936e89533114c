/*
 * The cast matches RewardTask, which queues this only when adListener is an MCRewardedAdListener;
 * the listener is read again here.
 */
package com.velvatra.core.util;

import com.velvatra.reward.api.MCRewardedAdListener;

/**
 * Delivers onUserRewarded to the rewarded ad listener.
 */
public class RewardDispatch implements Runnable {

    public final RewardTask task;

    public RewardDispatch(RewardTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((MCRewardedAdListener) task.loader.adListener).onUserRewarded(task.info, task.reward);
    }
}
