/*
 * Outcome handed to BidCallback. BidManager fills only type and items, so bestItem stays null and
 * the times and status stay zero.
 */
package com.velvatra.core.bidding;

import com.velvatra.core.load.CacheInfo;

import java.util.List;

public class BidResult {
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_ALT = 1;

    public CacheInfo bestItem;
    public List<CacheInfo> items;

    public long startTime;
    public long endTime;
    public int type;
    public int status;

    public BidResult(int type, List<CacheInfo> items) {
        this.type = type;
        this.items = items;
    }

    public CacheInfo getBestItem() {
        return bestItem;
    }

    public List<CacheInfo> getItems() {
        return items;
    }
}
