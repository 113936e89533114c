/*
 * Carries one outgoing request: its trace id, a JSON payload or pre-encoded body, the callback for
 * its result and the time it was built.
 */
package com.velvatra.core.tcp2;

import org.json.JSONObject;

public class RpcRequest {

    public final String traceId;
    public final JSONObject payload;
    public final byte[] rawBody;
    public final long createdAt;
    public final ResponseCallback callback;

    public RpcRequest(String traceId, JSONObject payload, ResponseCallback callback) {
        this(traceId, payload, null, callback);
    }

    public RpcRequest(String traceId, JSONObject payload, byte[] rawBody, ResponseCallback callback) {
        this.traceId = traceId;
        this.payload = payload;
        this.rawBody = rawBody;
        // Stamped at construction, so the age that isExpired measures includes time spent queued
        // before dispatch.
        this.createdAt = System.currentTimeMillis();
        this.callback = callback;
    }

    public String getTraceId() {
        return traceId;
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * Returns the raw body bytes, or null.
     * When null, the dispatcher will JSON-serialize payload.
     */
    public byte[] getRawBody() {
        return rawBody;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    /**
     * @param timeoutMs timeout in milliseconds
     * @return true if expired
     */
    public boolean isExpired(long timeoutMs) {
        // The comparison is strict: with a timeout of 5000, an age of 5000 ms is not expired and
        // 5001 ms is.
        return (System.currentTimeMillis() - createdAt) > timeoutMs;
    }
}
