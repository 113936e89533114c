package com.velvatra.core.tracking;

/**
 * One row of the ad_frequency table. Event type "1" is a request counter: key is the value stored
 * in the column named by referrer ("app", "format", "placement_id", "network_id",
 * "network_format" or "source_id"), count the requests in the window and timestamp the window
 * start. Event type "2" is one impression, with every level's value and the month, day and hour
 * it happened in.
 */
public class TrackingRecord {
    public static final String TYPE_REQUEST = "1";
    public static final String TYPE_IMPRESSION = "2";

    public String eventType;
    public String key;
    public String referrer;

    public String app;
    public String networkId;
    public String format;
    public String networkFormat;
    public String placementId;
    public String sourceId;
    public int month;
    public int day;
    public int hour;

    public long timestamp;
    public int count;

    public TrackingRecord(String eventType, String key, String referrer, long timestamp, int count) {
        this.eventType = eventType;
        this.key = key;
        this.referrer = referrer;
        this.timestamp = timestamp;
        this.count = count;
    }

    public TrackingRecord(String eventType, String app, String networkId, String format,
                          String networkFormat, String placementId, String sourceId, int month,
                          int day, int hour, long timestamp) {
        this.eventType = eventType;
        this.app = app;
        this.networkId = networkId;
        this.format = format;
        this.networkFormat = networkFormat;
        this.placementId = placementId;
        this.sourceId = sourceId;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.timestamp = timestamp;
        this.count = 1;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "TrackingRecord{eventType=" + eventType + ", key=" + key + ", referrer=" + referrer
                + ", placementId=" + placementId + ", sourceId=" + sourceId
                + ", count=" + count + ", timestamp=" + timestamp + "}";
    }
}
