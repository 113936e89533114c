/*
 * Runs from the main-thread recorder for ShowFailedTask and passes the prebuilt SdkError to
 * onAdDisplayFailed.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkError;

/**
 * Delivers onAdDisplayFailed to the ad listener.
 */
public class ShowFailedDispatch implements Runnable {

    public final SdkError error;
    public final ShowFailedTask task;

    public ShowFailedDispatch(ShowFailedTask task, SdkError error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // Failures without ad info, like the not-ready case in RemoveCacheShowTask, get a
        // MediationAdInfo built from the loader's format and placement id.
        MCAdInfo fallback = task.info;
        if (fallback == null) {
            fallback = new MediationAdInfo(task.loader.adFormat, task.loader.placementId);
        }
        task.loader.adListener.onAdDisplayFailed(fallback, error);
    }
}
