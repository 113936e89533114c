/*
 * Wraps one rewarded placement by building an AdWrapper for the REWARDED format and forwarding
 * every call to it, so listeners, extras, load, show, status and teardown all act on that single
 * delegate. Each method is a direct pass-through with no checks of its own.
 */
package com.velvatra.reward.api;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.defaults.AdWrapper;

import java.util.Map;

public class MCRewardedAd {
    public AdWrapper delegate;

    public MCRewardedAd(Context context, String placementId) {
        delegate = new AdWrapper(context, placementId, MCAdFormat.REWARDED, null);
    }



    public void setListener(MCRewardedAdListener listener) {
        delegate.setAdListener(listener);
    }

    public void setAdExListener(MCAdExListener adExListener) {
        delegate.setAdExListener(adExListener);
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        delegate.setAdRevenueListener(listener);
    }
    
    public void setNetworkAdSourceEventListener(NetworkAdSourceEventListener networkAdSourceEventListener) {
        delegate.setNetworkAdSourceEventListener(networkAdSourceEventListener);
    }

    public boolean isReady() {
        return delegate.isReady();
    }

    public MCAdStatusInfo checkStatusInfo() {
        return delegate.getStatusInfo();
    }

    /**
     * Object-valued load extras go to setExtras, while String-valued extras in setExtraParameter
     * go to setStringExtras, so the two maps are set separately.
     */
    public void setLoadExtraParameter(Map<String, Object> loadExtraParameter) {
        delegate.setExtras(loadExtraParameter);
    }

    public void setExtraParameter(Map<String, String> extraParameter) {
        delegate.setStringExtras(extraParameter);
    }

    public void loadAd() {
        delegate.load();
    }

    /**
     * The container argument is always null here, so unlike MCAppOpenAd no parent ViewGroup can be
     * supplied; params is passed on as given, null included.
     */
    public void showAd(Activity activity, Map<String, Object> params) {
        delegate.showInContainer(activity, null, params);
    }

    /**
     * After destroy the same delegate is still held, so later calls go to the destroyed AdWrapper.
     */
    public void destroy() {
        delegate.destroy();
    }
    
    public MCLoadConfig getLoadConfig() {
        return delegate.getLoadConfig();
    }
}
