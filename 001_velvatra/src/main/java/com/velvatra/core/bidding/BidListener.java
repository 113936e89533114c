/*
 * Callbacks for one bid attempt: a reply, a failure message, or completion.
 */
package com.velvatra.core.bidding;

public interface BidListener {
    void onSuccess(Object data);

    void onFailure(String msg);

    void onComplete();
}
