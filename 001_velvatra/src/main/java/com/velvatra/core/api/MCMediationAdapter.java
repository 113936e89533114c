package com.velvatra.core.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.defaults.AdapterDelegate;
import com.velvatra.core.listener.AdSourceEventListener;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.FirmNames;
import com.velvatra.core.util.LogUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Mediation platform adapter
 * The mediated platform adapter must inherit that class to map the mediated platform internal layer interfaces and monitors
 */

public abstract class MCMediationAdapter extends AdapterDelegate {

    /**
     * Set from the runtime class, so each subclass logs under its own simple name, with no need to
     * override.
     */
    public String logTag = getClass().getSimpleName();
    protected MCAdFormat format;

    public Context applicationContext;

    public MCLoadInfo loadInfo;

    /**
     * Both fields are only written through internalSetPlacementParams and both can be null until
     * it runs.
     */
    public String placement;
    public String customData;

    //Banner auto-refresh switch, null when not set
    //true：turn on auto refresh
    //false: auto-refresh is turned off
    public Boolean bannerAutoRefresh;

    /**
     * init sdk
     *
     * @param context Context
     * @param info    mediation platform info，contains parameters
     */
    public abstract void initSDK(Context context, MCMediationInfo info, MCAdapterInitListener listener);


    /**
     * The debug model
     */
    public abstract void setLogDebug(boolean setDebug);

    /**
     * set up privacy policy
     *
     * @param adPersonalizationState PersonalizedAdState
     */
    public abstract void setPersonalizedAdState(int adPersonalizationState);


    public abstract String getSdkVersion();

    public abstract String getMediationName();


    /**
     * Loads a 激励视频广告 (rewarded video ad)
     *
     * @param info      Unit data or ad source data
     */
    public abstract void loadRewardedAd(Context context, MCLoadInfo info,
                                        MCAdapterListener listener);

    /**
     * Loads a 插屏广告 (interstitial ad)
     *
     * @param info      Unit data or ad source data
     */
    public abstract void loadInterstitialAd(Context context, MCLoadInfo info,
                                            MCAdapterListener listener);

    /**
     * Loads a 轮播广告 (banner ad)
     *
     * @param info      Unit data or ad source data
     */
    public abstract void loadAdViewAd(Context context, MCLoadInfo info,
                                      MCBannerSize size, MCAdapterListener listener);

    /**
     * Loads a 开屏广告 (app open ad)
     *
     * @param info      Unit data or ad source data
     */
    public abstract void loadAppOpenAd(Context context, MCLoadInfo info,
                                       MCAdapterListener listener);

    /**
     * Loads a 原生广告 (native ad)
     */
    public abstract void loadNativeAd(Context context, MCLoadInfo info,
                                      MCAdapterListener listener);

    /**
     * 展示广告
     */
    public abstract void show(Activity activity, ViewGroup container,
                              Map<String, Object> showParams, MCAdapterListener listener);

    /**
     * 设置自定义配置信息
     */
    public abstract void setCustomMaps(Context context, Map<String, Object> map, PrivacyInfo privacyInfo);

    /**
     * Final, so subclasses cannot intercept it; both values are replaced together on every call.
     */
    public final void internalSetPlacementParams(String placement, String customData) {
        this.placement = placement;
        this.customData = customData;
    }

    public final String getPlacement() {
        return placement;
    }

    public final String getCustomData() {
        return customData;
    }

    public abstract View getBannerView();

    public void fillNativeAd() {

    }

    /**
     * Ready and available
     */
    public abstract boolean isAdReady();

    /**
     * Default does nothing. Adapters whose network accepts bid results override this and
     * notifyLoss.
     */
    public void notifyWin(Map<String, Object> winExtra) {
        return;
    }

    public void notifyLoss(String lossReason, double winnerPrice, Map<String, Object> loseExtra) {
        return;
    }

    public void notifyEvent(int eventType, Map<String, Object> extra) {
    }

    /**
     * Sets the banner auto-refresh mode
     */
    public final void setBannerAutoRefresh(Boolean autoRefresh) {
        this.bannerAutoRefresh = autoRefresh;
    }

    public final Boolean getBannerAutoRefresh() {
        return bannerAutoRefresh;
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    /**
     * Null by default, meaning this adapter reports no separate cached price.
     */
    public IAdInfo getRealCachePriceInfo() {
        return null;
    }

    public final void setFormat(MCAdFormat format) {
        this.format = format;
    }

    public final void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * advertisment' destroy
     * The mediated platform interface should be called in this interface to reclaim resources
     */
    public abstract void destroy();

    /**
     * Null unless an adapter supplies waterfall data.
     */
    public JSONObject getWfJSONObject() {
        return null;
    }

    /**
     * Returns the shared thread pool
     */
    public ExecutorService getCachingExecutorService() {
        // All adapters share the IO pool from ThreadManager, so long blocking work here delays
        // other adapters' IO tasks.
        return ThreadManager.getInstance().getIoExecutor();
    }

    /**
     * Loads an image from the url into a Drawable
     */
    public Future<Drawable> createDrawableFuture(final String url, final Resources resources) {
        // Fetch and decode run on the IO pool. Any exception surfaces from Future.get() wrapped in
        // an ExecutionException.
        return getCachingExecutorService().submit(new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {
                URL urlObject = new URL(url);
                InputStream inputStream = urlObject.openStream();
                try {
                    // decodeStream returns null for data it cannot decode, which yields a drawable
                    // with no bitmap rather than an exception.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    return drawable;
                } finally {
                    inputStream.close();
                }
            }
        });
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public final void setLoadInfo(MCLoadInfo loadInfo) {
        this.loadInfo = loadInfo;
    }

    public final MCLoadInfo getLoadInfo() {
        return loadInfo;
    }

    /**
     * log record
     */
    public void log(String message) {
        // Writes only when logging is enabled in LogUtils; error output goes through logThrowable.
        LogUtils.logIfEnabled(logTag, message);
    }

    /**
     * error report
     */
    public void loge(String message, Throwable th) {
        LogUtils.logThrowable(logTag, message, th);
    }

    /**
     * error report
     */
    public void loge(String message) {
        // Same as the two-argument form with no throwable attached.
        LogUtils.logThrowable(logTag, message, null);
    }

    /**
     * Show the debugger page of the mediation platform
     */
    public void showMediationDebugger(Context context) {
    }

    /**
     * 显示mediation debugger
     */
    public void showMediationDebugger(Context context, String debugKey) {
    }

    /**
     * Sets device information data
     */
    public void setDeviceInformationData(Map<String, Object> map) {
    }

    public void runOnAdapterThread(Runnable runnable) {
        // Runs on the SDK worker thread, not the shared IO pool used by createDrawableFuture.
        SdkManager.getInstance().runOnWorkerThread(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        SdkManager.getInstance().runOnMainThread(runnable);
    }

    public void notifyAdSourceEvent(AdSourceEvent adSourceEvent, IAdInfo adInfo, AdSourceError error) {
        // Read once into a local, so the null check and the call use the same listener even if the
        // field is changed on another thread in between.
        AdSourceEventListener listener = adSourceEventAdapterListener;
        if (listener != null) {
            listener.onAdSourceEvent(adSourceEvent, adInfo, error);
        }
    }

    public int mappingNetworkId(String nwFirm) {
        // Maps a network firm name to its id through FirmNames; this class adds no handling of its
        // own for unknown names.
        return FirmNames.getNetworkId(nwFirm);
    }
}
