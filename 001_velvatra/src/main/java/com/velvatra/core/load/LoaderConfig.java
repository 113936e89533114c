/*
 * Holds the per-placement inputs an AdLoader reads: mediation and load configuration, placement
 * id, tracking info and the ad cache. Its fields are public and the caller sets them with no
 * checks.
 */
package com.velvatra.core.load;

import android.content.Context;

import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.tracking.AdTrackingInfo;

/**
 * AdLoader和AdLoadTask公用的数据结构。
 */
public class LoaderConfig {
    public Context context;
    public MCMediationConfig mediationConfig;
    public MCLoadConfig loadConfig;
    public String mediationName;
    public String placementIdValue;
    public String adSourceName;
    public AdTrackingInfo eventReporter;
    public MCBannerSize bannerSize;
    public Boolean cacheEnabled;
    public MCAdFormat adFormat;
    public AdCache trackingManager;
    public NetworkAdSourceEventListener sourceEventListener;

    /**
     * AdLoader reads this as a mode selector, not a duration: 2 selects mode 2 and any other value
     * selects mode 1.
     */
    public int loadTimeout;
    public int retryCount;
}
