/*
 * If the loader is already destroyed or has nothing in flight, destroys it at once. Otherwise it
 * sets destroyWhenIdle so the last result destroys the loader, and schedules a 30-second
 * DestroyCallback that forces destroy if tasks never finish.
 */
package com.velvatra.core.util;

import com.velvatra.core.task.AdManager;

public class DestroyWhenIdleTask implements Runnable {
    public final AdLoader2 loader;

    public DestroyWhenIdleTask(AdLoader2 loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        if (loader.destroyed.get() || loader.inFlightTasks == null || loader.inFlightTasks.isEmpty()) {
            loader.destroy();
            return;
        }

        loader.destroyWhenIdle = true;
        LogUtils.logModule("ad_loader", "finishAndDestroyWhenIdle, " + loader.inFlightTasks.size() + " task in flight, delay destroy for late-fill price compare");
        loader.pendingDestroyTask = new DestroyCallback(this);
        AdManager.getInstance().schedule(loader.pendingDestroyTask, 30000, false);
    }
}
