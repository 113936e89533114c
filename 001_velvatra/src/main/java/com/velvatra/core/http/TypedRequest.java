/*
 * Fixes the request type at 51; the constructor forwards its arguments plus an empty string to
 * AbstractRequest.
 */
package com.velvatra.core.http;

import android.content.Context;

import java.util.Map;

public class TypedRequest extends AbstractRequest {

    public TypedRequest(Context context, String appId, String appKey, Map<String, String> header) {
        super(context, appId, appKey, header, "");
    }

    @Override
    public int getRequestType() {
        return 51;
    }

}
