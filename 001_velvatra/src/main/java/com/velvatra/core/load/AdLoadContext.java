/*
 * Carries the state of one ad load as public fields with no methods and no checks, so load steps
 * read and write them directly: cache and tracking objects, listener, Android context, placement
 * and unit identifiers, load state, format, banner size and mediation and load results.
 */
package com.velvatra.core.load;

import android.content.Context;

import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.listener.MediationListener;
import com.velvatra.core.tracking.AdCache;
import com.velvatra.core.tracking.AdTrackingInfo;

/**
 * All the info needed are stuffed in here
 */
public class AdLoadContext {
    public AdCache adSession;
    public AdTrackingInfo adSourceInfo;
    public MediationListener adConfig;
    public Context context;
    public String placementId;
    public String adUnitId;
    public int loadState;
    public String adId;
    public MCAdFormat adFormat;
    public MCBannerSize bannerSize;
    /**
     * Boxed Boolean, so it can be null when no one has set it.
     */
    public Boolean isAutoRefresh;
    public NetworkAdSourceEventListener networkListener;
    public MCMediationInfo mediationInfo;
    public MCLoadInfo loadInfo;
}
