/*
 * Checks the interstitial and reward format managers against one strategy served by StandInServer.
 * It has five placements on the same adapter, each one source with a fixed price, and a
 * smart-cache config of min 2 / max 3 over four interstitial placements and min 1 / max 2 over the
 * one reward placement. The server and SDK start once, lazily in @Before, and the manager
 * singletons keep their state, so each test runs on whatever earlier tests left behind. Each test
 * loads through a manager, waits on the recorded events, shows on a fresh Activity and checks
 * event order and the pool's refill.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.cache.SmartCachePool;
import com.velvatra.interstitial.api.MCInterstitialAdManager;
import com.velvatra.reward.api.MCRewardAdManager;
import com.velvatra.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The format managers: they load through the smart-cache pool, show its best ad and refill it. */
@RunWith(RobolectricTestRunner.class)
public class AdManagersTest {

    /**
     * Interstitial prices are mg_a 1, mg_b 3, mg_c 2 and mg_d 4; mg_r is the only reward
     * placement, at price 2.
     */
    private static final String STRATEGY = """
        {"init_params": {"9": {"app_key": "standin"}},
         "adapters": {"9": "com.velvatra.stubs.adapter.StandInAdapter"},
         "st_vt": 3600000, "st_addr": "${base}/v2/open/mmed_app",
         "logger": {"tk_sw": 1, "da_sw": 1, "tcp_tk_da_type": 0, "tk_h_domain": "${base}"},
         "pls": [%s, %s, %s, %s, %s],
         "app_st": {"n_l": "{}", "smart_cache_cfg": {
          "3": {"sw": 1, "min": 2, "max": 3, "pl_ids": ["mg_a", "mg_b", "mg_c", "mg_d"]},
          "1": {"sw": 1, "min": 1, "max": 2, "pl_ids": ["mg_r"]}}}}
        """.formatted(pl("mg_a", 3, 1), pl("mg_b", 3, 3), pl("mg_c", 3, 2), pl("mg_d", 3, 4),
            pl("mg_r", 1, 2));

    private static StandInServer server;

    /** A placement of one StandIn source that fills at the given price, as network id u_<pl>. */
    private static String pl(String id, int format, int price) {
        // The group id is format * 10 + price, so it differs for every placement here: mg_b gives
        // 3 * 10 + 3 = 33 and mg_r gives 1 * 10 + 2 = 12.
        return "{\"pl_id\": \"" + id + "\", \"format\": " + format + ", \"groups\": ["
                + WaterfallRulesTest.group(format * 10 + price, "u_" + id, "\"price\":" + price) + "]}";
    }

    @Before
    public void initOnce() throws Exception {
        // @Before runs before every test; the static null check makes server start, strategy setup
        // and SDK init happen once for the class.
        if (server == null) {
            server = Host.startServer();
            server.setStrategy(STRATEGY.replace("${base}", server.baseUrl()));
            Host.init("app_managers");
        }
    }

    private static Activity activity() {
        // Built through setup() so the show is given an activity that has gone through its
        // start-up callbacks.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The pool with no load in flight and the given number of ready ads. */
    private static void awaitPool(MCAdFormat format, int ready) {
        SmartCachePool pool = SmartCacheManager.getInstance().getPool(format);
        // Waits for no load in flight as well as the count, because a count reached mid-load could
        // still grow. The assertEquals then proves the pool stopped at exactly that many and did
        // not overfill.
        Host.await(ready + " ready in the pool",
                () -> !pool.isPoolLoading() && pool.countReadyHandlers() >= ready, 20000);
        assertEquals(ready, pool.countReadyHandlers());
    }

    /** min 2, max 3: the pool fills to 3 of the 4 placements, shows the best, refills to 3 only. */
    @Test
    public void managerLoadsShowsBestAndRefillsToMax() {
        MCInterstitialAdManager manager = MCInterstitialAdManager.getInstance();
        Host.Events events = new Host.Events();
        manager.setListener(events);

        manager.load();
        events.await("loadFinished");
        // The listener records callback names in arrival order, so this checks order as well as
        // content.
        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertTrue(manager.isReady());
        // The manager reports loadFinished before the pool is full; filling continues in the
        // background until the max of 3 is ready.
        awaitPool(MCAdFormat.INTERSTITIAL, 3);

        manager.show(activity());
        events.await("hidden");
        assertEquals(Arrays.asList("loaded", "loadFinished", "displayed", "revenue", "hidden"),
                events.names);
        // mg_a, mg_b and mg_c loaded first (registration order); mg_b pays best of them
        assertEquals("u_mg_b", events.adInfo.getNetworkPlacementId());
        // The shown ad leaves 2 ready; the pool must refill to exactly 3, not to all four
        // placements.
        awaitPool(MCAdFormat.INTERSTITIAL, 3);
    }

    @Test
    public void destroyedManagerLoadsAndShowsAgain() {
        MCRewardAdManager manager = MCRewardAdManager.getInstance();
        Host.Events first = new Host.Events();
        manager.setListener(first);
        manager.load();
        first.await("loadFinished");
        // Destroyed between two loads, so the second listener must see a fresh loaded/loadFinished
        // sequence from a reused singleton.
        manager.destroy();

        Host.Events events = new Host.Events();
        manager.setListener(events);
        manager.load();
        events.await("loadFinished");
        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertTrue(manager.isReady());

        manager.show(activity());
        events.await("hidden");
        // Checks only that the reward-specific callbacks arrived, not their order or what else
        // came.
        assertTrue(events.names.containsAll(Arrays.asList("displayed", "rewarded", "hidden")));
    }
}
