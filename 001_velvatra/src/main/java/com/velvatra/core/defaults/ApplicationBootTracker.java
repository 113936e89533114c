/*
 * Sends a boot tracking event once each time the app comes to the foreground, by counting activity
 * starts and stops from the lifecycle callbacks. The event is sent if hasSentAppStart is false on
 * a start that lifts the count to one, on a pause, or on construction with isForeground true. A
 * stop that brings the count back to zero clears that flag, so the next foreground entry sends
 * again. startedActivities records which activities were seen starting, keyed by toString.
 */
package com.velvatra.core.defaults;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class ApplicationBootTracker implements Application.ActivityLifecycleCallbacks {

    public static final int STATE_STARTED = 1;
    public static final int STATE_RESUMED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    public int activityCount;
    public ConcurrentHashMap<String, Boolean> startedActivities;
    public boolean fixApplied = false;
    /**
     * Prevents a second event within one foreground period; every send path sets it before calling
     * trackApplicationBoot.
     */
    public boolean hasSentAppStart = false;
    public int resumeCount;

    public ApplicationBootTracker(boolean isForeground) {
        this.startedActivities = new ConcurrentHashMap(3);
        if (isForeground) {
            this.hasSentAppStart = true;
            this.trackApplicationBoot("constructor(isForeground=true)");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }


    @Override
    public void onActivityStarted(Activity activity) {
        ++this.activityCount;
        this.startedActivities.put(activity.toString(), true);
        Logger.logInfo("ApplicationBoot", "[v4210-boot] onActivityStarted: act=" + activity.getClass().getSimpleName() + ", activityCount=" + this.activityCount + ", hasSendAppStart=" + this.hasSentAppStart);
        // Example: A starts (count 1, event sent), B starts (2), A stops (1), B stops (0, flag
        // cleared), then A starts again (1, event sent again).
        if (this.activityCount == 1 && !this.hasSentAppStart) {
            this.hasSentAppStart = true;
            this.trackApplicationBoot("onActivityStarted");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }


    @Override
    public void onActivityPaused(Activity activity) {
        // Sends the boot event if no activity start has triggered it yet
        if (!this.hasSentAppStart) {
            this.hasSentAppStart = true;
            this.trackApplicationBoot("onActivityPaused");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --this.activityCount;
        boolean isContain = this.startedActivities.containsKey(activity.toString());
        // A stop for an activity never recorded as started would push the count below zero. The
        // first such stop undoes its own decrement (0 to -1, back to 0), and later ones are not
        // corrected.
        if (!this.fixApplied && !isContain) {
            this.fixApplied = true;
            ++this.activityCount;
        }

        if (isContain) {
            try {
                this.startedActivities.remove(activity.toString());
            } catch (Throwable t) {
            }
        }

        Logger.logInfo("ApplicationBoot", "[v4210-boot] onActivityStopped: act=" + activity.getClass().getSimpleName() + ", activityCount=" + this.activityCount + ", isContain=" + isContain + ", hasFix=" + this.fixApplied + ", willResetBoot=" + (this.activityCount == 0));
        if (this.activityCount == 0) {
            this.hasSentAppStart = false;
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public final void onActivityState(int lifeType, Activity activity) {

    }

    public final void trackApplicationBoot(String from) {
        Logger.logInfo("ApplicationBoot", "[v4210-boot] >>> trackApplicationBoot(TK21) from=" + from + ", activityCount=" + activityCount + ", hasSendAppStart=" + this.hasSentAppStart);
        // The event carries a newly constructed AdTrackingInfo passed as the request info, sent
        // through the tracking manager obtained for the SDK context.
        AdTrackingInfo trackingInfo = new AdTrackingInfo();
        AdTrackingManager.getInstance(SdkManager.getInstance().getContext()).track(21, (AdRequestInfo) trackingInfo);
    }
}
