package com.velvatra.core.defaults;

import com.velvatra.core.api.MCAdFormat;

/**
 * Fixed values of the SDK: the one format table (native 0, reward 1, banner 2, inter 3, splash 4),
 * log labels, reflection names, server addresses and the price plugin's names.
 */
public class DefaultConfig {

    /**
     * Keys of the data sent to the price plugin with a fill.
     */
    public static final String param_sdkv = "sdkv";
    public static final String param_pl_id = "pl_id";

    /**
     * The price plugin, found by name (PluginBridge.installHook): the host class with its static
     * register method taking the listener interface, and the listener's one method, which gets
     * (int code, Map result). Without the class on the class path the hook does nothing.
     */
    public static String hostClassName = "com.velvatra.stubs.plugin.PricePlugin";
    public static String registerMethodName = "register";
    public static String listenerClassName = "com.velvatra.stubs.plugin.PriceCallback";
    public static String callbackMethodName = "onResult";

    /**
     * The code sent to the server for a format, -1 for null.
     */
    public static int toFormatCode(MCAdFormat format) {
        if (format == null) {
            return -1;
        }
        switch (format) {
            case NATIVE:
                return 0;
            case REWARDED:
                return 1;
            case BANNER:
                return 2;
            case INTERSTITIAL:
                return 3;
            case APP_OPEN:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * The format of a server code, null for an unknown code.
     */
    public static MCAdFormat toAdFormat(int code) {
        switch (code) {
            case 0:
                return MCAdFormat.NATIVE;
            case 1:
                return MCAdFormat.REWARDED;
            case 2:
                return MCAdFormat.BANNER;
            case 3:
                return MCAdFormat.INTERSTITIAL;
            case 4:
                return MCAdFormat.APP_OPEN;
            default:
                return null;
        }
    }

    /**
     * The format code as text, the form the strategy and the event tables key formats by
     * ("1" rewarded, "3" interstitial); "" for null.
     */
    public static String toFormatKey(MCAdFormat format) {
        return format == null ? "" : String.valueOf(toFormatCode(format));
    }

    /**
     * Format lookups used by metrics, limits and event reports. All static.
     */
    public static class MetricsHelper {

        /** The format of an event report: its code as text ("" for none). */
        public static String getFormatName(MCAdFormat format) {
            return toFormatKey(format);
        }

        /** The format code, as the limiters and counters take it. */
        public static int getFormatType(MCAdFormat format) {
            return toFormatCode(format);
        }

        /** The key of the format's smart cache settings in the strategy. */
        public static String getFormatKey(MCAdFormat format) {
            return toFormatKey(format);
        }

        public static int toFormatCode(MCAdFormat format) {
            return DefaultConfig.toFormatCode(format);
        }
    }

    /**
     * The 002 name of the same table.
     */
    public static class FormatKeys {

        public static class AdFormatMapper {

            public static String map(MCAdFormat format) {
                return toFormatKey(format);
            }

            public static int getFormatKey(MCAdFormat format) {
                return toFormatCode(format);
            }

            public static int getFormatCode(MCAdFormat format) {
                return toFormatCode(format);
            }
        }
    }

    /**
     * Labels written to the SDK's logs.
     */
    public static class AdConstants {
        /** Type names of the format codes 0..4, as MCAdFormat labels them. */
        public static final String AD_TYPE_NAME_0 = "Native";
        public static final String AD_TYPE_NAME_1 = "Rewarded";
        public static final String AD_TYPE_NAME_2 = "Banner";
        public static final String AD_TYPE_NAME_3 = "Interstitial";
        public static final String AD_TYPE_NAME_4 = "AppOpen";

        /** Public API calls. */
        public static final String API_LOAD = "load";
        public static final String API_SHOW = "show";
        public static final String API_DESTROY = "destroy";
        public static final String API_IS_READY = "isReady";
        public static final String API_STATUS = "getStatusInfo";
        public static final String API_REGISTER = "registerNativeViews";

        /** Results. */
        public static final String RESULT_NONE = "";
        public static final String RESULT_SUCCESS = "success";
        public static final String RESULT_FAILED = "failed";

        /** The fixed action of a mediation log line. */
        public static final String MEDIATION_ACTION = "mediation";

        /** Load stages and their states. */
        public static final String STAGE_REQUEST = "load_request";
        public static final String STAGE_RESULT = "load_result";
        public static final String STATUS_REQUEST = "request";
        public static final String STATUS_SUCCESS = RESULT_SUCCESS;
        public static final String STATUS_FAILED = RESULT_FAILED;

        /** Ad events. */
        public static final String SHOW = "show";
        public static final String CLICK = "click";
        public static final String CLOSE = "close";
        public static final String VIDEO_START = "video_start";
        public static final String VIDEO_END = "video_end";
        public static final String SHOW_FAILED = "show_failed";
        public static final String REWARD = "reward";
        public static final String REWARD_FAILED = "reward_failed";
        public static final String REVENUE_PAID = "revenue_paid";
    }

    /**
     * Names MediationAdInfo looks for by reflection in a network's ad object (mediation 1) to
     * read a revenue it does not report: the field holding the raw ad, the holder field's type
     * and name inside it, and the revenue key (per thousand) of the holder's JSON.
     */
    public static class ConfigKeys {
        public static String adFieldType = "NativeAd";
        public static String holderFieldType = "AdResponse";
        public static String holderFieldName = "response";
        public static String revenueKey = "ecpm";
    }

    /**
     * Keys of a server response.
     */
    public static class DefaultValues {
        public static final String DATA = "data";
    }

    /**
     * The area the user is in, sent as area_type.
     */
    public static class AreaInfo {
        public String areaType;
    }

    /**
     * Server addresses used when the strategy names none (AnrUrlHelper). No host is written here:
     * all are built from one server base, read from the system property "velvatra.server" (default
     * a loopback address) and replaceable through setServer.
     */
    public static class Defaults {
        public static final String SERVER_PROPERTY = "velvatra.server";
        public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

        public static final String APP_PATH = "/v2/open/mmed_app";
        public static final String RT_PATH = "/v2/open/mmed_rt";
        public static final String ANR_PATH = "/v2/open/mmed_anr";
        public static final String TK_PATH = "/v2/open/mmed_tk";
        public static final String DA_PATH = "/v2/open/mmed_da";

        /** App strategy. */
        public static String baseUrl;
        /** Real-time strategy. */
        public static String targetUrl;
        /** ANR traces. */
        public static String anrUrl;
        /** Track (tk) event upload. */
        public static String secondaryUrl;
        /** Agent (da) event upload. */
        public static String tertiaryUrl;

        static {
            setServer(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
        }

        /**
         * Points every default address at the given base, e.g. "http://127.0.0.1:8080". A trailing
         * "/" is dropped.
         */
        public static void setServer(String base) {
            if (base == null) {
                base = DEFAULT_SERVER;
            }
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            baseUrl = base + APP_PATH;
            targetUrl = base + RT_PATH;
            anrUrl = base + ANR_PATH;
            secondaryUrl = base + TK_PATH;
            tertiaryUrl = base + DA_PATH;
        }
    }
}
