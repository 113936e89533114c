package com.velvatra.core.report;

import com.velvatra.core.http.EventHttpRequest;

import java.util.List;

import org.json.JSONArray;

/**
 * A batch of DA events, each the JSON text of one event, for the TCP connection.
 */
public class AgentSocketTask extends EventSocketTask {

    public final List<String> events;
    /**
     * Set by the uploader of stored events.
     */
    public boolean urgent;
    /**
     * Marks a batch that AgentEventBatcher sends straight from memory, not from the database.
     */
    public boolean isAgentEvent;

    public AgentSocketTask(List<String> events) {
        this.events = events;
    }

    @Override
    public int getType() {
        return TYPE_BINARY;
    }

    @Override
    public JSONArray buildData() {
        JSONArray array = new JSONArray();
        if (events != null) {
            for (String event : events) {
                array.put(EventHttpRequest.toEvent(event));
            }
        }
        return array;
    }
}
