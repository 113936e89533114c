/*
 * Runs ExampleActivity under Robolectric against a local StandInServer and waits up to 30 s for
 * its finishedDemo flag. It then echoes the activity's log lines and the server's request count to
 * stdout. The only assertion is that at least one strategy request reached the server.
 */
package com.velvatra.example;

import static org.junit.Assert.assertTrue;

import com.velvatra.stubs.server.StandInServer;
import com.velvatra.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example app under Robolectric against the stand-in server and prints its log.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInServer server = Host.startServer();
        try {
            // setup() drives the activity through onCreate, which starts SDK init.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            Host.await("the example to finish", () -> activity.finishedDemo, 30000);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
                System.out.println(ExampleActivity.TAG + ": " + item.msg);
            }
            System.out.println(ExampleActivity.TAG + ": the stand-in server received "
                    + server.requests().size() + " requests");
            assertTrue(server.requests(StandInServer.STRATEGY_PATH).size() > 0);
        } finally {
            // In finally so a timed-out wait or failed assertion still stops the server.
            server.stop();
        }
    }
}
