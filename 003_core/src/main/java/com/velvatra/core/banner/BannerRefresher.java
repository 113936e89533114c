/*
 * Drives periodic banner refreshes for one placement: startRefreshTimer looks up the placement's
 * refresh interval, replaces any running RefreshTimer and starts a new one. That timer's task
 * clears the refreshing flag and then calls the listener's onRefresh. setPlacementId must be
 * called before startRefreshTimer, which does nothing while the id is null or empty.
 * stopRefreshTimer drops the timer, and isTimerStopped reports whether one is held.
 */
package com.velvatra.core.banner;

import android.text.TextUtils;

import com.velvatra.core.common.SdkManager;
import com.velvatra.core.helper.RefreshHelper;
import com.velvatra.core.settings.AppSettings;
import com.velvatra.core.settings.PlacementSettings;
import com.velvatra.core.timer.RefreshTimer;
import com.velvatra.core.util.ConsoleLog;
import com.velvatra.core.util.LogUtil;

public class BannerRefresher {

    public static String TIMER_TAG = "velvatra_banner_refresh_timer";

    public RefreshListener listener;

    public String placementId;

    public boolean refreshing = false;

    public RefreshTimer timer;

    public Runnable refreshTask;

    public BannerRefresher(RefreshListener listener) {
        this.listener = listener;
        // Built once here, so every timer started later shares this task; it clears refreshing
        // before notifying, so the listener already sees isRefreshing() as false.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                notifyListener();
          }
        };
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public synchronized void startRefreshTimer() {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }

        AppSettings settings = SdkManager.getInstance().getSettings();
        PlacementSettings placementSettings = settings != null ? settings.getPlacementSettings(placementId) : null;
        // A missing settings object or placement entry gives 0, which RefreshHelper may still
        // change before the check below.
        long refreshTime = placementSettings != null ? placementSettings.getRefreshInterval() : 0;
        refreshTime = RefreshHelper.getRefreshTime(placementId, refreshTime);

        // The previous timer is stopped first so a restart never leaves the old one running next
        // to the new one.
        if (timer != null) {
            stopRefreshTimer();
        }

        LogUtil.debug(TIMER_TAG, "Start open refresh timer.");
        if (refreshTime > 0) {
            refreshing = true;
            // Values below 2000 are raised to 2000, e.g. 500 becomes 2000 while 30000 stays 30000.
            refreshTime = refreshTime > 2000 ? refreshTime: 2000;

            ConsoleLog.info("velvatra_api","placement id: " + placementId + ", start refresh timer, final refresh time: "+ refreshTime);
            RefreshTimer newTimer = new RefreshTimer(refreshTime, refreshTask);
            newTimer.immediate = false;
            timer = newTimer;
            newTimer.start();
        } else {
            // A zero or negative interval starts no timer, leaving timer null and refreshing
            // unchanged.
            ConsoleLog.warn(TIMER_TAG, "Placement refresh switch is off.", null);
        }
    }

    public synchronized void stopRefreshTimer() {
        if (timer != null) {
            timer.stop();
        }
        // isTimerStopped checks this field; refreshing is not reset here.
        timer = null;
    }

    public boolean isTimerStopped() {
        return timer == null;
    }

    public final void notifyListener() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
