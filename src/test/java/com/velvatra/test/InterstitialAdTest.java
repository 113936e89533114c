/*
 * Checks an interstitial's callbacks through load, show and destroy, and checks that destroying it
 * mid-load silences the load. setUp starts a fresh server and inits the SDK before each test, so
 * the tests share no server, and tearDown stops it.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private StandInServer server;
    /**
     * A new recorder per test, as JUnit builds a new instance for each.
     */
    private final Host.Events events = new Host.Events();
    private MCInterstitialAd ad;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.init("app_inter");
        ad = new MCInterstitialAd(RuntimeEnvironment.getApplication(), "inter_1");
        ad.setListener(events);
        ad.setAdExListener(events);
        ad.setRevenueListener(events);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadsShowsAndDestroys() {
        ad.loadAd();
        events.await("loadFinished");
        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertTrue(ad.isReady());
        MCAdStatusInfo status = ad.checkStatusInfo();
        assertTrue(status.isReady());
        assertEquals("u_inter", status.getAdInfoList().get(0).getNetworkPlacementId());

        ad.showAd(Robolectric.buildActivity(Activity.class).setup().get(), null);
        events.await("hidden");
        assertEquals(Arrays.asList("loaded", "loadFinished", "displayed", "revenue", "hidden"), events.names);
        // adInfo holds the last non-null info, here the one from the hidden callback. Revenue is
        // compared with a 1e-9 tolerance because it is a double.
        assertEquals(0.0025, events.adInfo.getRevenue(), 1e-9);
        assertFalse(ad.isReady());

        ad.destroy();
    }

    /** A load still running when the ad is destroyed ends without a load-finished callback. */
    @Test
    public void destroyedAdGetsNoLoadFinished() {
        ad.loadAd();
        ad.destroy();
        long settled = System.currentTimeMillis() + 2000;
        // The condition turns true only after 2000 ms of real time, so the main looper keeps
        // running that long; 5000 ms is only the failure limit.
        Host.await("the load to settle", () -> System.currentTimeMillis() > settled, 5000);
        // Empty means that not even loaded or loadFailed came, besides there being no
        // load-finished.
        assertEquals(Arrays.asList(), events.names);
    }
}
