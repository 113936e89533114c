/*
 * Runs on the main thread and turns an armed UploadScheduler trigger into a one-shot idle handler
 * that consumes it.
 */
package com.velvatra.core.track;

import android.os.Looper;
import android.os.MessageQueue;

public class ArmTask implements Runnable {
    public final UploadScheduler scheduler;
    public final String reason;

    public ArmTask(UploadScheduler scheduler, String reason) {
        this.scheduler = scheduler;
        this.reason = reason;
    }
    @Override
    public void run() {
        // Returns if the scheduler was stopped or the trigger was consumed between posting and
        // running.
        if (!scheduler.enabled.get() || !scheduler.armed.get()) return;
        // idleArmed keeps at most one idle handler queued per arm.
        if (!scheduler.idleArmed.compareAndSet(false, true)) return;
        // Consumes the trigger once the main thread has nothing else to do.
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                scheduler.idleArmed.set(false);
                scheduler.idleHandler = null;
                scheduler.consume("MAIN_QUEUE_IDLE", reason);
                // Returning false removes the handler after its single run.
                return false;
            }
        };
        scheduler.idleHandler = idleHandler;
        Looper.myQueue().addIdleHandler(idleHandler);
    }
}
