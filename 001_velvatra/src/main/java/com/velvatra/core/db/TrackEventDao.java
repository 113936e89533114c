/*
 * Ties the EventTableDao queue of pending uploads to the track_request_info table, so that each
 * queried row is read into a fresh JsonRecord.
 */
package com.velvatra.core.db;

import com.velvatra.core.request.JsonRecord;

/**
 * Track events waiting for upload, in track_request_info.
 */
public class TrackEventDao extends EventTableDao<JsonRecord> {
    public static final String TABLE_NAME = "track_request_info";

    public static volatile TrackEventDao instance;

    /**
     * Builds one shared instance under double-checked locking. The dbHolder passed after the first
     * call is ignored, because the stored instance is returned.
     */
    public static TrackEventDao getInstance(DatabaseHolder dbHolder) {
        if (instance == null) {
            synchronized (TrackEventDao.class) {
                if (instance == null) {
                    instance = new TrackEventDao(dbHolder);
                }
            }
        }
        return instance;
    }

    public TrackEventDao(DatabaseHolder dbHolder) {
        super(dbHolder);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public JsonRecord newRecord() {
        return new JsonRecord();
    }
}
