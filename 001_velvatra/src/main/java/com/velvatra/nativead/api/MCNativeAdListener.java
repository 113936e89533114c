package com.velvatra.nativead.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCNativeAdView;

/**
 * Native ad listener. For template ads onAdLoaded passes the view the SDK rendered; for other ads
 * the view is null and the app renders the ad with MCNativeAdLoader.render.
 */
public interface MCNativeAdListener {

    void onAdLoaded(MCNativeAdView nativeAdView, MCAdInfo adInfo);

    void onAdLoadFailed(MCError error);

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdClicked(MCAdInfo adInfo);

    void onAdHidden(MCAdInfo adInfo);
}
