/*
 * Streams protobuf wire format straight to an OutputStream: each method writes a tag, then either
 * a varint or a varint length prefix followed by raw bytes. Nothing is buffered, so every length
 * must be known before its data. writeStream takes that length as an argument, and writeMap takes
 * each entry size from ProtoUtil.mapEntrySize. The resulting tags and length prefixes are the
 * layout ProtoReader steps through.
 */
package com.velvatra.core.proto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class ProtoWriter {

    public final OutputStream out;

    public ProtoWriter(OutputStream out) {
        this.out = out;
    }

    public void writeVarint(long value) throws IOException {
        // Writes 7 bits at a time, lowest group first, with 0x80 on all but the last byte; the
        // unsigned shift ends the loop after ten bytes for negatives.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) (value & 0x7F));
    }

    public void writeTag(int fieldNumber, int wireType) throws IOException {
        writeVarint((long) fieldNumber << 3 | wireType);
    }

    public void writeUInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRE_VARINT);
        // The int argument sign-extends to long, so a negative value goes out as ten bytes.
        writeVarint(value);
    }

    public void writeInt64(int fieldNumber, long value) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRE_VARINT);
        writeVarint(value);
    }

    public void writeBool(int fieldNumber, boolean value) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRE_VARINT);
        writeVarint(value ? 1 : 0);
    }

    public void writeString(int fieldNumber, String value) throws IOException {
        // Encoding first makes the prefix count UTF-8 bytes rather than chars; "é" is one char but
        // two bytes.
        byte[] utf8 = value.getBytes("utf-8");
        writeTag(fieldNumber, ProtoUtil.WIRE_LENGTH_DELIMITED);
        writeVarint(utf8.length);
        out.write(utf8);
    }

    public void writeBytes(int fieldNumber, byte[] data) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRE_LENGTH_DELIMITED);
        writeVarint(data.length);
        out.write(data);
    }

    public void writeByteArray(int fieldNumber, byte[] data) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRE_LENGTH_DELIMITED);
        writeVarint(data.length);
        out.write(data);
    }

    // Copies exactly `length` bytes from the input as a length-delimited field.
    public void writeStream(int fieldNumber, InputStream input, long length) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRE_LENGTH_DELIMITED);
        // The prefix is written before any data, so the input must supply exactly length bytes. If
        // it ends early, the exception comes after part of the field is already written, and its
        // message says how many bytes were copied.
        writeVarint(length);
        byte[] buf = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            // Asks for the smaller of the 8192-byte buffer and what remains, so nothing past
            // length is taken from input.
            int read = input.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (read < 0) {
                throw new IOException("stream ended early: " + (length - remaining) + "/" + length + " bytes written");
            }
            out.write(buf, 0, read);
            remaining -= read;
        }
    }

    // Writes each entry (sorted by key) as a nested message with key field 1 and value field 2.
    public void writeMap(int fieldNumber, Map<String, String> value) throws IOException {
        if (value == null || value.isEmpty()) return;
        for (String key : ProtoUtil.sortedKeys(value)) {
            String v = value.get(key);
            byte[] keyUtf8 = key.getBytes("utf-8");
            byte[] valUtf8 = v.getBytes("utf-8");
            // The entry size is recomputed from key and value by ProtoUtil and must equal the
            // bytes written below for the prefix to be right.
            int entrySize = ProtoUtil.mapEntrySize(key, v);
            writeTag(fieldNumber, ProtoUtil.WIRE_LENGTH_DELIMITED);
            writeVarint(entrySize);
            writeTag(1, ProtoUtil.WIRE_LENGTH_DELIMITED);
            writeVarint(keyUtf8.length);
            out.write(keyUtf8);
            writeTag(2, ProtoUtil.WIRE_LENGTH_DELIMITED);
            writeVarint(valUtf8.length);
            out.write(valUtf8);
        }
    }
}
