package com.velvatra.core.message;

import com.velvatra.core.util.IdGenerator;

public class TimestampedMessage extends BaseMessage {

    /**
     * The clock is read once, so the id and the timestamp come from the same millisecond.
     */
    public TimestampedMessage() {
        timestamp = System.currentTimeMillis();
        id = IdGenerator.generateId(timestamp + "");
    }
}
