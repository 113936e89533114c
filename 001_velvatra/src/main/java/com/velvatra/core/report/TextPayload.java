/*
 * Wraps a text string as a payload whose type depends on the report type, sent at high priority
 * and gzipped when non-empty.
 */
package com.velvatra.core.report;

import android.text.TextUtils;

/**
 * Payload with a text body.
 */
public class TextPayload extends Payload {

    public final String tag = getClass().getSimpleName();
    public String content;
    public boolean compressed;
    public int type = TYPE_TEXT;

    /**
     * construct a TextPayload.
     */
    public TextPayload(String content, int reportType) {
        this.compressed = true;
        this.content = content;
        // Report type 1000 selects TYPE_TEXT and 1001 selects TYPE_BINARY; any other value keeps
        // the TYPE_TEXT default.
        if (reportType == 1000) {
            this.type = TYPE_TEXT;
        } else if (reportType == 1001) {
            this.type = TYPE_BINARY;
        }
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getLevel() {
        return PRIORITY_HIGH;
    }

    @Override
    public byte[] getBody() {
        // Null or empty content gives a zero-length array instead of the null that gzip returns
        // for it.
        return TextUtils.isEmpty(content) ? new byte[]{} : gzip(content);
    }

    @Override
    public boolean isGzip() {
        return compressed;
    }

    @Override
    public void onResult(String taskInfo, String suc, String errCode, int sendType) {
    }
}
