package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.reward.api.MCRewardedAdListener;

public class VideoStartTask implements Runnable {

    public final MCAdInfo info;
    public final AdLoader loader;

    public VideoStartTask(AdLoader loader, MCAdInfo info) {
        this.loader = loader;
        this.info = info;
    }

    @Override
    public void run() {
        // Only rewarded listeners get this event; the dispatch casts to MCRewardedAdListener and
        // relies on this check.
        if (null != loader.adListener && loader.adListener instanceof MCRewardedAdListener) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("video_start", new VideoStartDispatch(this));
        }
    }
}
