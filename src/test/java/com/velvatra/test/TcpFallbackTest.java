/*
 * Checks that when the strategy's TCP address has no listener, the real-time request still reaches
 * the HTTP server and the channel ends up with sessionDisabled set.
 */
package com.velvatra.test;

import static org.junit.Assert.assertTrue;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** A strategy whose TCP port refuses connections: the real-time request tries TCP, then HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class TcpFallbackTest {

    @Test
    public void refusedTcpPortFallsBackToHttps() throws Exception {
        int port;
        // Binding port 0 picks a free port; the try-with-resources closes the socket, so nothing
        // listens there afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        StandInServer http = Host.startServer();
        TcpChannelTest.setStrategy(http, "127.0.0.1:" + port);
        Host.init("app_tcp_refused");

        assertTrue(EventUploadTest.load("inter_1", false) instanceof MCAdInfo);

        boolean realTime = false;
        // A query naming placement_ids=inter_1 on the HTTP real-time path shows that the request
        // fell back from TCP.
        for (StandInServer.Request r : http.requests(StandInServer.REALTIME_PATH)) {
            realTime |= r.query.contains("placement_ids=inter_1");
        }
        assertTrue(realTime);
        assertTrue(RealTimeStrategyManager.getInstance().getChannel().sessionDisabled);
    }
}
