/*
 * Turns stored TK records into a batch sent as a TYPE_TEXT payload. The content text of each
 * record becomes one element of the event array, kept in list order, and a null list gives an
 * empty array.
 */
package com.velvatra.core.report;

import com.velvatra.core.http.EventHttpRequest;
import com.velvatra.core.request.JsonRecord;

import java.util.List;

import org.json.JSONArray;

/**
 * A batch of stored TK events for the TCP connection.
 */
public class TrackSocketTask extends EventSocketTask {

    public final List<JsonRecord> records;

    public TrackSocketTask(List<JsonRecord> records) {
        this.records = records;
    }

    @Override
    public int getType() {
        return TYPE_TEXT;
    }

    @Override
    public JSONArray buildData() {
        JSONArray array = new JSONArray();
        if (records != null) {
            for (JsonRecord record : records) {
                array.put(EventHttpRequest.toEvent(record.content));
            }
        }
        return array;
    }
}
