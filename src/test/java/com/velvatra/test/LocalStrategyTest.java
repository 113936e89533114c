package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A slow server: init answers from the strategy in the app's assets once the set wait is over, and
 * the mediation switch listener hears the old and new strategies when the server's arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStrategyTest {

    /**
     * The asset strategy: network 8, where the server's (stubs/strategy.json) has network 9. The SDK
     * counts a change of the single init_params key as a mediation switch.
     */
    private static final String ASSET_STRATEGY = """
        {"init_params": {"8": {"app_key": "asset"}},
         "adapters": {"8": "com.velvatra.stubs.adapter.StandInAdapter"}}
        """;

    private static StandInServer server;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Serves dir/appId.json (Base64 of {"data": strategy}, as the SDK reads it) from the app's
     * assets. Robolectric serves no asset folder here, so the file goes in an assets-only zip
     * that is added to the app's AssetManager.
     */
    private static void addAssetStrategy(String dir, String appId, String strategy) throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/" + dir + "/" + appId + ".json"));
            out.write(Base64.getEncoder().encode(("{\"data\":" + strategy + "}").getBytes(StandardCharsets.UTF_8)));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
    }

    @Test
    public void slowServerInitUsesAssetStrategyThenReportsTheSwitch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addAssetStrategy("velvatra", "app_local", ASSET_STRATEGY);
        // Bound but not started: the strategy request waits in its backlog until start().
        server = new StandInServer("stubs/strategy.json");
        DefaultConfig.Defaults.setServer(server.baseUrl());
        List<String[]> switches = new CopyOnWriteArrayList<>();
        VELVATRA.setMediationSwitchListener((oldConfig, newConfig) -> switches.add(new String[]{oldConfig, newConfig}));
        VELVATRA.setLocalStrategyAssetPath(context, "velvatra");
        VELVATRA.setTimeoutForWaitingSetting(100);

        long start = System.currentTimeMillis();
        assertEquals(Collections.singletonList(8), Host.init("app_local").getSuccessMediationIdList());
        long took = System.currentTimeMillis() - start;
        // well before the 5 s wait used when the app sets none
        assertTrue("init took " + took + " ms", took < 4000);

        server.start();
        Host.await("switch", () -> !switches.isEmpty(), 20000);
        assertEquals("asset", new JSONObject(switches.get(0)[0]).getJSONObject("init_params")
                .getJSONObject("8").getString("app_key"));
        assertEquals("standin", new JSONObject(switches.get(0)[1]).getJSONObject("init_params")
                .getJSONObject("9").getString("app_key"));
    }
}
