package com.velvatra.core.http;

import android.content.Context;

import com.velvatra.core.cache2.AnrUrlHelper;

import java.util.List;

import org.json.JSONArray;

/**
 * Uploads a batch of DA events, each the JSON text of one event, to the strategy's da_address, or
 * the default DA url.
 */
public class AgentHttpRequest extends EventHttpRequest {

    public final List<String> events;
    /**
     * Set by the uploader of stored events: the request then runs on the network executor rather
     * than queueing behind the tracking work.
     */
    public boolean urgent;
    /**
     * Marks a batch that AgentEventBatcher sends straight from memory, not from the database.
     */
    public boolean isAgentEvent;

    public AgentHttpRequest(Context context, int type, List<String> events) {
        super(context, type);
        this.events = events;
    }

    @Override
    public boolean isAsync() {
        return !urgent;
    }

    @Override
    public String getUrl() {
        return AnrUrlHelper.getInstance().getTertiaryUrl();
    }

    @Override
    public JSONArray buildData() {
        JSONArray array = new JSONArray();
        if (events != null) {
            for (String event : events) {
                array.put(toEvent(event));
            }
        }
        return array;
    }
}
