package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.reward.api.MCRewardedAdListener;

public class VideoEndTask implements Runnable {

    public final MCAdInfo info;
    public final AdLoader loader;

    public VideoEndTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        // Non-rewarded listeners are skipped, so "video_end" is not recorded for them and the
        // dispatch cast holds.
        if (null != loader.adListener && loader.adListener instanceof MCRewardedAdListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("video_end", new VideoEndDispatch(this));
        }
    }
}
