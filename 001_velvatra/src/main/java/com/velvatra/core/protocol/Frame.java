package com.velvatra.core.protocol;

/**
 * One TCP frame. On the wire a frame is a 1-byte type, a 4-byte big-endian body length and the
 * body (see FrameIo). The logical type is what the frame carries: 1 heartbeat (empty body), 2 a
 * JSON request or response. The wire type equals the logical type, except that a gzip-compressed
 * JSON body travels as wire type 3. The wire fields are set by FrameIo when the frame is written
 * or read.
 */
public class Frame {

    public static final byte TYPE_HEARTBEAT = 1;
    public static final byte TYPE_JSON = 2;
    /** Wire type of a gzip-compressed TYPE_JSON body. */
    public static final byte WIRE_GZIP = 3;

    public final byte logicalType;
    /** The logical (uncompressed) body; never null. */
    public final byte[] body;

    public byte wireType;
    public int wireBodyLength;

    public Frame(byte logicalType, byte[] body) {
        this.logicalType = logicalType;
        this.body = body != null ? body : new byte[0];
        this.wireType = logicalType;
        this.wireBodyLength = this.body.length;
    }

    public static Frame heartbeat() {
        return new Frame(TYPE_HEARTBEAT, new byte[0]);
    }

    public byte getLogicalType() {
        return logicalType;
    }

    public byte[] getBody() {
        return body;
    }

    public byte getWireType() {
        return wireType;
    }

    public int getWireBodyLength() {
        return wireBodyLength;
    }

    public void setWire(byte wireType, int wireBodyLength) {
        this.wireType = wireType;
        this.wireBodyLength = wireBodyLength;
    }

    public boolean isHeartbeat() {
        return logicalType == TYPE_HEARTBEAT;
    }
}
