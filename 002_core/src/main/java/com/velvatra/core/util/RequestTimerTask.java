/*
 * An AdRequest for one loader and session. Its run hands the timer handling to runInBackground
 * through a RequestTimerNotifier and returns.
 */
package com.velvatra.core.util;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdSession;

// 请求倒计时任务
public class RequestTimerTask implements AdRequest {

    public final AdSession context;
    public final AdLoader loader;
    public RequestTimerTask(AdLoader loader, AdSession context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void run() {
        SdkManager.getInstance().runInBackground(new RequestTimerNotifier(this));
    }
}
