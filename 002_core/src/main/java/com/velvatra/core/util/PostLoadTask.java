package com.velvatra.core.util;

import com.velvatra.core.adconfig.AdLoadContext;
import com.velvatra.core.schedule.ScheduledTask;

/**
 * The scheduled entry point only hands off to the background thread. The timeout work lives in
 * PostLoadNotifier.
 */
public class PostLoadTask implements ScheduledTask {
    public final AdLoadContext context;
    public final AdLoader loader;

    public PostLoadTask(AdLoader loader, AdLoadContext context) {
        this.loader = loader;
        this.context = context;
    }
    @Override
    public void run() {
        SdkCore.getInstance().runOnBackground(new PostLoadNotifier(this));
    }
}
