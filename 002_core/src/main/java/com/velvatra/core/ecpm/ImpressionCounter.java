/*
 * Reads and records per-placement and per-ad-unit request counts by delegating to
 * FrequencyControl. Placement records are keyed by placement id and the strategy item's format.
 * Rule counts are keyed by mediation id, unit id as a string and a format code string, with the
 * unit's cap number and interval passed along. Each count or record method first checks its inputs
 * and returns noFilterCode, or does nothing, when the context, config or id is missing. A rule
 * read and its matching record must build the same key parts to see each other's counts.
 */
package com.velvatra.core.ecpm;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.core.defaults.DefaultConfig.FormatKeys;

import com.velvatra.core.tracking.TrackingRecord;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide counter facade. The counts live in FrequencyControl, which is looked up from the
 * given Context on every call.
 */
public class ImpressionCounter {

    /**
     * volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * instance to other threads.
     */
    public static volatile ImpressionCounter instance;
    public final String TAG = ImpressionCounter.class.getSimpleName();

    public ConcurrentHashMap<String, TrackingRecord> adCache = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, TrackingRecord> placementCache = new ConcurrentHashMap<>();

    public static ImpressionCounter getInstance() {
        // The lock is taken only while the instance is still null. The second check stops two
        // threads that both passed the first from creating two instances.
        if (instance == null) {
            synchronized (ImpressionCounter.class) {
                if (instance == null) {
                    instance = new ImpressionCounter();
                }
            }
        }
        return instance;
    }

    public int getPlacementCount(Context context, String placementId) {
        // A null context or empty placement id gives FrequencyControl.noFilterCode, the same
        // value an unknown placement returns.
        if (context == null || TextUtils.isEmpty(placementId)) {
            return FrequencyControl.noFilterCode;
        }
        int count = FrequencyControl.getInstance(context).filterReqByFormat(placementId);
        return count != FrequencyControl.noFilterCode ? count : FrequencyControl.noFilterCode;
    }

    public int checkPlacementLimit(Context context, String placementId, StrategyConfig abItem) {
        if (context == null || abItem == null || TextUtils.isEmpty(placementId)) {
            return FrequencyControl.noFilterCode;
        }
        return FrequencyControl.noFilterCode;
    }

    public void recordPlacementShow(Context context, String placementId, StrategyConfig abItem) {
        if (context == null || abItem == null || TextUtils.isEmpty(placementId)) {
            return;
        }
        // The record is keyed by placementId and the format from abItem; the two zero arguments
        // are passed through unchanged.
        FrequencyControl.getInstance(context).recordReq(0, 0, placementId, abItem.getFormat());
    }

    public int getRuleCount(Context context, AdUnitConfig config, String placementId, int formatValue) {
        if (context == null || config == null || TextUtils.isEmpty(placementId)) {
            return FrequencyControl.noFilterCode;
        }
        // The unit's cap number and interval travel with every read and record, so
        // FrequencyControl receives that unit's own limit each time.
        int reqCapNum = config.getReqCapNum();
        long reqCapIntvl = config.getReqCapIntvl();
        // Concatenation turns the unit id into the string key FrequencyControl takes.
        String unitId = config.getUnitId() + "";
        int mediationId = config.getMediationId();
        // placementId is only checked for emptiness; the count key is mediation id, unit id and
        // format, so two placements on the same unit and format get the same count.
        int count = FrequencyControl.getInstance(context).filterAdSourceReq(reqCapNum, reqCapIntvl, mediationId, unitId, String.valueOf(formatValue));
        return count != FrequencyControl.noFilterCode ? count : FrequencyControl.noFilterCode;
    }

    public void recordRuleShow(Context context, AdUnitConfig config, String placementId, MCAdFormat adFormat) {
        if (context == null || config == null || TextUtils.isEmpty(placementId)) {
            return;
        }
        int reqCapNum = config.getReqCapNum();
        long reqCapIntvl = config.getReqCapIntvl();
        String unitId = config.getUnitId() + "";
        int mediationId = config.getMediationId();
        // The MCAdFormat is mapped to its integer code and then to a string. This matches the
        // String.valueOf(formatValue) key that getRuleCount reads, as long as the caller passes
        // the same code.
        int formatValue = FormatKeys.AdFormatMapper.getFormatCode(adFormat);
        FrequencyControl.getInstance(context).recordAdSourceReq(reqCapNum, reqCapIntvl, mediationId, unitId, String.valueOf(formatValue));
    }
}
