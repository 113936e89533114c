/*
 * Starts the server and SDK once, lazily in @Before, from stubs/strategy.json with the ANR fields
 * patched in. One test loads an interstitial, then waits for the unrun main looper to trip the
 * watchdog and switch dynamic ANR handling on, and expects the next load to be refused. The other
 * test checks that the network and io executors took their sizes from the strategy. Both tests
 * share one SDK state, so the executor check may run before or after the stall.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.config.AnrDynamicManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The strategy's ANR settings, started once for the class: anr_sw 1, dynamic ANR on, the circuit
 * breaker at policy 4 (fallback) with max_count 0, app_st.tpc for the network pool and one
 * anr_dyna_st range whose tpc sets the io pool.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrDynamicTest {

    private static StandInServer server;

    @Before
    public void initOnce() throws Exception {
        if (server == null) {
            server = Host.startServer();
            // ${base} is replaced before parsing so every address in the file points at this
            // server.
            JSONObject strategy = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/strategy.json")),
                    StandardCharsets.UTF_8).replace("${base}", server.baseUrl()));
            strategy.put("anr_sw", 1);
            strategy.getJSONObject("app_st").put("anr_dyna_sw", 1).put("anr_dyna_cb", 4)
                    .put("anr_dyna_cbt", new JSONObject("{\"max_count\": 0}"))
                    .put("tpc", new JSONObject("{\"network\": {\"core_size\": 3, \"max_size\": 6, \"queue_size\": 200}}"))
                    .put("anr_dyna_st", new JSONArray(
                            "[{\"range\": [0, 100], \"tpc\": {\"io\": {\"core_size\": 3, \"max_size\": 5}}}]"));
            server.setStrategy(strategy.toString());
            Host.init("app_anr_dyna");
        }
    }

    @Test
    public void fallbackPolicyRefusesLoadsAfterOneStall() throws Exception {
        // The first load must succeed before any stall, so the later refusal is known to come from
        // the breaker and not from a broken setup.
        assertTrue(EventUploadTest.load("inter_1", false) instanceof MCAdInfo);

        // The main looper is not run, so the watchdog's next tick waits past its 5000 ms threshold.
        long end = System.currentTimeMillis() + 12000;
        // Polls for up to 12 s without asserting; if dynamic handling never switches on, the check
        // below fails instead.
        while (!AnrDynamicManager.getInstance().isDynamicActive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        // A successful load here would return MCAdInfo and fail the cast, so only a refusal error
        // passes.
        assertEquals(-5105, ((MCError) EventUploadTest.load("inter_1", false)).getCode());
    }

    @Test
    public void strategyPoolSettingsReachThreadManager() {
        ThreadPoolExecutor network = ThreadManager.getInstance().networkExecutor;
        assertEquals(3, network.getCorePoolSize());
        assertEquals(6, network.getMaximumPoolSize());
        // queue_size is read back through ThreadManager rather than from the executor.
        assertEquals(200, ThreadManager.getInstance().getQueueCapacity(network));
        ThreadPoolExecutor io = ThreadManager.getInstance().ioExecutor;
        // The io sizes come from the single anr_dyna_st entry; app_st.tpc sets only network.
        assertEquals(3, io.getCorePoolSize());
        assertEquals(5, io.getMaximumPoolSize());
    }
}
