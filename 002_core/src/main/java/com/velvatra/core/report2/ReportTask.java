/*
 * Base for reports sent through the shared RequestDispatcher. Subclasses supply body bytes,
 * format, priority and an enabled flag, which the overrides map onto the Payload getters.
 * setStatus stores a code and message that subclasses can carry into their bodies. getHeaders and
 * getParams build their objects through ReportParams for the task's channel, and submit hands the
 * task off with a Callback.
 */
package com.velvatra.core.report2;

import com.velvatra.core.http.ReportParams;
import com.velvatra.core.report.Payload;
import com.velvatra.core.report.RequestDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * A payload for the SDK's TCP connection: getType, getLevel and isGzip, which the dispatcher
 * reads, answer getPriority, getFormat and isEnabled.
 */
public abstract class ReportTask extends Payload {

    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    /**
     * TYPE_BASIC and TYPE_EXTENDED have the same values as TYPE_THREE and TYPE_FOUR.
     */
    public static final int TYPE_BASIC = 3;
    public static final int TYPE_EXTENDED = 4;
    public static final int TYPE_FOURTEEN = 14;
    public static final int TYPE_SEVEN = 7;

    public int statusCode;
    public String statusMessage;
    /**
     * Set to 0 by the constructor; being final, it never changes.
     */
    public final int kind;

    public ReportTask() {
        kind = 0;
    }

    public interface Callback extends Payload.Callback {

        void onFailure(Throwable throwable);

        void onSuccess(Object obj);

        /** A failed send reaches onFailure. */
        @Override
        default void onError(Throwable e) {
            onFailure(e);
        }
    }

    public abstract byte[] getBody();

    public abstract int getFormat();

    public abstract int getPriority();

    public abstract boolean isEnabled();

    @Override
    public int getType() {
        return getPriority();
    }

    @Override
    public int getLevel() {
        return getFormat();
    }

    @Override
    public boolean isGzip() {
        return isEnabled();
    }

    public void onEvent(String tag, String eventId, String value, int eventIdInt) {
    }

    public void setStatus(int code, String message) {
        statusCode = code;
        statusMessage = message;
    }

    // Returns the gzip-compressed UTF-8 bytes, or null for empty input.
    public byte[] gzip(String payload) {
        // For null or zero-length input, the caller gets null rather than an empty gzip stream.
        if (payload == null || payload.length() == 0) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            OutputStream gzip = new GZIPOutputStream(buffer);
            gzip.write(payload.getBytes("utf-8"));
            // Closing writes the gzip trailer; only after close does the buffer hold a complete
            // stream.
            gzip.close();
        } catch (Exception e) {
            // After an exception, whatever bytes already reached the buffer are still returned.
            e.printStackTrace();
        }
        return buffer.toByteArray();
    }

    public JSONObject getHeaders() {
        return ReportParams.buildDeviceParams(getChannel());
    }

    public JSONObject getParams() {
        return ReportParams.buildUserParams(getChannel());
    }

    public int getChannel() {
        // Channel 0 unless a subclass overrides it; FileReportTask uses 4. The value is passed to
        // ReportParams.
        return 0;
    }

    public void submit(Callback callback) {
        // Hands this task and the callback to the shared RequestDispatcher.
        RequestDispatcher.getInstance().send(this, callback);
    }
}
