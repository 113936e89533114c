/*
 * Checks that when the strategy turns TCP on, a load sends its real-time request and its TK batch
 * to the TCP server rather than the HTTP one. setStrategy builds the strategy from
 * stubs/strategy.json and adds the TCP settings. The test then starts both servers, inits and
 * loads inter_1. It waits until the TK batch shows up among the TCP requests, then checks that the
 * HTTP server got neither the real-time request nor the TK event.
 */
package com.velvatra.test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.stubs.server.StandInServer;
import com.velvatra.stubs.server.StandInTcpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * From a first launch whose strategy enables TCP (the stand-in TCP server), a load's real-time
 * request and its TK upload go over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpChannelTest {

    /** The server's strategy: stubs/strategy.json with TCP and RT on at tcpAddr, TK/DA over TCP. */
    static void setStrategy(StandInServer http, String tcpAddr) throws Exception {
        // ${base} is replaced before parsing, so every URL in the file points to this test's HTTP
        // server.
        JSONObject strategy = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/strategy.json")),
                StandardCharsets.UTF_8).replace("${base}", http.baseUrl()));
        // Both tcp_enable and rt_enable are 1, and tcp_addr is the address the TCP server listens
        // on.
        strategy.put("tcp_cfg", new JSONObject().put("tcp_enable", 1).put("rt_enable", 1)
                .put("tcp_addr", tcpAddr));
        // This edits the logger object already in the file; getJSONObject throws a JSONException
        // if the file has none.
        strategy.getJSONObject("logger").put("tcp_tk_da_type", 1);
        http.setStrategy(strategy.toString());
    }

    @Test
    public void realTimeRequestAndTrackUploadGoOverTcp() throws Exception {
        StandInServer http = Host.startServer();
        StandInTcpServer tcp = new StandInTcpServer(http, "key_app_tcp").start();
        // The strategy is set before Host.init, so the first launch already has TCP on.
        setStrategy(http, tcp.address());
        assertNull(Host.init("app_tcp").getErrorMsg());

        assertTrue(EventUploadTest.load("inter_1", false) instanceof MCAdInfo);

        // A TK batch is a type 3 request with an empty path whose "data" field, Base64-decoded as
        // UTF-8, names pl_id inter_1; the wait gives up after 20000 ms.
        Host.await("TK batch of the load over TCP", () -> {
            for (StandInTcpServer.Request r : tcp.requests()) {
                if (r.type == 3 && r.path.isEmpty() && new String(Base64.decode(r.json.optString("data"),
                        Base64.DEFAULT), StandardCharsets.UTF_8).contains("\"pl_id\":\"inter_1\"")) {
                    return true;
                }
            }
            return false;
        }, 20000);
        // The real-time check runs only after the TK batch has arrived, and the OR over all TCP
        // requests lets any one match pass.
        boolean realTime = false;
        for (StandInTcpServer.Request r : tcp.requests()) {
            realTime |= r.path.equals(StandInServer.REALTIME_PATH)
                    && "inter_1".equals(r.json.getJSONObject("q").optString("placement_ids"));
        }
        assertTrue(realTime);
        // Nothing for inter_1 may reach the HTTP server's real-time path or TK path, so the
        // traffic went over TCP alone.
        assertTrue(http.requests(StandInServer.REALTIME_PATH).isEmpty());
        assertNull(EventUploadTest.uploadedEvent(http, DefaultConfig.Defaults.TK_PATH, "pl_id", "inter_1"));
    }
}
