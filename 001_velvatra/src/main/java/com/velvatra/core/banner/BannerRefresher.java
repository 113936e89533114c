/*
 * Runs a countdown per banner placement and tells a listener when it fires, so the banner can
 * reload. startTimer looks up the placement's rule in remote config and lets AnrDynaResolver
 * derive the interval. It then replaces any running timer and starts a CountdownTimer with
 * repeating set false, whose task clears refreshing and calls the listener. Another refresh needs
 * another startTimer call; startTimer and stopTimer synchronize on the instance, while refreshing
 * is a plain field.
 */
package com.velvatra.core.banner;

import android.text.TextUtils;

import com.velvatra.core.timer.CountdownTimer;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

/**
 * 处理 Banner 轮播刷新
 */
public class BannerRefresher {

    public static String refreshTimerTag = "velvatra_banner_refresh_timer";
    public String placementId;

    public CountdownTimer timer;
    /**
     * Set true when a timer starts and cleared by the task; stopTimer leaves it unchanged.
     */
    public boolean refreshing = false;
    public RefreshListener listener;
    public Runnable refreshTask;

    public BannerRefresher(RefreshListener listener) {
        this.listener = listener;
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                notifyRefresh();
            }
        };
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public synchronized void startTimer() {
        // With no placement id nothing starts, and any running timer is kept.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }


        RemoteConfig remoteConfig = SdkManager.getInstance().getRemoteConfig();
        StrategyConfig rule = null;
        if (remoteConfig != null) {
            rule = remoteConfig.getSlotRuleByKey(placementId);
        }

        // Stays 0 when there is no remote config or rule; the resolver decides the final interval.
        long plLevelRefreshTime = 0;
        if (rule != null) {
            plLevelRefreshTime = rule.getAutoRefreshTime();
        }

        // banner 刷新时间
        long refreshTime = AnrDynaResolver.getBannerRefreshTime(placementId, plLevelRefreshTime);

        // Stopping first keeps at most one timer per refresher.
        if (timer != null) {
            stopTimer();
        }

        Logger.logInfo(refreshTimerTag, "Start open refresh timer.");

        // Zero or less means refresh is off: no timer runs, since any previous one was already
        // stopped.
        if (refreshTime > 0) {
            refreshing = true;
            // 计时时间不能小于 2000ms
            if (refreshTime <= 2000) {
                refreshTime = 2000;
            }

            LogUtils.logIfEnabled("velvatra_api", "placement id: " + placementId
                + ", start refresh timer, final refresh time: " + refreshTime);
            timer = new CountdownTimer(refreshTime, refreshTask);
            timer.repeating = false;
            timer.start();
        } else {
            LogUtils.logThrowable(refreshTimerTag, "Placement refresh switch is off.",
                null);
        }

    }

    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // Cleared after cancelling so that isTimerStopped reports true.
        timer = null;
    }

    public boolean isTimerStopped() {
        return timer == null;
    }

    public final void notifyRefresh() {
        // With no listener, a firing timer has no visible effect.
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
