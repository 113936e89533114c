package com.velvatra.test;

import static com.velvatra.test.EventUploadTest.AGENT;
import static com.velvatra.test.EventUploadTest.TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.dispatch2.TaskScheduler;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The strategy's event rules (logger.tkda_d_new): no-send lists keep events out of the store, a
 * send-at-once list starts an upload, and a failed upload puts its rows back and backs off.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    private static StandInServer server;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static synchronized StandInServer server() throws Exception {
        if (server == null) {
            // Type 12 (filled) and DA 2004743 of interstitials (format 3) are not sent; type 10
            // (load start) of rewarded ads (format 1) is sent at once.
            server = EventUploadTest.init("app_evrules", "{\"tk_interval\":10000,\"da_interval\":10000,"
                    + "\"tk_no_t_ft\":{\"12\":[3]},\"da_not_keys_ft\":{\"2004743\":[3]},"
                    + "\"tk_rt_t_ft\":{\"10\":[1]}}");
        }
        return server;
    }

    private static boolean has(List<JSONObject> events, String field, Object value, String plId) {
        for (JSONObject event : events) {
            if (String.valueOf(value).equals(event.optString(field)) && plId.equals(event.optString("pl_id"))) {
                return true;
            }
        }
        return false;
    }

    /** Stored and uploaded events together (the timer may have sent some already). */
    private static List<JSONObject> seen(StandInServer s, String table, String path) {
        List<JSONObject> events = EventUploadTest.uploaded(s, path);
        for (Object[] row : EventUploadTest.rows(table)) {
            events.add((JSONObject) row[1]);
        }
        return events;
    }

    @Test
    public void eventsOnTheNoSendListsAreNotStored() throws Exception {
        StandInServer s = server();

        assertTrue(EventUploadTest.load("inter_1", false) instanceof MCAdInfo);
        EventUploadTest.drainEvents();

        List<JSONObject> tracks = seen(s, TRACK, DefaultConfig.Defaults.TK_PATH);
        assertTrue(has(tracks, "type", 10, "inter_1"));
        assertTrue(has(tracks, "type", 2, "inter_1"));
        assertTrue("type 12 of format 3 is on the no-send list", !has(tracks, "type", 12, "inter_1"));
        List<JSONObject> agents = seen(s, AGENT, DefaultConfig.Defaults.DA_PATH);
        assertTrue("DA 2004743 of format 3 is on the no-send list", !has(agents, "key", "2004743", "inter_1"));
    }

    /** is_read of the stored type 10 row of a request, -1 when there is none. */
    private static int type10Status(String reqId) {
        for (Object[] row : EventUploadTest.rows(TRACK)) {
            JSONObject event = (JSONObject) row[1];
            if (event.optInt("type") == 10 && reqId.equals(event.optString("req_id"))) {
                return (Integer) row[0];
            }
        }
        return -1;
    }

    @Test
    public void failedUploadPutsRowsBackAndBacksOffUntilALaterSuccess() throws Exception {
        StandInServer s = server();
        s.answer(DefaultConfig.Defaults.TK_PATH, new StandInServer.Answer(500, "err", Collections.emptyMap()));

        // Type 10 of a rewarded load is on the send-at-once list: storing it starts an upload.
        assertTrue(EventUploadTest.load("reward_1", true) instanceof MCAdInfo);
        Host.await("upload of type 10", () -> has(EventUploadTest.uploaded(s, DefaultConfig.Defaults.TK_PATH),
                "type", 10, "reward_1"), 10000);
        String id = EventUploadTest.uploadedEvent(s, DefaultConfig.Defaults.TK_PATH, "pl_id", "reward_1")
                .getString("req_id");
        TaskScheduler.ScheduledTask tk = TaskScheduler.getInstance().tasks.get("tk");
        Host.await("row back to pending, backoff grown", () -> type10Status(id) == 0 && tk.backoffCount > 0, 5000);
        assertEquals(tk.delay << tk.backoffCount, tk.getBackoffDelay());

        s.answer(DefaultConfig.Defaults.TK_PATH, null);
        int before = s.requests(DefaultConfig.Defaults.TK_PATH).size();
        // What the "tk" task runs each time it fires.
        EventManager.getInstance().flushTrack(false);
        Host.await("row sent and deleted, backoff reset", () -> type10Status(id) == -1 && tk.backoffCount == 0,
                10000);
        assertTrue(s.requests(DefaultConfig.Defaults.TK_PATH).size() > before);
    }
}
