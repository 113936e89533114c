/*
 * Callback with a single no-argument method, invoked once some work completes.
 */
package com.velvatra.core.callback;

public interface DoneCallback {
    void onDone();
}
