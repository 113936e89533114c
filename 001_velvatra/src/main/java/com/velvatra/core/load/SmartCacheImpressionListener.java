/*
 * Show-time listener for an ad shown through the smart-cache pool; SmartCacheShowTask builds a new
 * one for each show. Every handled event is posted to the main thread and sent to the listeners
 * captured in that task, not the controller's. Display, click and hide go to both the ad listener
 * and the smart-cache listener, with the format and placement id. Reward, display-failure and
 * revenue events go to the ad listener only, and only when it implements the matching interface.
 * Expand and collapse are ignored.
 */
package com.velvatra.core.load;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.cache.SmartCachePool;
import com.velvatra.reward.api.MCRewardedAdListener;

public class SmartCacheImpressionListener implements AdListener {
    /**
     * Source of the listeners, format and controller used by every callback; it is read when each
     * posted block runs.
     */
    public final SmartCacheShowTask showTask;

    public SmartCacheImpressionListener(SmartCacheShowTask showTask) {
        this.showTask = showTask;
    }

    @Override
    public void onAdDisplayed(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener != null) {
                showTask.adListener.onAdDisplayed(adInformation);
            }
            if (showTask.smartCacheListener != null) {
                showTask.smartCacheListener.onAdDisplayed(showTask.adFormat,
                        showTask.outer.getPlacementId(), adInformation);
            }
        });
    }

    @Override
    public void onAdClicked(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener != null) {
                showTask.adListener.onAdClicked(adInformation);
            }
            if (showTask.smartCacheListener != null) {
                showTask.smartCacheListener.onAdClicked(showTask.adFormat,
                        showTask.outer.getPlacementId(), adInformation);
            }
        });
    }

    @Override
    public void onAdHidden(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener != null) {
                showTask.adListener.onAdHidden(adInformation);
            }
            if (showTask.smartCacheListener != null) {
                showTask.smartCacheListener.onAdHidden(showTask.adFormat,
                        showTask.outer.getPlacementId(), adInformation);
            }
        });
        // Runs on the calling thread right after the post, so the pool can hear of the close
        // before the listeners do. The pool is looked up by the task's format.
        SmartCachePool pool = SmartCacheManager.getInstance().getPool(showTask.adFormat);
        if (pool != null) {
            pool.onAdClosed();
        }
    }

    @Override
    public void onRewardedVideoStarted(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            // Rewarded callbacks need a listener that implements MCRewardedAdListener; instanceof
            // is false for null, so no separate null check is needed.
            if (showTask.adListener instanceof MCRewardedAdListener) {
                ((MCRewardedAdListener) showTask.adListener).onRewardedVideoStarted(adInformation);
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener instanceof MCRewardedAdListener) {
                ((MCRewardedAdListener) showTask.adListener).onRewardedVideoCompleted(adInformation);
            }
        });
    }

    @Override
    public void onAdDisplayFailed(MCAdInfo adInformation, MCAdapterError mcAdapterError) {
        // The adapter error is rewrapped with the same code and message. Unlike
        // notifyAdDisplayFailed, no per-network map is attached, and the smart-cache listener is
        // not told.
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener != null) {
                showTask.adListener.onAdDisplayFailed(adInformation,
                        new SdkError(mcAdapterError.getErrorCode(), mcAdapterError.getErrorMessage()));
            }
        });
    }

    @Override
    public void onUserRewarded(MCAdInfo adInformation, MCReward reward) {
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener instanceof MCRewardedAdListener) {
                ((MCRewardedAdListener) showTask.adListener).onUserRewarded(adInformation, reward);
            }
        });
    }

    @Override
    public void onUserRewardFailed(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            if (showTask.adListener instanceof MCRewardedAdListener) {
                ((MCRewardedAdListener) showTask.adListener).onUserRewardFailed(adInformation);
            }
        });
    }

    @Override
    public void onAdExpanded(MCAdInfo adInformation) {
    }

    @Override
    public void onAdCollapsed(MCAdInfo adInformation) {
    }

    @Override
    public void onAdRevenuePaid(MCAdInfo adInformation) {
        SdkManager.getInstance().postToMain(() -> {
            // There is no separate revenue listener on this path; revenue reaches the ad listener
            // only if it also implements MCAdRevenueListener.
            if (showTask.adListener instanceof MCAdRevenueListener) {
                ((MCAdRevenueListener) showTask.adListener).onAdRevenuePaid(adInformation);
            }
        });
    }
}
