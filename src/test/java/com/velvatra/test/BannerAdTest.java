/*
 * Puts a banner view into a resumed, visible Robolectric activity and checks its callbacks and
 * child views through the first show, a timer refresh, a click and destroy, plus the loaded-ahead
 * refresh of banner_2. Time is moved by advancing the main looper's clock rather than by sleeping.
 * bannerInActivity must run first in each test because it starts the shared server and inits the
 * SDK.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Banners in stubs/strategy.json: banner_1 and banner_2 refresh after auto_refresh_time 10000 ms;
 * banner_2 has refresh_type 2 (the next banner is loaded ahead and shown when the timer fires).
 * One server and one init serve both tests (the SDK's singletons live for the class).
 */

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    /**
     * Callbacks of one banner being shown, in order; the revenue entry carries the amount added by
     * the revenue listener.
     */
    private static final List<String> LOADED_SHOWN = Arrays.asList("loaded", "displayed", "revenue 0.0025");
    private static StandInServer server;

    /**
     * JUnit builds a new instance per test, so each test starts with an empty list; the
     * copy-on-write list lets callbacks add entries while the test iterates it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void bannerInLayoutLoadsShowsRefreshesAndDestroys() throws Exception {
        MCAdView adView = bannerInActivity("banner_1");

        adView.loadAd();
        // Three entries is the length of LOADED_SHOWN; the next line then checks their content and
        // order.
        Host.await("banner shown " + events, () -> events.size() >= 3, 20000);
        assertEquals(LOADED_SHOWN, events);
        assertEquals(1, adView.getChildCount());
        View first = adView.getChildAt(0);
        assertTrue(first.isAttachedToWindow());
        // 50 dp in pixels, truncated by the cast: density 1.0 gives 50, density 2.0 gives 100.
        assertEquals((int) (50 * adView.getResources().getDisplayMetrics().density), first.getLayoutParams().height);

        events.clear();
        // Advances the main looper's clock by the 10000 ms refresh time, firing the timer without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        Host.await("refreshed banner " + events, () -> events.size() >= 3, 20000);
        assertEquals(LOADED_SHOWN, events);
        assertEquals(1, adView.getChildCount());
        // One child that is not the first view means the refresh replaced the old banner view
        // rather than adding one next to it.
        assertNotSame(first, adView.getChildAt(0));

        events.clear();
        adView.getChildAt(0).performClick();
        Host.await("click", () -> events.contains("clicked"), 5000);
        adView.destroy();
        // The child is still there after destroy; a click on it and another 10000 ms of looper
        // time must add nothing, so the list ends with only the click from before.
        adView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(Arrays.asList("clicked"), events);
    }

    /** refresh_type 2: the banner loaded ahead waits in the cache until the timer shows it. */
    @Test
    public void refreshType2ShowsTheBannerLoadedAheadWhenTheTimerFires() throws Exception {
        MCAdView adView = bannerInActivity("banner_2");

        adView.loadAd();
        Host.await("banner shown " + events, () -> events.size() >= 3, 20000);
        View first = adView.getChildAt(0);
        // coreAd turns ready once the next banner has been loaded ahead into the cache.
        Host.await("next banner cached", () -> adView.coreAd.isReady(), 20000);
        assertEquals(LOADED_SHOWN, events);
        // The cached banner is not shown yet and has raised no more callbacks.
        assertSame(first, adView.getChildAt(0));

        events.clear();
        // No wait follows: with the banner already cached, its callbacks come while the looper
        // runs the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(LOADED_SHOWN, events);
        assertNotSame(first, adView.getChildAt(0));
        adView.destroy();
    }

    /** Inits the SDK (once per class) and puts a banner for the placement into a visible activity. */
    private MCAdView bannerInActivity(String placementId) throws Exception {
        // Static, so the second test reuses the server started by the first.
        if (server == null) {
            server = Host.startServer();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<MCInitResult> init = new AtomicReference<>();
        VELVATRA.init(activity, "app_banner", "key_banner", init::set);
        Host.await("init", () -> init.get() != null, 20000);
        assertNull(init.get().getErrorMsg());

        MCAdView adView = new MCAdView(activity, placementId);
        FrameLayout root = new FrameLayout(activity);
        root.addView(adView);
        // Attaching the root gives it a ViewRootImpl, which the reflective call below needs.
        activity.setContentView(root);
        // On a device the window manager makes the resumed activity's window visible; refresh
        // loads are made only while the banner is in view (MCAdView.isInView).
        ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, true));
        adView.setListener(new MCAdViewAdListener() {
            @Override public void onAdLoaded(MCAdInfo adInfo) { events.add("loaded"); }
            @Override public void onAdLoadFailed(MCError error) { events.add("failed " + error.getMessage()); }
            @Override public void onAdDisplayed(MCAdInfo adInfo) { events.add("displayed"); }
            @Override public void onAdClicked(MCAdInfo adInfo) { events.add("clicked"); }
            @Override public void onAdHidden(MCAdInfo adInfo) { events.add("hidden"); }
            @Override public void onAdDisplayFailed(MCAdInfo adInfo, MCError error) { events.add("displayFailed"); }
            @Override public void onAdExpanded(MCAdInfo adInfo) { events.add("expanded"); }
            @Override public void onAdCollapsed(MCAdInfo adInfo) { events.add("collapsed"); }
        });
        adView.setRevenueListener(adInfo -> events.add("revenue " + adInfo.getRevenue()));
        return adView;
    }
}
