/*
 * Passes the event, ad info and error unchanged to the proxy's adListener through
 * notifyAdSourceEvent.
 */
package com.velvatra.core.util;

public class NetworkSourceNotifier implements Runnable {
    public final NetworkSourceTask task;

    public NetworkSourceNotifier(NetworkSourceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.proxy.adListener.notifyAdSourceEvent(task.event, task.info, task.error);
    }
}
