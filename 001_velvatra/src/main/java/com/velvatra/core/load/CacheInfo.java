/*
 * Holds one loaded ad: its adapter, ad info, optional native ad, load info and shown and expired
 * flags. Its natural order ranks entries by price times the weight from the adapter's load info,
 * highest first, so sorting a list puts the best-paying entry at index 0.
 */
package com.velvatra.core.load;

import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.util.AdPriceCalculator;

public class CacheInfo implements Comparable<CacheInfo> {
    public MCMediationAdapter mediationAdapter;
    public MCAdInfo adInfo;
    public MCNativeAd nativeAd;
    public boolean shown;
    public boolean expired;
    public MCLoadInfo loadInfo;

    public MCMediationAdapter getMediationAdapter() {
        return mediationAdapter;
    }

    public MCAdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(MCAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public MCNativeAd getNativeAd() {
        return nativeAd;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isExpired() {
        return expired;
    }

    // 按价格乘以权重从高到低排序
    @Override
    public int compareTo(CacheInfo another) {
        // The weight defaults to 1.0 when the adapter has no load info. For example, price 2.0
        // with weight 0.5 gives 1.0, while price 1.5 with weight 1.0 gives 1.5, so the second
        // entry sorts first (this returns 1).
        double weight = 1.0;
        MCLoadInfo adapterLoadInfo = mediationAdapter.getLoadInfo();
        if (adapterLoadInfo != null) {
            weight = adapterLoadInfo.getWeight();
        }
        double price = AdPriceCalculator.getPrice((IAdInfo) this.adInfo) * weight;
        double anotherWeight = 1.0;
        MCLoadInfo anotherLoadInfo = another.getMediationAdapter().getLoadInfo();
        if (anotherLoadInfo != null) {
            anotherWeight = anotherLoadInfo.getWeight();
        }
        double anotherPrice = AdPriceCalculator.getPrice((IAdInfo) another.getAdInfo()) * anotherWeight;
        // Equal weighted prices return 0, so a stable sort such as Collections.sort keeps such
        // entries in their existing order.
        if (price > anotherPrice) {
            return -1;
        } else if (price < anotherPrice) {
            return 1;
        }
        return 0;
    }

    public final double getWeightedPrice(IAdInfo adInfo) {
        return AdPriceCalculator.getPrice(adInfo);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MCCacheInfo{");
        sb.append("mediationAdapter=").append(mediationAdapter);
        // The ad info is printed as its calculated price rather than as the object.
        sb.append(", adInfo=").append(AdPriceCalculator.getPrice(adInfo));
        sb.append(", mcNativeAd=").append(nativeAd);
        sb.append('}');
        return sb.toString();
    }
}
