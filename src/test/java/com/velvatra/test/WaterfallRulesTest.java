package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.splash.api.MCAppOpenAd;
import com.velvatra.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The rules a full-screen load and show rest on, each on its own placement of one strategy (the
 * SDK is inited once for the class).
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallRulesTest {

    /** Serial loads across placements, each new one waiting up to 60 s for another to end. */
    private static final String SERIAL = "[{\"range\": [0, 100], \"st\": {\"cs_w_mode\": 1, \"cs_w_t\": 60000}}]";

    private static final String STRATEGY = """
        {"init_params": {"9": {"app_key": "standin"}},
         "adapters": {"9": "com.velvatra.stubs.adapter.StandInAdapter"},
         "st_vt": 3600000, "st_addr": "${base}/v2/open/mmed_app",
         "logger": {"tk_sw": 1, "da_sw": 1, "tcp_tk_da_type": 0, "tk_h_domain": "${base}"},
         "pls": [
          {"pl_id": "wf_next", "format": 3, "parallel_req_num": 1, "groups": [%s, %s]},
          {"pl_id": "wf_none", "format": 3, "groups": [%s, %s]},
          {"pl_id": "wf_price", "format": 3, "lscb_type": 2, "groups": [%s, %s, %s]},
          {"pl_id": "wf_caps_d", "format": 3, "mg_st": {"caps_d": 1}, "groups": [%s]},
          {"pl_id": "wf_caps_h", "format": 3, "mg_st": {"caps_h": 1}, "groups": [%s]},
          {"pl_id": "wf_pacing", "format": 3, "mg_st": {"pacing": 600000}, "groups": [%s]},
          {"pl_id": "wf_src_caps", "format": 3, "groups": [%s]},
          {"pl_id": "wf_show_fail", "format": 3, "groups": [%s]},
          {"pl_id": "wf_open_slow", "format": 4, "lscb_type": 2, "lscb_price_t": 200, "groups": [%s]},
          {"pl_id": "wf_open_wait", "format": 4, "groups": [%s]},
          {"pl_id": "wf_not_ready", "format": 3, "lscb_type": 2, "groups": [%s, %s]},
          {"pl_id": "wf_stale", "format": 3, "groups": [%s]},
          {"pl_id": "wf_show_close", "format": 3, "pl_st": {"autoload_t": [5]}, "mg_st": {}, "groups": [%s]},
          {"pl_id": "wf_serial_a", "format": 3, "pl_st": {"anr_dyna_st": %s}, "groups": [%s]},
          {"pl_id": "wf_serial_b", "format": 3, "pl_st": {"anr_dyna_st": %s}, "groups": [%s]}
         ],
         "app_st": {"n_l": "{}", "anr_dyna_sw": 1}}
        """.formatted(
            group(11, "u_empty", "\"fill\":0"), group(12, "u_next", "\"price\":2"),
            group(21, "u_none_a", "\"fill\":0"), group(22, "u_none_b", "\"fill\":0"),
            group(31, "u_low", "\"price\":1"), group(32, "u_high", "\"price\":5"), group(33, "u_mid", "\"price\":3"),
            group(41, "u_caps_d", "\"price\":2"), group(42, "u_caps_h", "\"price\":2"),
            group(51, "u_pacing", "\"price\":2"),
            // the source's own daily cap of one impression
            group(61, "u_src_caps", "\"price\":2").replace("\"ecpm\"", "\"caps_d\": 1, \"ecpm\""),
            group(71, "u_show_fail", "\"show_fail\":1"),
            group(81, "u_open_slow", "\"delay_ms\":1000"), group(91, "u_open_wait", "\"delay_ms\":1000"),
            group(101, "u_nr_high", "\"price\":5"), group(102, "u_nr_low", "\"price\":3"),
            group(111, "u_stale", "\"price\":2"), group(121, "u_show_close", "\"price\":2"),
            SERIAL, group(131, "u_serial_a", "\"price\":2"), SERIAL, group(132, "u_serial_b", "\"price\":2"));

    private static StandInServer server;

    /** One StandIn group: its unit id, then its content keys (the network placement id first). */
    static String group(int unitId, String placementId, String content) {
        String json = "{\"placement_id\":\"" + placementId + "\"," + content + "}";
        return "{\"mediation_id\": 9, \"unit_id\": " + unitId + ", \"imp_weight\": 1, \"ecpm\": 1.0,"
                + " \"content\": \"" + json.replace("\"", "\\\"") + "\"}";
    }

    @Before
    public void initOnce() throws Exception {
        if (server == null) {
            server = Host.startServer();
            server.setStrategy(STRATEGY.replace("${base}", server.baseUrl()));
            Host.init("app_rules");
        }
    }

    static Host.Events load(MCInterstitialAd ad) {
        Host.Events events = new Host.Events();
        ad.setListener(events);
        ad.setAdExListener(events);
        ad.setRevenueListener(events);
        ad.loadAd();
        events.await("loadFinished");
        return events;
    }

    private static MCInterstitialAd ad(String placementId) {
        return new MCInterstitialAd(RuntimeEnvironment.getApplication(), placementId);
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** One source at a time: the first gives no fill, so the waterfall goes on to the second. */
    @Test
    public void failedSourceFallsToNextOne() {
        Host.Events events = load(ad("wf_next"));

        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertEquals("u_next", events.adInfo.getNetworkPlacementId());
    }

    @Test
    public void allSourcesFailingReportsLoadFailedWithTheirErrors() {
        Host.Events events = load(ad("wf_none"));

        assertEquals(Arrays.asList("loadFailed", "loadFinished"), events.names);
        assertEquals(MCAdapterError.ERROR_CODE_AD_LOAD_FAILED, events.error.getCode());
        Map<String, MCAdapterError> errors = events.error.getAdapterErrorMap();
        assertEquals(2, errors.size());
        assertEquals("no fill", errors.get("u_none_a").getMediatedNetworkErrorMessage());
        assertEquals("no fill", errors.get("u_none_b").getMediatedNetworkErrorMessage());
    }

    /** lscb_type 2 waits for all three prices; the cache ranks by price and shows the best. */
    @Test
    public void highestPriceIsLoadedAndShown() {
        MCInterstitialAd ad = ad("wf_price");
        Host.Events events = load(ad);
        assertEquals(Arrays.asList("loaded", "loadFinished"), events.names);
        assertEquals("u_high", events.adInfo.getNetworkPlacementId());
        assertEquals(3, ad.checkStatusInfo().getAdInfoList().size());

        ad.showAd(activity(), null);
        events.await("hidden");
        assertEquals("u_high", events.adInfo.getNetworkPlacementId());
        assertEquals(0.005, events.adInfo.getRevenue(), 1e-9);
    }

    /**
     * After one show, the placement's daily cap and its pacing refuse the next load with their
     * codes (2003, 2004); a source's own daily cap refuses that source, so the load fails with it.
     */
    @Test
    public void capsAndPacingRefuseTheNextLoad() {
        assertTrue(showThenLoad("wf_caps_d").error.getMessage().contains("code:2003,"));
        assertTrue(showThenLoad("wf_pacing").error.getMessage().contains("code:2004,"));
        MCError sourceCapped = showThenLoad("wf_src_caps").error;
        assertEquals(MCAdapterError.ERROR_CODE_AD_LOAD_FAILED, sourceCapped.getCode());
        assertTrue(sourceCapped.getAdapterErrorMap().get("u_src_caps").getMediatedNetworkErrorMessage()
                .contains("too many times"));
    }

    /** A show at this hour yesterday does not count toward today's hourly cap. */
    @Test
    public void hourlyCapOfYesterdayDoesNotRefuseToday() {
        Context context = RuntimeEnvironment.getApplication();
        MCInterstitialAd ad = ad("wf_caps_h");
        Host.Events first = load(ad);
        ad.showAd(activity(), null);
        first.await("hidden");
        // The show moves back a day, in the store and on the counter's clock.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatabaseHelper.getInstance(context).writableDatabase().execSQL(
                "UPDATE ad_frequency SET month = ?, day = ? WHERE placement_id = ?",
                new Object[]{yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), "wf_caps_h"});
        FrequencyControl counter = FrequencyControl.getInstance(context);
        counter.month = FrequencyControl.monthOf(yesterday.getTime());
        counter.day = yesterday.get(Calendar.DAY_OF_MONTH);
        counter.nextRefreshMillis = 0;

        assertEquals(Arrays.asList("loaded", "loadFinished"), load(ad).names);
    }

    private static Host.Events showThenLoad(String placementId) {
        MCInterstitialAd ad = ad(placementId);
        Host.Events first = load(ad);
        ad.showAd(activity(), null);
        first.await("hidden");
        Host.Events second = load(ad);
        assertEquals(placementId, Arrays.asList("loadFailed", "loadFinished"), second.names);
        return second;
    }

    /**
     * A cached ad that is no longer ready is passed over at show for the next ready one, and no
     * longer blocks the same source's new ad from the cache.
     */
    @Test
    public void notReadyCachedAdIsPassedOver() {
        MCInterstitialAd ad = ad("wf_not_ready");
        Host.Events events = load(ad);
        ad.coreAd.delegate.getCachedAds().get(0).getMediationAdapter().destroy();
        ad.showAd(activity(), null);
        events.await("hidden");
        assertEquals(Arrays.asList("loaded", "loadFinished", "displayed", "revenue", "hidden"), events.names);
        assertEquals("u_nr_low", events.adInfo.getNetworkPlacementId());

        MCInterstitialAd stale = ad("wf_stale");
        load(stale);
        stale.coreAd.delegate.getCachedAds().get(0).getMediationAdapter().destroy();
        assertEquals(Arrays.asList("loaded", "loadFinished"), load(stale).names);
        assertTrue(stale.isReady());
    }

    /** With serial loads on, a new placement asked for after the last load ended starts at once. */
    @Test
    public void serialLoadStartsAtOnceWhenNoneRuns() {
        load(ad("wf_serial_a"));
        assertEquals(Arrays.asList("loaded", "loadFinished"), load(ad("wf_serial_b")).names);
    }

    /** With show-close auto load (autoload_t 5), hiding the ad starts the next load. */
    @Test
    public void hidingTheAdStartsTheShowCloseLoad() {
        MCInterstitialAd ad = ad("wf_show_close");
        Host.Events events = load(ad);
        ad.showAd(activity(), null);
        events.await("hidden");
        Host.await("the show-close load", ad::isReady, 5000);
    }

    @Test
    public void adapterFailingToShowReportsDisplayFailed() {
        MCInterstitialAd ad = ad("wf_show_fail");
        Host.Events events = load(ad);
        ad.showAd(activity(), null);
        events.await("displayFailed");

        assertEquals(Arrays.asList("loaded", "loadFinished", "displayFailed"), events.names);
        assertEquals(MCAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, events.error.getCode());
        assertEquals(MCAdapterError.ERROR_CODE_AD_DISPLAY_FAILED,
                events.error.getAdapterErrorMap().get("u_show_fail").getErrorCode());
        assertFalse(ad.isReady());
    }

    /**
     * An app-open load slower than its fetch timeout calls onAdLoadTimeout, then onAdLoaded when
     * the ad comes: the timeout from the placement's lscb_price_t (lscb_type 2) or from the app.
     */
    @Test
    public void slowAppOpenLoadReportsTimeoutThenLoaded() {
        assertEquals(Arrays.asList("loadTimeout", "loaded", "loadFinished"),
                loadAppOpen(new MCAppOpenAd(RuntimeEnvironment.getApplication(), "wf_open_slow")));
        assertEquals(Arrays.asList("loadTimeout", "loaded", "loadFinished"),
                loadAppOpen(new MCAppOpenAd(RuntimeEnvironment.getApplication(), "wf_open_wait", 200)));
    }

    private static List<String> loadAppOpen(MCAppOpenAd ad) {
        Host.Events events = new Host.Events();
        ad.setListener(events);
        ad.setAdExListener(events);
        ad.loadAd();
        events.await("loadFinished");
        return events.names;
    }
}
