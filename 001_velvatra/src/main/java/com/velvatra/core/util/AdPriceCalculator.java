package com.velvatra.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.api.IAdInfo;

import java.util.UUID;

/**
 * Prices and ids for filled ads. A price is the ad's revenue per impression as the ad info reports
 * it, so multiplying by 1000 gives the CPM. Ids are lower-case MD5 hashes of their parts; ids that
 * must be new on every call also hash a random UUID.
 */
public class AdPriceCalculator {

    /**
     * A null ad info is priced 0, so it sorts after every filled ad.
     */
    public static double getPrice(IAdInfo adInfo) {
        if (adInfo == null) {
            return 0;
        }
        return adInfo.getRevenue();
    }

    /**
     * One-line description for logs: mediation, placements, network and price.
     */
    public static String describe(IAdInfo adInfo) {
        if (adInfo == null) {
            return "null";
        }
        return "{mediationPlacementId=" + adInfo.getMediationPlacementId()
                + ", networkPlacementId=" + adInfo.getNetworkPlacementId()
                + ", networkFirmId=" + adInfo.getNetworkFirmId()
                + ", networkFirmName=" + adInfo.getNetworkFirmName()
                + ", mediationName=" + adInfo.getMediationName()
                + ", format=" + adInfo.getFormat()
                + ", price=" + getPrice(adInfo)
                + ", currency=" + adInfo.getCurrency() + "}";
    }

    /**
     * A new id for one load of the app, tying together the tracking records of that load. A null
     * context still gives an id.
     */
    public static String describe(Context context) {
        String packageName = context != null ? context.getPackageName() : "";
        return newId(packageName + "_" + System.currentTimeMillis());
    }

    /**
     * A new id for one smart cache load cycle, seeded by the SDK's request id seed.
     */
    public static String generateSmartRequestId(String seed) {
        return newId((seed == null ? "" : seed) + "_" + System.currentTimeMillis());
    }

    /**
     * Shared by all candidate events of one show, so the same inputs give the same id.
     */
    public static String buildReportId(String smartRequestId, String winnerTag, long timeMillis) {
        return Md5Util.md5HexLower(smartRequestId + "_" + winnerTag + "_" + timeMillis);
    }

    /**
     * Key sent with a fill to the price plugin; the plugin's reply carries it back.
     */
    public static String buildTrackingKey(String requestId, String adSourceId, long timeMillis) {
        return Md5Util.md5HexLower(requestId + "_" + adSourceId + "_" + timeMillis);
    }

    public static String createShowId(String session, String requestId, long timeMillis) {
        return Md5Util.md5HexLower(session + "_" + requestId + "_" + timeMillis);
    }

    /**
     * A new id for one price comparison of a show.
     */
    public static String createPriceCpId(String session) {
        return newId(session == null ? "" : session);
    }

    /**
     * True when the device routes HTTP through a proxy.
     */
    public static boolean isSupported(Context context) {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            host = System.getProperty("https.proxyHost");
        }
        return !TextUtils.isEmpty(host);
    }

    private static String newId(String base) {
        return Md5Util.md5HexLower(base + "_" + UUID.randomUUID());
    }
}
