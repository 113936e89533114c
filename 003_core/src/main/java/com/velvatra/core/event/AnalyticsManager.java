/*
 * Collects tracking and agent events and sends them in the background, with remote configuration
 * deciding which kinds are open. init creates the EventConfig once and applies the remote config
 * on a ServiceHub worker. applyConfig sets the closed flags, limits and rule maps, then registers
 * periodic TaskScheduler jobs that flush the pools, plus a repeating ANR report job when the ANR
 * switch is 1. saveTrack and saveAgent hand single events to PoolManager off the calling thread,
 * while sendAllEvents, flushTrackEvents and flushAgentEvents trim its pools. Most posted tasks
 * catch Throwable and drop it silently.
 */
package com.velvatra.core.event;

import android.content.Context;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.anr2.AnrReporter;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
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

public class AnalyticsManager {

    public static final String TAG = "a";

    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so other
     * threads never see a half-built instance.
     */
    public volatile static AnalyticsManager instance;

    /**
     * Static and created only by init, so applyConfig needs init to have run first; getEventConfig
     * returns null until then.
     */
    public static EventConfig eventConfig;

    /**
     * Written by applyConfig on a worker thread and read by callers on other threads, hence
     * volatile; while true, saveTrack and flushTrackEvents return without doing anything.
     */
    public volatile boolean trackClosed;

    public volatile boolean agentClosed;

    /**
     * Guards init so repeated calls do not create a fresh EventConfig and lose the merged rule
     * maps.
     */
    public boolean initialized;

    public boolean anrInitialized;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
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

    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Logger.debug(TAG, "event init");
        eventConfig = new EventConfig();
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // false applies the config without an immediate sendAllEvents; the scheduled
                    // jobs do the first flush after their delay.
                    applyConfig(false);
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Unlike the other methods, this does not wrap the runnable, so its exceptions reach
     * ServiceHub.
     */
    public void post(Runnable runnable) {
        ServiceHub.getInstance().execute(runnable);
    }
    public void release(){
    }
    public void applyConfig( boolean isRunTask) {
        eventConfig.applyConfig(isRunTask);
    }

    public EventConfig getEventConfig() {
        return eventConfig;
    }

    public void saveTrack(int placementType, AdRequestInfo track) {
        // Checked on the caller thread at call time; an event accepted while tracking is open is
        // still submitted even if a later config closes tracking before the worker runs.
        if (trackClosed) {
            return;
        }
        if (track == null) {
            return;
        }
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "savetrack");
                    // Runs on a ServiceHub worker so the calling thread never waits on the pool.
                    PoolManager.getInstance().submitEvent(placementType, track);
                } catch (Throwable e) {
                }
            }
        });
    }

    public void saveAgent(EventReport agent) {
        if (agentClosed) {
            return;
        }
        if (agent == null) {
            return;
        }
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "saveagent");
                    PoolManager.getInstance().submitRequest(agent);
                } catch (Throwable e) {
                }
            }
        });
    }

    public void sendAllEvents() {
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "timer send all event isTrackClose:" + trackClosed + " isAgentEvent:" + agentClosed);
                    // Each pool is trimmed only while its switch is open; with both closed the
                    // task only logs.
                    if (!trackClosed) {
                        PoolManager.getInstance().trimRequestPool(false);
                    }
                    if (!agentClosed) {
                        PoolManager.getInstance().trimEventPool(false);
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    public void flushTrackEvents(boolean loop) {
        if (trackClosed) {
            return;
        }
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // loop is passed through unchanged; the scheduled jobs always pass false.
                    PoolManager.getInstance().trimRequestPool(loop);
                } catch (Throwable e) {
                }
            }
        });
    }

    public void flushAgentEvents(boolean loop) {
        if (agentClosed) {
            return;
        }
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PoolManager.getInstance().trimEventPool(loop);
                } catch (Throwable e) {
                }
            }
        });
    }
    public void runStartupTask() {
        ServiceHub.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The "anr" scheduled job calls this, so a new AnrReporter reports on every
                    // firing; TaskSpec raises that job's 0 delay to 10000.
                    new AnrReporter().reportAnr();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Holds the values read from RemoteConfig and turns them into TaskScheduler jobs. The four
     * rule maps are only merged into, so a key missing from a later config keeps its earlier list.
     */
    public class EventConfig {

        public Map<String, List<Integer>> trackRules = new HashMap<>();
        public Map<String, List<Integer>> agentRules = new HashMap<>();
        public Map<String, List<Integer>> thirdRules = new HashMap<>();
        public Map<String, List<Integer>> otherRules = new HashMap<>();
        public long trackLimit;
        public long trackTaskDelay;
        public long agentLimit;
        public long agentTaskDelay;
        public int maxRetry;
        public int anrMode;
        public int anrFlag;
        public int sampleRate;

        public Map<String, List<Integer>> getTrackRules() {
            return trackRules;
        }

        public Map<String, List<Integer>> getAgentRules() {
            return agentRules;
        }

        public Map<String, List<Integer>> getThirdRules() {
            return thirdRules;
        }

        public Map<String, List<Integer>> getOtherRules() {
            return otherRules;
        }

        public long getTrackLimit() {
            return trackLimit;
        }

        public long getAgentLimit() {
            return agentLimit;
        }

        public int getMaxRetry() {
            return maxRetry;
        }


        public int getAnrMode() {
            return anrMode;
        }

        public void setAnrMode(int anrMode) {
            this.anrMode = anrMode;
        }

        public int getAnrFlag() {
            return anrFlag;
        }

        public void setAnrFlag(int anrFlag) {
            this.anrFlag = anrFlag;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public void applyConfig( boolean loop) {
            RemoteConfig config = SdkManager.getInstance().getRemoteConfig();
            Logger.debug(TAG, "initEventConfig");
            if (config == null) {
                return;
            }
            HashMap<String, TaskScheduler.TaskSpec> specMap;
            try {
                // Any switch value other than 1 counts as closed, so both 0 and 2 close tracking.
                trackClosed = config.getTkSwitch() != 1;
                agentClosed = config.getDaSwitch() != 1;
                maxRetry = config.getTkdaDMode();
                trackLimit = config.getTkAmount();
                // A zero amount from the config falls back to 50.
                trackLimit = trackLimit == 0 ? 50 : trackLimit;
                agentLimit = config.getDaAmount();
                agentLimit = agentLimit == 0 ? 50 : agentLimit;
                // These delays go through TaskSpec, which raises anything at or below 10000 to
                // 10000, e.g. 3000 becomes 10000.
                trackTaskDelay = config.getTkDelayMs();
                agentTaskDelay = config.getDaDelayMs();
                anrMode = config.getAnrSwitch();
                anrFlag = config.getAnrStackSwitch();
                sampleRate = config.getAnrFreq();
                mergeMapLists(trackRules, config.getTkRtTFtLists());
                mergeMapLists(agentRules, config.getDaRtKeysFtLists());
                mergeMapLists(thirdRules, config.getTkNoTFtLists());
                mergeMapLists(otherRules, config.getDaNotKeysFtLists());
                specMap = new HashMap<>();
                // Only open channels get a job; registerTasks cancels every existing job first, so
                // closing a channel stops its periodic flush.
                if (!trackClosed) {
                    specMap.put("tk",
                            new TaskScheduler.TaskSpec(trackTaskDelay, new TaskScheduler.TaskCallback() {
                                @Override
                                public void onFire() {
                                    flushTrackEvents(false);
                                }
                            }));
                }

                if (!agentClosed) {
                    specMap.put("da",
                            new TaskScheduler.TaskSpec(agentTaskDelay, new TaskScheduler.TaskCallback() {
                                @Override
                                public void onFire() {
                                    flushAgentEvents(false);
                                }
                            }));
                }
            } catch (Throwable e) {
                // On any failure while reading the config, registerTasks is never reached, so the
                // jobs from an earlier call are not cancelled and keep running with the old
                // settings.
                return;
            }
            // If initAnrMonitor throws, the anr job is not added, but the tk and da jobs are still
            // registered below.
            if (anrMode == 1) {
                try {
                    initAnrMonitor(anrMode == 1, anrFlag == 1);
                    specMap.put("anr",
                            new TaskScheduler.TaskSpec(0, new TaskScheduler.TaskCallback() {
                                @Override
                                public void onFire() {
                                    runStartupTask();
                                }
                            }));
                } catch (Throwable e) {
                }
            }
            try {
                TaskScheduler.getInstance().registerTasks(specMap);
                // true also trims both open pools right away instead of waiting for the first
                // scheduled run.
                if (loop) {
                    sendAllEvents();
                }
            } catch (Throwable e) {
            }
        }

    }

    /**
     * putAll replaces the list of any key present in both maps; a null next map leaves existing
     * unchanged.
     */
    public final void mergeMapLists(Map<String, List<Integer>> existing, Map<String, List<Integer>> next) {
        if (next == null) {
            return;
        }
        existing.putAll(next);
    }

    public final void initAnrMonitor(boolean mode, boolean flag) {
        if (anrInitialized) {
            return;
        }
        final Context appContext = SdkManager.getInstance().getContext();
        MediationUtilsManager.getInstance(appContext).registerAnrSdk(0);
        MediationUtilsManager.getInstance(appContext).initAnrMonitoring(5000, flag, mode);
        MediationUtilsManager.getInstance(appContext).setAnrListener(new OnAnrListener() {
            @Override
            public void onAnrDetected(long timeMs) {
                try {
                    String crashMsg = DeviceInfo.getDeviceSummary(appContext);
                    // The reported message is the device summary, then "|", then the detection
                    // time value.
                    crashMsg = crashMsg + "|" + timeMs;
                    AgentEventManager.reportCodeEvent("anr_realtime", crashMsg, SdkManager.getInstance().getAppId(), "0");
                    Logger.debug(TAG, "sendCrashAgent returned crashMsg=" + crashMsg);
                } catch (Throwable t) {
                    Logger.error(TAG, "sendCrashAgent threw ts=" + timeMs, t);
                }
            }
        });
        // Set only after every setup call has returned, so if one of them throws, a later
        // applyConfig tries again.
        anrInitialized = true;
    }
}
