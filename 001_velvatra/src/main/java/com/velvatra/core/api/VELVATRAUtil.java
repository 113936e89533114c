package com.velvatra.core.api;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.FirmNames;
import com.velvatra.core.util.ImageUtils;
import com.velvatra.core.util.PriceConverter;

import java.util.HashMap;
import java.util.Map;

public class VELVATRAUtil {

    /**
     * Keyed by Configuration orientation, so normally only the portrait and landscape sizes are
     * stored. An entry is never replaced once computed.
     */
    public static final Map<Integer, Point> screenSizeCache = new HashMap(2);

    /**
     * Convert dp to px.
     *
     * @param context  Any context. It can be an Activity or an Application, etc.
     * @param dipValue dp
     * @return px
     */
    public static int dpToPx(final Context context, final float dipValue) {
        return CommonUtils.dpToPx(context, dipValue);
    }

    /**
     * Convert px to dp.
     *
     * @param context Any context. It can be an Activity or an Application, etc.
     * @param pxValue px
     * @return dp
     */
    public static int pxToDp(Context context, final int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds up: 10 px at density 3.0 gives ceil(3.33) = 4 dp.
        return (int) Math.ceil(pxValue / scale);
    }

    /**
     * Run operations on the UI thread.
     *
     * @param runnable Action
     */
    public static void runOnUiThread(Runnable runnable) {
        SdkManager.getInstance().runOnUiThread(runnable);
    }

    /**
     * Get a screen orientation.
     * <p>
     * See {@link Configuration#ORIENTATION_PORTRAIT} and {@link Configuration#ORIENTATION_LANDSCAPE} for details.
     *
     * @return {@link Configuration#ORIENTATION_PORTRAIT}, {@link Configuration#ORIENTATION_LANDSCAPE}
     * or 0
     */
    public static int getOrientation(final Context context) {
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    return configuration.orientation;
                }
            }
        }

        // 0 is also the value of ORIENTATION_UNDEFINED, so both cases share one cache slot.
        return 0;
    }

    /**
     * Determine if it is a Pad.
     *
     * @param context current application context
     * @return Is it a Pad
     */
    public static boolean isTablet(final Context context) {
        final Point maximumScreenSize = getMaximumScreenSize(context);
        final int minSize = Math.min(maximumScreenSize.x, maximumScreenSize.y);
        // Uses the shorter side of the full screen, so the result does not change with rotation.
        // Example: 600 dp is 1200 px at density 2.0.
        return minSize >= VELVATRAUtil.dpToPx(context, 600.0f);
    }

    /**
     * Get maximum screen size, which is full screen size.
     *
     * @param context Context
     * @return Screen size
     */
    public static Point getMaximumScreenSize(final Context context) {
        final int orientation = getOrientation(context);

        Point maximumScreenSize;
        Map<Integer, Point> mp = screenSizeCache;
        if (mp.containsKey(orientation)) {
            maximumScreenSize = mp.get(orientation);
        } else {
            maximumScreenSize = new Point();
            final Point tmp = maximumScreenSize;
            // Fallback size, kept when no WindowManager is returned.
            tmp.x = 480;
            tmp.y = 320;

            StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
            // The VM policy is relaxed only while the window service is obtained and read, then
            // restored to the caller's policy.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                // API 30 and up gives a new Point from the maximum window bounds. Older levels
                // fill the existing Point in place, using the real size from API 17 on.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowMetrics windowMetrics = windowManager.getMaximumWindowMetrics();
                    Rect bounds = windowMetrics.getBounds();
                    maximumScreenSize = new Point(bounds.width(), bounds.height());
                } else if (Build.VERSION.SDK_INT >= 17) {
                    display.getRealSize(maximumScreenSize);
                } else {
                    display.getSize(maximumScreenSize);
                }
            }
            StrictMode.setVmPolicy(oldPolicy);

            // Stored under the orientation read before the query; after a rotation the other slot
            // is used.
            mp.put(orientation, maximumScreenSize);
        }

        return maximumScreenSize;
    }

    /**
     * Determine whether the app is running in an emulator.
     *
     * @return Is it an emulator
     */
    public static boolean isEmulator() {
        // True if any one property matches. Each check is a case-sensitive prefix match.
        return startsWithAnyExplodedPrefix(Build.DEVICE, "goldfish,vbox") ||
                startsWithAnyExplodedPrefix(Build.HARDWARE, "ranchu,generic,vbox") ||
                startsWithAnyExplodedPrefix(Build.MANUFACTURER, "Genymotion") ||
                startsWithAnyExplodedPrefix(Build.MODEL, "Android SDK built for x86");
    }

    /**
     * Determine if the string starts with a prefix in the list.
     *
     * @param expr   String
     * @param prefix Prefix list, separated by commas
     * @return true - if string expression starts with any prefix, false - otherwise
     */
    public static boolean startsWithAnyExplodedPrefix(final String expr, final String prefix) {
        return StringUtils.startsWithAtLeastOnePrefix(expr, CollectionUtils.explode(prefix));
    }

    /**
     * Set ImageView image resource.
     *
     * @param url       Resource link
     * @param imageView ImageView
     */
    public static void setImageUrl(String url, ImageView imageView) {
        ImageUtils.setImageFromUri(imageView, Uri.parse(url));
    }

    /**
     * Get the exchange rate of USD to RMB.
     */
    public static double getUsdChangeToRmbRate() {
        return PriceConverter.getRmbRate();
    }

    /**
     * Get the firm id of a network.
     */
    public static int getNetworkFirmId(String networkName) {
        return FirmNames.getFirmId(networkName);
    }

    public static final class Size {

        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;

            if (!(o instanceof Size)) return false;

            final Size size = (Size) o;

            return (width == size.getWidth()) && (height == size.getHeight());
        }

        @Override
        public int hashCode() {
            // Rotates width by 16 bits before the XOR so swapped sizes differ: 1x2 gives 65536 ^ 2
            // = 65538, while 2x1 gives 131072 ^ 1 = 131073.
            return ((width << 16) | (width >>> 16)) ^ height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }

        public static final Size ZERO = new Size(0, 0);

    }
}
