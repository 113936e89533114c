package com.velvatra.core.api;

/**
 * Load and show callbacks of one ad. All are called on the main thread.
 */
public interface MCAdListener {

    void onAdLoaded(MCAdInfo adInfo);

    void onAdLoadFailed(MCError error);

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdClicked(MCAdInfo adInfo);

    void onAdHidden(MCAdInfo adInfo);

    void onAdDisplayFailed(MCAdInfo adInfo, MCError error);
}
