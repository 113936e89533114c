package com.velvatra.banner.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;

/**
 * Banner listener: the ad listener plus the expand and collapse of the banner.
 */
public interface MCAdViewAdListener extends MCAdListener {

    void onAdExpanded(MCAdInfo adInfo);

    void onAdCollapsed(MCAdInfo adInfo);
}
