package com.velvatra.splash.api;

import com.velvatra.core.api.MCAdListener;

/**
 * App open ad listener: the ad listener plus a call when the load waits longer than the fetch
 * timeout.
 */
public interface MCAppOpenAdListener extends MCAdListener {

    void onAdLoadTimeout();
}
