package com.velvatra.core.api;

/**
 * Called when the network reports the revenue of an impression.
 */
public interface MCAdRevenueListener {

    void onAdRevenuePaid(MCAdInfo adInfo);
}
