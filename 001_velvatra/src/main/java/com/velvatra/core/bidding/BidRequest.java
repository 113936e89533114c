/*
 * Input to BidManager: the placement and price-compare ids, the candidate cached items, the
 * strategy config holding the bid switch and timeout, and whether bidding is needed.
 */
package com.velvatra.core.bidding;

import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.strategy.StrategyConfig;

import java.util.List;

public class BidRequest {
    public String placementId;
    public String priceCpId;
    public List<CacheInfo> items;
    public StrategyConfig config;
    public boolean needsBid;
    public String requestId;
}
