/*
 * Copies each write to two streams in order, first then second, so one pass both compresses and
 * hashes the same bytes. An exception from the first stream stops the second.
 */
package com.velvatra.core.payload;

import java.io.IOException;
import java.io.OutputStream;

public final class TeeOutputStream extends OutputStream {
    public final OutputStream first;
    public final OutputStream second;

    public TeeOutputStream(OutputStream first, OutputStream second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void write(int b) throws IOException {
        first.write(b);
        second.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        first.write(b, off, len);
        second.write(b, off, len);
    }

    /**
     * Only the first stream is flushed.
     */
    @Override
    public void flush() throws IOException {
        first.flush();
    }
}
