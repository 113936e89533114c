package com.velvatra.core.monitor;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Process;
import android.os.SystemClock;

import com.velvatra.core.load.SdkManager;

/**
 * Current load figures for ANR reports: this process's CPU use and the battery charge, both in
 * percent. CPU use is the process's CPU time over the wall time since the previous call (since
 * process start for the first call), spread over all cores.
 */
public class ResourceMonitor {

    private static volatile ResourceMonitor instance;

    private long lastCpuTimeMs = -1;
    private long lastWallTimeMs = -1;

    public static ResourceMonitor getInstance() {
        if (instance == null) {
            synchronized (ResourceMonitor.class) {
                if (instance == null) {
                    instance = new ResourceMonitor();
                }
            }
        }
        return instance;
    }

    /** 0..100; 0 when there is no interval to measure yet. */
    public synchronized int getCpuUsage() {
        long cpuTime = Process.getElapsedCpuTime();
        long wallTime = SystemClock.elapsedRealtime();
        long cpuDelta;
        long wallDelta;
        if (lastWallTimeMs < 0) {
            cpuDelta = cpuTime;
            wallDelta = wallTime - Process.getStartElapsedRealtime();
        } else {
            cpuDelta = cpuTime - lastCpuTimeMs;
            wallDelta = wallTime - lastWallTimeMs;
        }
        lastCpuTimeMs = cpuTime;
        lastWallTimeMs = wallTime;
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        if (wallDelta <= 0 || cpuDelta < 0) {
            return 0;
        }
        return (int) Math.min(100, cpuDelta * 100 / (wallDelta * cores));
    }

    /** 0..100, or -1 when the charge cannot be read. */
    public int getBatteryLevel() {
        try {
            Context context = SdkManager.getInstance().getContext();
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return level >= 0 && level <= 100 ? level : -1;
        } catch (Throwable t) {
            return -1;
        }
    }
}
