/*
 * A Runnable that scheduleTimeout schedules with the placement's wait time. When the wait ends it
 * asks the manager to run that waiting task, and it does nothing if a completion already ran it.
 */
package com.velvatra.core.load;

import com.velvatra.core.util.Logger;

public class PlacementTimeoutTask implements Runnable {
    public final String placementId;
    public final PlacementSerialManager.PlacementTask task;
    public final PlacementSerialManager manager;

    public PlacementTimeoutTask(PlacementSerialManager manager, String placementId, PlacementSerialManager.PlacementTask task) {
        this.manager = manager;
        this.placementId = placementId;
        this.task = task;
    }

    @Override
    public void run() {
        Logger.logInfo("MCPlacementSerialManager", "timer triggered for placement " + placementId);
        manager.executeTask(task);
    }
}
