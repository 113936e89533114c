/*
 * Delivers onAdExpanded to the owner's listener; the unchecked cast relies on BannerExpandTask
 * checking the listener type first.
 */
package com.velvatra.core.util;

import com.velvatra.banner.api.MCAdViewAdListener;

public class BannerExpandNotifier implements Runnable {
    public final BannerExpandTask expandTask;

    public BannerExpandNotifier(BannerExpandTask expandTask) {
        this.expandTask = expandTask;
    }

    @Override
    public void run() {
        ((MCAdViewAdListener) expandTask.owner.adListener).onAdExpanded(expandTask.adInfo);
    }
}
