/*
 * A Runnable that hands its stored token back to TaskProbe.onDelayElapsed, so a delayed timeout
 * check knows which probe round it belongs to.
 */
package com.velvatra.core.metrics;

public class ProbeRunnable implements Runnable {
    public final TaskProbe.ScheduledToken token;
    public final TaskProbe probe;

    public ProbeRunnable(TaskProbe probe, TaskProbe.ScheduledToken token){
        this.probe = probe;
        this.token = token;
    }
    @Override
    public void run() {
        probe.onDelayElapsed(token);
    }
}
