package com.velvatra.core.ecpm;

import com.velvatra.core.abtest.AbItem;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.format.FormatKeys;
import com.velvatra.core.util.SdkCore;

public class MediationFilter {

    public final String prefix = "pacing_";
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
    public int checkPlacementCap(String placementId, AbItem abItem) {
        // Returns 13 without consulting LoadCounter when no A/B item is given.
        if (abItem == null) {
            return 13;
        }
        // Uses the SDK-wide context from SdkCore rather than one supplied by the caller.
        int result = LoadCounter.get(SdkCore.getInstance().getContext()).checkPlacement(placementId, String.valueOf(abItem.getCode()), abItem.getName());
        return result != LoadCounter.NOT_FOUND ? result : LoadCounter.NOT_FOUND;
    }

    public void resetPlacement(String placementId) {
    }

    public int checkFormatCap(MCAdFormat adFormat, AdUnitConfig config) {
        if (config == null) {
            // Returns 12 without consulting LoadCounter when config is null.
            return 12;
        }
        // The format is mapped with getFormatKey, and the pacing value from config is passed
        // through unchanged.
        int formatCode = FormatKeys.AdFormatMapper.getFormatKey(adFormat);
        String unitId = config.getUnitId() + "";
        int mediationId = config.getMediationId();
        int result = LoadCounter.get(SdkCore.getInstance().getContext()).checkFormat(
                String.valueOf(mediationId), unitId, formatCode, config.getPacing()
        );
        return result != LoadCounter.NOT_FOUND ? result : LoadCounter.NOT_FOUND;
    }

    public void resetPlacementFormat(String placementId, String key) {
    }
}
