package com.velvatra.core.event;

import android.content.Context;

import com.velvatra.core.agent.AgentSender;
import com.velvatra.core.anr.AnrReporter;
import com.velvatra.core.common.SdkManager;
import com.velvatra.core.model.AgentEvent;
import com.velvatra.core.model.TrackEvent;
import com.velvatra.core.settings.AppSettings;
import com.velvatra.core.store.EventStore;
import com.velvatra.core.thread.TaskExecutor;
import com.velvatra.core.util.DeviceUtil;
import com.velvatra.core.util.LogUtil;
import com.varbto.utils.api.MediationUtilsManager;
import com.varbto.utils.api.OnAnrListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event switches and scheduling settings live here. Before the settings are applied, both switches
 * are false, so events are accepted and stored.
 */
public class AnalyticsManager {

    public static final String TAG = "a";

    public volatile static AnalyticsManager instance;

    public static EventConfig eventConfig;

    public boolean trackClosed;

    public boolean agentClosed;

    public boolean initialized;

    public boolean anrInitialized;

    /**
     * Double-checked locking: the volatile field ensures no thread sees a partly built instance.
     */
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

    /**
     * Only the first call has any effect. It creates eventConfig and applies the settings on the
     * executor without sending stored events.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        LogUtil.debug(TAG, "event init");
        eventConfig = new EventConfig();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    applyConfig(false);
                } catch (Throwable e) {
                }
            }
        });
    }

    public void post(Runnable runnable) {
        TaskExecutor.getInstance().execute(runnable);
    }
    public void release(){
    }
    /**
     * Requires init() to have run, because eventConfig is null until then.
     */
    public void applyConfig( boolean isRunTask) {
        eventConfig.applyConfig(isRunTask);
    }

    public EventConfig getEventConfig() {
        return eventConfig;
    }

    /**
     * Null events, or any event while tracking is closed, are dropped. The store write runs on the
     * executor, and its errors are discarded.
     */
    public void saveTrack(int placementType, TrackEvent track) {
        if (trackClosed) {
            return;
        }
        if (track == null) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.debug(TAG, "savetrack");
                    EventStore.getInstance().saveTrack(placementType, track);
                } catch (Throwable e) {
                }
            }
        });
    }

    public void saveAgent(AgentEvent agent) {
        if (agentClosed) {
            return;
        }
        if (agent == null) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.debug(TAG, "saveagent");
                    EventStore.getInstance().saveAgent(agent);
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * The switches are read when the task runs on the executor, not when this method is called.
     */
    public void sendAllEvents() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.debug(TAG, "timer send all event isTrackClose:" + trackClosed + " isAgentEvent:" + agentClosed);
                    if (!trackClosed) {
                        EventStore.getInstance().sendTrackEvents(false);
                    }
                    if (!agentClosed) {
                        EventStore.getInstance().sendAgentEvents(false);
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
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventStore.getInstance().sendTrackEvents(loop);
                } catch (Throwable e) {
                }
            }
        });
    }

    public void flushAgentEvents(boolean loop) {
        if (agentClosed) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventStore.getInstance().sendAgentEvents(loop);
                } catch (Throwable e) {
                }
            }
        });
    }
    public void runStartupTask() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new AnrReporter().report();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * The rule maps are kept across applies: new settings add or replace keys but never remove
     * them.
     */
    public class EventConfig {

        public Map<String, List<Integer>> trackRules = new HashMap<>();
        public Map<String, List<Integer>> agentRules = new HashMap<>();
        public Map<String, List<Integer>> thirdRules = new HashMap<>();
        public Map<String, List<Integer>> otherRules = new HashMap<>();
        public long trackInterval;
        public long trackTaskDelay;
        public long agentInterval;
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

        public long getTrackInterval() {
            return trackInterval;
        }

        public long getAgentInterval() {
            return agentInterval;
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

        /**
         * With no current settings, nothing changes and the scheduled tasks keep running as
         * before.
         */
        public void applyConfig( boolean loop) {
            AppSettings config = SdkManager.getInstance().getCurrentSettings();
            LogUtil.debug(TAG, "initEventConfig");
            if (config == null) {
                return;
            }
            HashMap<String, TaskScheduler.TaskSpec> specMap;
            try {
                // Only a switch value of exactly 1 opens a channel. Any other value, 0 or 2 for
                // example, closes it.
                trackClosed = config.getTrackSwitch() != 1;
                agentClosed = config.getAgentSwitch() != 1;
                maxRetry = config.getMaxRetry();
                trackInterval = config.getTrackInterval();
                // An interval of 0 in the settings is treated as 50.
                trackInterval = trackInterval == 0 ? 50 : trackInterval;
                agentInterval = config.getAgentInterval();
                agentInterval = agentInterval == 0 ? 50 : agentInterval;
                trackTaskDelay = config.getTrackTaskDelay();
                agentTaskDelay = config.getAgentTaskDelay();
                anrMode = config.getAnrMode();
                anrFlag = config.getAnrFlag();
                sampleRate = config.getSampleRate();
                mergeMapLists(trackRules, config.getTrackRules());
                mergeMapLists(agentRules, config.getAgentRules());
                mergeMapLists(thirdRules, config.getThirdRules());
                mergeMapLists(otherRules, config.getOtherRules());
                // Only open channels get a task. registerTasks cancels every existing task first,
                // so closing a channel stops its flushes.
                specMap = new HashMap<>();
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
                // A failure aborts before the scheduler is touched, but fields assigned before the
                // failure keep their new values.
                return;
            }
            if (anrMode == 1) {
                try {
                    // The first argument is always true here. The monitor registers only once,
                    // however often the settings are applied.
                    initAnrMonitor(anrMode == 1, anrFlag == 1);
                    // A delay of 0 is raised to 10000 by TaskSpec, so the report runs every 10000
                    // ms.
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
                // With loop set, everything stored is also sent right away instead of waiting for
                // the first timer.
                if (loop) {
                    sendAllEvents();
                }
            } catch (Throwable e) {
            }
        }

    }

    /**
     * A null map leaves existing untouched. Keys present in next overwrite their old lists.
     */
    public final void mergeMapLists(Map<String, List<Integer>> existing, Map<String, List<Integer>> next) {
        if (next == null) {
            return;
        }
        existing.putAll(next);
    }

    /**
     * The anrInitialized guard makes this run once per manager, even if later settings change mode
     * or flag.
     */
    public final void initAnrMonitor(boolean mode, boolean flag) {
        if (anrInitialized) {
            return;
        }
        anrInitialized = true;
        final Context appContext = SdkManager.getInstance().getContext();
        MediationUtilsManager.getInstance(appContext).registerAnrSdk(0);
        MediationUtilsManager.getInstance(appContext).initAnrMonitoring(5000, flag, mode);
        MediationUtilsManager.getInstance(appContext).setAnrListener(new OnAnrListener() {
            @Override
            public void onAnrDetected(long timeMs) {
                try {
                    String crashMsg = DeviceUtil.getDeviceInfo(appContext);
                    // The message is the device info, a bar and the time, e.g. "info|1234".
                    crashMsg = crashMsg + "|" + timeMs;
                    AgentSender.send("anr_realtime", crashMsg, SdkManager.getInstance().getAppId(), "0");
                    LogUtil.debug(TAG, "sendCrashAgent returned crashMsg=" + crashMsg);
                } catch (Throwable t) {
                    LogUtil.error(TAG, "sendCrashAgent threw ts=" + timeMs, t);
                }
            }
        });
    }
}
