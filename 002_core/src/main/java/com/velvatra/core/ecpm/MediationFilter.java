/*
 * Queries pacing limits in FrequencyControl, once per placement and once per ad unit and format,
 * always through the SDK-wide context held by SdkManager. Each check returns FrequencyControl's
 * result unchanged, or a fixed code when its strategy item or config is missing. Nothing here
 * records an impression; the checks only read.
 */
package com.velvatra.core.ecpm;

import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.defaults.DefaultConfig.FormatKeys;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.core.load.SdkManager;

public class MediationFilter {

    public final String prefix = "pacing_";
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    public static MediationFilter instance;

    public static MediationFilter getInstance() {
        if (instance == null) {
            instance = new MediationFilter();
        }
        return instance;
    }

    /**
     * Check placement count limit.
     */
    public int checkPlacementCap(String placementId, StrategyConfig abItem) {
        // Returns 13 without consulting FrequencyControl when no A/B item is given.
        if (abItem == null) {
            return 13;
        }
        // Uses the SDK-wide context from SdkManager rather than one supplied by the caller.
        int result = FrequencyControl.getInstance(SdkManager.getInstance().getContext()).filterPlacementImpSecond(placementId, String.valueOf(abItem.getFormat()), abItem.getPacing());
        return result != FrequencyControl.noFilterCode ? result : FrequencyControl.noFilterCode;
    }

    public void resetPlacement(String placementId) {
    }

    public int checkFormatCap(MCAdFormat adFormat, AdUnitConfig config) {
        if (config == null) {
            // Returns 12 without consulting FrequencyControl when config is null.
            return 12;
        }
        // The format key, unit id and mediation id are all turned into strings for
        // FrequencyControl, and the unit config's own pacing value is passed with them.
        int formatCode = FormatKeys.AdFormatMapper.getFormatKey(adFormat);
        String unitId = config.getUnitId() + "";
        int mediationId = config.getMediationId();
        int result = FrequencyControl.getInstance(SdkManager.getInstance().getContext()).filterAdSourceImpSecond(
                String.valueOf(mediationId), unitId, String.valueOf(formatCode), config.getPacing()
        );
        return result != FrequencyControl.noFilterCode ? result : FrequencyControl.noFilterCode;
    }

    public void resetPlacementFormat(String placementId, String key) {
    }
}
