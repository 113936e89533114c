package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.core.api.AdFilterConfig;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.stubs.server.StandInServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The app's ad filter (VELVATRA.setAdFilterConfig): filtered mediation ids are not loaded. */
@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {

    // Mediation ids 7 and 9 are both the stand-in adapter; a load tells them apart by the
    // network placement id. Id 7 comes first, so without a filter flt_two loads u_seven.
    private static final String STRATEGY = """
        {"init_params": {"7": {"app_key": "standin7"}, "9": {"app_key": "standin"}},
         "adapters": {"7": "com.velvatra.stubs.adapter.StandInAdapter",
                      "9": "com.velvatra.stubs.adapter.StandInAdapter"},
         "st_vt": 3600000, "st_addr": "${base}/v2/open/mmed_app",
         "logger": {"tk_sw": 1, "da_sw": 1, "tcp_tk_da_type": 0, "tk_h_domain": "${base}"},
         "pls": [
          {"pl_id": "flt_two", "format": 3, "parallel_req_num": 1, "groups": [%s, %s]},
          {"pl_id": "flt_only", "format": 3, "groups": [%s]}
         ],
         "app_st": {"n_l": "{}"}}
        """.formatted(
            WaterfallRulesTest.group(71, "u_seven", "\"price\":5").replace("\"mediation_id\": 9", "\"mediation_id\": 7"),
            WaterfallRulesTest.group(72, "u_nine", "\"price\":2"),
            WaterfallRulesTest.group(73, "u_only", "\"price\":2"));

    private static StandInServer server;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Id 7 filtered for every placement leaves flt_two its id 9 source; id 9 filtered for flt_only
     * leaves it no source, so its load fails with -5202.
     */
    @Test
    public void filteredMediationIdIsNotLoaded() throws Exception {
        server = Host.startServer();
        server.setStrategy(STRATEGY.replace("${base}", server.baseUrl()));
        Host.init("app_filter");
        AdFilterConfig filter = new AdFilterConfig();
        filter.setFilterGlobalMediationIdList(List.of(7));
        filter.setFilterPlacementMediationIdMap(Map.of("flt_only", List.of(9)));
        VELVATRA.setAdFilterConfig(filter);

        assertEquals("u_nine", ((MCAdInfo) EventUploadTest.load("flt_two", false)).getNetworkPlacementId());
        Object onlyAnswer = EventUploadTest.load("flt_only", false);
        assertTrue("flt_only failed: " + onlyAnswer, onlyAnswer instanceof MCError);
        assertEquals(MCAdapterError.ERROR_CODE_INVALID_CONFIGURATION, ((MCError) onlyAnswer).getCode());
    }
}
