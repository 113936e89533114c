package com.velvatra.core.bidding;

/**
 * Receives the one result of a bid round started by BidManager.requestBid.
 */
public interface BidCallback {
    void onResult(BidResult result);
}
