/*
 * Checks init two ways. With a running StandInServer, init fetches the strategy with exactly one
 * request, reports mediation 9 among its successful ids, and leaves a strategy retrievable under
 * the app id. With an empty app id or a null app key, init answers with an error.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initFetchesStrategyFromServerAndAnswersSuccess() throws Exception {
        server = Host.startServer();
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<MCInitResult> result = new AtomicReference<>();

        VELVATRA.init(context, "app_init", "key_init", result::set);

        Host.await("init result", () -> result.get() != null, 20000);
        assertEquals(null, result.get().getErrorMsg());
        // Mediation 9 is the network configured in stubs/strategy.json.
        assertTrue(result.get().getSuccessMediationIdList().contains(9));
        // Exactly one request: init fetched the strategy once.
        assertEquals(1, server.requests(StandInServer.STRATEGY_PATH).size());
        assertNotNull(AppStrategyManager.getInstance(context).getAppStrategyByAppId("app_init"));
    }

    @Test
    public void initWithEmptyIdsReportsErrors() {
        // No server is started here, so these errors have to come from the argument checks alone.
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<MCInitResult> noId = new AtomicReference<>();
        AtomicReference<MCInitResult> noKey = new AtomicReference<>();

        VELVATRA.init(context, "", "key", noId::set);
        VELVATRA.init(context, "app", null, noKey::set);

        
        // The results are read right after init returns, with no wait, so both error answers must
        // be delivered synchronously.
        assertTrue(noId.get().getErrorMsg().contains("app id is empty"));
        
        assertTrue(noKey.get().getErrorMsg().contains("app key is empty"));
    }
}
