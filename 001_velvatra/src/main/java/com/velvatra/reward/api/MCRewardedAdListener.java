package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCReward;

/**
 * VELVATRA 激励视频广告监听器
 */
public interface MCRewardedAdListener extends MCAdListener {
    
    /**
     * 用户获得奖励时回调
     * @param adInfo 广告信息
     * @param reward 奖励信息
     */
    void onUserRewarded(MCAdInfo adInfo, MCReward reward);

    /**
     * 达成奖励失败
     * @param adInfo 广告信息
     */
    void onUserRewardFailed(MCAdInfo adInfo);
    
    /**
     * 视频开始播放时回调
     * @param adInfo 广告信息
     */
    void onRewardedVideoStarted(MCAdInfo adInfo);
    
    /**
     * 视频播放完成时回调
     * @param adInfo 广告信息
     */
    void onRewardedVideoCompleted(MCAdInfo adInfo);
}
