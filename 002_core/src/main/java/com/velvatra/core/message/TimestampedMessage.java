/*
 * A message whose timestamp is its creation time and whose id comes from that time.
 */
package com.velvatra.core.message;

import com.velvatra.core.util.Md5Util;

public class TimestampedMessage extends BaseMessage {

    public TimestampedMessage() {
        timestamp = System.currentTimeMillis();
        id = Md5Util.md5HexLower(timestamp + "");
    }
}
