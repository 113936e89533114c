package com.velvatra.core.api;

/**
 * Callbacks a mediation adapter reports its load and show events through.
 */
public interface MCAdapterListener {

    void onAdLoadSuccess(IAdInfo adInfo);

    /**
     * Native loads must pass the filled MCNativeAd.
     */
    void onAdLoadSuccess(IAdInfo adInfo, MCNativeAd nativeAd);

    void onAdLoadFail(MCAdapterError error);

    void onAdShow(IAdInfo adInfo);

    void onAdClick(IAdInfo adInfo);

    void onAdClose(IAdInfo adInfo);

    void onAdVideoStart(IAdInfo adInfo);

    void onAdVideoEnd(IAdInfo adInfo);

    void onAdDisplayFailed(IAdInfo adInfo, MCAdapterError error);

    void onAdReward(IAdInfo adInfo, MCReward reward);

    void onAdRewardFailed(IAdInfo adInfo);

    void onAdExpanded(IAdInfo adInfo);

    void onAdCollapsed(IAdInfo adInfo);

    void onAdRevenuePaid(IAdInfo adInfo);
}
