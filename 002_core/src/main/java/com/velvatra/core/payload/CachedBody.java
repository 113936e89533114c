package com.velvatra.core.payload;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.report2.ReportTask;

/**
 * Report task whose body is a gzip-compressed, MD5-signed {@link PayloadBody}.
 *
 * <p>Implementations only need to provide {@link #createBody()}; caching, gzip and md5 wrapping
 * are done in this base.
 */
public abstract class CachedBody extends ReportTask {

    /**
     * Once set, these bytes are returned by every later getBody until clearCache. The digest seed
     * is read only when they are built.
     */
    public byte[] cachedBytes;

    /**
     * Builds the {@link PayloadBody} for the current task. Called when {@link #getBody()} has no
     * cached bytes.
     */
    public abstract PayloadBody createBody();

    /**
     * Format id of the gzip-compressed body.
     */
    @Override
    public int getFormat() {
        return 3;
    }

    /**
     * Encodes the body once and caches the gzip bytes; returns null if encoding fails.
     */
    @Override
    public byte[] getBody() {
        if (cachedBytes == null) {
            PayloadBody body = createBody();
            try {
                cachedBytes = GzipBodyEncoder.encodeGzip(body, SdkManager.getInstance().getSignKey());
            } catch (Throwable t) {
                return null;
            }
        }
        return cachedBytes;
    }

    /**
     * Drops the cached gzip bytes so the next {@link #getBody()} rebuilds them.
     */
    public void clearCache() {
        cachedBytes = null;
    }
}
