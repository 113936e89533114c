package com.velvatra.core.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.adconfig.QueryResult;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.tools.ApiTracer;

import java.util.List;
import java.util.Map;

/**
 * Takes one cached ad for display, removes it from the cache, and hands the actual show to
 * ShowAdapterTask.
 */
public class RemoveCacheShowTask implements Runnable {

    public final Activity activity;
    public final ViewGroup group;
    public final Map mcAdapterErrorMap;
    public final AdLoader loader;

    public RemoveCacheShowTask(AdLoader loader, Activity activity, ViewGroup groupView, Map mcAdapterErrorMap) {
        this.loader = loader;
        this.activity = activity;
        this.group = groupView;
        this.mcAdapterErrorMap = mcAdapterErrorMap;
    }

    @Override
    public void run() {
        MCMediationAdapter adapter = null;
        AdItem adItem = null;
        // Reading, choosing and removing share the loader lock, so other code locked on the loader
        // never sees the item between selection and removal.
        synchronized (loader) {
            QueryResult queryResult = new QueryResult();
            List<AdItem> adItems = loader.adLoader.getCachedAdsWithReport(queryResult); //缓存队列
            loader.trackAds(adItems);
            adItem = loader.selectAdItem(adItems, queryResult);
            if (adItem != null) {
                loader.mediationAdapter = adItem.getAdapter();
                ApiTracer.log("velvatra", "remove cache, " + adItem);
                loader.adLoader.removeAd(adItem);
            }
        }
        // Availability follows whether an item was taken; with none, not-ready and show-timeout
        // are notified and nothing is shown.
        loader.setAdAvailable(null != adItem);
        if (null == adItem) {
            loader.notifyAdNotReady(null, MCAdapterError.AD_NOT_READY);
            loader.notifyShowTimeout();
            return;
        }
        adapter = adItem.getAdapter();
        MCAdInfo adInfo = adItem.getAdInfo();
        loader.createShowRecord(adInfo,true);
        loader.reportShowEvent("show_request", adInfo);
        loader.setMediationAdapter(adapter);
        // The adapter's show runs as a separate task submitted through SdkCore.
        SdkCore.getInstance().execute(new ShowAdapterTask(this,adapter));
    }
}
