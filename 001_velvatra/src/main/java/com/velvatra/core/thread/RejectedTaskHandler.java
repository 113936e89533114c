/*
 * Handles tasks a pool refuses: it reports the rejection with the pool's current queue size, then
 * passes the task to ThreadManager's core executor instead of dropping it.
 */
package com.velvatra.core.thread;

import com.velvatra.core.agent.AgentEventManager;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class RejectedTaskHandler implements RejectedExecutionHandler {
    public final String taskName;
 
    public RejectedTaskHandler(String taskName) {
        this.taskName = taskName;
    }
 
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // A null task is ignored without a report.
        if (r == null){
            return;
        }
        try {
            int size = executor.getQueue().size();
            AgentEventManager.reportCodeEvent("ThreadPool rejected: " + taskName, "queueSize=" + size, "", "");
        }catch (Throwable throwable){
            // reporting failures are ignored
        }
        // Reached even when reporting threw, so the rejected task still runs.
        ThreadManager.getInstance().executeCore(r);
    }
}
