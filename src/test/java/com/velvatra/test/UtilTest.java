package com.velvatra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.VELVATRAUtil;
import com.velvatra.core.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** VELVATRAUtil's screen rules and its image loading into an ImageView. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void screenSizeOrientationAndTablet() {
        Context app = RuntimeEnvironment.getApplication();

        // Phone (360x640 dp at 3.0): the full screen in px, width first as the screen is held.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        assertEquals(Configuration.ORIENTATION_PORTRAIT, VELVATRAUtil.getOrientation(app));
        assertEquals(new Point(1080, 1920), VELVATRAUtil.getMaximumScreenSize(app));
        assertFalse(VELVATRAUtil.isTablet(app));

        // Rotated: the landscape size; its 1920 px side is past 600 dp (1800 px) but the shorter
        // side decides, so it is still no tablet.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, VELVATRAUtil.getOrientation(app));
        assertEquals(new Point(1920, 1080), VELVATRAUtil.getMaximumScreenSize(app));
        assertFalse(VELVATRAUtil.isTablet(app));

        // Tablet with a shorter side of exactly 600 dp (1200 px at 2.0). The sizes are kept per
        // orientation for the process, so another device starts with an empty cache.
        VELVATRAUtil.screenSizeCache.clear();
        RuntimeEnvironment.setQualifiers("w960dp-h600dp-land-xhdpi");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, VELVATRAUtil.getOrientation(app));
        assertEquals(new Point(1920, 1200), VELVATRAUtil.getMaximumScreenSize(app));
        assertTrue(VELVATRAUtil.isTablet(app));
    }

    @Test
    public void setImageUrlLoadsImageIntoView() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The loader takes the SDK's context, which initWithoutStart keeps (nothing is requested).
        VELVATRA.initWithoutStart(app, "app_util", "key_app_util");

        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.setPixel(1, 1, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ad.png");
            byte[] body = found ? png.toByteArray() : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageView shown = new ImageView(app);
            ImageView missing = new ImageView(app);
            VELVATRAUtil.setImageUrl(base + "/ad.png", shown);
            VELVATRAUtil.setImageUrl(base + "/missing.png", missing);

            Host.await("image set", () -> shown.getDrawable() != null, 20000);
            Bitmap set = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            assertEquals(4, set.getWidth());
            assertEquals(3, set.getHeight());
            assertEquals(Color.BLUE, set.getPixel(1, 1));

            // The failure is only logged; once it is, the view has been left as it was.
            Host.await("failure logged", () -> ShadowLog.getLogsForTag(ImageUtils.TAG).stream()
                    .anyMatch(log -> log.msg.startsWith("setImageUri fail")), 20000);
            assertNull(missing.getDrawable());
        } finally {
            server.stop(0);
        }
    }
}
