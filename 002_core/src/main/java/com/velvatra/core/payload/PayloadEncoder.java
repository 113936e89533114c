/*
 * Turns a flat JSON object plus a few call arguments into protobuf fields. writeFields walks the
 * FIELD_SPECS table, then adds map field 37, string 38, nested message 45, map 55 and the trailing
 * fields 56 to 59. encode runs writeFields into an in-memory buffer, and computeSize repeats the
 * same checks to add up ProtoUtil sizes instead of writing. Zero numbers, empty strings and absent
 * JSON keys produce no field at all. toStringMap converts an object map into the string map that
 * the map fields take.
 */
package com.velvatra.core.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.velvatra.core.proto.ProtoUtil;
import com.velvatra.core.proto.ProtoWriter;

/**
 * Encodes a JSON payload as a protobuf byte stream.
 *
 * <p>The fields listed in {@link #FIELD_SPECS} are emitted in table order, followed by the map,
 * nested and trailing fields (37, 38, 45, 55, 56..59).
 */
public final class PayloadEncoder {

    /**
     * These codes are read from column two of FIELD_SPECS; any code other than TYPE_STRING or
     * TYPE_INT takes the long branch.
     */
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_LONG = 3;

    /** Field number, value type and JSON key of each single field; tag ascending. */
    public static final Object[][] FIELD_SPECS = {
            {1,  TYPE_INT,    "platform"},
            {2,  TYPE_INT,    "channel_from"},
            {3,  TYPE_STRING, "os_vn"},
            {4,  TYPE_STRING, "os_vc"},
            {5,  TYPE_STRING, "package_name"},
            {6,  TYPE_STRING, "app_vn"},
            {7,  TYPE_STRING, "app_vc"},
            {8,  TYPE_STRING, "brand"},
            {9,  TYPE_STRING, "model"},
            {10, TYPE_STRING, "screen"},
            {11, TYPE_STRING, "network_type"},
            {12, TYPE_STRING, "mnc"},
            {13, TYPE_STRING, "mcc"},
            {14, TYPE_STRING, "language"},
            {15, TYPE_STRING, "timezone"},
            {16, TYPE_STRING, "sdk_ver"},
            {17, TYPE_STRING, "gp_ver"},
            {18, TYPE_STRING, "ua"},
            {19, TYPE_INT,    "orient"},
            {20, TYPE_INT,    "system"},
            {21, TYPE_STRING, "channel"},
            {22, TYPE_STRING, "sub_channel"},
            {23, TYPE_STRING, "upid"},
            {24, TYPE_STRING, "app_ab_ids"},
            {25, TYPE_STRING, "app_slice_ids"},
            {26, TYPE_INT,    "send_channel_from_sw"},
            {27, TYPE_LONG,   "first_init_time"},
            {28, TYPE_LONG,   "days_from_first_init"},
            {29, TYPE_INT,    "anr_num"},
            {30, TYPE_INT,    "dyn_score"},
            {31, TYPE_INT,    "static_score"},
            {32, TYPE_STRING, "gdpr_cs"},
            {33, TYPE_INT,    "os_fw"},
            {34, TYPE_INT,    "isroot"},
            {35, TYPE_STRING, "cpu"},
            {36, TYPE_INT,    "isagent"},
            {39, TYPE_STRING, "android_id"},
            {40, TYPE_STRING, "gaid"},
            {41, TYPE_STRING, "is_cn_sdk"},
            {42, TYPE_STRING, "it_src"},
            {43, TYPE_INT,    "area_type"},
            {44, TYPE_INT,    "ms_type"},
            {46, TYPE_LONG,   "user_num"},
            {47, TYPE_STRING, "cp_device_id"},
            {48, TYPE_STRING, "amazon_id"},
            {49, TYPE_INT,    "amazon_lat"},
            {50, TYPE_INT,    "t_mem"},
            {51, TYPE_INT,    "c_num"},
            {52, TYPE_LONG,   "t_store"},
            {54, TYPE_STRING, "app_id"},
    };

    /**
     * Returns only the serialized fields, with no length prefix; 1024 is just the starting buffer
     * capacity, and the buffer grows for larger bodies.
     */
    public static byte[] encode(JSONObject json,
                                Map<String, String> multi,
                                String encryptFormat,
                                int sendChannelFrom,
                                String sendChannel,
                                String apkChannel)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        ProtoWriter writer = new ProtoWriter(baos);
        writeFields(writer, json, multi, encryptFormat, sendChannelFrom, sendChannel, apkChannel);
        return baos.toByteArray();
    }

    public static void writeFields(ProtoWriter writer,
                                   JSONObject json,
                                   Map<String, String> multi,
                                   String encryptFormat,
                                   int sendChannelFrom,
                                   String sendChannel,
                                   String apkChannel)
            throws IOException {
        // Single fields, tag ascending.
        for (Object[] spec : FIELD_SPECS) {
            // Each row is cast to Integer, Integer, String; a row of another shape throws
            // ClassCastException midway, with earlier fields already written.
            int tag = (Integer) spec[0];
            int type = (Integer) spec[1];
            String key = (String) spec[2];
            if (type == TYPE_STRING) {
                // Missing keys default to empty and are skipped, so an absent key and an empty
                // string look the same on the wire.
                String v = json.optString(key, "");
                if (!v.isEmpty()) writer.writeString(tag, v);
            } else if (type == TYPE_INT) {
                // A value of 0, or a key that is missing or not a number, omits the field:
                // platform=1 is written as tag 1 with varint 1, but platform=0 is dropped.
                int v = json.optInt(key, 0);
                if (v != 0) {
                    // The second argument 0 pairs the tag with the varint that follows, in both
                    // the int and the long branch.
                    writer.writeTag(tag, 0);
                    writer.writeVarint(v);
                }
            } else {
                // Fields such as first_init_time use optLong, so values above Integer.MAX_VALUE
                // keep all 64 bits.
                long v = json.optLong(key, 0L);
                if (v != 0L) {
                    writer.writeTag(tag, 0);
                    writer.writeVarint(v);
                }
            }
        }

        // field 37 multi: map + field 38 m_a_c: JSON string written directly.
        if (multi != null && !multi.isEmpty()) {
            // A null or empty map skips field 37 entirely.
            writer.writeMap(37, multi);
        }
        // m_a_c is sent as its JSON text, not as nested protobuf; a value that is not a JSON
        // object gives null here and is skipped.
        JSONObject macJson = json.optJSONObject("m_a_c");
        if (macJson != null) {
            writer.writeString(38, macJson.toString());
        }

        // field 45 device_set as a nested message.
        JSONObject deviceSet = json.optJSONObject("device_set");
        // Field 45 is emitted whenever device_set is an object, even if both ids are empty, in
        // which case it carries zero bytes.
        if (deviceSet != null) {
            // Inner fields go to a separate buffer so that writeByteArray receives them as one
            // finished byte array.
            ByteArrayOutputStream nested = new ByteArrayOutputStream(64);
            ProtoWriter nestedWriter = new ProtoWriter(nested);
            String gaid = deviceSet.optString("set_gaid", "");
            if (!gaid.isEmpty()) nestedWriter.writeString(1, gaid);
            String oaid = deviceSet.optString("set_oaid", "");
            if (!oaid.isEmpty()) nestedWriter.writeString(2, oaid);
            writer.writeByteArray(45, nested.toByteArray());
        }

        // field 55 custom: every key as a string map entry.
        JSONObject customJson = json.optJSONObject("custom");
        if (customJson != null) {
            // LinkedHashMap keeps the order of customJson.keys() in the written map.
            Map<String, String> flat = new LinkedHashMap<>();
            Iterator it = customJson.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Each value is stringified through optString, so numbers and nested objects are
                // sent as their text, and keys with empty values still become entries.
                flat.put(key, customJson.optString(key, ""));
            }
            // A custom object with no keys writes nothing for field 55.
            if (!flat.isEmpty()) {
                writer.writeMap(55, flat);
            }
        }

        // Trailing single fields 56..59.
        if (encryptFormat != null && !encryptFormat.isEmpty()) {
            writer.writeString(56, encryptFormat);
        }
        // sendChannelFrom follows the same rule as the table ints: 0 means absent.
        if (sendChannelFrom != 0) {
            writer.writeTag(57, 0);
            writer.writeVarint(sendChannelFrom);
        }
        if (sendChannel != null && !sendChannel.isEmpty()) {
            writer.writeString(58, sendChannel);
        }
        if (apkChannel != null && !apkChannel.isEmpty()) {
            writer.writeString(59, apkChannel);
        }
    }

    /**
     * Adds up ProtoUtil sizes under exactly the same conditions as writeFields. A field added to
     * one method and not the other makes the two disagree.
     */
    public static int computeSize(JSONObject json,
                                  Map<String, String> multi,
                                  String encryptFormat,
                                  int sendChannelFrom,
                                  String sendChannel,
                                  String apkChannel) {
        int total = 0;
        for (Object[] spec : FIELD_SPECS) {
            int tag = (Integer) spec[0];
            int type = (Integer) spec[1];
            String key = (String) spec[2];
            if (type == TYPE_STRING) {
                String v = json.optString(key, "");
                if (!v.isEmpty()) total += ProtoUtil.stringSize(tag, v);
            } else if (type == TYPE_INT) {
                int v = json.optInt(key, 0);
                if (v != 0) total += ProtoUtil.int32Size(tag, v);
            } else {
                long v = json.optLong(key, 0L);
                if (v != 0L) total += ProtoUtil.int64Size(tag, v);
            }
        }
        if (multi != null && !multi.isEmpty()) {
            total += ProtoUtil.mapSize(37, multi);
        }
        JSONObject macJson = json.optJSONObject("m_a_c");
        if (macJson != null) {
            total += ProtoUtil.stringSize(38, macJson.toString());
        }
        JSONObject deviceSet = json.optJSONObject("device_set");
        if (deviceSet != null) {
            int inner = 0;
            String gaid = deviceSet.optString("set_gaid", "");
            if (!gaid.isEmpty()) inner += ProtoUtil.stringSize(1, gaid);
            String oaid = deviceSet.optString("set_oaid", "");
            if (!oaid.isEmpty()) inner += ProtoUtil.stringSize(2, oaid);
            // Only the inner length is used, matching writeFields, which emits field 45 even when
            // inner is 0.
            total += ProtoUtil.bytesSize(45, inner);
        }
        JSONObject customJson = json.optJSONObject("custom");
        if (customJson != null) {
            // Rebuilds the same flat map as writeFields, so the size is taken over identical
            // entries.
            Map<String, String> flat = new LinkedHashMap<>();
            Iterator it = customJson.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                flat.put(key, customJson.optString(key, ""));
            }
            if (!flat.isEmpty()) {
                total += ProtoUtil.mapSize(55, flat);
            }
        }
        if (encryptFormat != null && !encryptFormat.isEmpty()) {
            total += ProtoUtil.stringSize(56, encryptFormat);
        }
        if (sendChannelFrom != 0) {
            total += ProtoUtil.int32Size(57, sendChannelFrom);
        }
        if (sendChannel != null && !sendChannel.isEmpty()) {
            total += ProtoUtil.stringSize(58, sendChannel);
        }
        if (apkChannel != null && !apkChannel.isEmpty()) {
            total += ProtoUtil.stringSize(59, apkChannel);
        }
        return total;
    }

    /**
     * Returns null, not an empty map, for null or empty input, and that null makes writeFields
     * skip the map field. Null values are dropped, so {a=1, b=null} gives {a="1"}, and input
     * holding only null values gives an empty, non-null map.
     */
    public static Map<String, String> toStringMap(Map<String, Object> in) {
        if (in == null || in.isEmpty()) return null;
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getValue() == null) continue;
            out.put(e.getKey(), e.getValue().toString());
        }
        return out;
    }
}
