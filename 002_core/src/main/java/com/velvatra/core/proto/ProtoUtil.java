/*
 * Computes protobuf wire sizes before anything is written, so a writer can emit a length prefix
 * ahead of nested content. Each size is the varint size of the tag (field number shifted left 3,
 * OR wire type) plus the encoded payload. mapSize walks keys in the same sorted order as
 * ProtoWriter.writeMap and uses the same entry formula. These counts must match the bytes the
 * writer actually emits.
 */
package com.velvatra.core.proto;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ProtoUtil {

    public static final int WIRE_VARINT = 0;
    public static final int WIRE_FIXED64 = 1;
    public static final int WIRE_LENGTH_DELIMITED = 2;
    public static final int WIRE_FIXED32 = 5;

    public static byte[] encodeUtf8(String s) {
        try {
            return s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    public static long makeTag(int fieldNumber, int wireType) {
        // E.g. field 1 with wire type 2 gives (1 << 3) | 2 = 10.
        return (long) fieldNumber << 3 | wireType;
    }

    // Number of bytes needed to encode the value as a base-128 varint.
    public static int varintSize(long value) {
        int size = 1;
        // Counts 7-bit groups: 300 needs 2 bytes, because 300 >>> 7 = 2 fits in 7 bits; the
        // unsigned shift makes any negative value cost ten bytes.
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static int tagSize(int fieldNumber, int wireType) {
        return varintSize(makeTag(fieldNumber, wireType));
    }

    public static int int32Size(int fieldNumber, int value) {
        // A negative int sign-extends to a negative long here, so it is counted as ten bytes.
        return tagSize(fieldNumber, WIRE_VARINT) + varintSize(value);
    }

    public static int int64Size(int fieldNumber, long value) {
        return tagSize(fieldNumber, WIRE_VARINT) + varintSize(value);
    }

    public static int boolSize(int fieldNumber) {
        // The value is always one varint byte, 0 or 1.
        return tagSize(fieldNumber, WIRE_VARINT) + 1;
    }

    public static int stringSize(int fieldNumber, String value) {
        byte[] utf8 = encodeUtf8(value);
        return tagSize(fieldNumber, WIRE_LENGTH_DELIMITED)
                + varintSize(utf8.length) + utf8.length;
    }

    public static int lengthDelimitedSize(int fieldNumber, long length) {
        return tagSize(fieldNumber, WIRE_LENGTH_DELIMITED)
                + varintSize(length) + (int) length;
    }

    public static int bytesSize(int fieldNumber, int dataLength) {
        return tagSize(fieldNumber, WIRE_LENGTH_DELIMITED)
                + varintSize(dataLength) + dataLength;
    }

    // Size of a map entry message: key as field 1, value as field 2.
    public static int mapEntrySize(String key, String value) {
        byte[] keyBytes = encodeUtf8(key);
        byte[] valueBytes = encodeUtf8(value);
        // Example: key "a" and value "b" give 1+1+1 + 1+1+1 = 6 bytes.
        return tagSize(1, WIRE_LENGTH_DELIMITED)
                + varintSize(keyBytes.length) + keyBytes.length
                + tagSize(2, WIRE_LENGTH_DELIMITED)
                + varintSize(valueBytes.length) + valueBytes.length;
    }

    public static int mapSize(int fieldNumber, Map<String, String> value) {
        // A null or empty map adds nothing, as writeMap writes no fields for it.
        if (value == null || value.isEmpty()) return 0;
        int size = 0;
        ArrayList<String> keys = new ArrayList<String>(value.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            int entrySize = mapEntrySize(key, value.get(key));
            // Each entry is its own repeated field with tag, length prefix and entry bytes; the
            // 6-byte entry above at field 3 adds 1 + 1 + 6 = 8.
            size += bytesSize(fieldNumber, entrySize);
        }
        return size;
    }

    public static List<String> sortedKeys(Map<String, String> map) {
        ArrayList<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
        return keys;
    }

    public static byte[] encodeVarint(long value) {
        // Fills an array sized by varintSize with the same layout as ProtoWriter.writeVarint;
        // every byte but the last carries 0x80, so 300 becomes 0xAC 0x02.
        byte[] result = new byte[varintSize(value)];
        int i = 0;
        while (i < result.length) {
            int b = (int) (value & 0x7F);
            value >>>= 7;
            if (i < result.length - 1) b |= 0x80;
            result[i++] = (byte) b;
        }
        return result;
    }
}
