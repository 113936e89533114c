/*
 * An HttpLoader that sends an empty body to the URL supplied by IdProvider, with no headers, path,
 * context, sign key or extra params, and that ignores failures and error info.
 */
package com.velvatra.core.http;

import android.content.Context;

import com.velvatra.core.config2.IdProvider;
import com.velvatra.core.tracking.ErrorInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class NoopRequest extends HttpLoader {

    @Override
    public int getRequestMethod() {
        return 0;
    }

    @Override
    public String getUrl() {
        // Reads the URL from the IdProvider singleton on each call, so a changed URL takes effect
        // at once.
        return IdProvider.getInstance().getRequestUrl();
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public byte[] getBody() {
        return new byte[0];
    }

    @Override
    public boolean isSuccessCode(int rc) {
        return false;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public String getSignKey() {
        return null;
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    @Override
    public void onFailure(String reason, ErrorInfo errorInfo) {

    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object body) throws IOException {
        return body.toString();
    }

    @Override
    public void attachErrorInfo(ErrorInfo errorInfo) {

    }
}
