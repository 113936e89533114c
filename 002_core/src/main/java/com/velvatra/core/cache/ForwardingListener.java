/*
 * Relays cache-pool events to whatever MCAdListener the manager holds for the event's format. The
 * listener is looked up in manager.listeners when each event fires, so a listener replaced by a
 * later load receives events from loads already running. Loaded, load-failed and load-finished
 * events are re-posted to the main thread through SdkManager, while displayed, clicked and hidden
 * events are dropped here.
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

/** 将缓存池事件转发给该格式当前注册的 listener */
public class ForwardingListener implements MCSmartCacheListener {

    public final SmartCacheManager manager;

    public ForwardingListener(SmartCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdLoaded(MCAdFormat format, String plId, MCAdInfo info) {
        // With no listener registered for the format the event is discarded, not queued, and the
        // plId argument is never forwarded.
        MCAdListener listener = manager.listeners.get(format);
        if (listener != null) {
            SdkManager.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded(info);
                }
            });
        }
    }

    @Override
    public void onAdLoadFailed(MCAdFormat format, MCError error) {
        MCAdListener listener = manager.listeners.get(format);
        if (listener != null) {
            SdkManager.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    // The incoming MCError is not passed on; the listener receives an SdkError
                    // with the AD_LOAD_FAILED code and a fixed message.
                    listener.onAdLoadFailed(new SdkError(
                            MCAdapterError.AD_LOAD_FAILED.getCode(),
                            "All handlers failed"));
                }
            });
        }
    }

    @Override
    public void onAdDisplayed(MCAdFormat format, String plId, MCAdInfo info) {}

    @Override
    public void onAdClicked(MCAdFormat format, String plId, MCAdInfo info) {}

    @Override
    public void onAdHidden(MCAdFormat format, String plId, MCAdInfo info) {}

    @Override
    public void onAdLoadFinished(MCAdFormat format) {
        MCAdListener listener = manager.listeners.get(format);
        // Only listeners that also implement MCAdExListener are told that loading finished; a null
        // listener fails this test too.
        if (listener instanceof MCAdExListener) {
            final MCAdExListener exListener = (MCAdExListener) listener;
            SdkManager.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    exListener.onAdLoadFinished();
                }
            });
        }
    }

}
