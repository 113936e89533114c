/*
 * Posted to the main thread by BannerAdLoader.notifyAdExpanded. If the owner's listener is an
 * MCAdViewAdListener, it runs BannerExpandNotifier through measureRun under the label expanded.
 * Otherwise nothing happens. The listener is read when the task runs, not when it is posted.
 */
package com.velvatra.core.util;

import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

/**
 * Notifies the banner listener that the ad was expanded.
 **/

public class BannerExpandTask implements Runnable {
    public final BannerAdLoader owner;
    public final MCAdInfo adInfo;

    public BannerExpandTask(BannerAdLoader owner, MCAdInfo adInfo) {
        this.owner = owner;
        this.adInfo = adInfo;
    }

    @Override
    public void run() {
        if (owner.adListener != null && owner.adListener instanceof MCAdViewAdListener) {
            EventManager.getInstance()
                    .core
                    .measureRun("expanded", new BannerExpandNotifier(this));
        }
    }
}
