/*
 * Posted to the main thread by BannerAdLoader.notifyAdCollapsed. If the owner's listener is an
 * MCAdViewAdListener, it runs BannerCollapseNotifier through measureRun under the label collapsed.
 * Otherwise nothing happens. The listener is read at run time, not when the task is posted.
 */
package com.velvatra.core.util;

import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

/**
 * Notifies the banner listener that the ad was collapsed.
 **/
public class BannerCollapseTask implements Runnable {
    public BannerCollapseTask(BannerAdLoader owner, MCAdInfo adInfo) {
        this.owner = owner;
        this.adInfo = adInfo;
    }

    public final BannerAdLoader owner;
    public final MCAdInfo adInfo;

    @Override
    public void run() {
        if (owner.adListener != null && owner.adListener instanceof MCAdViewAdListener) {
            EventManager.getInstance().core.measureRun("collapsed", new BannerCollapseNotifier(this));
        }
    }
}
