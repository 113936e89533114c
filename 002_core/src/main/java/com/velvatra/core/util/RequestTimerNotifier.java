/*
 * Runs when the request timer fires. It forces a result check for the session, then tells the
 * current handler whether the session has settled.
 */
package com.velvatra.core.util;

import com.velvatra.core.util.Logger;

public class RequestTimerNotifier implements Runnable {
    public final RequestTimerTask task;

    public RequestTimerNotifier(RequestTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.log("checkloaded","on startRequestTimer");
        task.loader.checkToCallbackResult(task.context,false);
        // The settled flag is read after checkToCallbackResult, so it reflects any settlement that
        // check just made.
        task.loader.notifyCurrentHandler(task.context.settled.get());
    }
}
