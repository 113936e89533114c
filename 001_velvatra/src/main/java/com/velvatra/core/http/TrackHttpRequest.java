package com.velvatra.core.http;

import android.content.Context;

import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.request.JsonRecord;

import java.util.List;

import org.json.JSONArray;

/**
 * Uploads a batch of stored TK events to the strategy's tk_address, or the default TK url.
 */
public class TrackHttpRequest extends EventHttpRequest {

    public final List<JsonRecord> records;

    public TrackHttpRequest(Context context, int type, List<JsonRecord> records) {
        super(context, type);
        this.records = records;
    }

    @Override
    public String getUrl() {
        return AnrUrlHelper.getInstance().getSecondaryUrl();
    }

    @Override
    public JSONArray buildData() {
        JSONArray array = new JSONArray();
        if (records != null) {
            for (JsonRecord record : records) {
                array.put(toEvent(record.content));
            }
        }
        return array;
    }
}
