/*
 * Starts the SDK once against a strategy with anr_sw 1 and anr_freq 1, then waits for the unrun
 * main looper to produce one stall file. It follows that file through upload: a request on
 * ANR_PATH, an anr_realtime event on the mmed_da path, and the file leaving the pending list. It
 * then parses the upload body with a small protobuf reader and checks the md5 field, the app id
 * and session id in the meta, and the event's id and trace. Finally a new AnrReporter must report
 * the daily limit as reached, with a positive retry delay.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvatra.core.anr2.AnrReporter;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.load.SdkManager;
import com.velvatra.stubs.server.StandInServer;
import com.varbto.utils.anr.AnrHandler;
import com.varbto.utils.api.MediationUtilsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** One scenario per class: the SDK starts once, with anr_sw 1 and a daily limit of one ANR upload. */
@RunWith(RobolectricTestRunner.class)
public class AnrReportTest {

    private StandInServer server;

    @After
    public void tearDown() {
        // The server is started inside the test, so teardown stops it even when the test fails
        // partway.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void stallIsUploadedToAnrPathMarkedSentAndCountedToDailyLimit() throws Exception {
        server = Host.startServer();
        JSONObject strategy = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/strategy.json")),
                StandardCharsets.UTF_8).replace("${base}", server.baseUrl()));
        // anr_freq 1 is the daily limit of one upload that the last step depends on.
        strategy.put("anr_sw", 1).put("anr_freq", 1);
        server.setStrategy(strategy.toString());
        Context context = RuntimeEnvironment.getApplication();
        AnrHandler handler = MediationUtilsManager.getInstance(context).getAnrHandler();
        AtomicReference<MCInitResult> result = new AtomicReference<>();

        // result::set stores whatever init answers, so success or failure alike ends the wait
        // below.
        VELVATRA.init(context, "app_anr", "key_anr", result::set);
        Host.await("init result", () -> result.get() != null, 20000);
        // The main looper is not run, so the watchdog's next tick waits past its 5000 ms threshold.
        long end = System.currentTimeMillis() + 12000;
        while (handler.getAnrFileList("0").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Exactly one file is expected: the single stall.
        assertEquals(1, handler.getAnrFileList("0").size());
        // Kept so its name can be compared with the uploaded event's field 1.
        File stall = handler.getAnrFileList("0").get(0);

        // The "anr" task uploads the stall file; the listener sends the anr_realtime agent event.
        Host.await("anr upload", () -> !server.requests(StandInServer.ANR_PATH).isEmpty(), 15000);
        // mmed_da requests carry Base64 JSON in "data"; each one is decoded and searched for msg1
        // anr_realtime.
        Host.await("anr_realtime event", () -> server.requests("/v2/open/mmed_da").stream().anyMatch(r ->
                new String(Base64.getDecoder().decode(r.json().optString("data")), StandardCharsets.UTF_8)
                        .contains("\"msg1\":\"anr_realtime\"")), 15000);
        // The file drops out of the pending list once it is marked sent.
        Host.await("stall file marked sent", () -> handler.getAnrFileList("0").isEmpty(), 5000);

        // Body: gzipped protobuf {1: "1.0", 2: device/user meta, 10: {2: Event}, 20: md5(app key + rest)}.
        byte[] body = server.requests(StandInServer.ANR_PATH).get(0).bytes;
        Map<Integer, Object> top = parse(body, 0, body.length);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update("key_anr".getBytes(StandardCharsets.UTF_8));
        md5.update(body, 0, body.length - 35); // field 20: 2 tag bytes, 1 length byte, 32 hex digits
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads it so a digest
        // with leading zero bytes still gives 32 hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5.digest())), text(top.get(20)));
        assertTrue(text(top.get(2)).contains("app_anr"));
        byte[] meta = (byte[]) top.get(2);
        // Field 59 of the meta message must hold this session's id.
        assertEquals(SdkManager.getInstance().getSessionId(), text(parse(meta, 0, meta.length).get(59)));
        byte[] eventData = (byte[]) top.get(10);
        byte[] eventBytes = (byte[]) parse(eventData, 0, eventData.length).get(2);
        Map<Integer, Object> event = parse(eventBytes, 0, eventBytes.length);
        // Field 1 of the event must equal the number in the stall file's name.
        assertEquals(Long.parseLong(stall.getName()), event.get(1));
        String trace = text(event.get(5));
        // The stalled main looper runs on the test's own thread, so the captured trace shows this
        // method.
        assertTrue(trace, trace.contains("stallIsUploadedToAnrPathMarkedSentAndCountedToDailyLimit"));
        assertTrue(trace, trace.contains("\"probe\":{\"timeout_count\":1"));

        // anr_freq 1: the one successful upload uses up today's allowance.
        AtomicLong retryAfter = new AtomicLong(-1);
        // Only onFreqLimitReached records anything, and retryAfter starts at -1, so any other
        // outcome fails the check below. That check relies on the callback having fired by the
        // time reportAnr returns.
        new AnrReporter().reportAnr(new AnrReporter.Callback() {
            public void onNoFile() {
            }

            public void onFreqLimitReached(long retryAfterMs) {
                retryAfter.set(retryAfterMs);
            }

            public void onUploadStart(File anrFile, int totalCount) {
            }

            public void onUploadSuccess(File anrFile) {
            }

            public void onUploadError(File anrFile, Throwable error) {
            }
        });
        assertTrue(retryAfter.get() > 0);
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    /** Protobuf fields (varint and length-delimited) of buf[from, to): the last value per field; fails unless all bytes parse. */
    private static Map<Integer, Object> parse(byte[] buf, int from, int to) {
        // A HashMap keyed by field number, so a repeated field keeps only its last value.
        Map<Integer, Object> fields = new HashMap<>();
        int[] pos = {from};
        while (pos[0] < to) {
            long tag = varint(buf, pos);
            // Low 3 bits are the wire type and the rest the field number. For example, tag bytes
            // 0xA2 0x01 give 162, which is field 20 with wire type 2.
            if ((tag & 7) == 0) {
                fields.put((int) (tag >>> 3), varint(buf, pos));
            } else {
                // Any wire type other than 0 or 2 fails the test, so fixed-width fields are not
                // read.
                assertEquals("wire type", 2, tag & 7);
                int len = (int) varint(buf, pos);
                // The payload is copied out as bytes and pos is moved past it; nested messages are
                // parsed later from these copies.
                fields.put((int) (tag >>> 3), Arrays.copyOfRange(buf, pos[0], pos[0] + len));
                pos[0] += len;
            }
        }
        // pos must land exactly on to; a length running past the range leaves pos beyond it and
        // fails here.
        assertEquals("field lengths", to, pos[0]);
        return fields;
    }

    /**
     * Each byte adds 7 bits, lowest group first, and a clear high bit (a non-negative signed byte)
     * ends the number. For example, 0xAC 0x02 gives 0x2C + (2 << 7) = 300.
     */
    private static long varint(byte[] buf, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf[pos[0]++];
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }
}
