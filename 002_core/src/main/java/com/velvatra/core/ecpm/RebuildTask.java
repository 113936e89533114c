/*
 * Runnable that reloads the given manager's per-placement show counts from the database and logs
 * them, printing any failure instead of rethrowing it.
 */
package com.velvatra.core.ecpm;

import com.velvatra.core.util.Logger;

/**
 * 从库重建 {@link EcpmRuleManager#keyCounts}，失败只打印异常。
 */
public class RebuildTask implements Runnable {

    public final EcpmRuleManager manager;

    public RebuildTask(EcpmRuleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        String logPrefix = "keyCount rebuilt(no rules): ";
        try {
            manager.loadKeyCounts();
            Logger.log("EcpmRuleManager", logPrefix + manager.keyCounts);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
