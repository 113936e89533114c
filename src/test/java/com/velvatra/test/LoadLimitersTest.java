/*
 * Starts the StandInServer with stubs/strategy.json, adds two native placements and a
 * banner-format request cap to that strategy, initializes the SDK once, then checks three limits
 * in turn: a request cap on one ad source, a pacing interval that starts after an impression, and
 * a format-wide request cap. For each limit, a first load fills and a second load is refused.
 * loadNative and loadBanner wait for the listener callbacks and return one object, either an
 * MCAdInfo or an MCError. Every window is 600000 ms, so the second load always falls inside it.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.nativead.api.MCNativeAdListener;
import com.velvatra.nativead.api.MCNativeAdLoader;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The load limiters of the 002 part (ecpm.ImpressionCounter, ecpm.MediationFilter) as the load
 * pipeline calls them, over FrequencyControl. One scenario: the SDK starts once.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadLimitersTest {

    /**
     * The adapter-level message expected for a refused ad source. It is compared for equality, so
     * any change in its wording fails both ad-source checks.
     */
    private static final String AD_SOURCE_LIMIT = "The adSource load too many times within the specified time period.";

    /**
     * Assigned inside the test method. If Host.startServer throws, it stays null, which is why
     * tearDown checks for null.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loadLimitersBlockThroughFrequencyControl() throws Exception {
        // The server's baseUrl replaces every ${base} placeholder before the file is parsed, so
        // the strategy's addresses point at this server.
        server = Host.startServer();
        JSONObject strategy = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/strategy.json")),
                StandardCharsets.UTF_8).replace("${base}", server.baseUrl()));
        // This array belongs to the parsed strategy, so anything appended to it is included when
        // strategy.toString() runs later.
        JSONArray pls = strategy.getJSONArray("pls");
        // A cap of 1 request per 600000 ms: the first load of nat_req_cap is allowed and a second
        // one within ten minutes is not.
        pls.put(nativePlacement("nat_req_cap", 11, new JSONObject().put("req_cap_num", 1).put("req_cap_intvl", 600000)));
        // Pacing of 600000 ms on unit 12. The first load of this placement records an impression,
        // so the second load falls inside the pacing window.
        pls.put(nativePlacement("nat_unit_pacing", 12, new JSONObject().put("pacing", 600000)));
        // Request cap of the banner format (code 2): one load start per ten minutes.
        strategy.put("nw_f_s", new JSONObject().put("req_cap",
                new JSONObject().put("-1_2", new JSONObject().put("num", 1).put("intvl", 600000))));
        // Must be set before init, because init fetches this strategy from the server.
        server.setStrategy(strategy.toString());
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<MCInitResult> result = new AtomicReference<>();
        VELVATRA.init(context, "app_limits", "key_limits", result::set);
        // Waits up to 20 s for any init result. An init error is not asserted here; it would show
        // up as failed loads below.
        Host.await("init result", () -> result.get() != null, 20000);

        // Ad source request cap (ImpressionCounter.getRuleCount): the adapter is not asked again.
        assertTrue(loadNative(context, "nat_req_cap", false) instanceof MCAdInfo);
        // The same placement is loaded again within the cap window. adapterError reads the first
        // entry of the adapter error map, which fits the single group of this placement.
        assertEquals(AD_SOURCE_LIMIT, adapterError(loadNative(context, "nat_req_cap", false)));

        // Ad source pacing after an impression (MediationFilter.checkFormatCap).
        assertTrue(loadNative(context, "nat_unit_pacing", true) instanceof MCAdInfo);
        // This load has no impression of its own. The refusal comes from pacing that started with
        // the impression of the previous load.
        assertEquals(AD_SOURCE_LIMIT, adapterError(loadNative(context, "nat_unit_pacing", false)));

        // Format request cap (ImpressionCounter.getPlacementCount, counted by recordPlacementShow):
        // error 2024; native loads above did not count toward it.
        assertTrue(loadBanner(context) instanceof MCAdInfo);
        // Only the code:2024 text must appear somewhere in the error message. Both native
        // placements had already loaded, so a failure here shows that native loads did not count
        // toward the banner cap.
        assertTrue(((MCError) loadBanner(context)).getMessage().contains("code:2024"));
    }

    /**
     * Fills the given group in place with mediation 9, the unit id, weight 1, ecpm 1.0, and
     * content naming placement u_<plId> at price 2.5. It then wraps the group as a format-0
     * placement. For example, ("nat_req_cap", 11, cap) gives pl_id nat_req_cap, unit 11 and
     * content placement_id u_nat_req_cap.
     */
    private static JSONObject nativePlacement(String plId, int unitId, JSONObject group) throws Exception {
        group.put("mediation_id", 9).put("unit_id", unitId).put("imp_weight", 1).put("ecpm", 1.0)
                .put("content", "{\"placement_id\":\"u_" + plId + "\",\"price\":2.5}");
        return new JSONObject().put("pl_id", plId).put("format", 0).put("groups", new JSONArray().put(group));
    }

    /**
     * Casts to MCError, so passing an MCAdInfo throws ClassCastException. With more than one
     * adapter error, the map's iteration order decides which message comes back.
     */
    private static String adapterError(Object error) {
        return ((MCError) error).getAdapterErrorMap().values().iterator().next().getMediatedNetworkErrorMessage();
    }

    /** Loads a native ad; with impress, registers its view so that the impression is counted. */
    private static Object loadNative(Context context, String pl, boolean impress) {
        AtomicReference<Object> out = new AtomicReference<>();
        AtomicReference<MCAdInfo> shown = new AtomicReference<>();
        // A new loader on every call, so each load goes through the placement's limits again.
        MCNativeAdLoader loader = new MCNativeAdLoader(context, pl);
        loader.setNativeAdListener(new MCNativeAdListener() {
            public void onAdLoaded(MCNativeAdView view, MCAdInfo info) {
                out.set(info);
            }

            public void onAdLoadFailed(MCError error) {
                out.set(error);
            }

            public void onAdDisplayed(MCAdInfo info) {
                shown.set(info);
            }

            public void onAdClicked(MCAdInfo info) {
            }

            public void onAdHidden(MCAdInfo info) {
            }
        });
        loader.loadAd();
        // Waits up to 15 s for either onAdLoaded or onAdLoadFailed.
        Host.await("load " + pl, () -> out.get() != null, 15000);
        // An impression is only attempted after a successful load; a failed load's error is
        // returned unchanged.
        if (impress && out.get() instanceof MCAdInfo) {
            FrameLayout container = new FrameLayout(context);
            View view = new View(context);
            container.addView(view);
            // Registering the view inside a container is how this test gets onAdDisplayed. The
            // wait below allows 5 s for it.
            loader.registerClickableViews(Collections.singletonList(view), container, (MCAdInfo) out.get());
            Host.await("impression " + pl, () -> shown.get() != null, 5000);
        }
        return out.get();
    }

    private static Object loadBanner(Context context) {
        AtomicReference<Object> out = new AtomicReference<>();
        // Each call makes a new MCAdView on banner_1, a placement from stubs/strategy.json.
        MCAdView banner = new MCAdView(context, "banner_1");
        banner.setListener(new MCAdViewAdListener() {
            public void onAdLoaded(MCAdInfo info) {
                out.set(info);
            }

            public void onAdLoadFailed(MCError error) {
                out.set(error);
            }

            public void onAdDisplayed(MCAdInfo info) {
            }

            public void onAdClicked(MCAdInfo info) {
            }

            public void onAdHidden(MCAdInfo info) {
            }

            public void onAdDisplayFailed(MCAdInfo info, MCError error) {
            }

            public void onAdExpanded(MCAdInfo info) {
            }

            public void onAdCollapsed(MCAdInfo info) {
            }
        });
        banner.loadAd();
        Host.await("banner load", () -> out.get() != null, 15000);
        // Stops auto refresh once the first result is in, so no refresh load counts against the
        // format cap or runs on into the next step.
        banner.stopAutoRefresh();
        return out.get();
    }
}
