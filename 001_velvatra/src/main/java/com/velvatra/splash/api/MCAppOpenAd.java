/*
 * Wraps one app-open placement in an AdWrapper for the APP_OPEN format and forwards each call to
 * it, so listeners, extras, load, show and teardown share that one delegate. Unlike MCRewardedAd,
 * it can set a load timeout at construction and show the ad inside a caller-given ViewGroup.
 */
package com.velvatra.splash.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.defaults.AdWrapper;

import java.util.Map;

public class MCAppOpenAd {
    public AdWrapper delegate;

    public MCAppOpenAd(Context context, String placementId) {
        delegate = new AdWrapper(context, placementId, MCAdFormat.APP_OPEN, null);
    }

    /**
     * Chains to the two-argument constructor first so that delegate exists before setLoadTimeout
     * is called on it; fetchTimeout is passed on unchanged.
     */
    public MCAppOpenAd(Context context, String placementId, int fetchTimeout) {
        this(context, placementId);
        delegate.setLoadTimeout(fetchTimeout);
    }



    public void setListener(MCAppOpenAdListener listener) {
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
     * Delegates to the three-argument overload with a null parentContainer.
     */
    public void showAd(Activity activity, Map<String, Object> params) {
        showAd(activity, null, params);
    }

    /**
     * parentContainer and params are handed to showInContainer unchanged, so a null container here
     * means the same as calling the two-argument showAd.
     */
    public void showAd(Activity activity, ViewGroup parentContainer, Map<String, Object> params) {
        delegate.showInContainer(activity, parentContainer, params);
    }

    public void destroy() {
        delegate.destroy();
    }
    
    public MCLoadConfig getLoadConfig() {
        return delegate.getLoadConfig();
    }
}
