/*
 * startFetchTimer passes this payload, together with its timeout, to AdSession.loadPrimaryAd. When
 * it runs, it only moves the timeout handling onto a background thread through
 * FetchTimeoutRunnable.
 */
package com.velvatra.core.load;

import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdSession;

public class FetchTimeoutTask implements AdRequest {
    public final AdSession adSession;
    public final PlacementAdController outer;

    public FetchTimeoutTask(PlacementAdController outer, AdSession loadRecord) {
        this.outer = outer;
        this.adSession = loadRecord;
    }

    @Override
    public void run() {
        SdkManager.getInstance().runInBackground(new FetchTimeoutRunnable(this));
    }
}
