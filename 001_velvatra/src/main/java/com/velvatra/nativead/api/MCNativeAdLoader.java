/*
 * Native-ad loader that owns one AdWrapper built for the native format and forwards each call to
 * it. After listeners and extras are set and loadAd runs, an ad is attached to views in one of two
 * ways, each keyed by MCAdInfo: render takes an MCNativeAdView, and registerClickableViews takes a
 * container and click targets that the caller builds. Placement and custom data are stored on the
 * wrapper. The no-argument destroy passes no ad to the wrapper, while the overload passes a single
 * MCNativeAd.
 */
package com.velvatra.nativead.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.defaults.AdWrapper;

import java.util.List;
import java.util.Map;

public class MCNativeAdLoader {

    public AdWrapper coreAd;
    // region: init
    public MCNativeAdLoader(Context any, String adUnitId) {
        coreAd = new AdWrapper(any, adUnitId, MCAdFormat.NATIVE, null);
    }
    // endregion

    /****************************** Set Listener/Extra ******************************/
    public void setNativeAdListener(MCNativeAdListener listener) {
        // The native loader keeps its own listener field; the wrapper passes it there.
        coreAd.setNativeAdListener(listener);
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

    public void setLoadExtraParameter(Map<String, Object> loadExtraParameter) {
        coreAd.setExtras(loadExtraParameter);
    }

    public void setExtraParameter(Map<String, String> extraParameter) {
        coreAd.setStringExtras(extraParameter);
    }

    public void loadAd() {
        coreAd.load();
    }

    /**
     * render uses a prebuilt MCNativeAdView, whereas registerClickableViews lets the caller supply
     * its own container and the list of views that should react to clicks.
     */
    public void render(MCNativeAdView mcNativeAdView, MCAdInfo adInfo) {
        coreAd.registerNativeView(mcNativeAdView, adInfo);
    }

    public void registerClickableViews(List<View> clickViews, ViewGroup container, MCAdInfo adInfo) {
        coreAd.registerNativeViews(clickViews, container, adInfo);
    }

    public void destroy() {
        coreAd.destroy();
    }

    /**
     * The overload passes one specific MCNativeAd to the wrapper, unlike the no-argument form,
     * which names no particular ad.
     */
    public void destroy(MCNativeAd nativeAd) {
        coreAd.destroy(nativeAd);
    }

    public void setPlacement(String placement) {
        coreAd.setPlacement(placement);
    }

    public void setCustomData(String customData) {
        coreAd.setCustomData(customData);
    }

    public MCLoadConfig getLoadConfig() {
        return coreAd.getLoadConfig();
    }


}
