/*
 * Initializes the SDK against the StandInServer inside a Robolectric Activity and loads native_1
 * with MCNativeAdLoader. It then renders the ad into an app layout, described by an
 * MCNativeAdViewBinder, and checks the bound texts and media view. Listener and revenue callbacks
 * all append to one events list. The test clears that list between phases, so each assertion sees
 * only that phase's callbacks in order: load, then display and revenue, then click. After destroy,
 * a further click must add nothing.
 */
package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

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

    /** native_1's content in stubs/strategy.json gives the texts and a price of 2.5. */
    @Test
    public void nativeAdLoadsRendersThroughBinderShowsClicksAndDestroys() throws Exception {
        server = Host.startServer();
        // setContentView later in the test needs an Activity, not just the Application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<MCInitResult> init = new AtomicReference<>();
        VELVATRA.init(activity, "app_native", "key_native", init::set);
        Host.await("init", () -> init.get() != null, 20000);
        // A null error message is how a successful init result is checked here.
        assertNull(init.get().getErrorMsg());

        // CopyOnWriteArrayList, because callbacks may append on other threads while the test
        // thread reads and clears the list.
        List<String> events = new CopyOnWriteArrayList<>();
        AtomicReference<MCAdInfo> loaded = new AtomicReference<>();
        MCNativeAdLoader loader = new MCNativeAdLoader(activity, "native_1");
        loader.setNativeAdListener(new MCNativeAdListener() {
            @Override public void onAdLoaded(MCNativeAdView view, MCAdInfo adInfo) {
                // Not a template ad: the app renders it into its own view.
                events.add("loaded " + view);
                loaded.set(adInfo);
            }
            @Override public void onAdLoadFailed(MCError error) { events.add("failed " + error.getMessage()); }
            @Override public void onAdDisplayed(MCAdInfo adInfo) { events.add("displayed"); }
            @Override public void onAdClicked(MCAdInfo adInfo) { events.add("clicked"); }
            @Override public void onAdHidden(MCAdInfo adInfo) { events.add("hidden"); }
        });
        loader.setRevenueListener(adInfo -> events.add("revenue " + adInfo.getRevenue()));

        loader.loadAd();
        Host.await("native loaded " + events, () -> !events.isEmpty(), 20000);
        // Exactly one event: onAdLoaded received a null view, and no revenue has been reported yet
        // at load time.
        assertEquals(Arrays.asList("loaded null"), events);
        // Price 2.5 from the placement's content becomes revenue 0.0025, i.e. 2.5 / 1000.
        assertEquals(0.0025, loaded.get().getRevenue(), 1e-9);

        LinearLayout layout = new LinearLayout(activity);
        // addWithId gives each view a generated id, so the binder below can find it by id inside
        // layout.
        TextView title = addWithId(layout, new TextView(activity));
        TextView body = addWithId(layout, new TextView(activity));
        Button cta = addWithId(layout, new Button(activity));
        FrameLayout media = addWithId(layout, new FrameLayout(activity));
        MCNativeAdView adView = new MCNativeAdView(new MCNativeAdViewBinder.Builder(layout)
                .setTitleTextViewId(title.getId())
                .setBodyTextViewId(body.getId())
                .setCallToActionButtonId(cta.getId())
                .setMediaContentViewGroupId(media.getId())
                .build(), activity);
        activity.setContentView(adView);
        // Clears the load event so the final assertion lists only what render, display and click
        // produce.
        events.clear();

        // render writes the ad's texts into the bound views and puts its media view into the media
        // container.
        loader.render(adView, loaded.get());
        assertEquals("Stand-in ad", title.getText().toString());
        assertEquals("Stand-in native ad", body.getText().toString());
        assertEquals("Open", cta.getText().toString());
        // assertSame: the container holds the ad's own media view object as its first child.
        assertSame(loaded.get().getNativeAd().getMediaView(), media.getChildAt(0));
        // Two events are expected here: displayed and then revenue.
        Host.await("native shown " + events, () -> events.size() >= 2, 20000);
        // A click on the bound call-to-action button must be reported as an ad click.
        cta.performClick();
        Host.await("click " + events, () -> events.size() >= 3, 5000);
        assertEquals(Arrays.asList("displayed", "revenue 0.0025", "clicked"), events);

        loader.destroy();
        cta.performClick();
        Host.await("after destroy", () -> true, 1000);
        // Still three events: after destroy, the click reached no listener.
        assertEquals(3, events.size());
    }

    /**
     * Returns the view it was given, typed as T, so a call can both add the view and keep a typed
     * reference to it.
     */
    private static <T extends View> T addWithId(LinearLayout layout, T view) {
        view.setId(View.generateViewId());
        layout.addView(view);
        return view;
    }
}
