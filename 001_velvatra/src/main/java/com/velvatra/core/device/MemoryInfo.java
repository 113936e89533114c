package com.velvatra.core.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.velvatra.core.load.SdkManager;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Fixed hardware sizes of the device: total RAM and total internal storage in MB, and the number
 * of CPU cores. Each is read once and kept; 0 means it could not be read (and is read again on the
 * next call).
 */
public class MemoryInfo {

    private static volatile MemoryInfo instance;

    private volatile int totalMemoryMb;
    private volatile long totalStorageMb;

    public static MemoryInfo getInstance() {
        if (instance == null) {
            synchronized (MemoryInfo.class) {
                if (instance == null) {
                    instance = new MemoryInfo();
                }
            }
        }
        return instance;
    }

    /** Total RAM in MB. */
    public int getTotalMemory() {
        if (totalMemoryMb <= 0) {
            long bytes = 0;
            try {
                Context context = SdkManager.getInstance().getContext();
                ActivityManager am = context == null ? null
                        : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(info);
                    bytes = info.totalMem;
                }
            } catch (Throwable ignored) {
            }
            if (bytes <= 0) {
                bytes = readMemTotalKb() * 1024L;
            }
            totalMemoryMb = (int) (bytes / (1024L * 1024L));
        }
        return totalMemoryMb;
    }

    /** MemTotal of /proc/meminfo in kB, 0 when unreadable. */
    private static long readMemTotalKb() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Total size of the internal data partition in MB. */
    public long getTotalStorage() {
        if (totalStorageMb <= 0) {
            try {
                StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                totalStorageMb = statFs.getTotalBytes() / (1024L * 1024L);
            } catch (Throwable ignored) {
            }
        }
        return totalStorageMb;
    }
}
