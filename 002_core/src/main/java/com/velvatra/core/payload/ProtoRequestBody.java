package com.velvatra.core.payload;

import com.velvatra.core.http.HttpLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for gzip-compressed protobuf request bodies.
 * Caches the encoded body bytes until clearCache() is called.
 */
public abstract class ProtoRequestBody extends HttpLoader {

    public byte[] cachedBytes;

    /**
     * Build the PayloadBody object. Implemented by subclasses.
     */
    public abstract PayloadBody buildPayload();

    @Override
    public byte[] getBody() {
        // Encoding runs once; later calls return the same array until clearCache().
        if (cachedBytes == null) {
            PayloadBody payload = buildPayload();
            try {
                cachedBytes = GzipBodyEncoder.encodeGzip(payload, getSignKey());
            } catch (Exception e) {
                // A failed encode throws and leaves the cache null, so the next
                // call tries again.
                throw new IllegalStateException("Failed to encode request body", e);
            }
        }
        return cachedBytes;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so changes by a caller never reach other calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-protobuf");
        headers.put("Content-Encoding", "gzip");
        return headers;
    }

    public void clearCache() {
        cachedBytes = null;
    }
}
