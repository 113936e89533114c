/*
 * Loads, shows and destroys a rewarded ad on reward_1 after Host.init. One Host.Events object
 * serves as ad, extra and revenue listener, so every callback lands in a single ordered names
 * list. The test checks the exact callback order for the load and for the show, the reward label
 * and amount, and that the ad is no longer ready once shown.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadsShowsRewardsAndDestroys() throws Exception {
        server = Host.startServer();
        Host.init("app_reward");
        Host.Events events = new Host.Events();
        MCRewardedAd ad = new MCRewardedAd(RuntimeEnvironment.getApplication(), "reward_1");
        ad.setListener(events);
        ad.setAdExListener(events);
        ad.setRevenueListener(events);

        ad.loadAd();
        events.await("loadFinished");
        // loadFinished comes right after loaded, with nothing in between.
        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertTrue(ad.isReady());
        // Both ready checks must agree after the load.
        assertTrue(ad.checkStatusInfo().isReady());

        ad.showAd(Robolectric.buildActivity(Activity.class).setup().get(), null);
        events.await("hidden");
        assertEquals(Arrays.asList("loaded", "loadFinished", "displayed", "videoStarted", "videoCompleted",
                "rewarded", "revenue", "hidden"), events.names);
        assertEquals("coin", events.reward.getLabel());
        assertEquals(1, events.reward.getAmount());
        // The shown ad is no longer ready, so showing it again would need another load.
        assertFalse(ad.isReady());

        ad.destroy();
    }
}
