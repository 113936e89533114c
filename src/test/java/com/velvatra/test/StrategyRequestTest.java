/*
 * Before each test, the SDK's static singletons and strategy fields are cleared so init runs as in
 * a new process; SharedPreferences and the server's answers are then set per test. Each test
 * drives one branch of the strategy path: a fresh cached strategy answers with no request, an
 * expired one is fetched again, a 500 falls back to a pre strategy in the assets, and a 302
 * without location or a 699 kill answer fails init. Also covered: a strategy without init params
 * is refused, a real-time placement request adds a placement, and start before init fails while
 * start after initWithoutStart succeeds. Per these assertions, getRuleSource returns 1 for the
 * server, 2 for the cache and 3 for the asset pre strategy.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.stubs.server.StandInServer;
import com.velvatra.stubs.server.StandInServer.Answer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app strategy request of init: cache, server, pre strategy fallback, kill switch, parsing. */
@RunWith(RobolectricTestRunner.class)
public class StrategyRequestTest {

    /**
     * Used both as the init app id and as the SharedPreferences key where storeStrategy writes.
     */
    private static final String APP = "app_st";
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test, so they are cleared before the server starts and before any
        // init.
        resetSdk();
        server = Host.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new process as far as the SDK's singletons go; the app's storage stays. */
    private static void resetSdk() {
        SdkManager.instance = null;
        AppStrategyManager.instance = null;
        AppStrategyManager.staticAppStrategy = null;
        AppStrategyManager.strategyCache = null;
        // Also clears forceRefresh, so a flag left by an earlier test cannot force a request.
        AppStrategyManager.forceRefresh = false;
    }

    private String strategy() throws Exception {
        // Read fresh on each call, so ${base} always holds this test's server address.
        return new String(Files.readAllBytes(Paths.get("stubs/strategy.json")), StandardCharsets.UTF_8)
                .replace("${base}", server.baseUrl());
    }

    private void storeStrategy(long updateTime) throws Exception {
        // update_time sets the cache's age. The current time counts as fresh; two hours back is
        // treated as expired by expiredCachedStrategyIsRequestedAnew.
        JSONObject json = new JSONObject(strategy()).put("update_time", updateTime);
        // commit writes synchronously, so the entry is stored before init reads it.
        context.getSharedPreferences("velvatra_strategy", Context.MODE_PRIVATE).edit()
                .putString(APP, json.toString()).commit();
    }

    private MCInitResult init() {
        AtomicReference<MCInitResult> result = new AtomicReference<>();
        VELVATRA.init(context, APP, "key_st", result::set);
        Host.await("init result", () -> result.get() != null, 20000);
        return result.get();
    }

    @Test
    public void validCachedStrategyAnswersInitWithoutRequest() throws Exception {
        storeStrategy(System.currentTimeMillis());

        MCInitResult result = init();

        assertNull(result.getErrorMsg());
        assertEquals("2", SdkManager.getInstance().getRuleSource());
        assertEquals(0, server.requests(StandInServer.STRATEGY_PATH).size());
    }

    @Test
    public void expiredCachedStrategyIsRequestedAnew() throws Exception {
        // 2 * 3600000 ms puts the stored strategy two hours in the past.
        storeStrategy(System.currentTimeMillis() - 2 * 3600000L);

        MCInitResult result = init();

        assertNull(result.getErrorMsg());
        assertEquals("1", SdkManager.getInstance().getRuleSource());
        assertEquals(1, server.requests(StandInServer.STRATEGY_PATH).size());
    }

    @Test
    public void serverErrorFallsBackToAssetPreStrategy() throws Exception {
        // The pre strategy file wraps the server's strategy under data, next to sdk_ver and
        // app_id.
        String content = new JSONObject().put("sdk_ver", "4.2.11").put("app_id", APP)
                .put("data", new JSONObject(strategy())).toString();
        File apk = File.createTempFile("pre", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/velvatra_pre/" + APP + ".json"));
            // The entry is Base64 of that JSON, placed at assets/velvatra_pre/app_st.json inside a
            // zip.
            zip.write(Base64.getEncoder().encode(content.getBytes(StandardCharsets.UTF_8)));
            zip.closeEntry();
        }
        // addAssetPath is reached by reflection to add the zip's assets to the app's AssetManager.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), apk.getPath());
        VELVATRA.setLocalStrategyAssetPath(context, "velvatra_pre");
        // Any strategy request now gets a 500 with an empty body, which leads init to the asset
        // fallback.
        server.answer(StandInServer.STRATEGY_PATH, new Answer(500, "", null));

        MCInitResult result = init();

        assertNull(result.getErrorMsg());
        assertTrue(result.getSuccessMediationIdList().contains(9));
        assertEquals("3", SdkManager.getInstance().getRuleSource());
        // The request count stays one, so the failure was not retried.
        assertEquals(1, server.requests(StandInServer.STRATEGY_PATH).size());
        // the pre strategy is the one in use: its placements are found
        assertNotNull(AppStrategyManager.getInstance(context).getPlaceSetting("inter_1"));
    }

    @Test
    public void redirectWithoutLocationAnswersInitWithError() throws Exception {
        // Empty headers, so the redirect has no Location to follow.
        server.answer(StandInServer.STRATEGY_PATH, new Answer(302, "", null));

        MCInitResult result = init();

        assertTrue(result.getErrorMsg().contains("302"));
    }

    @Test
    public void killSwitchMarksAppDeletedAndRefusesLaterRequests() throws Exception {
        // The Req-Next-Time header carries a time one hour ahead, which the SDK stores as the
        // delete marker.
        long nextTime = System.currentTimeMillis() + 3600000L;
        server.answer(StandInServer.STRATEGY_PATH,
                new Answer(699, "", Collections.singletonMap("Req-Next-Time", String.valueOf(nextTime))));

        MCInitResult first = init();
        // The marker may be written after init answers, so the test waits until it equals
        // nextTime.
        Host.await("delete marker", () -> context.getSharedPreferences("velvatra_app_is_delete",
                Context.MODE_PRIVATE).getLong("is_delete", 0L) == nextTime, 5000);

        // Singletons are cleared but the stored marker stays. The second init must refuse without
        // contacting the server, which the count of one request below proves.
        resetSdk();
        MCInitResult second = init();

        assertTrue(first.getErrorMsg().contains("699"));
        assertTrue(second.getErrorMsg().contains("suspended"));
        assertEquals(1, server.requests(StandInServer.STRATEGY_PATH).size());
    }

    @Test
    public void strategyWithoutInitParamsIsRejected() throws Exception {
        // init_params keeps key 9 but maps it to an empty object.
        server.setStrategy(new JSONObject(strategy()).put("init_params", new JSONObject().put("9", new JSONObject())).toString());

        MCInitResult result = init();

        assertTrue(result.getErrorMsg().contains("return empty"));
        // The refused strategy supplies no placements: inter_1 is not found.
        assertNull(AppStrategyManager.getInstance(context).getPlaceSetting("inter_1"));
    }

    @Test
    public void realTimePlacementRequestOverlaysStrategy() throws Exception {
        // rt_enable 1 in tcp_cfg lets placement lookups go to the real-time path.
        server.setStrategy(new JSONObject(strategy())
                .put("tcp_cfg", new JSONObject().put("rt_enable", 1).put("tcp_enable", 2)).toString());
        // A copy of the first placement renamed rt_pl. It is absent from the app strategy, so only
        // the real-time answer can supply it.
        JSONObject placement = new JSONObject(strategy()).getJSONArray("pls").getJSONObject(0).put("pl_id", "rt_pl");
        server.answer(StandInServer.REALTIME_PATH, new Answer(200, new JSONObject().put("code", 0)
                .put("data", new JSONObject().put("pls", new JSONArray().put(placement))).toString(), null));
        init();
        AtomicReference<RemoteConfig> answered = new AtomicReference<>();

        AppStrategyManager.getInstance(context).requestStrategyForLoadAuto(null, "rt_pl", null,
                new AppStrategyManager.StrategyCallback() {
                    @Override
                    public void onStrategy(RemoteConfig strategy) {
                        answered.set(strategy);
                    }

                    @Override
                    public void onError(String error) {
                    }
                });

        Host.await("real-time answer", () -> answered.get() != null, 10000);
        assertNotNull(AppStrategyManager.getInstance(context).getPlaceSetting("rt_pl"));
        boolean sent = false;
        for (StandInServer.Request request : server.requests(StandInServer.REALTIME_PATH)) {
            // The flag becomes true if any real-time request asked for placement rt_pl.
            sent |= request.query.contains("type=placement") && request.query.contains("placement_ids=rt_pl");
        }
        assertTrue(sent);
    }

    @Test
    public void initWithoutStartThenStartReachesSuccess() {
        AtomicReference<MCInitResult> early = new AtomicReference<>();
        AtomicReference<MCInitResult> result = new AtomicReference<>();

        // Called before any init, so this first start must answer "call init() first".
        VELVATRA.start(early::set);
        VELVATRA.initWithoutStart(context, APP, "key_st");
        VELVATRA.start(result::set);

        // Waits for both answers, since either may arrive on another thread.
        Host.await("start result", () -> early.get() != null && result.get() != null, 20000);
        assertTrue(early.get().getErrorMsg().contains("call init() first"));
        assertNull(result.get().getErrorMsg());
        assertTrue(result.get().getSuccessMediationIdList().contains(9));
        assertEquals(1, server.requests(StandInServer.STRATEGY_PATH).size());
    }
}
