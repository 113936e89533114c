/*
 * Carries one ad-source event with its ad info and error for a SourceEventProxy. It relays them
 * under "network_source" tracking.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.AdSourceError;
import com.velvatra.core.api.AdSourceEvent;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.metrics.EventManager;

public class NetworkSourceTask implements Runnable {
    public final AdSourceEvent event;
    public final MCAdInfo info;
    public final AdSourceError error;
    public final AdLoader.SourceEventProxy proxy;

    public NetworkSourceTask(AdLoader.SourceEventProxy proxy, AdSourceEvent event, MCAdInfo info, AdSourceError error) {
        this.proxy = proxy;
        this.event = event;
        this.info = info;
        this.error = error;
    }

    @Override
    public void run() {
        // The listener is checked when the task runs, not when it is built, so a listener cleared
        // in between receives nothing.
        if (proxy.adListener != null) {
            EventManager.getInstance().tracker.runWithTracking("network_source", new NetworkSourceNotifier(this));
        }
    }
}
