/*
 * Marks as deprecated a subtype that redeclares ResponseCallback's two methods unchanged.
 */
package com.velvatra.core.tcp2;

import org.json.JSONObject;

@Deprecated
public interface LegacyResponseCallback extends ResponseCallback {
    @Override
    void onSuccess(JSONObject response);

    @Override
    void onError(String error);
}
