/*
 * Chooses ANR-driven strategy entries from the app's remote config and sends device and ANR data
 * to mediation adapters. The singleton reads the ANR count, the scores and the high-consumption
 * flag from SdkManager, and reads the app's RemoteConfig through AppStrategyManager.
 * resolveStrategy runs selectStrategy twice: once over the slot's dynamic strategies, which sets
 * the per-pid result code, and once over the global thread-pool strategies, whose pick
 * applyStrategy passes to ThreadManager. Per-pid outcomes are kept in concurrent maps that the
 * getters read, while lastRange and currentRangeKey hold the single global thread-pool selection.
 * updateDynamicState is the only method that can set the active flag that resolveResultCode
 * checks.
 */
package com.velvatra.core.config;

import android.content.Context;

import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.mediation.MediationUtilsFacade;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.thread.ThreadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AnrDynamicManager {

    public static final String TAG = "AnrDynamicManager";

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed
     * instance.
     */
    public static volatile AnrDynamicManager instance;

    public static final int POLICY_DEFAULT = 2;

    /**
     * Valid policy values run from POLICY_LOWEST_RANGE to POLICY_FALLBACK (1 to 4), and
     * getPolicyType maps anything else to DEFAULT_MODE.
     */
    public static final int POLICY_LOWEST_RANGE = 1;

    public static final int POLICY_ZERO_RANGE = 2;

    public static final int POLICY_MAX_RANGE = 3;

    public static final int POLICY_FALLBACK = 4;

    public static final int POLICY_LOWEST_LEVEL = 1;
    public static final String ANR_COUNT_KEY = "anr_count";
    public static final String DYNAMIC_SCORE_KEY = "dynamic_score";
    public static final String TOTAL_SCORE_KEY = "total_score";
    public static final String HIGH_CONSUMPTION_KEY = "is_high_consumption";
    public static final String ANR_TIMESTAMPS_KEY = "anr_timestamps";
    public static final String DEVICE_CONFIG_KEY = "mmed_m_a_c";
    public static final int DEFAULT_SCORE = 2;

    /**
     * Fallback returned by getConfigType and getPolicyType when no remote config exists or the
     * remote policy is out of range.
     */
    public static final int DEFAULT_MODE = 2;

    public static final int DEFAULT_DURATION = 7;

    public static final int DEFAULT_LEVEL = 2;

    /**
     * One shared, default-constructed instance that getThresholdConfig returns when no remote
     * circuit-breaker config is available.
     */
    public static final AnrCircuitBreaker DEFAULT_CONFIG = new AnrCircuitBreaker();

    /**
     * Codes stored per pid in resultCodes. selectStrategy produces NONE, MIN, ZERO,
     * HIGH_CONSUMPTION and RANGE, and only resolveResultCode produces DISABLED.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_MIN = 1;
    public static final int RESULT_ZERO = 2;
    public static final int RESULT_DISABLED = 3;
    public static final int RESULT_HIGH_CONSUMPTION = 4;
    public static final int RESULT_RANGE = 5;

    /**
     * Set true only by updateDynamicState; while it is true, resolveResultCode returns
     * RESULT_DISABLED without selecting anything.
     */
    public volatile boolean dynamicActive;
    /**
     * Range of the thread-pool entry last sent to ThreadManager. applyStrategy skips a repeat of
     * it, and refreshRange clears it to force a reapply.
     */
    public volatile int[] lastRange;
    /**
     * Per-pid outcomes of the latest resolveStrategy or resolveResultCode call, keyed by pid. The
     * getters return defaults for pids that were never resolved.
     */
    public ConcurrentHashMap<String, Integer> resultCodes = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> strategyNames = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, String> rangeKeys = new ConcurrentHashMap<>();
    /**
     * Range string of the global thread-pool selection, shared by every pid; it is reset to empty
     * whenever that selection is skipped.
     */
    public volatile String currentRangeKey = "";
    /**
     * Adapters keyed by mediation name; registerAdapter keeps only the first adapter for each
     * name.
     */
    public ConcurrentHashMap<String, MCMediationAdapter> mediationAdapters = new ConcurrentHashMap<>();

    /**
     * Pairs the chosen entry, which may be null, with the code of the rule that chose it.
     */
    public static class SelectionResult {
        public final AnrRangeConfig strategy;
        public final int resultCode;

        public SelectionResult(AnrRangeConfig strategy, int resultCode) {
            this.strategy = strategy;
            this.resultCode = resultCode;
        }
    }

    /**
     * The unsynchronized check avoids taking the lock after creation, and the second check stops
     * two threads that both saw null from creating two instances.
     */
    public static AnrDynamicManager getInstance() {
        if (instance == null) {
            synchronized (AnrDynamicManager.class) {
                if (instance == null) {
                    instance = new AnrDynamicManager();
                }
            }
        }
        return instance;
    }

    public AnrDynamicManager() {
        this.dynamicActive = false;
    }

    // ================= Lifecycle Management =================

    public final void resetActive() {
        this.dynamicActive = false;
    }

    public final void clearActive() {
        this.dynamicActive = false;
    }

    // ================= Utility Methods =================

    public static String rangeToString(int[] range) {
        // Example: {3, 7} gives "3-7", while null or an array with fewer than two elements gives
        // an empty string.
        if (range == null || range.length < 2) return "";
        return range[0] + "-" + range[1];
    }

    // Picks a range entry from ANR count, policy type, high consumption flag and total score;
    // the result code tells which rule matched.
    public final SelectionResult selectStrategy(List<AnrRangeConfig> strategies) {
        // Rules are checked in order and the first one that applies wins, so an ANR excess under
        // policy 3 or 2 takes priority over high consumption, which takes priority over score
        // matching.
        if (strategies == null || strategies.isEmpty()) {
            return new SelectionResult(null, RESULT_NONE);
        }

        SdkManager sdkManager = SdkManager.getInstance();
        // Strictly greater: with a threshold of 3, a count of 3 does not exceed it but a count of
        // 4 does.
        boolean anrExceeded = sdkManager.getAnrCount() > getMinAnrCount();
        int policyType = getPolicyType();
        int totalScore = sdkManager.getTotalScore();
        boolean isHighConsumption = sdkManager.isHighConsumption();

        // Policy 3 with ANRs over the threshold picks the {0,0} entry. The code is RESULT_ZERO
        // even when no such entry exists and the strategy is null.
        if (anrExceeded && policyType == POLICY_MAX_RANGE) {
            AnrRangeConfig zeroRange = findZeroRange(strategies);
            return new SelectionResult(zeroRange, RESULT_ZERO);
        }

        // Policy 2 picks the entry with the smallest positive start. Policies 1 and 4 fall through
        // to the checks below even when ANRs exceed the threshold.
        if (anrExceeded && policyType == POLICY_ZERO_RANGE) {
            AnrRangeConfig lowest = findLowestRange(strategies);
            return new SelectionResult(lowest, RESULT_MIN);
        }

        if (isHighConsumption) {
            AnrRangeConfig lowest = findLowestRange(strategies);
            return new SelectionResult(lowest, RESULT_HIGH_CONSUMPTION);
        }

        // Example: for entries [1-5] and [6-10], a total score of 6 selects [6-10] with
        // RESULT_RANGE, while a score of 11 matches nothing and yields RESULT_NONE.
        AnrRangeConfig matched = findRangeContaining(strategies, totalScore);
        if (matched != null) {
            return new SelectionResult(matched, RESULT_RANGE);
        }

        return new SelectionResult(null, RESULT_NONE);
    }

    public final void applyStrategy(AnrRangeConfig strategy) {
        if (strategy == null) {
            return;
        }

        ThreadPoolStrategyConfig tpcConfig = strategy.getTpcConfig();
        if (tpcConfig == null) {
            return;
        }

        int[] range = strategy.getRange();

        // Skipping an unchanged range avoids reconfiguring every pool on each resolution;
        // refreshRange clears lastRange to get around this check.
        if (sameRange(lastRange, range)) {
            return;
        }

        // lastRange is recorded only when at least one pool config is present, so an entry whose
        // six pools are all empty changes nothing, not even lastRange.
        if (tpcConfig.getCoreConfig() != null
                || tpcConfig.getMediationConfig() != null
                || tpcConfig.getNetworkConfig() != null
                || tpcConfig.getIoConfig() != null
                || tpcConfig.getTrackingConfig() != null
                || tpcConfig.getSchedulerConfig() != null) {
            lastRange = range;
            ThreadManager.getInstance().configureAll(tpcConfig);
        }
    }

    /**
     * Compares only the first two elements. A null or short array never matches, so the first
     * apply after clearLastRange always goes ahead.
     */
    public final boolean sameRange(int[] a, int[] b) {
        if (a == null || b == null) return false;
        if (a.length < 2 || b.length < 2) return false;
        return a[0] == b[0] && a[1] == b[1];
    }

    /**
     * Returns the first entry in list order whose inclusive bounds contain score. It skips
     * malformed entries and the {0,0} entry, which is only reachable through findZeroRange, and
     * overlapping ranges resolve to the earlier entry.
     */
    public final AnrRangeConfig findRangeContaining(List<AnrRangeConfig> strategies, int score) {
        for (AnrRangeConfig config : strategies) {
            int[] range = config.getRange();
            if (range == null || range.length < 2) continue;
            if (range[0] == 0 && range[1] == 0) continue;
            if (score >= range[0] && score <= range[1]) return config;
        }
        return null;
    }

    /**
     * Takes the smallest start among entries with at least one positive bound, and a tie keeps the
     * earlier entry. Example: [6-10], [1-5] and [0-0] give [1-5].
     */
    public final AnrRangeConfig findLowestRange(List<AnrRangeConfig> strategies) {
        AnrRangeConfig lowest = null;
        int lowestScore = Integer.MAX_VALUE;

        for (AnrRangeConfig config : strategies) {
            int[] range = config.getRange();

            if (range == null || range.length < 2) continue;
            if (range[0] <= 0 && range[1] <= 0) continue;

            if (range[0] < lowestScore) {
                lowestScore = range[0];
                lowest = config;
            }
        }

        return lowest;
    }

    /**
     * Finds the entry whose end lies closest below current's start, and falls back to the {0,0}
     * entry if there is none. Example: with [1-5] and [0-0] present, current [6-10] gives [1-5],
     * while current [1-5] has nothing below it and gives [0-0]. current must be non-null, and a
     * malformed or {0,0} current yields null.
     */
    public final AnrRangeConfig findPreviousRange(List<AnrRangeConfig> strategies, AnrRangeConfig current) {
        int[] currentRange = current.getRange();

        if (currentRange == null || currentRange.length < 2) return null;
        if (currentRange[0] == 0 && currentRange[1] == 0) return null;

        int currentStart = currentRange[0];
        AnrRangeConfig previous = null;
        int closestEnd = Integer.MIN_VALUE;

        for (AnrRangeConfig config : strategies) {
            int[] range = config.getRange();
            if (range == null || range.length < 2) continue;
            if (range[0] == 0 && range[1] == 0) continue;

            if (range[1] < currentStart && range[1] > closestEnd) {
                closestEnd = range[1];
                previous = config;
            }
        }

        return previous != null ? previous : findZeroRange(strategies);
    }

    /**
     * Returns the first entry whose first two bounds are both zero, or null if there is none.
     */
    public final AnrRangeConfig findZeroRange(List<AnrRangeConfig> strategies) {
        for (AnrRangeConfig config : strategies) {
            int[] range = config.getRange();
            if (range == null || range.length < 2) continue;
            if (range[0] == 0 && range[1] == 0) return config;
        }
        return null;
    }

    /**
     * Per-slot rules for the pid from the app's remote config, or null when no config is
     * available.
     */
    public final StrategyConfig getAdConfig(String pid) {
        RemoteConfig global = getCurrentConfig();
        if (global == null) return null;
        return global.getSlotRuleByKey(pid);
    }

    /**
     * Returns null while SdkManager has no context, so every caller treats the feature as
     * unconfigured until a context exists; otherwise it looks up the strategy for the current app
     * id.
     */
    public final RemoteConfig getCurrentConfig() {
        SdkManager sdkManager = SdkManager.getInstance();
        if (sdkManager.getContext() == null) return null;
        String tag = sdkManager.getAppId();
        return AppStrategyManager.getInstance(sdkManager.getContext()).getAppStrategyByAppId(tag);
    }

    /**
     * Builds a new map on each call. The device config entry is added only when the remote config
     * has an advanced config object.
     */
    public final Map<String, Object> buildDeviceInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put(ANR_COUNT_KEY, getAnrCount());
        info.put(TOTAL_SCORE_KEY, getTotalScore());
        info.put(DYNAMIC_SCORE_KEY, getDynamicScore());
        info.put(ANR_TIMESTAMPS_KEY, SdkManager.getInstance().getAnrTimestamps());
        info.put(HIGH_CONSUMPTION_KEY, SdkManager.getInstance().isHighConsumption());
        RemoteConfig global = getCurrentConfig();
        if (global != null) {
            JSONObject deviceConfig = global.getAdvancedConfig();
            if (deviceConfig != null) {
                info.put(DEVICE_CONFIG_KEY, deviceConfig);
            }
        }

        return info;
    }

    /**
     * Any Throwable from the lookup or from stopping monitoring is swallowed, so a failure here
     * never reaches the caller.
     */
    public final void flushDeviceData() {
        try {
            SdkManager s = SdkManager.getInstance();
            Context ctx = s != null ? s.getContext() : null;
            if (ctx != null) {
                MediationUtilsFacade.getInstance().stopMonitoring(ctx);
            }
        } catch (Throwable ignored) {
        }
    }

    public void clearLastRange() {
        this.lastRange = null;
    }

    // ================= Public Condition Detection Methods =================

    public boolean isDynamicEnabled() {
        RemoteConfig global = getCurrentConfig();
        if (global == null) return false;
        // Only a switch value of exactly 1 enables the feature; any other value, including the
        // DEFAULT_MODE of 2, leaves it disabled.
        return global.getAnrDynaSw() == 1;
    }

    /**
     * Returns the raw switch value without the range check that getPolicyType applies.
     */
    public int getConfigType() {
        RemoteConfig global = getCurrentConfig();
        if (global == null) return DEFAULT_MODE;
        return global.getAnrDynaSw();
    }

    public int getPolicyType() {
        RemoteConfig global = getCurrentConfig();
        if (global == null) return DEFAULT_MODE;
        int policyType = global.getAnrDynaCb();
        // Example: a remote value of 0 or 5 is replaced by DEFAULT_MODE (2), which selectStrategy
        // treats as the lowest-range policy.
        if (policyType < POLICY_LOWEST_RANGE || policyType > POLICY_FALLBACK) {
            return DEFAULT_MODE;
        }
        return policyType;
    }

    public AnrCircuitBreaker getThresholdConfig() {
        RemoteConfig global = getCurrentConfig();
        if (global == null) {
            return DEFAULT_CONFIG;
        }
        AnrCircuitBreaker config = global.getDynaCbtConfig();
        if (config == null) {
            return DEFAULT_CONFIG;
        }
        return config;
    }

    public int getMaxAnrCount() {
        return getThresholdConfig().getMaxCount();
    }

    /**
     * Returns the same getMaxCount value as getMaxAnrCount, and selectStrategy compares the ANR
     * count against it.
     */
    public int getMinAnrCount() {
        return getThresholdConfig().getMaxCount();
    }

    public boolean isDynamicActive() {
        return dynamicActive;
    }

    // ================= State Management =================

    public void updateDynamicState() {
        // The flag becomes true only when the feature is enabled, the ANR count is above the
        // threshold and the policy is POLICY_FALLBACK (4). Every other path sets it false, so a
        // count that drops back clears the flag on the next call.
        if (!isDynamicEnabled()) {
            dynamicActive = false;
            return;
        }

        int currentAnrCount = this.getAnrCount();
        AnrCircuitBreaker threshold = getThresholdConfig();
        int minAnrCount = threshold.getMaxCount();

        if (currentAnrCount <= minAnrCount) {
            dynamicActive = false;
            return;
        }

        int policy = getPolicyType();
        switch (policy) {
            case POLICY_FALLBACK:
                dynamicActive = true;
                break;
            case POLICY_LOWEST_RANGE:
                dynamicActive = false;
                break;
            case POLICY_ZERO_RANGE:
                dynamicActive = false;
                break;
            case POLICY_MAX_RANGE:
                dynamicActive = false;
                break;
            default:
                dynamicActive = false;
                break;
        }
    }

    // ================= Getters =================

    public int getAnrCount() {
        return SdkManager.getInstance().getAnrCount();
    }

    public int getDynamicScore() {
        return SdkManager.getInstance().getDynamicScore();
    }

    public int getTotalScore() {
        return SdkManager.getInstance().getTotalScore();
    }

    /**
     * These getters return an empty string or RESULT_NONE for a pid that has never been resolved.
     */
    public String getRangeKey(String pid) {
        String result = rangeKeys.get(pid);
        return result != null ? result : "";
    }

    public String getCurrentRangeKey() {
        return currentRangeKey != null ? currentRangeKey : "";
    }

    public int getResultCode(String pid) {
        Integer result = resultCodes.get(pid);
        return result != null ? result : RESULT_NONE;
    }

    public String getStrategyName(String pid) {
        String result = strategyNames.get(pid);
        return result != null ? result : "";
    }

    // ================= On-Demand Strategy Resolution =================

    public int resolveResultCode(String pid) {
        // The name is cleared first so that a DISABLED or unmatched resolution leaves no stale
        // name; the DISABLED path leaves rangeKeys unchanged.
        strategyNames.put(pid, "");
        if (isDynamicActive()) {
            resultCodes.put(pid, RESULT_DISABLED);
            return RESULT_DISABLED;
        }
        // resolveStrategy stores the pid's result code, and the code is read back below instead of
        // being taken from the returned entry.
        AnrRangeConfig config = resolveStrategy(pid);
        if (config != null && config.getStrategy() != null) {
            // A name is recorded only when the chosen entry carries a strategy, and its range key
            // is stored with it, or an empty key if the range is malformed.
            strategyNames.put(pid, AnrStrategyConfig.NAME);
            int[] range = config.getRange();
            rangeKeys.put(pid, (range != null && range.length >= 2) ? rangeToString(range) : "");
        } else {
            rangeKeys.put(pid, "");
        }
        Integer result = resultCodes.get(pid);
        return result != null ? result : RESULT_NONE;
    }

    /**
     * Runs a full resolution, so it also overwrites the pid's result code and may reconfigure the
     * thread pools.
     */
    public AnrStrategyConfig getVariant(String pid) {
        AnrRangeConfig strategy = resolveStrategy(pid);
        return strategy != null ? strategy.getStrategy() : null;
    }

    public AnrRangeConfig resolveStrategy(String pid) {
        // Reset first so that an early return leaves RESULT_NONE instead of the previous code.
        resultCodes.put(pid, RESULT_NONE);
        if (!isDynamicEnabled()) {
            currentRangeKey = "";
            return null;
        }
        StrategyConfig adConfig = getAdConfig(pid);
        List<AnrRangeConfig> strategies = (adConfig != null) ? adConfig.getDynaStrategies() : null;
        if (strategies == null || strategies.isEmpty()) {
            currentRangeKey = "";
            return null;
        }
        // The slot selection decides both the returned entry and the pid's code; the global
        // selection below only drives the thread pools and currentRangeKey.
        SelectionResult pidResult = selectStrategy(strategies);
        resultCodes.put(pid, pidResult.resultCode);
        RemoteConfig globalConfig = getCurrentConfig();
        List<AnrRangeConfig> tpcStrategies = (globalConfig != null)
                ? globalConfig.getDynaStConfigs() : null;
        if (tpcStrategies == null || tpcStrategies.isEmpty()) {
            currentRangeKey = "";
            // Without global thread-pool strategies the slot result is still returned, but
            // currentRangeKey is cleared.
            return pidResult.strategy;
        }
        SelectionResult tpcResult = selectStrategy(tpcStrategies);
        applyStrategy(tpcResult.strategy);
        int[] tpcRange = (tpcResult.strategy != null) ? tpcResult.strategy.getRange() : null;
        currentRangeKey = (tpcRange != null && tpcRange.length >= 2) ? rangeToString(tpcRange) : "";
        return pidResult.strategy;
    }

    public void refreshRange() {
        if (!isDynamicEnabled()) return;
        RemoteConfig globalConfig = getCurrentConfig();
        List<AnrRangeConfig> tpcStrategies = (globalConfig != null)
                ? globalConfig.getDynaStConfigs() : null;
        if (tpcStrategies == null || tpcStrategies.isEmpty()) return;
        // Clearing lastRange makes applyStrategy reconfigure ThreadManager even when the selected
        // range has not changed.
        clearLastRange();
        SelectionResult tpcResult = selectStrategy(tpcStrategies);
        applyStrategy(tpcResult.strategy);
        int[] tpcRange = (tpcResult.strategy != null) ? tpcResult.strategy.getRange() : null;
        currentRangeKey = (tpcRange != null && tpcRange.length >= 2) ? rangeToString(tpcRange) : "";
    }

    // ================= Adapter Management =================

    public void registerAdapter(MCMediationAdapter adapter) {
        if (adapter == null) return;
        String name = adapter.getMediationName();
        // The first adapter for a name wins; a later adapter with the same name is ignored and
        // receives no device data.
        if (mediationAdapters.get(name) == null) {
            mediationAdapters.put(name, adapter);
            adapter.setDeviceInformationData(buildDeviceInfo());
        }
    }

    public void notifyAdapters() {
        if (mediationAdapters.isEmpty()) return;
        // Each adapter gets its own newly built map, and a failure in one adapter is swallowed so
        // the others are still updated.
        for (MCMediationAdapter adapter : mediationAdapters.values()) {
            if (adapter == null) continue;
            try {
                adapter.setDeviceInformationData(buildDeviceInfo());
            } catch (Throwable ignored) {
            }
        }
    }

}
