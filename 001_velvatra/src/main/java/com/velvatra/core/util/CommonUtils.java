/*
 * Collects stateless static helpers used across the SDK: string emptiness checks, JSON-to-map
 * conversion, URL host extraction, permission and network checks, screen and banner sizing, and
 * typed lookups on string-keyed maps. The typed getters all funnel into getValue, which converts
 * the stored value through its string form into the type of the supplied default, so callers
 * choose the return type by the default they pass. Most helpers swallow exceptions and fall back
 * to an empty string, false, null or the caller's default rather than throwing.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.URLUtil;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.VELVATRAUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtils {
    public static final String TAG = "CommonUtils";

    public CommonUtils() {}


    /**
     * The generic bound accepts any String; null and zero length both count as empty.
     */
    public static <T extends String> boolean isEmpty(T str) {
        return str == null || str.length() == 0;
    }

    public static <T extends String> boolean isNotEmpty(T str) {
        if (str != null && str.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 there is no network security policy to ask, so cleartext is reported as
     * permitted; on API 23 and later the platform policy decides, and any error reports false.
     */
    public static boolean isCleartextTrafficPermitted2() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Copies each top-level key with its raw value from opt, so nested JSONObject or JSONArray
     * values stay objects. A null jo throws inside the try and yields an empty map, and a failure
     * partway returns the keys copied so far.
     */
    public static Map<String, Object> jsonToMap(JSONObject jo) {
        Map<String, Object> map = new HashMap<>();
        Iterator keys;
        Object value;

        try {
            keys = jo.keys();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                value = jo.opt(key);
                map.put(key, value);
            }
        } catch (Exception ignored) {
        }

        return map;
    }

    /**
     * Returns the host only for a non-empty string that URLUtil accepts as a valid URL; anything
     * else, or a parse failure, gives an empty string.
     */
    public static String getHostFromUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) return "";
            if (!URLUtil.isValidUrl(url)) return "";
            URL uri = new URL(url);
            return uri.getHost();
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Like jsonToMap but stores optString results, so numbers and booleans become their text
     * forms, e.g. 5 becomes "5".
     */
    public static Map<String, String> jsonToStringMap(JSONObject jo) {
        Map<String, String> map = new HashMap<>();
        Iterator keys;
        Object value;

        try {
            keys = jo.keys();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                value = jo.optString(key);
                map.put(key, (String) value);
            }
        } catch (Exception ignored) {
        }

        return map;
    }

    /**
     * Rounds half up by adding 0.5 before truncation: 10 dp at density 2.625 is 26.25 px, plus 0.5
     * is 26.75, truncated to 26.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Checks the permission against this app's own package name; a denied permission, or any
     * exception from the package manager, returns false.
     */
    public static boolean checkPermission2(String permission, Context context) {
        try {
            if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                {
                    Logger.logDebug(TAG, "Permission " + permission + " is granted");
                }
                return true;
            } else{
                {
                    Logger.logDebug(TAG, "Permission " + permission + " is NOT granted");
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Follows the default Object.toString layout of class name, '@' and hex hash, but calls
     * hashCode, which a class may override; null input returns null.
     */
    public static String toIdentityString(Object obj) {
        if (obj != null) {
            return obj.getClass().getName() + "@" + Integer.toHexString(obj.hashCode());
        } else {
            return null;
        }
    }

    /**
     * A negative deviceWidthDp means no width was supplied, so the current screen width in pixels
     * is converted to dp. The adaptive banner size is looked up by reflection, so this compiles
     * without that ad class; if the class or its methods are missing, or any call fails, the fixed
     * size of adFormat is returned instead.
     */
    public static VELVATRAUtil.Size getBannerSize(int deviceWidthDp, MCAdFormat adFormat, Context context) {
        try {
            if (deviceWidthDp < 0) {
                deviceWidthDp = VELVATRAUtil.pxToDp(context, getScreenSize(context).x);
            }

            Class clazz = Class.forName("com.google.android.gms.ads.AdSize");
            Method getCurrentOrientationAnchoredAdaptiveBannerAdSize =
                    clazz.getMethod("getCurrentOrientationAnchoredAdaptiveBannerAdSize", Context.class, int.class);
            Method getWidth = clazz.getMethod("getWidth");
            Method getHeight = clazz.getMethod("getHeight");

            Object instance = getCurrentOrientationAnchoredAdaptiveBannerAdSize.invoke(
                    null, context, deviceWidthDp);

            int width = (int) getWidth.invoke(instance);
            int height = (int) getHeight.invoke(instance);

            return new VELVATRAUtil.Size(width, height);
        } catch (Throwable ignored) {
        }

        return adFormat.getSize();
    }

    /**
     * Returns the current window size in pixels: window bounds on API 30 and later, default
     * display metrics before that.
     */
    public static Point getScreenSize(Context context) {
        Point p;
        // The caller's VM policy is saved and replaced with LAX for the window query, then
        // restored before returning.
        StrictMode.VmPolicy vp = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm2 = wm.getCurrentWindowMetrics();
            Rect bounds = wm2.getBounds();
            p = new Point(bounds.width(), bounds.height());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            p = new Point(metrics.widthPixels, metrics.heightPixels);
        }
        StrictMode.setVmPolicy(vp);
        return p;
    }

    /**
     * Joins with commas and no spaces, printing null elements as "null": {"a", null, 3} gives
     * "a,null,3". Null or empty arrays give an empty string.
     */
    public static String join(Object[] arr) {
        if (arr == null) return "";
        int at = arr.length -1;
        if (at == -1) return "";
        StringBuilder sb = new StringBuilder();
        // The loop breaks right after appending the element at index at, so no trailing comma is
        // written.
        for (int i = 0; ; i++) {
            sb.append(String.valueOf(arr[i]));
            if (i == at) break;
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Available means an active network exists and reports isAvailable; no active network, or any
     * exception, reports false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isAvailable();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The typed getters pass a default whose runtime type selects the conversion in getValue; the
     * forms without a default use "", 0, 0L, 0.0 or false.
     */
    public static String getString(Map<String, Object> map, String key) {
        return getValue(map, key, "");
    }

    public static String getString(Map<String, Object> map, String key, String defaultVal) {
        return getValue(map, key, defaultVal);
    }


    public static int getInt(Map<String, Object> map, String key) {
        return getValue(map, key, 0);
    }

    public static int getInt(Map<String, Object> map, String key, int defaultVal) {
        return getValue(map, key, defaultVal);
    }

    public static long getLong(Map<String, Object> map, String key) {
        return getValue(map, key, 0l);
    }

    public static long getLong(Map<String, Object> map, String key, long defaultVal) {
        return getValue(map, key, defaultVal);
    }

    public static double getDouble(Map<String, Object> map, String key) {
        return getValue(map, key, 0.0);
    }

    public static double getDouble(Map<String, Object> map, String key, double defaultVal) {
        return getValue(map, key, defaultVal);
    }

    public static boolean getBoolean(Map<String, Object> map, String key) {
        return getValue(map, key, false);
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultVal) {
        return getValue(map, key, defaultVal);
    }

    /**
     * Converts the stored value through its toString form into the class of defaultVal. A null or
     * empty key, null or empty map, missing key or null value returns defaultVal, as does any
     * parse failure: with a default of 0, a stored "3.5" fails parseInt and gives 0. Booleans
     * parse leniently, so any text other than "true" in any case yields false rather than the
     * default.
     */
    public static <T> T getValue(Map<String, Object> map, String key, T defaultVal) {
        try {
            if (TextUtils.isEmpty(key) || map == null) return defaultVal;
            if (map.size() == 0) return defaultVal;
            Object obj = map.get(key);
            if (obj == null) return defaultVal;

            T result;
            String value = obj.toString();
            // Only the runtime type of defaultVal is checked, so a null default reaches the last
            // branch and the stored object comes back unconverted.
            if (defaultVal instanceof String) {
                result = (T)value;
            } else if (defaultVal instanceof Integer) {
                result = (T)Integer.valueOf(Integer.parseInt(value));
            } else if (defaultVal instanceof Long) {
                result = (T)Long.valueOf(Long.parseLong(value));
            } else if (defaultVal instanceof Double) {
                result = (T)Double.valueOf(Double.parseDouble(value));
            } else if (defaultVal instanceof Float) {
                result = (T)Float.valueOf(Float.parseFloat(value));
            } else if (defaultVal instanceof Boolean) {
                result = (T)Boolean.valueOf(Boolean.parseBoolean(value));
            } else {
                // other default types: the stored value is returned as is
                result = (T)obj;
            }

            Logger.logDebug(TAG, "key = " + key + " getValueFromMap() >>> result = " + result + " defaultValue = " + defaultVal);
            return result;
        } catch (Throwable t) {
            Logger.logError(TAG, "getValueFromMap() >>> errorMsg = " + t.getMessage());
        }
        return defaultVal;
    }

    /**
     * Returns the value only when it is already a JSONObject; a string holding JSON text, a
     * missing key, or a null or empty map or key all give null.
     */
    public static JSONObject getJSONObject(Map<String, Object> map, String key) {
        try {
            if (TextUtils.isEmpty(key) || map == null) return null;
            if (map.size() == 0) return null;

            Object value = map.get(key);
            if (!(value instanceof JSONObject)) {
                return null;
            }

            Logger.logDebug(TAG, "key = " + key + " getJSONObjectFromMap() >>> result = " + value);
            return (JSONObject) value;
        } catch (Throwable t) {
            Logger.logError(TAG, "getJSONObjectFromMap() >>> errorMsg = " + t.getMessage());
        }
        return null;
    }

}
