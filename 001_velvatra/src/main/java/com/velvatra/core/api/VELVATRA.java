package com.velvatra.core.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.adconfig.AdRequestInfo;

import java.util.Map;

/**
 * SDK public interface.
 */
public class VELVATRA {

    /**
     * Personalized ads state.
     */
    public static final int PERSONALIZED = 0;

    /**
     * Non-personalized ads state.
     */
    public static final int NONPERSONALIZED = 1;

    /**
     * Unknown personalized ads state.
     */
    public static final int UNKNOWN = 2;

    /**
     * Set developer privacy information.
     *
     * @param devPrivacyInfo Developer privacy information
     */
    public static void setDevPrivacyConfig(MCDevPrivacyConfig devPrivacyInfo) {
        // Like every setter here, this forwards to the SdkManager singleton, so the value applies
        // process-wide.
        SdkManager.getInstance().setDevPrivacyConfig(devPrivacyInfo);
    }

    /**
     * Deactivate device identifier uploading.
     *
     * @param deviceInfos Names of device identifiers to be deactivated
     */
    public static void deniedUploadDeviceInfo(String... deviceInfos) {
        // Calling with no names forwards an empty array.
        SdkManager.getInstance().deniedUploadDeviceInfo(deviceInfos);
    }

    /**
     * Set whether device identifiers may be uploaded.
     *
     * @param enable Whether to upload device identifiers
     */
    public static void setPrivacySettingEnable(boolean enable) {
        SdkManager.getInstance().setPrivacySettingEnable(enable);
    }

    /**
     * Set developer debugger configuration.
     *
     * @param debuggerConfig Debugger configuration
     */
    public static void setDebuggerConfig(MCDebuggerConfig debuggerConfig) {
        SdkManager.getInstance().setDebuggerConfig(debuggerConfig);
    }

    /**
     * Core initialization interface.
     *
     * @param context Context
     * @param appId   Application ID
     * @param appKey  Application key
     */
    public static void init(Context context, String appId, String appKey) {
        // Without a listener, the argument failures below are only logged.
        init(context, appId, appKey, null);
    }

    /**
     * Core initialization interface.
     *
     * @param context  Context
     * @param appId    Application ID
     * @param appKey   Application key
     * @param listener Initialization result listener
     * @deprecated This API has been deprecated
     */
    @Deprecated
    public static void init(Context context, String appId, String appKey, MCInitListener listener) {
        // Checks run in the order context, app ID, app key. The first failure is logged under tag
        // "velvatra" and reported to the listener if one was given, and SdkManager is never reached.
        if (context == null) {
            String errMsg = "init, context = null";
            Log.e("velvatra", errMsg);
            if (listener != null) {
                listener.onMediationInitFinished(MCInitResult.create(errMsg));
            }
            return;
        }
        // TextUtils.isEmpty counts both null and zero-length strings as empty, so either one fails
        // here.
        if (TextUtils.isEmpty(appId)) {
            String er = "Failed to request strategy, because app id is empty";
            Log.e("velvatra", er);
            if (listener != null) {
                listener.onMediationInitFinished(MCInitResult.create(er));
            }
            return;
        } else if (TextUtils.isEmpty(appKey)) {
            String er = "Failed to request strategy, because app key is empty";
            Log.e("velvatra", er);
            if (listener != null) {
                listener.onMediationInitFinished(MCInitResult.create(er));
            }
            return;
        }
        // Only reached with a non-null context and non-empty ID and key.
        SdkManager.getInstance().init(context, appId, appKey, listener);
    }

    /**
     * Initialization without starting.
     *
     * @param context Context
     * @param appId   Application ID
     * @param appKey  Application key
     * @deprecated This API has been deprecated
     */
    @Deprecated
    public static void initWithoutStart(Context context, String appId, String appKey) {
        // Same checks as init, but there is no listener, so a failure shows only in the log.
        if (context == null) {
            Log.e("velvatra", "init, context = null");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e("velvatra", "Failed to request strategy, because app id is empty");
            return;
        } else if (TextUtils.isEmpty(appKey)) {
            Log.e("velvatra", "Failed to request strategy, because app key is empty");
            return;
        }
        SdkManager.getInstance().initWithoutStart(context, appId, appKey);
    }

    /**
     * Start the SDK.
     *
     * @param listener Initialization result listener
     * @deprecated This API has been deprecated
     */
    @Deprecated
    public static void start(MCInitListener listener) {
        SdkManager.getInstance().start(listener);
    }

    /**
     * Set channel information.
     *
     * @param channel Channel information
     */
    public static void setChannel(String channel) {
        SdkManager.getInstance().setChannel(channel);
    }

    /**
     * Set sub-channel information.
     *
     * @param channel Sub-channel information
     */
    public static void setSubChannel(String channel) {
        SdkManager.getInstance().setSubChannel(channel);
    }

    /**
     * Get the mediation configuration.
     */
    public static String getMediationConfig() {
        return SdkManager.getInstance().getMediationConfig();
    }

    /**
     * Set custom rules.
     *
     * @param customRules Custom rules
     */
    public static void setCustomRule(Map<String, Object> customRules) {
        SdkManager.getInstance().setCustomRule(customRules);
    }

    /**
     * Set whether to enable log debugging.
     *
     * @param isLogDebug Enable log debugging
     */
    public static void setLogDebug(boolean isLogDebug) {
        SdkManager.getInstance().setLogDebug(isLogDebug);
    }

    /**
     * Set user consent status for personalized ads.
     *
     * @param context        Context
     * @param hasUserConsent Whether user has consent
     */
    public static void setHasUserConsent(Context context, boolean hasUserConsent) {
        SdkManager.getInstance().setHasUserConsent(context, hasUserConsent);
    }

    /**
     * Set whether user is subject to age restrictions.
     *
     * @param isAgeRestrictedUser Whether user is subject to age restrictions
     */
    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser) {
        SdkManager.getInstance().setIsAgeRestrictedUser(isAgeRestrictedUser);
    }

    /**
     * Set whether to "not sell my personal info".
     *
     * @param context   Context
     * @param doNotSell Whether to "not sell my personal info"
     */
    public static void setDoNotSell(Context context, boolean doNotSell) {
        SdkManager.getInstance().setDoNotSell(context, doNotSell);
    }

    /**
     * Set personalized ad state.
     *
     * @param personalizedAdState Personalized state
     * @see VELVATRA#PERSONALIZED
     * @see VELVATRA#NONPERSONALIZED
     * @see VELVATRA#UNKNOWN
     */
    public static void setPersonalizedAdState(int personalizedAdState) {
        // Expected values are PERSONALIZED, NONPERSONALIZED or UNKNOWN; nothing here rejects other
        // values.
        SdkManager.getInstance().setPersonalizedAdState(personalizedAdState);
    }

    /**
     * Set global mute state.
     *
     * @param mute Whether to mute
     */
    public static void setMuted(boolean mute) {
        SdkManager.getInstance().setMuted(mute);
    }

    /**
     * Get SDK version number, like "4.2.11".
     */
    public static String getSDKVersionName() {
        return "4.2.11";
    }

    /**
     * Determine whether to enable log debugging.
     *
     * @return Whether log debugging is enabled
     */
    public static boolean isLogDebug() {
        return SdkManager.getInstance().isLogDebug();
    }

    /**
     * Get global mute state.
     *
     * @return Whether it is muted
     */
    public static Boolean isMuted() {
        return SdkManager.getInstance().isMuted();
    }

    /**
     * Set user ID.
     *
     * @param userIdentifier User ID
     */
    public static void setUserId(String userIdentifier) {
        SdkManager.getInstance().setUserId(userIdentifier);
    }

    /**
     * Get the user ID set at {@link VELVATRA#setUserId(String)}.
     *
     * @return User ID
     */
    public static String getUserId() {
        return SdkManager.getInstance().getUserId();
    }

    /**
     * Show the mediation debugger.
     *
     * @param mediationId Mediation ID
     * @param debugKey    Debug key
     */
    public static void showMediationDebugger(int mediationId, String debugKey) {
        SdkManager.getInstance().showMediationDebugger(mediationId, debugKey);
    }

    /**
     * Show the mediation debugger.
     *
     * @param mediationId Mediation ID
     */
    public static void showMediationDebugger(int mediationId) {
        showMediationDebugger(mediationId, "");
    }

    /**
     * Set mediation switch listener.
     *
     * @param listener Listener
     */
    public static void setMediationSwitchListener(MCMediationSwitchListener listener) {
        SdkManager.getInstance().setMediationSwitchListener(listener);
    }

    /**
     * Set timeout for waiting the setting.
     *
     * @param timeout Timeout
     */
    public static void setTimeoutForWaitingSetting(long timeout) {
        SdkManager.getInstance().setTimeoutForWaitingSetting(timeout);
    }

    /**
     * Set local strategy file path under the assets directory.
     *
     * @param context Context
     * @param path    File path
     */
    public static void setLocalStrategyAssetPath(Context context, String path) {
        SdkManager.getInstance().setLocalStrategyAssetPath(context, path);
    }

    /**
     * Determine whether it is a SDK for the China region.
     *
     * @return SDK for the China region
     */
    public static boolean isCnSDK() {
        return SdkManager.getInstance().isCnSDK();
    }

    /**
     * Set ad content filter.
     *
     * @param adFilterConfig Config
     */
    public static void setAdFilterConfig(AdFilterConfig adFilterConfig) {
        SdkManager.getInstance().setAdFilterConfig(adFilterConfig);
    }

    /**
     * Set network object custom handler.
     *
     * @param networkObjectCustomHandler Custom handler
     */
    public static void setMediationObjectCustomHandler(MCMediationCustomHandler networkObjectCustomHandler) {
        SdkManager.getInstance().setMediationObjectCustomHandler(networkObjectCustomHandler);
    }

    /**
     * Get network object custom handler.
     *
     * @return Network object custom handler
     */
    public static MCMediationCustomHandler getMediationObjectCustomHandler() {
        return SdkManager.getInstance().getMediationObjectCustomHandler();
    }

    /**
     * Set whether automatic loading is disabled for a placement.
     *
     * @param placementId placement ID
     * @param isDisabled  whether it is disabled
     */
    public static void setAutoLoadDisabled(String placementId, boolean isDisabled) {
        // Applies to the given placement only.
        SdkManager.getInstance().setAutoLoadDisabled(placementId, isDisabled);
    }

    /**
     * Report a purchase event.
     *
     * @param amount Purchase amount
     */
    public static void reportPurchaseEvent(double amount) {
        // Counts the purchase as a single order.
        reportPurchaseEvent(1, amount);
    }

    /**
     * Report a purchase event.
     *
     * @param orderCnt Number of orders
     * @param amount   Purchase amount
     */
    public static void reportPurchaseEvent(int orderCnt, double amount) {
        // Metrics are recorded first, so the purchase is counted even when there is no context and
        // tracking is skipped.
        AdMetricsManager.getInstance().recordPurchase(orderCnt, amount);
        // Any failure while building or sending the tracking event is swallowed, so callers never
        // see an exception from this part.
        try {
            Context context = SdkManager.getInstance().getContext();
            // With no context the tracking event is dropped here and not retried.
            if (context == null) return;

            // Carries only this call's order count and amount.
            AdTrackingInfo trackingInfo = new AdTrackingInfo();
            trackingInfo.orderCountCur = orderCnt;
            trackingInfo.orderAmtCur = amount;
            // tracking type of the purchase event
            AdTrackingManager.getInstance(context)
                    .track(28, (AdRequestInfo) trackingInfo);
        } catch (Throwable ignore) {
        }
    }

}
