/*
 * Receives request callbacks: state changes, typed data, errors with ErrorInfo, and cancellations.
 */
package com.velvatra.core.http;

import com.velvatra.core.tracking.ErrorInfo;

public interface ResultListener {

    void onState(int state);

    void onData(int type, Object data);

    void onError(int type, String description, ErrorInfo errorInfo);

    void onCancel(int type);

}
