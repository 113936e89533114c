/*
 * Callbacks for ad events grouped by ad format; load success, display, click and hide carry a
 * placement id and ad info, while load failure and load finish do not.
 */
package com.velvatra.core.api;

public interface MCSmartCacheListener {
    void onAdLoaded(MCAdFormat adFormat, String placementId, MCAdInfo adInfo);

    void onAdLoadFailed(MCAdFormat adFormat, MCError adError);

    void onAdLoadFinished(MCAdFormat adFormat);

    void onAdDisplayed(MCAdFormat adFormat, String placementId, MCAdInfo adInfo);

    void onAdClicked(MCAdFormat adFormat, String placementId, MCAdInfo adInfo);

    void onAdHidden(MCAdFormat adFormat, String placementId, MCAdInfo adInfo);
}
