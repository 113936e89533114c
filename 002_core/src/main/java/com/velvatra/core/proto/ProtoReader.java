/*
 * Decodes protobuf-style wire data from the window of buf between pos and end. Each read advances
 * the shared public cursor pos, so calls must follow the field order of the encoded data.
 * skipField uses ProtoUtil's wire-type constants to step over fields the caller doesn't handle.
 */
package com.velvatra.core.proto;

import java.util.Arrays;

public final class ProtoReader {

    public final byte[] buf;
    public int pos;
    public final int end;

    public ProtoReader(byte[] buf) {
        this(buf, 0, buf.length);
    }

    public ProtoReader(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        this.end = offset + length;
    }

    public boolean isAtEnd() {
        return pos >= end;
    }

    public int getPosition() {
        return pos;
    }

    /**
     * Little-endian base-128: each byte adds its low 7 bits at the current shift, and a set high
     * bit means another byte follows; e.g. 0x96 0x01 gives 0x16 | (1 << 7) = 150.
     */
    public long readVarint() {
        long result = 0;
        int shift = 0;
        while (pos < end) {
            byte b = buf[pos++];
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
            // Shift passes 63 only when the tenth byte still has its continuation bit set, so at
            // most ten bytes are read.
            if (shift > 63) throw new IllegalStateException("varint too long");
        }
        throw new IllegalStateException("truncated varint");
    }

    public long readUint64() {
        return readVarint();
    }

    public byte[] readBytes() {
        int len = (int) readVarint();
        // The length prefix must fit inside the window, or nothing is copied and pos stays after
        // the prefix.
        if (pos + len > end) {
            throw new IllegalStateException("truncated length-delimited field");
        }
        byte[] result = Arrays.copyOfRange(buf, pos, pos + len);
        pos += len;
        return result;
    }

    // Advances past a field's value without decoding it, based on its wire type.
    public void skipField(int wireType) {
        if (wireType == ProtoUtil.WIRE_VARINT) {
            readVarint();
        } else if (wireType == ProtoUtil.WIRE_FIXED64) {
            pos += 8;
        } else if (wireType == ProtoUtil.WIRE_LENGTH_DELIMITED) {
            long len = readVarint();
            pos += (int) len;
        } else if (wireType == ProtoUtil.WIRE_FIXED32) {
            pos += 4;
        } else {
            throw new IllegalStateException("unsupported wire_type " + wireType);
        }
    }
}
