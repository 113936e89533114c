/*
 * Supplies the helpers that this class and EventRulesTest share. init starts the server with a
 * changed logger config and inits the SDK; load waits for a load outcome; drainEvents waits for
 * queued event saves. rows and storedEvent read the SQLite tables, and uploaded and uploadedEvent
 * decode what the server received. The tests use these to follow one event from its save, through
 * the upload request, to the deletion of its row. The server and init are made once, lazily, by
 * server(), and stopped after the class.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Track (TK) and agent (DA) events go from the SDK's own code paths into velvatra.db and from
 * there to the stand-in server. One init for the class; the "tk"/"da" tasks run every 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    /**
     * Table names read by rows(); they are joined into raw SQL, and callers pass only these two.
     */
    static final String TRACK = "track_request_info";
    static final String AGENT = "agent_request_info";

    private static StandInServer server;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server with the stand-in strategy plus the given logger.tkda_d_new, then inits. */
    static StandInServer init(String appId, String tkdaDNew) throws Exception {
        StandInServer s = Host.startServer();
        // The ${base} placeholder becomes the server's base URL, so addresses in the strategy
        // point at this server.
        JSONObject strategy = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/strategy.json")),
                StandardCharsets.UTF_8).replace("${base}", s.baseUrl()));
        // Replaces any tkda_d_new the file has; getJSONObject throws when the file has no logger
        // object.
        strategy.getJSONObject("logger").put("tkda_d_new", new JSONObject(tkdaDNew));
        // Set before init, which fetches the strategy.
        s.setStrategy(strategy.toString());
        AtomicReference<MCInitResult> result = new AtomicReference<>();
        // The app key follows the app id: "app_evup" gives "key_app_evup".
        VELVATRA.init(RuntimeEnvironment.getApplication(), appId, "key_" + appId, result::set);
        Host.await("init", () -> result.get() != null, 20000);
        assertNull(result.get().getErrorMsg());
        return s;
    }

    /**
     * Synchronized and lazy, so the class's tests share one server and one init whichever test
     * runs first.
     */
    private static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = init("app_evup", "{\"tk_interval\":10000,\"da_interval\":10000}");
        }
        return server;
    }

    /** Loads an interstitial, or a rewarded ad, of a placement and waits for its answer. */
    static Object load(String placement, boolean rewarded) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // One rewarded listener serves both ad kinds. Only the load outcome is kept, as an
        // MCAdInfo or an MCError, which callers tell apart with instanceof.
        MCRewardedAdListener listener = new MCRewardedAdListener() {
            public void onAdLoaded(MCAdInfo info) { answer.set(info); }
            public void onAdLoadFailed(MCError error) { answer.set(error); }
            public void onAdDisplayed(MCAdInfo info) { }
            public void onAdClicked(MCAdInfo info) { }
            public void onAdHidden(MCAdInfo info) { }
            public void onAdDisplayFailed(MCAdInfo info, MCError error) { }
            public void onUserRewarded(MCAdInfo info, MCReward reward) { }
            public void onUserRewardFailed(MCAdInfo info) { }
            public void onRewardedVideoStarted(MCAdInfo info) { }
            public void onRewardedVideoCompleted(MCAdInfo info) { }
        };
        Context context = RuntimeEnvironment.getApplication();
        if (rewarded) {
            MCRewardedAd ad = new MCRewardedAd(context, placement);
            ad.setListener(listener);
            ad.loadAd();
        } else {
            MCInterstitialAd ad = new MCInterstitialAd(context, placement);
            ad.setListener(listener);
            ad.loadAd();
        }
        // A load that calls neither callback within 20000 ms fails the test.
        Host.await("load of " + placement, () -> answer.get() != null, 20000);
        return answer.get();
    }

    /** Waits until the event work queued so far (saves) has run. */
    static void drainEvents() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task queues behind the saves already posted, so its countdown shows they ran,
        // given that the manager runs its tasks in order.
        EventManager.getInstance().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Stored rows of a table as {is_read, JSON}. */
    static List<Object[]> rows(String table) {
        Context context = RuntimeEnvironment.getApplication();
        List<Object[]> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(context).writableDatabase()
                .rawQuery("SELECT is_read, req_content FROM " + table, null)) {
            while (c.moveToNext()) {
                rows.add(new Object[]{c.getInt(0), new JSONObject(c.getString(1))});
            }
        } catch (JSONException e) {
            // Bad stored JSON fails the test with its cause, instead of a checked exception for
            // every caller.
            throw new AssertionError(e);
        }
        return rows;
    }

    /** The first stored event whose field has the value, or null. */
    static JSONObject storedEvent(String table, String field, Object value) {
        for (Object[] row : rows(table)) {
            JSONObject event = (JSONObject) row[1];
            // Matching as strings lets 10 match the stored number 10; optString gives "" for a
            // missing field, so a non-empty value never matches it.
            if (String.valueOf(value).equals(event.optString(field))) {
                return event;
            }
        }
        return null;
    }

    /** Every event the server received on an upload path, decoded from the body's data. */
    static List<JSONObject> uploaded(StandInServer s, String path) {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (StandInServer.Request r : s.requests(path)) {
                // The body's data field is Base64 of a JSON array of events. The arrays of all
                // requests are flattened in request order into a new list that callers may extend.
                JSONArray data = new JSONArray(new String(Base64.decode(r.json().getString("data"), Base64.DEFAULT),
                        StandardCharsets.UTF_8));
                for (int i = 0; i < data.length(); i++) {
                    events.add(data.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return events;
    }

    /**
     * The first uploaded event whose field has the value, or null; it decodes every request again
     * on each call.
     */
    static JSONObject uploadedEvent(StandInServer s, String path, String field, Object value) {
        for (JSONObject event : uploaded(s, path)) {
            if (String.valueOf(value).equals(event.optString(field))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void trackEventOfALoadIsStoredThenUploadedByTheTimer() throws Exception {
        StandInServer s = server();

        assertTrue(load("inter_1", false) instanceof MCAdInfo);
        // The save of the type 10 event may still be queued after the load callback, so the table
        // is read only after the drain.
        drainEvents();

        JSONObject stored = storedEvent(TRACK, "type", 10);
        assertNotNull("type 10 of the load stored", stored);
        assertEquals("inter_1", stored.getString("pl_id"));
        String reqId = stored.getString("req_id");
        // 15000 ms leaves room for one 10000 ms run of the "tk" task after the save.
        Host.await("type 10 uploaded", () -> uploadedEvent(s, DefaultConfig.Defaults.TK_PATH, "req_id", reqId) != null,
                15000);

        JSONObject sent = uploadedEvent(s, DefaultConfig.Defaults.TK_PATH, "type", 10);
        assertEquals("inter_1", sent.getString("pl_id"));
        // Format 3 is the interstitial format, which the rules test's strategy also uses.
        assertEquals(3, sent.getInt("format"));
        assertEquals(stored.getString("ps_id"), sent.getString("ps_id"));
        // Besides data, the first request body holds sign, api_ver and a Base64 common object that
        // carries the app id passed to init.
        JSONObject body = s.requests(DefaultConfig.Defaults.TK_PATH).get(0).json();
        assertTrue(body.has("sign") && "1.0".equals(body.getString("api_ver")));
        JSONObject common = new JSONObject(new String(Base64.decode(body.getString("common"), Base64.DEFAULT),
                StandardCharsets.UTF_8));
        assertEquals("app_evup", common.getString("app_id"));
        // After a successful upload the row is deleted, which can lag behind the server receiving
        // it.
        Host.await("uploaded row deleted", () -> storedEvent(TRACK, "req_id", reqId) == null, 5000);
    }

    @Test
    public void agentEventOfInitIsStoredThenUploaded() throws Exception {
        StandInServer s = server();

        // 2004635: the time the app strategy answer took, saved during init; applying the
        // strategy flushes both stores (else the "da" task sends it).
        Host.await("DA upload", () -> uploadedEvent(s, DefaultConfig.Defaults.DA_PATH, "key", "2004635") != null,
                15000);
        JSONObject sent = uploadedEvent(s, DefaultConfig.Defaults.DA_PATH, "key", "2004635");
        assertEquals("app", sent.getJSONObject("msg_vals").getString("msg"));
        assertFalse(sent.getString("psid").isEmpty());
        // The agent row is also deleted once its upload has gone through.
        Host.await("uploaded row deleted", () -> storedEvent(AGENT, "key", "2004635") == null, 5000);
    }
}
