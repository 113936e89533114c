/*
 * Tells the loader to handle a fetch timeout for the stored AdSession.
 */
package com.velvatra.core.util;

public class PostLoadNotifier implements Runnable {
    public final PostLoadTask task;

    public PostLoadNotifier(PostLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.handleFetchTimeout(task.context);
    }
}
