/*
 * Writes an Android id and several SDK settings before init: channel, sub-channel, refused
 * consent, a denied device field, a developer GAID and a custom rule. It then reads the first
 * strategy request the StandInServer recorded and checks where each value lands. The request body
 * holds two Base64-encoded JSON objects under keys p and p2, which decode opens. Every setting is
 * made before init so that this first request carries it.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.velvatra.core.api.MCDevPrivacyConfig;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Settings and privacy calls reach the strategy request's parameters. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyParamsTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Decodes the Base64 string under key and parses it as UTF-8 JSON. A missing key makes
     * getString throw JSONException.
     */
    private static JSONObject decode(JSONObject body, String key) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(body.getString(key)), StandardCharsets.UTF_8));
    }

    @Test
    public void settingsAndPrivacyReachStrategyRequestParams() throws Exception {
        server = Host.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // A real Android id is present, so the empty android_id in p2 shows the value was
        // withheld, not absent.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "aid_1");
        VELVATRA.setChannel("ch_1");
        VELVATRA.setSubChannel("sub_1");
        VELVATRA.setHasUserConsent(context, false);
        VELVATRA.deniedUploadDeviceInfo("android_id");
        MCDevPrivacyConfig devConfig = new MCDevPrivacyConfig();
        devConfig.setDevGaid("gaid_dev");
        VELVATRA.setDevPrivacyConfig(devConfig);
        // The value is the string "42". It comes back as a string in p.custom and as the number 42
        // in p2.user_num.
        VELVATRA.setCustomRule(Collections.<String, Object>singletonMap("user_number", "42"));
        AtomicReference<MCInitResult> result = new AtomicReference<>();

        VELVATRA.init(context, "app_privacy", "key_privacy", result::set);

        Host.await("init result", () -> result.get() != null, 20000);
        // get(0) is the first recorded strategy request, the one init sent.
        JSONObject body = server.requests(StandInServer.STRATEGY_PATH).get(0).json();
        JSONObject p = decode(body, "p");
        JSONObject p2 = decode(body, "p2");
        assertEquals("app_privacy", p.getString("app_id"));
        assertEquals("ch_1", p.getString("channel"));
        assertEquals("sub_1", p.getString("sub_channel"));
        // consent refused: no install id, gdpr flag 1 + status refused 2
        assertEquals("", p.getString("upid"));
        assertEquals("12", p.getString("gdpr_cs"));
        assertEquals("42", p.getJSONObject("custom").getString("user_number"));
        // Empty even though ANDROID_ID was set: this is the field denied by
        // deniedUploadDeviceInfo.
        assertEquals("", p2.getString("android_id"));
        // The developer GAID goes into p2 under device_set.set_gaid.
        assertEquals("gaid_dev", p2.getJSONObject("device_set").getString("set_gaid"));
        assertEquals(42L, p2.getLong("user_num"));
    }
}
