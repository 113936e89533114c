/*
 * Delayed job that DestroyWhenIdleTask schedules; when AdManager runs it, it posts
 * DestroyTimeoutTask to the mediation thread.
 */
package com.velvatra.core.util;

import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.task.AdRequest;

public class DestroyCallback implements AdRequest {
    public final DestroyWhenIdleTask owner;

    public DestroyCallback(DestroyWhenIdleTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ServiceHub.getInstance().executeMediation(new DestroyTimeoutTask(this));
    }
}
