/*
 * Drives one interstitial through its whole lifecycle once the SDK reports its init result. On
 * success it builds the ad for PLACEMENT, attaches a callback listener and a revenue listener,
 * then starts a load, and the load callback shows the ad at once. An init error, a load failure, a
 * display failure and the ad being hidden each set finishedDemo, which an outside runner polls to
 * know the demo is over. Every step logs under TAG so that runner can read the log back.
 */
package com.velvatra.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.interstitial.api.MCInterstitialAd;

/**
 * Example host app: initialises the SDK, then loads and shows one interstitial, logging each step.
 */
public class ExampleActivity extends Activity {

    /**
     * Public so a harness can pick this activity's log lines out by tag.
     */
    public static final String TAG = "VelvatraExample";
    public static final String APP_ID = "example_app";
    public static final String APP_KEY = "example_key";
    public static final String PLACEMENT = "inter_1";

    /**
     * Volatile because it is written from SDK callbacks and may be read by a caller polling from
     * another thread.
     */
    public volatile boolean finishedDemo;
    private MCInterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onInit is the init callback, so nothing below runs until the SDK answers.
        VELVATRA.init(this, APP_ID, APP_KEY, this::onInit);
    }

    private void onInit(MCInitResult result) {
        // Failure is judged only by a non-null error message; success is inferred from its
        // absence.
        if (result.getErrorMsg() != null) {
            Log.i(TAG, "init failed: " + result.getErrorMsg());
            finishedDemo = true;
            return;
        }
        Log.i(TAG, "init ok, networks " + result.getSuccessMediationIdList());
        interstitial = new MCInterstitialAd(this, PLACEMENT);
        interstitial.setListener(new MCAdListener() {
            @Override
            public void onAdLoaded(MCAdInfo adInfo) {
                Log.i(TAG, "interstitial loaded, ready=" + interstitial.isReady());
                // Shown straight from the load callback, so the demo needs no separate trigger.
                interstitial.showAd(ExampleActivity.this, null);
            }

            @Override
            public void onAdLoadFailed(MCError error) {
                Log.i(TAG, "interstitial load failed: " + error.getCode() + " " + error.getMessage());
                finishedDemo = true;
            }

            @Override
            public void onAdDisplayed(MCAdInfo adInfo) {
                Log.i(TAG, "interstitial displayed");
            }

            @Override
            public void onAdClicked(MCAdInfo adInfo) {
                Log.i(TAG, "interstitial clicked");
            }

            @Override
            public void onAdHidden(MCAdInfo adInfo) {
                Log.i(TAG, "interstitial hidden");
                // Destroyed only after hidden, the last callback of a successful show, and before
                // signalling the end.
                interstitial.destroy();
                finishedDemo = true;
            }

            @Override
            public void onAdDisplayFailed(MCAdInfo adInfo, MCError error) {
                Log.i(TAG, "interstitial display failed: " + error.getMessage());
                finishedDemo = true;
            }
        });
        interstitial.setRevenueListener(new MCAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MCAdInfo adInfo) {
                Log.i(TAG, "interstitial revenue " + adInfo.getRevenue() + " " + adInfo.getCurrency());
            }
        });
        // Loaded last, after both listeners are set, so no callback can arrive before a listener
        // is attached.
        interstitial.loadAd();
    }
}
