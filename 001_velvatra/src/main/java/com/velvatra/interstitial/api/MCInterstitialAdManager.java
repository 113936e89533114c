package com.velvatra.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.Logger;

import java.util.Map;

/**
 * Process-wide entry point that keys every call by the interstitial format in SmartCacheManager,
 * so params and cached ads are shared by all callers rather than held per object.
 */
public class MCInterstitialAdManager {
    public static final String TAG = "MCInterstitialAdManager";
    /**
     * volatile is required for the double-checked locking below, so no thread sees a partly built
     * instance.
     */
    public static volatile MCInterstitialAdManager instance;
    /**
     * A single listener. Setting it replaces the old one, and it stays null until set.
     */
    public MCInterstitialAdManagerListener listener;

    public static MCInterstitialAdManager getInstance() {
        // The outer check skips locking once created. The inner check stops two racing threads
        // from each constructing one.
        if (instance == null) {
            synchronized (MCInterstitialAdManager.class) {
                if (instance == null) {
                    instance = new MCInterstitialAdManager();
                }
            }
        }
        return instance;
    }
    public void setListener(MCInterstitialAdManagerListener listener) {
        this.listener = listener;
    }
    /**
     * Set optional parameters that will be appended to the load request.
     *
     * @param params Map of key-value parameters
     */
    public void setLoadExtraParameter(Map<String, Object> params) {
        SmartCacheManager.getInstance().setFormatParams(MCAdFormat.INTERSTITIAL, params);
    }

    public void setExtraParameter(Map<String, String> params) {
        SmartCacheManager.getInstance().setFormatStringParams(MCAdFormat.INTERSTITIAL, params);
    }
    /**
     * Load an Interstitial ad using the automatic cache manager.
     * Must call {@code VELVATRA.init()} before this.
     */
    public void load() {
        // A null context means VELVATRA.init() has not run. The load is dropped after logging, and
        // the listener is not called.
        Context context = SdkManager.getInstance().getContext();
        if (context == null) {
            Logger.logError(TAG, "load failed: VELVATRA.init() must be called first");
            return;
        }
        SmartCacheManager.getInstance().loadForFormat(context, MCAdFormat.INTERSTITIAL, listener,"3");
    }
    /**
     * Check if a cached Interstitial ad is ready to show.
     *
     * @return true if an ad is loaded and ready, false otherwise
     */
    public boolean isReady() {
        return SmartCacheManager.getInstance().isReadyForFormat(MCAdFormat.INTERSTITIAL);
    }

    /**
     * Show the cached Interstitial ad on the given Activity.
     * Requires that {@link #isReady()} returned true, or {@link #load()} completed.
     *
     * @param activity The Activity to display the fullscreen ad on
     */
    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * Show the cached Interstitial ad on the given Activity with extra parameters.
     *
     * @param activity The Activity to display the fullscreen ad on
     * @param extra    Optional extra parameters
     */
    public void show(Activity activity, Map<String, Object> extra) {
        // The current listener is passed on each show, so it must be set before calling.
        SmartCacheManager.getInstance().showForFormat(MCAdFormat.INTERSTITIAL, listener, activity, null, extra);
    }

    public void destroy() {
        SmartCacheManager.getInstance().destroyForFormat(MCAdFormat.INTERSTITIAL);
    }

}
