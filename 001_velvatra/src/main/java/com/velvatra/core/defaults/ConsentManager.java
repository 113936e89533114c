package com.velvatra.core.defaults;

import android.content.Context;

import com.velvatra.core.api.PrivacyInfo;
import com.velvatra.core.load.SdkManager;

/**
 * The user's consent as the app reported it through VELVATRA.setHasUserConsent (kept in
 * SdkManager's PrivacyInfo).
 */
public class ConsentManager {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_CONSENTED = 1;
    public static final int STATUS_REFUSED = 2;

    private static volatile ConsentManager instance;

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager();
                }
            }
        }
        return instance;
    }

    /** STATUS_UNKNOWN until the app reports consent, then STATUS_CONSENTED or STATUS_REFUSED. */
    public int getConsentStatus() {
        PrivacyInfo privacyInfo = SdkManager.getInstance().getPrivacyInfo();
        if (privacyInfo == null || privacyInfo.hasUserConsent == null) {
            return STATUS_UNKNOWN;
        }
        return privacyInfo.hasUserConsent ? STATUS_CONSENTED : STATUS_REFUSED;
    }

    /** Tracking ids may be sent unless the user refused consent. */
    public boolean isTrackingAllowed() {
        return getConsentStatus() != STATUS_REFUSED;
    }
}
