package com.velvatra.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.interstitial.api.MCInterstitialAdManagerListener;
import com.velvatra.reward.api.MCRewardAdManagerListener;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.splash.api.MCAppOpenAdListener;
import com.velvatra.stubs.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Test host: the stand-in server, and a wait that runs the main looper meanwhile. */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in server with stubs/strategy.json and points the SDK's defaults at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer("stubs/strategy.json").start();
        DefaultConfig.Defaults.setServer(server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inits the SDK against the server already started and waits for the result. */
    public static MCInitResult init(String appId) {
        AtomicReference<MCInitResult> result = new AtomicReference<>();
        VELVATRA.init(RuntimeEnvironment.getApplication(), appId, "key_" + appId, result::set);
        await("init " + appId, () -> result.get() != null, 20000);
        return result.get();
    }

    /**
     * Records a full-screen ad's callbacks by name in order, with the last ad info, error and
     * reward. It is every listener kind, so a callback sent to the wrong kind shows up too.
     */
    public static final class Events implements MCRewardedAdListener, MCAppOpenAdListener,
            MCAdExListener, MCAdRevenueListener, MCInterstitialAdManagerListener,
            MCRewardAdManagerListener {
        public final List<String> names = new CopyOnWriteArrayList<>();
        public volatile MCAdInfo adInfo;
        public volatile MCError error;
        public volatile MCReward reward;

        private void on(String name, MCAdInfo info) {
            names.add(name);
            if (info != null) {
                adInfo = info;
            }
        }

        public void onAdLoaded(MCAdInfo i) { on("loaded", i); }
        public void onAdLoadFailed(MCError e) { error = e; on("loadFailed", null); }
        public void onAdDisplayed(MCAdInfo i) { on("displayed", i); }
        public void onAdClicked(MCAdInfo i) { on("clicked", i); }
        public void onAdHidden(MCAdInfo i) { on("hidden", i); }
        public void onAdDisplayFailed(MCAdInfo i, MCError e) { error = e; on("displayFailed", i); }
        public void onUserRewarded(MCAdInfo i, MCReward r) { reward = r; on("rewarded", i); }
        public void onUserRewardFailed(MCAdInfo i) { on("rewardFailed", i); }
        public void onRewardedVideoStarted(MCAdInfo i) { on("videoStarted", i); }
        public void onRewardedVideoCompleted(MCAdInfo i) { on("videoCompleted", i); }
        public void onAdLoadTimeout() { on("loadTimeout", null); }
        public void onAdLoadFinished() { on("loadFinished", null); }
        public void onAdRevenuePaid(MCAdInfo i) { on("revenue", i); }

        /** Waits until the callback has come (the main looper runs meanwhile). */
        public void await(String name) {
            Host.await(name + " in " + names, () -> names.contains(name), 20000);
        }
    }
}
