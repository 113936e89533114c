package com.velvatra.stubs.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.InitializationStatus;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCAdapterInitListener;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCRewardImpl;
import com.velvatra.core.api.PrivacyInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for an ad network adapter (outside code). The SDK creates it by reflection from the
 * strategy's "adapters" map, a new instance per load. It has no network: what a load gives is read
 * from the group's content JSON (the load info), all keys optional:
 * <ul>
 *   <li>"placement_id": the network placement id;</li>
 *   <li>"price": eCPM in USD per thousand impressions; revenue = price / 1000 (default: the
 *   group's "ecpm");</li>
 *   <li>"fill": 0 makes the load fail with -5001 (no fill); any other value or absent fills;</li>
 *   <li>"delay_ms": time before the load result is delivered (default 0), counted in real time
 *   on a timer thread, as the SDK's own load timers are, then posted to the main thread;</li>
 *   <li>"show_fail": 1 makes show report onAdDisplayFailed (-4205) instead of showing;</li>
 *   <li>"reward_label", "reward_amount": the reward of a rewarded ad (default "", 0);</li>
 *   <li>"title", "body", "cta": the texts of a native ad.</li>
 * </ul>
 * Results and show events are delivered on the main thread, as network SDKs do. A fullscreen show
 * runs its whole course at once: onAdShow, (rewarded: onAdVideoStart, onAdVideoEnd, onAdReward),
 * onAdRevenuePaid, onAdClose. A banner reports its impression when its view is attached to a
 * window, a native ad when it is prepared for interaction; clicks on their views report onAdClick.
 */
public class StandInAdapter extends MCMediationAdapter {

    public static final String MEDIATION_NAME = "StandIn";
    public static final String SDK_VERSION = "1.0.0";

    private static final ScheduledExecutorService DELAY = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-delay");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean logDebug;
    private int personalizedAdState;
    private Map<String, Object> customMap;
    private PrivacyInfo privacyInfo;

    private volatile JSONObject content = new JSONObject();
    private volatile StandInAdInfo adInfo;
    private volatile MCAdapterListener loadListener;
    private volatile View bannerView;
    private volatile boolean loaded;
    private volatile boolean shown;
    private boolean impressed;
    private volatile boolean destroyed;

    public StandInAdapter() {
    }

    @Override
    public void initSDK(Context context, MCMediationInfo info, MCAdapterInitListener listener) {
        log("initSDK, params=" + (info != null ? info.getInitParamsMap() : null));
        if (listener != null) {
            listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
        }
    }

    @Override
    public void setLogDebug(boolean setDebug) {
        logDebug = setDebug;
    }

    @Override
    public void setPersonalizedAdState(int adPersonalizationState) {
        personalizedAdState = adPersonalizationState;
    }

    @Override
    public void setCustomMaps(Context context, Map<String, Object> map, PrivacyInfo privacyInfo) {
        this.customMap = map;
        this.privacyInfo = privacyInfo;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getMediationName() {
        return MEDIATION_NAME;
    }

    @Override
    public void loadRewardedAd(Context context, MCLoadInfo info, MCAdapterListener listener) {
        load(context, info, null, listener);
    }

    @Override
    public void loadInterstitialAd(Context context, MCLoadInfo info, MCAdapterListener listener) {
        load(context, info, null, listener);
    }

    @Override
    public void loadAppOpenAd(Context context, MCLoadInfo info, MCAdapterListener listener) {
        load(context, info, null, listener);
    }

    @Override
    public void loadAdViewAd(Context context, MCLoadInfo info, MCBannerSize size, MCAdapterListener listener) {
        load(context, info, size, listener);
    }

    @Override
    public void loadNativeAd(Context context, MCLoadInfo info, MCAdapterListener listener) {
        load(context, info, null, listener);
    }

    /**
     * One load for every format: reads the content, then after "delay_ms" on the main thread
     * either fails (no fill) or builds the ad (a view for a banner, an MCNativeAd for native) and
     * reports success.
     */
    private void load(final Context context, final MCLoadInfo info, final MCBannerSize size,
                      final MCAdapterListener listener) {
        loadListener = listener;
        if (info != null && info.getMediationUnitInfo() != null
                && info.getMediationUnitInfo().getContentJson() != null) {
            content = info.getMediationUnitInfo().getContentJson();
        }
        final MCAdFormat adFormat = format;
        log("load " + adFormat + ", content=" + content);
        final Runnable result = new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed) {
                    return;
                }
                if (content.optInt("fill", 1) == 0) {
                    listener.onAdLoadFail(new MCAdapterError(MCAdapterError.ERROR_CODE_AD_LOAD_FAILED,
                            "Mediation Load Failed", 0, "no fill"));
                    return;
                }
                adInfo = new StandInAdInfo(adFormat, info, content);
                loaded = true;
                if (adFormat == MCAdFormat.BANNER) {
                    bannerView = createBannerView(context, size);
                    listener.onAdLoadSuccess(adInfo);
                } else if (adFormat == MCAdFormat.NATIVE) {
                    MCNativeAd nativeAd = new StandInNativeAd(new MCNativeAd.Builder()
                            .setTitle(content.optString("title"))
                            .setBody(content.optString("body"))
                            .setCallToAction(content.optString("cta"))
                            .setMediaView(new View(context))
                            .setAdType(MCNativeAd.AD_TYPE.IMAGE));
                    listener.onAdLoadSuccess(adInfo, nativeAd);
                } else {
                    listener.onAdLoadSuccess(adInfo);
                }
            }
        };
        long delayMs = content.optLong("delay_ms", 0L);
        if (delayMs > 0) {
            DELAY.schedule(() -> mainHandler.post(result), delayMs, TimeUnit.MILLISECONDS);
        } else {
            mainHandler.post(result);
        }
    }

    private View createBannerView(Context context, MCBannerSize size) {
        int widthDp = size != null ? size.getWidth() : MCBannerSize.BANNER.getWidth();
        int heightDp = size != null ? size.getHeight() : MCBannerSize.BANNER.getHeight();
        float density = context.getResources().getDisplayMetrics().density;
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportImpression();
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCAdapterListener l = listener();
                if (l != null && !destroyed) {
                    l.onAdClick(adInfo);
                }
            }
        });
        return view;
    }

    /**
     * Banner and native impression: once per ad, onAdShow then onAdRevenuePaid.
     */
    private void reportImpression() {
        if (impressed || destroyed) {
            return;
        }
        impressed = true;
        MCAdapterListener l = listener();
        if (l != null) {
            l.onAdShow(adInfo);
            l.onAdRevenuePaid(adInfo);
        }
    }

    private MCAdapterListener listener() {
        MCAdapterListener l = getAdapterListener();
        return l != null ? l : loadListener;
    }

    @Override
    public void show(Activity activity, ViewGroup container, Map<String, Object> showParams,
                     final MCAdapterListener listener) {
        final boolean ready = isAdReady();
        final boolean fail = content.optInt("show_fail", 0) == 1;
        if (ready && !fail) {
            shown = true;
        }
        final MCAdFormat adFormat = format;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onAdDisplayFailed(adInfo, new MCAdapterError(MCAdapterError.ERROR_CODE_AD_NOT_READY, "Ad Not Ready"));
                    return;
                }
                if (fail) {
                    listener.onAdDisplayFailed(adInfo, new MCAdapterError(MCAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, "Ad Display Failed"));
                    return;
                }
                listener.onAdShow(adInfo);
                if (adFormat == MCAdFormat.REWARDED) {
                    listener.onAdVideoStart(adInfo);
                    listener.onAdVideoEnd(adInfo);
                    listener.onAdReward(adInfo, MCRewardImpl.create(Math.max(0, content.optInt("reward_amount", 0)),
                            content.optString("reward_label")));
                }
                listener.onAdRevenuePaid(adInfo);
                listener.onAdClose(adInfo);
            }
        });
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    /**
     * A fullscreen ad is ready once, from its fill until it is shown; a banner or native ad from
     * its fill until it is destroyed.
     */
    @Override
    public boolean isAdReady() {
        if (!loaded || destroyed) {
            return false;
        }
        if (format == MCAdFormat.BANNER || format == MCAdFormat.NATIVE) {
            return true;
        }
        return !shown;
    }

    @Override
    public void destroy() {
        destroyed = true;
        bannerView = null;
    }

    /**
     * The native ad: registering its views reports the impression; a click on one reports onAdClick.
     */
    private class StandInNativeAd extends MCNativeAd {

        StandInNativeAd(Builder builder) {
            super(builder);
        }

        @Override
        public void prepareForInteraction(List<View> clickViewList, ViewGroup nativeVideoLayout) {
            if (clickViewList != null) {
                for (View v : clickViewList) {
                    if (v == null) {
                        continue;
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MCAdapterListener l = listener();
                            if (l != null && !destroyed) {
                                l.onAdClick(adInfo);
                            }
                        }
                    });
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportImpression();
                }
            });
        }
    }

    /**
     * The ad as this network reports it. Revenue is per impression in USD.
     */
    public static class StandInAdInfo implements IAdInfo {
        private final MCAdFormat format;
        private final String placementId;
        private final double revenue;
        private final String transId;
        private final Map<String, Object> extraMap = new HashMap<>();
        private final String originJson;

        public StandInAdInfo(MCAdFormat format, MCLoadInfo info, JSONObject content) {
            this.format = format;
            this.placementId = info != null && info.getPlacementId() != null ? info.getPlacementId() : "";
            double ecpm = info != null && info.getMediationUnitInfo() != null ? info.getMediationUnitInfo().getEcpm() : 0;
            this.revenue = content.optDouble("price", ecpm) / 1000.0;
            this.transId = UUID.randomUUID().toString();
            this.originJson = content.toString();
            extraMap.put("ad_obj", content);
        }

        @Override
        public int getNetworkFirmId() {
            return 0;
        }

        @Override
        public String getMediationPlacementId() {
            return placementId;
        }

        @Override
        public String getScenarioId() {
            return "";
        }

        @Override
        public String getNetworkPlacementId() {
            return placementId;
        }

        @Override
        public MCAdFormat getFormat() {
            return format;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }

        @Override
        public String getRevenuePrecision() {
            return "exact";
        }

        @Override
        public String getCountry() {
            return "";
        }

        @Override
        public String getNetworkFirmName() {
            return MEDIATION_NAME;
        }

        @Override
        public String getCurrency() {
            return "USD";
        }

        @Override
        public String getMediationEncEcpmInfo() {
            return "";
        }

        @Override
        public int getMediationSecretId() {
            return 0;
        }

        @Override
        public String getMediationName() {
            return MEDIATION_NAME;
        }

        @Override
        public int getBiddingType() {
            return 0;
        }

        @Override
        public String getNetworkTransId() {
            return transId;
        }

        @Override
        public Map<String, Object> getMediationExtraMap() {
            return extraMap;
        }

        @Override
        public String getOriginJsonString() {
            return originJson;
        }

        @Override
        public String toString() {
            return "StandInAdInfo{format=" + format + ", placementId='" + placementId + "', revenue=" + revenue + '}';
        }
    }
}
