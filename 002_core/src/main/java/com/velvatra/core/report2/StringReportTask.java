/*
 * Sends a string as a gzip-compressed report in format 3, with the priority chosen from the event
 * id.
 */
package com.velvatra.core.report2;

import android.text.TextUtils;

public class StringReportTask extends com.velvatra.core.report2.ReportTask {

    public final String simpleName;
    public int priority;
    public String payload;
    public boolean enabled;

    public StringReportTask(String payload, int eventId) {
        simpleName = getClass().getSimpleName();
        priority = 3;
        // Enabled by default, so isGzip tells the dispatcher the body is compressed, matching
        // getBody.
        enabled = true;
        this.payload = payload;
        // Event id 1001 selects priority 4; 1000 and every other id keep 3.
        if (eventId == 1000) {
            priority = 3;
        } else if (eventId == 1001) {
            priority = 4;
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getFormat() {
        return 3;
    }

    @Override
    public byte[] getBody() {
        // A null or empty payload gives an empty array instead of calling gzip, which would return
        // null.
        if (!TextUtils.isEmpty(payload)) {
            return gzip(payload);
        }
        return new byte[0];
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEvent(String tag, String eventId, String value, int eventIdInt) {
    }
}
