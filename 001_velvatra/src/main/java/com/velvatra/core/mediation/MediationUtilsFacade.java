/*
 * Wraps an optional utility library behind one singleton so the SDK can read device performance
 * scores, watch CPU load and record ANRs while tolerating the library's absence at runtime. Every
 * public method first asks isAvailable, which probes once for the library's manager class and
 * caches the answer; each also bails out on a null context. Each library call runs inside a catch
 * of Throwable. Absence or failure yields a fixed default, such as -1, false, 0, an empty
 * collection or "[]", instead of an exception. The SDK's own listener interfaces are adapted to
 * the library's callback types here.
 */
package com.velvatra.core.mediation;

import android.content.Context;

import com.velvatra.core.util.Logger;
import com.varbto.utils.anr.AnrHandler;
import com.varbto.utils.api.MediationUtilsManager;
import com.varbto.utils.api.OnAnrListener;
import com.varbto.utils.performance.DevicePerformanceGrader;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 中介统一 util SDK 单点 facade。
 *
 * 任何方法都通过 {@link #isAvailable()} 短路：lib 运行时找不到时所有调用退化为 no-op / 默认值。
 */
public final class MediationUtilsFacade {

    private static final String TAG = "MediationUtilsFacade";
    /**
     * Looked up by name in isAvailable, so the probe does not depend on the class being loadable.
     */
    private static final String MANAGER_CLASS_NAME = "com.varbto.utils.api.MediationUtilsManager";

    private static volatile MediationUtilsFacade instance;

    /**
     * lib 是否可用（内部缓存，只检查一次）
     */
    private static volatile Boolean available;

    private MediationUtilsFacade() {
    }

    public static MediationUtilsFacade getInstance() {
        if (instance == null) {
            synchronized (MediationUtilsFacade.class) {
                if (instance == null) {
                    instance = new MediationUtilsFacade();
                }
            }
        }
        return instance;
    }

    // =================================================================
    // 生命周期
    // =================================================================

    /**
     * lib 是否可用。前置短路点，所有 facade 方法在此返回 false 时直接退化为 no-op。
     */
    public static boolean isAvailable() {
        // Reads the volatile once into a local, where null means not yet probed. The locked
        // re-check lets only one thread run the probe.
        Boolean tmp = available;
        if (tmp != null) {
            return tmp;
        }
        synchronized (MediationUtilsFacade.class) {
            if (available != null) {
                return available;
            }
            boolean ok;
            try {
                // Loads without running static initialisers. Any Throwable, including a missing
                // class, records the library as absent for the rest of the process.
                Class.forName(MANAGER_CLASS_NAME, false, MediationUtilsFacade.class.getClassLoader());
                ok = true;
            } catch (Throwable t) {
                ok = false;
                Logger.logInfo(TAG, "[v4210] util_mediation lib NOT available, all calls degrade to no-op/default");
            }
            available = ok;
            return ok;
        }
    }

    // =================================================================
    // 兜底开关
    // =================================================================

    public void setDebugMode(Context context, boolean enable) {
        // Same guard as every method here: an unavailable library or a null context makes the call
        // a no-op, and library errors are swallowed.
        if (!isAvailable() || context == null) return;
        try {
            MediationUtilsManager.getInstance(context).setDebugMode(enable);
        } catch (Throwable e) {
        }
    }

    // =================================================================
    // 静态一次性查询（转发 lib）
    // =================================================================

    /**
     * 静态性能总分。lib 不可用或出错时返回 -1。
     */
    public int getTotalScore2(Context context) {
        if (!isAvailable() || context == null) return -1;
        try {
            return MediationUtilsManager.getInstance(context).getTotalScore();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 动态评分。lib 不可用或出错时返回 -1。
     */
    public int getDynamicScore2(Context context) {
        if (!isAvailable() || context == null) return -1;
        try {
            return MediationUtilsManager.getInstance(context).getDynamicScore();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 是否判定为高能耗场景。lib 不可用返回 false。
     */
    public boolean isHighConsumption(Context context) {
        if (!isAvailable() || context == null) return false;
        try {
            return MediationUtilsManager.getInstance(context).isHighConsumption();
        } catch (Throwable e) {
            return false;
        }
    }

    public Map<String, Object> getStaticPerformanceData(Context context) {
        if (!isAvailable() || context == null) return Collections.emptyMap();
        try {
            Map<String, Object> data = MediationUtilsManager.getInstance(context).getStaticPerformanceDataMap();
            // A null map from the library is also replaced by an empty map, so callers never
            // receive null.
            return data != null ? data : Collections.<String, Object>emptyMap();
        } catch (Throwable e) {
            return Collections.emptyMap();
        }
    }

    // =================================================================
    // 高能耗门栏
    // =================================================================

    public void setHighConsumptionThreshold(Context context, int absoluteMin) {
        if (!isAvailable() || context == null) return;
        try {
            MediationUtilsManager.getInstance(context).setHighConsumptionThreshold(absoluteMin);
        } catch (Throwable e) {
        }
    }

    public void setMinMemoryThresholdMB(Context context, long thresholdMB) {
        if (!isAvailable() || context == null) return;
        try {
            MediationUtilsManager.getInstance(context).setMinMemoryThresholdMB(thresholdMB);
        } catch (Throwable e) {
        }
    }

    // =================================================================
    // CPU 监听
    // =================================================================

    /**
     * CPU 过载回调（复用 PerformanceMonitorCallback 的 onCpuUpdate）。
     */
    public void startMonitoring(Context context, final CpuOverloadListener listener, long intervalMs) {
        if (!isAvailable() || context == null) return;
        try {
            // Only CPU updates reach the SDK listener, and each one calls onCpuOverload without
            // looking at usage or temperature. GPU, memory and thermal updates are dropped.
            MediationUtilsManager.getInstance(context).startMonitoring(
                new DevicePerformanceGrader.PerformanceMonitorCallback() {
                    @Override
                    public void onGpuUpdate(float gpu) {
                    }

                    @Override
                    public void onCpuUpdate(float usage, float temp) {
                        if (listener != null) {
                            try {
                                // Listener exceptions are swallowed so they do not propagate into
                                // the library's monitoring callback.
                                listener.onCpuOverload();
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                    @Override
                    public void onMemoryUpdate(float mem) {
                    }

                    @Override
                    public void onThermalUpdate(int status) {
                    }
                },
                intervalMs
            );
        } catch (Throwable e) {
        }
    }

    public void stopMonitoring(Context context) {
        if (!isAvailable() || context == null) return;
        try {
            MediationUtilsManager.getInstance(context).stopMonitoring();
        } catch (Throwable e) {
        }
    }

    // =================================================================
    // ANR 统计 / 文件 / 监听
    // =================================================================

    public int getAnrCountWithinDays2(Context context, int days) {
        // 0 is also what the count reads when the library is unavailable or the call fails.
        if (!isAvailable() || context == null) return 0;
        try {
            return MediationUtilsManager.getInstance(context).getAnrCountWithinDays(days);
        } catch (Throwable e) {
            return 0;
        }
    }

    public String getAnrTimestampsJson(Context context, int days) {
        if (!isAvailable() || context == null) return "[]";
        try {
            JSONArray array = MediationUtilsManager.getInstance(context).getAnrTimestampsWithinDays(days);
            // A null array also yields "[]", so the result is always JSON array text.
            return array != null ? array.toString() : "[]";
        } catch (Throwable e) {
            return "[]";
        }
    }

    public void initAnrMonitoring(Context context, long excludedAnrType, boolean debugMode, boolean sdkIsLoadMinapp) {
        if (!isAvailable() || context == null) return;
        try {
            MediationUtilsManager m = MediationUtilsManager.getInstance(context);
            // Registration runs before initialisation. The id 0 must stay consistent with the 0 in
            // markAnrFileSent and the "0" in getAnrFiles. The main-thread monitor starts once, and
            // its diagnostics are the info each caught ANR's file carries.
            com.velvatra.core.metrics.EventManager.getInstance().initialize(context);
            m.registerAnrSdk(0, new com.velvatra.core.metrics.AnrInfoAdapter());
            m.initAnrMonitoring(excludedAnrType, debugMode, sdkIsLoadMinapp);
        } catch (Throwable e) {
        }
    }

    /**
     * The library listener forwards each detection timestamp; a null SDK listener is accepted and
     * makes it do nothing.
     */
    public void setAnrListener(Context context, final AnrListener listener) {
        if (!isAvailable() || context == null) return;
        try {
            MediationUtilsManager.getInstance(context).setAnrListener(
                new OnAnrListener() {
                    @Override
                    public void onAnrDetected(long timestamp) {
                        if (listener != null) {
                            try {
                                listener.onAnrDetected(timestamp);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            );
        } catch (Throwable e) {
        }
    }

    public void stopAnrMonitoring(Context context) {
        if (!isAvailable() || context == null) return;
        try {
            AnrHandler anrHandler = MediationUtilsManager.getInstance(context).getAnrHandler();
            // A null handler means there is nothing to stop.
            if (anrHandler != null) {
                anrHandler.stopMonitoring();
            }
        } catch (Throwable e) {
        }
    }

    public List<File> getAnrFiles(Context context) {
        if (!isAvailable() || context == null) return Collections.emptyList();
        try {
            AnrHandler anrHandler = MediationUtilsManager.getInstance(context).getAnrHandler();
            // A null handler and a null list both yield an empty list rather than null.
            if (anrHandler == null) return Collections.emptyList();
            List<File> list = anrHandler.getAnrFileList("0");
            return list != null ? list : Collections.<File>emptyList();
        } catch (Throwable e) {
            return Collections.emptyList();
        }
    }

    public void markAnrFileSent(Context context, String fileName) {
        // A null file name is dropped before reaching the library; 0 is the registration id used
        // in initAnrMonitoring.
        if (!isAvailable() || context == null || fileName == null) return;
        try {
            MediationUtilsManager.getInstance(context).markAnrFileSent(fileName, 0);
        } catch (Throwable e) {
        }
    }

}
