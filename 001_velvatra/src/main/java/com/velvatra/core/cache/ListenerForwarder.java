/*
 * Bridges pool-level cache events to the listener stored for each format in the manager's
 * listeners map. Every handler looks the listener up when the event arrives, so the listener used
 * is whichever one loadForFormat stored most recently, and nothing is delivered once it has been
 * removed. Load success, load failure and round completion are handed to SdkManager.post instead
 * of being called directly. Display, click and hide events are dropped.
 */
package com.velvatra.core.cache;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;

/**
 * Pool-level {@link MCSmartCacheListener} that forwards callbacks to the
 * per-format {@link MCAdListener} registered by {@link SmartCacheManager#loadForFormat}.
 *
 * <h3>Forwarded callbacks:</h3>
 * <ul>
 *   <li>{@link #onAdLoaded} — forwarded as {@code onAdLoaded}</li>
 *   <li>{@link #onAdLoadFailed} — forwarded as {@code onAdLoadFailed} with a generic error</li>
 *   <li>{@link #onAdLoadFinished} — forwarded only to an {@link MCAdExListener}</li>
 * </ul>
 *
 * <p>All events are delivered via {@link SdkManager#post}.</p>
 */
public class ListenerForwarder implements MCSmartCacheListener {
    /**
     * Only read here, never written; the manager owns the listeners map that every lookup below
     * goes through.
     */
    public final SmartCacheManager manager;

    public ListenerForwarder(SmartCacheManager manager){
        this.manager = manager;
    }

    @Override
    public void onAdLoaded(final MCAdFormat format, String placementId, final MCAdInfo adInfo) {
        // A missing entry means loadForFormat got a null listener or destroyForFormat ran, and the
        // event is then silently discarded.
        final MCAdListener listener = manager.listeners.get(format);
        if (listener != null) {
            // The listener is captured before posting, so a later change to the map does not
            // redirect an event that is already queued.
            SdkManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded(adInfo);
                }
            });
        }
    }

    @Override
    public void onAdLoadFailed(final MCAdFormat format, final MCError error) {
        final MCAdListener listener = manager.listeners.get(format);
        if (listener != null) {
            SdkManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // The pool's error is ignored; the listener always gets AD_LOAD_FAILED with
                    // the same fixed message.
                    listener.onAdLoadFailed(
                            new SdkError(MCAdapterError.AD_LOAD_FAILED.getCode(),
                                    "All handlers failed"));
                }
            });
        }
    }

    /**
     * These three events stop here, so the per-format listener never hears display, click or hide
     * from the pool.
     */
    @Override
    public void onAdDisplayed(MCAdFormat format, String placementId, MCAdInfo adInfo) {
    }

    @Override
    public void onAdClicked(MCAdFormat format, String placementId, MCAdInfo adInfo) {
    }

    @Override
    public void onAdHidden(MCAdFormat format, String placementId, MCAdInfo adInfo) {
    }

    @Override
    public void onAdLoadFinished(final MCAdFormat format) {
        final MCAdListener listener = manager.listeners.get(format);
        // The instanceof test also fails on null, so a plain MCAdListener never learns that a load
        // round finished.
        if (listener instanceof MCAdExListener) {
            SdkManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ((MCAdExListener) listener).onAdLoadFinished();
                }
            });
        }
    }
}
