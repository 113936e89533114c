/*
 * Final step of a show, posted to the main thread by RemoveCacheShowTask. It looks up the
 * MediationManager for the adapter's mediation id and calls showAd with the activity, container,
 * format and error map held by that task.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.MediationManager;

public class ShowAdapterTask implements Runnable {
    public final MCMediationAdapter adapter;
    public final RemoveCacheShowTask task;
    public ShowAdapterTask(RemoveCacheShowTask task,MCMediationAdapter adapter){
        this.task = task;
        this.adapter = adapter;
    }
    @Override
    public void run() {
        // The adapter's load info both picks the manager instance and is passed to showAd.
        MCLoadInfo loadInfo = adapter.getLoadInfo();
        MediationManager.getInstance(loadInfo.getMediationId())
                .showAd(task.activity, adapter, task.loader.adFormat, loadInfo, task.group, task.mcAdapterErrorMap);
    }
}
