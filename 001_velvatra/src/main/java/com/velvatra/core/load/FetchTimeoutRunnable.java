/*
 * Background step of the fetch timer: passes the task's session to its controller's
 * handleFetchTimeout.
 */
package com.velvatra.core.load;

public class FetchTimeoutRunnable implements Runnable {
    public final FetchTimeoutTask task;

    public FetchTimeoutRunnable(FetchTimeoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.outer.handleFetchTimeout(task.adSession);
    }
}
