package com.velvatra.core.api;

/**
 * Reward granted for a rewarded ad.
 */
public interface MCReward {

    String getLabel();

    int getAmount();
}
