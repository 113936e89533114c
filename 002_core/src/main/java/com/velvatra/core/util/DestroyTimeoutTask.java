/*
 * Forces destroy of the loader, reached through DestroyCallback and DestroyWhenIdleTask, once the
 * delayed-destroy wait has run out.
 */
package com.velvatra.core.util;


public class DestroyTimeoutTask implements Runnable {
    public final DestroyCallback owner;

    public DestroyTimeoutTask(DestroyCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        LogUtils.logModule("ad_loader", "pending destroy timeout, force destroy");
        owner.owner.loader.destroy();
    }
}
