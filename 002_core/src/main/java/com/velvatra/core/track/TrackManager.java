/*
 * Singleton that gates tracking and agent events by remote switches and forwards them, ANR reports
 * and periodic uploads to background work. init runs once; it creates EventConfig and loads remote
 * settings on the ServiceHub executor. loadConfig copies switches, limits, intervals and rule maps
 * from RemoteConfig, then builds "tk", "da" and possibly "anr" timers and passes them to
 * TaskScheduler.scheduleAll, which replaces all earlier timers. The save and upload methods check
 * the closed flags on the caller's thread, then run PoolManager or AnrReporter calls on the
 * executor, catching any throwable. ANR monitoring is registered at most once per process through
 * anrRegistered.
 */
package com.velvatra.core.track;

import android.content.Context;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.anr.AnrMonitorConfig;
import com.velvatra.core.anr2.AnrReporter;
import com.velvatra.core.metrics.AnrInfoAdapter;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.pool.PoolManager;
import com.velvatra.core.tracking.EventReport;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;
import com.varbto.utils.api.MediationUtilsManager;
import com.varbto.utils.api.OnAnrListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackManager {

    public static final String TAG = "b";
    public static volatile TrackManager instance;

    /**
     * Both flags default to false, so events are accepted before the first config load. loadConfig
     * writes them on the executor, and callers read them on their own threads, hence volatile.
     */
    public volatile boolean trackClosed;      // tk事件是否关闭
    public volatile boolean agentClosed; // agent事件是否关闭
    /**
     * Plain field with a separate check and set, so two threads calling init at the same moment
     * could both pass the check.
     */
    public boolean initialized;// 是否已初始化
    public boolean anrRegistered;// anr是否已注册

    public static TrackManager getInstance() {
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager();
                }
            }
        }
        return instance;
    }

    public boolean isTrackClosed() {
        return trackClosed;
    }

    public boolean isAgentClosed() {
        return agentClosed;
    }

    /**
     * 初始化
     */
    public void init() {
        if (initialized) return;

        initialized = true;
        Logger.d(TAG, "event init");

        // Assigns the static eventConfig; reloadConfig and getEventConfig depend on init having
        // run first.
        eventConfig = new EventConfig();
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Passes false, so the first load schedules timers without an immediate flush
                    // of the pools.
                    reloadConfig(false);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void post(Runnable runnable) {
        ServiceHub.getInstance().execute(runnable);
    }

    /**
     * 保存track事件
     *
     * @param eventType 事件类型
     * @param track     事件内容
     */
    public void saveTrack(final int eventType, final AdRequestInfo track) {
        // The flag is checked only here, before queuing; a config change after queuing does not
        // stop the submit.
        if (trackClosed) return;
        if (track == null) return;

        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    Logger.d(TAG, "savetrack");
                    PoolManager.getInstance().submitEvent(eventType, track);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * 保存agent事件
     *
     * @param reportEvent 事件内容
     */
    public void saveAgent(final EventReport reportEvent) {
        if (agentClosed) return;
        if (reportEvent == null) return;

        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    Logger.d(TAG, "saveagent");
                    PoolManager.getInstance().submitRequest(reportEvent);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * 定时发送所有事件
     */
    public void sendAllEvents() {
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d(TAG, "timer send all event isTrackClose:" + trackClosed + " isAgentEvent:" + agentClosed);
                    // trackClosed gates trimRequestPool and agentClosed gates trimEventPool, the
                    // same pairing uploadTrack and uploadAgent use.
                    if (!trackClosed) {
                        PoolManager.getInstance().trimRequestPool(false);
                    }
                    if (!agentClosed) {
                        PoolManager.getInstance().trimEventPool(false);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * 上传agent事件
     */
    public void uploadAgent(final boolean isImmediately) {
        if (agentClosed) return;

        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    PoolManager.getInstance().trimEventPool(isImmediately);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * 上传crashes
     */
    public void uploadCrashes() {
        RemoteConfig config = SdkManager.getInstance().getRemoteConfig();

        // A null config does not block the upload; only an explicit skipCrashUpload does.
        if (config != null && config.skipCrashUpload()) return;

        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    new AnrReporter().reportAnr((AnrReporter.Callback) null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * anr降级
     */
    public void uploadAnrFallback() {
        // Unlike uploadCrashes, this ignores skipCrashUpload; it is scheduled only after ANR setup
        // fails.
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    new AnrReporter().reportAnr((AnrReporter.Callback) null);
                } catch (Throwable e) {
                    Logger.e(TAG, "anr fallback upload error", e);
                }
            }
        });
    }

    /**
     * 上传track事件
     */
    public void uploadTrack(final boolean isImmediately) {
        if (trackClosed) return;

        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    PoolManager.getInstance().trimRequestPool(isImmediately);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void onInit() {
    }

    public void reloadConfig(boolean isImmediately) {
        // Throws NullPointerException if init has not yet created eventConfig.
        eventConfig.loadConfig(isImmediately);
    }

    /**
     * Static field holding an instance of the inner EventConfig class, tied to the TrackManager
     * that ran init.
     */
    public static EventConfig eventConfig;

    public EventConfig getEventConfig() {
        return eventConfig;
    }

    /**
     * Holds the last loaded remote settings. The rule maps keep entries across loads because
     * mergeConfig adds entries and never clears the maps.
     */
    public class EventConfig {
        public long tkInterval;
        public long daInterval;
        public long trackLimit;
        public long agentLimit;
        public int batchSize;
        public int anrLevel;
        public int verbAnrFlag;
        public int anrSwitchFlag;
        public Map<String, List<Integer>> tkRules = new HashMap<>();
        public Map<String, List<Integer>> agentRules = new HashMap<>();
        public Map<String, List<Integer>> anrRules = new HashMap<>();
        public Map<String, List<Integer>> extraRules = new HashMap<>();


        public Map<String, List<Integer>> getTkRules() {
            return tkRules;
        }


        public Map<String, List<Integer>> getAgentRules() {
            return agentRules;
        }


        public Map<String, List<Integer>> getAnrRules() {
            return anrRules;
        }


        public Map<String, List<Integer>> getExtraRules() {
            return extraRules;
        }


        public long getTrackLimit() {
            return trackLimit;
        }


        public long getAgentLimit() {
            return agentLimit;
        }


        public int getBatchSize() {
            return batchSize;
        }


        public int getAnrLevel() {
            return anrLevel;
        }


        public void setAnrLevel(int anrLevel) {
            this.anrLevel = anrLevel;
        }


        public int getVerbAnrFlag() {
            return verbAnrFlag;
        }


        public void setVerbAnrFlag(int verbAnrFlag) {
            this.verbAnrFlag = verbAnrFlag;
        }


        public int getAnrSwitchFlag() {
            return anrSwitchFlag;
        }


        public void setAnrSwitchFlag(int anrSwitchFlag) {
            this.anrSwitchFlag = anrSwitchFlag;
        }

        /**
         * Synchronized on the EventConfig, so concurrent reloads run one after another; each takes
         * the TaskScheduler lock inside scheduleAll.
         */
        public synchronized void loadConfig(boolean ifPost) {
            RemoteConfig abConfig = SdkManager.getInstance().getRemoteConfig();
            Logger.d(TAG, "initEventConfig");
            // With no remote config, nothing changes and timers from the previous load keep
            // running.
            if (abConfig == null) return;
            if (abConfig.getEventSetting() != null) {
                EventManager eventManager = EventManager.getInstance();
                Context context = SdkManager.getInstance().getContext();
                AnrMonitorConfig setting = abConfig.getEventSetting();
                // Outside the try, so a throwable here reaches the caller; init's runnable catches
                // it.
                eventManager.switches.applyConfig(setting);
                eventManager.tracker.start(context, setting);
            }
            try {
                // Only the value 1 opens a channel; 0, 2 or any other value closes it.
                trackClosed = abConfig.getTkSwitch() != 1;
                agentClosed = abConfig.getDaSwitch() != 1;
                batchSize = abConfig.getTkdaDMode();
                long trackAmount = abConfig.getTkAmount();
                // A configured amount of 0 falls back to 50, for example getTkAmount() 0 gives
                // trackLimit 50.
                trackLimit = trackAmount == 0 ? 50 : trackAmount;
                long agentAmount = abConfig.getDaAmount();
                agentLimit = agentAmount == 0 ? 50 : agentAmount;

                // These raw intervals are clamped by TaskConfig to at least 10000 ms when the
                // timers are built.
                tkInterval = abConfig.getTkDelayMs();
                daInterval = abConfig.getDaDelayMs();
                anrLevel = abConfig.getAnrSwitch();
                verbAnrFlag = abConfig.getAnrStackSwitch();
                anrSwitchFlag = abConfig.getAnrFreq();

                mergeConfig(tkRules, abConfig.getTkRtTFtLists());
                mergeConfig(agentRules, abConfig.getDaRtKeysFtLists());
                mergeConfig(anrRules, abConfig.getTkNoTFtLists());
                mergeConfig(extraRules, abConfig.getDaNotKeysFtLists());

                // A key left out of this map loses its timer, because scheduleAll cancels every
                // existing task first.
                Map<String, TaskScheduler.TaskConfig> taskConfigMap = new HashMap<>();

                if (!trackClosed) {
                    taskConfigMap.put("tk", new TaskScheduler.TaskConfig(tkInterval, new TaskScheduler.Callback() {
                        public void onTrigger() {
                            uploadTrack(false);
                        }
                    }));
                }
                if (!agentClosed) {
                    taskConfigMap.put("da", new TaskScheduler.TaskConfig(daInterval, new TaskScheduler.Callback() {
                        public void onTrigger() {
                            uploadAgent(false);
                        }
                    }));
                }
                if (anrLevel == 1) {
                    try {
                        // Inside this branch anrLevel is 1, so enableAnr is always true.
                        startAnrMonitoring(anrLevel == 1, verbAnrFlag == 1);
                        if (abConfig.skipCrashUpload()) {
                            // When crash upload is skipped, UploadScheduler runs locally and no "anr"
                            // timer is added.
                            UploadScheduler.getInstance().setSchedulerEnabled(true);
                        } else {
                            UploadScheduler.getInstance().stop();
                            // A delay of 0 is raised to 10000 ms by TaskConfig, so crash uploads
                            // run every 10 seconds, later stretched by any retries.
                            taskConfigMap.put("anr", new TaskScheduler.TaskConfig(0, new TaskScheduler.Callback() {
                                @Override
                                public void onTrigger() {
                                    uploadCrashes();
                                }
                            }));
                        }

                    } catch (Throwable th) {
                        Logger.e(TAG, "initVerbAnr, error", th);
                        // On any setup failure, UploadScheduler is stopped and a fallback timer
                        // takes the "anr" key instead.
                        disableAnr();
                        taskConfigMap.put("anr", new TaskScheduler.TaskConfig(0, new TaskScheduler.Callback() {
                            @Override
                            public void onTrigger() {
                                uploadAnrFallback();
                            }
                        }));
                    }
                } else {
                    // Stops only UploadScheduler. A listener registered by an earlier load stays, and
                    // anrRegistered stays true.
                    disableAnr();
                }

                // Replaces all timers; each new one first fires after its clamped interval.
                TaskScheduler.getInstance().scheduleAll(taskConfigMap);

                if (ifPost) {
                    // When true, both pools are also flushed once right away, subject to the
                    // closed flags.
                    sendAllEvents();
                }

            } catch (Throwable ignored) {

            }
        }
    }

    public final void disableAnr() {
        try {
            UploadScheduler.getInstance().stop();
        } catch (Throwable ignored) {

        }
    }

    /**
     * putAll overwrites keys present in the source and keeps keys that exist only in the target. A
     * null source leaves the target unchanged.
     */
    public final void mergeConfig(Map<String, List<Integer>> target, Map<String, List<Integer>> source) {
        if (source == null) return;
        target.putAll(source);
    }

    public final void startAnrMonitoring(boolean enableAnr, boolean verb) {
        // Once registered, later loads cannot change the verb or enable settings passed below.
        if (anrRegistered) return;

        final Context appContext = SdkManager.getInstance().getContext();
        MediationUtilsManager.getInstance(appContext).registerAnrSdk(0, new AnrInfoAdapter());
        MediationUtilsManager.getInstance(appContext)
                .initAnrMonitoring(5_000L, verb, enableAnr);


        MediationUtilsManager.getInstance(appContext).setAnrListener(new OnAnrListener() {
            @Override
            public void onAnrDetected(long ts) {

                try {
                    String deviceInfo = DeviceInfo.getDeviceSummary(appContext);
                    // The message is the device summary and the detection timestamp joined by "|".
                    String crashMsg = deviceInfo + "|" + ts;

                    EventReporter.reportDetailed("anr_realtime", crashMsg, SdkManager.getInstance().getAppId(), "0");

                    Logger.d(TAG, "sendCrashAgent returned crashMsg=" + crashMsg);

                } catch (Throwable e) {
                    Logger.e(TAG, "sendCrashAgent threw ts=" + ts, e);
                }
            }
        });
        // Set only after all three registrations return; if one throws, the flag stays false and a
        // later load tries again.
        anrRegistered = true;
    }
}
