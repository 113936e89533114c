/*
 * When the loader's listener is an MCRewardedAdListener, run records a "reward_failed" main-thread
 * event whose dispatch calls onUserRewardFailed with the ad info.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.reward.api.MCRewardedAdListener;

public class RewardFailedTask implements Runnable {

    public final MCAdInfo info;
    public final AdLoader loader;

    public RewardFailedTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        // Only rewarded listeners get this event; other listener types are skipped without any
        // report.
        if (null != loader.adListener && loader.adListener instanceof MCRewardedAdListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("reward_failed", new RewardFailedDispatch(this));
        }
    }
}
