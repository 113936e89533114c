/*
 * When the loader has a revenue listener, run records a "revenue_paid" main-thread event. Its
 * RevenuePaidDispatch passes the ad info to onAdRevenuePaid.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class RevenuePaidTask implements Runnable {

    public final MCAdInfo ad;
    public final AdLoader loader;

    public RevenuePaidTask(AdLoader loader, MCAdInfo ad) {
        this.loader = loader;
        this.ad = ad;
    }

    @Override
    public void run() {
        if (loader.adRevenueListener != null) {
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("revenue_paid", new RevenuePaidDispatch(this));
        }
    }
}
