package com.velvatra.core.report;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import com.velvatra.core.http.ReportParams;

/**
 * Payload object is a wrapper of raw data to be sent.
 * {@link #send(Callback)} hands it to the dispatcher; the callback
 * is told about success or failure.
 */
public abstract class Payload {

    public static final int TYPE_TEXT = 3;
    public static final int TYPE_BINARY = 4;
    public static final int TYPE_STACK = 7;
    public static final int TYPE_JSON = 2;
    public static final int PRIORITY_HIGH = 3;
    public static final int PRIORITY_LOW = 4;
    /**
     * Final, and the only constructor sets it to 0.
     */
    public final int kind;
    public int code;

    public String message;

    /**
     * The strategy's tcp_tk_da_type this payload goes out under (1 socket only, 2 socket and
     * HTTP), and its tcp_rate; both are sent in the common parameters.
     */
    public int rpid;
    public String rate;

    public Payload() {
        this.kind = 0;
    }

    /**
     * get type id.
     */
    public abstract int getType();

    /**
     * data level.
     */
    public abstract int getLevel();

    /**
     * raw data.
     */
    public abstract byte[] getBody();

    /**
     * if the raw body data is gzip.
     */
    public abstract boolean isGzip();

    /**
     * Result hook; does nothing by default.
     */
    public void onResult(String taskInfo, String suc, String errCode, int sendType) {
    }

    public void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * gzip a string.
     *
     * @return the compressed bytes, or null for a null or empty text
     */
    public byte[] gzip(String text) {
        byte[] bytes = null;
        // Returns null, not an empty array, for null or empty text, so callers must check the
        // result or the input.
        if (text == null || text.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            OutputStream gzipOutputStream = new GZIPOutputStream(out);
            gzipOutputStream.write(text.getBytes("utf-8"));
            gzipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bytes = out.toByteArray();
        return bytes;
    }

    /**
     * get common json.
     */
    public JSONObject getCommonJson() {
        // Both helpers pass getFormat, so a subclass that overrides it gets matching parameters;
        // StackTracePayload returns 4, the base 0.
        int format = getFormat();
        return ReportParams.buildDeviceParams(format);
    }

    /**
     * get base json.
     */
    public JSONObject getBaseJson() {
        int format = getFormat();
        return ReportParams.buildUserParams(format);
    }

    /**
     * data json format type.
     */
    public int getFormat() {
        return 0;
    }

    /**
     * send the data.
     */
    public void send(Callback callback) {
        RequestDispatcher.getInstance().send(this, callback);
    }

    public interface Callback {
        /**
         * send success.
         */
        void onSuccess(Object result);

        /**
         * send failed.
         */
        void onError(Throwable e);
    }
}
