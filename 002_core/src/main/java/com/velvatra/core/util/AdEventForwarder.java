/*
 * Handles the show-lifecycle callbacks for one ShowAdTask and relays them to the app's listeners.
 * For display, failure and close, it first updates the task's loader. It then queues the
 * app-facing call through SdkManager.postToMain. Each app-facing call runs inside EventManager's
 * tracker.runWithTracking under an event name such as "click" or "show_close". Rewarded and
 * revenue events reach the listener only if it implements MCRewardedAdListener or
 * MCAdRevenueListener. Otherwise they are dropped. The listener, smart-cache listener, format and
 * placement all come from the shared showTask.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.cache.SmartCachePool;
import com.velvatra.reward.api.MCRewardedAdListener;

// Forwards AdListener callbacks to the app's MCAdListener and MCSmartCacheListener
public class AdEventForwarder implements AdListener {
    /**
     * The show attempt this forwarder belongs to. Every callback reads the listener, the
     * smart-cache listener, the format and the loader from it.
     */
    public final ShowAdTask showTask;

    public AdEventForwarder(ShowAdTask ST) {
        this.showTask = ST;
    }


    @Override
    public void onAdDisplayed(MCAdInfo info) {
        // Dev tracking and the loader's success state are updated on the calling thread before the
        // app callback is queued, so loader bookkeeping never waits on the posted work.
        showTask.loader.sendDevShowTracking(true);
        showTask.loader.onShowSuccess(info);
        SdkManager.getInstance().postToMain(()->{dispatchAdDisplayed(showTask.listener, info, showTask.smartCacheListener, showTask.format);});
    }

    @Override
    public void onAdClicked(MCAdInfo info) {
        SdkManager.getInstance().postToMain(()->{dispatchAdClicked(showTask.listener, info, showTask.smartCacheListener, showTask.format);});
    }

    @Override
    public void onAdHidden(MCAdInfo info) {
        // The loader's close handling runs before the app callback is queued. The smart-cache pool
        // for this format is told of the close on the calling thread, possibly before the queued
        // callback runs. If there is no pool for the format, that step is skipped.
        showTask.loader.onShowClosed(info);
        SdkManager.getInstance().postToMain(()->{dispatchAdHidden(showTask.listener, info, showTask.smartCacheListener, showTask.format);});
        SmartCachePool pool = SmartCacheManager.getInstance().getPool(showTask.format);
        if (pool != null) {
            pool.onAdClosed();
        }
    }

    @Override
    public void onRewardedVideoStarted(MCAdInfo info) {
        // Video start and end touch no loader state; they are only relayed to rewarded listeners.
        SdkManager.getInstance().postToMain(()->{postVideoStart(showTask.listener, info);});
    }

    @Override
    public void onRewardedVideoCompleted(MCAdInfo info) {
        SdkManager.getInstance().postToMain(()->{postVideoEnd(showTask.listener, info);});
    }

    @Override
    public void onAdDisplayFailed(MCAdInfo info, MCAdapterError e) {
        // Mirrors onAdDisplayed with false for dev tracking, and the loader records a failed show
        // instead of a success.
        showTask.loader.sendDevShowTracking(false);
        showTask.loader.onShowFailed(info);
        SdkManager.getInstance().postToMain(()->{postShowFailed(showTask.listener, e, info, showTask.format);});
    }

    @Override
    public void onUserRewarded(MCAdInfo info, MCReward rwd) {
        SdkManager.getInstance().postToMain(()->{postReward(showTask.listener, info, rwd);});
    }

    @Override
    public void onUserRewardFailed(MCAdInfo info) {
        SdkManager.getInstance().postToMain(()->{postRewardFailed(showTask.listener, info);});
    }

    @Override
    public void onAdRevenuePaid(MCAdInfo info) {
        SdkManager.getInstance().postToMain(()->{postRevenuePaid(showTask.listener, info);});
    }

    /**
     * Expand and collapse events are ignored; no listener is told of them.
     */
    @Override
    public void onAdExpanded(MCAdInfo info) {
    }

    @Override
    public void onAdCollapsed(MCAdInfo info) {
    }

    /**
     * Each non-null listener gets its own tracked run under the same name. With both listeners
     * set, "show_success" is tracked twice. The smart-cache listener also receives the format and
     * the loader's placementId.
     */
    public final void dispatchAdDisplayed(MCAdListener l, MCAdInfo info,
                                     MCSmartCacheListener mallListener, MCAdFormat fmt) {
        if (l != null) {
            EventManager.getInstance().tracker.runWithTracking("show_success", () -> l.onAdDisplayed(info));
        }
        if (mallListener != null) {
            EventManager.getInstance().tracker.runWithTracking("show_success", () -> mallListener.onAdDisplayed(fmt, showTask.loader.placementId, info));
        }
    }

    public final void dispatchAdClicked(MCAdListener l, MCAdInfo info,
                                   MCSmartCacheListener mallListener, MCAdFormat fmt) {
        if (l != null) {
            EventManager.getInstance().tracker.runWithTracking("click", () -> l.onAdClicked(info));
        }
        if (mallListener != null) {
            EventManager.getInstance().tracker.runWithTracking("click", () -> mallListener.onAdClicked(fmt, showTask.loader.placementId, info));
        }
    }

    public final void dispatchAdHidden(MCAdListener l, MCAdInfo info,
                                  MCSmartCacheListener mallListener, MCAdFormat fmt) {
        if (l != null) {
            EventManager.getInstance().tracker.runWithTracking("show_close", () -> l.onAdHidden(info));
        }
        if (mallListener != null) {
            EventManager.getInstance().tracker.runWithTracking("show_close", () -> mallListener.onAdHidden(fmt, showTask.loader.placementId, info));
        }
    }

    /**
     * The instanceof check also rejects null, so a missing or plain MCAdListener makes this a
     * no-op with nothing tracked.
     */
    public static void postVideoStart(MCAdListener l, MCAdInfo info) {
        if (l instanceof MCRewardedAdListener) {
            EventManager.getInstance().tracker.runWithTracking("video_start", () -> ((MCRewardedAdListener) l).onRewardedVideoStarted(info));
        }
    }

    public static void postVideoEnd(MCAdListener l, MCAdInfo info) {
        if (l instanceof MCRewardedAdListener) {
            EventManager.getInstance().tracker.runWithTracking("video_end", () -> ((MCRewardedAdListener) l).onRewardedVideoCompleted(info));
        }
    }

    /**
     * Only the main listener hears of display failures; the smart-cache listener is never told.
     */
    public final void postShowFailed(MCAdListener l, MCAdapterError e, MCAdInfo info, MCAdFormat fmt) {
        if (l != null) {
            EventManager.getInstance().tracker.runWithTracking("show_failed", () -> dispatchShowFailed(e, l, info,fmt));
        }
    }

    /**
     * The adapter error is rewrapped as an SdkError with the same code and message, and e must be
     * non-null. When info is null, a MediationAdInfo is built from the format and the loader's
     * placementId, so the listener always receives ad info.
     */
    public final void dispatchShowFailed(MCAdapterError e, MCAdListener l, MCAdInfo info, MCAdFormat fmt) {
        SdkError err = new SdkError(e.getErrorCode(),e.getErrorMessage());
        if(info == null){
            info = new MediationAdInfo(fmt,showTask.loader.placementId);
        }
        l.onAdDisplayFailed(info,err);
    }

    public static void postReward(MCAdListener l, MCAdInfo info, MCReward rwd) {
        if (l instanceof MCRewardedAdListener) {
            EventManager.getInstance().tracker.runWithTracking("reward", () -> ((MCRewardedAdListener) l).onUserRewarded(info, rwd));
        }
    }

    public static void postRewardFailed(MCAdListener l, MCAdInfo info) {
        if (l instanceof MCRewardedAdListener) {
            EventManager.getInstance().tracker.runWithTracking("reward_failed", () -> ((MCRewardedAdListener) l).onUserRewardFailed(info));
        }
    }

    /**
     * Revenue goes only to listeners that implement MCAdRevenueListener; other listeners drop it.
     */
    public static void postRevenuePaid(MCAdListener l, MCAdInfo info) {
        if (l instanceof MCAdRevenueListener) {
            EventManager.getInstance().tracker.runWithTracking("revenue_paid", () -> ((MCAdRevenueListener) l).onAdRevenuePaid(info));
        }
    }

}
