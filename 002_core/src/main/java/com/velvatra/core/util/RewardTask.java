/*
 * When the loader's listener is an MCRewardedAdListener, run records a "reward" main-thread event.
 * Its RewardDispatch calls onUserRewarded with the ad info and the reward.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.reward.api.MCRewardedAdListener;

public class RewardTask implements Runnable {

    public final MCAdInfo info;
    public final MCReward reward;
    public final AdLoader loader;

    public RewardTask(AdLoader loader, MCAdInfo info, MCReward reward) {
        this.loader = loader;
        this.info = info;
        this.reward = reward;
    }

    @Override
    public void run() {
        // Only rewarded listeners get this event; other listener types are skipped without any
        // report.
        if (null != loader.adListener && loader.adListener instanceof MCRewardedAdListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("reward", new RewardDispatch(this));
        }
    }
}
