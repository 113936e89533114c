package com.velvatra.test;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The price plugin (found by name, hooked at init) prices a mediation-4 fill when the placement's
 * pl_st.bp_tk_sw is 1: its price, not the group's ecpm, becomes the revenue the app sees.
 */
@RunWith(RobolectricTestRunner.class)
public class PricePluginTest {

    private static final String STRATEGY = """
        {"init_params": {"4": {"app_key": "standin"}},
         "adapters": {"4": "com.velvatra.stubs.adapter.StandInAdapter"},
         "st_vt": 3600000, "st_addr": "${base}/v2/open/mmed_app",
         "logger": {"tk_sw": 1, "da_sw": 1, "tcp_tk_da_type": 0, "tk_h_domain": "${base}"},
         "pls": [
          {"pl_id": "plugin_on", "format": 3, "pl_st": {"bp_tk_sw": 1}, "groups": [%s]},
          {"pl_id": "plugin_off", "format": 3, "groups": [%s]}
         ],
         "app_st": {"n_l": "{}"}}
        """.formatted(group(1, "u_on"), group(2, "u_off"));

    /** A mediation-4 group of ecpm 1.0 whose content "price" (what the plugin answers) is 4. */
    private static String group(int unitId, String placementId) {
        return WaterfallRulesTest.group(unitId, placementId, "\"price\":4")
                .replace("\"mediation_id\": 9", "\"mediation_id\": 4");
    }

    /**
     * The plugin answers on its own thread after the fill: its price is applied to the loaded ad
     * info in place and kept for the infos of the show's callbacks. Without the switch, mediation
     * 4 revenue is the group's ecpm (the adapter's own revenue is not used).
     */
    @Test
    public void pluginPriceBecomesRevenueOnlyWithTheSwitch() throws Exception {
        StandInServer server = Host.startServer();
        server.setStrategy(STRATEGY.replace("${base}", server.baseUrl()));
        Host.init("app_plugin");

        MCInterstitialAd on = new MCInterstitialAd(RuntimeEnvironment.getApplication(), "plugin_on");
        Host.Events events = WaterfallRulesTest.load(on);
        MCAdInfo loaded = events.adInfo;
        Host.await("plugin price on the loaded info", () -> Math.abs(loaded.getRevenue() - 0.004) < 1e-9, 5000);
        assertEquals(0.004, showRevenue(on, events), 1e-9);

        MCInterstitialAd off = new MCInterstitialAd(RuntimeEnvironment.getApplication(), "plugin_off");
        events = WaterfallRulesTest.load(off);
        assertEquals(0.001, events.adInfo.getRevenue(), 1e-9);
        assertEquals(0.001, showRevenue(off, events), 1e-9);
    }

    /** Shows the ad and returns the revenue of its revenue callback. */
    private static double showRevenue(MCInterstitialAd ad, Host.Events events) {
        AtomicReference<MCAdInfo> paid = new AtomicReference<>();
        ad.setRevenueListener(paid::set);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad.showAd(activity, null);
        events.await("hidden");
        return paid.get().getRevenue();
    }
}
