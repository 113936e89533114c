package com.velvatra.core.frequency;

import android.content.Context;

import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.strategy.StrategyConfig;

/**
 * Impression caps over FrequencyControl: the daily and hourly caps of a placement and of an ad
 * source (its unit), and the recording of each show they count. Every check returns
 * FrequencyControl.noFilterCode (-1) when the load or show is allowed, otherwise the code of the
 * cap that was reached. Ad sources are keyed by unit id and their network by mediation id, as
 * recordShow stores them; formats by their decimal format code.
 */
public class LoadRateLimiter {

    public static volatile LoadRateLimiter instance;

    public final Context context;

    public static LoadRateLimiter getInstance(Context context) {
        if (instance == null) {
            synchronized (LoadRateLimiter.class) {
                if (instance == null) {
                    instance = new LoadRateLimiter(context);
                }
            }
        }
        return instance;
    }

    public LoadRateLimiter(Context context) {
        this.context = context;
    }

    /**
     * Placement caps: 5 to 10 as FrequencyControl.filterPlacementImp gives them. Without a place
     * setting only the global caps apply.
     */
    public int checkCapping(StrategyConfig config, String placementId) {
        if (config == null) {
            return FrequencyControl.getInstance(context).filterPlacementImp(placementId, "", 0, 0);
        }
        return FrequencyControl.getInstance(context).filterPlacementImp(placementId,
                String.valueOf(config.getFormat()), config.getCapsD(), config.getCapsH());
    }

    public int checkPlacementRate(StrategyConfig config, String placementId) {
        return checkCapping(config, placementId);
    }

    /**
     * Ad source caps: 4 to 9 as FrequencyControl.filterAdSourceImp gives them. The placement id is
     * not part of these caps.
     */
    public int checkUnitRate(String placementId, AdUnitConfig unitInfo, int format) {
        if (unitInfo == null) {
            return FrequencyControl.noFilterCode;
        }
        return FrequencyControl.getInstance(context).filterAdSourceImp(String.valueOf(unitInfo.getMediationId()),
                String.valueOf(unitInfo.getUnitId()), String.valueOf(format),
                unitInfo.getCapsDay(), unitInfo.getCapsHour(), unitInfo.getPacing());
    }

    public int check(String placementId, AdUnitConfig unitInfo, int format) {
        return checkUnitRate(placementId, unitInfo, format);
    }

    /**
     * Counts one impression for the app, the format, the placement, the network and the ad source.
     */
    public void recordShow(AdUnitConfig unitInfo, int format, String placementId) {
        if (unitInfo == null) {
            return;
        }
        FrequencyControl.getInstance(context).recordImp(unitInfo.getMediationId(), String.valueOf(format),
                placementId, String.valueOf(unitInfo.getUnitId()));
    }
}
