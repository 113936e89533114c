/*
 * Merges MCAdListener, MCAdExListener and MCAdRevenueListener into one type for the interstitial
 * manager's setListener.
 */
package com.velvatra.interstitial.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;

public interface MCInterstitialAdManagerListener extends MCAdListener, MCAdExListener, MCAdRevenueListener {

}
