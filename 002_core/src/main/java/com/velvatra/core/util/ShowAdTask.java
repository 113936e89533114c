package com.velvatra.core.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.autoload.AutoLoadController;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.metrics.EventManager;

import java.util.List;
import java.util.Map;

// Runnable that selects an ad from loader state, assigns an event listener to tracking layer, and loads it via adapter
public class ShowAdTask implements Runnable {
    public final MCAdListener listener;
    public final MCAdFormat format;
    public final MCSmartCacheListener smartCacheListener;
    public final Activity activity;
    public final ViewGroup container;
    public final Map extras;
    public final AdLoader loader;


    public ShowAdTask(AdLoader loader, MCAdListener listener, MCAdFormat format, 
                      MCSmartCacheListener mallListener, Activity activity, ViewGroup container, Map extras) {
        this.loader = loader;
        this.listener = listener;
        this.format = format;
        this.smartCacheListener = mallListener;
        this.activity = activity;
        this.container = container;
        this.extras = extras;
    }

    @Override
    public void run() {
        AdItem selected;
        // Listing, picking and marking the ad share the loader's lock, so another show task can't
        // interleave between pickAd and markSelected.
        synchronized (loader) {
            List ads = loader.adLoader.getAdList();
            loader.trackAds(ads);
            selected = loader.pickAd(ads, true, true);
            if (selected != null) {
                loader.mediationAdapter = selected.getAdapter();
                loader.adLoader.markSelected(selected, true);
            }
        }
        // The handler loading flag mirrors whether an ad was picked.
        loader.setHandlerLoading(selected != null);

        // With nothing to show, the app gets onAdDisplayFailed on the main thread and the loader's
        // show timeout runs. No adapter is loaded.
        if (selected == null) {
            loader.sendDevShowTracking(false);
            SdkCore.getInstance().runOnMain(()->{
                postNoValidAd(listener, format);
            });
            loader.notifyShowTimeout();
            return;
        }

        MCMediationAdapter adapter = selected.getAdapter();
        MCAdInfo adInfo = selected.getAdInfo();
        // The show record and the show_request event are created before the adapter load is
        // posted.
        loader.createShowRecord(adInfo, true);
        loader.reportShowEvent("show_request", adInfo);

        // Route the adapter's show callbacks through an AdEventForwarder
        MCAdapterListener adapterLis = adapter.getAdapterListener();
        // Only router listeners get the forwarder. Without an auto-load controller for the
        // placement, the callback is left unchanged and this task forwards no show events.
        if (adapterLis instanceof MediationRouter.RouterAdapterListener) {
            AdEventForwarder wrapper = new AdEventForwarder(this);
            AutoLoadController handler = AutoLoadManager.getInstance().get(loader.placementId);
            if (handler != null) {
                handler.setShowListener(wrapper);
                ((MediationRouter.RouterAdapterListener) adapterLis).setCallback(handler.getShowCallback());
            }
        }
        SdkCore.getInstance().runOnMain(new AdapterLoadTask(this, adapter));
    }

    public final void postNoValidAd(MCAdListener l, MCAdFormat fmt) {
        if (l != null) {
            EventManager.getInstance().tracker.runWithTracking("show_failed", () -> notifyNoValidAd(l, fmt));
        }
    }

    /**
     * No ad was selected, so the info is a placeholder built from the format and placement id.
     */
    public final void notifyNoValidAd(MCAdListener l, MCAdFormat fmt) {
        l.onAdDisplayFailed(
                new AdInfo(fmt, loader.placementId),
                new AdError(-5205, "Smart cache has no valid ad to show")
        );
    }
}
