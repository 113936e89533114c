package com.velvatra.core.anr;

import android.content.Context;

import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.config.AnrCircuitBreaker;
import com.velvatra.core.config.AnrRangeConfig;
import com.velvatra.core.config.AnrStrategyConfig;
import com.velvatra.core.config.ThreadPoolStrategyConfig;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.metrics.EventManager;
import com.varbto.utils.api.MediationUtilsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Dynamic ANR engine: selects per-mediation range rules from the delivered
 * {@link RemoteConfig}, caches the selection state, status value and range key per
 * mediation, applies the root rule's topic config and pushes device
 * information to registered mediation adapters.
 */
public class AnrDynamicManager {

    public static final String TAG = "AnrDynamicManager";
    public static volatile AnrDynamicManager instance;
    public static final int MODE_LOW_RANGE = 1;
    public static final int MODE_ZERO_RANGE = 2;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final String KEY_ANR_COUNT = "anr_count";
    public static final String KEY_DYNAMIC_SCORE = "dynamic_score";
    public static final String KEY_TOTAL_SCORE = "total_score";
    public static final String KEY_HIGH_CONSUMPTION = "is_high_consumption";
    public static final String KEY_ANR_TIMESTAMPS = "anr_timestamps";
    public static final String KEY_MEDIATION_CONFIG = "mmed_m_a_c";

    // ===================== Monitor configuration =====================

    public static final int DEFAULT_LEVEL_V = 2;
    public static final int DEFAULT_LEVEL_W = 2;
    public static final int DEFAULT_LEVEL_X = 7;
    public static final int DEFAULT_LEVEL_Y = 2;
    /** Fallback monitor config when none is delivered. */
    public static final AnrCircuitBreaker DEFAULT_CONFIG = new AnrCircuitBreaker();

    // Selection state per mediation key.
    public ConcurrentHashMap<String, Integer> anrCounts = new ConcurrentHashMap<>();

    // Status value of the selected rule per mediation key.
    public ConcurrentHashMap<String, String> mediationNames = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, String> rangeKeys = new ConcurrentHashMap<>();// value: "min-max"

    // ===================== Result code constants =====================
    /** 无结果。 */
    public static final int RESULT_NONE = 0;
    /** 结果 1。 */
    public static final int RESULT_ONE = 1;
    /** 结果 2。 */
    public static final int RESULT_TWO = 2;
    /** 结果 3。 */
    public static final int RESULT_THREE = 3;
    /** 结果 4。 */
    public static final int RESULT_FOUR = 4;
    /** 结果 5。 */
    public static final int RESULT_FIVE = 5;

    // ===================== 结果封装 =====================
    /** Selection result (hit rule + state). */
    public static class SelectionResult {
        /** Matched rule (may be null). */
        public final AnrRangeConfig rule; // 命中的规则（可能为 null）
        /**
         * One of the RESULT_* codes.
         */
        public final int state; // 返回结果码

        public SelectionResult(AnrRangeConfig rule, int state) {
            this.rule = rule;
            this.state = state;
        }
    }

    /**
     * Volatile so that writes from updateHighConsumption are seen by callers of isHighConsumption
     * on other threads.
     */
    public volatile boolean highConsumptionMode = false;
    public ConcurrentHashMap<String, MCMediationAdapter> adapters = new ConcurrentHashMap<>();

    // 单例
    public static AnrDynamicManager getInstance() {
        // Double-checked locking. The volatile instance field makes the second check see a fully
        // built object.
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
        // 默认关闭高消耗模式，待首次采样阈值判定后再决定开关。
        this.highConsumptionMode = false;
    }

    // highConsumptionMode is populated by {@link #updateHighConsumption()} according to sampling thresholds; cleared by {@link #clearHighConsumptionFlag()} / {@link #resetHighConsumptionFlag()}.
    /**
     * Clear the high-consumption flag.
     */
    public final void clearHighConsumptionFlag() {
        this.highConsumptionMode = false;
    }

    /**
     * Clear the high-consumption flag.
     */
    public final void resetHighConsumptionFlag() {
        this.highConsumptionMode = false;
    }

    // ===================== 范围键格式化 =====================

    /** Range key string "min-max". */
    public static String formatRange(int[] range) {
        if (range == null || range.length < 2) {
            return "";
        }
        // Example: {10, 50} gives "10-50".
        return range[0] + "-" + range[1];
    }

    /** Report current stats for a mediation. */
    public final void reportStats(String mediationKey) {
        EventManager eventManager = EventManager.getInstance();
        int score = getDynamicScore();
        int total = getTotalScore();
        String range = getRangeKey(mediationKey);
        String mediationName = getMediationNameFor(mediationKey);
        eventManager.recordCount(mediationKey, score, total, range, mediationName);
    }

    /**
     * Select a rule from the list:
     * <ul>
     * <li>ANR count above the sampling threshold and mode 3: the zero-range rule, state 2.</li>
     * <li>ANR count above the sampling threshold and mode 2: the rule with the lowest start, state 1.</li>
     * <li>High consumption: the rule with the lowest start, state 4.</li>
     * <li>Otherwise the rule containing the total score, state 5, or none, state 0.</li>
     * </ul>
     */
     public final SelectionResult selectRule(List<AnrRangeConfig> wap) {
    if (wap == null || wap.isEmpty()) {
        return new SelectionResult(null, RESULT_NONE);
    }

    SdkManager core = SdkManager.getInstance();
    int iAnrCount = core.getAnrCount();
    int sampleLimit = getMonitorConfig().getMaxCount();

    // The check is strict: an ANR count equal to the threshold does not count as hitting sampling.
    boolean hitSampling = iAnrCount > sampleLimit;
    boolean idNeedFullSample = core.isHighConsumption();

    int level = getMode();
    int dataVolume = core.getTotalScore();

    // The sampling checks run before the high-consumption check. So when the ANR count exceeds the
    // threshold in mode 3 or 2, state 2 or 1 wins even if high consumption is set.
    if (hitSampling && level == STATE_THREE) {
        AnrRangeConfig rule = findZeroRule(wap);
        return new SelectionResult(rule, RESULT_TWO);
    }

    if (hitSampling && level == STATE_TWO) {
        AnrRangeConfig rule = findRuleLowestStart(wap);
        return new SelectionResult(rule, RESULT_ONE);
    }

    if (idNeedFullSample) {
        AnrRangeConfig rule = findRuleLowestStart(wap);
        return new SelectionResult(rule, RESULT_FOUR);
    }

    // Bounds are inclusive and the zero bucket is skipped. With rules [0,0], [1,10] and [11,50], a
    // total of 10 picks [1,10] with state 5, while a total of 0 matches nothing and gives state 0.
    AnrRangeConfig matched = findRuleContaining(wap, dataVolume);
    if (matched != null) {
        return new SelectionResult(matched, RESULT_FIVE);
    }

    return new SelectionResult(null, RESULT_NONE);
}

    /**
     * Apply the selected rule's topic config (only when the range changes and
     * the topic config has any part set).
     */
    public final void applyRule(AnrRangeConfig chosen) {
        if (chosen == null) {
            return;
        }
        ThreadPoolStrategyConfig topic = chosen.getTpcConfig();
        if (topic == null) {
            return;
        }
        int[] range = chosen.getRange();
        // sameRange is false when either side is null. So a rule without a range re-applies on
        // every call, and the first apply after resetRange always goes through.
        if (sameRange(lastRange, range)) {
            return;
        }
        if (topic.getCoreConfig() != null || topic.getMediationConfig() != null
                || topic.getNetworkConfig() != null || topic.getIoConfig() != null
                || topic.getTrackingConfig() != null || topic.getSchedulerConfig() != null) {
            // lastRange moves only when the topic config has a part to apply. A rule whose topic
            // config is empty therefore never blocks a later apply of the same range.
            lastRange = range;
            ServiceHub.getInstance().applyConfigs(ThreadPoolConfig.fromJson(topic.toJson()));
        }
    }

    /** range 最近一次生效下发的 range，避免重复触发。 */
    public volatile int[] lastRange;

    /** Returns true when both ranges are present and identical. */
    public final boolean sameRange(int[] a, int[] b) {
        // Null or short arrays never compare equal, so they can never suppress an apply.
        if (a == null || b == null) {
            return false;
        }
        if (a.length < 2 || b.length < 2) {
            return false;
        }
        return a[0] == b[0] && a[1] == b[1];
    }

    /**
     * Returns the first non-zero rule whose range contains the given value.
     */
    public final AnrRangeConfig findRuleContaining(List<AnrRangeConfig> wap, int total) {
        for (AnrRangeConfig rule : wap) {
            AnrRangeConfig item = rule;
            int[] range = item.getRange();
            if (range == null || range.length < 2) {
                continue;
            }
            int min = range[0];
            int max = range[1];
            // Both bounds at zero mark the zero bucket. Only findZeroRule ever returns it.
            if (min == 0 && max == 0) {
                continue; // skip the zero bucket
            }
            if (total >= min && total <= max) {
                return item;
            }
        }
        return null;
    }

    /** Select the rule with the smallest start among ranges where min > 0 or max > 0. */
    public final AnrRangeConfig findRuleLowestStart(List<AnrRangeConfig> wap) {
        AnrRangeConfig lowest = null;
        int minStart = Integer.MAX_VALUE;
        for (AnrRangeConfig rule : wap) {
            AnrRangeConfig item = rule;
            int[] range = item.getRange();
            if (range == null || range.length < 2) {
                continue;
            }
            int min = range[0];
            int max = range[1];
            // This skips every range with both bounds at or below zero, not only [0,0].
            if (min <= 0 && max <= 0) {
                continue;
            }
            // The comparison is strict, so on equal starts the earlier rule wins. For example
            // [5,9], [1,4], [1,8] gives [1,4].
            if (min < minStart) {
                minStart = min;
                lowest = item;
            }
        }
        return lowest;
    }

    /**
     * Select the non-zero rule with the largest max below the current rule's
     * min; falls back to the zero bucket when none exists. Returns null when the
     * current rule has no range or a zero range.
     */
    public final AnrRangeConfig findRuleBeforeCurrent(List<AnrRangeConfig> wap, AnrRangeConfig currentRule) {
        // currentRule must be non-null. With current [11,50], candidates [1,10] and [3,5] give
        // [1,10], the largest max below 11. A range whose max reaches 11 or more is ignored.
        int[] currRange = currentRule.getRange();
        if (currRange == null || currRange.length < 2) {
            return null;
        }
        int currMin = currRange[0];
        int currMax = currRange[1];
        if (currMin == 0 && currMax == 0) {
            return null;
        }
        AnrRangeConfig best = null;
        int bestMax = Integer.MIN_VALUE;
        for (AnrRangeConfig rule : wap) {
            AnrRangeConfig item = rule;
            int[] range = item.getRange();
            if (range == null || range.length < 2) {
                continue;
            }
            int min = range[0];
            int max = range[1];
            if (min == 0 && max == 0) {
                continue;
            }
            if (max < currMin) {
                if (max > bestMax) {
                    bestMax = max;
                    best = item;
                }
            }
        }
        if (best == null) {
            // Fall back to the zero bucket
            best = findZeroRule(wap);
        }
        return best;
    }

    /** Returns the first zero segment from wap (min=0, max=0). */
    public final AnrRangeConfig findZeroRule(List<AnrRangeConfig> wap) {
        for (AnrRangeConfig rule : wap) {
            AnrRangeConfig item = rule;
            int[] range = item.getRange();
            if (range == null || range.length < 2) {
                continue;
            }
            int min = range[0];
            int max = range[1];
            if (min == 0 && max == 0) {
                return item;
            }
        }
        return null;
    }

    /**
     * Get the rule set for the specified mediation from the current RemoteConfig.
     */
    public final StrategyConfig getRuleSet(String mediationKey) {
        RemoteConfig root = getCurrentConfig();
        if (root == null) {
            return null;
        }
        return root.getSlotRuleByKey(mediationKey);
    }

    public final RemoteConfig getCurrentConfig() {
        SdkManager core = SdkManager.getInstance();
        Context ctx = core.getContext();
        if (ctx == null) {
            return null;
        }
        return AppStrategyManager.getInstance(core.getContext()).getAppStrategyByAppId(core.getAppKey());
    }

    public final Map<String, Object> buildDeviceInformation() {
        Map<String, Object> fb = new HashMap<>();
        fb.put(KEY_ANR_COUNT, this.getAnrCount());
        fb.put(KEY_TOTAL_SCORE, this.getTotalScore());
        fb.put(KEY_DYNAMIC_SCORE, this.getDynamicScore());
        fb.put(KEY_ANR_TIMESTAMPS, SdkManager.getInstance().getAnrTimestamps());
        fb.put(KEY_HIGH_CONSUMPTION, SdkManager.getInstance().isHighConsumption());
        RemoteConfig root = getCurrentConfig();
        if (root != null) {
            JSONObject mmedMap = root.getAdvancedConfig();
            if (mmedMap != null) {
                fb.put(KEY_MEDIATION_CONFIG, mmedMap);
            }
        }
        return fb;
    }

    /** Stop the utils monitoring, ignoring any failure. */
    public final void stopMonitoring() {
        // Any failure, including a missing context, is ignored.
        try {
            SdkManager core = SdkManager.getInstance();
            Context ctx = core != null ? core.getContext() : null;
            if (ctx != null) {
                MediationUtilsManager.getInstance(ctx).stopMonitoring();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reset the last applied range so that the same range can be applied again.
     */
    public void resetRange() {
        this.lastRange = null;
    }

    /**
     * Whether to enable optimization
     */
    public boolean isEnabled() {
        RemoteConfig root = getCurrentConfig();
        if (root == null) {
            return false;
        }
        // Only a switch value of exactly 1 enables. Any other value disables, while getStatusCode
        // still reports it.
        return root.getAnrDynaSw() == 1;
    }

    /**
     * Get the switch value (2 when no config)
     */
    public int getStatusCode() {
        RemoteConfig root = getCurrentConfig();
        if (root == null) {
            return 2;
        }
        return root.getAnrDynaSw();
    }

    /**
     * Optimization mode 1-4
     */
    public int getMode() {
        RemoteConfig root = getCurrentConfig();
        if (root == null) {
            return MODE_ZERO_RANGE;
        }
        int lvl = root.getAnrDynaCb();
        // Modes outside 1..4 fall back to 2. For example a delivered 0 or 5 reads as 2, as does a
        // missing config.
        if (lvl < MODE_LOW_RANGE || lvl > STATE_FOUR) {
            return MODE_ZERO_RANGE;
        }
        return lvl;
    }

    /** Get monitoring configuration */
    public AnrCircuitBreaker getMonitorConfig() {
        RemoteConfig root = getCurrentConfig();
        if (root == null) {
            return DEFAULT_CONFIG;
        }
        AnrCircuitBreaker monitorConfig = root.getDynaCbtConfig();
        return monitorConfig == null ? DEFAULT_CONFIG : monitorConfig;
    }

    /** Get sampling limit */
    public int getSampleLimit() {
        return getMonitorConfig().getMaxCount();
    }

    /** Get the ANR count threshold */
    public int getSampleThreshold() {
        return getMonitorConfig().getMaxCount();
    }

    /** Get (reported) total ANR count */
    public int getAnrCount() {
        return SdkManager.getInstance().getAnrCount();
    }

    /**
     * Get dynamic score
     */
    public int getDynamicScore() {
        return SdkManager.getInstance().getDynamicScore();
    }

    /**
     * Get total score
     */
    public int getTotalScore() {
        return SdkManager.getInstance().getTotalScore();
    }

    /**
     * Obtain the mediation's current range key ("min-max"), or "" when none
     */
    public String getRangeKey(String mediationKey) {
        String key = rangeKeys.get(mediationKey);
        return key == null ? "" : key;
    }

    /** Get the current root range key */
    public String getCurrentRangeKey() {
        return currentRangeKey != null ? currentRangeKey : "";
    }

    /** Get the cached selection state for the mediation */
    public int getCountFor(String mediationKey) {
        Integer v = anrCounts.get(mediationKey);
        return v == null ? 0 : v.intValue();
    }

    /** Get the cached mmed value for the specified mediation */
    public String getMediationNameFor(String mediationKey) {
        String name = mediationNames.get(mediationKey);
        return name == null ? "" : name;
    }

    /**
     * Resolve the rule for a mediation, cache its status value and range key,
     * report the stats and return the selection state.
     * <p>
     * mediationKey: mediation identifier.
     * </p>
     */
    public int recordAnr(String mediationKey) {
        // The name is cleared first, so a resolution that finds no rule or no status leaves "".
        mediationNames.put(mediationKey, "");
        // In high consumption, state 3 is stored and returned without resolving rules. rangeKeys
        // keeps its previous value and the root topic config is not applied.
        if (isHighConsumption()) {
            anrCounts.put(mediationKey, 3);
            reportStats(mediationKey);
            return 3;
        }
        AnrRangeConfig resolved = resolveRangeFor(mediationKey);
        if (resolved != null && resolved.getStrategy() != null) {
            mediationNames.put(mediationKey, AnrStrategyConfig.NAME);
            int[] r = resolved.getRange();
            rangeKeys.put(mediationKey, r != null && r.length >= 2 ? formatRange(r) : "");
        } else {
            rangeKeys.put(mediationKey, "");
        }
        // This is the state resolveRangeFor just stored: 0 when disabled or when there are no
        // rules, otherwise a RESULT_* code.
        Integer current = anrCounts.get(mediationKey);
        int base = current != null ? current.intValue() : 0;
        // Stats are reported after the caches are updated, so they carry the new name and range
        // key.
        reportStats(mediationKey);
        return base;
    }

    /**
     * Resolve the rule for the mediation and return its Status
     */
    public AnrStrategyConfig getStatusFor(String mediationKey) {
        AnrRangeConfig rule = resolveRangeFor(mediationKey);
        if (rule != null) {
            return rule.getStrategy();
        }
        return null;
    }

    // current range key
    public volatile String currentRangeKey = "";

    /**
     * Resolve the range rule for the mediation, store its selection state and
     * apply the root rule, updating the current range key.
     */
    public AnrRangeConfig resolveRangeFor(String mediationKey) {
        // The state resets to 0 first, so every early return leaves 0 rather than a stale state.
        anrCounts.put(mediationKey, 0);
        if (!isEnabled()) {
            currentRangeKey = "";
            return null;
        }
        StrategyConfig set = getRuleSet(mediationKey);
        List<AnrRangeConfig> wap = set != null ? set.getDynaStrategies() : null;
        if (wap == null || wap.isEmpty()) {
            currentRangeKey = "";
            return null;
        }

        // The mediation's own list picks the returned rule. The root list is evaluated separately
        // and drives only the topic config and currentRangeKey.
        SelectionResult selection = selectRule(wap);

        anrCounts.put(mediationKey, selection.state);
        // --- Compute rangeKey at the root level ---
        RemoteConfig root = getCurrentConfig();
        List<AnrRangeConfig> rootRute = root != null ? root.getDynaStConfigs() : null;

        if (rootRute != null && !rootRute.isEmpty()) {
            SelectionResult topSelection = selectRule(rootRute);
            // Apply the root rule's topic config
            applyRule(topSelection.rule);
            AnrRangeConfig topRule = topSelection.rule;
            int[] r = topRule != null ? topRule.getRange() : null;
            currentRangeKey = (r != null && r.length >= 2) ? formatRange(r) : "";
        } else {
            currentRangeKey = "";
        }

        return selection.rule;
    }

    /**
     * Register Adapter and push initial deviceInformation
     */
    public void registerAdapter(MCMediationAdapter adapter) {
        if (adapter == null) {
            return;
        }
        String name = adapter.getMediationName();
        // Only the first adapter per mediation name is kept and pushed. A later adapter with the
        // same name gets no data.
        if (adapters.get(name) == null) {
            adapters.put(name, adapter);
            // 首次注册时立即推送 deviceInformation
            adapter.setDeviceInformationData(buildDeviceInformation());
        }
    }

    /**
     * Push the current deviceInformation to all registered mediations.
     */
    public void pushDeviceInformation() {
        if (adapters.isEmpty()) {
            return;
        }
        // Each adapter gets its own freshly built map. A failure in one adapter does not stop the
        // others.
        for (MCMediationAdapter adapter : adapters.values()) {
            if (adapter == null) {
                continue;
            }
            try {
                adapter.setDeviceInformationData(buildDeviceInformation());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Whether to be in high consumption mode
     */
    public boolean isHighConsumption() {
        return highConsumptionMode;
    }

    /**
     * Update the high consumption flag: set only when enabled, the ANR count is
     * above the sampling threshold and the mode is 4.
     */
    public void updateHighConsumption() {
        if (!isEnabled()) {
            highConsumptionMode = false;
            return;
        }
        int total = SdkManager.getInstance().getAnrCount();
        // A count equal to the threshold clears the flag.
        if (total <= getMonitorConfig().getMaxCount()) {
            highConsumptionMode = false;
            return;
        }
        int level = getMode();
        // Only mode 4 sets the flag. The other modes are handled in selectRule through the
        // sampling check.
        switch (level) {
            case MODE_LOW_RANGE:
                highConsumptionMode = false;
                break;
            case MODE_ZERO_RANGE:
                highConsumptionMode = false;
                break;
            case STATE_THREE:
                highConsumptionMode = false;
                break;
            case STATE_FOUR:
                highConsumptionMode = true;
                break;
            default:
                highConsumptionMode = false;
                break;
        }
    }

}
