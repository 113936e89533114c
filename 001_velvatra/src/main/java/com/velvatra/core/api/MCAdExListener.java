package com.velvatra.core.api;

/**
 * Extra load callback: the load round has ended, whatever its outcome.
 */
public interface MCAdExListener {

    void onAdLoadFinished();
}
