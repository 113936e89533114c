/*
 * Background part of showAd. Under the controller's monitor it asks selectAd for the winning
 * cached entry, records its adapter as showingAdapter and removes the entry. Any concurrent show
 * task therefore selects from the cache after that removal. With nothing selected it returns
 * without any callback; otherwise it wires impression events and posts ShowAdAdapterTask to the
 * main thread.
 */
package com.velvatra.core.load;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.util.LogUtils;

import java.util.List;
import java.util.Map;

public class ShowAdTask implements Runnable {
    public final Activity activity;
    public final ViewGroup group;
    public final Map map;
    public final PlacementAdController outer;

    public ShowAdTask(PlacementAdController loadHandler, Activity activity,
               ViewGroup group, Map map) {
        outer = loadHandler;
        this.activity = activity;
        this.group = group;
        this.map = map;
    }

    @Override
    public void run() {
        CacheInfo dimension;

        synchronized (outer) {
            List<CacheInfo> validAds = outer.loader.getCachedAds();
            dimension = outer.selectAd(validAds);

            if (dimension != null) {
                outer.showingAdapter = dimension.getMediationAdapter();
                LogUtils.logIfEnabled("velvatra", "remove cache, " + dimension);
                outer.loader.removeFromCache(dimension);
            }
        }

        if (dimension == null) {
            return;
        }

        final MCMediationAdapter adapter = dimension.getMediationAdapter();
        // Wiring happens before the post, so events from the adapter's show reach the controller's
        // listeners.
        outer.setImpressionListenerFor(adapter);

        SdkManager.getInstance().postToMain(new ShowAdAdapterTask(this, adapter));
    }
}
