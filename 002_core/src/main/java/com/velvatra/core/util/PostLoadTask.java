/*
 * An AdRequest whose run only hands the fetch-timeout handling for its session to runInBackground
 * through a PostLoadNotifier.
 */
package com.velvatra.core.util;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdSession;

public class PostLoadTask implements AdRequest {
    public final AdSession context;
    public final AdLoader loader;

    public PostLoadTask(AdLoader loader, AdSession context) {
        this.loader = loader;
        this.context = context;
    }
    @Override
    public void run() {
        SdkManager.getInstance().runInBackground(new PostLoadNotifier(this));
    }
}
