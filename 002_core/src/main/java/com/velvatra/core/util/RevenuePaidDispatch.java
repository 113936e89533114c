/*
 * Calls onAdRevenuePaid with the task's ad; RevenuePaidTask queues it only when adRevenueListener
 * is non-null.
 */
package com.velvatra.core.util;

public class RevenuePaidDispatch implements Runnable {

    public final RevenuePaidTask task;

    public RevenuePaidDispatch(RevenuePaidTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.adRevenueListener.onAdRevenuePaid(task.ad);
    }
}
