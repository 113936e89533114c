package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvatra.splash.api.MCAppOpenAd;
import com.velvatra.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    /**
     * Null until the test starts it; tearDown stops it even when an assertion fails.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadsShowsAndDestroys() throws Exception {
        server = Host.startServer();
        Host.init("app_open");
        Host.Events events = new Host.Events();
        MCAppOpenAd ad = new MCAppOpenAd(RuntimeEnvironment.getApplication(), "open_1");
        ad.setListener(events);
        ad.setAdExListener(events);
        ad.setRevenueListener(events);

        ad.loadAd();
        events.await("loadFinished");
        // List equality also proves that no other callback, such as loadFailed, came before
        // load-finished.
        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertTrue(ad.isReady());
        assertTrue(ad.checkStatusInfo().isReady());

        ad.showAd(Robolectric.buildActivity(Activity.class).setup().get(), null);
        events.await("hidden");
        assertEquals(Arrays.asList("loaded", "loadFinished", "displayed", "revenue", "hidden"), events.names);
        // Showing consumes the loaded ad, so isReady turns false after hidden.
        assertFalse(ad.isReady());

        ad.destroy();
    }
}
