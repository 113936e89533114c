package com.velvatra.core.util;

import com.velvatra.core.adconfig.AdLoadContext;
import com.velvatra.core.schedule.ScheduledTask;

// 请求倒计时任务
public class RequestTimerTask implements ScheduledTask {

    public final AdLoadContext context;
    public final AdLoader loader;
    public RequestTimerTask(AdLoader loader, AdLoadContext context) {
        this.loader = loader;
        this.context = context;
    }

    /**
     * Fires from the scheduler and moves the timer work onto a background thread.
     */
    @Override
    public void run() {
        SdkCore.getInstance().runOnBackground(new RequestTimerNotifier(this));
    }
}
