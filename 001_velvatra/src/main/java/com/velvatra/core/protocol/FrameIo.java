package com.velvatra.core.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes frames: type (1 byte), body length (4 bytes, big-endian), body. JSON bodies of
 * GZIP_MIN_BYTES or more are gzipped and sent as wire type 3 when that makes them shorter; a wire
 * type 3 frame is gunzipped on read and comes back as a TYPE_JSON frame.
 */
public final class FrameIo {

    public static final int HEADER_LENGTH = 5;
    /** Largest body accepted on read, on the wire and after gunzip. */
    public static final int MAX_BODY_LENGTH = 4 * 1024 * 1024;
    public static final int GZIP_MIN_BYTES = 1024;

    private FrameIo() {
    }

    /**
     * Writes the whole frame in one call and flushes. Sets the frame's wire type and length.
     */
    public static void write(OutputStream out, Frame frame) throws IOException {
        byte[] body = frame.getBody();
        byte wireType = frame.getLogicalType();
        byte[] wireBody = body;
        if (frame.getLogicalType() == Frame.TYPE_JSON && body.length >= GZIP_MIN_BYTES) {
            byte[] zipped = gzip(body);
            if (zipped.length < body.length) {
                wireType = Frame.WIRE_GZIP;
                wireBody = zipped;
            }
        }
        byte[] packet = new byte[HEADER_LENGTH + wireBody.length];
        packet[0] = wireType;
        packet[1] = (byte) (wireBody.length >>> 24);
        packet[2] = (byte) (wireBody.length >>> 16);
        packet[3] = (byte) (wireBody.length >>> 8);
        packet[4] = (byte) wireBody.length;
        System.arraycopy(wireBody, 0, packet, HEADER_LENGTH, wireBody.length);
        out.write(packet);
        out.flush();
        frame.setWire(wireType, wireBody.length);
    }

    /**
     * Blocks until a whole frame is read. An end of stream, an unknown type or a length out of
     * range throws IOException.
     */
    public static Frame read(InputStream in) throws IOException {
        // DataInputStream does not buffer, so nothing past this frame is consumed.
        DataInputStream din = new DataInputStream(in);
        byte wireType = din.readByte();
        int length = din.readInt();
        if (length < 0 || length > MAX_BODY_LENGTH) {
            throw new IOException("Bad frame length: " + length);
        }
        byte[] wireBody = new byte[length];
        din.readFully(wireBody);
        Frame frame;
        if (wireType == Frame.WIRE_GZIP) {
            frame = new Frame(Frame.TYPE_JSON, gunzip(wireBody));
        } else if (wireType == Frame.TYPE_HEARTBEAT || wireType == Frame.TYPE_JSON) {
            frame = new Frame(wireType, wireBody);
        } else {
            throw new IOException("Unknown frame type: " + wireType);
        }
        frame.setWire(wireType, length);
        return frame;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 32);
        GZIPOutputStream gz = new GZIPOutputStream(bos);
        gz.write(data);
        gz.close();
        return bos.toByteArray();
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 4 + 32);
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = gz.read(buf)) != -1) {
                if (bos.size() + n > MAX_BODY_LENGTH) {
                    throw new IOException("Decompressed frame too large");
                }
                bos.write(buf, 0, n);
            }
        } finally {
            gz.close();
        }
        return bos.toByteArray();
    }
}
