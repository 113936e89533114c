/*
 * Holds the process-wide switches and limits that gate event tracking and agent reporting, and
 * runs its submit and flush work on the tracking executor from ThreadManager. init creates the
 * EventConfig and loads it on that executor. EventConfig.loadConfig reads the remote config and
 * rebuilds the switches, limits and rule maps only when a signature of that config changed or
 * forceSend is true. It then hands TaskScheduler a fresh map of periodic tasks keyed "tk", "da"
 * and "anr", which call flushTrack, flushAgent and flushSession. The closed flags it sets decide
 * what later submit and flush calls do, and ANR monitoring is started or stopped from the same
 * load.
 */
package com.velvatra.core.dispatch2;

import android.content.Context;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.anr2.AnrReporter;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.mediation.MediationUtilsFacade;
import com.velvatra.core.pool.PoolManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.EventReport;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {

    public final static String TAG = "a";

    /**
     * Lazily created by getInstance; volatile so the double-checked locking there publishes a
     * fully built object.
     */
    public static volatile EventManager instance;


    /**
     * Set on the first init call so later calls return early without replacing eventConfig.
     */
    public boolean initialized;

    /**
     * Starts false, so tracking is accepted until a loaded config sets it; loadConfig writes it on
     * the tracking thread while callers read it on theirs.
     */
    public volatile boolean trackClosed;

    public volatile boolean agentClosed;

    /**
     * The anrFlag applied by the previous loadConfig, or -1 before any load; loadConfig stops
     * monitoring only when this was 1 and the new flag is not.
     */
    public volatile int anrSwitch = -1;


    public static EventConfig eventConfig;

    public boolean isTrackClosed() {
        return trackClosed;
    }

    public boolean isAgentClosed() {
        return agentClosed;
    }

    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }
        return instance;

    }

    /**
     * The first call also queues the initial config load, so loaded values and closed flags are
     * not in place when this returns.
     */
    public void init() {
        if(initialized) {
            return;
        }
        initialized = true;
        Logger.logInfo(TAG, "event init");
        eventConfig = new EventConfig();
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    // configSignature is still null here, so this first load always rebuilds
                    // unless the remote config is null.
                    rebuildEventConfig(false);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void post(Runnable runnable) {
        ThreadManager.getInstance().executeTracking(runnable);
    }

    /**
     * The closed flag is read on the caller thread at call time; runnables already queued still
     * submit even if a later config closes tracking.
     */
    public void saveTrack(int type, AdRequestInfo info) {
        if (trackClosed) {
            return;
        }
        if (info == null) return;
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logInfo(TAG, "savetrack");
                    PoolManager.getInstance().submitEvent(type, info);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void saveAgent(EventReport report) {
        if (agentClosed) {
            return;
        }
        if (report == null) return;
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logInfo(TAG, "saveagent");
                    PoolManager.getInstance().submitRequest(report);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Unlike flushTrack and flushAgent, both flags are read on the executor when the runnable
     * runs, not when it is queued.
     */
    public void sendAllEvents() {
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logInfo(TAG, "timer send all event isTrackClose:" + trackClosed + " isAgentEvent:" + agentClosed);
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
     * addRule is passed straight to trimEventPool; the periodic "da" task always passes false.
     */
    public void flushAgent(boolean addRule) {
        if (agentClosed) {
            return;
        }
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    PoolManager.getInstance().trimEventPool(addRule);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * No closed-flag check: this runs whenever the "anr" task fires, and failures are printed
     * rather than silently dropped.
     */
    public void flushSession() {
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    new AnrReporter().reportAnr();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * write is passed to trimRequestPool; the periodic "tk" task passes false.
     */
    public void flushTrack(boolean write) {
        if (trackClosed) {
            return;
        }
        ThreadManager.getInstance().executeTracking(new Runnable() {
            @Override
            public void run() {
                try {
                    PoolManager.getInstance().trimRequestPool(write);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public void release() {
    }

    /**
     * Runs on the caller thread, not the executor; eventConfig is null until init has run, so
     * calling it earlier throws NullPointerException.
     */
    public void rebuildEventConfig(boolean sendEvent) {
        eventConfig.loadConfig(sendEvent);
    }

    public EventConfig getEventConfig() {
        return eventConfig;
    }

    /**
     * Entries are added or overwritten but never removed, so a key dropped from the remote config
     * keeps its earlier rule list; a null source leaves the map unchanged.
     */
    public static void mergeMaps(EventManager manager, Map map, Map from) {
        if (from == null) return;
        map.putAll(from);
    }

    /**
     * Same add-or-overwrite rule as mergeMaps, with typed maps.
     */
    public final void mergeIntRules(Map<String, List<Integer>> map, Map<String, List<Integer>> from) {
        if (from == null) return;
        map.putAll(from);
    }


    /**
     * Starts ANR monitoring and installs a listener that updates the ANR circuit breaker and reports
     * each ANR as "anr_realtime" with the text "deviceSummary|crashMsg". Errors inside the listener
     * are logged, not rethrown.
     */
    public final void sendCrashAgent(boolean includeStackTrace, boolean injectEvent) {
        // Resolved once here; the listener below reuses this context for every ANR it reports.
        final Context context = SdkManager.getInstance().getContext();
        // 启动 ANR 监控
        MediationUtilsFacade.getInstance().initAnrMonitoring(context,5000L,injectEvent,includeStackTrace);
        // 设置 ANR 回调
        MediationUtilsFacade.getInstance().setAnrListener(context,  crashMsg -> {
            try {
                // Updates the ANR circuit-breaker state before the report is built, so it happens
                // even if building the report throws.
                AnrDynamicManager.getInstance().updateDynamicState();
                String deviceInfo = DeviceInfo.getDeviceSummary(context);
                String anrStackTrs = deviceInfo + "|" + crashMsg;
                // The psid is read when each ANR fires, not when the listener was installed.
                AgentEventManager.reportCodeEvent("anr_realtime", anrStackTrs, SdkManager.getInstance().getPsid(), "0");
                Logger.logInfo(TAG, "sendCrashAgent returned crashMsg=" + anrStackTrs);
            } catch (Throwable t) {
                Logger.logErrorWithThrowable(TAG, "sendCrashAgent threw ts=" + crashMsg, t);
            }
        });
    }

    /**
     * Inner class bound to the enclosing manager; loadConfig writes its fields on the tracking
     * executor, and the volatile fields let other threads see the latest values through the
     * getters.
     */
    public class EventConfig {
        public final EventManager manager;

        public Map<String, List<Integer>> trackRules;
        public Map<String, List<Integer>> agentRules;
        public Map<String, List<Integer>> crashRules;
        public Map<String, List<Integer>> anrRules;
        public volatile long trackLimit;
        public volatile long agentLimit;
        public volatile long trackDelay;
        public volatile long agentDelay;
        public volatile int anrFlag;
        public volatile int anrEnabled;
        public volatile int anrInterval;
        public volatile int eventLimit;

        /**
         * Null until the first rebuild, which is why the first loadConfig never matches and always
         * applies.
         */
        public volatile String configSignature;

        public EventConfig() {
            manager = EventManager.this;
            trackRules = new HashMap<>();
            agentRules = new HashMap<>();
            crashRules = new HashMap<>();
            anrRules = new HashMap<>();
        }

        public Map<String, List<Integer>> getTrackRules() {
            return trackRules;
        }

        public Map<String, List<Integer>> getAgentRules() {
            return agentRules;
        }

        public Map<String, List<Integer>> getCrashRules() {
            return crashRules;
        }

        public Map<String, List<Integer>> getAnrRules() {
            return anrRules;
        }

        public long getTrackLimit() {
            return trackLimit;
        }

        public long getAgentLimit() {
            return agentLimit;
        }

        public int getEventLimit() {
            return eventLimit;
        }

        public int getAnrFlag() {
            return anrFlag;
        }

        public void setAnrFlag(int anrFlag) {
            this.anrFlag = anrFlag;
        }

        public int getAnrEnabled() {
            return anrEnabled;
        }

        public void setAnrEnabled(int anrEnabled) {
            this.anrEnabled = anrEnabled;
        }

        public int getAnrInterval() {
            return anrInterval;
        }

        public void setAnrInterval(int anrInterval) {
            this.anrInterval = anrInterval;
        }

        /**
         * forceSend both bypasses the unchanged-signature check and, after tasks are registered,
         * queues sendAllEvents.
         */
        public void loadConfig(boolean forceSend) {
            RemoteConfig c = SdkManager.getInstance().getRemoteConfig();
            Logger.logInfo(TAG, "initEventConfig");
            // A null config leaves every flag, limit and task as it was.
            if (c == null) return;

            Map<String, TaskScheduler.TaskEntry> taskMap;
            try {
                // The rule maps enter the signature through their string form, so the rebuild runs
                // when any scalar or the printed form of any rule map differs from the last
                // applied one.
                String sig = c.getTkSwitch() + "|"
                        + c.getDaSwitch() + "|"
                        + c.getTkdaDMode() + "|"
                        + c.getTkAmount() + "|"
                        + c.getDaAmount() + "|"
                        + c.getTkDelayMs() + "|"
                        + c.getDaDelayMs() + "|"
                        + c.getAnrSwitch() + "|"
                        + c.getAnrStackSwitch() + "|"
                        + c.getAnrFreq() + "|"
                        + c.getTkRtTFtLists() + "|"
                        + c.getDaRtKeysFtLists() + "|"
                        + c.getTkNoTFtLists() + "|"
                        + c.getDaNotKeysFtLists();

                // Returning here keeps the currently registered tasks and ANR monitoring
                // untouched.
                if (!forceSend && sig.equals(configSignature)) {
                    Logger.logInfo(TAG, "initEventConfig: event config unchanged, skip rebuild");
                    return;
                }
                // Stored before the values are applied, so if a step below throws, a later call
                // with the same config is skipped unless forceSend is true.
                configSignature = sig;

                // Only the value 1 opens a channel; 0 or any other value closes it.
                manager.trackClosed = c.getTkSwitch() != 1;
                manager.agentClosed = c.getDaSwitch() != 1;
                eventLimit = c.getTkdaDMode();

                trackLimit = c.getTkAmount();
                // Zero is replaced by 50; for example tkAmount 0 gives 50 and 30 stays 30, while a
                // negative amount is kept as is.
                trackLimit = trackLimit == 0L ? 50 : trackLimit;
                agentLimit = c.getDaAmount();
                agentLimit = agentLimit == 0L ? 50 : agentLimit;
                trackDelay = c.getTkDelayMs();
                // Delays are kept as given; TaskEntry later raises anything at or below 10 seconds
                // to 10 seconds, so 0 becomes 10000 ms.
                agentDelay = c.getDaDelayMs();

                anrFlag = c.getAnrSwitch();
                anrEnabled = c.getAnrStackSwitch();
                anrInterval = c.getAnrFreq();

                // Rule maps are merged into the existing maps rather than replaced, so they
                // accumulate across reloads.
                mergeMaps(manager, trackRules, c.getTkRtTFtLists());
                mergeMaps(manager, agentRules, c.getDaRtKeysFtLists());
                mergeMaps(manager, crashRules, c.getTkNoTFtLists());
                mergeMaps(manager, anrRules, c.getDaNotKeysFtLists());

                // Built fresh each rebuild; registerTasks cancels every existing task first, so a
                // channel closed by this config loses its periodic flush.
                taskMap = new HashMap<>();

                if (!manager.trackClosed) {
                    taskMap.put(
                            "tk",
                            new TaskScheduler.TaskEntry(
                                    trackDelay,
                                    new TaskScheduler.Callback() {
                                        @Override
                                        public void onTrigger() {
                                            manager.flushTrack(false);
                                        }
                                    }
                            )
                    );
                }

                // agent 任务
                if (!manager.agentClosed) {
                    taskMap.put(
                            "da",
                            new TaskScheduler.TaskEntry(
                                    agentDelay,
                                    new TaskScheduler.Callback() {
                                        @Override
                                        public void onTrigger() {
                                            manager.flushAgent(false);
                                        }
                                    }
                            )
                    );
                }
            } catch (Throwable ignore) {
                // Returning here skips the ANR handling and registerTasks, leaving the previously
                // registered tasks running.
                return;
            }
            // Runs on every rebuild with the flag on, so monitoring is started and the listener
            // installed again each time; the stack trace flag is always true and injectEvent
            // follows anrEnabled.
            if (anrFlag == 1) {
                try {
                    // 启动 ANR 监控
                    manager.sendCrashAgent(true, anrEnabled == 1);
                    // 上报会话
                    taskMap.put(
                            "anr",
                            new TaskScheduler.TaskEntry(
                                    0L,
                                    new TaskScheduler.Callback() {
                                        @Override
                                        public void onTrigger() {
                                            manager.flushSession();
                                        }
                                    }
                            )
                    );
                } catch (Throwable ignore) {
                }
            } else if (manager.anrSwitch == 1) {
                try {
                    MediationUtilsFacade.getInstance().stopAnrMonitoring(SdkManager.getInstance().getContext());
                    Logger.logInfo(TAG, "initEventConfig: anrSwitch off, stop ANR monitoring");
                } catch (Throwable t) {
                }
            }

            try {
                // Recorded even when the ANR steps above failed, so the next load compares against
                // this flag.
                manager.anrSwitch = anrFlag;
                // The "anr" entry was built with delay 0, which TaskEntry raised to 10 seconds.
                TaskScheduler.getInstance().registerTasks(taskMap);
                if (forceSend) {
                    sendAllEvents();
                }
            } catch (Throwable ignore) {
            }
        }

    }

}
