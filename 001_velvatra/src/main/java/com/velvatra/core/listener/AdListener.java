/*
 * Receives events about an ad once it is shown, covering clicks, rewarded video, rewards,
 * expansion and paid revenue. Each event carries the MCAdInfo of the ad involved; a display
 * failure also carries an MCAdapterError and a granted reward an MCReward.
 */
package com.velvatra.core.listener;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCReward;

public interface AdListener {

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdHidden(MCAdInfo adInfo);

    void onAdClicked(MCAdInfo adInfo);

    void onRewardedVideoStarted(MCAdInfo adInfo);

    void onRewardedVideoCompleted(MCAdInfo adInfo);

    void onAdDisplayFailed(MCAdInfo adInfo, MCAdapterError error);

    void onUserRewarded(MCAdInfo adInfo, MCReward mcReward);


    void onUserRewardFailed(MCAdInfo info);


    void onAdExpanded(MCAdInfo info);


    void onAdCollapsed(MCAdInfo info);

    void onAdRevenuePaid(MCAdInfo info);
}
