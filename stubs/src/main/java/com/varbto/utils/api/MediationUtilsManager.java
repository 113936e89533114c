package com.varbto.utils.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.varbto.utils.anr.AnrHandler;
import com.varbto.utils.performance.DevicePerformanceGrader;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's separate ANR/performance library (com.varbto.utils, not served by any
 * registry), written from the SDK's calls. A daemon watchdog posts a tick to the main looper; a
 * tick not run within the threshold is a stall: its time goes into a persisted list, a file named
 * by the time holds the main thread's stack and each registered provider's text, and the listener
 * is told. Scores are computed from the device (memory, cores), recent stalls and the samples that
 * startMonitoring takes.
 */
public class MediationUtilsManager {

    private static final String TAG = "MediationUtils";
    private static final String PREFS = "varbto_utils_anr";
    private static final String KEY_TIMES = "anr_times";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static volatile MediationUtilsManager instance;

    private final Context context;
    private final AnrHandler anrHandler;
    private final Map<Integer, OnAnrInfoProvider> providers = new ConcurrentHashMap<>();
    private volatile OnAnrListener anrListener;
    private volatile boolean debug;
    private volatile int highConsumptionThreshold = 40;
    private volatile long minMemoryThresholdMB = 200;
    private volatile float lastCpuUsage;
    private volatile float lastMemoryUsage;
    private volatile Thread watchdog;
    private ScheduledExecutorService sampler;
    private ScheduledFuture<?> sampling;

    private MediationUtilsManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.anrHandler = new AnrHandler(new File(this.context.getFilesDir(), "varbto_anr"), this::stopWatchdog);
    }

    public static MediationUtilsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MediationUtilsManager.class) {
                if (instance == null) {
                    instance = new MediationUtilsManager(context);
                }
            }
        }
        return instance;
    }

    public void setDebugMode(boolean enable) {
        debug = enable;
    }

    // ---- scores ----

    /** Static score 0..100: half from the cores (8 or more = 50), half from memory (8 GB or more = 50). */
    public int getTotalScore() {
        int cores = Runtime.getRuntime().availableProcessors();
        long memMb = totalMemoryMb();
        int coreScore = Math.min(50, cores * 50 / 8);
        int memScore = (int) Math.min(50, memMb * 50 / 8192);
        return coreScore + memScore;
    }

    /** The static score less 10 for each stall of the last day and the share of CPU last sampled. */
    public int getDynamicScore() {
        int score = getTotalScore() - 10 * getAnrCountWithinDays(1) - (int) (lastCpuUsage * 30);
        return Math.max(0, Math.min(100, score));
    }

    public boolean isHighConsumption() {
        return getDynamicScore() < highConsumptionThreshold || availableMemoryMb() < minMemoryThresholdMB;
    }

    public Map<String, Object> getStaticPerformanceDataMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("cpu_cores", Runtime.getRuntime().availableProcessors());
        map.put("total_mem_mb", totalMemoryMb());
        map.put("sdk_int", Build.VERSION.SDK_INT);
        map.put("model", Build.MODEL);
        map.put("total_score", getTotalScore());
        return map;
    }

    public void setHighConsumptionThreshold(int absoluteMin) {
        highConsumptionThreshold = absoluteMin;
    }

    public void setMinMemoryThresholdMB(long thresholdMB) {
        minMemoryThresholdMB = thresholdMB;
    }

    // ---- sampling ----

    public synchronized void startMonitoring(final DevicePerformanceGrader.PerformanceMonitorCallback callback, long intervalMs) {
        stopMonitoring();
        sampler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "varbto-sampler");
            t.setDaemon(true);
            return t;
        });
        final long[] last = {SystemClock.elapsedRealtime(), Process.getElapsedCpuTime()};
        sampling = sampler.scheduleAtFixedRate(() -> {
            long now = SystemClock.elapsedRealtime();
            long cpu = Process.getElapsedCpuTime();
            long wall = Math.max(1, now - last[0]);
            lastCpuUsage = Math.min(1f, (cpu - last[1]) / (float) (wall * Runtime.getRuntime().availableProcessors()));
            last[0] = now;
            last[1] = cpu;
            Runtime rt = Runtime.getRuntime();
            lastMemoryUsage = (rt.totalMemory() - rt.freeMemory()) / (float) rt.maxMemory();
            try {
                callback.onCpuUpdate(lastCpuUsage, -1f);
                callback.onMemoryUpdate(lastMemoryUsage);
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null && Build.VERSION.SDK_INT >= 29) {
                    callback.onThermalUpdate(pm.getCurrentThermalStatus());
                }
            } catch (Throwable t) {
                log("monitor callback error: " + t);
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopMonitoring() {
        if (sampling != null) {
            sampling.cancel(false);
            sampling = null;
        }
        if (sampler != null) {
            sampler.shutdownNow();
            sampler = null;
        }
    }

    // ---- ANR ----

    public int getAnrCountWithinDays(int days) {
        return getAnrTimestampsWithinDays(days).length();
    }

    public JSONArray getAnrTimestampsWithinDays(int days) {
        long since = System.currentTimeMillis() - days * DAY_MS;
        JSONArray all = readTimes();
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            long ts = all.optLong(i);
            if (ts >= since) {
                result.put(ts);
            }
        }
        return result;
    }

    public void registerAnrSdk(int sdkId) {
        new File(new File(context.getFilesDir(), "varbto_anr"), String.valueOf(sdkId)).mkdirs();
        providers.remove(sdkId);
    }

    public void registerAnrSdk(int sdkId, OnAnrInfoProvider provider) {
        registerAnrSdk(sdkId);
        if (provider != null) {
            providers.put(sdkId, provider);
        }
    }

    /**
     * Starts the watchdog once: a tick that the main looper does not run within thresholdMs is a
     * stall. verbose logs each check; withInfo asks the registered providers for their text.
     */
    public synchronized void initAnrMonitoring(final long thresholdMs, final boolean verbose, final boolean withInfo) {
        if (watchdog != null) {
            return;
        }
        debug |= verbose;
        final Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                final boolean[] ran = {false};
                main.post(() -> ran[0] = true);
                try {
                    Thread.sleep(thresholdMs);
                } catch (InterruptedException e) {
                    return;
                }
                if (!ran[0]) {
                    onStall(System.currentTimeMillis(), withInfo);
                    // One stall is reported once: wait until the main thread moves again.
                    while (!ran[0]) {
                        try {
                            Thread.sleep(Math.min(thresholdMs, 500));
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                } else {
                    log("main thread ok");
                }
            }
        }, "varbto-anr-watchdog");
        t.setDaemon(true);
        watchdog = t;
        t.start();
    }

    public void setAnrListener(OnAnrListener listener) {
        anrListener = listener;
    }

    public AnrHandler getAnrHandler() {
        return anrHandler;
    }

    /** The text of a stall's file, or null when it is gone. */
    public String getAnrInfo(long timestamp, int sdkId) {
        File file = anrHandler.fileFor(sdkId, timestamp);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    public void markAnrFileSent(String fileName, int sdkId) {
        File file = new File(new File(new File(context.getFilesDir(), "varbto_anr"), String.valueOf(sdkId)), fileName);
        file.delete();
    }

    private void onStall(long ts, boolean withInfo) {
        JSONArray times = readTimes();
        times.put(ts);
        prefs().edit().putString(KEY_TIMES, times.toString()).apply();
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace()) {
            stack.append("at ").append(e).append('\n');
        }
        for (Map.Entry<Integer, OnAnrInfoProvider> entry : providers.entrySet()) {
            writeFile(anrHandler.fileFor(entry.getKey(), ts), stack, entry.getValue(), ts, withInfo);
        }
        if (providers.isEmpty()) {
            writeFile(anrHandler.fileFor(0, ts), stack, null, ts, withInfo);
        }
        OnAnrListener listener = anrListener;
        if (listener != null) {
            listener.onAnrDetected(ts);
        }
    }

    private void writeFile(File file, StringBuilder stack, OnAnrInfoProvider provider, long ts, boolean withInfo) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(stack.toString().getBytes(StandardCharsets.UTF_8));
            if (provider != null) {
                String info = provider.onAnrInfoRequired(ts, withInfo);
                if (info != null) {
                    out.write(("\n" + info).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable t) {
            log("write stall file failed: " + t);
        }
    }

    private synchronized void stopWatchdog() {
        if (watchdog != null) {
            watchdog.interrupt();
            watchdog = null;
        }
    }

    private JSONArray readTimes() {
        try {
            return new JSONArray(prefs().getString(KEY_TIMES, "[]"));
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private long totalMemoryMb() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info != null && info.totalMem > 0 ? info.totalMem / (1024 * 1024) : Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    private long availableMemoryMb() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info != null && info.availMem > 0 ? info.availMem / (1024 * 1024) : Runtime.getRuntime().freeMemory() / (1024 * 1024);
    }

    private ActivityManager.MemoryInfo memoryInfo() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
