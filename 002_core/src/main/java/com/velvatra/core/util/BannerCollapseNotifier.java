/*
 * Delivers onAdCollapsed to the owner's listener; the unchecked cast relies on BannerCollapseTask
 * having checked the listener type before running this.
 */
package com.velvatra.core.util;

import com.velvatra.banner.api.MCAdViewAdListener;

public class BannerCollapseNotifier implements Runnable {
    public BannerCollapseNotifier(BannerCollapseTask collapseTask) {
        this.collapseTask = collapseTask;
    }

    public final BannerCollapseTask collapseTask;

    @Override
    public void run() {
        ((MCAdViewAdListener) collapseTask.owner.adListener).onAdCollapsed(collapseTask.adInfo);
    }
}
