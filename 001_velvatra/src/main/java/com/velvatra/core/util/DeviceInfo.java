package com.velvatra.core.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velvatra.core.api.VELVATRAUtil;
import com.velvatra.core.defaults.AdvertisingIdClient;
import com.velvatra.core.device.MemoryInfo;
import com.velvatra.core.load.SdkManager;

import org.json.JSONObject;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device and app facts for the request and report parameters, read from the Android APIs. Every
 * getter has a fallback ("" or 0) for values the device or the app's permissions do not give.
 * init keeps the application context (getters without a context argument use it) and starts the
 * one background read of the advertising id; getGaid is "" until that read has finished.
 * Identifiers named through SdkManager.deniedUploadDeviceInfo ("android_id", "gaid",
 * "amazon_id") read as "".
 */
public class DeviceInfo {

    public static final String TAG = "DeviceInfo";

    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_GAID = "gaid";
    public static final String KEY_AMAZON_ID = "amazon_id";

    public static final String SP_NAME = "velvatra_device";
    public static final String SP_KEY_DEVICE_ID = "device_id";

    /** Numeric firmware build (Build.VERSION.INCREMENTAL when it is a plain int), else "". */
    public static String osFirmware = "";

    public static volatile Context appContext;
    public static volatile String gaid = "";
    public static volatile String od;
    public static volatile String deviceId;
    public static final AtomicBoolean gaidRequested = new AtomicBoolean(false);
    /** Mediation id -> SDK version of that network's adapter, filled as adapters are created. */
    public static final Map<String, String> networkVersions = new ConcurrentHashMap<>();

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        osFirmware = readOsFirmware();
        if (gaidRequested.compareAndSet(false, true)) {
            // The advertising id client blocks until Play services answers and refuses the main
            // thread, so it runs on its own thread.
            final Context ctx = appContext;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.AdvertisingIdInfo info = new AdvertisingIdClient().fetchAdvertisingIdInfo(ctx);
                        if (info != null && info.getAdvertisingId() != null) {
                            gaid = info.getAdvertisingId();
                        }
                    } catch (Throwable t) {
                        Logger.logDebug(TAG, "advertising id not available: " + t);
                    }
                }
            }, "velvatra-gaid");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static String readOsFirmware() {
        String incremental = Build.VERSION.INCREMENTAL;
        if (incremental != null && incremental.matches("\\d{1,9}")) {
            return incremental;
        }
        return "";
    }

    public static boolean isDenied(String key) {
        try {
            return SdkManager.getInstance().containDeniedDeviceKey(key);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getOsVersionName() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public static String getOsVersionCode() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        if (context == null) {
            return "";
        }
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVersionCode(Context context) {
        if (context == null) {
            return "";
        }
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        if (info == null) {
            return "";
        }
        return String.valueOf(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
    }

    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** Physical pixels of the default display as "width*height", e.g. "1080*2400". */
    public static String getScreen(Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "*" + metrics.heightPixels;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * "wifi", "ethernet", "2g", "3g", "4g", "5g", "cellular" (generation not readable), "none" or
     * "unknown" (no permission to ask).
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return "none";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return getCellularGeneration(context);
            }
            return "unknown";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public static String getCellularGeneration(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getDataNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "cellular";
            }
        } catch (Throwable t) {
            // From API 30 the data network type needs READ_PHONE_STATE.
            return "cellular";
        }
    }

    public static String getNetworkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Throwable t) {
            return "";
        }
    }

    /** Mobile network code: the digits after the first three of the network operator. */
    public static String getMnc(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    /** Mobile country code: the first three digits of the network operator. */
    public static String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getLanguage(Context context) {
        Locale locale = null;
        try {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } catch (Throwable ignored) {
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** Version name of the Google Play Store app, "" when it is not installed. */
    public static String getGpVersion(Context context) {
        if (context == null) {
            return "";
        }
        PackageInfo info = getPackageInfo(context, "com.android.vending");
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getUserAgent() {
        String ua = System.getProperty("http.agent");
        return ua == null ? "" : ua;
    }

    public static int getOrientation(Context context) {
        return VELVATRAUtil.getOrientation(context);
    }

    /** "1" when an su binary is present or the build is signed with test keys, else "0". */
    public static String getRootFlag() {
        try {
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                return "1";
            }
            String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                    "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};
            for (String path : paths) {
                if (new File(path).exists()) {
                    return "1";
                }
            }
            return "0";
        } catch (Throwable t) {
            return "";
        }
    }

    /** The primary ABI, e.g. "arm64-v8a". */
    public static String getCpu() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : "";
    }

    /** The chip name: the SoC model where the system gives it, else the hardware name. */
    public static String getCpuInfo() {
        String soc = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : null;
        if (TextUtils.isEmpty(soc) || Build.UNKNOWN.equals(soc)) {
            soc = Build.HARDWARE;
        }
        return soc == null ? "" : soc;
    }

    /** "1" when traffic goes through an HTTP proxy, else "0". */
    public static String getAgentFlag(Context context) {
        try {
            if (!TextUtils.isEmpty(System.getProperty("http.proxyHost"))) {
                return "1";
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getDefaultProxy() != null ? "1" : "0";
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        if (context == null || isDenied(KEY_ANDROID_ID)) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getGaid() {
        if (isDenied(KEY_GAID)) {
            return "";
        }
        return gaid == null ? "" : gaid;
    }

    /** Package name of the app store that installed this app, "" when unknown. */
    public static String getInstallSource(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String installer;
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
            return installer == null ? "" : installer;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The Fire OS advertising id, "" on other devices. */
    public static String getAmazonId() {
        Context context = appContext;
        if (context == null || isDenied(KEY_AMAZON_ID)) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The Fire OS limit-ad-tracking setting: 1 limited, 0 not limited, -1 not available. */
    public static int getAmazonLat() {
        Context context = appContext;
        if (context == null) {
            return -1;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            return Settings.Secure.getInt(resolver, "limit_ad_tracking", -1);
        } catch (Throwable t) {
            return -1;
        }
    }

    public static void putNetworkVersion(int mediationId, String version) {
        if (version != null) {
            networkVersions.put(String.valueOf(mediationId), version);
        }
    }

    /** SDK versions of the ad networks whose adapters were created, keyed by mediation id. */
    public static JSONObject getNetworkVersion() {
        return new JSONObject(networkVersions);
    }

    /** The denied device keys joined with ",", "" for none. */
    public static String formatDenyInfo(Collection<String> deniedKeys) {
        if (deniedKeys == null) {
            return "";
        }
        return CommonUtils.join(deniedKeys.toArray());
    }

    /** A random id made once per install and kept in the SDK's preferences. */
    public static synchronized String getDeviceId() {
        if (deviceId == null) {
            Context context = appContext;
            String id = SpPrefs.getString(context, SP_NAME, SP_KEY_DEVICE_ID, "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                SpPrefs.putString(context, SP_NAME, SP_KEY_DEVICE_ID, id);
            }
            deviceId = id;
        }
        return deviceId;
    }

    public static String getBuildId() {
        return Build.ID == null ? "" : Build.ID;
    }

    /** The value handed over by the outside od handler, kept for getDeviceJson. */
    public static void setOd(String value) {
        od = value;
    }

    /** One line for reports, e.g. "Google|Pixel 7|14|34|arm64-v8a|7820MB|8|wifi". */
    public static String getDeviceSummary(Context context) {
        return getBrand() + "|" + getModel() + "|" + getOsVersionName() + "|" + getOsVersionCode()
                + "|" + getCpu() + "|" + MemoryInfo.getInstance().getTotalMemory() + "MB"
                + "|" + MemoryInfo.getInstance().getCpuCoreCount()
                + "|" + (context == null ? "" : getNetworkType(context));
    }

    /** The device facts as JSON, under the same keys as the request parameters. */
    public static JSONObject getDeviceJson() {
        JSONObject json = new JSONObject();
        Context context = appContext;
        try {
            json.put("os_vn", getOsVersionName());
            json.put("os_vc", getOsVersionCode());
            json.put("brand", getBrand());
            json.put("model", getModel());
            json.put("cpu", getCpu());
            json.put("cpu_info", getCpuInfo());
            json.put("t_mem", MemoryInfo.getInstance().getTotalMemory());
            json.put("c_num", MemoryInfo.getInstance().getCpuCoreCount());
            json.put("t_store", MemoryInfo.getInstance().getTotalStorage());
            json.put("timezone", getTimeZone());
            json.put("ua", getUserAgent());
            if (context != null) {
                json.put("package_name", getPackageName(context));
                json.put("app_vn", getAppVersionName(context));
                json.put("screen", getScreen(context));
                json.put("network_type", getNetworkType(context));
                json.put("language", getLanguage(context));
                json.put("mcc", getMcc(context));
                json.put("mnc", getMnc(context));
            }
            if (!TextUtils.isEmpty(od)) {
                json.put("od", od);
            }
        } catch (Throwable ignored) {
        }
        return json;
    }
}
