package com.velvatra.core.request;

import com.velvatra.core.util.Md5Util;

/**
 * Record whose id is derived from its creation timestamp.
 */
public class TimedRecord extends RequestRecord {
    public TimedRecord() {
        super();
        timestamp = System.currentTimeMillis();
        // Records created in the same millisecond get the same id.
        id = Md5Util.md5HexLower(timestamp + "");
    }
}
