package com.velvatra.test;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.stubs.adapter.StandInAdapter;
import com.velvatra.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's reporting calls: a purchase goes out as a track event; the debugger opens through the adapter. */
@RunWith(RobolectricTestRunner.class)
public class ReportingCallsTest {

    private static final String STRATEGY = """
        {"init_params": {"9": {"app_key": "standin"}},
         "adapters": {"9": "com.velvatra.test.ReportingCallsTest$DebuggerAdapter"},
         "st_vt": 3600000, "st_addr": "${base}/v2/open/mmed_app",
         "logger": {"tk_sw": 1, "da_sw": 1, "tcp_tk_da_type": 0, "tk_h_domain": "${base}"},
         "pls": [],
         "app_st": {"n_l": "{}"}}
        """;

    private static StandInServer server;

    /** The StandIn adapter, noting each debugger key it is asked to show (static: a new one per call). */
    public static class DebuggerAdapter extends StandInAdapter {
        static final List<String> debugKeys = new CopyOnWriteArrayList<>();

        @Override
        public void showMediationDebugger(Context context, String debugKey) {
            debugKeys.add(debugKey);
        }
    }

    @Before
    public void initOnce() throws Exception {
        if (server == null) {
            server = Host.startServer();
            server.setStrategy(STRATEGY.replace("${base}", server.baseUrl()));
            Host.init("app_reporting");
        }
    }

    /**
     * Type 28 carries this call's orders and amount and the app's totals so far. The totals are
     * read when the event is stored, which may be after both calls, so only the second's are checked.
     */
    @Test
    public void purchaseIsUploadedWithRunningTotals() throws Exception {
        VELVATRA.reportPurchaseEvent(1, 4.99);
        VELVATRA.reportPurchaseEvent(2, 10.5);

        String tk = DefaultConfig.Defaults.TK_PATH;
        // the "tk" task sends the stored events every 10 s
        Host.await("purchases uploaded", () -> EventUploadTest.uploadedEvent(server, tk, "order_cnt_cur", 2) != null,
                20000);
        JSONObject first = EventUploadTest.uploadedEvent(server, tk, "order_cnt_cur", 1);
        assertEquals(28, first.getInt("type"));
        assertEquals(4.99, first.getDouble("order_amt_cur"), 1e-9);
        JSONObject second = EventUploadTest.uploadedEvent(server, tk, "order_cnt_cur", 2);
        assertEquals(28, second.getInt("type"));
        assertEquals(10.5, second.getDouble("order_amt_cur"), 1e-9);
        assertEquals("3", second.getString("order_cnt_total"));
        assertEquals(15.49, second.getDouble("order_amt_total"), 1e-9);
    }

    @Test
    public void debuggerIsShownByTheAdapterOfTheMediation() {
        VELVATRA.showMediationDebugger(9, "dbg_key");
        assertEquals(Collections.singletonList("dbg_key"), DebuggerAdapter.debugKeys);

        VELVATRA.showMediationDebugger(42, "not_in_strategy");
        assertEquals(Collections.singletonList("dbg_key"), DebuggerAdapter.debugKeys);
    }
}
