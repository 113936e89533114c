package com.velvatra.core.listener;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCReward;

/**
 * Ad lifecycle callbacks. Every event carries MCAdInfo, and display failures and rewards also pass
 * an error or reward object.
 */
public interface AdListener {

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdHidden(MCAdInfo adInfo);

    void onAdClicked(MCAdInfo adInfo);

    void onAdLoaded(MCAdInfo adInfo);

    void onAdDestroyed(MCAdInfo adInfo);

    void onAdDisplayFailed(MCAdInfo adInfo, MCAdapterError error);

    void onUserRewarded2(MCAdInfo adInfo, MCReward mcReward);


    void onAdLoadStarted(MCAdInfo info);


    void onAdExpanded(MCAdInfo info);


    void onAdCollapsed(MCAdInfo info);

    void onAdRevenuePaid(MCAdInfo info);
}
