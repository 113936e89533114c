/*
 * Performs the show itself. It looks up the MediationManager for the adapter's mediation id and
 * passes it the adapter, the loader's ad format, the adapter's load info, and the ShowAdTask's
 * activity, container and extras.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.MediationManager;

public class AdapterLoadTask implements Runnable {
    public final ShowAdTask showTask;
    public final MCMediationAdapter adapter;
    public AdapterLoadTask(ShowAdTask ST, MCMediationAdapter adapter) {
        this.showTask = ST;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        MCLoadInfo adapterLoadInfo = adapter.getLoadInfo();
        // The manager is chosen per mediation id, so each adapter is shown through the manager for
        // its own network.
        MediationManager routerForAdapter = MediationManager.getInstance(adapterLoadInfo.getMediationId());
        routerForAdapter.showAd(
                showTask.activity,
                adapter,
                showTask.loader.adFormat,
                adapterLoadInfo,
                showTask.container,
                showTask.extras
        );
    }
}
