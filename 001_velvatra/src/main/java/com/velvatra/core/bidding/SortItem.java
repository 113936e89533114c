/*
 * One ranked entry of a comparison reply, filled by PriceConfig.parse. It holds the priority,
 * network firm and unit ids, the bid price, a tracking id and a flag, each exposed through a
 * getter and a setter.
 */
package com.velvatra.core.bidding;

public class SortItem {
    public int priority;
    /**
     * Kept as the text found in the reply, unlike the numeric bid_price that BidManager sends.
     */
    public String bidPrice;
    public int nwFirmId;
    public int unitId;
    public String mTrackId;
    public int flag;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getNwFirmId() {
        return nwFirmId;
    }

    public void setNwFirmId(int nwFirmId) {
        this.nwFirmId = nwFirmId;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public String getMTrackId() {
        return mTrackId;
    }

    public void setMTrackId(String mTrackId) {
        this.mTrackId = mTrackId;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
