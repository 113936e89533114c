/*
 * Abstract ResultListener base whose onState and onCancel do nothing, so subclasses override only
 * what they need.
 */
package com.velvatra.core.http;

public abstract class DefaultListener implements ResultListener {
    @Override
    public void onState(int state) {
    }

    @Override
    public void onCancel(int cacheMode) {
    }
}
