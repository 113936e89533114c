/*
 * Removes a pending idle handler from the main queue after a trigger is consumed by timeout or the
 * scheduler stops.
 */
package com.velvatra.core.track;

import android.os.Looper;
import android.os.MessageQueue;

public class ClearIdleTask implements Runnable {
    public final UploadScheduler scheduler;

    public ClearIdleTask(UploadScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        MessageQueue.IdleHandler current = scheduler.idleHandler;
        scheduler.idleHandler = null;
        // getAndSet removes the handler only while it is still queued.
        if (current != null && scheduler.idleArmed.getAndSet(false)) {
            Looper.myQueue().removeIdleHandler(current);
        }
    }
}
