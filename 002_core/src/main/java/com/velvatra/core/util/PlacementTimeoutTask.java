/*
 * Fires when a waiting placement's wait time runs out and asks the manager to release that exact
 * entry. scheduleTimeout schedules it with the entry's waitMs delay.
 */
package com.velvatra.core.util;

import com.velvatra.core.util.Logger;

class PlacementTimeoutTask implements Runnable {

    private final PlacementSerialManager manager;
    private final String placementId;
    /**
     * The timer holds the entry itself rather than looking it up by placement id, so it can only
     * release the entry it was scheduled for.
     */
    private final PlacementSerialManager.WaitingPlacement placement;

    PlacementTimeoutTask(PlacementSerialManager manager,
                                String placementId,
                                PlacementSerialManager.WaitingPlacement placement) {
        this.manager = manager;
        this.placementId = placementId;
        this.placement = placement;
    }

    @Override
    public void run() {
        Logger.debug("MCPlacementSerialManager", "timer triggered for placement " + placementId);
        // 幂等放行
        manager.runWaitingTask(placement);
    }
}
