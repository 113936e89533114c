/*
 * Background step of the request timer: it reports whatever the controller has cached for the
 * session, then passes the session's ready state to the current loader's onTimeout.
 */
package com.velvatra.core.load;

import com.velvatra.core.util.Logger;

public class RequestTimeoutRunnable implements Runnable {
    public final RequestTimeoutTask task;

    public RequestTimeoutRunnable(RequestTimeoutTask requestTimeoutTask) {
        this.task = requestTimeoutTask;
    }

    @Override
    public void run() {
        Logger.logInfo("checkloaded", "on startRequestTimer");
        task.outer.checkToCallbackResult(task.adSession, false);
        task.outer.onLoadStateChanged(task.adSession.ready.get());
    }
}
