/*
 * Main-thread step of ShowAdTask: it looks up the mediation manager by the chosen adapter's
 * mediation id. It then asks that manager to show the adapter with the task's activity, container
 * and extras and the controller's format.
 */
package com.velvatra.core.load;

import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;

public class ShowAdAdapterTask implements Runnable {
    public final MCMediationAdapter adapter;
    public final ShowAdTask showTask;

    public ShowAdAdapterTask(ShowAdTask showTask, MCMediationAdapter adapter) {
        this.showTask = showTask;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        MCLoadInfo loadInfo = adapter.getLoadInfo();
        MediationManager.getInstance(loadInfo.getMediationId())
                .showAd(showTask.activity, adapter,
                        showTask.outer.adFormat, loadInfo, showTask.group, showTask.map);
    }
}
