/*
 * Discards whatever is written to it and feeds each byte into an Md5Digest, so a tee can hash a
 * stream while it is written.
 */
package com.velvatra.core.payload;

import java.io.OutputStream;

public final class DigestTapStream extends OutputStream {
    public final Md5Digest digest;

    public DigestTapStream(Md5Digest digest) {
        this.digest = digest;
    }

    @Override
    public void write(int b) {
        digest.update(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }
}
