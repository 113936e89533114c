/*
 * Takes a snapshot of an ANR event when it is built: session, device and resource values, plus a
 * trace file that must exist. It serializes the event as protobuf. writeTo writes the protocol
 * version as field 1, then the PayloadEncoder fields as length-delimited field 2, then field 10,
 * which wraps a nested Event whose field 5 is the trace file streamed straight from disk. Every
 * length prefix is computed before its content is written, so the size helpers must match the
 * writes exactly.
 */
package com.velvatra.core.payload;

import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.monitor.ResourceMonitor;
import com.velvatra.core.proto.ProtoUtil;
import com.velvatra.core.proto.ProtoWriter;
import com.velvatra.core.load.SdkManager;
import com.varbto.utils.api.MediationUtilsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * ANR event with trace file content embedded inline.
 * The trace file is streamed directly into the protobuf output.
 *
 * Uses two-pass size computation: first computes the inner payload size
 * without reading the trace file, then the total via plain arithmetic.
 */
public final class AnrTraceReport implements PayloadBody {

    public final long anrTimestamp;
    public final long sdkStartTime;
    public final String buildId;
    public final int cpuUsage;
    public final int batteryLevel;
    public final File traceFile;
    /**
     * Read once in the constructor and used both by computeFieldsSize and as the length passed to
     * writeStream, so the prefix and the streamed length come from the same value.
     */
    public final long traceFileLength;
    public final String traceTag;

    // PayloadEncoder fields
    public final JSONObject meta;
    public final Map<String, String> performanceData;
    public final String sessionId;
    public final String protocolVersion;
    public final String deviceUuid;
    public final int stateCode;
    public final String threadName;

    public AnrTraceReport(File traceFile, long anrTimestamp, JSONObject meta, int stateCode, String threadName) throws IOException {
        // Passes a null tag, so field 7 is never written for instances built this way.
        this(traceFile, anrTimestamp, meta, stateCode, threadName, null);
    }

    public AnrTraceReport(File traceFile, long anrTimestamp, JSONObject meta, int stateCode, String threadName, String traceTag) throws IOException {
        this.meta = meta;
        this.performanceData = PayloadEncoder.toStringMap(
                MediationUtilsManager.getInstance(SdkManager.getInstance().getContext()).getStaticPerformanceDataMap());
        this.sessionId = SdkManager.getInstance().getSessionId();
        this.protocolVersion = "1.0";
        this.deviceUuid = DeviceInfo.getDeviceId().toString();
        this.stateCode = stateCode;
        this.threadName = threadName;
        this.traceTag = traceTag;
        this.anrTimestamp = anrTimestamp;
        this.sdkStartTime = SdkManager.getInstance().getSdkStartTime();
        this.buildId = DeviceInfo.getBuildId();
        this.cpuUsage = ResourceMonitor.getInstance().getCpuUsage();
        this.batteryLevel = ResourceMonitor.getInstance().getBatteryLevel();
        // A null or missing file throws here, so any constructed instance has a non-null
        // traceFile.
        if (traceFile != null && traceFile.exists()) {
            this.traceFile = traceFile;
            this.traceFileLength = traceFile.length();
        } else {
            throw new IOException("anr trace file not found: " + traceFile);
        }
    }

    @Override
    public int getType() {
        return 20;
    }

    public void markEnd() {}

    public void reset() {}

    @Override
    public long estimateSize() {
        // Compute inner payload (PayloadEncoder) + outer fields without reading trace file
        int innerPayloadLen = PayloadEncoder.computeSize(
                meta, performanceData, deviceUuid, stateCode, threadName, sessionId);
        // Wraps the Event fields in tag 2 plus a length prefix, the same value writeTo writes as
        // field 10's length.
        int eventDataLen = ProtoUtil.bytesSize(2, computeFieldsSize());

        // Extra room for a 32-byte length-delimited field 20
        int reservedLen = ProtoUtil.varintSize(32L) + ProtoUtil.varintSize(ProtoUtil.makeTag(20, 2)) + 32;

        int totalSize = ProtoUtil.bytesSize(2, innerPayloadLen) + ProtoUtil.stringSize(1, protocolVersion);
        // reservedLen leaves room for one 32-byte length-delimited field 20, which writeTo does
        // not write itself. Under the protobuf tag rule, tag (20<<3)|2 = 162 takes two varint
        // bytes and the length 32 takes one, so the reserve is 2+1+32 = 35 bytes.
        return ProtoUtil.bytesSize(10, eventDataLen) + totalSize + reservedLen;
    }

    @Override
    public void writeTo(ProtoWriter writer) throws IOException {
        writer.writeString(1, protocolVersion);

        // Compute inner payload size without writing the trace file
        int innerPayloadLen = PayloadEncoder.computeSize(
                meta, performanceData, deviceUuid, stateCode, threadName, sessionId);

        // PayloadEncoder fields (wire type 2 = length-delimited, 0 = varint)
        writer.writeTag(2, 2);
        // This prefix must equal the byte count writeFields produces next, or every later field is
        // misread.
        writer.writeVarint(innerPayloadLen);
        PayloadEncoder.writeFields(writer, meta, performanceData, deviceUuid, stateCode, threadName, sessionId);

        // Event envelope: session_data + traces
        int sessionDataLen = ProtoUtil.stringSize(1, buildId)
                + ProtoUtil.int32Size(2, cpuUsage);

        // Inner length of the battery message: one int32 field, matching the size counted for
        // field 4 in computeFieldsSize.
        int batteryLen = ProtoUtil.int32Size(1, batteryLevel);

        int eventFieldsLen = computeFieldsSize();

        // event_data (field 10): Event
        int eventDataLen = ProtoUtil.bytesSize(2, eventFieldsLen);
        writer.writeTag(10, 2);
        writer.writeVarint(eventDataLen);

        // Event
        writer.writeTag(2, 2);
        // eventFieldsLen counts fields 1 to 7 below, including the trace bytes, so the writes that
        // follow must match computeFieldsSize field by field.
        writer.writeVarint(eventFieldsLen);

        // Event fields
        writer.writeTag(1, 0);
        writer.writeVarint(anrTimestamp);

        writer.writeTag(2, 0);
        writer.writeVarint(sdkStartTime);

        writer.writeTag(3, 2);
        // sessionDataLen must cover exactly the buildId string and the cpuUsage tag plus varint
        // written next.
        writer.writeVarint(sessionDataLen);
        writer.writeString(1, buildId);
        writer.writeTag(2, 0);
        writer.writeVarint(cpuUsage);

        writer.writeTag(4, 2);
        writer.writeVarint(batteryLen);
        writer.writeTag(1, 0);
        writer.writeVarint(batteryLevel);

        // trace file streamed inline
        try (InputStream is = new FileInputStream(traceFile)) {
            writer.writeStream(5, is, traceFileLength);
        }

        // Always false. boolSize(6) counts its tag and one value byte.
        writer.writeBool(6, false);

        // Same null-or-empty test as in computeFieldsSize, so the counted size and the written
        // bytes agree.
        if (traceTag != null && !traceTag.isEmpty()) {
            writer.writeString(7, traceTag);
        }
    }

    /**
     * Sums Event field sizes without opening the trace file. For example, a 300-byte trace adds 1
     * tag byte, 2 length bytes and 300 content bytes, 303 in total.
     */
    public final int computeFieldsSize() {
        int sessionDataLen = ProtoUtil.stringSize(1, buildId)
                + ProtoUtil.int32Size(2, cpuUsage);

        int size = 0;
        size += ProtoUtil.int64Size(1, anrTimestamp);
        size += ProtoUtil.int64Size(2, sdkStartTime);
        size += ProtoUtil.bytesSize(3, sessionDataLen);
        size += ProtoUtil.bytesSize(4, ProtoUtil.int32Size(1, batteryLevel));
        size += ProtoUtil.lengthDelimitedSize(5, traceFileLength);
        size += ProtoUtil.boolSize(6); // bool field: tag and one value byte, as writeBool writes
        if (traceTag != null && !traceTag.isEmpty()) {
            size += ProtoUtil.stringSize(7, traceTag);
        }
        return size;
    }
}
