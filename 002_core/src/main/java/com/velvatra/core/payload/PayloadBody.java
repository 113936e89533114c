package com.velvatra.core.payload;

import java.io.IOException;

import com.velvatra.core.proto.ProtoWriter;

/**
 * Streaming writer for a payload body.
 */
public interface PayloadBody {

    /**
     * Size hint for the body. encodeGzip relies on writeTo alone and does not read this value.
     */
    long estimateSize();

    /**
     * Writes the body fields to the writer.
     */
    void writeTo(ProtoWriter writer) throws IOException;

    /**
     * Returns the field number under which the body digest is written.
     */
    int getType();

    /**
     * Resets internal state.
     */
    void reset();
}
