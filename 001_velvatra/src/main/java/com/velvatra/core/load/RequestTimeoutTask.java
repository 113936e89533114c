/*
 * startRequestTimer passes this payload, together with its timeout, to AdSession.loadSecondaryAd.
 * When it runs, it moves the work onto a background thread through RequestTimeoutRunnable.
 */
package com.velvatra.core.load;

import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdSession;

public class RequestTimeoutTask implements AdRequest {
    public final AdSession adSession;
    public final PlacementAdController outer;

    public RequestTimeoutTask(PlacementAdController outer, AdSession loadRecord) {
        this.outer = outer;
        this.adSession = loadRecord;
    }

    @Override
    public void run() {
        SdkManager.getInstance().runInBackground(new RequestTimeoutRunnable(this));
    }
}
