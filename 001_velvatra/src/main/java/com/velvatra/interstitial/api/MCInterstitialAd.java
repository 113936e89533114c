/*
 * Interstitial entry point that owns one AdWrapper built for the interstitial format and forwards
 * every public call to it. Callers set listeners and extra maps on the wrapper, call loadAd, check
 * isReady or checkStatusInfo, then call showAd and finally destroy. All state, including load
 * configuration and status, lives in the wrapper.
 */
package com.velvatra.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.defaults.AdWrapper;

import java.util.Map;

public class MCInterstitialAd {

    /**
     * This field is public and can be reassigned, so replacing it leaves earlier listeners and
     * extras on the old wrapper.
     */
    public AdWrapper coreAd;

    // region: Init
    public MCInterstitialAd(Context any, String adUnitId) {
        coreAd = new AdWrapper(any, adUnitId, MCAdFormat.INTERSTITIAL, null);
    }
    // endregion

    /****************************** Set Listener/Extra ******************************/
    public void setListener(MCAdListener listener) {
        coreAd.setAdListener(listener);
    }

    public void setAdExListener(MCAdExListener adExListener) {
        coreAd.setAdExListener(adExListener);
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        coreAd.setAdRevenueListener(listener);
    }

    public void setNetworkAdSourceEventListener(NetworkAdSourceEventListener networkAdSourceEventListener) {
        coreAd.setNetworkAdSourceEventListener(networkAdSourceEventListener);
    }

    public boolean isReady() {
        return coreAd.isReady();
    }

    public MCAdStatusInfo checkStatusInfo() {
        return coreAd.getStatusInfo();
    }

    /**
     * Object-valued extras go to setExtras, while setExtraParameter below passes String-valued
     * maps to a separate setStringExtras call.
     */
    public void setLoadExtraParameter(Map<String, Object> loadExtraParameter) {
        coreAd.setExtras(loadExtraParameter);
    }

    public void setExtraParameter(Map<String, String> extraParameter) {
        coreAd.setStringExtras(extraParameter);
    }

    public void loadAd() {
        coreAd.load();
    }

    public void showAd(Activity activity, Map<String, Object> mapExtra) {
        // The container argument is always null here, so the wrapper receives only the Activity
        // and the extra map.
        coreAd.showInContainer(activity, null, mapExtra);
    }

    public void destroy() {
        coreAd.destroy();
    }

    public MCLoadConfig getLoadConfig() {
        return coreAd.getLoadConfig();
    }
}
