package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitResult;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.MCNativeAdViewBinder;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.nativead.api.MCNativeAdListener;
import com.velvatra.nativead.api.MCNativeAdLoader;
import com.velvatra.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void nativeAdLoadsRendersFromBinderShowsClicksAndDestroys() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = Host.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<MCInitResult> init = new AtomicReference<>();
        VELVATRA.init(activity, "app_native", "key_native", init::set);
        Host.await("init", () -> init.get() != null, 20000);
        assertNull(init.get().getErrorMsg());

        List<String> events = new CopyOnWriteArrayList<>();
        AtomicReference<MCAdInfo> loadedInfo = new AtomicReference<>();
        AtomicReference<MCNativeAdView> loadedView = new AtomicReference<>();
        MCNativeAdLoader loader = new MCNativeAdLoader(activity, "native_1");
        loader.setNativeAdListener(new MCNativeAdListener() {
            @Override public void onAdLoaded(MCNativeAdView view, MCAdInfo adInfo) {
                loadedView.set(view);
                loadedInfo.set(adInfo);
                events.add("loaded");
            }
            @Override public void onAdLoadFailed(MCError error) { events.add("failed " + error.getMessage()); }
            @Override public void onAdDisplayed(MCAdInfo adInfo) { events.add("displayed"); }
            @Override public void onAdClicked(MCAdInfo adInfo) { events.add("clicked"); }
            @Override public void onAdHidden(MCAdInfo adInfo) { events.add("hidden"); }
        });
        loader.setRevenueListener(adInfo -> events.add("revenue " + adInfo.getRevenue()));

        loader.loadAd();
        Host.await("native loaded " + events, () -> !events.isEmpty(), 20000);
        System.out.println("EVENTS " + events + " view=" + loadedView.get() + " info=" + loadedInfo.get());

        LinearLayout layout = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(View.generateViewId());
        TextView body = new TextView(activity);
        body.setId(View.generateViewId());
        Button cta = new Button(activity);
        cta.setId(View.generateViewId());
        FrameLayout media = new FrameLayout(activity);
        media.setId(View.generateViewId());
        layout.addView(title);
        layout.addView(body);
        layout.addView(cta);
        layout.addView(media);
        MCNativeAdView adView = new MCNativeAdView(new MCNativeAdViewBinder.Builder(layout)
                .setTitleTextViewId(title.getId()).setBodyTextViewId(body.getId())
                .setCallToActionButtonId(cta.getId()).setMediaContentViewGroupId(media.getId()).build(), activity);
        activity.setContentView(adView);
        loader.render(adView, loadedInfo.get());
        System.out.println("TEXTS " + title.getText() + "|" + body.getText() + "|" + cta.getText() + " media=" + media.getChildCount());
        Host.await("displayed " + events, () -> events.contains("displayed"), 20000);
        cta.performClick();
        Host.await("clicked " + events, () -> events.contains("clicked"), 20000);
        System.out.println("EVENTS2 " + events);
        loader.destroy();
    }
}
